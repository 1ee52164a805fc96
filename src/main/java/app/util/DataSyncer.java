/*
 * Downloads a set of server tables page by page into a temporary per-account SQLite file, then
 * promotes that file to the account's live database. `start()` first requests the account list;
 * `onListLoaded` prepares the temp file and a queue of table names. `advanceTable` → `startTable`
 * → `requestPage` then loop through `onJsonLoaded` until the queue empties, and `finish` merges
 * orders and copies the temp file over the live one. All SQL text passes through one shared static
 * `StringBuilder`, so each builder clears it first, and callers read it back before anything else
 * touches it.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;

import app.billing.OrderDbHelper;

import app.data.DataLoader;
import app.data.JsonCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncer implements JsonCallback {
    private Context context;
    private DataLoader requester;
    private String deviceKey;
    private volatile boolean running = false;
    /**
     * Display names from a resource array, indexed by `tableIndex` for progress messages, so its
     * order must match the queue returned by `loadTableNames()`.
     */
    private String[] tableNames;
    /**
     * Columns used to match rows for incremental deletes; reset per table in `startTable`, then
     * filled by `columnType` or overridden by `createTable`.
     */
    private String[] keyColumns;
    /**
     * Shared by every instance and static method; callers such as `onJsonLoaded` execute
     * `sqlBuffer.toString()` directly, so the buffer must hold the intended statement at that
     * moment.
     */
    private static final StringBuilder sqlBuffer = new StringBuilder();
    private String accountKey;
    private File tempFile, dbFile;
    /**
     * `page` is the server page being requested; `rowsLoaded` counts rows received for the current
     * table only and is zeroed in `startTable`.
     */
    private int page = 1, rowsLoaded = 0;
    private String tableName = "";
    private int pageSize = 1000;
    private Deque<String> pendingTables;
    private int tableIndex = 0;
    /**
     * Base id; `startTable` adds one per table, so the first queued table gets 4999, the second
     * 5000, and so on.
     */
    private int currentTableId = 4998;
    /**
     * Newest `editTime` already stored locally; 0 means no usable local data and forces a full
     * reload.
     */
    private long lastEditTime = 0;
    private boolean incremental = false;
    private ProgressListener listener;
    /**
     * Table ids that are synced incrementally; searched with `Arrays.binarySearch`, so the list
     * must stay sorted ascending. Example: the third table gets id 5001, is not found, and is
     * reloaded in full.
     */
    private static final int[] incrementalIds = {5000, 5003, 5004, 5005, 5007, 5008, 5009, 5018, 5019, 5020, 5023, 5024, 5025, 5026, 5029, 5030, 5031, 5032, 5033, 5034, 5036};
    private long startTime = 0;

    /**
     * The loader is built in force-network mode and told not to deliver on the main thread, so
     * callbacks, SQLite work and `finish` all run off the UI thread.
     */
    public DataSyncer(Context context) {
        this.context = context;
        requester = ApiFactory.getStrategy(context, ApiFactory.FORCE_NET);
        requester.setObserveOnMain(false);
        deviceKey = CommonUtil.getDeviceUniqueId(context);
        tableNames = context.getResources().getStringArray(R.array.offlinetables);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Clears `running` so that the next callback or `advanceTable` sees the stopped state and ends
     * through `finish(false, "任务已停止")`.
     */
    public void pause() {
        if (running) {
            requester.load((Object) buildParams());
            running = false;
        }
    }

    /**
     * With no queued tables or no temp file, a fresh run begins. `tableName` null makes
     * `buildParams` produce request 103, whose reply is handled by `onListLoaded`. Otherwise the
     * run resumes at the current table and page.
     */
    public void start() {
        if (!running) {
            running = true;
            if (BillUtils.isEmptyValue(pendingTables) || tempFile == null) {
                requester.setSingleResult(false);
                setTableName(null);
                startTime = System.currentTimeMillis();
                requester.load(this, buildParams(), false);
            } else {
                requestPage();
            }
        }
    }

    /**
     * Either issues the next request for the current table and page, or, when stopped, reports the
     * stop through `finish`.
     */
    private synchronized void requestPage() {
        if (running)
            requester.load(this, buildParams(), false);
        else
            finish(false, "任务已停止");
    }

    /**
     * Builds the request for the current state. Four tables use dedicated requests; every other
     * table uses `currentTableId` with page size and page, plus `lastEditTime` when incremental.
     */
    private String buildParams() {
        String ret;
        if (tableName == null) {
            ret = BillUtils.getUrlString(103);
        } else {
            switch (tableName) {
                case "ZTlist":
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    ret = BillUtils.getUrlString("ztlist",
                            deviceKey,
                            preferences.getString("telnumber", ""));
                    break;
                case "companyinfo":
                    ret = BillUtils.getUrlString(104, "");
                    break;
                case "SetPriceSystem":
                    // `SetPriceSystem` is paged without a page size; `startTable` starts it at
                    // page 0.
                    ret = BillUtils.getUrlString(5027, page);
                    break;
                case "ProductStorePrice":
                    ret = BillUtils.getUrlString(5028);
                    break;
                default:
                    if (incremental) {
                        ret = BillUtils.getUrlString(currentTableId, pageSize, page, lastEditTime);
                    } else {
                        ret = BillUtils.getUrlString(currentTableId, pageSize, page);
                    }
                    break;
            }
        }
        return ret;
    }

    /**
     * A non-null exception is reported as a generic connection failure, while a message-only error
     * passes the server's text through. Every path ends the run.
     */
    @Override
    public synchronized void handleError(String msg, Exception err) {
        if (running) {
            if (err != null) {
                finish(false, "连接服务器失败");
            } else {
                finish(false, msg);
            }
        } else {
            finish(false, "任务已停止");
        }
    }

    /**
     * Handles one page of one table. `D_Fields` holds `[name, type]` pairs and `D_Data` holds rows
     * of values in the same order. On the first page the table is created, or dropped and rebuilt
     * if an incremental table's column count changed. Rows are then written in one transaction,
     * and the next page, the next table or `finish` follows.
     */
    @Override
    public synchronized void onJsonLoaded(JSONObject page) {
        if (running) {
            SQLiteDatabase database = null;
            try {
                String column;
                database = openTempDb();
                JSONArray fieldArray = page.getJSONArray("D_Fields");
                String[] columnNames = new String[fieldArray.length()];
                // `LinkedHashMap` keeps server field order, which the created table and the
                // positional insert in `buildInsertSql` both rely on.
                Map<String, String> columns = new LinkedHashMap<>();
                for (int i = 0; i < fieldArray.length(); i++) {
                    columnNames[i] = fieldArray.getJSONArray(i).getString(0);
                    columns.put(columnNames[i], columnType(fieldArray.getJSONArray(i).getString(0), fieldArray.getJSONArray(i).getString(1)));
                }
                // `page` 0 or 1 counts as first, so `SetPriceSystem` runs this block on both of
                // its first two pages; `if not exists` makes the repeat harmless.
                if (this.page <= 1) {
                    // If the stored table's width differs from the server's, the table is rebuilt.
                    // Resetting `lastEditTime` to 0 makes the same page be requested again as a
                    // full, non-incremental query.
                    if (incremental && columnCountChanged(fieldArray.length())) {
                        dropTable();
                        createTable(columns);
                        lastEditTime = 0;
                        requestPage();
                        return;
                    }
                    createTable(columns);
                }
                //确定标识出必须删除的列，
                int deleteIndex = -1;
                // Scans from the end, so the last field named "isdel" in any letter case wins.
                for (int i = columnNames.length - 1; i >= 0; i--) {
                    column = columnNames[i].toLowerCase();
                    if ("isdel".equalsIgnoreCase(column)) {
                        deleteIndex = i;
                        break;
                    }
                }
                //初始化是否需要删除操作以及找出目标列的索引
                boolean delete = incremental && deleteIndex >= 0 && keyColumns != null && keyColumns.length > 0;
                // Example for `TJSalesAdvUnits`, keys `Prom_ID`/`Unit_ID`: the clause becomes
                // `"Prom_ID" =?  and "Unit_ID" =? `.
                String deleteClause = "";
                int[] targetColumns = new int[0];
                if (delete) {
                    targetColumns = new int[keyColumns.length];
                    sqlBuffer.delete(0, sqlBuffer.length());
                    // Key positions are found by exact, case-sensitive name match against the
                    // server field list.
                    List<Object> temp = Arrays.asList(columns.keySet().toArray());
                    for (int i = 0; i < keyColumns.length; i++) {
                        targetColumns[i] = temp.indexOf(keyColumns[i]);
                        sqlBuffer.append(quoteIdentifier(sanitizeName(keyColumns[i]))).append(" =? ");
                        if (i != keyColumns.length - 1)
                            sqlBuffer.append(" and ");
                    }
                    // Copied out to a String before `buildReplaceSql` or `buildInsertSql` reuses
                    // the buffer below.
                    deleteClause = sqlBuffer.toString();
                }
                JSONArray data = page.getJSONArray("D_Data");
                String[] arguments;
                String s;
                if (data.length() > 0) {
                    database.beginTransaction();
                    if (incremental) {
                        buildReplaceSql(columnNames);
                        // For these two tables, every first-column value seen in the page has all
                        // its rows deleted before the replace. This lets a card type's set be
                        // replaced as a whole. Example: first-column values A,A,B,A delete A, then
                        // B, then A again, and all deletes run before any insert.
                        if ("VIPCardProdJF".equals(tableName) || "VIPCardProddis".equals(tableName)) {
                            String clause = quoteIdentifier(sanitizeName(columnNames[0])) + "=?";
                            s = "";
                            for (int i = 0; i < data.length(); i++) {
                                //连续相同的首列值只删除一次
                                if (!s.equals(data.getJSONArray(i).getString(0))) {
                                    s = data.getJSONArray(i).getString(0);
                                    database.delete(tableName, clause, new String[]{s});
                                }
                            }
                        }
                    } else {
                        buildInsertSql(columnNames);
                    }
                    // Each row is bound positionally against the statement still held in
                    // `sqlBuffer`; nothing between here and `execSQL` rebuilds it.
                    for (int i = 0; i < data.length(); i++) {
                        arguments = new String[columnNames.length];
                        for (int j = 0; j < arguments.length; j++) {
                            arguments[j] = data.getJSONArray(i).getString(j);
                        }
                        // A row flagged "1" is never written. It is deleted by key only when the
                        // `delete` flag holds, and otherwise it is skipped.
                        if (deleteIndex >= 0 && "1".equals(arguments[deleteIndex])) {
                            //确定删除某一条记录，现在由初始化决定是否走删除分支。
                            if (delete) {
                                String[] whereArguments = new String[keyColumns.length];
                                //获取删除子句的条件参数。
                                for (int t = 0; t < targetColumns.length; t++) {
                                    whereArguments[t] = data.getJSONArray(i).getString(targetColumns[t]);
                                }
                                database.delete(tableName, deleteClause, whereArguments);
                            }
                        } else {
                            //部分表的指定列加密后存储
                            if ("UserList".equals(tableName)) {
                                // The stored value is the MD5 of the Base64 text of an AES
                                // encryption keyed by the device id. The original cannot be read
                                // back, so a match check must repeat the same steps, including the
                                // `Base64.DEFAULT` line breaks, with the same device key.
                                s = arguments[3];
                                s = Base64.encodeToString(CommonUtil.aesEncrypt(s.getBytes(), deviceKey.getBytes()), Base64.DEFAULT);
                                arguments[3] = CommonUtil.md5(s);
                            } else if ("VipCards".equals(tableName)) {
                                s = arguments[9];
                                s = Base64.encodeToString(CommonUtil.aesEncrypt(s.getBytes(), deviceKey.getBytes()), Base64.DEFAULT);
                                arguments[9] = CommonUtil.md5(s);
                            }
                            //基于标识决定该行是执行更新还是插入
                            database.execSQL(sqlBuffer.toString(), arguments);
                        }
                    }
                    // If any statement above throws, this is skipped and the `finally` block ends
                    // the transaction without success, rolling back the whole page.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    rowsLoaded += data.length();
                    // A full page means more may follow. Example: 2500 rows with size 1000 come as
                    // pages 1, 2 and 3, and the 500-row page 3 ends the table with `rowsLoaded` at
                    // 2500.
                    if (data.length() >= pageSize) {
                        this.page++;
                        if (listener != null)
                            listener.onProgress(false, false, tableIndex, rowsLoaded, BillUtils.concatSerializables("正在读取", tableNames[tableIndex], "第", this.page, "页"));
                        requestPage();
                    } else if (!pendingTables.isEmpty()) {
                        if (listener != null)
                            listener.onProgress(false, true, tableIndex, rowsLoaded, BillUtils.concatSerializables("下载", tableNames[tableIndex], "完成"));
                        // `SetPriceSystem` begins at page 0, so a short page 0 is followed by
                        // exactly one request for page 1 before moving on.
                        if ("SetPriceSystem".equals(tableName) && this.page < 1) {
                            this.page++;
                            requestPage();
                        } else
                            advanceTable();
                    } else {
                        finish(true, "下载成功");
                    }
                } else {
                    // An empty page ends the table at once, even `SetPriceSystem` at page 0.
                    if (pendingTables.isEmpty()) {
                        finish(true, "下载成功");
                    } else {
                        if (listener != null)
                            listener.onProgress(false, true, tableIndex, rowsLoaded, BillUtils.concatSerializables("下载", tableNames[tableIndex], "完成"));
                        advanceTable();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                finish(false, "JSON数据解析失败");
            } catch (SQLiteException e) {
                e.printStackTrace();
                finish(false, "数据插入失败");
            } finally {
                if (database != null) {
                    if (database.inTransaction())
                        database.endTransaction();
                    database.close();
                }
            }
        } else {
            finish(false, "任务已停止");
        }
    }

    /**
     * Builds the run's state from the account list: the key in the first entry names both files.
     * The temp file is rebuilt from a copy of the live database, so incremental tables can
     * continue from existing rows.
     */
    @Override
    public synchronized void onListLoaded(List<Map<String, String>> users, String[] tableList, boolean complete) {
        if (running) {
            if (!complete) {
                accountKey = users.get(0).get("key");
                // Prefers app-specific external storage and falls back to internal files when it
                // is unavailable.
                tempFile = new File(context.getExternalFilesDir("") == null ?
                        context.getFilesDir() : context.getExternalFilesDir(""), accountKey + ".temp.db");
                // Any leftover temp file from an earlier run is discarded so stale tables are not
                // mixed in.
                if (tempFile.exists()) tempFile.delete();
                dbFile = new File(context.getExternalFilesDir("") == null ?
                        context.getFilesDir() : context.getExternalFilesDir(""), accountKey + ".db");
                if (dbFile.exists()) {
                    try {
                        // A failed copy is only logged. The temp file then starts empty,
                        // `queryLastEditTime` returns 0, and every table reloads in full.
                        CommonUtil.copyFile(dbFile, tempFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Single-result mode is switched on before the table requests that follow.
                requester.setSingleResult(true);
                pendingTables = new ArrayDeque<>(loadTableNames());
                // Set to -1 so the first `advanceTable` increments it to 0, the first entry of
                // `tableNames`.
                tableIndex = -1;
                currentTableId = 4998;
                advanceTable();
            } else {
                finish(false, "获取账套标识失败");
            }
        } else {
            finish(false, "任务已停止");
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Maps a server type to an SQLite column type. In incremental mode an `autoinc` column, or one
     * named `s_id`, becomes the row key and is recorded in `keyColumns`; the last such column
     * wins. Any type containing "int", such as "bigint", is INTEGER, and the rest is TEXT.
     */
    private String columnType(String name, String dataType) {
        String ret;
        if (incremental && (
                "autoinc".equals(dataType.toLowerCase()) ||
                        "s_id".equals(name.toLowerCase()))) {
            keyColumns = new String[]{name};
            ret = "INTEGER PRIMARY KEY";
        } else if ((dataType != null && dataType.toLowerCase().contains("int"))) {
            ret = "INTEGER";
        } else {
            ret = "TEXT";
        }
        return ret;
    }

    /**
     * Writes a column-less positional insert into `sqlBuffer`; for three columns it is `insert
     * into T values(?,?,?)`. Values must follow the table's column order.
     */
    private String buildInsertSql(String[] columns) {
        sqlBuffer.delete(0, sqlBuffer.length());
        sqlBuffer.append("insert into ")
                .append(tableName)
                .append(" values(");
        for (String ignored : columns) {
            sqlBuffer.append("?,");
        }
        sqlBuffer.deleteCharAt(sqlBuffer.length() - 1)
                .append(')');
        return sqlBuffer.toString();
    }

    /**
     * Opens (or creates) `file`, probes every synced table with a one-row select, and lets the
     * `SQLiteException` for a missing table propagate. The account key is the file name up to the
     * first "{", so the name must contain one. ZTlist columns with the same names as earlier
     * entries overwrite them in the returned map.
     */
    public static Map<String, String> readAccountInfo(File file, boolean withUrl) {
        Iterator<String> iterator = loadTableNames().iterator();
        SQLiteDatabase database = openDatabase(file);
        Map<String, String> info = new HashMap<>();
        try {
            String[] noArgs = new String[]{};
            //逐一查询各表，缺少任一表时抛出异常
            while (iterator.hasNext()) {
                String table = iterator.next();
                sqlBuffer.delete(0, sqlBuffer.length());
                sqlBuffer.append("select 1 from ");
                sqlBuffer.append(table);
                sqlBuffer.append(" limit 1");
                database.rawQuery(sqlBuffer.toString(), noArgs).close();
            }
            // The name lookup is delegated to `OrderDbHelper` with the file and the key.
            info.put("帐套名称", OrderDbHelper.lookupAccountName(file, file.getName().substring(0, file.getName().indexOf("{"))));
            info.put("帐套标识", file.getName().substring(0, file.getName().indexOf("{")));
            info.put("File", file.getAbsolutePath());
            if (file.getName().contains("{")) {
                Cursor cursor = database.rawQuery("select * from ZTlist where 帐套标识 = ?",
                        new String[]{file.getName().substring(0, file.getName().indexOf("{"))});
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        info.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                cursor.close();
                // `tablesinfo` holds a single row written by `saveTablesInfo`, so `limit 1` reads
                // the stored server address.
                if (withUrl) {
                    Cursor urlCursor = database.rawQuery("select httpurl from tablesinfo limit 1", new String[]{});
                    if (urlCursor.moveToFirst()) {
                        info.put("httpurl", urlCursor.getString(0));
                    }
                    urlCursor.close();
                }
            }
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return info;
    }

    /**
     * Lists each column through `sanitizeName` and `quoteIdentifier`, the same steps `createTable`
     * uses, so names match the created table. Rows that collide on a primary key replace the
     * stored row.
     */
    private String buildReplaceSql(String[] columns) {
        sqlBuffer.delete(0, sqlBuffer.length());
        sqlBuffer.append("REPLACE INTO ")
                .append(tableName)
                .append(" (");
        for (String s : columns) {
            sqlBuffer.append(quoteIdentifier(sanitizeName(s))).append(',');
        }
        sqlBuffer.deleteCharAt(sqlBuffer.length() - 1);
        sqlBuffer.append(") values (");
        for (String ignored : columns) {
            sqlBuffer.append("?,");
        }
        sqlBuffer.deleteCharAt(sqlBuffer.length() - 1);
        sqlBuffer.append(")");
        return sqlBuffer.toString();
    }

    private static Deque<String> loadTableNames() {
        return CommonUtil.getTableNames();
    }

    /**
     * `openOrCreateDatabase` creates the file when it is absent; a handle that is not open is
     * turned into an `SQLiteException`.
     */
    private static SQLiteDatabase openDatabase(File file) {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        if (database.isOpen())
            return database;
        throw new SQLiteException("db is not open");
    }

    private SQLiteDatabase openTempDb() {
        return openDatabase(tempFile);
    }

    /**
     * Must run after `setTableName`, because the page choice and `queryLastEditTime` both use the
     * new `tableName`. Incremental tables keep their rows only when a stored `editTime` exists;
     * otherwise the table is dropped and fully reloaded.
     */
    private void startTable() {
        currentTableId++;
        keyColumns = null;
        // `currentTableId` has just moved to this table's id, which is what the search checks.
        incremental = Arrays.binarySearch(incrementalIds, currentTableId) >= 0;
        if (incremental) {
            lastEditTime = queryLastEditTime();
        }
        if (!incremental || lastEditTime == 0) {
            dropTable();
        }
        page = "SetPriceSystem".equals(tableName) ? 0 : 1;
        rowsLoaded = 0;
        requestPage();
    }

    private void dropTable() {
        sqlBuffer.delete(0, sqlBuffer.length());
        SQLiteDatabase db = openTempDb();
        sqlBuffer.append("drop table if exists ");
        sqlBuffer.append(tableName);
        db.execSQL(sqlBuffer.toString());
        db.close();
    }

    /**
     * Returns the largest stored `editTime`. An empty table, a missing table or a missing column
     * (the exception is logged) all yield 0.
     */
    private long queryLastEditTime() {
        SQLiteDatabase db = null;
        try {
            db = openTempDb();
            Cursor cursor = db.rawQuery("select editTime from " + tableName + " order by editTime desc limit 1", new String[]{});
            if (cursor.moveToFirst()) {
                long lastEditTime = cursor.getLong(0);
                cursor.close();
                return lastEditTime;
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return 0;
    }

    /**
     * Takes the next queued name, moves `tableIndex` in step with it and starts that table. The
     * start message carries the previous table's `rowsLoaded`, since `startTable` resets it only
     * afterwards.
     */
    private void advanceTable() {
        if (running) {
            if (!pendingTables.isEmpty()) {
                setTableName(pendingTables.pollFirst());
                tableIndex++;
                if (listener != null)
                    listener.onProgress(false, true, tableIndex, rowsLoaded, BillUtils.concatSerializables("开始下载", tableNames[tableIndex]));
                startTable();
            } else {
                finish(true, "下载完成");
            }
        } else {
            finish(false, "任务已停止");
        }
    }

    private void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Reads every row of `tableName` as strings and runs `replace_sql` once per row. The statement
     * must have one placeholder per source column in the same order. The `values` array is reused
     * because `execSQL` binds it immediately.
     */
    private static void copyTable(String tableName, SQLiteDatabase source_db, SQLiteDatabase target_db, String replace_sql) {
        Cursor sourceCur = source_db.rawQuery("select * from " + tableName, new String[]{});
        if (sourceCur.moveToFirst()) {
            String[] values = new String[sourceCur.getColumnCount()];
            while (!sourceCur.isAfterLast()) {
                for (int i = 0; i < sourceCur.getColumnCount(); i++) {
                    values[i] = BillUtils.toStringOrEmpty((Object) sourceCur.getString(i));
                }
                target_db.execSQL(replace_sql, values);
                sourceCur.moveToNext();
            }
        }
        sourceCur.close();
    }

    /**
     * Exchanges orders between `anchor` and the downloaded database at `dbFile`. If `anchor` has
     * no orders it receives the other side's orders and order lines; otherwise its own are written
     * into the other database. `anchor` is closed here on every path, including the early return,
     * and SQL errors are rethrown to `finish`.
     */
    private void mergeOrders(SQLiteDatabase anchor) {
        SQLiteDatabase db = null;
        try {
            db = OrderDbHelper.openDownloadDatabase(context, dbFile);
            if (db == null)
                return;
            // Only `orderMain` is counted; `orderGoodsList` follows whichever direction that count
            // picks.
            Cursor countCur = anchor.rawQuery("select count(*) as count from orderMain", new String[]{});
            if (countCur.moveToFirst()) {
                //订单表为空的一方接收另一方的订单
                if (countCur.getInt(0) == 0) {
                    anchor.beginTransaction();
                    copyTable("orderMain", db, anchor, context.getString(R.string.updatemain));
                    copyTable("orderGoodsList", db, anchor, context.getString(R.string.updategoods));
                    anchor.setTransactionSuccessful();
                    anchor.endTransaction();
                } else {
                    db.beginTransaction();
                    copyTable("orderMain", anchor, db, context.getString(R.string.updatemain));
                    copyTable("orderGoodsList", anchor, db, context.getString(R.string.updategoods));
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
            countCur.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (anchor != null) {
                if (anchor.inTransaction())
                    anchor.endTransaction();
                anchor.close();
            }
            if (db != null) {
                if (db.inTransaction())
                    db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Removes characters the server may put in field names and doubles single quotes. Example:
     * "Price(1)" becomes "Price1", which `quoteIdentifier` turns into `"Price1"`.
     */
    private static String sanitizeName(String name) {
        return name.replace("/", "")
                .replace("'", "''")
                .replace("[", "")
                .replace("]", "")
                .replace("%", "")
                .replace("&", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace("|", "");
    }

    /**
     * Wraps the name in double quotes and doubles any embedded double quote, making it an SQL
     * identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Builds `create table if not exists` from the ordered schema. Five tables get a composite
     * primary key, and their `keyColumns` replace any set by `columnType`. For the two VIP tables
     * only `CardType_ID` is used, so an isdel row removes every row of that card type.
     */
    private void createTable(Map<String, String> schema) {
        SQLiteDatabase database = openTempDb();
        String columnName;
        sqlBuffer.delete(0, sqlBuffer.length());
        sqlBuffer.append("create table if not exists ")
                .append(tableName)
                .append(" (");
        for (String element : schema.keySet()) {
            columnName = quoteIdentifier(sanitizeName(element));
            sqlBuffer.append(columnName).append(' ')
                    .append(schema.get(element)).append(',');
        }
        switch (tableName) {
            case "VIPCardProdJF":
                keyColumns = new String[]{"CardType_ID"};
                sqlBuffer.append("PRIMARY KEY(CardType_ID,Prod_ID),");
                break;
            case "VIPCardProddis":
                keyColumns = new String[]{"CardType_ID"};
                sqlBuffer.append("PRIMARY KEY(CardType_ID,Prod_ID),");
                break;
            case "TJSalesAdvUnits":
                keyColumns = new String[]{"Prom_ID", "Unit_ID"};
                sqlBuffer.append("PRIMARY KEY(Prom_ID,Unit_ID),");
                break;
            case "TJStorHouse":
                keyColumns = new String[]{"Prom_ID", "Stor_ID"};
                sqlBuffer.append("PRIMARY KEY(Prom_ID,Stor_ID),");
                break;
            case "ProdAddition":
                keyColumns = new String[]{"prod_id", "dwid"};
                sqlBuffer.append("PRIMARY KEY(prod_id,dwid),");
                break;
        }
        // Removes the trailing comma left by the last column or key clause before closing the
        // list.
        sqlBuffer.deleteCharAt(sqlBuffer.length() - 1)
                .append(')');
        database.execSQL(sqlBuffer.toString());
        database.close();
    }

    /**
     * Ends the run once, whatever the outcome. On success it checks the temp file, adds the order,
     * account, `tablesinfo` and index tables, merges orders, copies the temp file over the live
     * database and appends the elapsed time. Any exception turns the result into a failure with a
     * message chosen by exception type. The `finally` block always clears `running` and reports
     * `abort` true.
     */
    private void finish(boolean success, String msg) {
        String v;
        try {
            if (success) {
                // Throws if any synced table is missing from the temp file, which the catch below
                // reports as a data-processing error.
                Map<String, String> account = readAccountInfo(tempFile, false);
                if (account.get("帐套名称") != null) {
                    SQLiteDatabase database = openTempDb();
                    database.execSQL(context.getResources().getString(R.string.creatmaintable));
                    database.execSQL(context.getResources().getString(R.string.creatgoodstable));
                    database.execSQL(context.getResources().getString(R.string.createAccountTable));
                    createTablesInfo(loadTableNames().toArray());
                    saveTablesInfo();
                    OrderDbHelper.runStatements(database, context.getResources().getStringArray(R.array.tableindex));
                    database.close();
                    // Orders are merged between the live database and the temp file before the
                    // temp file overwrites it, so locally stored orders survive the sync.
                    // mergeOrders closes the database it is given.
                    // A first download has no live database, so no orders to keep there.
                    if (dbFile.exists()) {
                        database = openDatabase(dbFile);
                        mergeOrders(database);
                        database.close();
                    }
                    // The temp file's own orders are merged with the live database, which after
                    // the previous step holds the kept local orders.
                    database = openTempDb();
                    mergeOrders(database);
                    database.close();
                    /**end of merge account db*/
                    CommonUtil.copyFile(tempFile, dbFile);
                    BaseApplication.setFileDir(dbFile);
                    PermissionLoader.clearCache();
                    //耗时计算
                    long elapsed = (System.currentTimeMillis() - startTime) / 1000;
                    // Example: 125 s gives "2分5秒"; exactly 60 s stays in the seconds-only form as
                    // "60秒".
                    if (elapsed > 60) {
                        msg = String.format(Locale.CHINA, "%s,耗时%d分%d秒", msg, elapsed / 60, elapsed % 60);
                    } else {
                        msg = String.format(Locale.CHINA, "%s,耗时%d秒", msg, elapsed);
                    }
                    tempFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SQLiteException) {
                v = "数据处理过程中发生出错";
            } else if (e instanceof IllegalFormatException) {
                v = "执行参数不匹配";
            } else {
                v = "发生预料外的错误";
            }
            success = false;
            msg = v;
        } finally {
            running = false;
            if (listener != null)
                listener.onProgress(true, success, tableIndex, rowsLoaded, msg);
        }
    }

    /**
     * Creates a one-row bookkeeping table with an ID, one REAL column per synced table named after
     * it, and an `httpurl` text column.
     */
    private void createTablesInfo(Object[] tableNames) {
        sqlBuffer.delete(0, sqlBuffer.length());
        SQLiteDatabase database = openTempDb();
        sqlBuffer.append("create table if not exists tablesinfo (")
                .append("ID INTEGER PRIMARY KEY,");
        for (Object s : tableNames) {
            sqlBuffer.append(s.toString()).append(" real,");
        }
        sqlBuffer.append("httpurl ")
                .append("Text").append(")");
        database.execSQL(sqlBuffer.toString());
        database.close();
    }

    /**
     * Writes row ID 0 with `REPLACE`, so each successful sync overwrites the previous row. Every
     * table column gets the same current time in milliseconds, and `httpurl` gets the stored
     * server address preference. Column order comes from `CommonUtil.getTableNames()`, the same
     * source `createTablesInfo` uses.
     */
    private void saveTablesInfo() {
        SQLiteDatabase database = null;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            sqlBuffer.delete(0, sqlBuffer.length());
            database = openTempDb();
            sqlBuffer.append("REPLACE INTO ").append("tablesinfo").append(" (ID,");
            Deque<String> keys = CommonUtil.getTableNames();
            final Object[] keyval = keys.toArray();
            for (Object s : keyval) {
                sqlBuffer.append(s.toString()).append(",");
            }
            sqlBuffer.append("httpurl");
            sqlBuffer.append(") values (?,");
            Date timer = new Date();
            // One slot for the ID, one per table and one for `httpurl`; with 10 tables that is 12
            // values.
            String[] values = new String[2 + keys.size()];
            values[0] = "0";
            for (int i = 0; i < keys.size(); i++) {
                values[i + 1] = timer.getTime() + "";
                sqlBuffer.append("?,");
            }
            sqlBuffer.append("?");
            sqlBuffer.append(')');
            values[values.length - 1] = preferences.getString("neturladd","203.0.113.1:32023");
            database.execSQL(sqlBuffer.toString(),values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (database != null)
                database.close();
        }
    }

    /**
     * Compares the stored table's column count with `count`. A cursor reports its columns even
     * with no rows, so an empty table still compares. A missing table raises an exception and is
     * treated as changed. Example: 12 stored columns against 13 from the server returns true.
     */
    private boolean columnCountChanged(int count) {
        SQLiteDatabase database = null;
        boolean changed = true;
        try {
            database = openTempDb();
            sqlBuffer.delete(0, sqlBuffer.length());
            sqlBuffer.append("select * from ").append(tableName).append(" limit 1");
            Cursor cursor = database.rawQuery(sqlBuffer.toString(), new String[]{});
            if (cursor.getColumnCount() == count) {
                changed = false;
            }
            cursor.close();
            return changed;
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return changed;
    }

    /**
     * `abort` is true only on the final call from `finish`, where `succeed` is the overall result.
     * On earlier calls `succeed` marks a table start or end, and `rows` is the current table's
     * running count.
     */
    public interface ProgressListener {
        void onProgress(boolean abort, boolean succeed, int index, int rows, String status);
    }
}
