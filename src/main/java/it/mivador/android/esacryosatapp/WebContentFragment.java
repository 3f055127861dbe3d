package it.mivador.android.esacryosatapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A page of the mission screen that shows one web page, e.g. a bundled asset.
 */
public class WebContentFragment extends Fragment
{
    private static final String ARG_URL = "url";

    /**
     * The url goes into the arguments, so it survives the fragment being recreated.
     */
    public static WebContentFragment newInstance(String url)
    {
        WebContentFragment fragment = new WebContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        WebView web_view = new WebView(getActivity());
        web_view.loadUrl(getArguments().getString(ARG_URL));
        return web_view;
    }
}
