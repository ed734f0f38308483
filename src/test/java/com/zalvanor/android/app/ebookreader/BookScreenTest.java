/*
 * Base for detail-screen tests. It opens a book's detail from a class book list and waits on the
 * main looper for the screens' background work. It can point the app at an unreachable port and
 * back at the server. It also builds a service from the intent the app started and runs one pass
 * of its background work by reflection.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ListView;

import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.view.ScreenTest;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;

/**
 * 书籍详情各界面的测试：从分类书单打开详情，等待界面的后台任务，按程序启动服务的Intent取得服务并执行其后台线程一轮的工作
 */
abstract class BookScreenTest extends ScreenTest {

	/**
	 * A socket bound but never listening, so connections to its port are refused; it is null until
	 * serverDown runs.
	 */
	private Socket unreachable;

	/** 服务端不可达：应用改连本机一个占住而不监听的端口（关掉服务端后其端口可能被别的进程占用） */
	protected void serverDown() throws Exception {
		unreachable = new Socket();
		unreachable.bind(new InetSocketAddress("127.0.0.1", 0));
		SocketHandler.init("127.0.0.1", unreachable.getLocalPort());
	}

	protected void serverUp() {
		SocketHandler.init("127.0.0.1", server.getPort());
	}

	@After
	public void freePort() throws Exception {
		// Runs only when serverDown bound a socket, and releases its port after each test.
		if (unreachable != null) {
			unreachable.close();
		}
	}

	/** 分类界面打开分类书单（参数同EbookGroupClassActivity），点第position本书，打开它的详情 */
	protected BookDetailActivity openFromClassList(String classId, String className, int position) throws Exception {
		Intent intent = new Intent(context, ClassBookActivity.class).putExtra("_ID", classId).putExtra("_ClassName", className);
		ClassBookActivity list = Robolectric.buildActivity(ClassBookActivity.class, intent).setup().get();
		// Waits until the list has a row at the requested position, since the books arrive
		// asynchronously.
		waitUntil(() -> {
			ListView books = list.findViewById(R.id.booklistview);
			return books != null && books.getAdapter() != null && books.getCount() > position;
		});
		shadowOf((ListView) list.findViewById(R.id.booklistview)).performItemClick(position);
		// The detail is built from the intent the list itself started, so its extras are what the
		// app sends.
		return openDetail(shadowOf(list).getNextStartedActivity());
	}

	/** 详情界面在评论数与预览图都取回后才算打开 */
	protected static BookDetailActivity openDetail(Intent intent) throws Exception {
		BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
		waitUntil(() -> ((Gallery) detail.findViewById(R.id.cover_Gallery)).getAdapter() != null);
		return detail;
	}

	protected static void waitUntil(BooleanSupplier done) throws Exception {
		// Up to 400 tries 25 ms apart, about 10 seconds, idling the main looper each time; the
		// final assert fails the test on timeout.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** 按启动它的Intent建立服务（不运行其无限循环的后台线程） */
	@SuppressWarnings("unchecked")
	protected static <T extends Service> T service(Intent started) throws Exception {
		// The service class is taken from the intent's component name, so the cast to T is
		// unchecked and a mismatch fails only at use.
		return Robolectric.buildService((Class<T>) Class.forName(started.getComponent().getClassName()), started).get();
	}

	/** 服务后台线程每一轮所做的工作，执行一次 */
	protected static void onePass(Service service, String work) throws Exception {
		// getDeclaredMethod finds only a method with no parameters declared on the service's own
		// class, not an inherited one; setAccessible allows private methods.
		Method pass = service.getClass().getDeclaredMethod(work);
		pass.setAccessible(true);
		pass.invoke(service);
	}
}
