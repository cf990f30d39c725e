/*
 * Keeps the wallet's payment-code batches, payment codes and bound cards in SQLite, with each
 * instance scoped to one wallet ID. Every public query or update is wrapped in a FutureTask and
 * posted to one static background thread, so all database work from every instance runs one at a
 * time, in the order it was posted. Callers either block on the returned future or pass a
 * Consumer, which runs on the main thread after an insert. Timestamps are stored as "yyyy-MM-dd
 * HH:mm:ss" strings in GMT+08, so SQL comparisons on expiry are plain string comparisons. A
 * transaction needs beginTransaction, then the work, then setTransactionSuccessful, then
 * endTransaction, posted in that order.
 */
package com.fenretix.sdk.wepay.kernel.biz.paycode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Lazy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * 付款码数据中心
 */
public class PaycodeSQLit {

    /**
     * Static, so one background thread serves every wallet instance; tasks from different wallets
     * queue behind each other on it.
     */
    private static final HandlerThread HANDLER_THREAD; // 子线程数据库操作
    static {
        HANDLER_THREAD = new HandlerThread(":PAYCODE_BACKGROUND", Process.THREAD_PRIORITY_BACKGROUND);
        HANDLER_THREAD.start();
    }

    /**
     * Handler bound to the background looper; every FutureTask in this class is posted here, so
     * tasks run in posting order and never in parallel.
     */
    private static final Handler ASYNC_HANDLER = new Handler(HANDLER_THREAD.getLooper());

    /**
     * Per-wallet instance cache keyed by wallet ID. ConcurrentHashMap rejects null keys, so
     * getInstance(null) throws a NullPointerException.
     */
    private static final Map<String, PaycodeSQLit> MAP_CACHE = new ConcurrentHashMap<>();

    /**
     * Fixed-width, zero-padded pattern, so string order matches time order; that is what lets the
     * SQL `>`, `<` and `>=` tests on EXPIRE_TIME work as time comparisons. SimpleDateFormat is not
     * thread-safe; within this class it is only used inside tasks on the background thread.
     */
    public static final Lazy<SimpleDateFormat> DATE_FORMAT = new Lazy<>(() -> {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return simpleDateFormat;
    });

    private final Context context;
    private final String mWalletId;
    private final SQLiteOpenHelper mSQLiteOpenHelper;
    /**
     * Volatile, so the double-checked locking in getWritableDatabase and getInstance sees a fully
     * opened database; it is set back to null when found closed or on dispose, and the next task
     * then reopens it.
     */
    private volatile SQLiteDatabase mSQLiteDatabase;

    /**
     * Private, so instances come only from getInstance; the helper is taken from the application
     * context, so no Activity is held.
     */
    private PaycodeSQLit(String walletId) {
        mWalletId = walletId;
        this.context = WbxContext.getInstance().getApplicationContext();
        mSQLiteOpenHelper = PaycodeDBHelper.getInstance(this.context);
    }

    /**
     * Despite the name, returns the current time as a formatted "yyyy-MM-dd HH:mm:ss" string in
     * GMT+08, truncated to whole seconds, in the same form as the stored timestamps it is compared
     * with.
     */
    private static String currentTimeMillis() {
        return DATE_FORMAT.getValue().format(new Date());
    }

    /**
     * Double-checked lookup under the class lock, so two threads asking for the same wallet get
     * one shared instance.
     */
    public static PaycodeSQLit getInstance(String walletId) {
        PaycodeSQLit paycodeSQLit = MAP_CACHE.get(walletId);
        if (paycodeSQLit == null) {
            synchronized (PaycodeSQLit.class) {
                paycodeSQLit = MAP_CACHE.get(walletId);
                if (paycodeSQLit == null) {
                    paycodeSQLit = new PaycodeSQLit(walletId);
                    MAP_CACHE.put(walletId, paycodeSQLit);
                }
            }
        }
        // If the cached database was closed, for example by dispose, the reference is cleared so
        // the next getWritableDatabase call reopens it instead of running queries on a closed
        // handle.
        if (paycodeSQLit != null && paycodeSQLit.mSQLiteDatabase != null && !paycodeSQLit.mSQLiteDatabase.isOpen()) {
            synchronized (PaycodeSQLit.class) {
                if (paycodeSQLit.mSQLiteDatabase != null && !paycodeSQLit.mSQLiteDatabase.isOpen()) {
                    paycodeSQLit.mSQLiteDatabase = null;
                }
            }
        }
        return paycodeSQLit;
    }

    /**
     * Opens the database lazily on first use, normally on the background thread. It uses the same
     * class-level lock as getInstance and dispose, so clearing and reopening the reference never
     * overlap.
     */
    private SQLiteDatabase getWritableDatabase() {
        if (mSQLiteDatabase == null) {
            synchronized (PaycodeSQLit.class) {
                if (mSQLiteDatabase == null) {
                    mSQLiteDatabase = mSQLiteOpenHelper.getWritableDatabase();
                }
            }
        }
        return mSQLiteDatabase;
    }

    /**
     * 查询批次的付款码数量
     * @param batchId
     * @return
     */
    public Future<Integer> batchById(String batchId) {
        // Reads PAYCODE_COUNT from the first BATCH row with this batch ID, or 0 when there is
        // none. This query does not filter by wallet. Exceptions are not caught and reach the
        // caller as an ExecutionException from get().
        FutureTask<Integer> future = new FutureTask<>(() -> {
            String sql = "SELECT `" + BatchColumns.PAYCODE_COUNT + "` FROM `BATCH` WHERE `" + BatchColumns.BATCH_ID + "`=?";
            Cursor cursor = getWritableDatabase().rawQuery(sql, new String[]{batchId});
            try {
                while (cursor.moveToNext()) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow(BatchColumns.PAYCODE_COUNT.name()));
                }
            } finally {
                ObjectX.autoClose(cursor);
            }
            return 0;
        });
        // Posting is what runs the task; the future completes only once the background thread
        // reaches it.
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 清理批次表数据
     * @return
     */
    public FutureTask<Integer> batchClearRecord() {
        // Deletes every BATCH row of this wallet and yields the number of rows removed.
        FutureTask<Integer> future = new FutureTask<>(() -> getWritableDatabase().delete("BATCH", String.format("`%s`=?", BatchColumns.WALLET_ID), new String[]{mWalletId}));
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 删除无效批次
     * @param ids
     * @return
     */
    public Future<Integer> batchDeleteInvalid(String... ids) {
        // Deletes the listed batches of this wallet only and yields the number of rows removed.
        FutureTask<Integer> future = new FutureTask<>(() -> {
            List<String> sqlArgs = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            // Builds one placeholder per ID; for two IDs "a","b" the clause becomes "`WALLET_ID`=?
            // AND `BATCH_ID` IN(?,?)" with arguments [wallet, a, b] once the wallet ID is added at
            // the front.
            for (int i = 0; i < ids.length; i++) {
                sb.append(i < ids.length - 1 ? "?," : "?");
                sqlArgs.add(ids[i]);
            }
            sqlArgs.add(0, mWalletId); // 仅操作本钱包ID下的批次
            return getWritableDatabase().delete("BATCH", String.format("`%s`=? AND `%s` IN(%s)", BatchColumns.WALLET_ID, BatchColumns.BATCH_ID, sb.toString()), sqlArgs.toArray(new String[0]));
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 新增付款码批次表
     * @param entity
     * @param consumer
     * @return
     */
    public FutureTask<Long> batchInsert(BatchEntity entity, Consumer<Long> consumer) {
        // Inserts one batch row stamped with this wallet ID. SQLiteDatabase.insert yields the new
        // row ID, or -1 if the insert failed; the same value goes to the future and to the
        // consumer.
        FutureTask<Long> future = new FutureTask<>(() -> {
            long batchInsertId = getWritableDatabase().insert("BATCH", null, entity.toContentValuesForNewInsert(mWalletId));
            // The consumer is posted to the main thread so UI code can use the ID directly; a null
            // consumer is skipped.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (consumer != null)
                    consumer.accept(batchInsertId);
            });
            return batchInsertId;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 获取未失效的Batch
     * @param count
     * @param checkExpireTime
     * @param asc
     * @return
     */
    public Future<List<BatchEntity>> batchListByNonInvalid(int count, boolean checkExpireTime, boolean asc) {
        // Lists this wallet's batches whose USAGE_STATUS is not INVALID, oldest or newest first by
        // CREATE_TIME. Query errors are caught and logged, so a failure yields an empty or partial
        // list, not an exception.
        FutureTask<List<BatchEntity>> future = new FutureTask<>(() -> {
            StringBuilder selectColumnBuilder = new StringBuilder();
            selectColumnBuilder.append("SELECT ");
            BatchColumns[] columns = BatchColumns.class.getEnumConstants();
            for (int i = 0; i < columns.length; i++) {
                BatchColumns column = columns[i];
                selectColumnBuilder.append("`");
                selectColumnBuilder.append(column);
                selectColumnBuilder.append("`");
                if (i < columns.length - 1)
                    selectColumnBuilder.append(",");
            }
            selectColumnBuilder.append(" FROM `");
            selectColumnBuilder.append("BATCH");
            selectColumnBuilder.append("`");
            // With checkExpireTime the placeholders are wallet, now, INVALID; without it, wallet,
            // INVALID. The argument arrays at the rawQuery call must keep that same order.
            selectColumnBuilder.append(checkExpireTime ? String.format(" WHERE `%s`=? AND `%s`>? AND `%s`!=?", BatchColumns.WALLET_ID, BatchColumns.EXPIRE_TIME, BatchColumns.USAGE_STATUS) : String.format(" WHERE `%s`=? AND `%s`!=?", BatchColumns.WALLET_ID, BatchColumns.USAGE_STATUS));
            selectColumnBuilder.append(" ORDER BY `");
            selectColumnBuilder.append(BatchColumns.CREATE_TIME);
            selectColumnBuilder.append(asc ? "` ASC " : "` DESC ");
            // A count of zero or less means no LIMIT, so every matching row comes back.
            if (count > 0) {
                selectColumnBuilder.append(" LIMIT ");
                selectColumnBuilder.append(count);
            }

            List<BatchEntity> resultList = new ArrayList<>();
            Cursor cursor = null;
            try {
                // EXPIRE_TIME > now is a string comparison: "2024-01-01 12:05:00" > "2024-01-01
                // 12:00:00" keeps that batch.
                cursor = checkExpireTime ? getWritableDatabase().rawQuery(selectColumnBuilder.toString(), new String[]{mWalletId, currentTimeMillis(), String.valueOf(BatchStatus.INVALID.getStatus())}) : getWritableDatabase().rawQuery(selectColumnBuilder.toString(), new String[]{mWalletId, String.valueOf(BatchStatus.INVALID.getStatus())});
                while (cursor != null && cursor.moveToNext()) {
                    resultList.add(new BatchEntity(cursor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ObjectX.autoClose(cursor);
            }

            return resultList;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 查询Paycode批次数据列表
     * @param count
     * @param checkExpireTime
     * @param asc
     * @return
     */
    public Future<List<BatchEntity>> batchTableFetchList(int count, boolean checkExpireTime, boolean asc) {
        // Like batchListByNonInvalid but with no status filter: it lists all of this wallet's
        // batches, optionally only unexpired ones, ordered by CREATE_TIME with an optional LIMIT.
        FutureTask<List<BatchEntity>> future = new FutureTask<>(() -> {
            StringBuilder selectColumnBuilder = new StringBuilder();
            selectColumnBuilder.append("SELECT ");
            BatchColumns[] columns = BatchColumns.class.getEnumConstants();
            for (int i = 0; i < columns.length; i++) {
                BatchColumns column = columns[i];
                selectColumnBuilder.append("`");
                selectColumnBuilder.append(column);
                selectColumnBuilder.append("`");
                if (i < columns.length - 1)
                    selectColumnBuilder.append(",");
            }
            selectColumnBuilder.append(" FROM `");
            selectColumnBuilder.append("BATCH");
            selectColumnBuilder.append("`");
            selectColumnBuilder.append(checkExpireTime ? String.format(" WHERE `%s`=? AND `%s`>?", BatchColumns.WALLET_ID, BatchColumns.EXPIRE_TIME) : String.format(" WHERE `%s`=?", BatchColumns.WALLET_ID));
            selectColumnBuilder.append(" ORDER BY `");
            selectColumnBuilder.append(BatchColumns.CREATE_TIME);
            selectColumnBuilder.append(asc ? "` ASC " : "` DESC ");
            if (count > 0) {
                selectColumnBuilder.append(" LIMIT ");
                selectColumnBuilder.append(count);
            }

            List<BatchEntity> resultList = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = checkExpireTime ? getWritableDatabase().rawQuery(selectColumnBuilder.toString(), new String[]{mWalletId, currentTimeMillis()}) : getWritableDatabase().rawQuery(selectColumnBuilder.toString(), new String[]{mWalletId});
                while (cursor != null && cursor.moveToNext()) {
                    resultList.add(new BatchEntity(cursor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ObjectX.autoClose(cursor);
            }

            return resultList;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 批次到期时间小于5分钟
     * @return
     */
    public Future<Boolean> batchTableHas5MinLastExpireTime() {
        // Looks only at this wallet's newest batch by CREATE_TIME and reports whether it expires
        // in under five minutes. It yields true when no batch exists or when parsing or querying
        // fails, so callers read "true" as "refresh needed".
        FutureTask<Boolean> future = new FutureTask<>(() -> {
            String sql = String.format("SELECT * FROM `%s` WHERE `%s`=? ORDER BY `%s` DESC LIMIT 1", "BATCH", BatchColumns.WALLET_ID, BatchColumns.CREATE_TIME);
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().rawQuery(sql, new String[]{mWalletId});
                while (cursor != null && cursor.moveToNext()) {
                    BatchEntity entity = new BatchEntity(cursor);
                    Date expireDate = DATE_FORMAT.getValue().parse(entity.getExpireTime());
                    long expireTimeMilli = expireDate != null ? expireDate.getTime() : 0L;
                    // The current time is formatted and parsed back so both sides are truncated to
                    // whole seconds. For example, expiry 12:04:00 and now 12:00:00 gives 240000 ms
                    // < 300000, so true. An already expired batch gives a negative value, so also
                    // true. A null parse result counts as 0, which also yields true.
                    return expireTimeMilli - DATE_FORMAT.getValue().parse(currentTimeMillis()).getTime() < 5 * 60 * 1000;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ObjectX.autoClose(cursor);
            }
            return true;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 查询更新Paycode批次状态
     * @param status
     * @param batchId
     * @return
     */
    public Future<Integer> batchUpdateStatus(BatchStatus status, String batchId) {
        // Sets a batch's status and update time, matched by wallet and batch ID. It yields the
        // number of rows changed, so 0 means no such batch for this wallet.
        FutureTask<Integer> future = new FutureTask<>(() -> {
            ContentValues values = new ContentValues();
            values.put(PaycodeColumns.USAGE_STATUS.name(), status.getStatus());
            values.put(PaycodeColumns.UPDATE_TIME.name(), currentTimeMillis());
            return getWritableDatabase().update("BATCH", values, String.format("%s=? AND `%s`=?", BatchColumns.WALLET_ID, BatchColumns.BATCH_ID), new String[]{mWalletId, batchId});
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * start
     * @return
     */
    public Future<Integer> beginTransaction() {
        // Starts a transaction on the background thread. Android transactions belong to the thread
        // that began them; since every task runs on that single thread, tasks posted after this
        // one and before endTransaction run inside it.
        FutureTask<Integer> future = new FutureTask<>(() -> {
            getWritableDatabase().beginTransaction();
            return 0;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 清理卡数据
     * @return
     */
    public FutureTask<Integer> cardClearRecord() {
        // Deletes all CARD rows of this wallet and yields the number removed.
        FutureTask<Integer> future = new FutureTask<>(() -> getWritableDatabase().delete("CARD", String.format("`%s`=?", CardColumns.WALLET_ID), new String[]{mWalletId}));
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 卡列表入库
     * @param cardList
     * @param consumer
     */
    public FutureTask<Void> cardInsert(List<CardBean> cardList, Consumer<List<Long>> consumer) {
        // Inserts each card in list order; the ID list matches cardList by position, and -1 marks
        // a failed insert. There is no surrounding transaction, so earlier rows stay if a later
        // one fails.
        FutureTask<Void> future = new FutureTask<>(() -> {
            SQLiteDatabase db = getWritableDatabase();
            List<Long> resultList = new ArrayList<>();
            for (CardBean card : cardList) {
                long cardInsertId = db.insert("CARD", null, card.toContentValuesForNewInsert(mWalletId));
                resultList.add(cardInsertId);
            }
            // The consumer runs on the main thread with the full ID list, after every insert has
            // finished.
            new Handler(Looper.getMainLooper()).post(() -> ObjectX.safeRun(consumer, callBack -> callBack.accept(resultList)));
            return null;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * Drops pending tasks on the background thread. Futures that had not yet run never complete,
     * so a caller blocked in get() keeps waiting. The database is closed on the background
     * thread after any running task, then dropped and reopened lazily.
     */
    public void dispose() {
        ASYNC_HANDLER.removeCallbacksAndMessages(null);
        new Handler(Looper.getMainLooper()).removeCallbacksAndMessages(null);
        // Closing is posted rather than done at once, so it runs after any task already executing;
        // it takes the class lock, so getWritableDatabase cannot hand out the handle while it is
        // being cleared.
        ASYNC_HANDLER.post(() -> {
            synchronized (PaycodeSQLit.class) {
                ObjectX.autoClose(mSQLiteDatabase);
                mSQLiteDatabase = null;
            }
        });
    }

    /**
     * end
     * @return
     */
    public Future<Integer> endTransaction() {
        // Ends the transaction begun by beginTransaction. The changes are committed only if
        // setTransactionSuccessful ran before this in the queue; otherwise they are rolled back.
        FutureTask<Integer> future = new FutureTask<>(() -> {
            getWritableDatabase().endTransaction();
            return 0;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 查询已绑定钱包的银行卡
     */
    public Future<List<CardBean>> getCardList() {
        // Lists this wallet's bound cards, most recently used first by LAST_USE_TIME. Errors are
        // caught and logged, giving an empty or partial list.
        FutureTask<List<CardBean>> future = new FutureTask<>(() -> {
            StringBuilder selectColumnBuilder = new StringBuilder();
            selectColumnBuilder.append("SELECT ");
            // Selects every CardColumns constant in declaration order, which is the column set the
            // CardBean cursor constructor reads from.
            CardColumns[] columns = CardColumns.class.getEnumConstants();
            for (int i = 0; i < columns.length; i++) {
                CardColumns column = columns[i];
                selectColumnBuilder.append("`");
                selectColumnBuilder.append(column);
                selectColumnBuilder.append("`");
                if (i < columns.length - 1)
                    selectColumnBuilder.append(",");
            }
            // 构建SQL语句
            String sql = selectColumnBuilder.append(" FROM `").append("CARD").append("`").append(String.format(Locale.CHINA, " WHERE `%s`=?", CardColumns.WALLET_ID)).append(" ORDER BY `").append(CardColumns.LAST_USE_TIME).append("` DESC ").toString();
            List<CardBean> cardList = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().rawQuery(sql, new String[]{mWalletId});
                while (cursor != null && cursor.moveToNext()) {
                    cardList.add(new CardBean(cursor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ObjectX.autoClose(cursor);
            }
            return cardList;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 刷新过期码无效
     * @return
     */
    public Future<Integer> paycodeCheckExpireTime() {
        // Marks this wallet's expired codes as INVALID in two steps: first it collects the IDs
        // whose EXPIRE_TIME is before now and whose status is not USAGE, then it updates those
        // IDs. It yields the number of rows updated.
        FutureTask<Integer> future = new FutureTask<>(() -> {
            // Codes that are already INVALID also match, since only USAGE is excluded, so they get
            // a fresh UPDATE_TIME too.
            String sql = String.format("SELECT `%s` FROM `%s` WHERE `%s`=? AND `%s`!=? AND `%s`<?", PaycodeColumns.ID, "PAYCODE", PaycodeColumns.WALLET_ID, PaycodeColumns.USAGE_STATUS, PaycodeColumns.EXPIRE_TIME);
            String currentTimeInfo = currentTimeMillis();
            Cursor cursor = getWritableDatabase().rawQuery(sql, new String[]{mWalletId, String.valueOf(PaycodeStatus.USAGE.getStatus()), currentTimeInfo});
            List<String> ids = new ArrayList<>();
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow(PaycodeColumns.ID.name()));
                ids.add(id);
            }
            ObjectX.autoClose(cursor);
            // Returning early avoids issuing an update with an empty IN() list.
            if (ids.isEmpty())
                return 0;
            ContentValues values = new ContentValues();
            values.put(PaycodeColumns.UPDATE_TIME.name(), currentTimeMillis());
            values.put(PaycodeColumns.USAGE_STATUS.name(), PaycodeStatus.INVALID.getStatus());

            // One placeholder per collected ID; three IDs give "`ID` IN(?,?,?)" with the IDs as
            // arguments.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                sb.append(i < ids.size() - 1 ? "?," : "?");
            }

            return getWritableDatabase().update("PAYCODE", values, String.format("`%s` IN(%s)", PaycodeColumns.ID, sb.toString()), ids.toArray(new String[0]));
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 清理付款码数据
     * @return
     */
    public FutureTask<Integer> paycodeClearRecord() {
        // Deletes all PAYCODE rows of this wallet and yields the number removed.
        FutureTask<Integer> future = new FutureTask<>(() -> getWritableDatabase().delete("PAYCODE", String.format("`%s`=?", PaycodeColumns.WALLET_ID), new String[]{mWalletId}));
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 获取Paycode批次关联的code数量
     * @param batchId
     * @return
     */
    public Future<Integer> paycodeCountByBatchId(String batchId) {
        // Counts this wallet's codes in one batch. It yields 0 when nothing matches or when the
        // query fails, since errors are caught and logged.
        FutureTask<Integer> future = new FutureTask<>(() -> {
            Cursor cursor = null;
            try {
                String sql = "SELECT COUNT(`" + PaycodeColumns.ID + "`) FROM PAYCODE" + String.format(" WHERE `%s`=? AND `%s`=?", PaycodeColumns.WALLET_ID, PaycodeColumns.BATCH_ID);
                cursor = getWritableDatabase().rawQuery(sql, new String[]{mWalletId, batchId});
                while (cursor != null && cursor.moveToNext()) {
                    // The column is looked up by its literal expression text, which must match the
                    // COUNT expression in the SELECT exactly.
                    return cursor.getInt(cursor.getColumnIndexOrThrow(String.format("COUNT(`%s`)", PaycodeColumns.ID)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ObjectX.autoClose(cursor);
            }
            return 0;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 获取批次下指定的Code状态数量
     * @param batchId
     * @param status 1：未使用 2：展示 3：使用中 4:无效
     * @param negate 是否取反状态条件
     * @return
     */
    public Future<Integer> paycodeCountByBatchIdWithStatus(String batchId, PaycodeStatus status, boolean negate) {
        // Single-condition form: no second status and no expiry check.
        return paycodeCountByBatchIdWithStatus(batchId, new PaycodeStatusWhere(status, negate), null, false);
    }

    /**
     * 获取Paycode未过期且批次下指定的Code状态数量
     * @param batchId
     * @param status
     * @param status2
     * @param checkExpireTime 是否需要考虑过期时间
     * @return
     */
    public Future<Integer> paycodeCountByBatchIdWithStatus(String batchId, PaycodeStatusWhere status, PaycodeStatusWhere status2, boolean checkExpireTime) {
        // Runs on the caller's thread, so a null status fails right away instead of inside the
        // future.
        Objects.requireNonNull(status, "查询条件不能是空");
        FutureTask<Integer> future = new FutureTask<>(() -> {
            // Each PaycodeStatusWhere becomes a USAGE_STATUS test, "!=" when negated and "="
            // otherwise. For example, (DISPLAY, false) with (INVALID, true) gives "USAGE_STATUS=?
            // AND USAGE_STATUS!=?". The last two branches cover a null status2.
            String statusCondition = String.format(" WHERE `%s`=? AND ", PaycodeColumns.WALLET_ID);
            if (status.isNegate() && status2 != null && status2.isNegate()) {
                statusCondition = String.format(" %s `%s`=? AND `%s`!=? AND `%s`!=?", statusCondition, PaycodeColumns.BATCH_ID, PaycodeColumns.USAGE_STATUS, PaycodeColumns.USAGE_STATUS);
            } else if (!status.isNegate() && status2 != null && !status2.isNegate()) {
                statusCondition = String.format(" %s `%s`=? AND `%s`=? AND `%s`=?", statusCondition, PaycodeColumns.BATCH_ID, PaycodeColumns.USAGE_STATUS, PaycodeColumns.USAGE_STATUS);
            } else if (!status.isNegate() && status2 != null && status2.isNegate()) {
                statusCondition = String.format(" %s `%s`=? AND `%s`=? AND `%s`!=?", statusCondition, PaycodeColumns.BATCH_ID, PaycodeColumns.USAGE_STATUS, PaycodeColumns.USAGE_STATUS);
            } else if (status.isNegate() && status2 != null && !status2.isNegate()) {
                statusCondition = String.format(" %s `%s`=? AND `%s`!=? AND `%s`=?", statusCondition, PaycodeColumns.BATCH_ID, PaycodeColumns.USAGE_STATUS, PaycodeColumns.USAGE_STATUS);
            } else if (status.isNegate()) {
                statusCondition = String.format(" %s `%s`=? AND `%s`!=?", statusCondition, PaycodeColumns.BATCH_ID, PaycodeColumns.USAGE_STATUS);
            } else if (!status.isNegate()) {
                statusCondition = String.format(" %s `%s`=? AND `%s`=?", statusCondition, PaycodeColumns.BATCH_ID, PaycodeColumns.USAGE_STATUS);
            }
            // The expiry test is appended last, so the current-time argument must also be the last
            // one in sqlArg.
            if (checkExpireTime) {
                statusCondition = String.format("%s AND `%s`>?", statusCondition, PaycodeColumns.EXPIRE_TIME);
            }
            Cursor cursor = null;
            try {
                String sql = "SELECT COUNT(`" + PaycodeColumns.ID + "`) FROM PAYCODE" + statusCondition;
                // Arguments follow the placeholder order: wallet, batch, status, optional status2,
                // optional now. If the clause and this list are reordered separately, the values
                // bind to the wrong columns.
                List<String> sqlArg = new ArrayList<>();
                sqlArg.add(mWalletId);
                sqlArg.add(batchId);
                sqlArg.add(String.valueOf(status.getStatus().getStatus()));
                if (status2 != null) {
                    sqlArg.add(String.valueOf(status2.getStatus().getStatus()));
                }
                if (checkExpireTime)
                    sqlArg.add(currentTimeMillis());
                cursor = getWritableDatabase().rawQuery(sql, sqlArg.toArray(new String[0]));
                while (cursor != null && cursor.moveToNext()) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow(String.format("COUNT(`%s`)", PaycodeColumns.ID)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ObjectX.autoClose(cursor);
            }
            return 0;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 获取未过期且展示中的Paycode数量
     * @return
     */
    public Future<Long> paycodeCountByDisplay() {
        // Counts this wallet's DISPLAY codes that have not expired. It uses ">=", so a code
        // expiring in the current second still counts. It yields 0 on no match or on error.
        FutureTask<Long> future = new FutureTask<>(() -> {
            Cursor cursor = null;
            try {
                String sql = "SELECT COUNT(`" + PaycodeColumns.ID + "`) FROM PAYCODE" + String.format(" WHERE `%s`=? AND `%s`=? AND `%s`>=?", PaycodeColumns.WALLET_ID, PaycodeColumns.USAGE_STATUS, PaycodeColumns.EXPIRE_TIME);
                String currentTimeInfo = currentTimeMillis();
                cursor = getWritableDatabase().rawQuery(sql, new String[]{mWalletId, String.valueOf(PaycodeStatus.DISPLAY.getStatus()), currentTimeInfo});
                while (cursor != null && cursor.moveToNext()) {
                    return cursor.getLong(cursor.getColumnIndexOrThrow(String.format("COUNT(`%s`)", PaycodeColumns.ID)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ObjectX.autoClose(cursor);
            }
            return 0L;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 获取未过期且状态非使用中、非无效的Paycode数量
     * @return
     */
    public Future<Long> paycodeCountByNonUsageWithNonInvalid() {
        // Counts this wallet's unexpired codes whose status is neither INVALID nor USAGE. The two
        // status arguments bind to the two "!=" tests, and their order between them does not
        // change the result.
        FutureTask<Long> future = new FutureTask<>(() -> {
            Cursor cursor = null;
            try {
                String sql = "SELECT COUNT(`" + PaycodeColumns.ID + "`) FROM PAYCODE" + String.format(" WHERE `%s`=? AND `%s`!=? AND `%s`!=? AND `%s`>=?", PaycodeColumns.WALLET_ID, PaycodeColumns.USAGE_STATUS, PaycodeColumns.USAGE_STATUS, PaycodeColumns.EXPIRE_TIME);
                String currentTimeInfo = currentTimeMillis();
                cursor = getWritableDatabase().rawQuery(sql, new String[]{mWalletId, String.valueOf(PaycodeStatus.INVALID.getStatus()), String.valueOf(PaycodeStatus.USAGE.getStatus()), currentTimeInfo});
                while (cursor != null && cursor.moveToNext()) {
                    return cursor.getLong(cursor.getColumnIndexOrThrow(String.format("COUNT(`%s`)", PaycodeColumns.ID)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ObjectX.autoClose(cursor);
            }
            return 0L;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 删除指定Paycode
     * @param id
     * @return
     */
    public Future<Integer> paycodeDeleteById(long id) {
        // Deletes one code by row ID with no wallet filter, and yields 1 if it existed and 0
        // otherwise.
        FutureTask<Integer> future = new FutureTask<>(() -> {
            return getWritableDatabase().delete("PAYCODE", String.format("`%s`=?", PaycodeColumns.ID), new String[]{String.valueOf(id)});
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 删除全部指定批次的Paycode
     * @param ids
     * @return
     */
    public FutureTask<Integer> paycodeDeleteInvalid(String... ids) {
        // Default form: deletes every code in the listed batches, whatever its status.
        return paycodeDeleteInvalid(false, ids);
    }

    /**
     * 删除Paycode
     * @param ids
     * @return
     */
    public FutureTask<Integer> paycodeDeleteInvalid(boolean includeDisplay, String... ids) {
        // Empty or null IDs are skipped. The leading-comma placeholder scheme keeps the list well
        // formed: IDs {"b1","","b2"} give "?,?" with arguments [b1, b2].
        FutureTask<Integer> future = new FutureTask<>(() -> {
            List<String> sqlArgs = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                if (!TextUtils.isEmpty(ids[i])) {
                    sb.append(sb.length() > 0 ? ",?" : "?");
                    sqlArgs.add(ids[i]);
                }
            }
            // When true, it deletes this wallet's codes whose status is not DISPLAY, so displayed
            // codes survive. The deletion is limited to the listed batches when any remain, and
            // covers the whole wallet otherwise. The wallet ID and DISPLAY are put at positions 0
            // and 1 to match the leading placeholders, giving [wallet, DISPLAY, b1, b2].
            if (includeDisplay) {
                String whereClause = sqlArgs.size() > 0 ?
                        String.format("`%s`=? AND `%s`!=? AND `%s` IN(%s)", PaycodeColumns.WALLET_ID, PaycodeColumns.USAGE_STATUS, PaycodeColumns.BATCH_ID, sb.toString()) :
                        String.format("`%s`=? AND `%s`!=?", PaycodeColumns.WALLET_ID, PaycodeColumns.USAGE_STATUS);
                sqlArgs.add(0, mWalletId); // 仅操作本钱包ID的Paycode数据
                sqlArgs.add(1, String.valueOf(PaycodeStatus.DISPLAY.getStatus()));
                return getWritableDatabase().delete("PAYCODE", whereClause, sqlArgs.toArray(new String[0]));
            } else {
                // Without includeDisplay the delete matches on batch ID only, with no wallet or
                // status filter; with no usable IDs nothing is deleted and 0 is returned.
                if (sqlArgs.size() <= 0)
                    return 0;
                String whereClause = String.format("`%s` IN(%s)", PaycodeColumns.BATCH_ID, sb.toString());
                return getWritableDatabase().delete("PAYCODE", whereClause, sqlArgs.toArray(new String[0]));
            }
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 查询批次下展示中或最早未使用的Paycode
     * @param batchId
     * @return
     */
    public Future<PaycodeEntity> paycodeDisplayByBatchId(String batchId) {
        // Yields the code to show for a batch: the newest unexpired DISPLAY code, or failing that
        // the oldest unexpired UNUSED code. It yields null for an empty batch ID, when neither
        // exists, or on a query error.
        FutureTask<PaycodeEntity> future = new FutureTask<>(() -> {
            if (TextUtils.isEmpty(batchId))
                return null;
            String sql = String.format("SELECT * FROM `%s` WHERE `%s`=? AND `%s`=? AND `%s`=? AND `%s`>? ORDER BY `%s` DESC LIMIT 1", "PAYCODE", PaycodeColumns.WALLET_ID, PaycodeColumns.BATCH_ID, PaycodeColumns.USAGE_STATUS, PaycodeColumns.EXPIRE_TIME, PaycodeColumns.CREATE_TIME);
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().rawQuery(sql, new String[]{mWalletId, batchId, String.valueOf(PaycodeStatus.DISPLAY.getStatus()), currentTimeMillis()});
                while (cursor != null && cursor.moveToNext()) {
                    return new PaycodeEntity(cursor);
                }
                // The first cursor is closed before being replaced, since the finally block only
                // closes the last one.
                String sql2 = String.format("SELECT * FROM `%s` WHERE `%s`=? AND `%s`=? AND `%s`=? AND `%s`>? ORDER BY `%s` ASC LIMIT 1", "PAYCODE", PaycodeColumns.WALLET_ID, PaycodeColumns.BATCH_ID, PaycodeColumns.USAGE_STATUS, PaycodeColumns.EXPIRE_TIME, PaycodeColumns.CREATE_TIME);
                ObjectX.autoClose(cursor);
                cursor = getWritableDatabase().rawQuery(sql2, new String[]{mWalletId, batchId, String.valueOf(PaycodeStatus.UNUSED.getStatus()), currentTimeMillis()});
                while (cursor != null && cursor.moveToNext()) {
                    return new PaycodeEntity(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ObjectX.autoClose(cursor);
            }
            return null;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * Paycode批次列表入库
     * @param paycodeList
     * @param consumer
     * @return
     */
    public FutureTask<Void> paycodeInsert(List<PaycodeEntity> paycodeList, Consumer<List<Long>> consumer) {
        // Inserts each code in list order and hands the row IDs to the consumer on the main
        // thread; -1 marks a failed insert. Unlike the batch and card inserts, no wallet ID is
        // passed, so each entity's own values decide its wallet.
        FutureTask<Void> future = new FutureTask<>(() -> {
            SQLiteDatabase db = getWritableDatabase();
            List<Long> resultList = new ArrayList<>();
            for (PaycodeEntity card : paycodeList) {
                long cardInsertId = db.insert("PAYCODE", null, card.toContentValuesForNewInsert());
                resultList.add(cardInsertId);
            }
            new Handler(Looper.getMainLooper()).post(() -> consumer.accept(resultList));
            return null;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 查询指定可用的付款码
     * @param count
     * @return
     */
    public Future<List<PaycodeEntity>> paycodeListByOrderAesWithNonUsageWithNonInvalid(int count) {
        // Lists up to count codes of this wallet that are unexpired and neither USAGE nor INVALID,
        // in ascending ID order. A count of zero or less returns all of them, and errors give an
        // empty or partial list.
        FutureTask<List<PaycodeEntity>> future = new FutureTask<>(() -> {
            StringBuilder selectColumnBuilder = new StringBuilder();
            selectColumnBuilder.append("SELECT ");
            PaycodeColumns[] columns = PaycodeColumns.class.getEnumConstants();
            for (int i = 0; i < columns.length; i++) {
                PaycodeColumns column = columns[i];
                selectColumnBuilder.append("`");
                selectColumnBuilder.append(column);
                selectColumnBuilder.append("`");
                if (i < columns.length - 1)
                    selectColumnBuilder.append(",");
            }
            selectColumnBuilder.append(" FROM ");
            selectColumnBuilder.append("PAYCODE");
            selectColumnBuilder.append("");
            // Placeholders bind in order to wallet, USAGE, INVALID and now, matching the argument
            // array at the rawQuery call.
            selectColumnBuilder.append(String.format(" WHERE `%s`=? AND `%s`!=? AND `%s`!=? AND `%s`>=?", PaycodeColumns.WALLET_ID, PaycodeColumns.USAGE_STATUS, PaycodeColumns.USAGE_STATUS, PaycodeColumns.EXPIRE_TIME));
            selectColumnBuilder.append(" ORDER BY `");
            selectColumnBuilder.append(PaycodeColumns.ID);
            selectColumnBuilder.append("` ASC ");
            if (count > 0) {
                selectColumnBuilder.append(" LIMIT ");
                selectColumnBuilder.append(count);
            }

            List<PaycodeEntity> resultList = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().rawQuery(selectColumnBuilder.toString(), new String[]{mWalletId, String.valueOf(PaycodeStatus.USAGE.getStatus()), String.valueOf(PaycodeStatus.INVALID.getStatus()), currentTimeMillis()});
                while (cursor != null && cursor.moveToNext()) {
                    resultList.add(new PaycodeEntity(cursor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ObjectX.autoClose(cursor);
            }

            return resultList;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 修改指定Paycode的状态
     * @param id
     * @return
     */
    public Future<Integer> paycodeUpdateById(PaycodeStatus status, long id) {
        // Sets one code's status and update time by row ID, with no wallet filter, and yields the
        // number of rows changed.
        FutureTask<Integer> future = new FutureTask<>(() -> {
            ContentValues values = new ContentValues();
            values.put(PaycodeColumns.USAGE_STATUS.name(), status.getStatus());
            values.put(PaycodeColumns.UPDATE_TIME.name(), currentTimeMillis());
            return getWritableDatabase().update("PAYCODE", values, String.format("`%s`=?", PaycodeColumns.ID), new String[]{String.valueOf(id)});
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 修改指定Paycode的状态
     * @param id
     * @return
     */
    public Future<Integer> paycodeUpdateByIdWithStatus(PaycodeStatus status, long id) {
        // Does the same update as paycodeUpdateById: the status is written without checking the
        // row's current status.
        FutureTask<Integer> future = new FutureTask<>(() -> {
            ContentValues values = new ContentValues();
            values.put(PaycodeColumns.USAGE_STATUS.name(), status.getStatus());
            values.put(PaycodeColumns.UPDATE_TIME.name(), currentTimeMillis());
            return getWritableDatabase().update("PAYCODE", values, String.format("`%s`=?", PaycodeColumns.ID), new String[]{String.valueOf(id)});
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 将展示中的Paycode置为无效
     * @return
     */
    public Future<Integer> paycodeUpdateDisplayToInvalid() {
        // Turns every DISPLAY code of this wallet into INVALID, whatever its expiry, and yields
        // how many changed.
        FutureTask<Integer> future = new FutureTask<>(() -> {
            ContentValues values = new ContentValues();
            values.put(PaycodeColumns.USAGE_STATUS.name(), PaycodeStatus.INVALID.getStatus());
            values.put(PaycodeColumns.UPDATE_TIME.name(), currentTimeMillis());
            return getWritableDatabase().update("PAYCODE", values, String.format("`%s`=? AND `%s`=?", PaycodeColumns.WALLET_ID, PaycodeColumns.USAGE_STATUS), new String[]{mWalletId, String.valueOf(PaycodeStatus.DISPLAY.getStatus())});
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

    /**
     * 事务完成
     * @return
     */
    public Future<Integer> setTransactionSuccessful() {
        // Marks the current transaction for commit. It must run after beginTransaction and before
        // endTransaction on the same thread, which posting order ensures here.
        FutureTask<Integer> future = new FutureTask<>(() -> {
            getWritableDatabase().setTransactionSuccessful();
            return 0;
        });
        ASYNC_HANDLER.post(future);
        return future;
    }

}
