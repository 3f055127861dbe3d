/*
 * Shows the name, latitude, longitude, azimuth and elevation of the current tracking target, and
 * lets the user step to the previous or next station through the activity's tracking scene
 * controller. On the first view creation within a hosting activity it starts the service that
 * updates the TLE data. After layout, and again after each configuration change, it checks whether
 * the long captions wrap and, if they do, switches to short captions with a 30/70 column split
 * instead of 50/50. Position values arrive through doUpdateViewTrackingLabels, which may be called
 * off the UI thread and formats each number with the static helpers.
 */
package it.mivador.android.esacryosatapp;

import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TrackingViewFragment extends Fragment {

    /**
     * Request code under which the activity receives the update service's pending result; it is
     * public and not final, so other code can read or change it.
     */
    public int UPDATE_TLE_REQUEST_CODE = 100;
    private static final String TAG = "TrackingViewFragment";

    /**
     * Value labels filled by doUpdateViewTrackingLabels; they are only assigned in onCreateView,
     * so that must have run before any update arrives.
     */
    private TextView _tracking_target_label;
    private TextView _tracking_latitude_label;
    private TextView _tracking_longitude_label;
    private TextView _tracking_azimuth_label;
    private TextView _tracking_elevation_label;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        Log.d(TAG, "Tracking View onCreateView");


        final View v = inflater.inflate(R.layout.fragment_tracking_view, container, false);


        _tracking_target_label = (TextView) v.findViewById(R.id.tracking_target_label);
        _tracking_latitude_label = (TextView) v.findViewById(R.id.tracking_latitude_label);
        _tracking_longitude_label = (TextView) v.findViewById(R.id.tracking_longitude_label);
        _tracking_azimuth_label = (TextView) v.findViewById(R.id.tracking_azimuth_label);
        _tracking_elevation_label = (TextView) v.findViewById(R.id.tracking_elevation_label);


        ImageButton sim_prev_btn = (ImageButton) v.findViewById(R.id.tracking_target_prev_btn);
        sim_prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller is fetched on every click rather than once at view creation, and
                // it may be null, in which case the click does nothing.
                TrackingActivity tracking_activity = (TrackingActivity) getActivity();
                NativeInterface.AndroidTrackingInterface tracking_scene_controller = tracking_activity.getTrackingSceneController();

                if (tracking_scene_controller != null)
                    tracking_scene_controller.setTrackingSceneControllerPreviousStationActive();
            }
        });



        ImageButton sim_next_btn = (ImageButton) v.findViewById(R.id.tracking_target_next_btn);
        sim_next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingActivity tracking_activity = (TrackingActivity) getActivity();
                NativeInterface.AndroidTrackingInterface tracking_scene_controller = tracking_activity.getTrackingSceneController();

                if (tracking_scene_controller != null)
                    tracking_scene_controller.setTrackingSceneControllerNextStationActive();
            }
        });


        // The done flag lives on the activity, so recreating this fragment's view within the same
        // activity instance does not start the update a second time.
        TrackingActivity tracking_act = (TrackingActivity) getActivity();

        if (!tracking_act._update_tle_done) {

            // The service reports back through this pending result, which the platform delivers to
            // the activity's onActivityResult under UPDATE_TLE_REQUEST_CODE.
            PendingIntent pendingResult = getActivity().createPendingResult(
                    UPDATE_TLE_REQUEST_CODE, new Intent(), 0);

            // Create an intent and start the TLE update service
            Intent intent = new Intent(getActivity()
                    .getApplicationContext(), UpdateTLEIntentService.class);

            String URL_CelestTrack = "http://celestrak.com/NORAD/elements/science.txt";
            intent.putExtra("url", URL_CelestTrack);
            intent.putExtra("pending_result", pendingResult);

            getActivity().startService(intent);

            // The flag is set as soon as the service is started, not when it finishes, so nothing
            // here starts it again whatever the outcome.
            tracking_act._update_tle_done = true;
        }


        final View view_bottom_view = v.findViewById(R.id.layoutTrackingViewBottomCentral);

        // Line counts are only known after layout, so the choice between long and short captions
        // is made in a global layout listener that removes itself after its first run.
        view_bottom_view.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener(){
                @Override
                public void onGlobalLayout() {

                    LinearLayout layout_latlon_text = (LinearLayout) getActivity().findViewById(R.id.trackingLatLonText);
                    LinearLayout layout_latlon_label = (LinearLayout) getActivity().findViewById(R.id.trackingLatLonLabel);
                    LinearLayout layout_aziele_text = (LinearLayout) getActivity().findViewById(R.id.trackingAziEleText);
                    LinearLayout layout_aziele_label = (LinearLayout) getActivity().findViewById(R.id.trackingAziEleLabel);

                    // Each LayoutParams has width 0 with a weight, so every row splits its width
                    // by weight alone: 0.5 and 0.5, or 0.3 for the caption and 0.7 for the value.
                    LinearLayout.LayoutParams layout_params_50 = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);

                    LinearLayout.LayoutParams layout_params_30 = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 0.3f);

                    LinearLayout.LayoutParams layout_params_70 = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 0.7f);

                    TextView tracking_lat_text = (TextView) getActivity().findViewById(R.id.tracking_latitude_text);
                    TextView tracking_lon_text = (TextView) getActivity().findViewById(R.id.tracking_longitude_text);
                    TextView tracking_azi_text = (TextView) getActivity().findViewById(R.id.tracking_azimuth_text);
                    TextView tracking_ele_text = (TextView) getActivity().findViewById(R.id.tracking_elevation_text);

                    // Only latitude and longitude are tested, and azimuth and elevation follow the
                    // same choice. For example, if "Longitude: " wraps to two lines, all four
                    // captions become short and each caption column gets weight 0.3 against 0.7
                    // for its value.
                    if (tracking_lat_text.getLineCount() > 1 || tracking_lon_text.getLineCount() > 1)
                    {
                        // Captions wrap: switch to short captions and a narrower caption column
                        tracking_lat_text.setText("Lat: ");
                        tracking_lon_text.setText("Lon: ");
                        tracking_azi_text.setText("Az: ");
                        tracking_ele_text.setText("El: ");

                        layout_latlon_text.setLayoutParams (layout_params_30);
                        layout_latlon_label.setLayoutParams (layout_params_70);
                        layout_aziele_text.setLayoutParams (layout_params_30);
                        layout_aziele_label.setLayoutParams (layout_params_70);
                    }
                    else
                    {
                        tracking_lat_text.setText("Latitude: ");
                        tracking_lon_text.setText("Longitude: ");
                        tracking_azi_text.setText("Azimuth: ");
                        tracking_ele_text.setText("Elevation: ");

                        layout_latlon_text.setLayoutParams (layout_params_50);
                        layout_latlon_label.setLayoutParams (layout_params_50);
                        layout_aziele_text.setLayoutParams (layout_params_50);
                        layout_aziele_label.setLayoutParams (layout_params_50);
                    }

                    // Removing the listener inside its own callback makes it run once per
                    // registration; below API 16 only the older removeGlobalOnLayoutListener name
                    // is available.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        view_bottom_view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    else {
                        view_bottom_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });

        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The available width can change with the configuration, so the same caption check is
        // registered again, here on the activity's view, to run after the next layout.
        final View view_bottom_view = getActivity().findViewById(R.id.layoutTrackingViewBottomCentral);
        view_bottom_view.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener(){
                @Override
                public void onGlobalLayout() {

                    LinearLayout layout_latlon_text = (LinearLayout) getActivity().findViewById(R.id.trackingLatLonText);
                    LinearLayout layout_latlon_label = (LinearLayout) getActivity().findViewById(R.id.trackingLatLonLabel);
                    LinearLayout layout_aziele_text = (LinearLayout) getActivity().findViewById(R.id.trackingAziEleText);
                    LinearLayout layout_aziele_label = (LinearLayout) getActivity().findViewById(R.id.trackingAziEleLabel);

                    LinearLayout.LayoutParams layout_params_50 = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);

                    LinearLayout.LayoutParams layout_params_30 = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 0.3f);

                    LinearLayout.LayoutParams layout_params_70 = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 0.7f);

                    TextView tracking_lat_text = (TextView) getActivity().findViewById(R.id.tracking_latitude_text);
                    TextView tracking_lon_text = (TextView) getActivity().findViewById(R.id.tracking_longitude_text);
                    TextView tracking_azi_text = (TextView) getActivity().findViewById(R.id.tracking_azimuth_text);
                    TextView tracking_ele_text = (TextView) getActivity().findViewById(R.id.tracking_elevation_text);

                    if (tracking_lat_text.getLineCount() > 1 || tracking_lon_text.getLineCount() > 1)
                    {
                        // Captions wrap: switch to short captions and a narrower caption column
                        tracking_lat_text.setText("Lat: ");
                        tracking_lon_text.setText("Lon: ");
                        tracking_azi_text.setText("Az: ");
                        tracking_ele_text.setText("El: ");

                        layout_latlon_text.setLayoutParams (layout_params_30);
                        layout_latlon_label.setLayoutParams (layout_params_70);
                        layout_aziele_text.setLayoutParams (layout_params_30);
                        layout_aziele_label.setLayoutParams (layout_params_70);
                    }
                    else
                    {
                        tracking_lat_text.setText("Latitude: ");
                        tracking_lon_text.setText("Longitude: ");
                        tracking_azi_text.setText("Azimuth: ");
                        tracking_ele_text.setText("Elevation: ");

                        layout_latlon_text.setLayoutParams (layout_params_50);
                        layout_latlon_label.setLayoutParams (layout_params_50);
                        layout_aziele_text.setLayoutParams (layout_params_50);
                        layout_aziele_label.setLayoutParams (layout_params_50);
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        view_bottom_view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    else {
                        view_bottom_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
    }


    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "Tracking View onPause");

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Tracking View onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TAG, "Tracking View onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Tracking View onDestroy");
    }

    /**
     * Posts the update to the UI thread so callers on other threads can use it; getActivity() is
     * dereferenced directly, so the fragment must be attached when this is called.
     */
    public void doUpdateViewTrackingLabels(final String target_name, final double latitude, final double longitude, final double azimuth, final double elevation)
    {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                _tracking_target_label.setText(target_name);

                // Only a target named exactly "Local" is drawn in rgb(250, 0, 150); every other
                // name is drawn in white.
                if (target_name.contentEquals("Local"))
                    _tracking_target_label.setTextColor(Color.rgb(250, 0, 150));
                else
                    _tracking_target_label.setTextColor(Color.rgb(255, 255, 255));

                _tracking_latitude_label.setText(getLatitudeString(latitude));
                _tracking_longitude_label.setText(getLongitudeString(longitude));
                _tracking_azimuth_label.setText(getAzimuthString(azimuth));
                // Elevation keeps its sign and gets two decimals and a degree sign, e.g. -3.456
                // becomes "-3.46°"; String.format uses the default locale, so the decimal
                // separator follows the device setting.
                _tracking_elevation_label.setText (String.format("%.2f\u00B0", elevation));
            }
        });
    }

    /**
     * Brings the value into [-180, 180] by whole turns, then prints its magnitude with W for
     * negative and E otherwise; e.g. 190 becomes -170 and prints "170.00° W", and 0 prints "0.00°
     * E".
     */
    private static String getLongitudeString (double longitude)
    {
        double lon = longitude;


        while (lon > 180) lon -= 360;
        while (lon < -180) lon += 360;

        String longitude_suffix;

        if (lon < 0) longitude_suffix = "W";
        else longitude_suffix = "E";

        return String.format("%.2f\u00B0 %s", Math.abs(lon), longitude_suffix);
    }

    /**
     * Shifts the value by 180 until it lies in [-90, 90], then prints its magnitude with S for
     * negative and N for zero or positive; e.g. -12.5 prints "12.50° S".
     */
    private static String getLatitudeString (double latitude)
    {
        double lat = latitude;

        while (lat > 90) lat -= 180;
        while (lat < -90) lat += 180;


        String latitude_suffix;

        if (lat < 0) latitude_suffix = "S";
        else latitude_suffix = "N";

        return String.format("%.2f\u00B0 %s", Math.abs(lat), latitude_suffix);
    }


    /**
     * Picks one of eight 45° sectors centred on N, NE, E, SE, S, SW, W and NW; e.g. 100 falls in
     * [67.5, 112.5) and prints "100.00° E". Values below 0 or at or above 360 match no range, keep
     * the default N and are printed unchanged.
     */
    private static String getAzimuthString (double azimuth)
    {
        String azimuth_suffix = "N";

        if (azimuth >= 0 && azimuth < 22.5) azimuth_suffix = "N";
        else if (azimuth >= 22.5 && azimuth < 67.5) azimuth_suffix = "NE";
        else if (azimuth >= 67.5 && azimuth < 112.5) azimuth_suffix = "E";
        else if (azimuth >= 112.5 && azimuth < 157.5) azimuth_suffix = "SE";
        else if (azimuth >= 157.5 && azimuth < 202.5) azimuth_suffix = "S";
        else if (azimuth >= 202.5 && azimuth < 247.5) azimuth_suffix = "SW";
        else if (azimuth >= 247.5 && azimuth < 292.5) azimuth_suffix = "W";
        else if (azimuth >= 292.5 && azimuth < 337.5) azimuth_suffix = "NW";
        else if (azimuth >= 337.5 && azimuth < 360) azimuth_suffix = "N";

        return String.format("%.2f\u00B0 %s", azimuth, azimuth_suffix);

    }
}
