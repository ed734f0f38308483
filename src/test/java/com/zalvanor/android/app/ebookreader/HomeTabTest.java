/*
 * Checks the launcher tab registered under "333", an EbookGroupScaleActivity. Its ListView holds
 * the ad Gallery (view id 22) and three entry buttons (ids 23333 to 23335), followed by topic
 * rows. The first test compares the shown content and the started Intents with what the running
 * server provides. The second closes the server and checks that each screen falls back to a
 * packaged picture or background, and that a missing network gives the free-book screen a
 * different one. assertShows, serverPicture, next and waitForList are inherited helpers.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvanor.android.view.BookRankActivity;
import com.zalvanor.android.view.MyAdapter;
import com.zalvanor.android.view.MyTabController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class HomeTabTest extends StoreScreenTest {

	/**
	 * The order matches the entry ids: 23333 + i starts HEADERS[i].
	 */
	private static final Class<?>[] HEADERS = { MoreBookActivity.class, BookRankActivity.class, FreeBookActivity.class };

	/** Tab 333 of the launcher, once its data is loaded. */
	private EbookGroupScaleActivity openHome() throws Exception {
		Intent intent = new Intent(context, MyTabController.class).putExtra("TAB", 333);
		MyTabController launcher = Robolectric.buildActivity(MyTabController.class, intent).setup().get();
		EbookGroupScaleActivity home = (EbookGroupScaleActivity) launcher.getLocalActivityManager().getActivity("333");
		// The Gallery gets a MyAdapter only after the data has loaded.
		waitFor(() -> ((Gallery) home.findViewById(22)).getAdapter() instanceof MyAdapter);
		return home;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void tab333ShowsTheServersTopicsAndAdsAndEachOpensItsScreen() throws Exception {
		EbookGroupScaleActivity home = openHome();
		Gallery ads = (Gallery) home.findViewById(22);
		// The Gallery sits two levels below the home ListView.
		ListView list = (ListView) ads.getParent().getParent();
		// 前4项是广告与三个入口，其后是专题
		assertEquals(5, list.getAdapter().getCount());
		View topic = list.getAdapter().getView(4, null, list);
		assertEquals("春日读书", text(topic, R.id.specialName));
		assertEquals("春天里读的书", text(topic, R.id.specialIntro));
		assertShows(serverPicture("pictures/503.png"), ((ImageView) topic.findViewById(R.id.specialImg)).getDrawable());

		// 海报504是书1001，505是活动网页
		Set<String> opened = new HashSet<String>();
		// Each ad is classified by the Intent it starts rather than by its position, so the order
		// in the gallery does not matter.
		for (int p = 0; p < ads.getAdapter().getCount(); p++) {
			ImageView ad = (ImageView) ads.getAdapter().getView(p, null, ads);
			ads.performItemClick(ad, p, p);
			Intent intent = shadowOf(home).getNextStartedActivity();
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				assertShows(serverPicture("pictures/505.png"), ad.getDrawable());
				opened.add(intent.getDataString());
			} else {
				assertShows(serverPicture("pictures/504.png"), ad.getDrawable());
				assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
				// The book detail is told which screen it came from through the activityName
				// extra.
				assertEquals(MyTabController.class, intent.getSerializableExtra("activityName"));
				opened.add((String) ((Map<?, ?>) intent.getSerializableExtra("map")).get("_NAME"));
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("http://127.0.0.1/event", "星空下的旅程")), opened);
		// 广告每5秒换一张
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// After 10 seconds of idle time, with two ads, the selection is at position 1.
		assertEquals(1, ads.getSelectedItemPosition());

		for (int i = 0; i < HEADERS.length; i++) {
			home.findViewById(23333 + i).performClick();
			assertEquals(HEADERS[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// The topic row at adapter position 4 opens its book list; _MODULETITLE carries the
		// topic's intro text, not its name.
		list.performItemClick(topic, 4, 4);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(EbookGroupScaleBookActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3001, intent.getIntExtra("_ScaleId", 0));
		assertEquals("春天里读的书", intent.getStringExtra("_MODULETITLE"));
	}

	@Test
	public void withTheServerStoppedEachScreenShowsItsOwnPictureAndTheNetworkOneWithoutANetwork() throws Exception {
		// Closing the server before the tab opens makes every load fail.
		server.close();
		EbookGroupScaleActivity home = openHome();
		Gallery ads = (Gallery) home.findViewById(22);
		// On failure the gallery holds one packaged picture, and the list keeps only its four
		// fixed positions.
		assertEquals(1, ads.getAdapter().getCount());
		assertShows(BitmapFactory.decodeResource(home.getResources(), R.drawable.home_galleryo),
				((ImageView) ads.getAdapter().getView(0, null, ads)).getDrawable());
		assertEquals(4, ((ListView) ads.getParent().getParent()).getAdapter().getCount());

		for (int i = 0; i < HEADERS.length; i++) {
			home.findViewById(23333 + i).performClick();
			Activity screen = next(home);
			waitForList(screen);
			// The screen's simple name is the assertion message, so a failure names the screen.
			assertTrue(screen.getClass().getSimpleName(), showsBackground(screen, R.drawable.alter_nobook));
		}
		// With no topic rows to click, the topic screen is built directly with the extras a topic
		// click would send.
		Activity topic = Robolectric.buildActivity(EbookGroupScaleBookActivity.class,
				new Intent(context, EbookGroupScaleBookActivity.class).putExtra("_ScaleId", 3001).putExtra("_MODULETITLE", "春天里读的书"))
				.setup().get();
		waitForList(topic);
		assertTrue(showsBackground(topic, R.drawable.alter_nobook));

		// Clearing the active network info makes the free-book screen show the alter background
		// instead of alter_nobook.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.findViewById(23335).performClick();
		Activity free = next(home);
		waitForList(free);
		assertTrue(showsBackground(free, R.drawable.alter));
	}

	private static boolean showsBackground(Activity screen, int drawable) {
		return findBackground(screen.getWindow().getDecorView(), drawable);
	}

	private static boolean findBackground(View v, int drawable) {
		// getCreatedFromResId matches a background loaded from that resource; the whole tree is
		// searched depth-first, parent before children.
		if (v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() == drawable) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (findBackground(((ViewGroup) v).getChildAt(i), drawable)) {
				return true;
			}
		}
		return false;
	}
}
