package com.zalvanor.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivizo.android.common.IdDataUtil;

import bookstore.BookStoreServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start under Robolectric, the host (README): starts the book-store server stand-in on
 * the port of the app's config, opens the launcher as a device would and writes its first screen to
 * target/start.png. Not part of the test run: `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Started first and closed last, so it is listening for the launcher's whole run.
		BookStoreServer server = new BookStoreServer(IdDataUtil.port, new File("stubs/server/data"));
		MyTabController launcher = Robolectric.buildActivity(MyTabController.class).setup().get();
		// Runs the tasks queued on the main looper during setup, so their work is done before the
		// screen is drawn.
		ShadowLooper.idleMainLooper();
		View screen = launcher.getWindow().getDecorView();
		// The decor view must already be laid out: a width or height of 0 makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must exist, else this throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/start.png");
		// PNG is lossless, so the quality 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		server.close();
	}
}
