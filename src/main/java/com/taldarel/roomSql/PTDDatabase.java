/*
 * Lazily builds one Room database over the media-URL table and hands the same instance to every
 * caller. destroyInstance closes and forgets it, after which the next call builds a new one.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/** The app's Room database, one instance per process until destroyInstance. */
@Database(entities = {ImMediaUrls.class}, version = 1, exportSchema = false)
public abstract class PTDDatabase extends RoomDatabase {
    private static PTDDatabase instance;

    public abstract ImMediaUrlsModel ImMediaUrlsModel();

    public static synchronized PTDDatabase getDatabase(Context context) {
        if (instance == null) {
            // Built on the application context so the singleton does not hold an activity;
            // main-thread queries are allowed, so DAO calls may run on the UI thread.
            instance = Room.databaseBuilder(context.getApplicationContext(), PTDDatabase.class, "ptd_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }
}
