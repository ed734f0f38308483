/*
 * Checks the launcher activity under Robolectric. Each TAB extra value should open its screen and
 * check its radio button, and a plain start should create the app folder's database file, store
 * the screen width in the config and set a 36-character device id. A radio click should switch
 * tabs, and a last-read book on the study screen should open in uCanReader with its path, id and
 * page. Before each test, SDCardUtil's static paths are pointed into a new temporary folder.
 */
package com.zalvanor.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.zalvanor.android.app.ebookreader.EbookGroupClassActivity;
import com.zalvanor.android.app.ebookreader.EbookGroupPublisherActivity;
import com.zalvanor.android.app.ebookreader.EbookGroupScaleActivity;
import com.zalvanor.android.app.ebookreader.EbookMyStudy;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.uCanReader.uCanReader;

import java.io.File;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyTabControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void useFreshFolder() {
		// These fields are static and outlive a single test, so they are set again before every
		// test; otherwise all tests would share one app folder and its files.
		SDCardUtil.APP_FORDER_PATH = folder.getRoot().getAbsolutePath() + "/app";
		SDCardUtil.SYSTEM_DATA = SDCardUtil.APP_FORDER_PATH + "/data/system.data";
	}

	private Activity screenOf(MyTabController controller, int tab) {
		// Each tab's screen is kept in the LocalActivityManager under the tab value as a string;
		// for example, tab 555 is looked up as "555".
		return controller.getLocalActivityManager().getActivity(String.valueOf(tab));
	}

	@Test
	public void eachTabValueShowsItsScreen() throws Exception {
		// The three arrays are parallel: index i pairs a TAB value with the screen class it must
		// show and the radio button it must check.
		int[] tabs = { 111, 333, 444, 555 };
		Class<?>[] screens = { EbookMyStudy.class, EbookGroupScaleActivity.class, EbookGroupClassActivity.class,
				EbookGroupPublisherActivity.class };
		int[] buttons = { R.id.radio_button0, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4 };
		for (int i = 0; i < tabs.length; i++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTabController.class).putExtra("TAB", tabs[i]);
			// A fresh controller is built for each value, since TAB is passed in the starting
			// intent.
			MyTabController controller = Robolectric.buildActivity(MyTabController.class, intent).setup().get();
			assertEquals(screens[i], screenOf(controller, tabs[i]).getClass());
			assertTrue(((RadioButton) controller.findViewById(buttons[i])).isChecked());
		}
	}

	@Test
	public void startUpSetsUpTheAppFolderAndATabSwitchesOnClick() throws Exception {
		MyTabController controller = Robolectric.buildActivity(MyTabController.class).setup().get();
		// With no TAB extra, the screen shown is the one under 111.
		assertEquals(EbookMyStudy.class, screenOf(controller, 111).getClass());
		assertTrue(new File(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data").exists());
		Properties config = new SDCardUtil().loadConfig();
		// The stored screenWidth must equal the display width in pixels, written as a decimal
		// string.
		assertEquals(String.valueOf(controller.getResources().getDisplayMetrics().widthPixels),
				config.getProperty("screenWidth"));
		assertEquals(36, IdDataUtil.AndroidId.length());

		controller.findViewById(R.id.radio_button4).performClick();
		assertEquals(EbookGroupPublisherActivity.class, screenOf(controller, 555).getClass());
		assertTrue(((RadioButton) controller.findViewById(R.id.radio_button4)).isChecked());
	}

	@Test
	public void aLastReadUsBookOnTab111OpensInUCanReader() throws Exception {
		// An instance is created only for the work its constructor does; the object itself is
		// dropped.
		new SDCardUtil();
		String dbPath = SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data";
		DBFactory db = new DBFactory(dbPath);
		ContentValues shelf = new ContentValues();
		shelf.put("_ID", 7);
		shelf.put("_ExtendNameType", 0);
		shelf.put("_CurrentPageNo", 12);
		// The shelf row and the download row share _ID 7, which ties the page number 12 to a
		// last-read time.
		db.insert("T_Reader_Space_Shelf", null, shelf);
		ContentValues download = new ContentValues();
		download.put("_ID", 7);
		download.put("_LastReadTime", "20240501103000");
		db.insert("T_Reader_Space_Download", null, download);
		db.close();

		MyTabController controller = Robolectric.buildActivity(MyTabController.class).setup().get();
		Activity study = screenOf(controller, 111);
		// 只有一本书时放在第二个位置
		study.findViewById(R.id.secondBook).performClick();

		Intent intent = shadowOf(study).getNextStartedActivity();
		assertEquals(uCanReader.class.getName(), intent.getComponent().getClassName());
		Bundle extras = intent.getExtras();
		assertEquals(dbPath, extras.getString("dbpath"));
		// For this row the uri is the app folder, then downloads/US, then the book id 7.
		assertEquals(SDCardUtil.APP_FORDER_PATH + "/downloads/US/7", extras.getString("uri"));
		assertEquals(7, extras.getInt("bookid"));
		assertEquals(12, extras.getInt("pagenum"));
		// The from extra names the launcher class with ".class" appended.
		assertEquals("MyTabController.class", extras.getString("from"));
	}
}
