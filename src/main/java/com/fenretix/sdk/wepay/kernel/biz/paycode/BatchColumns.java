package com.fenretix.sdk.wepay.kernel.biz.paycode;

/**
 * Columns of the BATCH table, one row per batch of pay codes, in table order. USAGE_STATUS holds BatchStatus values.
 */
public enum BatchColumns {
    @PrimaryKey
    @FieldType("INTEGER")
    ID,
    @FieldType("TEXT")
    ANDROID_ID,
    @FieldType("TEXT")
    MERCHANT_ID,
    @FieldType("TEXT")
    BATCH_ID,
    @FieldType("TEXT")
    WALLET_ID,
    @FieldType("INTEGER")
    PAYCODE_COUNT,
    @FieldType("TEXT")
    EXPIRE_TIME,
    @FieldType("TEXT")
    CREATE_TIME,
    @FieldType("TEXT")
    UPDATE_TIME,
    @FieldType("INTEGER")
    USAGE_STATUS
}
