/*
 * Drives MissionActivity under Robolectric. The tests cover its five-tab pager, the tab strip, the
 * bundled HTML pages, the photo grid, the video list and the News list, which is built from two
 * RSS feeds. Expected news rows come from feedItems, which parses the same feed files the web
 * server serves, so counts and titles follow the data rather than fixed numbers.
 * MissionNewsListFragment keeps downloaded feeds in its static _feeds field, so every news test
 * clears that field through reflection before the page is built. Each step that starts loading is
 * followed by HostHelper.idle before anything is asserted.
 */
package it.mivador.android.esacryosatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import it.mivador.android.esacryosatapp.servers.WebServer;
import it.mivador.android.sam.ui.SlidingTabLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MissionActivityTest {

	@Test
	public void tabsShowTheMissionPagesAndKeepTheSelection() {
		ActivityController<MissionActivity> controller = HostHelper.start(MissionActivity.class);
		MissionActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.missionPager);
		// The SlidingTabLayout's first child is the strip holding one TextView per tab, so its
		// child count is the tab count.
		ViewGroup strip = (ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.missionTabs)).getChildAt(0);

		String[] titles = { "Mission", "Ground", "Photos", "Videos", "News" };
		assertEquals(titles.length, strip.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			Spanned title = (Spanned) ((TextView) strip.getChildAt(i)).getText();
			// Each title is one placeholder character and a newline before the name; the single
			// ImageSpan over that first character shows the tab icon in its place.
			assertEquals(" \n" + titles[i], title.toString());
			assertEquals(1, title.getSpans(0, 1, ImageSpan.class).length);
		}

		// Pages 0 and 1 exist without any tab click because a ViewPager keeps one page on each
		// side of the current one by default; both are WebViews on bundled assets.
		assertEquals("file:///android_asset/html/CryoSatMission.html", shadowOf((WebView) page(activity, 0)).getLastLoadedUrl());
		assertEquals("file:///android_asset/html/ground.html", shadowOf((WebView) page(activity, 1)).getLastLoadedUrl());

		// Clicking a tab's TextView moves the pager; idling lets the new page's fragment be built
		// before page() looks it up.
		strip.getChildAt(2).performClick();
		HostHelper.idle();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(3, ((GridView) page(activity, 2)).getAdapter().getCount());

		strip.getChildAt(3).performClick();
		HostHelper.idle();
		ListView videos = (ListView) page(activity, 3);
		// The second row, position 1, must open IntroVideoActivity with the second gallery video's
		// raw resource in the fileRes extra.
		videos.performItemClick(null, 1, 1);
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(IntroVideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(R.raw.gallery_video_2, video.getIntExtra("fileRes", 0));

		// After recreate the pager still shows Videos, item 3, so the selected tab survives the
		// configuration change.
		controller.recreate();
		HostHelper.idle();
		assertEquals(3, ((ViewPager) controller.get().findViewById(R.id.missionPager)).getCurrentItem());
	}

	@Test
	public void newsListGeneralThenShadedOperationalItems() throws IOException {
		// The general feed goes first, so its items fill positions 0 to general_count - 1 and the
		// operational items follow, in the list's own order.
		List<String[]> items = feedItems("news,cryosat");
		int general_count = items.size();
		items.addAll(feedItems("cryosat-operational-news"));
		MissionActivity activity = showNewsPage();

		ListView list = (ListView) activity.findViewById(R.id.newsList);
		assertEquals(items.size(), list.getAdapter().getCount());
		for (int i = 0; i < items.size(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(items.get(i)[0], ((TextView) row.findViewById(R.id.rssTitle)).getText().toString());
			// General rows are white and operational rows light grey. For example, with 10 general
			// items, row 9 is white and row 10 is grey.
			int shade = i < general_count ? Color.WHITE : Color.rgb(0xE6, 0xE6, 0xE6);
			assertEquals(shade, ((ColorDrawable) row.getBackground()).getColor());
		}

		// The first operational row must open WebActivity with that item's link in URL and its
		// title in Title.
		list.performItemClick(null, general_count, general_count);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(items.get(general_count)[1], web.getStringExtra("URL"));
		assertEquals(items.get(general_count)[0], web.getStringExtra("Title"));
	}

	@Test
	public void newsErrorOffersRetryOfBothFeeds() throws IOException {
		MissionActivity activity;
		// The general feed comes, the operational one fails: Retry loads both again.
		System.setProperty(WebServer.DOWN, "cryosat-operational-news");
		// The property is cleared in finally, so a failed start cannot leave the feed down for
		// later tests.
		try {
			activity = showNewsPage();
		} finally {
			System.clearProperty(WebServer.DOWN);
		}
		// With one feed failed, the loading indicator is hidden and errorMsg carries the HTTP
		// status.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.newsLoading).getVisibility());
		TextView error = (TextView) activity.findViewById(R.id.errorMsg);
		assertTrue(error.getText().toString().contains("503"));

		activity.findViewById(R.id.retryBtn).performClick();
		HostHelper.idle();
		// After Retry the error view is gone from the layout, and the list holds every item of
		// both feeds, not only the one that failed.
		assertNull(activity.findViewById(R.id.errorMsg));
		assertEquals(bothFeeds(), ((ListView) activity.findViewById(R.id.newsList)).getAdapter().getCount());
	}

	@Test
	public void newsArrivingWithoutTheTabWaitsForItsNextView() throws IOException {
		ReflectionHelpers.setStaticField(MissionNewsListFragment.class, "_feeds", null);
		MissionActivity activity = HostHelper.start(MissionActivity.class).get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.missionPager);
		// News, then the first tab before the feeds arrive: the pager destroys the News view.
		pager.setCurrentItem(4);
		// Switching back before idling means the downloads finish while News has no view.
		pager.setCurrentItem(0);
		HostHelper.idle();
		// page() still finds the News fragment by its tag, but its view is null because only the
		// view was destroyed.
		assertNull(page(activity, 4));

		pager.setCurrentItem(4);
		HostHelper.idle();
		// Shown again, the new view must pick up the feeds that arrived while it was gone.
		assertEquals(bothFeeds(), ((ListView) activity.findViewById(R.id.newsList)).getAdapter().getCount());
	}

	@Test
	public void newsErrorWithoutTheTabLoadsAgainOnItsNextView() throws IOException {
		ReflectionHelpers.setStaticField(MissionNewsListFragment.class, "_feeds", null);
		MissionActivity activity = HostHelper.start(MissionActivity.class).get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.missionPager);
		// With "true" the downloads made while News is briefly on screen fail.
		System.setProperty(WebServer.DOWN, "true");
		try {
			pager.setCurrentItem(4);
			pager.setCurrentItem(0);
			HostHelper.idle();
		} finally {
			System.clearProperty(WebServer.DOWN);
		}
		assertNull(page(activity, 4));

		pager.setCurrentItem(4);
		HostHelper.idle();
		// The next view of the tab loads again, now with the server up, and shows both feeds.
		assertEquals(bothFeeds(), ((ListView) activity.findViewById(R.id.newsList)).getCount());
	}

	@Test
	public void newsRecreatedBeforeTheOperationalFeedShowsBothFeeds() throws IOException {
		List<Runnable> feeds = new ArrayList<>();
		ActivityController<MissionActivity> controller = showNewsPageHolding(feeds);
		// Only the first queued download completes; the activity is then recreated while the
		// second is still pending.
		feeds.remove(0).run();
		HostHelper.idle();
		controller.recreate();
		// The pending download finishes against the recreated activity, whose list must still hold
		// both feeds.
		feeds.remove(0).run();
		HostHelper.idle();

		assertEquals(bothFeeds(), ((ListView) controller.get().findViewById(R.id.newsList)).getCount());
	}

	@Test
	public void newsLeftBeforeTheGeneralFeedLoadsBothNextTime() throws IOException {
		List<Runnable> feeds = new ArrayList<>();
		ActivityController<MissionActivity> controller = showNewsPageHolding(feeds);
		// Kept before destroy so the detached fragment can be checked afterwards.
		Fragment news = controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.missionPager + ":4");
		controller.pause().stop().destroy();
		feeds.remove(0).run();
		HostHelper.idle();
		// The first download completes after the activity is gone, when its fragment has no
		// activity.
		assertNull(news.getActivity());

		// A fresh activity opening News must end up with both feeds despite the half-finished
		// load.
		MissionActivity again = HostHelper.start(MissionActivity.class).get();
		((ViewPager) again.findViewById(R.id.missionPager)).setCurrentItem(4);
		HostHelper.idle();
		assertEquals(bothFeeds(), ((ListView) again.findViewById(R.id.newsList)).getCount());
	}

	/** The News tab, its feeds read only when the test runs them. */
	private static ActivityController<MissionActivity> showNewsPageHolding(List<Runnable> feeds) {
		// Reset first so the News page starts downloads instead of reusing a list.
		ReflectionHelpers.setStaticField(MissionNewsListFragment.class, "_feeds", null);
		ActivityController<MissionActivity> controller = HostHelper.start(MissionActivity.class);
		// From here each AsyncTask's work is added to feeds instead of running, so downloads wait
		// until the test calls run() in queue order.
		ShadowPausedAsyncTask.overrideExecutor(feeds::add);
		((ViewPager) controller.get().findViewById(R.id.missionPager)).setCurrentItem(4);
		HostHelper.idle();
		return controller;
	}

	private static MissionActivity showNewsPage() {
		// The list is kept in a static field across fragments, so each test downloads anew.
		ReflectionHelpers.setStaticField(MissionNewsListFragment.class, "_feeds", null);
		MissionActivity activity = HostHelper.start(MissionActivity.class).get();
		((ViewPager) activity.findViewById(R.id.missionPager)).setCurrentItem(4);
		HostHelper.idle();
		return activity;
	}

	/** How many items the general and the operational feed serve together. */
	private static int bothFeeds() throws IOException {
		return feedItems("news,cryosat").size() + feedItems("cryosat-operational-news").size();
	}

	/** Title and link of each item of a served feed, in order. */
	static List<String[]> feedItems(String feed) throws IOException {
		String xml = new String(Files.readAllBytes(Paths.get("stubs/data/www/eodisp-portlets/eodisp-rss", feed)), "UTF-8");
		// DOTALL lets the lazy groups cross lines; matching starts at each <item>, so a channel
		// title before the first item is skipped and each item gives its first title and link.
		Matcher item = Pattern.compile("<item>.*?<title>(.*?)</title>.*?<link>(.*?)</link>", Pattern.DOTALL).matcher(xml);
		List<String[]> items = new ArrayList<>();
		while (item.find())
			items.add(new String[] { item.group(1), item.group(2) });
		return items;
	}

	/** The view of the page at position, as the pager's adapter tags its fragments. */
	private static Object page(MissionActivity activity, int position) {
		Fragment fragment = activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.missionPager + ":" + position);
		// Null when the fragment exists but its view is destroyed; a fragment that was never added
		// makes this line throw a NullPointerException instead.
		return fragment.getView();
	}
}
