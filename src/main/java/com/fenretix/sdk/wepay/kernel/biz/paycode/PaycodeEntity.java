/*
 * Holds one immutable PAYCODE row, with the paycode in plain form in memory and encrypted only in
 * the database. The Cursor constructor reads each column by name and decrypts CRYPT_PAYCODE.
 * toContentValuesForNewInsert encrypts it again for an insert. Both directions use the same
 * 16-character key built by getKey from androidId and batchId. Those two values must therefore
 * match between insert and read, or decryption uses a different key.
 */
package com.fenretix.sdk.wepay.kernel.biz.paycode;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.fenretix.crypto.EhkJNI;

import java.io.Serializable;

public class PaycodeEntity implements Serializable {
    private final long id;
    private final String androidId;
    private final String merchantId;
    private final String batchId;
    private final String walletId;
    private final String paycode;
    private final long displayTime;
    private final String expireTime;
    private final String createTime;
    private final String updateTime;
    private final PaycodeStatus usageStatus;

    public PaycodeEntity(long id, String androidId, String merchantId, String batchId,
                         String walletId, String paycode, long displayTime, String expireTime,
                         String createTime, String updateTime, PaycodeStatus usageStatus) {
        this.id = id;
        this.androidId = androidId;
        this.merchantId = merchantId;
        this.batchId = batchId;
        this.walletId = walletId;
        this.paycode = paycode;
        this.displayTime = displayTime;
        this.expireTime = expireTime;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.usageStatus = usageStatus;
    }

    /**
     * Expects the cursor to sit on a row containing every PaycodeColumns column read here;
     * getColumnIndexOrThrow throws when a column is absent.
     */
    public PaycodeEntity(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndexOrThrow(PaycodeColumns.ID.name()));
        this.androidId = cursor.getString(cursor.getColumnIndexOrThrow(PaycodeColumns.ANDROID_ID.name()));
        this.merchantId = cursor.getString(cursor.getColumnIndexOrThrow(PaycodeColumns.MERCHANT_ID.name()));
        this.batchId = cursor.getString(cursor.getColumnIndexOrThrow(PaycodeColumns.BATCH_ID.name()));
        this.walletId = cursor.getString(cursor.getColumnIndexOrThrow(PaycodeColumns.WALLET_ID.name()));
        String cryptPaycode = cursor.getString(cursor.getColumnIndexOrThrow(PaycodeColumns.CRYPT_PAYCODE.name()));
        // Must run after androidId and batchId are assigned, because getKey reads those fields.
        this.paycode = EhkJNI.aesDecrypt(getKey(), cryptPaycode);
        this.displayTime = cursor.getLong(cursor.getColumnIndexOrThrow(PaycodeColumns.DISPLAY_TIME.name()));
        this.expireTime = cursor.getString(cursor.getColumnIndexOrThrow(PaycodeColumns.EXPIRE_TIME.name()));
        this.createTime = cursor.getString(cursor.getColumnIndexOrThrow(PaycodeColumns.CREATE_TIME.name()));
        this.updateTime = cursor.getString(cursor.getColumnIndexOrThrow(PaycodeColumns.UPDATE_TIME.name()));
        this.usageStatus = PaycodeStatus.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(PaycodeColumns.USAGE_STATUS.name())));
    }

    /**
     * The key is androidId cut to its first 9 characters (or kept whole if shorter), followed by
     * the tail of batchId that brings the total to 16. Example: a 13-character androidId keeps 9,
     * so the last 7 characters of batchId are appended. A 6-character androidId takes the last 10.
     * batchId must be at least that long.
     */
    private String getKey() {
        String aid = this.androidId;
        if (!TextUtils.isEmpty(aid) && aid.length() > 9) {
            aid = aid.substring(0, 9);
        }
        String pre = aid;
        String bid = this.batchId;
        String suf = bid.substring(bid.length() - (16 - pre.length()));
        return pre + suf;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public long getDisplayTime() {
        return displayTime;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public long getId() {
        return id;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getPaycode() {
        return paycode;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public PaycodeStatus getUsageStatus() {
        return usageStatus;
    }

    public String getWalletId() {
        return walletId;
    }

    /**
     * ID and UPDATE_TIME are not written, and USAGE_STATUS is always UNUSED whatever the
     * usageStatus field holds.
     */
    public ContentValues toContentValuesForNewInsert() {
        ContentValues values = new ContentValues();
        values.put(PaycodeColumns.ANDROID_ID.name(), androidId);
        values.put(PaycodeColumns.MERCHANT_ID.name(), merchantId);
        values.put(PaycodeColumns.BATCH_ID.name(), batchId);
        values.put(PaycodeColumns.WALLET_ID.name(), walletId);
        values.put(PaycodeColumns.DISPLAY_TIME.name(), displayTime);
        values.put(PaycodeColumns.EXPIRE_TIME.name(), expireTime);
        values.put(PaycodeColumns.CRYPT_PAYCODE.name(), EhkJNI.aesEncrypt(getKey(), paycode));
        values.put(PaycodeColumns.CREATE_TIME.name(), createTime);
        values.put(PaycodeColumns.USAGE_STATUS.name(), PaycodeStatus.UNUSED.getStatus());
        return values;
    }
}
