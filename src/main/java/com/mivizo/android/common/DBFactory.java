/*
 * Wraps one SQLite database file opened read-write, retrying a failed open several times with
 * growing pauses. Before running any statement, every method busy-waits until no thread holds the
 * database lock. It then executes SQL and turns rows into maps keyed by upper-cased column names,
 * with every value converted to a string by trackValue. Version numbers in T_Version are read and
 * incremented through the same helpers. Cursors are closed on both the success and the failure
 * path, and most methods log the SQL before rethrowing an error.
 */
package com.mivizo.android.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBFactory {

	public final static String KEY_DAXIAOLEI_ID = "DAXIAOLEI";

	public final static String KEY_ZHUANTI_ID = "ZHUANTI";

	public final static String KEY_JINGPIN_ID = "JINGPIN";

	public final static String KEY_GUANGGAO_ID = "GUANGGAO";

	public final static String KEY_BUY_BOOK_RECORD_ID = "BUY_BOOK_RECORD";

	public final static String KEY_EBOOK_CLICK_RECORD_ID = "EBOOK_CLICK_RECORD";
	
	public final static String KEY_APP_USER_LOG_ID = "APP_USER_LOG";
	
	public static final String KEY_READER_MONTH_ID = "READER_MONTH";

	public static final String KEY_READER_CASH_ID = "READER_CASH";

	private final static String VERSION_TABLE = "T_Version";

	private static final String KEY_ID = "_ID";

	private static final String KEY_NAME = "_Name";

	private static final String KEY_VERSION = "_Version";

	/**
	 * Stays null if every open attempt fails, and close() resets it to null; isClosed reports true
	 * in either case.
	 */
	private SQLiteDatabase db = null;

	/**
	 * When true, the methods that check this flag log each SQL string before running it.
	 */
	public boolean DebugAble = false;
	
	private String dbFilePath = "";

	// 打开数据库

	public DBFactory(String dbFilePath) {
		this.dbFilePath = dbFilePath;
		int no = 0;
		// The loop makes up to ten attempts; after failed attempt i it sleeps 200*i ms (200, 400,
		// … 2000), so it can wait 11000 ms in total when all ten fail.
		for (int i = 1; i <= 10; i++) {
			// The counter always equals i and serves only to number the log message.
			no = no + 1;
			boolean opened = true;
			try {
				db = SQLiteDatabase.openDatabase(dbFilePath, null,
						SQLiteDatabase.OPEN_READWRITE);
			} catch (Exception e) {
				opened = false;
				MyLog.e("DBFactory","第 " + no + " 次打开数据库失败");
				try {
					Thread.sleep(200 * i);
				} catch (InterruptedException e1) {
					// An interrupted sleep is only printed, and the loop still goes on to the next
					// attempt.
					e1.printStackTrace();
				}
			}
			if (opened == true) {
				break;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {

		// Closes the database when the object is collected, if close() was never called.
		if (db != null)
			db.close();

		db = null;

		super.finalize();
	}

	public void close() {
		if (db != null)
			db.close();
		// Nulling the field makes a second call do nothing.
		db = null;
	}

	public boolean isClosed() {
		if (db == null || db.isOpen() == false)
			return true;
		return false;
	}

	// 空值统一返回空串
	private String trackValue(Object v) {
		// Null, blank-after-trim, "null" and "NULL" all become ""; any other value is returned
		// untrimmed, so " ab " stays " ab " and "Null" is kept as it is.
		if ((v == null) || (v.toString().trim().length() == 0)
				|| (v.toString().trim().equals("null"))
				|| (v.toString().trim().equals("NULL"))) {
			return "";
		}

		return v.toString();
	}

	// 获取所有版本号
	public Map<String, Integer> getVersionMap() throws Exception {
		// The result stays null, not empty, when T_Version has no rows.
		Map<String, Integer> resultMap = null;
		String sql = "select _ID,_Version from T_Version";
		try {
			if (DebugAble)
				MyLog.d("DBFactory", sql);

			List<Map<String, Object>> list = this.queryList(sql);
			if (list.size() > 0) {
				resultMap = new HashMap<String, Integer>();
				for (int i = 0; i < list.size(); i++) {
					// queryList upper-cases column names, so the value is read back as "_VERSION";
					// an empty version, which trackValue turns into "", makes parseInt throw, and
					// a repeated _ID keeps the last row's value.
					String k = (String) list.get(i).get("_ID");
					int v = Integer.parseInt((String) list.get(i).get("_VERSION"));
					resultMap.put(k, v);
				}
			}
			return resultMap;
		} catch (Exception e) {
			MyLog.e("DBFactory", sql);
			throw e;

		}
	}

	// 根据id修改版本号
	public void updateVersion(String id, int version) throws Exception {
		String sql = "update T_Version set _Version=? where _ID=?";
		try {
			if (DebugAble)
				MyLog.d("DBFactory", sql);

			// The thread spins without sleeping until neither another thread nor the current
			// thread holds the database lock; every statement in this class waits like this first.
			while (db.isDbLockedByOtherThreads()
					|| db.isDbLockedByCurrentThread())
			{

			}
			// Arguments bind in order: version to the first ? and id to the second.
			db.execSQL(sql, new Object[] { version, id });
		} catch (Exception e) {
			MyLog.e("DBFactory", sql);
			throw e;

		}
	}

	// 根据id修改版本号(+1)
	public void updateVersionNextValue(String id) throws Exception {
		Cursor cur = null;
		String sql = "select _Version from T_Version where _ID=?";
		String strSql = "";
		try {
			if (DebugAble)
				MyLog.d("DBFactory", sql);

			while (db.isDbLockedByOtherThreads()
					|| db.isDbLockedByCurrentThread())
			{

			}

			Map<String, Integer> rowMap = null;

			// Only _Version is selected, so rowMap ends up holding the single key "_VERSION".
			cur = db.rawQuery(sql, new String[] { id });
			int columnCount = cur.getColumnCount();

			if (cur.moveToFirst()) {
				rowMap = new HashMap<String, Integer>();
				for (int i = 0; i < columnCount; i++) {
					String key = cur.getColumnName(i);
					// The version is parsed as an int, so an empty or non-numeric value throws.
					int value = Integer.parseInt(trackValue(cur.getString(i)));
					rowMap.put(key.toUpperCase(), value);
				}
			}

			// A missing id throws; with a stored _Version of "7", the update writes 8.
			if (rowMap == null) {
				throw new Exception("table T_Version not exist id=" + id);
			} else {
				// The row for id is read; its _Version value is incremented and written back.
				int version = rowMap.get("_VERSION");
				strSql = "update T_Version set _Version=? where _ID=?";
				if (DebugAble)
					MyLog.d("DBFactory", strSql);
				db.execSQL(strSql, new Object[] { version + 1, id });

			}

			if (cur != null)
				cur.close();

		} catch (Exception e) {
			// strSql is still "" if the failure happened before the update was built, so the
			// second log line is then empty.
			MyLog.e("DBFactory", sql);
			MyLog.e("DBFactory", strSql);

			if (cur != null)
				cur.close();
			throw e;

		}
	}

	public int insert(String table, String nullColumnHack, ContentValues values)
			throws Exception {
		try {
			long ins = -1;
			while (db.isDbLockedByOtherThreads()
					|| db.isDbLockedByCurrentThread()) {
			}
			// SQLiteDatabase.insert returns the new row id, or -1 on error; the cast to int wraps
			// any row id above 2147483647.
			ins = db.insert(table, nullColumnHack, values);
			return (int) ins;
		} catch (Exception e) {
			throw e;
		}
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) throws Exception {
		try {
			while (db.isDbLockedByOtherThreads()
					|| db.isDbLockedByCurrentThread()) {
			}
			// The result is the number of rows changed.
			return db.update(table, values, whereClause, whereArgs);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Exceptions here are neither caught nor logged; the result is the number of rows deleted.
	 */
	public int delete(String table, String whereClause, String[] whereArgs) throws Exception {
		while (db.isDbLockedByOtherThreads()
				|| db.isDbLockedByCurrentThread()) {
		}
		return db.delete(table, whereClause, whereArgs);
	}
	public void executeUpdate(String sql) throws Exception {

		try {
			if (DebugAble)
				MyLog.d("DBFactory", sql);

			while (db.isDbLockedByOtherThreads()
					|| db.isDbLockedByCurrentThread()) {
			}
			db.execSQL(sql);
			// This line logs every executed statement, whether or not DebugAble is set.
			MyLog.d("bookdetail", "sql="+sql);
		} catch (Exception e) {
			MyLog.e("DBFactory", sql);
			throw e;
		}

	}

	// 多行
	public List<Map<String, Object>> queryList(String sql, String... args) throws Exception {

		// A query that returns no rows gives this empty list, never null.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor cur = null;

		try {
			if (DebugAble)
				MyLog.d("DBFactory", sql);

			while (db.isDbLockedByOtherThreads()
					|| db.isDbLockedByCurrentThread())
			{

			}
			cur = db.rawQuery(sql, args);
			// moveToFirst runs only after the count check, so the do-while always starts on a real
			// row.
			if (cur.getCount() > 0) {
				int columnCount = cur.getColumnCount();
				cur.moveToFirst();
				do {
					Map<String, Object> rowMap = new HashMap<String, Object>();
					for (int i = 0; i < columnCount; i++) {
						String key = cur.getColumnName(i);
						String value = trackValue(cur.getString(i));
						// Values come back as text, with nulls turned into ""; two columns whose
						// names differ only by case collide, and the later one overwrites the
						// earlier.
						rowMap.put(key.toUpperCase(), value);
					}
					list.add(rowMap);
				} while (cur.moveToNext());
			}
			if (cur != null)
				cur.close();

		} catch (Exception e) {
			MyLog.e("DBFactory", sql);
			if (cur != null)
				cur.close();
			throw e;

		}
		return list;
	}

	// 多行单列
	public List<String> queryOneFieldList(String sql, String word)
			throws Exception {

		List<String> list = new ArrayList<String>();
		Cursor cur = null;

		try {
			if (DebugAble)
				MyLog.d("DBFactory", sql);

			while (db.isDbLockedByOtherThreads()
					|| db.isDbLockedByCurrentThread())
			{

			}
			// The query takes no bind arguments, so any values must already be part of sql.
			cur = db.rawQuery(sql, null);
			if (cur.getCount() > 0) {
				int columnCount = cur.getColumnCount();
				cur.moveToFirst();
				do {
					for (int i = 0; i < columnCount; i++) {
						String key = cur.getColumnName(i);
						String value = trackValue(cur.getString(i));

						// Column names are matched to word without regard to case, and break keeps
						// only the first match in each row; rows with no matching column add
						// nothing, so the list can be shorter than the row count.
						if (key.toUpperCase().equals(word.toUpperCase())) {
							list.add(value);
							break;
						}
					}
				} while (cur.moveToNext());
			}
			if (cur != null)
				cur.close();

		} catch (Exception e) {
			MyLog.e("DBFactory", sql);
			if (cur != null)
				cur.close();
			throw e;
		}
		return list;
	}

	// 只返回第一条
	public Map<String, Object> queryMap(String sql) throws Exception {
		Cursor cur = null;

		try {
			if (DebugAble)
				MyLog.d("DBFactory", sql);

			while (db.isDbLockedByOtherThreads()
					|| db.isDbLockedByCurrentThread())
			{

			}
			// Stays null when the query returns no row; only the first row is read.
			Map<String, Object> rowMap = null;

			cur = db.rawQuery(sql, null);
			int columnCount = cur.getColumnCount();

			if (cur.moveToFirst()) {
				rowMap = new HashMap<String, Object>();
				for (int i = 0; i < columnCount; i++) {
					String key = cur.getColumnName(i);
					String value = trackValue(cur.getString(i));
					rowMap.put(key.toUpperCase(), value);
				}
			}

			if (cur != null)
				cur.close();

			return rowMap;

		} catch (Exception e) {
			MyLog.e("DBFactory", sql);

			if (cur != null)
				cur.close();
			throw e;

		}
	}

	public long getCount(String tableName, String alias, String where)
			throws Exception {
		long count = 0;
		Cursor cur = null;
		String sql = "";
		try {
			// With tableName "t", an empty alias and where "a=1", this builds "select count(*) as
			// TTT_NO from t where a=1"; a null or empty where drops the clause entirely.
			if (where == null || where.equals(""))
				if (alias == null || alias.equals(""))
					sql = "select count(*) as TTT_NO from " + tableName;
				else
					sql = "select count(" + alias + ") as TTT_NO from "
							+ tableName;
			else if (alias == null || alias.equals(""))

				sql = "select count(*) as TTT_NO from " + tableName + " where "
						+ where;
			else
				sql = "select count(" + alias + ") as TTT_NO from " + tableName
						+ " where " + where;

			if (DebugAble)
				MyLog.d("DBFactory", sql);

			while (db.isDbLockedByOtherThreads()
					|| db.isDbLockedByCurrentThread())
			{

			}
			cur = db.rawQuery(sql, null);

			if (cur.moveToFirst()) {
				// A count query always yields exactly one row, so the first column holds the
				// total.
				count = Long.parseLong(cur.getString(0));
			}

			if (cur != null)
				cur.close();

			return count;

		} catch (Exception e) {
			MyLog.e("DBFactory", sql);

			if (cur != null)
				cur.close();
			throw e;

		}
	}

	public long getMaxValue(String tableName, String alias) throws Exception {
		long maxValue = 0;
		Cursor cur = null;
		String sql = "";
		try {
			if (alias == null || alias.equals(""))
				throw new Exception("indexName must not be null or empty");

			// This concatenates alias and tableName directly into the SQL text.
			sql = "select max(" + alias + ") as TTT_NO from " + tableName;

			while (db.isDbLockedByOtherThreads()
					|| db.isDbLockedByCurrentThread())
			{

			}
			cur = db.rawQuery(sql, null);

			// max() over no rows returns SQL NULL, which this turns into 0; the stored text "null"
			// or "" also gives 0.
			if (cur.moveToFirst()) {
				if (cur.getString(0) == null
						|| cur.getString(0).toLowerCase().equals("null")
						|| cur.getString(0).toLowerCase().equals(""))
					maxValue = 0;
				else
					maxValue = Long.parseLong(cur.getString(0));
			}

			if (cur != null)
				cur.close();

			return maxValue;

		} catch (Exception e) {
			MyLog.e("DBFactory", sql);

			if (cur != null)
				cur.close();
			throw e;

		}
	}
	public long getMaxValue(String tableName, String alias,String whereStr) throws Exception {
		long maxValue = 0;
		Cursor cur = null;
		String sql = "";
		try {
			if (alias == null || alias.equals(""))
				throw new Exception("indexName must not be null or empty");

			sql = "select max(" + alias + ") as TTT_NO from " + tableName;
			// " where " is appended unconditionally, so whereStr must hold a real condition.
			sql = sql+" where "+whereStr;
			while (db.isDbLockedByOtherThreads()
					|| db.isDbLockedByCurrentThread())
			{

			}
			cur = db.rawQuery(sql, null);

			if (cur.moveToFirst()) {
				if (cur.getString(0) == null
						|| cur.getString(0).toLowerCase().equals("null")
						|| cur.getString(0).toLowerCase().equals(""))
					maxValue = 0;
				else
					maxValue = Long.parseLong(cur.getString(0));
			}

			if (cur != null)
				cur.close();

			return maxValue;

		} catch (Exception e) {
			MyLog.e("DBFactory", sql);

			if (cur != null)
				cur.close();
			throw e;

		}
	}
	public int getMaxBookId(String tableName, String alias,String whereStr) throws Exception {
		int maxValue = 0;
		Cursor cur = null;
		String sql = "";
		try {
			if (alias == null || alias.equals(""))
				throw new Exception("indexName must not be null or empty");

			sql = "select max(" + alias + ") as TTT_NO from " + tableName;
			sql = sql+" where "+whereStr;
			while (db.isDbLockedByOtherThreads()
					|| db.isDbLockedByCurrentThread())
			{

			}
			cur = db.rawQuery(sql, null);

			// Same as getMaxValue, but the result is parsed as an int, so a maximum outside the
			// int range or a non-integer value such as "3.5" throws NumberFormatException.
			if (cur.moveToFirst()) {
				if (cur.getString(0) == null
						|| cur.getString(0).toLowerCase().equals("null")
						|| cur.getString(0).toLowerCase().equals(""))
					maxValue = 0;
				else
					maxValue = Integer.parseInt(cur.getString(0));
			}

			if (cur != null)
				cur.close();

			return maxValue;

		} catch (Exception e) {
			MyLog.e("DBFactory", sql);

			if (cur != null)
				cur.close();
			throw e;

		}
	}
}
