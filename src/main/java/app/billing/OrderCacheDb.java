/*
 * Keeps an in-progress order in a local SQLite cache. A header row is written from the data bundle
 * and its key is kept in memory. Goods rows in orderGoodsList are tagged by that key and an
 * outorin value. Most public operations first get the key through loadOrderKey, then take the
 * inherited write lock and open a writable connection with write-ahead logging. They do their work
 * in one transaction, and in finally they roll back anything uncommitted, close the connection and
 * unlock. Saving an order also writes the bundle to a file.
 */
package app.billing;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;

import app.util.BillUtils;
import app.util.CommonUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class OrderCacheDb extends OrderDbHelper {
   /**
    * Key returned by the first header write. While it is null, loadOrderKey goes to the database;
    * once set, it is reused without any database access.
    */
   private String cachedKey;
   private Bundle dataBundle;
   private final Context context4;
   /**
    * Bundle snapshot file in internal storage, written on every saveOrderTo.
    */
   private final File cacheFile;
   /**
    * Read once from the bundle key "ordertypeid", defaulting to 1; it is bound in queryRowValue
    * and is part of the cache file name.
    */
   private final int orderTypeId;

   public OrderCacheDb(Context context, Bundle dataBundle) {
      // The database uses external app storage when available and internal storage otherwise. Its
      // name depends only on BaseApplication.getZtName(), so all users and order types share it;
      // the schema version is 33.
      super(context, (new File((context.getExternalFilesDir("") == null ? context.getFilesDir() : context.getExternalFilesDir("")), BaseApplication.getZtName() + "_cache.db")).getAbsolutePath(), (SQLiteDatabase.CursorFactory)null, 33);
      this.context4 = context;
      this.dataBundle = dataBundle;
      this.orderTypeId = this.dataBundle.getInt("ordertypeid", 1);
      // Unlike the database name, this file name also includes the user name and order type; e.g.
      // zt "A", user "u" and type 2 give "Au2cacheData".
      this.cacheFile = new File(this.context4.getFilesDir(), BaseApplication.getZtName() + BaseApplication.getUserName() + this.orderTypeId + "cacheData");
   }

   public static final int getOrderTypeId(OrderCacheDb helper) {
      return helper.orderTypeId;
   }

   /**
    * Exposes the inherited write lock, which each database operation below holds for its whole
    * transaction.
    */
   public static final ReentrantReadWriteLock.WriteLock getDbLock(OrderCacheDb helper) {
      return helper.writeLock;
   }

   /**
    * Lets other code write one goods row through the private writer; the caller supplies the open
    * database, so locking and the transaction are its own concern.
    */
   public static final void writeGoodsRowFrom(OrderCacheDb helper, SQLiteDatabase db, Map map, String pos, String liveKey) {
      helper.writeGoodsRow(db, map, pos, liveKey);
   }

   public final Context getContext() {
      return this.context4;
   }

   public final Bundle getDataBundle() {
      return this.dataBundle;
   }

   public final void setDataBundle(Bundle bundle) {
      this.dataBundle = bundle;
   }

   public final String getCachedKey() {
      return this.cachedKey;
   }

   public final void setCachedKey(String key) {
      this.cachedKey = key;
   }

   @Override
   protected String saveOrderTo(Bundle bundle, SQLiteDatabase db) {
      // The superclass save runs first; then the held dataBundle is written to cacheFile and the
      // superclass result is returned unchanged.
      String s = super.saveOrderTo(bundle, db);
      BillUtils.writeBundleFile(this.cacheFile, this.dataBundle);
      return s;
   }

   // Returns the cached order key, writing the order header on first use.
   public final String loadOrderKey(OrderCacheDb $receiver) {
      // A cached key skips the lock and the database entirely.
      String s = $receiver.cachedKey;
      if (s == null) {
         SQLiteDatabase db = null;

         try {
            getDbLock($receiver).lock();
            db = $receiver.getWritableDatabase();
            db.enableWriteAheadLogging();
            db.beginTransaction();
            s = null;
            // Here writeOrderMain gets a null key, unlike the later calls that pass the cached
            // one; its result becomes the cached key before the commit.
            s = $receiver.writeOrderMain($receiver.getDataBundle(), db, s);
            $receiver.setCachedKey(s);
            db.setTransactionSuccessful();
            db.endTransaction();
         } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            s = null;
         } catch (SQLiteException e) {
            e.printStackTrace();
            s = null;
         } finally {
            if (db != null) {
               // An open transaction remains only when an exception skipped the commit; ending it
               // without setTransactionSuccessful rolls the work back.
               if (db.isOpen() && db.inTransaction()) {
                  db.endTransaction();
               }

               db.close();
            }

            getDbLock($receiver).unlock();
         }

         // Callers always get a non-null key or an exception; cachedKey stays null after a
         // failure, so the next call retries.
         if (s == null) {
            throw new NullPointerException();
         }
      }

      return s;
   }

   public final String queryOrderKey() {
      // Obtained before locking, because loadOrderKey takes and releases the lock itself.
      String key = this.loadOrderKey(this);
      SQLiteDatabase db = null;

      String orderKey;
      try {
         getDbLock(this).lock();
         db = this.getWritableDatabase();
         db.enableWriteAheadLogging();
         db.beginTransaction();
         // Rewrites the header from the current bundle under the existing key; the result is
         // returned but not stored in cachedKey.
         orderKey = this.writeOrderMain(this.getDataBundle(), db, key);
         db.setTransactionSuccessful();
         db.endTransaction();
      } catch (Resources.NotFoundException e) {
         e.printStackTrace();
         orderKey = null;
      } catch (SQLiteException e) {
         e.printStackTrace();
         orderKey = null;
      } finally {
         if (db != null) {
            if (db.isOpen() && db.inTransaction()) {
               db.endTransaction();
            }

            db.close();
         }

         getDbLock(this).unlock();
      }

      // Same contract as loadOrderKey: a failure surfaces as a NullPointerException, never as
      // null.
      if (orderKey == null) {
         throw new NullPointerException();
      }
      return orderKey;
   }

   public final String queryRowValue() {
      String value = null;
      SQLiteDatabase db = null;

      try {
         getDbLock(this).lock();
         db = this.getWritableDatabase();
         db.enableWriteAheadLogging();
         db.beginTransaction();
         // The SQL comes from a string resource; its two placeholders receive the effective user
         // id and orderTypeId, in that order.
         String sql = this.getContext().getString(R.string.hasRows);
         Cursor c = db.rawQuery(sql, new String[]{String.valueOf(BaseApplication.getEffectiveUserId()), String.valueOf(this.orderTypeId)});
         String rowValue;
         if (c.moveToFirst()) {
            rowValue = c.getString(0);
         } else {
            rowValue = null;
         }

         c.close();
         db.setTransactionSuccessful();
         db.endTransaction();
         // Returning here still runs finally, which closes the database and unlocks. A caught
         // failure instead falls through to return null.
         return rowValue;
      } catch (Resources.NotFoundException e) {
         e.printStackTrace();
      } catch (SQLiteException e) {
         e.printStackTrace();
      } finally {
         if (db != null) {
            if (db.isOpen() && db.inTransaction()) {
               db.endTransaction();
            }

            db.close();
         }

         getDbLock(this).unlock();
      }

      return value;
   }

   public final void resetOrderGoods() {
      String key = this.loadOrderKey(this);
      SQLiteDatabase db = null;

      try {
         getDbLock(this).lock();
         db = this.getWritableDatabase();
         db.enableWriteAheadLogging();
         db.beginTransaction();
         // Failures are logged and swallowed, so callers cannot tell whether anything was deleted.
         this.deleteOrder(db, key);
         db.setTransactionSuccessful();
         db.endTransaction();
      } catch (Resources.NotFoundException e) {
         e.printStackTrace();
      } catch (SQLiteException e) {
         e.printStackTrace();
      } finally {
         if (db != null) {
            if (db.isOpen() && db.inTransaction()) {
               db.endTransaction();
            }

            db.close();
         }

         getDbLock(this).unlock();
      }

   }

   public final void replaceGoodsList(List<Map<String, String>> list, String pos) {
      String liveKey = this.loadOrderKey(this);
      SQLiteDatabase db = null;

      try {
         getDbLock(this).lock();
         db = this.getWritableDatabase();
         db.enableWriteAheadLogging();
         db.beginTransaction();
         // All rows for this key and pos are cleared first, then the list is written back. A
         // failing row throws from writeGoodsRow and skips the commit, so the delete is rolled
         // back too.
         db.delete("orderGoodsList", "s_ID=? and outorin = ?", new String[]{liveKey, pos});

         for (Map<String, String> map : list) {
            this.writeGoodsRow(db, map, pos, liveKey);
         }

         db.setTransactionSuccessful();
         db.endTransaction();
      } catch (Resources.NotFoundException e) {
         e.printStackTrace();
      } catch (SQLiteException e) {
         e.printStackTrace();
      } finally {
         if (db != null) {
            if (db.isOpen() && db.inTransaction()) {
               db.endTransaction();
            }

            db.close();
         }

         getDbLock(this).unlock();
      }

   }

   public final void replaceGoodsRow(Map<String, String> map, String pos) {
      String liveKey = this.loadOrderKey(this);
      SQLiteDatabase db = null;

      try {
         getDbLock(this).lock();
         db = this.getWritableDatabase();
         db.enableWriteAheadLogging();
         db.beginTransaction();
         // Touches one row in its own transaction without clearing the other rows for pos.
         this.writeGoodsRow(db, map, pos, liveKey);
         db.setTransactionSuccessful();
         db.endTransaction();
      } catch (Resources.NotFoundException e) {
         e.printStackTrace();
      } catch (SQLiteException e) {
         e.printStackTrace();
      } finally {
         if (db != null) {
            if (db.isOpen() && db.inTransaction()) {
               db.endTransaction();
            }

            db.close();
         }

         getDbLock(this).unlock();
      }

   }

   // A negative indexID marks a row for deletion; otherwise the row is upserted and its new id stored back.
   private final void writeGoodsRow(SQLiteDatabase db, Map<String, String> map, String pos, String liveKey) {
      // Only a negative indexID deletes; e.g. "-7" removes the row whose g_ID is 7, with no check
      // on s_ID or outorin.
      if (CommonUtil.toIntOrZero(map.get("indexID")) < 0) {
         String where = "g_ID = ?";
         String[] whereArgs = new String[]{String.valueOf(Math.abs(CommonUtil.toIntOrZero(map.get("indexID"))))};
         db.delete("orderGoodsList", where, whereArgs);
      } else {
         String[] sa = this.context4.getResources().getStringArray(R.array.goodstablekey);
         ContentValues cv = new ContentValues();
         int length = sa.length;

         // Columns start at index 2 of the goodstablekey array; each is copied from the map by
         // name through toStringOrEmpty.
         for(int i = 2; i < length; ++i) {
            cv.put(sa[i], BillUtils.toStringOrEmpty((Object)map.get(sa[i])));
         }

         // g_ID, s_ID and outorin are put after the loop, so they override any same-named column
         // copied above.
         cv.put("g_ID", map.get("indexID"));
         cv.put("s_ID", liveKey);
         cv.put("outorin", pos);
         // replace returns the row id, or -1 on error; throwing turns -1 into an exception, so the
         // enclosing transaction is not committed.
         long g_ID = db.replace("orderGoodsList", "g_ID", cv);
         if (g_ID < 0L) {
            throw new SQLiteException();
         }

         // The caller's map is changed in place to carry the id returned by replace.
         map.put("indexID", String.valueOf(g_ID));
      }

   }

   /**
    * The orderTypeId parameter, not the field, is bound in the calculate query.
    */
   public final Map<String, BigDecimal> queryTotals(int orderTypeId) {
      // A LinkedHashMap keeps the query's column order; it stays empty when no row comes back or a
      // failure is caught.
      Map<String, BigDecimal> totals = new LinkedHashMap<>();
      String liveKey = this.loadOrderKey(this);
      SQLiteDatabase db = null;

      try {
         getDbLock(this).lock();
         db = this.getWritableDatabase();
         db.enableWriteAheadLogging();
         db.beginTransaction();
         // The header is rewritten from the current bundle first, so the query sees that write
         // within the same transaction.
         this.writeOrderMain(this.getDataBundle(), db, liveKey);
         String sql = this.getContext().getString(R.string.calculate);
         Cursor c = db.rawQuery(sql, new String[]{liveKey, String.valueOf(orderTypeId)});
         if (c.moveToFirst()) {
            int columnCount = c.getColumnCount();

            for(int i = 0; i < columnCount; ++i) {
               String columnName = c.getColumnName(i);
               // Only the first row is read; each column is stored under its column name after
               // toBigDecimal converts its text.
               BigDecimal amount = CommonUtil.toBigDecimal((Object)c.getString(i));
               totals.put(columnName, amount);
            }
         }

         c.close();
         db.setTransactionSuccessful();
         db.endTransaction();
      } catch (Resources.NotFoundException e) {
         e.printStackTrace();
      } catch (SQLiteException e) {
         e.printStackTrace();
      } finally {
         if (db != null) {
            if (db.isOpen() && db.inTransaction()) {
               db.endTransaction();
            }

            db.close();
         }

         getDbLock(this).unlock();
      }

      return totals;
   }
}
