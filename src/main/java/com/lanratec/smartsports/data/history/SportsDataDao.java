/*
 * Wraps an ORMLite Dao over the HistorySportsData table, taken from the SportsDatabaseHelper
 * singleton. It offers insert, bulk insert, update, delete, and queries by id, by time range, by
 * earliest or latest beginTime, and by missing server id. Every method catches the database
 * exception, prints it and carries on, returning an empty list, null or false. Callers therefore
 * cannot tell a failure from an empty result. The list-returning queries sort by beginTime
 * ascending and log each row.
 */
package com.lanratec.smartsports.data.history;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class SportsDataDao {

    private final static String TAG = SportsDataDao.class.getSimpleName();

    private SportsDatabaseHelper helper;
    private Dao<HistorySportsData, Integer> sportsDataDao;

    /**
     * If getDao fails, the error is only printed and sportsDataDao stays null, so every later call
     * dereferences null.
     */
    public SportsDataDao(Context context) {
        helper = SportsDatabaseHelper.getInstance(context);
        try {
            sportsDataDao = helper.getDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void add(HistorySportsData data) {
        Log.d(TAG, "add");
        try {
            // On success, ORMLite writes the generated _id back into data.
            sportsDataDao.create(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addAll(final List<HistorySportsData> list) {
        Log.d(TAG, "addAll");
        Log.d(TAG, "start time" + System.currentTimeMillis());
        try {
            // Runs the whole loop as one ORMLite batch task, and the start and end logs bracket
            // how long it takes. An exception from any create stops the remaining inserts and is
            // only printed.
            sportsDataDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (HistorySportsData data : list) {
                        sportsDataDao.create(data);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "end time" + System.currentTimeMillis());
    }

    public void delete(HistorySportsData data) {
        try {
            // Deletes by the object's id field, so data must already carry its generated _id.
            sportsDataDao.delete(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<HistorySportsData> queryForAll() {
        Log.d(TAG, "queryForAll");
        List<HistorySportsData> result = new ArrayList<HistorySportsData>();
        try {
            result = sportsDataDao.queryBuilder().orderBy("beginTime", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        printHistoryDataList(result);

        return result;
    }

    public HistorySportsData query(int id) {
        Log.d(TAG, "query");
        HistorySportsData result = null;
        try {
            // id is the local generated _id, not the server id; the result is null when no row
            // matches.
            result = sportsDataDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public HistorySportsData queryForLast() {
        Log.d(TAG, "queryForLast");
        HistorySportsData result = null;

        try {
            // Asks first for only the largest beginTime, then fetches a row with that exact value;
            // if several rows share it, queryForFirst returns just one.
            QueryBuilder<HistorySportsData, Integer> qb = sportsDataDao.queryBuilder().selectRaw("MAX(beginTime)");
            String[] columns = new String[0];
            try {
                GenericRawResults<String[]> results = sportsDataDao.queryRaw(qb.prepareStatementString());
                // On an empty table, MAX still returns one row holding NULL, and the check below
                // turns that into a null result.
                columns = results.getFirstResult();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "last columns:" + Arrays.toString(columns));

            if (columns != null && columns.length != 0 && columns[0] != null) {
                result = sportsDataDao.queryBuilder().where().eq("beginTime", columns[0] ).queryForFirst();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public HistorySportsData queryForFirst() {
        Log.d(TAG, "queryForLast");
        HistorySportsData result = null;

        try {
            // The same two-step lookup as queryForLast, but using the smallest beginTime.
            QueryBuilder<HistorySportsData, Integer> qb = sportsDataDao.queryBuilder().selectRaw("MIN(beginTime)");
            String[] columns = new String[0];
            try {
                GenericRawResults<String[]> results = sportsDataDao.queryRaw(qb.prepareStatementString());
                columns = results.getFirstResult();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "last columns:" + Arrays.toString(columns));

            if (columns != null && columns.length != 0 && columns[0] != null) {
                result = sportsDataDao.queryBuilder().where().eq("beginTime", columns[0] ).queryForFirst();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public List<HistorySportsData> queryForTimeRange(long begin, long end) {
        Log.d(TAG, "queryForTimeRange");
        List<HistorySportsData> result = new ArrayList<HistorySportsData>();
        try {
            // Matches only records lying wholly inside the range; for begin 1000 and end 2000, a
            // record from 900 to 1100 is left out because its beginTime is before begin.
            result = sportsDataDao.queryBuilder().orderBy("beginTime", true)
                    .where().ge("beginTime", begin).and().le("endTime", end).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        printHistoryDataList(result);

        return result;
    }

    public void deleteForTimeRange(long begin, long end) {
        List<HistorySportsData> result = new ArrayList<HistorySportsData>();
        try {
            // Uses the same containment rule as queryForTimeRange, then deletes the matched
            // objects by their ids.
            result = sportsDataDao.queryBuilder().orderBy("beginTime", true).where().ge("beginTime", begin).and().le("endTime", end).query();
            sportsDataDao.delete(result);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteForAll() {
        Log.d(TAG, "queryForAll");
        List<HistorySportsData> result = new ArrayList<HistorySportsData>();
        try {
            // Loads every row, then deletes those objects by id.
            result = sportsDataDao.queryBuilder().orderBy("beginTime", true).query();
            sportsDataDao.delete(result);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Query items whose serverId is -1, which represent that these records not uploaded.
     */
    public List<HistorySportsData> queryForNoServerIdItems() {
        Log.d(TAG, "queryForNoServerIdItems");
        List<HistorySportsData> result = new ArrayList<>();
        try {
            // where clauses take column names, so this filters on server_id, the column behind
            // itemId.
            result = sportsDataDao.queryBuilder().orderBy("beginTime", true)
                    .where().eq("server_id", -1).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        printHistoryDataList(result);
        return result;
    }


    public boolean update(HistorySportsData data) {
        Log.d(TAG, "update");
        boolean result = false;

        try {
            int ret = sportsDataDao.update(data);
            // update matches on _id; 1 means that row was written, and 0 means no row had that id.
            result = (ret == 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void printHistoryDataList(List<HistorySportsData> sourceList) {
        for (HistorySportsData data: sourceList) {
            Log.d(TAG, "data:" + data);
        }
    }
}
