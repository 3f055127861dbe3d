/*
 * Shows CryoSat news from two RSS feeds in one list: general news first, then operational news
 * drawn on a grey background. The feeds are requested one after the other. The first onRssParsed
 * stores the general items in the static _feeds and starts the second request; the second appends
 * the operational items and builds the list. Because _feeds and mOpStartIdx are static, a later
 * view reuses the loaded list without a new request. On error the list is cleared and an error
 * view with a retry button is shown.
 */
package it.mivador.android.esacryosatapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import it.mivador.android.sam.utils.RssFeedParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MissionNewsListFragment extends Fragment
    implements RssFeedParser.RssFeedReader
{
    /**
     * Null until the first feed arrives and reset to null by onRssError; shared by every instance
     * of this fragment.
     */
    private static ArrayList<RssFeedParser.RssFeed> _feeds = null;
    // Index of the first operational news item in _feeds
    private static int mOpStartIdx;
    private static final String TAG = "NewsListFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View v = inflater.inflate(R.layout.fragment_news_list, container, false);
        // Kept across re-creation, so a feed reply still on its way reaches the fragment on screen.
        setRetainInstance(true);

        // The loading indicator shows on each new view until initNewsView hides it.
        View progress_bar = v.findViewById(R.id.newsLoading);
        progress_bar.setVisibility(View.VISIBLE);

        // If only the first feed has arrived, the list is drawn with those items now, and the
        // second reply rebuilds it with all of them.
        if(_feeds != null)
        {
            initNewsView(_feeds, v);
        }
        else
        {
            initNewsList();
        }

        return v;
    }

    /**
     * Always starts with the general feed, and onRssParsed chains the operational feed after it.
     * Only a weak reference to this fragment goes to the parser, so a pending request does not
     * keep the fragment alive.
     */
    private void initNewsList()
    {
        RssFeedParser.parseRssFeed(
                getActivity().getApplicationContext(),
                "https://earth.esa.int/eodisp-portlets/eodisp-rss?tags=news,cryosat",
                new WeakReference<RssFeedParser.RssFeedReader>(this));
    }

    @Override
    public void onRssParsed(ArrayList<RssFeedParser.RssFeed> feeds)
    {
        // A null _feeds marks the first reply and a non-null one the second, which holds because
        // initNewsList always asks for the general feed first.
        if(_feeds == null)
        {
            // Left before it came: nothing is kept, so the next view loads both feeds.
            if(getActivity() == null)
                return;
            //Nothing received yet, send second request
            _feeds = new ArrayList<>();
            _feeds.addAll(feeds);

            RssFeedParser.parseRssFeed(
                    getActivity().getApplicationContext(),
                    "https://earth.esa.int/eodisp-portlets/eodisp-rss?tags=cryosat-operational-news",
                    new WeakReference<RssFeedParser.RssFeedReader>(this));

            // _feeds was empty before addAll, so the size of the first feed is where operational
            // items begin. For example, with 12 general items, positions 12 and up are drawn grey.
            mOpStartIdx = feeds.size();
        }
        else
        {
            //All news received
            _feeds.addAll(feeds);
            // Without a view (the pager destroyed it) the list waits in _feeds for the next one.
            if(getView() != null)
                initNewsView(_feeds, getView());
        }
    }

    @Override
    public void onRssError(String message)
    {
        // RSS feed retrieving failed, show error screen with
        // retry button. The partial list is forgotten, so the next try loads both feeds again.
        _feeds = null;

        //The complete view
        final ViewGroup container = (ViewGroup) this.getView();
        // With no view there is nowhere to show the error; the cleared list makes the next view
        // request both feeds again.
        if(container == null)
            return;
        container.findViewById(R.id.newsLoading).setVisibility(View.INVISIBLE);

        //Inflate error layout
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The container supplies layout parameters, and false leaves attaching to the addView call
        // below.
        final View error_view = inflater.inflate(R.layout.loading_error_view, (ViewGroup)this.getView(), false);

        //Set error message
        TextView error_txt = (TextView) error_view.findViewById(R.id.errorMsg);
        error_txt.setText(message);

        //Set retry button action
        Button retry_btn = (Button) error_view.findViewById(R.id.retryBtn);
        retry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error view is removed and the loading indicator shown again before the new
                // request, which loads both feeds from the start.
                container.removeView(error_view);
                container.findViewById(R.id.newsLoading).setVisibility(View.VISIBLE);

                initNewsList();
            }
        });

        //Add the error view
        container.addView(error_view);
    }

    private void initNewsView(ArrayList<RssFeedParser.RssFeed> feeds, View v)
    {
        ArrayAdapter<RssFeedParser.RssFeed> news_adapter =
                new ArrayAdapter<RssFeedParser.RssFeed>(
                        getActivity(),
                        R.layout.rss_feed_element,
                        R.id.rssItem,
                        feeds)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        RssViewHolder holder = null;

                        // Rows are recycled: a new row is inflated and its text views cached in a
                        // holder tag, while a reused row takes its holder back from the tag.
                        if (convertView == null)
                        {
                            convertView = ((LayoutInflater)this.getContext().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rss_feed_element, null);

                            holder = new RssViewHolder();
                            holder.title = (TextView) convertView.findViewById(R.id.rssTitle);
                            holder.date = (TextView) convertView.findViewById(R.id.rssDate);
                            holder.description = (TextView) convertView.findViewById(R.id.rssDescription);

                            convertView.setTag(holder);
                        }
                        else
                        {
                            holder = (RssViewHolder) convertView.getTag();
                        }

                        RssFeedParser.RssFeed feed = this.getItem(position);

                        holder.title.setText(feed.title);
                        holder.date.setText(feed.pub_date);
                        // The description's HTML becomes plain text with each run of whitespace
                        // collapsed to one space, so line breaks from the markup don't appear in
                        // the row.
                        holder.description.setText(Html.fromHtml(feed.description).toString().replaceAll("\\s+", " "));

                        // Both branches set a colour because a recycled row may still carry the
                        // colour of its previous position.
                        if (position >= mOpStartIdx)
                            convertView.setBackgroundColor(Color.rgb(0xE6, 0xE6, 0xE6));
                        else
                            convertView.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));

                        return convertView;
                    }
                };

        //Remove loading animation
        v.findViewById(R.id.newsLoading).setVisibility(View.INVISIBLE);

        //Attach adapter to list view
        ListView list = (ListView) v.findViewById(R.id.newsList);
        list.setAdapter(news_adapter);

        // User wants to see a single news.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                // _feeds is the same list the adapter shows, so the position picks the tapped
                // item's link and title.
                intent.putExtra("URL", _feeds.get(position).link);
                intent.putExtra("Title", _feeds.get(position).title);
                // If a WebActivity is already at the top of the stack, it is reused instead of a
                // new one being started.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Holds a row's three text views so that getView does not look them up again on recycled rows.
     */
    private static class RssViewHolder
    {
        TextView title;
        TextView description;
        TextView date;
    }
}
