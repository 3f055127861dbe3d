/*
 * Builds a ListView in code from a static array of titles. A tap starts IntroVideoActivity with
 * the raw video id at the tapped position, and that activity plays it full screen and closes
 * itself when the video ends.
 */
package it.mivador.android.esacryosatapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The mission videos in a list. A tap plays the video with IntroVideoActivity.
 */
public class MissionVideoGalleryFragment extends Fragment
{
    /**
     * TITLES and VIDEOS are parallel arrays. Row n shows TITLES[n] and plays VIDEOS[n], so both
     * must keep the same length and order.
     */
    private static final String[] TITLES = { "Mission video 1", "Mission video 2" };
    private static final int[] VIDEOS = { R.raw.gallery_video_1, R.raw.gallery_video_2 };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, TITLES));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent video_i = new Intent(getActivity(), IntroVideoActivity.class);
                // The key "fileRes" must match the one IntroVideoActivity reads. For example,
                // tapping the second row sends R.raw.gallery_video_2.
                video_i.putExtra("fileRes", VIDEOS[position]);
                startActivity(video_i);
            }
        });
        return list;
    }
}
