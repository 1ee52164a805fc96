/*
 * Stores billing orders in a local SQLite database at schema version 33. When external storage is
 * mounted, it mirrors each write to a same-named copy in the public Downloads folder. Orders span
 * three tables linked by s_ID: orderMain for the header, orderGoodsList for item rows tagged with
 * an outorin flag of "0" or "1", and orderAccount for account rows. Table layouts, SQL text and
 * key arrays come from app resources, and writes bind values by array position, so the resource
 * statements and key arrays must stay in step. Locking methods take the read or write half of one
 * shared lock, while writeOrderMain, deleteOrder and updateGoods take none and run inside the
 * caller's lock and transaction when reached through saveOrderTo and markOrderSubmitted.
 */
package app.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseIntArray;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;

import app.order.OrderData;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.ParcelableList;
import app.util.PriceCalculator;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OrderDbHelper extends SQLiteOpenHelper {
    private final static String TAG = OrderDbHelper.class.getSimpleName();
    /**
     * Readers take readLock and writers take writeLock. The write lock is reentrant, so
     * submitOrder and saveOrder can call helpers that lock again, but a thread holding only the
     * read lock blocks forever if it then asks for the write lock.
     */
    protected ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
    protected ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    /**
     * Used to load SQL statements and key arrays from resources in every database method,
     * including onCreate and onUpgrade.
     */
    private Context context;
    /**
     * Set only by the File constructor; while it is null, openDownloadDatabase returns null and no
     * Downloads copy is created or written.
     */
    private File dbFile;


    /**
     * Uses the absolute path as the database name and fixes the version at 33, the target that
     * onCreate and onUpgrade migrate to. dbFile is assigned after super returns, which is early
     * enough because SQLiteOpenHelper creates or upgrades lazily on the first getReadableDatabase
     * or getWritableDatabase call.
     */
    public OrderDbHelper(Context context, File file) {
        this(context, file.getAbsolutePath(), null, 33);
        dbFile = file;
    }


    /**
     * Leaves dbFile null, so a helper built this way keeps no Downloads copy.
     */
    public OrderDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

        super(context, name, factory, version);
        this.context = context;
    }

    // Opens a copy of the database in the public Downloads folder, or returns null if unavailable.
    public static SQLiteDatabase openDownloadDatabase(Context context, File file) {
        // Returns null unless storage is mounted, file is non-null and the Downloads directory
        // exists. The caller owns the returned handle and must close it. The create statements run
        // on every open, so those resource statements must not fail when the tables already exist.
        SQLiteDatabase result = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && file != null) {

            File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (download != null && download.exists()) {
                result = SQLiteDatabase.openOrCreateDatabase(new File(download, file.getName()), null);
                // A handle that did not open is dropped, so callers only ever see an open database
                // or null.
                if (result.isOpen()) {
                    result.execSQL(context.getResources().getString(R.string.creatmaintable));
                    result.execSQL(context.getResources().getString(R.string.creatgoodstable));
                } else {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Returns column 1 of the ZTlist row whose 帐套标识 equals userIdStr. It falls back to the file
     * name when no row matches or a SQLiteException occurs. Because openOrCreateDatabase creates a
     * missing file, an absent file yields an empty database whose query fails on the missing
     * table, and the file name comes back.
     */
    public static String lookupAccountName(File file, String userIdStr) {
        String result = file.getName();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            cursor = db.rawQuery("select * from ZTlist where 帐套标识=?", new String[]{userIdStr});
            if (cursor.moveToFirst())
                result = cursor.getString(1);

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            // A cursor can only exist once the database opened, so it is closed inside this check.
            if (db != null) {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }
        return result;
    }

    /**
     * Recreates tableName from createTableStatement while keeping its rows. The old table is
     * renamed to tableName plus "tmp", the new one is created, and the rows are copied with INSERT
     * ... SELECT. For example, a new schema with columns a, b, c over an old table with a and c
     * gives "insert into T (a,b,c) select a,'' as b,c from Ttmp"; old columns absent from the new
     * schema are not copied. A SQLiteException is printed and not rethrown.
     */
    private void rebuildTable(SQLiteDatabase database, String tableName, String createTableStatement) {

        try {
            writeLock.lock();
            StringBuilder statementStringBuilder = new StringBuilder();
            String[] columnsName;
            String tempTable;
            tempTable = tableName + "tmp";
            // Clears a temp table left over from an earlier run so the rename cannot collide with
            // it.
            database.execSQL(String.format(Locale.CHINA, "drop table if exists %s", tempTable));
            database.execSQL(String.format(Locale.CHINA, "alter table %s rename to %s", tableName, tempTable));
            database.execSQL("drop table if exists " + tableName);
            database.execSQL(createTableStatement);
            statementStringBuilder.delete(0, statementStringBuilder.length());
            statementStringBuilder.append("insert into ").append(tableName).append(" (");
            // The new table is still empty; this query only serves to read its column names.
            Cursor cursor = database.rawQuery("select * from " + tableName, new String[]{});
            columnsName = cursor.getColumnNames();
            cursor.close();
            for (String s : columnsName) {
                statementStringBuilder.append(s).append(',');
            }
            statementStringBuilder.deleteCharAt(statementStringBuilder.length() - 1);
            statementStringBuilder.append(") select ");
            // getColumnIndex works from the result's column set, so the probe answers correctly
            // even when the old table has no rows.
            cursor = database.rawQuery(String.format(Locale.CHINA, "select * from %s limit 1", tempTable), new String[]{});
            for (String s : columnsName) {

                if (cursor.getColumnIndex(s) >= 0) {
                    statementStringBuilder.append(s).append(',');
                } else {
                    // Columns new to the schema get an explicit empty string, which overrides any
                    // default declared in createTableStatement.
                    statementStringBuilder.append("'' as ").append(s).append(',');
                }
            }
            cursor.close();
            statementStringBuilder.deleteCharAt(statementStringBuilder.length() - 1);
            statementStringBuilder.append(" from ").append(tempTable);
            database.execSQL(statementStringBuilder.toString());
            database.execSQL(String.format(Locale.CHINA, "drop table if exists %s", tempTable));
            statementStringBuilder.delete(0, statementStringBuilder.length());
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Executes the statements in order with no transaction; the first failure throws, leaving the
     * remaining statements unrun and the earlier ones applied.
     */
    public static void runStatements(SQLiteDatabase database, String... statements) {
        for (String statement : statements) {
            database.execSQL(statement);
        }
    }

    /**
     * Deletes the order when isASC is true; otherwise marks it submitted. Either way it runs in
     * one transaction on the given database, then closes that database. A negative id is made
     * positive first, so "-7" becomes "7". On the update path, a row whose UUID matches
     * case-insensitively overrides that id. The update sets submit to -1, stores orderNo in
     * remoteNo and writes orderType into the order-id column of all three tables.
     */
    private void markOrderSubmitted(String orderType, String s_id, boolean isASC, String orderNo, SQLiteDatabase sqLiteDatabase, String uuid) {
        String id;
        Cursor cursor;
        try {
            writeLock.lock();
            id = s_id;
            if (CommonUtil.toIntOrZero(s_id) < 0)
                id = Integer.toString(-CommonUtil.toIntOrZero(s_id));
            sqLiteDatabase.beginTransaction();
            if (isASC) {
                deleteOrder(sqLiteDatabase, id);
            } else {
                // If no row carries this UUID, the id derived from s_id is kept.
                cursor = sqLiteDatabase.rawQuery("select s_ID from orderMain where lower(UUID)=?", new String[]{uuid.toLowerCase()});
                if (cursor.moveToFirst())
                    id = cursor.getString(0);
                cursor.close();
                sqLiteDatabase.execSQL("update orderMain set submit = -1,orderid=?,remoteNo=? where s_ID =?", new Object[]{orderType, orderNo, id});
                sqLiteDatabase.execSQL("update orderGoodsList set orderid=? where s_ID =?", new Object[]{orderType, id});
                sqLiteDatabase.execSQL("update orderAccount set orderId=? where s_ID =?", new Object[]{orderType, id});
            }
            sqLiteDatabase.setTransactionSuccessful();
            // This endTransaction commits. The one in finally only runs when an exception left the
            // transaction open, and then it rolls back.
            sqLiteDatabase.endTransaction();
        } finally {
            if (sqLiteDatabase != null) {

                if (sqLiteDatabase.inTransaction())
                    sqLiteDatabase.endTransaction();

                // The database passed in is closed here, so the caller cannot keep using it
                // afterwards.
                sqLiteDatabase.close();
            }
            writeLock.unlock();
        }
    }

    /**
     * Adds each entry of newColumns that tableName lacks, probing with a one-column query that
     * throws SQLiteException when the column is missing. defaultValues is matched to entries by
     * position, so the map must iterate in a fixed order, as the LinkedHashMap and single-entry
     * maps from onUpgrade do. A missing or null default adds the column with no default, and an
     * empty default becomes ''. For example, List_ID with "int" and "0" runs "ALTER table
     * orderGoodsList add List_ID int default 0". The result is true on every path, and a failing
     * ALTER throws to the caller.
     */
    private static boolean addMissingColumns(SQLiteDatabase sqLiteDatabase, String tableName, Map<String, String> newColumns, String... defaultValues) {

        boolean success = true;
        Cursor cursor;
        int w = 0;
        Map.Entry entry;
        String sql;
        for (Object o : newColumns.entrySet()) {

            entry = (Map.Entry) o;
            try {
                cursor = sqLiteDatabase.query(tableName, new String[]{(String) entry.getKey()}, null, null, null, null, null);
                cursor.moveToFirst();
                cursor.close();
            } catch (SQLiteException e) {
                // the column does not exist yet
                e.printStackTrace();
                // Fewer defaults than columns is allowed; entries past the end of defaultValues
                // get no default clause.
                if (defaultValues == null || defaultValues.length <= w || defaultValues[w] == null)
                    sql = String.format(Locale.CHINA, "ALTER table %s add %s %s", tableName, entry.getKey(), entry.getValue());
                else
                    sql = String.format(Locale.CHINA, "ALTER table %s add %s %s default %s", tableName, entry.getKey(), entry.getValue(), defaultValues[w].isEmpty() ? "''" : defaultValues[w]);
                sqLiteDatabase.execSQL(sql);
            }
            // w also advances for columns that already exist, so each default stays aligned with
            // its own entry.
            w++;
        }
        return success;
    }

    /**
     * Creates the three tables on a fresh local database. It then gives the Downloads copy, if
     * any, the same tables and migrates that copy to 33 when it is older. A newly created copy
     * reports version 0, so onUpgrade takes its version-0 step, which drops and recreates the main
     * and goods tables.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase.execSQL(context.getResources().getString(R.string.creatmaintable));
        sqLiteDatabase.execSQL(context.getResources().getString(R.string.creatgoodstable));
        sqLiteDatabase.execSQL(context.getResources().getString(R.string.createAccountTable));
        SQLiteDatabase db = openDownloadDatabase(context, dbFile);
        if (db != null) {
            db.execSQL(context.getResources().getString(R.string.creatmaintable));
            db.execSQL(context.getResources().getString(R.string.creatgoodstable));
            db.execSQL(context.getResources().getString(R.string.createAccountTable));
            if (db.getVersion() < 33) {
                onUpgrade(db, db.getVersion(), 33);
                db.setVersion(33);
            }
            db.close();
        }
    }

    /**
     * Migrates sqLiteDatabase by falling through the cases. From 5 upward, the matching step runs
     * and then every later one, so an old version of 17 adds List_ID and Bill_ID and carries on
     * down to s_checkEdit. Versions 0 to 4 instead drop and recreate the tables and stop,
     * discarding their rows. Once the given database is done, the Downloads copy gets the same
     * migration.
     */
    @Override

    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        boolean isOnCreate = false;
        SQLiteDatabase db = openDownloadDatabase(context, dbFile);
        Map<String, String> column = new LinkedHashMap<>();
        // Matching paths mean this call is already running on the Downloads copy, either from
        // onCreate or from the nested call below. That flag skips the tablesinfo and index steps
        // and stops a further nested upgrade.
        isOnCreate = db != null && sqLiteDatabase.getPath().equals(db.getPath());
        switch (oldVersion) {

            case 0:
                sqLiteDatabase.execSQL("drop table if exists orderMain");
                sqLiteDatabase.execSQL("drop table if exists orderGoodsList");
                sqLiteDatabase.execSQL(context.getResources().getString(R.string.creatmaintable));
                sqLiteDatabase.execSQL(context.getResources().getString(R.string.creatgoodstable));
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                sqLiteDatabase.execSQL("drop table if exists orderMain");
                sqLiteDatabase.execSQL("drop table if exists orderGoodsList");
                sqLiteDatabase.execSQL(context.getResources().getString(R.string.creatmaintable));
                sqLiteDatabase.execSQL(context.getResources().getString(R.string.creatgoodstable));
                sqLiteDatabase.execSQL(context.getResources().getString(R.string.createAccountTable));
                break;

            case 5:
                // Skipped on the Downloads copy, which is only given the order tables.
                if (!isOnCreate)
                    sqLiteDatabase.execSQL("ALTER table tablesinfo add COLUMN httpurl Text");

            case 6:
                // Steps from here to 14 use plain ALTER, which throws if the column already
                // exists, so they depend on oldVersion reflecting the real schema.
                sqLiteDatabase.execSQL("ALTER table orderGoodsList add COLUMN ListID Int Default 0");

            case 7:
            case 8:
                sqLiteDatabase.execSQL("ALTER table orderGoodsList add COLUMN 成本单价 nvarchar");
                sqLiteDatabase.execSQL("ALTER table orderGoodsList add COLUMN 成本金额 nvarchar");

            case 9:
                sqLiteDatabase.execSQL("ALTER table orderMain add COLUMN deliveryman nvarchar Default \"\"");
                sqLiteDatabase.execSQL("ALTER table orderMain add COLUMN deliveryadd nvarchar Default \"\"");

            case 11:
            case 12:
                sqLiteDatabase.execSQL("ALTER table orderMain add COLUMN reGetNo int2 default 1");

            case 13:
                sqLiteDatabase.execSQL("ALTER table orderMain add COLUMN deliveryMobile nvarchar");

            case 14:
                sqLiteDatabase.execSQL("ALTER table orderMain add COLUMN offmode int2");


            case 17:

                // From 17 on, columns go through addMissingColumns, which skips any that already
                // exist.
                column.put("List_ID", "int");

                column.put("Bill_ID", "int");
                addMissingColumns(sqLiteDatabase, "orderGoodsList", column, "0", "0");

            case 18:

                // column is shared across steps and would otherwise still hold the previous step's
                // entries, which would be probed again and misalign the positional defaults.
                column.clear();
                column.put("序列号", "nvarchar");
                column.put("货位名称", "nvarchar");
                column.put("货位ID", "int");
                column.put("序列号管理ID", "int");
                addMissingColumns(sqLiteDatabase, "orderGoodsList", column, "", "", "0", "0");
            case 19:

                column.clear();
                column.put("货位名称1", "nvarchar");
                column.put("货位ID1", "int");
                addMissingColumns(sqLiteDatabase, "orderGoodsList", column, "", "0");
            case 20:
            case 21:
                // Rebuilds orderGoodsList from the current create statement, keeping its rows and
                // filling columns new to the table with ''.
                rebuildTable(sqLiteDatabase, "orderGoodsList", context.getString(R.string.creatgoodstable));

            case 22:
                // Single-entry maps pass no defaults, so these columns are added without a default
                // clause.
                addMissingColumns(sqLiteDatabase, "orderGoodsList", Collections.singletonMap("仓库名称", "nvarchar"));

            case 23:
                addMissingColumns(sqLiteDatabase, "orderGoodsList", Collections.singletonMap("保质期单位", "nvarchar"));
            case 24:
                // The index statements run in array order and are skipped on the Downloads copy.
                if (!isOnCreate)
                    runStatements(sqLiteDatabase, context.getResources().getStringArray(R.array.tableindex));


            case 25:

                column.clear();
                column.put("批次单据编号_ID", "int");
                column.put("批次单据编号_Code", "nvarchar");
                addMissingColumns(sqLiteDatabase, "orderGoodsList", column, "0", "");

            case 26:
                column.clear();
                column.put("in_hw", "int");
                column.put("out_hw", "int");
                addMissingColumns(sqLiteDatabase, "orderMain", column, "0", "0");
            case 27:

                addMissingColumns(sqLiteDatabase, "orderGoodsList", Collections.singletonMap("备注一", "nvarchar"));

                addMissingColumns(sqLiteDatabase, "orderMain", Collections.singletonMap("UUID", "nvarchar"));

                addMissingColumns(sqLiteDatabase, "orderMain", Collections.singletonMap("remoteNo", "nvarchar"));

            case 30:
                // Versions from 5 upward reach this step only by fall-through, which gives them
                // the account table that versions 1 to 4 get in their rebuild.
                sqLiteDatabase.execSQL(context.getResources().getString(R.string.createAccountTable));

            case 31:
                addMissingColumns(sqLiteDatabase, "orderGoodsList", Collections.singletonMap("ListID", "int"));

                addMissingColumns(sqLiteDatabase, "orderGoodsList", Collections.singletonMap("源单据编号", "nvarchar"));

            case 32:
                addMissingColumns(sqLiteDatabase, "orderMain", Collections.singletonMap("s_checkEdit", "int"));
        }
        // also migrate the copy in the Downloads folder
        if (!isOnCreate && db != null) {

            // In the nested call, openDownloadDatabase returns the same path, so isOnCreate is
            // true and it does not descend again. The version is set here because SQLiteOpenHelper
            // only versions the database it manages itself.
            onUpgrade(db, oldVersion, newVersion);
            db.setVersion(newVersion);
        }
        // The handle opened at the start is closed whether or not it was upgraded.
        if (db != null)
            db.close();
    }

    /**
     * Returns column 0 of each row from the getorders query for the effective user id, in query
     * order. It holds the write lock while reading. A SQLiteException is printed, and the ids
     * collected before it are returned.
     */
    public Deque<String> getOrderIds() {

        SQLiteDatabase database = null;
        Deque<String> result = new ArrayDeque<>();
        Cursor cursor;
        try {
            writeLock.lock();
            database = this.getReadableDatabase();
            cursor = database.rawQuery(context.getResources().getString(R.string.getorders), new String[]{String.valueOf(BaseApplication.getEffectiveUserId())});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    result.offer(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // Closing here covers the normal path; the check in finally only matters when the
            // query threw.
            database.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (database != null &&
                    database.isOpen()) {

                database.close();
            }
            writeLock.unlock();
        }
        return result;
    }

    /**
     * Returns column 0 of the first row of the getlastupdate query. It returns null when there is
     * no row or when a SQLiteException occurs, which is discarded.
     */
    public String getLastUpdate() {
        String s = null;
        Cursor cursor;
        SQLiteDatabase db = null;
        try {
            readLock.lock();
            db = this.getReadableDatabase();

            cursor = db.rawQuery(context.getString(R.string.getlastupdate), new String[]{});
            if (cursor.moveToFirst()) {
                s = cursor.getString(0);
            }
            cursor.close();
            db.close();
        } catch (SQLiteException ignored) {
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
            readLock.unlock();
        }
        return s;
    }

    /**
     * Drops every table named by CommonUtil.getTableNames plus tablesinfo in one transaction and
     * returns true. After a SQLiteException it returns false, and the endTransaction in finally
     * rolls back the drops made so far.
     */
    public boolean dropAllTables() {
        SQLiteDatabase database = null;
        try {
            writeLock.lock();
            database = this.getWritableDatabase();
            // enableWriteAheadLogging may not be called while a transaction is open, so it
            // precedes beginTransaction.
            database.enableWriteAheadLogging();
            database.beginTransaction();

            Deque<String> tableNames = CommonUtil.getTableNames();
            tableNames.add("tablesinfo");
            StringBuilder stringBuilder = new StringBuilder();

            for (String s : tableNames) {
                stringBuilder.delete(0, stringBuilder.length());
                stringBuilder.append("drop table if exists ");
                stringBuilder.append(s);
                database.execSQL(stringBuilder.toString());
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            return true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } finally {

            if (database != null) {
                if (database.isOpen() && database.inTransaction())
                    database.endTransaction();
                database.close();
            }
            writeLock.unlock();
        }
    }

    /**
     * Builds a map from the orderscount query for the effective user, with column 1 as the key and
     * column 0 as the value. A row (5, 2) therefore stores 5 under key 2. Errors are printed, and
     * the entries read before them are returned.
     */
    public SparseIntArray getOrderCounts() {


        SQLiteDatabase database = null;
        SparseIntArray result = new SparseIntArray();
        Cursor cursor;

        try {
            readLock.lock();

            database = this.getReadableDatabase();

            cursor = database.rawQuery(context.getResources().getString(R.string.orderscount),
                    new String[]{String.valueOf(BaseApplication.getEffectiveUserId())});


            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    result.append(cursor.getInt(1), cursor.getInt(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            database.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (database != null &&
                    database.isOpen()) {

                database.close();
            }
            readLock.unlock();
        }
        return result;
    }

    /**
     * Builds a Bundle for one order. It holds the orderMain columns as typed entries, rows from
     * getlistdatabyid with flag "0" under list1 and flag "1" under list2, and account rows under
     * accountList, each row a column-to-string map. list1 is always set, even when empty, while
     * list2 and accountList appear only when they have rows. Any exception empties the Bundle. An
     * unknown order yields a Bundle holding only an empty list1.
     */
    public Bundle loadOrder(String orderId) {
        SQLiteDatabase db = null;
        Bundle orderMain = new Bundle();
        Object bd;
        Cursor cursor = null;
        try {
            readLock.lock();
            db = this.getReadableDatabase();
            cursor = db.rawQuery(context.getString(R.string.getmaindatabyid), new String[]{orderId});
            if (cursor.moveToFirst()) {
                String v;
                String key;
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    v = cursor.getString(i);
                    key = cursor.getColumnName(i);
                    // A column whose lowercased name contains "id", UUID included, is stored as an
                    // int only when its value is null, empty or matches CommonUtil.intPattern, so
                    // null becomes 0. Any other column is typed by the stored column type.
                    if (key.toLowerCase().contains("id") && (v == null || v.isEmpty() || CommonUtil.intPattern.matcher(v).matches())) {
                        orderMain.putInt(key, CommonUtil.toIntOrZero(v));
                    } else {
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                orderMain.putInt(key, CommonUtil.toIntOrZero(v));
                                break;

                            // type 4 is read as a boolean flag
                            case 4:
                                orderMain.putBoolean(key, CommonUtil.isTrue(v));
                                break;

                            default:
                                orderMain.putString(key, v);
                                break;
                        }

                    }
                }
                // writeOrderMain stores orderdatetime as epoch milliseconds. Here any non-empty
                // value is parsed as a long and wrapped in a Date, and a value that fails to parse
                // is printed and left unchanged.
                bd = orderMain.get("orderdatetime");

                if (bd != null) try {
                    if (bd instanceof Date) {
                        orderMain.putSerializable("orderdatetime", (Date) bd);
                    } else if (!BillUtils.isEmptyValue(bd)) {
                        orderMain.putSerializable("orderdatetime", new Date(Long.parseLong(String.valueOf(bd))));
                    }
                } catch (NumberFormatException e) {

                    e.printStackTrace();
                }
                // When no Date resulted, orderdate is parsed with BillUtils.dateFormat, with the
                // current time used if that fails. If orderdate is absent, the formatted current
                // time is parsed, which gives now truncated to that format.
                if (!(orderMain.get("orderdatetime") instanceof Date)) try {
                    orderMain.putSerializable("orderdatetime", BillUtils.dateFormat.parse(orderMain.getString("orderdate", BillUtils.dateFormat.format(new Date()))));
                } catch (ParseException e) {
                    e.printStackTrace();
                    orderMain.putSerializable("orderdatetime", new Date());
                }
            }
            cursor.close();
            cursor = db.rawQuery(context.getString(R.string.getlistdatabyid), new String[]{orderId, "0"}
            );
            List<Map<String, String>> listDatas = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    bd = new HashMap<String, String>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {

                        ((Map) bd).put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    listDatas.add((Map<String, String>) bd);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // Wrapped in ParcelableList so the list of maps can be stored with putParcelable.
            orderMain.putParcelable("list1", new ParcelableList<>(listDatas));

            cursor = db.rawQuery(context.getString(R.string.getlistdatabyid), new String[]{orderId, "1"}
            );
            if (cursor.moveToFirst()) {
                listDatas = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    bd = new HashMap<String, String>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {

                        ((Map) bd).put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    listDatas.add((Map<String, String>) bd);
                    cursor.moveToNext();
                }
                orderMain.putParcelable("list2", new ParcelableList<>(listDatas));
            }
            cursor.close();

            cursor = db.rawQuery(context.getString(R.string.getAccountDataById), new String[]{orderId});

            if (cursor.moveToFirst()) {
                listDatas = new ArrayList<>();
                while (!cursor.isAfterLast()) {

                    bd = new HashMap<String, String>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {

                        ((Map) bd).put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    listDatas.add((Map<String, String>) bd);
                    cursor.moveToNext();
                }
                orderMain.putParcelable("accountList", new ParcelableList<>(listDatas));
            }

        } catch (Exception e) {
            e.printStackTrace();
            orderMain.clear();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            readLock.unlock();
        }
        return orderMain;
    }


    public File getDbFile() {
        return dbFile;
    }

    /**
     * Saves to the local database, then writes the same Bundle to the Downloads copy when there is
     * one, and returns the local s_ID. saveOrderTo closes each database it is given.
     * writeOrderMain rewrites orderdatetime and userid in the Bundle, so the second save sees the
     * converted values. For a new order with no s_ID, each database assigns its own id, and only
     * the local one is returned.
     */
    public String saveOrder(Bundle orderBundle) {

        SQLiteDatabase db = getWritableDatabase();
        db.enableWriteAheadLogging();
        String result = this.saveOrderTo(orderBundle, db);
        db = openDownloadDatabase(context, dbFile);
        if (db != null) {
            saveOrderTo(orderBundle, db);
        }
        return result;
    }

    /**
     * Writes the header through writeOrderMain, then the two item lists from OrderData with
     * outorin "0" and "1" through updateGoods. All of this runs in one transaction, which rolls
     * back if any step throws. The database is closed either way, and the exception still reaches
     * the caller.
     */
    protected String saveOrderTo(Bundle orderBundle, SQLiteDatabase database) {

        String s_id;
        try {
            writeLock.lock();

            database.beginTransaction();


            s_id = writeOrderMain(orderBundle, database, orderBundle.getString("s_ID"));

            OrderData orderData = new OrderData(orderBundle);
            this.updateGoods(database, orderData.getList12()

                    , "0", s_id);

            this.updateGoods(database, orderData.getList22()

                    , "1", s_id);

            database.setTransactionSuccessful();
            database.endTransaction();

        } finally {
            if (database != null) {

                if (database.isOpen() && database.inTransaction())
                    database.endTransaction();

                database.close();
            }

            writeLock.unlock();
        }
        return s_id;
    }


    /**
     * Writes one orderMain row by binding values, in the order of the maintablekey array, to the
     * updatemain statement, then replaces the order's orderAccount rows. It changes the Bundle:
     * orderdatetime becomes epoch milliseconds and userid becomes the effective user id. It
     * returns s_id, or, when s_id was null, the highest s_ID after the write.
     */
    public String writeOrderMain(Bundle orderBundle, SQLiteDatabase database, String s_id) {
        Cursor cursor;
        boolean isUpdate;
        Object orderdatetime;

        orderdatetime = orderBundle.get("orderdatetime");


        // A Date is stored as its milliseconds. Anything else is replaced by orderdate parsed with
        // BillUtils.dateFormat, or by the current time when parsing fails.
        if (orderdatetime instanceof Date) {
            orderBundle.putLong("orderdatetime", ((Date) orderdatetime).getTime());
        } else {
            try {
                orderBundle.putLong("orderdatetime", BillUtils.dateFormat.parse(orderBundle.getString("orderdate", BillUtils.dateFormat.format(new Date()))).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                orderBundle.putLong("orderdatetime", new Date().getTime());
            }
        }


        orderBundle.putInt("userid", BaseApplication.getEffectiveUserId());

        Object[] object_value;
        // A null id is swapped for a fixed string because rawQuery cannot bind a null argument.
        cursor = database.rawQuery("select * from orderMain where s_ID = ? limit 1", new String[]{s_id == null ? "-null" : s_id});
        // An existing row keeps its stored UUID, while a new order gets a random one.
        String uuid = cursor.moveToFirst() ? BillUtils.toStringOrEmpty((Object) cursor.getString(cursor.getColumnIndex("UUID"))) : UUID.randomUUID().toString();
        // isUpdate decides how missing Bundle values are filled. On insert the switch sees 0 and
        // every missing value becomes "". On update, a value missing for an INTEGER column becomes
        // 0.
        isUpdate = cursor.moveToFirst() && cursor.getCount() > 0;
        String updateAccountStatement = context.getString(R.string.updatemain);
        String[] fields = context.getResources().getStringArray(R.array.maintablekey);
        object_value = new Object[fields.length];
        // Position 0 always binds s_id, possibly null, whatever the first key names, so the loop
        // starts at 1.
        object_value[0] = s_id;
        for (int i = 1; i < fields.length; i++) {
            Object obj = orderBundle.get(fields[i]);
            if (obj == null) {
                // fall back to an empty value matching the stored column type
                switch (isUpdate ? cursor.getType(cursor.getColumnIndex(fields[i])) : 0) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        object_value[i] = 0;
                        break;
                    case 4:
                        object_value[i] = false;
                        break;
                    default:
                        object_value[i] = "";
                        break;
                }
            } else {
                object_value[i] = obj;
            }
        }
        cursor.close();
        // Positions 38 and 46 are overridden after the loop: 38 always gets the effective user id,
        // and 46, when empty, gets the row's UUID or a fresh one. maintablekey must keep those
        // columns at those positions.
        object_value[38] = BaseApplication.getEffectiveUserId();
        if (BillUtils.isEmptyValue(object_value[46])) object_value[46] = BillUtils.isEmptyValue((Object) uuid) ? UUID.randomUUID().toString() : uuid;
        database.execSQL(updateAccountStatement, object_value);
        if (s_id == null) {
            // For a new order the id is read back as the highest s_ID. The write lock taken by
            // saveOrderTo keeps other writers using this helper out in the meantime.
            cursor = database.rawQuery("select s_ID from orderMain order by s_ID DESC limit 1", new String[]{});
            if (cursor.moveToFirst()) {
                s_id = cursor.getString(0);
            }
            cursor.close();
        }

        OrderData orderData = new OrderData(orderBundle);
        List<Map<String, String>> accounts = orderData.getAccountList2();
        // Existing account rows are always deleted first, so an order saved with no accounts ends
        // up with none.
        database.delete("orderAccount", "s_ID = ?", new String[]{s_id});
        if (!BillUtils.isEmptyValue(accounts)) {
            updateAccountStatement = context.getResources().getString(R.string.updateAccount);
            String[] accountsKey = context.getResources().getStringArray(R.array.accountsKey);
            String[] insertValue = new String[accountsKey.length];
            // Position 0 stays null and position 1 binds s_id. Positions from 2 take values by
            // accountsKey, with missing ones becoming "". The array is reused, but each row
            // overwrites every position from 2 up.
            insertValue[1] = s_id;
            for (Map<String, String> accountData : accounts) {
                for (int j = 2; j < accountsKey.length; j++) {
                    insertValue[j] = BillUtils.toStringOrEmpty((Object) accountData.get(accountsKey[j]));
                }
                database.execSQL(updateAccountStatement, insertValue);
            }
        }
        return s_id;
    }


    /**
     * Removes an order's rows from all three tables by s_ID, with no transaction of its own;
     * markOrderSubmitted calls it inside one.
     */
    public void deleteOrder(SQLiteDatabase database, String s_id) {
        database.delete("orderMain", "s_ID =? ", new String[]{s_id});
        database.delete("orderGoodsList", "s_ID =?", new String[]{s_id});
        database.delete("orderAccount", "s_ID =?", new String[]{s_id});

    }


    /**
     * Writes each item row by binding g_ID at position 0, s_id at 1 and goodstablekey fields from
     * 2 onward to the updategoods statement. A row whose ListID is negative is instead deleted by
     * its absolute g_ID, so g_ID "-15" deletes row 15. Each written map gets outorin set to the
     * given flag, which changes the caller's map and is what an outorin key in goodstablekey then
     * binds. A list that BillUtils.isEmptyValue treats as empty writes nothing.
     */
    protected void updateGoods(SQLiteDatabase database, List<Map<String, String>> list, String outorin, String s_id) {
        Object[] values;
        String[] fields = context.getResources().getStringArray(R.array.goodstablekey);
        values = new Object[fields.length];
        String updateGoodsStatement = context.getResources().getString(R.string.updategoods);
        values[1] = s_id;

        if (!BillUtils.isEmptyValue(list)) {
            for (Map<String, String> store : list) {

                // a negative ListID marks a removed row
                if (CommonUtil.toIntOrZero(store.get("ListID")) < 0) {
                    database.delete("orderGoodsList", "g_ID = ?", new String[]{String.valueOf(Math.abs(CommonUtil.toIntOrZero(store.get("g_ID"))))});
                    continue;
                }
                store.put("outorin", outorin);
                values[0] = store.get("g_ID");
                for (int i = 2; i < fields.length; i++) {
                    values[i] = BillUtils.toStringOrEmpty((Object) store.get(fields[i]));
                }
                database.execSQL(updateGoodsStatement, values);
            }
        }
    }


    /**
     * Runs arbitrary SQL with string arguments under the read lock. It passes out the column names
     * and the rows, each as a column-to-string map. Column names are set even when no row matches,
     * and SQL errors propagate after the lock is released.
     */
    public void queryRows(String sql, List<String> args, DataResult out) {
        Cursor cursor;
        SQLiteDatabase database;
        try {
            readLock.lock();
            database = getReadableDatabase();
            database.enableWriteAheadLogging();
            List<Map<String, String>> result;
            String[] paras = new String[args.size()];
            args.toArray(paras);
            cursor = database.rawQuery(sql, paras);
            result = new ArrayList<>();
            String[] columnNames = new String[cursor.getColumnCount()];
            Map<String, String> cellData = null;
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                columnNames[i] = cursor.getColumnName(i);
            }
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                result = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    cellData = new HashMap<>();
                    for (int i = 0; i < columnNames.length; i++) {
                        cellData.put(columnNames[i], cursor.getString(i));
                    }
                    result.add(cellData);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            out.setFieldNames(columnNames);
            out.addAll(result);
        } finally {
            readLock.unlock();
        }
    }


    /**
     * Skips args[0] and passes the rest to PriceCalculator.getPriceInfo; those elements must all
     * be Strings, or arraycopy throws ArrayStoreException. The single record returned becomes one
     * row in out, with its keys as the field names.
     */
    public void queryOrderDetail(Object[] args, DataResult out) {
        SQLiteDatabase database;
        try {
            readLock.lock();
            database = getReadableDatabase();
            List<Map<String, String>> list;
            String[] paras = new String[args.length - 1];
            System.arraycopy(args, 1, paras, 0, paras.length);
            PriceCalculator calculator = new PriceCalculator(context);
            Map<String, String> record = calculator.getPriceInfo(paras, database);
            String[] columnNames = new String[record.size()];
            record.keySet().toArray(columnNames);
            list = new ArrayList<>();
            list.add(record);
            out.setFieldNames(columnNames);
            out.addAll(list);
        } finally {
            readLock.unlock();
        }
    }


    /**
     * Marks or deletes the order in the local database, then does the same in the Downloads copy
     * when present. The result becomes true once the local step succeeds, even if the Downloads
     * step then throws. SQLiteException and IllegalArgumentException are printed and leave false
     * only when the local step failed.
     */
    public boolean submitOrder(String orderType, String s_id, boolean isASC, String orderNo, String uuid) {
        SQLiteDatabase sqLiteDatabase = null;
        boolean result = false;
        try {
            writeLock.lock();
            sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.enableWriteAheadLogging();
            // markOrderSubmitted takes the write lock again, which does not block because the lock
            // is reentrant, and it closes this database before returning.
            this.markOrderSubmitted(orderType, s_id, isASC, orderNo, sqLiteDatabase, uuid);
            result = true;
            SQLiteDatabase downloadDatabase = openDownloadDatabase(context, dbFile);
            if (downloadDatabase != null) {
                markOrderSubmitted(orderType, s_id, isASC, orderNo, downloadDatabase, uuid);
            }
        } catch (SQLiteException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (sqLiteDatabase != null) {
                if (sqLiteDatabase.isOpen() && sqLiteDatabase.inTransaction())
                    sqLiteDatabase.endTransaction();

                sqLiteDatabase.close();
            }
            writeLock.unlock();
        }
        return result;
    }


}
