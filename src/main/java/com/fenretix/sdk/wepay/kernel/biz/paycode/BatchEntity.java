/*
 * Maps a pay code batch between memory and the BATCH table. One constructor takes the values
 * directly, another reads the current row of a Cursor, and toContentValuesForNewInsert turns the
 * fields back into column values for an insert. Every column key is a BatchColumns name, so the
 * enum and the table schema must agree. All fields are final, so an entity does not change after
 * it is built.
 */
package com.fenretix.sdk.wepay.kernel.biz.paycode;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * One stored batch of pay codes: how many codes the server handed out together and when they
 * expire.
 */
public class BatchEntity implements Serializable {
    private final String androidId;
    private final String merchantId;
    private final String batchId;
    private final int paycodeCount;
    /**
     * The times are kept as the text that is stored; nothing here parses or compares them.
     */
    private final String expireTime;
    private final String createTime;
    private final String updateTime;
    private final BatchStatus usageStatus;

    /**
     * No argument is checked; null strings pass straight through to the insert values.
     */
    public BatchEntity(String androidId, String merchantId, String batchId, int paycodeCount,
                       String expireTime, String createTime, String updateTime,
                       BatchStatus usageStatus) {
        this.androidId = androidId;
        this.merchantId = merchantId;
        this.batchId = batchId;
        this.paycodeCount = paycodeCount;
        this.expireTime = expireTime;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.usageStatus = usageStatus;
    }

    /**
     * Reads the cursor's current row. Columns are found by enum name, and a missing column throws.
     */
    public BatchEntity(Cursor cursor) {
        // ID and WALLET_ID are not read, so the cursor need not select them; every other listed
        // column must be present.
        this.androidId = cursor.getString(cursor.getColumnIndexOrThrow(BatchColumns.ANDROID_ID.name()));
        this.merchantId = cursor.getString(cursor.getColumnIndexOrThrow(BatchColumns.MERCHANT_ID.name()));
        this.batchId = cursor.getString(cursor.getColumnIndexOrThrow(BatchColumns.BATCH_ID.name()));
        this.paycodeCount = cursor.getInt(cursor.getColumnIndexOrThrow(BatchColumns.PAYCODE_COUNT.name()));
        this.expireTime = cursor.getString(cursor.getColumnIndexOrThrow(BatchColumns.EXPIRE_TIME.name()));
        this.createTime = cursor.getString(cursor.getColumnIndexOrThrow(BatchColumns.CREATE_TIME.name()));
        this.updateTime = cursor.getString(cursor.getColumnIndexOrThrow(BatchColumns.UPDATE_TIME.name()));
        // The stored int is turned back through BatchStatus's int lookup, the counterpart of the
        // getStatus() value written on insert.
        this.usageStatus = BatchStatus.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(BatchColumns.USAGE_STATUS.name())));
    }

    public String getBatchId() {
        return batchId;
    }

    public String getExpireTime() {
        return expireTime;
    }

    /**
     * ID and UPDATE_TIME are not written. USAGE_STATUS is always UNUSED, whatever usageStatus
     * holds, as for a new PaycodeEntity.
     */
    public ContentValues toContentValuesForNewInsert(String walletId) {
        ContentValues values = new ContentValues();
        values.put(BatchColumns.ANDROID_ID.name(), androidId);
        values.put(BatchColumns.MERCHANT_ID.name(), merchantId);
        values.put(BatchColumns.BATCH_ID.name(), batchId);
        // The wallet id comes from the argument, since the entity holds no wallet field of its
        // own.
        values.put(BatchColumns.WALLET_ID.name(), walletId);
        values.put(BatchColumns.PAYCODE_COUNT.name(), paycodeCount);
        values.put(BatchColumns.EXPIRE_TIME.name(), expireTime);
        values.put(BatchColumns.CREATE_TIME.name(), createTime);
        values.put(BatchColumns.USAGE_STATUS.name(), BatchStatus.UNUSED.getStatus());
        return values;
    }
}
