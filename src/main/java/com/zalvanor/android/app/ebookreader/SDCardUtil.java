package com.zalvanor.android.app.ebookreader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.Reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Scanner;

/**
 * 存储卡上的应用目录：两个数据库、配置文件、设置文件及最近登录的读者。
 * 目录与数据库在初次使用时建立。
 */
public class SDCardUtil {

	public static String APP_FORDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/dajiareader";

	public static String SYSTEM_DATA = APP_FORDER_PATH + "/data/system.data";

	private static SDCardUtil instance = null;

	public SDCardUtil() {
		try {
			for (String folder : new String[] { "/data", "/img_cover", "/img_guanggao", "/img_press", "/img_zhuanti" }) {
				adapterForder(APP_FORDER_PATH + folder);
			}
			createDatabase(APP_FORDER_PATH + "/data/ebook2.data", "schema.sql");
			createDatabase(SYSTEM_DATA, "system.sql");
		} catch (Exception e) {
			MyLog.e("SDCardUtil", "应用目录初始化失败", e);
		}
	}

	public static SDCardUtil getInstances() {
		if (instance == null) {
			instance = new SDCardUtil();
		}
		return instance;
	}

	private void createDatabase(String path, String schema) throws Exception {
		if (new File(path).exists()) {
			return;
		}
		InputStream in = SDCardUtil.class.getResourceAsStream(schema);
		String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path + ".tmp", null);
		for (String statement : sql.replaceAll("--[^\n]*", "").split(";")) {
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
		db.close();
		new File(path + ".tmp").renameTo(new File(path));
	}

	/**
	 * 最近登录的读者；注销后（系统库LatestReaderId为tempUser）返回tempUser
	 */
	public Reader getLatestLoginReader() throws Exception {
		Reader reader = new Reader();
		reader.userId = "tempUser";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(SYSTEM_DATA, null, SQLiteDatabase.OPEN_READONLY);
		Cursor cur = db.rawQuery("select _Value from Basic_Params where _ID=?", new String[] { "LatestReaderId" });
		String latest = cur.moveToFirst() ? cur.getString(0) : null;
		cur.close();
		db.close();
		if (latest != null && !"tempUser".equals(latest)) {
			reader.userId = latest;
			reader.userPwd = loadConfig().getProperty("LatestReaderPwd", "");
		}
		return reader;
	}

	public Properties loadConfig() throws Exception {
		return load(APP_FORDER_PATH + "/data/config.properties", "config.properties");
	}

	public void storeConfig(Properties prop) throws Exception {
		store(prop, APP_FORDER_PATH + "/data/config.properties");
	}

	public Properties loadSetting() throws Exception {
		return load(APP_FORDER_PATH + "/data/setting.properties", "setting.properties");
	}

	public void storeSetting(Properties prop) throws Exception {
		store(prop, APP_FORDER_PATH + "/data/setting.properties");
	}

	private Properties load(String path, String defaults) throws Exception {
		Properties prop = new Properties();
		InputStream in = SDCardUtil.class.getResourceAsStream(defaults);
		prop.load(in);
		in.close();
		if (new File(path).exists()) {
			in = new FileInputStream(path);
			prop.load(in);
			in.close();
		}
		return prop;
	}

	private void store(Properties prop, String path) throws Exception {
		OutputStream out = new FileOutputStream(path);
		prop.store(out, null);
		out.close();
	}

	/**
	 * 目录不存在时建立
	 */
	public void adapterForder(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public void copyFile(String fromPath, String toPath) throws Exception {
		InputStream in = new FileInputStream(fromPath);
		OutputStream out = new FileOutputStream(toPath);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}
}
