package com.fenretix.sdk.wepay.kernel.biz.paycode;

/**
 * Columns of the PAYCODE table, in table order. CRYPT_PAYCODE holds the code encrypted; USAGE_STATUS holds PaycodeStatus values.
 */
public enum PaycodeColumns {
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
    @FieldType("TEXT")
    CRYPT_PAYCODE,
    @FieldType("INTEGER")
    DISPLAY_TIME,
    @FieldType("TEXT")
    EXPIRE_TIME,
    @FieldType("TEXT")
    CREATE_TIME,
    @FieldType("TEXT")
    UPDATE_TIME,
    @FieldType("INTEGER")
    USAGE_STATUS
}
