package br.com.solrivex.appfrota.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {
        SessionEntity.class,
        SelectedVehicleEntity.class,
        LocationTrackingEntity.class,
        LocationTrackingEventEntity.class
}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;
    private static Context owner;

    public abstract AppDao dao();

    /**
     * One instance per process, built on the application context. Main-thread queries are allowed
     * because screens, the receiver and the service read the small rows directly. A new
     * application (each Robolectric test gets one) gets its own instance.
     */
    public static synchronized AppDatabase get(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || owner != application) {
            instance = Room.databaseBuilder(application, AppDatabase.class, "appfrota.db")
                    .allowMainThreadQueries()
                    .build();
            owner = application;
        }
        return instance;
    }
}
