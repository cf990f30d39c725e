/*
 * Manages the SQLite file paycode.db through one shared helper and creates the PAYCODE, BATCH and
 * CARD tables from column enums. createTableSQL turns an enum's constants and their FieldType,
 * PrimaryKey and Index annotations into a CREATE TABLE statement plus one CREATE INDEX per indexed
 * constant. execAll then runs that text one statement at a time. onUpgrade adds the CARD table
 * when moving from version 1.
 */
package com.fenretix.sdk.wepay.kernel.biz.paycode;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.fenretix.utils.extentions.AnnotationX;

import java.util.ArrayList;
import java.util.List;

public class PaycodeDBHelper extends SQLiteOpenHelper {
    /**
     * Schema version handed to SQLiteOpenHelper; a database opened with a lower stored version
     * goes through onUpgrade.
     */
    private static final int LAST_VERSION = 2;

    private PaycodeDBHelper(@Nullable Context context, @Nullable String name,
                            @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private static volatile SQLiteOpenHelper instance;

    /**
     * Example: constants ID (FieldType "INTEGER", PrimaryKey) and NAME (FieldType "TEXT", Index)
     * with table T give a CREATE TABLE IF NOT EXISTS `T` block with lines `ID` INTEGER PRIMARY KEY
     * AUTOINCREMENT NOT NULL, and `NAME` TEXT DEFAULT NULL, closed by ");", then a newline and
     * CREATE INDEX `T_NAME` ON `T`(`NAME`);. Column names come from each constant's toString(),
     * index names from name().
     */
    public static String createTableSQL(Enum<?>[] enums, String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ")
                .append("`")
                .append(tableName)
                .append("`")
                .append("(");

        sb.append("\n");
        List<Enum<?>> indices = new ArrayList<>();
        for (int i = 0; i < enums.length; i++) {
            Enum<?> anEnum = enums[i];
            // Every constant needs a FieldType annotation; its value is pasted verbatim as the
            // column type.
            FieldType fieldTypeAnnotation = AnnotationX.getAnnotation(anEnum, FieldType.class);
            Index index = AnnotationX.getAnnotation(anEnum, Index.class);
            if (index != null) {
                indices.add(anEnum);
            }
            sb.append("    ")
                    .append("`")
                    .append(anEnum)
                    .append("`")
                    .append(" ")
                    .append(fieldTypeAnnotation.value());
            PrimaryKey primaryKey = AnnotationX.getAnnotation(anEnum, PrimaryKey.class);
            // Only a primary key typed INTEGER (any case) gets AUTOINCREMENT; every non-key column
            // is written as nullable with DEFAULT NULL.
            sb.append(primaryKey != null ? " PRIMARY KEY " + (
                            "INTEGER".equalsIgnoreCase(fieldTypeAnnotation.value()) ? " AUTOINCREMENT " : ""
                    ) + " NOT NULL" : " DEFAULT NULL")
                    .append(i < enums.length - 1 ? "," : "")
                    .append("\n");
        }
        sb.append(");");

        if (!indices.isEmpty()) {
            sb.append("\n");
        }
        for (int i = 0; i < indices.size(); i++) {
            // The index name joins the table and constant names with an underscore, so it stays
            // unique per table.
            sb.append(String.format("CREATE INDEX `%s_%s` ON `%s`(`%s`);", tableName, indices.get(i).name(), tableName, indices.get(i).name()));
            if (i < indices.size() - 1) {
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    public static SQLiteOpenHelper getInstance(Context context) {
        // Double-checked locking on the volatile field: only the first caller's context builds the
        // helper, and later contexts are ignored.
        if (instance == null) {
            synchronized (PaycodeDBHelper.class) {
                if (instance == null) {
                    instance = newInstance(context);
                }
            }
        }
        return instance;
    }

    private static SQLiteOpenHelper newInstance(Context context) {
        return new PaycodeDBHelper(context, "paycode.db", null, LAST_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        execAll(db, createTableSQL(PaycodeColumns.class.getEnumConstants(), "PAYCODE"));
        execAll(db, createTableSQL(BatchColumns.class.getEnumConstants(), "BATCH"));
        execAll(db, createTableSQL(CardColumns.class.getEnumConstants(), "CARD"));
    }

    private static void execAll(SQLiteDatabase db, String sql) {
        // execSQL takes one statement, so the script is split on ';'. Blank pieces, such as the
        // text after the final semicolon, are skipped.
        for (String statement : sql.split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("TAG", "onUpgrade");
        // Only the step from 1 to LAST_VERSION does anything. CREATE TABLE IF NOT EXISTS leaves an
        // existing CARD table as it is.
        if (oldVersion == 1 && newVersion == LAST_VERSION) {
            execAll(db, createTableSQL(CardColumns.class.getEnumConstants(), "CARD"));
        }
    }

}
