/*
 * Runs reads and writes on the tracking-point table as FutureTasks on one background
 * HandlerThread, so callers can wait for counts, lists or completion. onCreate must run first to
 * fill the helper field that every later method uses. Tasks run in the order they are posted, and
 * SQLite transactions belong to one thread. So beginTransaction, later writes,
 * setTransactionSuccessful and endTransaction form one transaction when posted in that order.
 * Queries pick rows whose UPLOAD_TYPE is 0, updateUploadType sets it to 1, and deleteByUploaded
 * removes those rows.
 */
package com.fenretix.sdk.tracker.kernel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.fenretix.sdk.tracker.PointInfo;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * <p>Description: 埋点SQLite数据库表 </p>
 */
public enum TrackSQLit {

    INSTANCE;

    private SQLiteOpenHelper helper;

    private final Handler handler;

    /**
     * Writes UPLOAD_TIME as year-month-day hours:minutes:seconds in the device's default time
     * zone.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    TrackSQLit() {
        // The enum constant is built once per process, so this starts the single worker thread
        // that every task in this enum is posted to.
        HandlerThread thread = new HandlerThread(":TRACKER_BACKGROUND", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * 初始化
     * @param context ApplicationContext
     */
    public void onCreate(Context context) {
        // Passes the application context so the long-lived helper holds no Activity. Once the
        // helper exists, later calls get the same helper whatever context they pass.
        helper = TrackDBHelper.getInstance(context.getApplicationContext());
    }

    /**
     * 插入数据
     * @param info 埋点数据对象
     */
    public void insert(PointInfo info, Consumer<Long> consumer) {
        // The row id, or -1 when SQLiteDatabase.insert fails, is handed to the consumer on the
        // main thread. If the insert throws, the FutureTask keeps the exception and the consumer
        // is never called.
        FutureTask<Long> task = new FutureTask<>(() -> {
            long rowId = helper.getWritableDatabase().insert(TrackDBHelper.POINT_TRACK_TABLE, null, PointInfo.toContentValues(info));
            new Handler(Looper.getMainLooper()).post(() -> consumer.accept(rowId));
            return rowId;
        });
        handler.post(task);
    }

    /**
     * 开始事务
     */
    public Future<Integer> beginTransaction() {
        // SQLiteDatabase transactions are bound to the calling thread. Running here pairs this
        // with writes and endTransaction posted later to the same handler; the 0 only signals
        // completion.
        FutureTask<Integer> task = new FutureTask<>(() -> {
            helper.getWritableDatabase().beginTransaction();
            return 0;
        });
        handler.post(task);
        return task;
    }

    /**
     * 结束事务
     */
    public Future<Integer> endTransaction() {
        FutureTask<Integer> task = new FutureTask<>(() -> {
            // If setTransactionSuccessful was not posted before this, everything since
            // beginTransaction is rolled back.
            helper.getWritableDatabase().endTransaction();
            return 0;
        });
        handler.post(task);
        return task;
    }

    /**
     * 设置事务成功
     */
    public Future<Integer> setTransactionSuccessful() {
        FutureTask<Integer> task = new FutureTask<>(() -> {
            helper.getWritableDatabase().setTransactionSuccessful();
            return 0;
        });
        handler.post(task);
        return task;
    }

    /**
     * 更新数据上传状态（单条）
     * @param info 埋点数据对象
     */
    public Future<Integer> updateUploadType(PointInfo info) {
        FutureTask<Integer> task = new FutureTask<>(() -> {
            ContentValues cv = new ContentValues();
            // Once set to 1, the UPLOAD_TYPE=0 queries no longer return this row. The result is
            // the number of rows changed, 0 if the id is absent.
            cv.put("UPLOAD_TYPE", "1");
            cv.put("UPLOAD_TIME", DATE_FORMAT.format(new Date()));
            return helper.getWritableDatabase().update(
                    TrackDBHelper.POINT_TRACK_TABLE, cv, "`ID`=?", new String[]{String.valueOf(info.getId())}
            );
        });
        handler.post(task);
        return task;
    }

    /**
     * 更新数据上传状态（多条...）
     * @param infoList 埋点数据对象列表
     */
    public Future<Integer> updateUploadType(List<PointInfo> infoList) {
        FutureTask<Integer> task = new FutureTask<>(() -> {
            ContentValues cv = new ContentValues();
            cv.put("UPLOAD_TYPE", "1");
            cv.put("UPLOAD_TIME", DATE_FORMAT.format(new Date()));

            // The last item gets "?" and every other item "?,", so three items give "?,", "?,",
            // "?". ids holds the values bound to them in the same order.
            List<String> placeHolders = ListX.map(infoList, (i, __) -> i == infoList.size() - 1 ? "?" : "?,");
            List<String> ids = ListX.map(infoList, info -> String.valueOf(info.getId()));

            return helper.getWritableDatabase().update(
                    TrackDBHelper.POINT_TRACK_TABLE, cv, "`ID` IN (" + ListX.toCharSequence(placeHolders) + ")", ids.toArray(new String[]{})
            );
        });
        handler.post(task);
        return task;
    }

    /**
     * 清空表记录
     */
    public void clearRecord() {
        // Deletes every row whatever its upload state. The count is computed but no Future is
        // returned to read it.
        FutureTask<Integer> task = new FutureTask<>(() -> {
            SQLiteDatabase database = helper.getWritableDatabase();
            // 移除所有
            return database.delete(TrackDBHelper.POINT_TRACK_TABLE, null, null);
        });
        handler.post(task);
    }

    /**
     * 释放资源
     */
    public void dispose() {
        // Runs directly on the calling thread, not through the handler.
        if (helper.getWritableDatabase().isOpen()) {
            helper.getWritableDatabase().close();
        }
    }

    /**
     * 销毁
     * 回收Helper
     */
    public void onDestroy() {
        // TrackDBHelper's static INSTANCE stays set, so a later onCreate gets this same helper
        // object back.
        helper.close();
    }

    public Future<Long> getNotUploadCount(int uploadCate) {
        FutureTask<Long> task = new FutureTask<>(() -> {
            Cursor cursor = null;
            try {
                // Category 1 also counts rows whose UPLOAD_CATE is NULL; other values need an
                // exact match. Both forms bind "0" to UPLOAD_TYPE, so only rows not marked
                // uploaded are counted.
                String condition = uploadCate == 1
                        ? " WHERE `UPLOAD_TYPE`=? AND (`UPLOAD_CATE` IS NULL OR `UPLOAD_CATE`=?)"
                        : " WHERE `UPLOAD_TYPE`=? AND `UPLOAD_CATE`=?";
                cursor = helper.getReadableDatabase().rawQuery(
                        "SELECT COUNT(`ID`) FROM " + TrackDBHelper.POINT_TRACK_TABLE + condition,
                        new String[]{"0", String.valueOf(uploadCate)}
                );
                if (cursor != null && cursor.moveToNext()) {
                    // The single result column is named after its expression, COUNT(`ID`). Any
                    // failure is printed and the task returns 0.
                    return cursor.getLong(cursor.getColumnIndexOrThrow("COUNT(`ID`)"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ObjectX.autoClose(cursor);
            }
            return 0L;
        });
        handler.post(task);
        return task;
    }

    /**
     * 查询待上传埋点数据
     * @param uploadCate 标记
     * @param limit 查询数量
     */
    public Future<List<PointInfo>> queryNotUploadedListByLimit(int uploadCate, int limit) {
        FutureTask<List<PointInfo>> task = new FutureTask<>(() -> {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            for (String col : TrackDBHelper.COLUMNS) {
                sb.append(col).append(",");
            }
            // Removes the comma left after the last column, giving SELECT
            // `ID`,`PID`,...,`WALLET_ID` FROM `POINT_TRACK`.
            sb.replace(sb.length()-1, sb.length(), "");
            sb.append(" FROM ").append(TrackDBHelper.POINT_TRACK_TABLE)
                    .append(uploadCate == 1
                            ? " WHERE `UPLOAD_TYPE`=? AND (`UPLOAD_CATE` IS NULL OR `UPLOAD_CATE`=?)"
                            : " WHERE `UPLOAD_TYPE`=? AND `UPLOAD_CATE`=?")
                    .append(" ORDER BY `ID` ASC ");
            // A limit of 0 or less leaves the query unbounded. ORDER BY `ID` ASC returns the
            // oldest inserted rows first.
            if (limit > 0) {
                sb.append(" LIMIT ").append(limit);
            }
            List<PointInfo> list = new ArrayList<>();

            Cursor cursor = null;
            try {
                cursor = helper.getReadableDatabase().rawQuery(
                        sb.toString(),
                        new String[]{"0", String.valueOf(uploadCate)}
                );
                while (cursor != null && cursor.moveToNext()) {

                    // Backticks only quote identifiers in SQL, so the result columns carry the
                    // bare names. A missing column throws, the error is printed, and the rows read
                    // so far are still returned.
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
                    int pid = cursor.getInt(cursor.getColumnIndexOrThrow("PID"));
                    int tid = cursor.getInt(cursor.getColumnIndexOrThrow("TID"));

                    String appName = cursor.getString(cursor.getColumnIndexOrThrow("APP_NAME"));
                    String pkgName = cursor.getString(cursor.getColumnIndexOrThrow("PACKAGE_NAME"));

                    String deviceInfo = cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_INFO"));
                    String appInfo = cursor.getString(cursor.getColumnIndexOrThrow("APP_INFO"));
                    String userInfo = cursor.getString(cursor.getColumnIndexOrThrow("USER_INFO"));

                    String createTime = cursor.getString(cursor.getColumnIndexOrThrow("CREATE_TIME"));
                    String source = cursor.getString(cursor.getColumnIndexOrThrow("SOURCE"));
                    String event = cursor.getString(cursor.getColumnIndexOrThrow("EVENT"));

                    String method = cursor.getString(cursor.getColumnIndexOrThrow("METHOD"));
                    String paramsValue = cursor.getString(cursor.getColumnIndexOrThrow("PARAMS_VALUE"));
                    String returnValue = cursor.getString(cursor.getColumnIndexOrThrow("RETURN_VALUE"));
                    String exception = cursor.getString(cursor.getColumnIndexOrThrow("EXCEPTION"));

                    int cate = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_CATE"));

                    String walletId = cursor.getString(cursor.getColumnIndexOrThrow("WALLET_ID"));

                    list.add(new PointInfo(id, pid, tid, appName, pkgName,
                            deviceInfo, appInfo, userInfo, createTime, source, event,
                            method, paramsValue, returnValue, exception, cate, walletId
                    ));
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ObjectX.autoClose(cursor);
            }
            return list;
        });
        handler.post(task);
        return task;
    }

    public Future<Integer> deleteByUploaded() {
        FutureTask<Integer> task = new FutureTask<>(() -> {
            // Removes only rows marked uploaded; pending rows stay.
            return helper.getWritableDatabase().delete(TrackDBHelper.POINT_TRACK_TABLE, "`UPLOAD_TYPE`=?", new String[]{"1"});
        });
        handler.post(task);
        return task;
    }


    /**
     * 按钱包ID删除记录
     */
    public Future<Integer> deleteByWalletId(String walletId, boolean equal) {
        FutureTask<Integer> task = new FutureTask<>(() -> {
            // equal selects = or !=. In SQL a NULL WALLET_ID matches neither, so rows without a
            // wallet id survive both modes.
            return helper.getWritableDatabase().delete(TrackDBHelper.POINT_TRACK_TABLE,
                    String.format("`WALLET_ID`%s?", equal ? "=" : "!="), new String[]{walletId});
        });
        handler.post(task);
        return task;
    }

    /**
     * 删除指定标记埋点
     */
    public Future<Integer> deleteTableByCate(int cate) {
        FutureTask<Integer> task = new FutureTask<>(() -> {
            SQLiteDatabase database = helper.getReadableDatabase();
            // Matches only the exact category. Rows with NULL UPLOAD_CATE, which the category-1
            // queries include, are kept.
            return database.delete(TrackDBHelper.POINT_TRACK_TABLE, "`UPLOAD_CATE`=?", new String[]{String.valueOf(cate)});
        });
        handler.post(task);
        return task;
    }
}
