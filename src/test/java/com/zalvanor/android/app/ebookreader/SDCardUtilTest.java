/*
 * Tests that constructing SDCardUtil creates the book and system databases under the paths held in
 * its static fields, that DBFactory can write and read rows in them, and that loadConfig and
 * storeConfig keep settings across instances.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.zalvanor.android.adc32.Reader;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDCardUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The paths are static fields, so each test points them at its own temporary folder before any
	 * SDCardUtil is built; otherwise tests would share database files.
	 */
	@Before
	public void useFreshFolder() {
		SDCardUtil.APP_FORDER_PATH = folder.getRoot().getAbsolutePath() + "/app";
		SDCardUtil.SYSTEM_DATA = SDCardUtil.APP_FORDER_PATH + "/data/system.data";
	}

	@Test
	public void schemaIsCreatedAndRowsGoThroughDBFactory() throws Exception {
		// The constructor alone creates ebook2.data under the data folder.
		new SDCardUtil();
		assertTrue(new File(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data").exists());

		DBFactory db = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		ContentValues cv = new ContentValues();
		cv.put("_ID", 12);
		cv.put("_OriginalBookId", "B012");
		cv.put("_Name", "书名");
		cv.put("_Price", 150);
		assertTrue(db.insert("T_Home_Data", null, cv) > 0);
		db.executeUpdate("update T_Home_Data set _Price='200' where _ID='12'");
		// Only the row whose price was raised to 200 by the update above passes the filter.
		List<Map<String, Object>> rows = db.queryList("select _ID,_Name,_Price from T_Home_Data where _Price>199");
		db.close();

		assertEquals(1, rows.size());
		// Values come back as strings, e.g. the integer 12 reads as "12", and map keys are
		// upper-cased column names, so _Name is read as _NAME.
		assertEquals("12", rows.get(0).get("_ID"));
		assertEquals("书名", rows.get(0).get("_NAME"));

		DBFactory sys = new DBFactory(SDCardUtil.SYSTEM_DATA);
		// A fresh system database names tempUser as the latest reader.
		assertEquals("tempUser", sys.queryMap("select _Value from Basic_Params where _ID='LatestReaderId'").get("_VALUE"));
		sys.close();
	}

	@Test
	public void configKeepsScreenServerAndLatestReader() throws Exception {
		SDCardUtil sdu = new SDCardUtil();
		Properties prop = sdu.loadConfig();
		assertEquals("127.0.0.1", prop.getProperty("serverHost"));
		// Loading the config also copies serverHost into IdDataUtil.HosetIP.
		assertEquals("127.0.0.1", IdDataUtil.HosetIP);
		assertEquals("tempUser", sdu.getLatestLoginReader().userId);

		prop.setProperty("screenWidth", "720");
		prop.setProperty("screenHeight", "1280");
		prop.setProperty("serverPort", "9001");
		prop.setProperty("LatestReaderId", "reader@example.com");
		prop.setProperty("LatestReaderPwd", "secret");
		sdu.storeConfig(prop);
		DBFactory sys = new DBFactory(SDCardUtil.SYSTEM_DATA);
		// The reader id is written into Basic_Params as well as the config, because
		// getLatestLoginReader takes the latest reader from the system database.
		sys.executeUpdate("update Basic_Params set _Value='reader@example.com' where _ID='LatestReaderId'");

		// A new instance reads back the stored screen size and port, so storeConfig wrote them to
		// disk.
		Properties again = new SDCardUtil().loadConfig();
		assertEquals("720", again.getProperty("screenWidth"));
		assertEquals("1280", again.getProperty("screenHeight"));
		assertEquals("9001", again.getProperty("serverPort"));
		Reader reader = sdu.getLatestLoginReader();
		assertEquals("reader@example.com", reader.userId);
		assertEquals("secret", reader.userPwd);

		// 注销只改系统库
		sys.executeUpdate("update Basic_Params set _Value='tempUser' where _ID='LatestReaderId'");
		sys.close();
		assertEquals("tempUser", sdu.getLatestLoginReader().userId);
		// With the id reset to tempUser, the stored password is not returned and comes back as an
		// empty string.
		assertEquals("", sdu.getLatestLoginReader().userPwd);
	}
}
