/*
 * Runs the home-screen actions (heartbeat, press modules, module news, hot search words, book
 * detail and ad pictures) against the server. It checks the rows they store in ebook2.data and the
 * pictures they save under the app folder. Each action is built with the Robolectric context and
 * run with a Bundle of its parameters. Saved pictures are compared with the server's files by
 * length, or byte for byte where the file extension matches. Only the last test logs in, because
 * it also checks the user id sent with a picture request.
 */
package com.zalvanor.android.adc32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HomeExtrasActionsTest extends StoreServerTest {

	@Test
	public void heartbeatSyncsPublishersAndAdsWithTheirPictures() throws Exception {
		// Runs with an empty Bundle. Three publishers come back ordered by _ID, and the first
		// one's _IconFileLength is stored as text equal to the size of pictures/501.png.
		new HeartbeatAction(context).doAction(new Bundle());
		List<Map<String, Object>> publishers = rows("select _ID,_Name,_IconFileLength from T_Publisher order by _ID");
		assertEquals(3, publishers.size());
		assertEquals("星河出版社", publishers.get(0).get("_NAME"));
		assertEquals(String.valueOf(dataFile("pictures/501.png").length()), publishers.get(0).get("_ICONFILELENGTH"));
		assertEquals("文学", rows("select _Name from T_Class where _Publisher=1024 order by _ID").get(0).get("_NAME"));
		assertEquals("http://127.0.0.1/ad", rows("select _URL from T_GuangGao where _ID=7002").get(0).get("_URL"));
		assertEquals(dataFile("pictures/505.png").length(), appFile("/img_guanggao/7002").length());
		// The database is opened directly here because rows() cannot reach getVersionMap. After
		// this sync the GUANGGAO and DAXIAOLEI entries both read 2, and the connection is closed
		// before the next test.
		DBFactory db = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		assertEquals(Integer.valueOf(2), db.getVersionMap().get("GUANGGAO"));
		assertEquals(Integer.valueOf(2), db.getVersionMap().get("DAXIAOLEI"));
		db.close();
	}

	@Test
	public void modulesNewsHotWordsAndPreviewsComeWithTheirPictures() throws Exception {
		// The module row is selected by both _ModuleMark 5499 and _ID 12, and its picture is saved
		// under /img_press using the picture id 502 as the file name.
		new PressAction(context).doAction(new Bundle());
		assertEquals("晨光出版社", rows("select _ModuleName from T_Module where _ModuleMark=5499 and _ID=12").get(0)
				.get("_MODULENAME"));
		assertEquals(dataFile("pictures/502.png").length(), appFile("/img_press/502").length());

		Bundle news = new Bundle();
		news.putInt("moduleID", 1102);
		// PosterImageAction reads moduleID as an int. The news for module 1102 is stored, and its
		// picture is saved under /img_guanggao, named 504 after its picture id.
		new PosterImageAction(context).doAction(news);
		assertEquals("社长推荐", rows("select _Title from T_New where _ModuleID=1102").get(0).get("_TITLE"));
		assertEquals(dataFile("pictures/504.png").length(), appFile("/img_guanggao/504").length());

		Bundle hot = new Bundle();
		new HomeSearchHotAction(context).doAction(hot);
		assertEquals("旅程", rows("select _KeyWord from T_Home_Search order by _Order").get(0).get("_KEYWORD"));

		Bundle detail = new Bundle();
		detail.putString("ID", "1001");
		// For book 1001 two preview URLs are stored, and the second preview (preview2.png on the
		// server) is saved as 1.jpg. For the unknown id 9999, no preview folder is created.
		new QueryOneEbookActionL(context).doAction(detail);
		assertEquals(2, rows("select _URL from T_Preview where _ID=1001").size());
		assertEquals(dataFile("books/1001/preview2.png").length(), appFile("/img_preview/1001/1.jpg").length());
		detail.putString("ID", "9999");
		new QueryOneEbookActionL(context).doAction(detail);
		assertTrue(!appFile("/img_preview/9999").exists());
	}

	@Test
	public void aBookDetailSentInSeveralPagesKeepsItsPreviewsWhole() throws Exception {
		Bundle detail = new Bundle();
		detail.putString("ID", "1001");
		// This action saves the preview as .png, and the bytes are compared in full rather than by
		// length. According to the test name, the detail answer arrives in several pieces, and any
		// lost or reordered piece would fail this comparison.
		new QueryOneEbookAction(context).doAction(detail);
		assertArrayEquals(Files.readAllBytes(dataFile("books/1001/preview2.png").toPath()),
				Files.readAllBytes(appFile("/img_preview/1001/1.png").toPath()));
	}

	@Test
	public void newsOfSeveralModulesIsAllKeptAndItsPicturesAskUnderTheReader() throws Exception {
		assertEquals(0, login(READER, PASSWORD).returnCode);
		Bundle modules = new Bundle();
		modules.putString(NewsAction.KEY_USER_ID, READER);
		modules.putString(NewsAction.KEY_USER_PASSWORD, PASSWORD);
		// Two module ids are sent in one request. Four ad rows in T_GuangGao show that the news of
		// both modules was kept, not only one module's share.
		modules.putIntegerArrayList(NewsAction.KEY_TYPE_IDS, new ArrayList<Integer>(Arrays.asList(2002, 1102)));
		new NewsAction(context).doAction(modules);
		assertEquals(4, rows("select _ID from T_GuangGao").size());

		Bundle picture = new Bundle();
		picture.putString(NewsAction.KEY_BOOK_ID, "506");
		// Ad_PicAction for picture 506 must send the logged-in reader's id in the header of its
		// request.
		assertEquals(READER, userSentBy(() -> new Ad_PicAction(context).doAction(picture)));
	}
}
