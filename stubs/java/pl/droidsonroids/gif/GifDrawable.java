// Stand-in for android-gif-drawable's drawable: the real library's decoder is an Android native
// library that cannot load on the JVM. It shows the first frame of the raw resource, unanimated.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, decodeFirstFrame(res, id));
    }

    private static Bitmap decodeFirstFrame(Resources res, int id) throws IOException {
        try (InputStream in = res.openRawResource(id)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Cannot decode raw resource " + id);
            }
            return bitmap;
        }
    }
}
