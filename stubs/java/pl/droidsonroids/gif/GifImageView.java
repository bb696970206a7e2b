// Stand-in for android-gif-drawable's view: the real library's decoder is an Android native
// library that cannot load on the JVM. It is a plain ImageView so layouts can inflate it.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
