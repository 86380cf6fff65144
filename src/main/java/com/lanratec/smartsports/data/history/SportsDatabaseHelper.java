package com.lanratec.smartsports.data.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The database of the sessions: one file, one helper per process.
 */
public class SportsDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "sports.db";
    private static final int DATABASE_VERSION = 1;
    private static SportsDatabaseHelper sInstance;

    private SportsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized SportsDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SportsDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public Dao<HistorySportsData, Integer> getDao() throws SQLException {
        return getDao(HistorySportsData.class);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, HistorySportsData.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
