/*
 * Opens and versions the SQLite file tracker.db that holds the tracking-point table, and hands out
 * one shared open-helper per process. The platform calls onCreate for a fresh file and onUpgrade
 * when the stored version is lower than CURRENT_VERSION. onCreate runs the base CREATE statement
 * and then reuses onUpgrade to add UPLOAD_CATE and WALLET_ID. Fresh and upgraded files therefore
 * end with the same columns.
 */
package com.fenretix.sdk.tracker.kernel.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.utlis.DebugLogUtils;

import java.util.Locale;

/**
 * <p>Description: 埋点SQLite数据库帮助者 </p>
 */
class TrackDBHelper extends SQLiteOpenHelper {

    public static final String POINT_TRACK_TABLE = "`POINT_TRACK`";
    /**
     * Columns read back by queries. It includes UPLOAD_CATE and WALLET_ID, which the CREATE
     * statement lacks and onUpgrade adds. It omits UPLOAD_TIME and UPLOAD_TYPE, which are only
     * written and filtered on.
     */
    public static final String[] COLUMNS = new String[]{
            "`ID`", "`PID`", "`TID`", "`APP_NAME`", "`PACKAGE_NAME`",
            "`DEVICE_INFO`", "`APP_INFO`", "`USER_INFO`",
            "`PLATFORM`", "`CREATE_TIME`", "`SOURCE`", "`EVENT`",
            "`METHOD`", "`PARAMS_VALUE`", "`RETURN_VALUE`", "`EXCEPTION`",
            "`UPLOAD_CATE`", "`WALLET_ID`"
    };

    private static final String CREATE_POINT_TRACK =
            "CREATE TABLE " + POINT_TRACK_TABLE + "(\n" +
                    "   `ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                    "   `PID` int(11) DEFAULT NULL,\n" +
                    "   `TID` int(11) DEFAULT NULL,\n" +
                    "   `APP_NAME` varchar(255) DEFAULT NULL,\n" +
                    "   `PACKAGE_NAME` varchar(255) DEFAULT NULL,\n" +
                    "   `DEVICE_INFO` varchar(255) DEFAULT NULL,\n" +
                    "   `APP_INFO` varchar(255) DEFAULT NULL,\n" +
                    "   `USER_INFO` varchar(255) DEFAULT NULL,\n" +
                    "   `CREATE_TIME` datetime DEFAULT NULL,\n" +
                    "   `PLATFORM` varchar(255) DEFAULT NULL,\n" +
                    "   `UPLOAD_TIME` datetime DEFAULT NULL,\n" +
                    "   `UPLOAD_TYPE` tinyint(1) DEFAULT NULL,\n" +
                    "   `SOURCE` varchar(255) DEFAULT NULL,\n" +
                    "   `EVENT` varchar(255) DEFAULT NULL,\n" +
                    "   `METHOD` TEXT DEFAULT NULL,\n" +
                    "   `PARAMS_VALUE` TEXT DEFAULT NULL,\n" +
                    "   `RETURN_VALUE` TEXT DEFAULT NULL,\n" +
                    "   `EXCEPTION` TEXT DEFAULT NULL\n" +
                    ");";

    private static final int CURRENT_VERSION = 4;
    /**
     * Used only as the from-version when onCreate replays onUpgrade; any value above 0 passes the
     * column checks there.
     */
    private static final int OLD_VERSION = 3;

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built helper to other
     * threads.
     */
    private static volatile SQLiteOpenHelper INSTANCE;

    private TrackDBHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * 获取单例
     */
    public static SQLiteOpenHelper getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (TrackDBHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = newInstance(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 初始化
     */
    private static SQLiteOpenHelper newInstance(Context context) {
        return new TrackDBHelper(context, "tracker.db", null, CURRENT_VERSION);
    }

    /**
     * 创建表
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DebugLogUtils.i("WEBOX-DB",
                String.format(Locale.CHINA, "DB#onCreate >>> version = %d", CURRENT_VERSION),
                null
        );
        try {
            // The base table has no UPLOAD_CATE or WALLET_ID. Calling onUpgrade(3, 4) right after
            // adds both, and its delete on the new, empty table removes nothing.
            sqLiteDatabase.execSQL(CREATE_POINT_TRACK);
            // 再调用升级脚本，添加脚本
            onUpgrade(sqLiteDatabase, OLD_VERSION, CURRENT_VERSION);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清空表，并按版本添加字段
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        DebugLogUtils.i("WEBOX-DB",
                String.format(Locale.CHINA, "DB#onUpgrade >>> oldVersion = %d, newVersion = %d", oldVersion, newVersion),
                null
        );
        // Runs on every call, so all stored rows are dropped before columns are added. A failure
        // here is caught so the column steps still run.
        try {
            // 清空表
            sqLiteDatabase.delete(POINT_TRACK_TABLE, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 添加CATE字段
        if (oldVersion > 0 && newVersion == 4) {
            try {
                // 添加CATE字段
                sqLiteDatabase.execSQL("ALTER TABLE " + POINT_TRACK_TABLE + " ADD COLUMN `UPLOAD_CATE` tinyint(1) DEFAULT NULL;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // 添加WalletId字段
        if( oldVersion > 0 && newVersion == 4) {
            // Runs for any old version from 1 when moving to 4; an existing column is caught below.
            try{
                // 添加WalletId字段
                sqLiteDatabase.execSQL("ALTER TABLE " + POINT_TRACK_TABLE + " ADD COLUMN `WALLET_ID` varchar(32) DEFAULT NULL;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }
}
