/*
 * Room database with two tables, deep-link clicks and notifications, each reached through its own
 * DAO accessor; getDatabase builds one shared instance on its first call and returns that same
 * instance to every later caller.
 */
package ir.lantara.app;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import ir.lantara.app.persistence.DeepLinkClickModel;
import ir.lantara.app.persistence.DeepLinkClickRepository;
import ir.lantara.app.persistence.NotificationModel;
import ir.lantara.app.persistence.NotificationRepository;

@Database(entities = {DeepLinkClickModel.class, NotificationModel.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    static AppDatabase INSTANCE;

    public abstract DeepLinkClickRepository deepLinkClicks();

    public abstract NotificationRepository notifications();

    /**
     * Main-thread queries are allowed because a Retrofit callback removes a deep-link click on
     * the main thread.
     */
    public static synchronized AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            // Built from the application context, so the cached instance does not hold on to
            // whichever activity or service called first.
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "finca-db")
                    .allowMainThreadQueries()
                    .build();
        }
        return INSTANCE;
    }
}
