/*
 * Defines the table and column names of the budget book database and creates or migrates its
 * SQLite schema. The name constants are public for use in queries, while the private create
 * strings and inline statements build the categories, entries, entry_names, accounts, persons,
 * start_balance, month_budget and month_start tables plus their indexes. onCreate builds the base
 * tables and then runs the same steps that onUpgrade applies for versions 21 to 31, in the same
 * order, so a new install and an upgraded database end with the same columns. Errors in either
 * method are only logged, and onOpen switches on foreign key checks for writable connections.
 */
package de.torteria.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_CATEGORIES = "categories";
    /**
     * This _id column is the autoincrement key of entry_names (see DATABASE_CREATE3); the entries
     * table is keyed by uuid instead.
     */
    public static final String COLUMN_ENTRY_NAME_ID = "_id";
    public static final String COLUMN_CATEGORY_UUID = "uuid";
    public static final String COLUMN_CATEGORY_CATEGORY = "category";
    public static final String COLUMN_CATEGORY_IS_EXPENSE = "is_expense";
    public static final String COLUMN_CATEGORY_BUDGET = "budget";
    public static final String COLUMN_CATEGORY_DELETED = "deleted";
    public static final String COLUMN_CATEGORY_CHANGED = "changed";
    public static final String COLUMN_CATEGORY_COLOR = "color";
    public static final String COLUMN_CATEGORY_SORT_ORDER = "sort_order";

    public static final String TABLE_ENTRIES = "entries";
    public static final String COLUMN_ENTRY_UUID = "uuid";
    /**
     * Declared as a reference to categories(uuid) and left nullable; once onOpen enables foreign
     * keys, any non-null value must match an existing category uuid.
     */
    public static final String COLUMN_ENTRY_CATEGORY_UUID = "category_uuid";
    public static final String COLUMN_ENTRY_FATHER_UUID = "father_uuid";
    public static final String COLUMN_ENTRY_NAME = "name";
    public static final String COLUMN_ENTRY_DATE_NUM = "date_num";
    public static final String COLUMN_ENTRY_VALUE = "value";
    public static final String COLUMN_ENTRY_DELETED = "deleted";
    public static final String COLUMN_ENTRY_CHANGED = "changed";
    public static final String COLUMN_ENTRY_PERSON_UUID = "person_uuid";
    public static final String COLUMN_ENTRY_ACCOUNT_UUID = "account_uuid";
    /**
     * Added together with is_transfer in the version 31 step, with an empty string as its default.
     */
    public static final String COLUMN_ENTRY_ACCOUNT_UUID2 = "account_uuid2";
    public static final String COLUMN_ENTRY_RECURRING = "recurring";
    public static final String COLUMN_ENTRY_END_DATE = "end_date";
    public static final String COLUMN_ENTRY_INTERVAL_TYPE = "interval_type";
    public static final String COLUMN_ENTRY_INTERVAL = "interval";
    public static final String COLUMN_ENTRY_NOTE = "note";
    public static final String COLUMN_ENTRY_IS_TRANSFER = "is_transfer";

    public static final String INDEX_ENTRIES_1 = "idx_entries_1";
    public static final String INDEX_ENTRIES_2 = "idx_entries_2";
    public static final String INDEX_ENTRIES_3 = "idx_entries_3";
    public static final String INDEX_CATEGORIES_1 = "idx_categories_1";
    public static final String INDEX_CATEGORIES_2 = "idx_categories_2";

    public static final String TABLE_ENTRY_NAMES = "entry_names";
    public static final String COLUMN_ENTRY_NAME_NAME = "name";

    public static final String TABLE_PERSONS = "persons";
    public static final String COLUMN_PERSONS_UUID = "uuid";
    public static final String COLUMN_PERSONS_NAME = "name";
    public static final String COLUMN_PERSONS_DELETED = "deleted";
    public static final String COLUMN_PERSONS_CHANGED = "changed";

    public static final String TABLE_ACCOUNTS = "accounts";
    public static final String COLUMN_ACCOUNTS_UUID = "uuid";
    public static final String COLUMN_ACCOUNTS_NAME = "name";
    public static final String COLUMN_ACCOUNTS_DELETED = "deleted";
    public static final String COLUMN_ACCOUNTS_CHANGED = "changed";

    public static final String TABLE_START_BALANCE = "start_balance";
    public static final String COLUMN_START_BALANCE_MONTH = "month";
    public static final String COLUMN_START_BALANCE_BALANCE = "balance";
    public static final String COLUMN_START_BALANCE_CHANGED = "changed";

    public static final String TABLE_MONTH_BUDGET = "month_budget";
    public static final String COLUMN_MONTH_BUDGET_UUID_CAT = "uuid_cat";
    public static final String COLUMN_MONTH_BUDGET_MONTH = "month";
    public static final String COLUMN_MONTH_BUDGET_BUDGET = "budget";
    public static final String COLUMN_MONTH_BUDGET_CHANGED = "changed";

    public static final String TABLE_MONTH_START = "month_start";
    public static final String COLUMN_MONTH_START_UUID_ACCOUNT = "uuid_account";
    public static final String COLUMN_MONTH_START_MONTH = "month";
    public static final String COLUMN_MONTH_START_BALANCE = "balance";
    public static final String COLUMN_MONTH_START_CHANGED = "changed";
    public static final String COLUMN_MONTH_START_MANUALLY_CHANGED = "manually_changed";

    public static final String TABLE_INFO = "info";
    public static final String COLUMN_INFO_ID = "_id";
    public static final String COLUMN_INFO_SYNC_TIMESTAMP = "sync_timestamp";
    public static final String COLUMN_INFO_SYNC_ACCOUNT = "account";
    public static final String COLUMN_INFO_SYNC_PWD = "pwd";


    /**
     * Base categories table; color and sort_order are not listed here because both are added later
     * by alter table statements in onCreate and onUpgrade.
     */
    private static final String DATABASE_CREATE1 = "create table "
            + TABLE_CATEGORIES + "("
            + COLUMN_CATEGORY_UUID + " text primary key,"
            + COLUMN_CATEGORY_CATEGORY + " text not null,"
            + COLUMN_CATEGORY_IS_EXPENSE + " int not null,"
            + COLUMN_CATEGORY_BUDGET + " real not null, "
            + COLUMN_CATEGORY_DELETED + " int not null, "
            + COLUMN_CATEGORY_CHANGED + " int not null );";


    /**
     * Base entries table; the person, account, recurrence, note and transfer columns are appended
     * by alter statements, so the final column order follows the order of those alters.
     */
    private static final String DATABASE_CREATE2 = "create table "
            + TABLE_ENTRIES + "("
            + COLUMN_ENTRY_UUID + " text primary key,"
            + COLUMN_ENTRY_CATEGORY_UUID + " text references " + TABLE_CATEGORIES +"("+ COLUMN_CATEGORY_UUID + "), "
            + COLUMN_ENTRY_FATHER_UUID + " text not null, "
            + COLUMN_ENTRY_NAME + " text not null, "
            + COLUMN_ENTRY_DATE_NUM + " integer not null, "
            + COLUMN_ENTRY_VALUE + " real not null, "
            + COLUMN_ENTRY_DELETED + " int not null, "
            + COLUMN_ENTRY_CHANGED + " int not null"
            + " );";


    private static final String DATABASE_CREATE3 = "create table "
            + TABLE_ENTRY_NAMES + "("
            + COLUMN_ENTRY_NAME_ID + " integer primary key autoincrement, "
            + COLUMN_ENTRY_NAME_NAME + " text not null );";

    /**
     * Five create index statements in one string, separated by semicolons: entries by category,
     * date and deleted flag, by uuid and by father_uuid, and categories by deleted flag and by
     * uuid.
     */
    private static final String DATABASE_CREATE5 = "create index " + INDEX_ENTRIES_1
            + " on " + TABLE_ENTRIES +
            "(" + COLUMN_ENTRY_CATEGORY_UUID + ", " + COLUMN_ENTRY_DATE_NUM + ", " + COLUMN_ENTRY_DELETED + ");"
            +" create index " + INDEX_ENTRIES_2
            + " on " + TABLE_ENTRIES +
            "(" + COLUMN_ENTRY_UUID +");"
            +" create index " + INDEX_CATEGORIES_1
            + " on " + TABLE_CATEGORIES +
            "(" + COLUMN_CATEGORY_DELETED +");"
            +" create index " + INDEX_CATEGORIES_2
            + " on " + TABLE_CATEGORIES +
            "(" + COLUMN_CATEGORY_UUID +");"
            +" create index " + INDEX_ENTRIES_3
            + " on " + TABLE_ENTRIES +
            "(" + COLUMN_ENTRY_FATHER_UUID +"); ";


    /**
     * One row per month, since month is the integer primary key; a plain insert of a month that
     * already exists fails.
     */
    private static final String DATABASE_CREATE_START_BALANCE = "create table "
            + TABLE_START_BALANCE + " (" + COLUMN_START_BALANCE_MONTH + " integer primary key, "
            + COLUMN_START_BALANCE_BALANCE + " real not null, "
            + COLUMN_START_BALANCE_CHANGED + " int not null);";


    /**
     * No primary key or unique constraint, so the schema does not stop two budget rows for the
     * same category and month.
     */
    private static final String DATABASE_CREATE_MONTH_BUDGET = "create table " + TABLE_MONTH_BUDGET + " (" +
            COLUMN_MONTH_BUDGET_UUID_CAT + " text, " +
            COLUMN_MONTH_BUDGET_MONTH + " int not null, " +
            COLUMN_MONTH_BUDGET_BUDGET + " real not null, " +
            COLUMN_MONTH_BUDGET_CHANGED + " int not null); ";

    /**
     * Same layout, but per account and month, plus manually_changed; again there is no key, so the
     * schema does not enforce one row per account and month.
     */
    private static final String DATABASE_CREATE_MONTH_START = "create table " + TABLE_MONTH_START + " (" +
            COLUMN_MONTH_START_UUID_ACCOUNT + " text, " +
            COLUMN_MONTH_START_MONTH + " int not null, " +
            COLUMN_MONTH_START_BALANCE + " real not null, " +
            COLUMN_MONTH_START_CHANGED + " int not null, " +
            COLUMN_MONTH_START_MANUALLY_CHANGED + " int not null); ";

    /**
     * SQLiteOpenHelper stores this number in the database and calls onUpgrade when the stored one
     * is lower, passing both. A new schema step needs a higher value here, a matching block in
     * onUpgrade and the same statements in onCreate.
     */
    private static final int DATABASE_VERSION = 31;
    private static final String DATABASE_NAME = "budgetbook.db";

    ProgressDialog mProgressDialog;
    private final Context mContext;

    public MySQLiteHelper(Context context) {
        // The null cursor factory selects the default cursor implementation.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // All statements share one try, so the first failure skips the rest and is only logged;
        // onCreate then returns normally.
        try {
            database.execSQL(DATABASE_CREATE1);
            database.execSQL(DATABASE_CREATE2);
            database.execSQL(DATABASE_CREATE3);
            // execSQL runs a single statement per call, so the string is split on ';' and blank
            // pieces, such as the one after the final semicolon, are skipped.
            for (String index : DATABASE_CREATE5.split(";"))
                if (!index.trim().isEmpty()) database.execSQL(index);

            // ALTER TABLE ADD needs a non-null default for a not null column, so every added
            // column here supplies one; color is declared without a type, which gives it BLOB
            // affinity in SQLite.
            database.execSQL("alter table categories add color not null default 0;");

            // Version 22 step: accounts and persons keyed by uuid, then uuid columns on entries
            // that point to them without any foreign key clause.
            database.execSQL("create table " + TABLE_ACCOUNTS + " (" +
                    COLUMN_ACCOUNTS_UUID + " text primary key, " +
                    COLUMN_ACCOUNTS_NAME + " text not null, " +
                    COLUMN_ACCOUNTS_DELETED + " int not null, " +
                    COLUMN_ACCOUNTS_CHANGED + " int not null)");
            database.execSQL("create table " + TABLE_PERSONS + " (" +
                    COLUMN_PERSONS_UUID + " text primary key, " +
                    COLUMN_PERSONS_NAME + " text not null, " +
                    COLUMN_PERSONS_DELETED + " int not null, " +
                    COLUMN_PERSONS_CHANGED + " int not null)");
            database.execSQL("alter table entries add person_uuid text not null default \"\"");
            database.execSQL("alter table entries add account_uuid text not null default \"\"");

            // Version 23 step: recurrence fields on entries, all 0 by default.
            database.execSQL("alter table entries add recurring int not null default 0");
            database.execSQL("alter table entries add end_date int not null default 0");
            database.execSQL("alter table entries add interval int not null default 0");

            // Version 24 step, placed between the entry alters to keep the upgrade order.
            database.execSQL(DATABASE_CREATE_START_BALANCE);

            // Version 25 step: interval_type and note.
            database.execSQL("alter table entries add interval_type int not null default 0");
            database.execSQL("alter table entries add note text not null default \"\"");

            database.execSQL("alter table categories add sort_order int not null default 0;");

            // Versions 28 and 30 add month_budget and month_start; 27 and 29 have no step.
            database.execSQL(DATABASE_CREATE_MONTH_BUDGET);

            database.execSQL(DATABASE_CREATE_MONTH_START);

            // Version 31 step, the last one, matching DATABASE_VERSION.
            database.execSQL("alter table entries add is_transfer int not null default 0");
            database.execSQL("alter table entries add account_uuid2 text not null default \"\"");


        }catch(Exception e) {
            Log.e("torteria", e.getMessage());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
        try{
        Log.w(MySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + "");


            // Blocks are cumulative and run in ascending order. For example, oldVersion 25 runs
            // the blocks for 26, 28, 30 and 31. Versions 27 and 29 add nothing.
            if (oldVersion < 21)
                database.execSQL("alter table categories add color not null default 0;");

            if (oldVersion < 22) {
                database.execSQL("create table " + TABLE_ACCOUNTS + " (" +
                        COLUMN_ACCOUNTS_UUID + " text primary key, " +
                        COLUMN_ACCOUNTS_NAME + " text not null, " +
                        COLUMN_ACCOUNTS_DELETED + " int not null, " +
                        COLUMN_ACCOUNTS_CHANGED + " int not null)");
                database.execSQL("create table " + TABLE_PERSONS + " (" +
                        COLUMN_PERSONS_UUID + " text primary key, " +
                        COLUMN_PERSONS_NAME + " text not null, " +
                        COLUMN_PERSONS_DELETED + " int not null, " +
                        COLUMN_PERSONS_CHANGED + " int not null)");
                // Entries that already exist get an empty string in both new uuid columns.
                database.execSQL("alter table entries add person_uuid text not null default \"\"");
                database.execSQL("alter table entries add account_uuid text not null default \"\"");
            }

            if (oldVersion < 23) {
                database.execSQL("alter table entries add recurring int not null default 0");
                database.execSQL("alter table entries add end_date int not null default 0");
                database.execSQL("alter table entries add interval int not null default 0");
            }

            if (oldVersion < 24)
                database.execSQL(DATABASE_CREATE_START_BALANCE);

            if (oldVersion < 25) {
                database.execSQL("alter table entries add interval_type int not null default 0");
                database.execSQL("alter table entries add note text not null default \"\"");
            }

            if (oldVersion < 26)
                database.execSQL("alter table categories add sort_order int not null default 0;");

            if (oldVersion < 28)
                database.execSQL(DATABASE_CREATE_MONTH_BUDGET);

            if (oldVersion < 30)
                database.execSQL(DATABASE_CREATE_MONTH_START);

            // Last block, matching DATABASE_VERSION 31; the next schema change goes after it as
            // oldVersion < 32, with the same statements added to onCreate.
            if (oldVersion < 31) {
                database.execSQL("alter table entries add is_transfer int not null default 0");
                database.execSQL("alter table entries add account_uuid2 text not null default \"\"");
            }

        }catch(Exception e) {
            // Catching here lets onUpgrade return normally; the statements after the failing one
            // are not run.
            Log.e("torteria", e.getMessage());
        }

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // foreign_keys is a per-connection setting in SQLite and off by default, so it is set on
        // every open; read-only connections skip it.
        super.onOpen(db);
        // With it on, deleting or changing a category uuid that entries still reference is
        // rejected, while null category_uuid values pass the check.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
}
