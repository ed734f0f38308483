package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.SocketFactory;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import bookstore.BookStoreServer;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 每个测试：新的应用目录，书城服务端替身在本机空闲端口上启动，应用指向它
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreServerTest {

	public static final String READER = "reader@example.com";
	public static final String PASSWORD = "secret";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected BookStoreServer server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		SDCardUtil.APP_FORDER_PATH = folder.getRoot().getAbsolutePath() + "/app";
		SDCardUtil.SYSTEM_DATA = SDCardUtil.APP_FORDER_PATH + "/data/system.data";
		new SDCardUtil();
		server = new BookStoreServer(0, new File("stubs/server/data"));
		SocketHandler.init("127.0.0.1", server.getPort());
		SocketFactory.init("127.0.0.1", server.getPort());
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	protected ActionResult login(String userId, String password) {
		Bundle b = new Bundle();
		b.putString(LogininAction.KEY_USER_ID, userId);
		b.putString(LogininAction.KEY_USER_PASSWORD, password);
		return new LogininAction(context).doAction(b);
	}

	protected static List<Map<String, Object>> rows(String sql) throws Exception {
		DBFactory db = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		try {
			return db.queryList(sql);
		} finally {
			db.close();
		}
	}

	protected static void execute(String sql) throws Exception {
		DBFactory db = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		db.executeUpdate(sql);
		db.close();
	}

	protected static File appFile(String path) {
		return new File(SDCardUtil.APP_FORDER_PATH + path);
	}

	protected static File dataFile(String path) {
		return new File("stubs/server/data/" + path);
	}
}
