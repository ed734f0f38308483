/*
 * Base class for the store tests. Before each test it points SDCardUtil at a fresh app folder
 * inside a JUnit TemporaryFolder, starts a BookStoreServer on a free local port serving
 * stubs/server/data, and aims SocketHandler and SocketFactory at that server. Helpers log a reader
 * in, run a full download, drain started-service intents, read and write the app database, and
 * capture the login id an action sends. The server is closed after every test.
 */
package com.zalvanor.android.adc32;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.SocketFactory;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import bookstore.BookStoreServer;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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

	/**
	 * LogininAction accepts this pair with returnCode 0 in the tests that log in.
	 */
	public static final String READER = "reader@example.com";
	public static final String PASSWORD = "secret";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected BookStoreServer server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		// Both static paths are set before SDCardUtil is constructed. SYSTEM_DATA is derived from
		// the new APP_FORDER_PATH, so it has to be assigned after it.
		SDCardUtil.APP_FORDER_PATH = folder.getRoot().getAbsolutePath() + "/app";
		SDCardUtil.SYSTEM_DATA = SDCardUtil.APP_FORDER_PATH + "/data/system.data";
		new SDCardUtil();
		// Port 0 lets the operating system choose a free port, and getPort() returns the port
		// actually chosen, which both socket helpers are then given.
		server = new BookStoreServer(0, new File("stubs/server/data"));
		SocketHandler.init("127.0.0.1", server.getPort());
		SocketFactory.init("127.0.0.1", server.getPort());
		context = RuntimeEnvironment.getApplication();
		// Robolectric's native graphics look up their JNI classes on the first decode in the JVM;
		// the screens' image loaders can make that first decode from several threads at once,
		// which aborts the JVM, so the test thread makes it first
		BitmapFactory.decodeFile(dataFile("pictures/501.png").getPath());
	}

	@After
	public void stopServer() throws Exception {
		// Runs even when a test fails, so each test starts with a new server and its own port.
		server.close();
	}

	protected ActionResult login(String userId, String password) {
		Bundle b = new Bundle();
		b.putString(LogininAction.KEY_USER_ID, userId);
		b.putString(LogininAction.KEY_USER_PASSWORD, password);
		// The ActionResult is returned unchecked; callers assert that returnCode is 0.
		return new LogininAction(context).doAction(b);
	}

	/** 书放上书架（书名“书”），加下载任务并下载完 */
	protected void download(int ebookId) throws Exception {
		// The shelf row comes first, then adding the task must return 0. The result of running the
		// download is not checked, so an unknown id such as 9999 still returns normally. Calling
		// this twice with the same id inserts a second shelf row with that _ID.
		execute("insert into T_Reader_Space_Shelf (_ID,_Name) values (" + ebookId + ",'书')");
		Bundle task = new Bundle();
		task.putInt(AddDownloadEbookTaskAction.KEY_EBOOK_ID, ebookId);
		assertEquals(0, new AddDownloadEbookTaskAction(context).doAction(task).returnCode);
		Bundle b = new Bundle();
		b.putInt(RunDownloadEbookAction.KEY_EBOOK_ID, ebookId);
		new RunDownloadEbookAction(context).doAction(b);
	}

	/** 程序启动的下一个该类服务的Intent，没有则为null */
	protected static Intent startedService(Class<? extends Service> type) throws Exception {
		Intent started;
		// Each getNextStartedService call removes one intent from the queue, so intents for other
		// services ahead of the match are lost, and a later call sees only services started after
		// the matched one.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// isAssignableFrom also accepts subclasses of the requested type.
			if (type.isAssignableFrom(Class.forName(started.getComponent().getClassName()))) {
				return started;
			}
		}
		return null;
	}

	/** 执行action，返回它发给服务端的第一个请求里的登录ID（s36设备之后的s64）；该请求不作答 */
	protected String userSentBy(Callable<?> action) throws Exception {
		// Only SocketHandler is retargeted, to a capture socket on a free port; SocketFactory
		// keeps pointing at the server. The reader takes exactly 12 + 36 + 64 = 112 bytes and
		// decodes bytes 48 to 111 as UTF-8, trimming the padding.
		try (ServerSocket capture = new ServerSocket(0)) {
			SocketHandler.init("127.0.0.1", capture.getLocalPort());
			FutureTask<String> user = new FutureTask<String>(() -> {
				try (Socket s = capture.accept()) {
					byte[] head = new byte[12 + 36 + 64];
					new DataInputStream(s.getInputStream()).readFully(head);
					return new String(head, 12 + 36, 64, "UTF-8").trim();
				}
			});
			// accept runs on its own thread because action.call() blocks while it talks to the
			// socket. The capture socket never replies, so the action has to give up by itself,
			// and get() throws TimeoutException if no header arrives within 10 seconds.
			new Thread(user).start();
			action.call();
			return user.get(10, TimeUnit.SECONDS);
		} finally {
			// Restores SocketHandler to the server even if the action or the capture fails, so
			// later requests in the same test reach the server again.
			SocketHandler.init("127.0.0.1", server.getPort());
		}
	}

	/**
	 * Each query opens its own connection to ebook2.data and closes it in finally. Each row is a
	 * map keyed by upper-cased column name.
	 */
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

	/**
	 * Paths are joined by simple concatenation, so callers pass them with a leading slash.
	 */
	protected static File appFile(String path) {
		return new File(SDCardUtil.APP_FORDER_PATH + path);
	}

	protected static File dataFile(String path) {
		// Resolved against the working directory, the same folder the server serves.
		return new File("stubs/server/data/" + path);
	}
}
