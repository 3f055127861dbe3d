/*
 * Builds its view in code, without a layout: a two-column GridView with an anonymous adapter. The
 * adapter maps each position to one drawable id in PHOTOS and reuses the views the grid recycles.
 * Every adapter method indexes the same static array, so the grid always shows exactly its
 * entries.
 */
package it.mivador.android.esacryosatapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * The mission photos in a grid.
 */
public class MissionPhotoGalleryFragment extends Fragment
{
    /**
     * The array order is the display order. getCount, getItem and getView all read this array, so
     * adding a drawable id here is enough to add a cell.
     */
    private static final int[] PHOTOS = {
            R.drawable.gallery_photo_1, R.drawable.gallery_photo_2, R.drawable.gallery_photo_3 };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(2);
        grid.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return PHOTOS.length;
            }

            @Override
            public Object getItem(int position)
            {
                return PHOTOS[position];
            }

            @Override
            public long getItemId(int position)
            {
                // The position serves as the item id.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A recycled view handed back by the grid is reused and only its image changes, so
                // scrolling does not create a new ImageView for each cell.
                ImageView photo = (convertView == null) ? new ImageView(getActivity()) : (ImageView) convertView;
                // Keeps each photo's aspect ratio when the column width scales it.
                photo.setAdjustViewBounds(true);
                photo.setImageResource(PHOTOS[position]);
                return photo;
            }
        });
        return grid;
    }
}
