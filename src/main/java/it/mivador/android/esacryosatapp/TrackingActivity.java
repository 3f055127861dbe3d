/*
 * Runs the live satellite tracking screen: a native 3D scene surface plus two fragments that share
 * one container and are switched by two buttons. A TLE update result reads the device location and
 * builds the native tracking controller with both scene controllers. Only after that are the
 * visibility and options buttons enabled. The options button opens a settings activity for
 * whichever fragment is showing, and the choices it returns are pushed to the native controller.
 * The controller is a static field shared by every instance of this class, so the null checks
 * below cover calls made before any TLE has been loaded.
 */
package it.mivador.android.esacryosatapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.mivador.android.sam.SceneGLSurfaceView;
import it.mivador.android.sam.utils.GPSTracker;

import java.util.ArrayList;

/****************************************************************************************************************
 *
 * TrackingActivity. This activity allow user to inspect Cryosat satellite in real-time tracking. Two tilings are
 * provided - TrackingView (3D view) and TrackingVisibility (Visibility from a target or ground tracking).
 *
 ****************************************************************************************************************/

public class TrackingActivity extends ActionBarActivity{

    // ID for login Android log messages
    private static final String TAG = "TrackingActivity";
    // Scene view component
    private SceneGLSurfaceView  _gl_surface = null;
    // Tracking controller (3D tracking view)
    protected static NativeInterface.AndroidTrackingInterface _tracking_controller = null;
    // Switch between fragments
    FragmentManager mFragmentManager;
    /**
     * These hold the two fragment instances, created or looked up by tag in onCreate(). The switch
     * buttons attach and detach these exact objects, and the label update methods forward to them.
     */
    TrackingViewFragment _fragment_view;
    TrackingVisibilityFragment _fragment_visibility;

    // Update TLE parameters
    public String _satellite_name = "";
    /**
     * Filled from the TLE result extras in onActivityResult() and passed unchanged to both native
     * scene controllers.
     */
    public String _tle_line_1_string = "";
    public String _tle_line_2_string = "";
    /**
     * Fallback location: it is overwritten only when GPSTracker.canGetLocation() is true, so
     * otherwise these values reach the scene controllers.
     */
    double _gps_latitude = 41.955845;
    double _gps_longitude = 12.546278;
    /**
     * Read from the "Celest_track" extra, which defaults to false when absent.
     */
    public boolean _celest_track = false;
    public boolean _update_tle_done = false;

    // View tracking parameters
    private int _view_request_code = 1;
    /**
     * View options state, sent to TrackingViewOptionsActivity and replaced on a RESULT_OK result.
     * The defaults "Earth" and id 0 match the first entry of the center list built by the options
     * listener.
     */
    private String _view_current_center_obj = "Earth";
    private int _view_current_center_id = 0;
    /**
     * "Satellite" makes setMaskVisibilityFrom() pass true; any other value passes false.
     */
    private String _view_visibility_from = "Satellite";

    // Visibility tracking parameters
    private int _visibility_request_code = 2;
    /**
     * Visibility options state, sent to TrackingVisibilityOptionsActivity. "Local" equals the
     * fallback name from getTargetName(), and the time mode becomes UTC only when it is exactly
     * "UTC".
     */
    private String _visibility_current_target_obj = "Local";
    private int _visibility_current_target_id = 0;
    private String _visibility_time_mode = "Local";


    ////////////////////////////////////////////////////////////////////////////////////
    //                        Main methods                                            //
    ////////////////////////////////////////////////////////////////////////////////////

    /************************************************************************************
     *
     * OnCreate() override (called whenever the Activity is started):
     * - Set content view
     * - Init view components
     *
     ************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before findViewById(), or the scene view and the buttons below
        // would be null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);
        _gl_surface = (SceneGLSurfaceView)findViewById(R.id.tracking_scene_view);

        // Initialize the fragments
        mFragmentManager = getFragmentManager();
        // A re-created activity gets its fragments back from the saved state, so it keeps those.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            _fragment_view = new TrackingViewFragment();
            _fragment_visibility = new TrackingVisibilityFragment();
            // Both fragments go into the same container, with the view fragment added second so it
            // sits on top. Both stay attached until a switch button detaches one of them.
            fragmentTransaction.add(R.id.trackingFragmentForChange, _fragment_visibility, "FRAGMENT_VISIBILITY");
            fragmentTransaction.add(R.id.trackingFragmentForChange, _fragment_view, "FRAGMENT_VIEW");
            // No back stack entry: Back leaves the screen.
            fragmentTransaction.commit();
        } else {
            // The same tags used on add are used here, so the fields point at the restored
            // instances and no duplicate fragments are created.
            _fragment_view = (TrackingViewFragment)mFragmentManager.findFragmentByTag("FRAGMENT_VIEW");
            _fragment_visibility = (TrackingVisibilityFragment)mFragmentManager.findFragmentByTag("FRAGMENT_VISIBILITY");
        }

        // Add a listener to close Activity
        Button home_button = (Button)findViewById(R.id.tracking_home_btn);
        // Selecting the button only gives visual feedback before finish() closes the activity.
        home_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /* Set this button selected only to highlight the action */
                v.setSelected(true);
                finish();
            }
        });

        // Add a listener for options menu
        final Button options_button = (Button)findViewById(R.id.tracking_options_btn);
        // Options stay disabled until onActivityResult() enables them after the TLE result, once
        // the native controller can supply station and target names.
        options_button.setEnabled(false);
        options_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /* Set this button selected only to highlight the action */
                v.setSelected(true);
                // The view fragment is checked first. At startup both fragments are attached, so
                // the view branch is taken until the visibility button detaches the view fragment.
                Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_VIEW");
                if (current_fragment!=null && current_fragment.isVisible()) {
                    Log.d(TAG,"Opt - Current item is: View");
                    Intent tracking_view_opt_i = new Intent(TrackingActivity.this, TrackingViewOptionsActivity.class);
                    // Default elements
                    ArrayList<String> nav_center_list = new ArrayList<String>();
                    // The list starts with two fixed entries and then has one per station. For
                    // example, with 3 stations it holds 5 names: Earth, CryoSat and the three
                    // station names.
                    nav_center_list.add("Earth");
                    nav_center_list.add("CryoSat");
                    // Earth stations elements
                    long number_of_stations = getNumberOfStations();
                    for (long n = 0; n < number_of_stations; n++) {
                        nav_center_list.add( getStationName(n) );
                    }
                    tracking_view_opt_i.putStringArrayListExtra("navigation_center_obj", nav_center_list);
                    // Other parameters
                    tracking_view_opt_i.putExtra("current_visibility_from", _view_visibility_from);
                    tracking_view_opt_i.putExtra("current_center_object", _view_current_center_obj);
                    tracking_view_opt_i.putExtra("current_center_id", _view_current_center_id);
                    // The result comes back to onActivityResult() under _view_request_code.
                    startActivityForResult(tracking_view_opt_i, _view_request_code);
                    return;
                }
                else {
                    current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_VISIBILITY");
                    if (current_fragment!=null && current_fragment.isVisible()) {
                        Log.d(TAG,"Opt - Current item is: Visibility");
                        Intent tracking_visibility_opt_i = new Intent(TrackingActivity.this, TrackingVisibilityOptionsActivity.class);
                        // Visibility target elements
                        long number_of_targets = getNumberOfTargets();
                        // Unlike the center list, there are no fixed entries; every target name
                        // comes from getTargetName().
                        ArrayList<String> target_visi_list = new ArrayList<String>();
                        for (long n = 0; n < number_of_targets; n++) {
                            target_visi_list.add( getTargetName(n) );
                        }
                        tracking_visibility_opt_i.putStringArrayListExtra("target_visibility_obj", target_visi_list);
                        // Other parameters
                        tracking_visibility_opt_i.putExtra("current_time_mode", _visibility_time_mode);
                        tracking_visibility_opt_i.putExtra("current_target_object", _visibility_current_target_obj);
                        tracking_visibility_opt_i.putExtra("current_target_id", _visibility_current_target_id);
                        startActivityForResult(tracking_visibility_opt_i, _visibility_request_code);
                        return;
                    }
                }
            }
        });

        // Add listeners for view and visibility buttons
        final Button view_frag_button = (Button)findViewById(R.id.tracking_view_btn);
        final Button visibility_frag_button = (Button)findViewById(R.id.tracking_visibility_btn);
        // Initial state: the view button is selected, and the visibility button is greyed out and
        // disabled.
        visibility_frag_button.setTextColor(Color.rgb(120,120,120));
        visibility_frag_button.setEnabled(false);
        view_frag_button.setSelected(true);
        visibility_frag_button.setSelected(false);
        // Each switch button swaps the colours and selected state of the pair, then attaches its
        // own fragment and detaches the other in one faded transaction.
        view_frag_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                view_frag_button.setTextColor(Color.rgb(250,250,250));
                visibility_frag_button.setTextColor(Color.rgb(120,120,120));
                view_frag_button.setSelected(true);
                visibility_frag_button.setSelected(false);
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.attach(_fragment_view);
                fragmentTransaction.detach(_fragment_visibility);
                fragmentTransaction.commit();
                // Set the native scene controller active (not available until the TLE is loaded)
                if (_tracking_controller != null) {
                    _tracking_controller.setCurrentSceneController("Tracking");
                }
            }
        });
        // This button is enabled only after initTrackingViewSceneController() has run in
        // onActivityResult().
        visibility_frag_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                visibility_frag_button.setTextColor(Color.rgb(250,250,250));
                view_frag_button.setTextColor(Color.rgb(120,120,120));
                visibility_frag_button.setSelected(true);
                view_frag_button.setSelected(false);
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.attach(_fragment_visibility);
                fragmentTransaction.detach(_fragment_view);
                fragmentTransaction.commit();
                // Set the native scene controller active
                _tracking_controller.setCurrentSceneController("TrackingVisibility");
            }
        });

        Log.i(TAG, "Tracking: onCreate end");
    }


    /************************************************************************************
     *
     * onCreateOptionsMenu() keeps the default options menu
     *
     ************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }


    /************************************************************************************
     *
     * onOptionsItemSelected() handle menu item selected
     *
     ************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.i(TAG, "Tracking: onOptionsItemSelected");
        boolean result = false;
        // The Up button navigates to the parent activity through NavUtils and returns true to
        // consume the event. Every other item goes to the base class.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    /************************************************************************************
     *
     * onSaveInstanceState() override
     *
     ************************************************************************************/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the base state is saved. That state includes the fragments, which onCreate() then
        // finds by tag.
        super.onSaveInstanceState(outState);
        Log.d(TAG,"On state saved");
    }


    /************************************************************************************
     *
     * onPause() override: suspend current activity.
     *
     ************************************************************************************/
    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG,"Tracking onPause");
        // The scene surface is paused and resumed together with the activity.
        _gl_surface.onPause();
    }


    /************************************************************************************
     *
     * onResume() override: resume current activity.
     *
     ************************************************************************************/
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(TAG,"Tracking onResume");
        // Button options unselected
        final Button options_button = (Button)findViewById(R.id.tracking_options_btn);
        // This clears the highlight that the options click set, so it shows only while the options
        // activity is open.
        options_button.setSelected(false);
        _gl_surface.onResume();
    }


    /************************************************************************************
     *
     * onDestroy () override: destroy activity.
     *
     ************************************************************************************/
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG,"Tracking onDestroy");
    }


    /************************************************************************************
     *
     * onActivityResult() callback to get the result from the called activities.
     *
     * The following code is returned:
     * 0 -> Ok
     * 1 -> invalid URL code
     * 2 -> error code
     *
     ************************************************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"Tracking onActivityResult");
        // The TLE result is handled only while the view fragment is visible. The options request
        // codes below are checked whatever fragment is showing.
        Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_VIEW");
        if (current_fragment!=null && current_fragment.isVisible()) {
            TrackingViewFragment tracking_view_frag = (TrackingViewFragment)current_fragment;
            final Button visibility_frag_button = (Button)findViewById(R.id.tracking_visibility_btn);
            final Button options_button = (Button)findViewById(R.id.tracking_options_btn);
            // The request code constant is read from the view fragment instance.
            if (requestCode == tracking_view_frag.UPDATE_TLE_REQUEST_CODE) {
                switch(resultCode)
                {
                    case UpdateTLEIntentService.ERROR_CODE:
                        Log.d(TAG,"onActivityResult : ERROR_CODE");
                        // Same as code 0, with the built-in TLE extras.
                    case UpdateTLEIntentService.RESULT_CODE:
                    {
                        // The location is read before the controller is built, so both scene
                        // controllers get it. When no location is available, the settings alert is
                        // shown and the previous coordinates are used.
                        GPSTracker gps = new GPSTracker(this);
                        gps.setAlertMessage("Turn On Location Services to Allow \"ESA cryosat\" to Determine your Location.");
                        if (gps.canGetLocation())
                        {
                            _gps_latitude = gps.getLatitude();
                            _gps_longitude = gps.getLongitude();
                        }
                        else
                        {
                            // can't get location
                            // GPS or Network is not enabled
                            // Ask user to enable GPS/network in settings
                            gps.showSettingsAlert();
                            Log.d(TAG,"Location not loaded: GPS or Network is not enabled.");
                        }
                        // Extract result from url pasring activity
                        _satellite_name = data.getStringExtra("satellite_name");
                        _tle_line_1_string = data.getStringExtra("TLE_line_1");
                        _tle_line_2_string = data.getStringExtra("TLE_line_2");
                        _celest_track = data.getBooleanExtra("Celest_track", false);
                        // The controller is built first, and only then are the buttons enabled.
                        // This way the options and visibility listeners find a non-null
                        // controller.
                        initTrackingViewSceneController();
                        visibility_frag_button.setEnabled(true);
                        options_button.setEnabled(true);
                    }
                    break;
                    // Only a log entry is written here: the buttons stay disabled and the TLE wait
                    // indicator stays visible, because only initTrackingViewSceneController()
                    // hides it.
                    case UpdateTLEIntentService.INVALID_URL_CODE:
                    {
                        Log.d(TAG,"onActivityResult : INVALID_URL_CODE");
                    }
                    break;
                }
            }
        }
        // Only RESULT_OK applies the choices; a cancelled options activity leaves the previous
        // fields unchanged.
        if (requestCode == _view_request_code && resultCode == RESULT_OK) {
            // Retrieve info from old activity
            _view_visibility_from = data.getStringExtra("visibility_from");
            _view_current_center_obj = data.getStringExtra("center_object");
            // A missing "center_id" extra resets the id to 0, while a missing "target_id" below
            // keeps the previous id.
            _view_current_center_id = data.getIntExtra("center_id", 0);
            Log.d(TAG,"Set center : "+_view_current_center_obj);
            // Setting the current label and mask for navigation
            setNavigationCenter(_view_current_center_obj, _view_current_center_id);
            setMaskVisibilityFrom(_view_visibility_from);
        }
        else if (requestCode == _visibility_request_code && resultCode == RESULT_OK) {
            // Retrieve info from old activity
            _visibility_time_mode = data.getStringExtra("utc_mode");
            _visibility_current_target_obj = data.getStringExtra("target_object");
            _visibility_current_target_id = data.getIntExtra("target_id", _visibility_current_target_id);
            Log.d(TAG,"Set target : "+_visibility_current_target_obj);
            // Setting the current label and mask for visibility
            setTargetVisibilityFrom(_visibility_current_target_obj);
            setTimeMode(_visibility_time_mode);
            Log.d(TAG,"View VISI mode : "+_visibility_time_mode);
        }
    }


    // Init tracking view scene controller
    public void initTrackingViewSceneController() {
        Log.d(TAG,"initTrackingViewSceneController.");
        // Each call builds a new controller and replaces the shared static one, so a second TLE
        // result starts from fresh native state.
        _tracking_controller = new NativeInterface.AndroidTrackingInterface(this);
        _tracking_controller.initTrackingSceneController(_satellite_name,
                                                         _tle_line_1_string,
                                                         _tle_line_2_string,
                                                         _celest_track,
                                                         _gps_latitude,
                                                         _gps_longitude);
        // Both scene controllers receive identical inputs, so the 3D view and the visibility view
        // describe the same satellite from the same location.
        _tracking_controller.initTrackingVisibilitySceneController(_satellite_name,
                                                                   _tle_line_1_string,
                                                                   _tle_line_2_string,
                                                                   _celest_track,
                                                                   _gps_latitude,
                                                                   _gps_longitude);
        // Set the current active controller
        _tracking_controller.setCurrentSceneController("Tracking");
        // The scene view is bound to the controller before the surface is resumed, and "Tracking"
        // above is the same name the view button uses.
        _tracking_controller.setSceneView(_gl_surface.getSceneView());
        _gl_surface.onResume();
        // Hide wait indicator
        ProgressBar tle_progress_bar = (ProgressBar)findViewById(R.id.updateTLE_progressBar);
        tle_progress_bar.setVisibility(View.INVISIBLE);
        TextView update_v = (TextView)findViewById(R.id.updateTLE_textView);
        update_v.setVisibility(View.INVISIBLE);
    }


    /**
     * This returns the shared static controller, which is null until the first TLE result has been
     * handled.
     */
    NativeInterface.AndroidTrackingInterface getTrackingSceneController() {
        return _tracking_controller;
    }


    ////////////////////////////////////////////////////////////////////////////////////
    //                    Parameters communication with UI                            //
    ////////////////////////////////////////////////////////////////////////////////////
    // Update Tracking view labels
    public void updateViewTrackingLabels(String target_name, double latitude, double longitude, double azimuth, double elevation) {
        // Forwards to the view fragment instance set in onCreate(), whether or not it is
        // attached.
        _fragment_view.doUpdateViewTrackingLabels(target_name, latitude, longitude, azimuth, elevation);
    }


    // Update Tracking visibility labels
    public void updateVisibilityTrackingLabels(double aos_time, double los_time, int duration_min, int duration_sec) {
        // Forwards to the visibility fragment instance set in onCreate(), whether or not it is
        // attached.
        _fragment_visibility.doUpdateVisibilityTrackingLabels(aos_time, los_time, duration_min, duration_sec);
    }


    // Tracking view number of stations
    public long getNumberOfStations() {
        // Without a controller the count is 2 and getStationName() returns "Earth". The options
        // list would then read Earth, CryoSat, Earth, Earth.
        return _tracking_controller == null ? 2 : _tracking_controller.getTrackingSceneControllerNumberOfStations();
    }


    // Tracking view station name
    public String getStationName(long station_id) {
        // The station index runs from 0 to getNumberOfStations() minus 1, as in the options
        // listener loop.
        return _tracking_controller == null ? "Earth" : _tracking_controller.getTrackingSceneControllerStationName(station_id);
    }


    // Set the center for navigation
    public void setNavigationCenter(String current_center_obj, int current_center_id ) {
        // The center name and its list id are passed together to the native controller.
        if ( _tracking_controller!=null ) {
            _tracking_controller.setTrackingSceneControllerNavigationCenter(current_center_obj, current_center_id);
        }
    }


    // Set the visibility mask origin (satellite or not)
    public void setMaskVisibilityFrom(String mask_visibility ) {
        if ( _tracking_controller!=null ) {
            // contentEquals is an exact, case-sensitive match, so "Satellite" gives true while
            // "satellite" or "Earth" give false.
            if( mask_visibility.contentEquals("Satellite") ) {
                _tracking_controller.setTrackingSceneControllerMaskVisibilityFrom(true);
            }
            else
            {
                _tracking_controller.setTrackingSceneControllerMaskVisibilityFrom(false);
            }
        }
    }


    // Tracking visibility number of targets
    public long getNumberOfTargets() {
        // Without a controller the count is 2, and each name comes from getTargetName() as
        // "Local".
        return _tracking_controller == null ? 2 : _tracking_controller.getTrackingVisibilitySceneControllerNumberOfTargets();
    }


    // Tracking visibility labels
    public String getTargetName(long target_id) {
        // The target index runs from 0 to getNumberOfTargets() minus 1.
        return _tracking_controller == null ? "Local" : _tracking_controller.getTrackingVisibilitySceneControllerTargetName(target_id);
    }


    // Set the target for visibility
    public void setTargetVisibilityFrom(String current_target) {
        if ( _tracking_controller!=null ) {
            // The target is passed by name only; the target id stays on the Java side.
            _tracking_controller.setTrackingVisibilitySceneControllerVisibilityFromTarget(current_target);
        }
    }


    // Set time mode (Local or UTC)
    public void setTimeMode(String time_mode) {
        if ( _tracking_controller!=null ) {
            // Only the exact string "UTC" gives true. "Local", the default, or any other value
            // gives false.
            boolean utc_mode = false;
            if( time_mode.contentEquals("UTC") ) {
                utc_mode = true;
            }
            _tracking_controller.setTrackingVisibilitySceneControllerUTCMode(utc_mode);
        }
    }

}
