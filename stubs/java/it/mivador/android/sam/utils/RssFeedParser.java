/*
 * Plain stand-in for the RSS reader of the maker's utility library, which no registry serves.
 * Downloads an RSS 2.0 feed off the main thread, reads its items and answers on the main thread.
 */
package it.mivador.android.sam.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class RssFeedParser {

	private static final String TAG = "RssFeedParser";

	public static class RssFeed {
		public String title;
		public String link;
		public String description;
		public String pub_date;
	}

	public interface RssFeedReader {
		void onRssParsed(ArrayList<RssFeed> feeds);

		void onRssError(String message);
	}

	/**
	 * An AsyncTask (not a plain thread) so the answer comes back on the main thread and tests that
	 * wait for AsyncTasks wait for it. The reader is held weakly: if it is gone, nobody is answered.
	 */
	public static void parseRssFeed(Context context, final String url, final WeakReference<RssFeedReader> reader) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return readFeed(url);
				} catch (Exception e) {
					Log.e(TAG, "Reading " + url + " failed: " + e);
					return e;
				}
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void onPostExecute(Object result) {
				RssFeedReader r = reader.get();
				if (r == null)
					return;
				if (result instanceof Exception) {
					Exception e = (Exception) result;
					r.onRssError(e.getMessage() != null ? e.getMessage() : e.toString());
				} else {
					r.onRssParsed((ArrayList<RssFeed>) result);
				}
			}
		}.execute();
	}

	private static ArrayList<RssFeed> readFeed(String url) throws Exception {
		ArrayList<RssFeed> feeds = new ArrayList<>();
		try (InputStream in = new URL(url).openConnection().getInputStream()) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			RssFeed feed = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("item"))
						feed = new RssFeed();
					else if (feed == null)
						continue; // the channel's own title, link and description are not items
					else if (name.equals("title"))
						feed.title = parser.nextText();
					else if (name.equals("link"))
						feed.link = parser.nextText();
					else if (name.equals("description"))
						feed.description = parser.nextText();
					else if (name.equals("pubDate"))
						feed.pub_date = parser.nextText();
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
					feeds.add(feed);
					feed = null;
				}
			}
		}
		return feeds;
	}
}
