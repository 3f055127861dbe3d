/*
 * Lets the user pick one data product from a 48-hour window that starts at the date passed in the
 * intent, and draws each product's orbit in a GL scene through a native controller. onCreate
 * registers the broadcast receiver and starts a background download of TLE text. When that
 * download finishes, updateProductOrbits starts one index request per day in the window. The
 * receiver gathers product names and counts replies; after the last one it configures the
 * controller, unregisters itself, clears _broadcast_waiting and calls onResume, which then builds
 * one orbit per name on the GL thread. _broadcast_waiting, _receiver_unregistered and
 * _orbits_created choose which branch onResume and onStop take.
 */
package it.mivador.android.esacryosatapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.mivador.android.sam.SceneGLSurfaceView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataProductsActivity extends Activity {
    private static String TAG = "DataProductsActivity";

    private IntentFilter _filter_receiver;
    private BroadcastResponseReceiver _receiver;
    private UtilsActivity _utils_activity;
    /**
     * Set in onCreate from the shared preference; it decides whether the back button returns to
     * CloudActivity or to DataActivity.
     */
    private boolean _cloud_enabled = false;
    /**
     * Written by the background task and read by the receiver after the last index reply. It stays
     * empty when the download fails, and then no TLE is sent to the controller.
     */
    private String _tle_history = "";
    /**
     * Set by onStop when it unregisters the receiver while replies are still pending; onResume
     * then re-registers it and restarts every index request.
     */
    private boolean _receiver_unregistered = false;
    /**
     * Window start, taken from the "picker_date" extra; _datetime_to is always 48 hours later.
     */
    private long _datetime_from = 0;
    private long _datetime_to = 0;
    /**
     * Range of the currently selected product; the next button passes it to
     * DataVisualizationActivity.
     */
    private long _product_datetime_from = 0;
    private long _product_datetime_to = 0;
    /**
     * Stays true from creation until the receiver has counted every index reply, then becomes
     * false for good.
     */
    private boolean _broadcast_waiting = true;
    private boolean _orbits_created = false;
    /**
     * Names gathered from all index replies. It is null until updateProductOrbits runs and is
     * rebuilt by each run; its order sets the product_id used when building orbits.
     */
    private ArrayList<String> _data_products_names = null;
    /**
     * Requests started versus replies received; the receiver finishes only when the two are equal.
     */
    private int _http_request_n = 0;
    private int _http_request_done_n = 0;

    private SceneGLSurfaceView _gl_surface;
    private NativeInterface.AndroidDataProductsInterface _data_products_controller;
    /**
     * Empty means no product is selected yet, and buildOrbitByProductName then takes the first
     * product it accepts.
     */
    private static String _data_product_name = "";
    private ProgressBar _products_progress_bar;
    private TextView _products_text_v;
    private TextView _data_product_name_label;
    private TextView _data_from_label;
    private TextView _data_to_label;

    static {System.loadLibrary("CryosatApp");}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DataProductsActivity creation
        _utils_activity = UtilsActivity.getInstance();

        // Get access info
        Intent access_intent = getIntent();
        if(access_intent != null) {
            // Defaults to 0 when the extra is missing.
            _datetime_from = access_intent.getLongExtra("picker_date", 0);
        }

        // Check if we come from cloud activity
        SharedPreferences sharedPref = getSharedPreferences("esacryosatapp.esa_account", Context.MODE_PRIVATE);
        String from_view = sharedPref.getString("ProductsFrom", "");
        // A missing preference reads as "", which leaves cloud mode off.
        if(from_view.contentEquals("ProductsFromCloud"))
            _cloud_enabled = true;
        else
            _cloud_enabled = false;

        // Get product name info text (range from)
        String datetime_from_str = _utils_activity.getDateTimeStringFromDateTime(_datetime_from, "MMM dd, yyyy, hh:mm:ss aa");

        // Get product name info text (range to)
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(_datetime_from);
        // Window end is start plus 48 hours; for example a start of 0 ms gives an end of
        // 172,800,000 ms.
        currentCalendar.add(Calendar.HOUR_OF_DAY, 48);
        _datetime_to = currentCalendar.getTimeInMillis();
        String datetime_to_str = _utils_activity.getDateTimeStringFromDateTime(_datetime_to, "MMM dd, yyyy, hh:mm:ss aa");

        Log.d(TAG, "Data products date from: " + datetime_from_str);
        Log.d(TAG, "Data products date to: " + datetime_to_str);

        // Broadcast receiver stuff
        _filter_receiver = new IntentFilter(BroadcastResponseReceiver.ACTION_RESP);
        _filter_receiver.addCategory(Intent.CATEGORY_DEFAULT);
        _receiver = new BroadcastResponseReceiver(this);
        // The receiver is registered before any request starts, so the first replies cannot arrive
        // before it is listening.
        registerReceiver(_receiver, _filter_receiver);

        // Inflate the layout
        setContentView(R.layout.activity_data_products);

        // Reading the GLSurface component
        _gl_surface = (SceneGLSurfaceView) findViewById(R.id.data_products_scene_view);

        // Getting the Data Products Controller instance
        Log.d(TAG, "DataProductsSceneController: creating controller");
        _data_products_controller = new NativeInterface.AndroidDataProductsInterface(this);


        // Http TLE file request
        ReadTxtFromHttpTask task_http_tle_request = new ReadTxtFromHttpTask();
        // The TLE download runs first, and the index requests only start from its onPostExecute.
        // This guarantees _tle_history is already set when the last index reply reads it.
        task_http_tle_request.execute("http://ftp.tle-host.example/webiphone/CryosatApp/cryosat2_tle.txt");

        // Orbits progress bar
        _products_progress_bar = (ProgressBar) findViewById(R.id.products_progressBar);
        _products_text_v = (TextView) findViewById(R.id.products_textView);

        // Product name and data range datetime labels
        _data_from_label = (TextView) findViewById(R.id.data_products_from_label);
        _data_from_label.setText(datetime_from_str);
        _data_to_label = (TextView) findViewById(R.id.data_products_to_label);
        _data_to_label.setText(datetime_to_str);

        // 1) Data Products Back Button
        Button data_back_button = (Button) findViewById(R.id.data_products_back_btn);
        data_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);

                if(!_cloud_enabled) {
                    // Go back to Data Activity
                    Log.d(TAG, "Opening Data Activity");
                    Intent data_products_i = new Intent(DataProductsActivity.this, DataActivity.class);
                    // Send access attribute to determine which view has to be shown
                    data_products_i.putExtra("access_fragment_on", false);
                    startActivity(data_products_i);
                    // finish() removes this activity from the back stack, because the system back
                    // key is ignored here.
                    finish();
                }
                else {
                    // Go back to Cloud Activity
                    Log.d(TAG, "Opening Cloud Activity");
                    Intent cloud_i = new Intent(DataProductsActivity.this, CloudActivity.class);
                    startActivity(cloud_i);
                    finish();
                }
            }
        });

        // 2) Data products name label
        _data_product_name_label = (TextView) findViewById(R.id.data_products_name);
        _data_product_name_label.setText("");

        // 3) Previous button
        ImageButton range_prev_btn = (ImageButton) findViewById(R.id.data_products_range_prev_btn);
        // Both range buttons stay disabled until doHideProgressBar runs after the last orbit has
        // been queued.
        range_prev_btn.setEnabled(false);
        range_prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller is called directly on the UI thread here, unlike orbit building,
                // which is queued on the GL thread.
                _data_products_controller.selectDataProductsSceneControllerPreviousDataProducts();
            }
        });

        // 4) Next button
        ImageButton range_next_btn = (ImageButton) findViewById(R.id.data_products_range_next_btn);
        range_next_btn.setEnabled(false);
        range_next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _data_products_controller.selectDataProductsSceneControllerNextDataProducts();
            }
        });

        // 5) Data Products Next Button
        Button data_products_next_btn = (Button) findViewById(R.id.data_products_next_btn);
        // Disabled and shown as selected until the orbits are ready; doHideProgressBar reverses
        // both.
        data_products_next_btn.setEnabled(false);
        data_products_next_btn.setSelected(true);
        data_products_next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);

                // Go to Data Visualization Activity
                Intent data_visualization_i = new Intent(DataProductsActivity.this, DataVisualizationActivity.class);
                // Passes the current selection, which is either the first accepted product or the
                // one last reported through selectedDataProductChanged.
                data_visualization_i.putExtra("product_name", _data_product_name);
                data_visualization_i.putExtra("product_datetime_from", _product_datetime_from);
                data_visualization_i.putExtra("product_datetime_to", _product_datetime_to);
                Log.d(TAG, "-- Intent from=" + _product_datetime_from + " to=" + _product_datetime_to);
                startActivity(data_visualization_i);
            }
        });

        // Done
        Log.i(TAG, "Data Products: onCreate end");
    }

    /**
     * Left empty so the system back key does nothing; leaving goes only through the back button.
     */
    @Override
    public void onBackPressed() { }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sam, menu);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {

        super.onPause();

        Log.i(TAG, "Data Products onPause");
        _gl_surface.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // While replies are pending the GL surface is not resumed, and the scene is only handed to
        // the controller once all replies have arrived.
        if(_broadcast_waiting) {
            // Going to re-register the receiver
            if(_receiver_unregistered) {
                // Flagging activity view refreshing
                _receiver_unregistered = false;

                // Re-registering receiver
                registerReceiver(_receiver, _filter_receiver);
                // The counters restart because a fresh set of requests is started below; replies
                // sent while the receiver was unregistered were never counted.
                _http_request_n = 0;
                _http_request_done_n = 0;
                updateProductOrbits();

                // Enabling control buttons
                Button data_products_next_btn = (Button) findViewById(R.id.data_products_next_btn);
                data_products_next_btn.setEnabled(true);
                data_products_next_btn.setSelected(false);

                Log.i(TAG, "Data Products onResume: receiver registered");
            }
        }
        else {
            // This branch runs after the receiver has finished, including the direct onResume call
            // the receiver makes itself.
            _gl_surface.onResume();

            // Rebuilding the orbits once they have been created
            if(_orbits_created) {
                // Re-adding the selected orbit
                if (_data_products_names.size() > 0) {
                    // Clearing the name lets the first product accepted in this rebuild become the
                    // selection again and reset the labels.
                    _data_product_name = "";
                    // The index is passed as product_id: 0 shows the progress bar, and the last
                    // index hides it.
                    for(int i=0; i<_data_products_names.size(); i++)
                        buildOrbitByProductName(_data_products_names.get(i), i);
                }
            }

            Log.i(TAG, "Data Products onResume ");
        }
    }

    @Override
    protected void onStop() {
        // Unregisters only while replies are pending. After the final reply the receiver has
        // already unregistered itself, and unregistering twice would throw
        // IllegalArgumentException.
        if(_broadcast_waiting) {
            // Unregister receiver
            _receiver_unregistered = true;
            unregisterReceiver(_receiver);

            Log.i(TAG, "Data Products onStop: receiver unregistered");
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Data Products onDestroy");
    }

    // Private methods
    private void updateProductOrbits() {
        // CyroSat2 data ftp index url string
        String data_url_str = String.valueOf(getString(R.string.data_Ftp_url));
        // Each request URL is this base plus yyyyMMdd plus ".idx", giving one index file per
        // calendar day.
        data_url_str = data_url_str + "/Data/Index/";

        long currentDateTime = _datetime_from;
        final SimpleDateFormat format_date = new SimpleDateFormat("yyyyMMdd");

        // Initialize products names array
        _data_products_names = new ArrayList<String>();

        // Creating calendar instance
        Calendar currentCalendar = Calendar.getInstance();

        // Intent for the broadcast intent thread
        Intent broadcast_i = new Intent(this, BroadcastIntentService.class);

        // Cryosat 2 data date range
        while(currentDateTime <= _datetime_to) {
            // Data index file name date
            String dateString = format_date.format(currentDateTime);

            // Data index file url string
            String dateUrlString = data_url_str;
            dateUrlString = dateUrlString.concat(dateString + ".idx");

            // Start broadcast intent service
            broadcast_i.putExtra("url", dateUrlString);
            startService(broadcast_i);

            // Broadcast
            _broadcast_waiting = true;
            // Counts every request sent, so the receiver knows how many replies to wait for.
            _http_request_n++;

            // Setting next date
            currentCalendar.setTimeInMillis(currentDateTime);
            currentCalendar.add(Calendar.HOUR_OF_DAY, 24);
            currentDateTime = currentCalendar.getTimeInMillis();
        }

        // Done
        Log.i(TAG, "DataProducts: Broadcast request data index n = " + _http_request_n);
    }

    private void buildOrbitByProductName(final String product_name, final int product_id) {

        // Finds timestamps such as 8 digits, "T", then 6 digits; a usable name holds exactly two
        // of them, the product's start and its end.
        Pattern p = Pattern.compile("\\d{8}T\\d{6}");
        Matcher m = p.matcher(product_name);

        if(m != null) {
            // Only the first product shows the progress bar; the last one hides it.
            if(product_id == 0) {
                // First time we add a product name
                _products_progress_bar.setVisibility(View.VISIBLE);
                _products_text_v.setVisibility(View.VISIBLE);
            }

            ArrayList<String> time_str_list = new ArrayList<String>();

            while(m.find()) {
                String time_str = m.group();
                time_str_list.add(time_str);
            }

            // Names with fewer or more than two timestamps are skipped without building an orbit.
            if(time_str_list.size() == 2) {
                final long product_dt_from = _utils_activity.getDateTimeMillisFromString(time_str_list.get(0), "yyyyMMdd'T'HHmmss");
                final long product_dt_to = _utils_activity.getDateTimeMillisFromString(time_str_list.get(1), "yyyyMMdd'T'HHmmss");

                // Discarding products which both start and end before the range start
                if (_datetime_from >= product_dt_from && _datetime_from != product_dt_from && product_dt_from < _datetime_to
                        && _datetime_from >= product_dt_to && _datetime_from != product_dt_to && product_dt_to < _datetime_to)
                    return;

                // The first product that passes becomes the selection, and the range labels switch
                // from the window to that product's own range.
                if(_data_product_name.isEmpty()) {
                    // Ugly strings for data range labels
                    String product_range_str_from = _utils_activity.getDateTimeStringFromDateTime(product_dt_from, "MMM dd, yyyy, hh:mm:ss aa");
                    String product_range_str_to = _utils_activity.getDateTimeStringFromDateTime(product_dt_to, "MMM dd, yyyy, hh:mm:ss aa");

                    _data_product_name = product_name;
                    updateProductNameLabel(_data_product_name);
                    _product_datetime_from = product_dt_from;
                    _data_from_label.setText(product_range_str_from);
                    _product_datetime_to = product_dt_to;
                    _data_to_label.setText(product_range_str_to);
                }

                // The controller is fed on the GL thread through queueEvent, so this Runnable runs
                // later, after this method has returned.
                _gl_surface.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Calendar calendar_from = Calendar.getInstance();
                        calendar_from.setTimeInMillis(product_dt_from);
                        Calendar calendar_to = Calendar.getInstance();
                        calendar_to.setTimeInMillis(product_dt_to);

                        // Build orbit
                        _data_products_controller.addDataProductsSceneControllerOrbit(product_name,
                                calendar_from.get(Calendar.YEAR), calendar_from.get(Calendar.MONTH) + 1, calendar_from.get(Calendar.DAY_OF_MONTH), calendar_from.get(Calendar.HOUR_OF_DAY), calendar_from.get(Calendar.MINUTE), calendar_from.get(Calendar.SECOND),
                                calendar_to.get(Calendar.YEAR), calendar_to.get(Calendar.MONTH) + 1, calendar_to.get(Calendar.DAY_OF_MONTH), calendar_to.get(Calendar.HOUR_OF_DAY), calendar_to.get(Calendar.MINUTE), calendar_to.get(Calendar.SECOND));

                        // Hiding time elapsed progress bar when we reached the last product
                        if(product_id == _data_products_names.size()-1)
                            doHideProgressBar();
                    }
                });
            }
        }
    }

    private void doHideProgressBar() {
        // Called from the GL thread, so the view changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _products_progress_bar.setVisibility(View.INVISIBLE);
                _products_text_v.setVisibility(View.INVISIBLE);

                // Enabling control buttons
                Button data_products_next_btn = (Button) findViewById(R.id.data_products_next_btn);
                data_products_next_btn.setEnabled(true);
                data_products_next_btn.setSelected(false);

                // The previous and next range buttons are enabled only when at least one product
                // name exists.
                if(_data_products_names.size() > 0) {
                    // Enabling previous button
                    ImageButton range_prev_btn = (ImageButton) findViewById(R.id.data_products_range_prev_btn);
                    range_prev_btn.setEnabled(true);

                    // Enabling next button
                    ImageButton range_next_btn = (ImageButton) findViewById(R.id.data_products_range_next_btn);
                    range_next_btn.setEnabled(true);
                }
            }
        });
    }

    /**
     * May be called off the UI thread, because all work is posted with runOnUiThread. The month
     * arguments are 1-based and are converted back with -1.
     */
    public void selectedDataProductChanged(final String product_name, final int start_year, final int start_month, final int start_day, final int start_hour, final int start_minute, final int start_second, final int finish_year, final int finish_month, final int finish_day, final int finish_hour, final int finish_minute, final int finish_second) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setting product name
                _data_product_name = product_name;
                updateProductNameLabel(_data_product_name);

                // Start product date from
                Calendar s_calendar = Calendar.getInstance();
                s_calendar.set(start_year, start_month-1, start_day, start_hour, start_minute, start_second);
                _product_datetime_from = s_calendar.getTimeInMillis();
                String product_range_s_str = _utils_activity.getDateTimeStringFromDateTime(s_calendar.getTimeInMillis(), "MMM dd, yyyy, hh:mm:ss aa");
                _data_from_label.setText(product_range_s_str);

                // Finish product date to
                Calendar f_calendar = Calendar.getInstance();
                f_calendar.set(finish_year, finish_month-1, finish_day, finish_hour, finish_minute, finish_second);
                _product_datetime_to = f_calendar.getTimeInMillis();
                String product_range_f_str = _utils_activity.getDateTimeStringFromDateTime(f_calendar.getTimeInMillis(), "MMM dd, yyyy, hh:mm:ss aa");
                _data_to_label.setText(product_range_f_str);
            }
        });
    }

    /**
     * The label drops every "_iOS" from the name, and for user-data names it shows ".nc" in place
     * of ".DBL".
     */
    private void updateProductNameLabel(String data_product_name) {
        // Compute data label
        String product_name_label = data_product_name.replaceAll("_iOS", "");
        if(getHasUserData(product_name_label))
            product_name_label = product_name_label.replace(".DBL", ".nc");

        // Updating data label
        _data_product_name_label.setText(product_name_label);
    }

    /**
     * Checks whether the two characters that end seven characters before the end of the name are
     * "_D". For example, in "ABCDEFG_D001.DBL" (length 16), substring(7, 9) is "_D". Names shorter
     * than 14 characters return false before substring can run.
     */
    private boolean getHasUserData(String product_name) {

        if(product_name.length() < 14)
            return false;

        String product_end = product_name.substring(product_name.length()-9, product_name.length()-7);
        Log.i(TAG, "dp Product  : " + product_name);
        return product_end.equals("_D");
    }

    private class ReadTxtFromHttpTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // Cleared before every read, so a failed download leaves it empty instead of holding
            // older text.
            _tle_history = "";

            if(urls.length == 0)
                return _tle_history;
            else {
                StringBuilder tle_string = new StringBuilder();
                BufferedReader bufferedReader = null;

                try {
                    URL url = new URL(urls[0]);
                    Log.i(TAG, "Http reading CryoSat url: " + url );

                    URLConnection urlConnection = url.openConnection();
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line is rejoined with "\n", so the text ends with a newline.
                        tle_string.append(line + "\n");
                    }
                    bufferedReader.close();

                    _tle_history = tle_string.toString();
                }
                catch (MalformedURLException e) {
                    // On any failure _tle_history stays empty, and the receiver will then skip
                    // setting the TLE.
                    Log.i(TAG, "Result INVALID_URL_CODE");
                }
                catch (Exception e) {
                    Log.i(TAG, "Result ERROR_CODE");
                }
                finally {
                    // A failed read leaves the connection's stream open; closing it again does nothing.
                    try { if (bufferedReader != null) bufferedReader.close(); } catch (Exception e) { }
                }

                return _tle_history;
            }
        }

        @Override
        protected void onPostExecute(String tle_history) {
            Log.i(TAG, "onPostExecute Updating orbits ...");
            // Runs on the UI thread and starts the index requests whether or not the TLE text was
            // read.
            updateProductOrbits();
        }
    }

    /**
     * An inner class, so it reads and changes the activity's fields directly.
     */
    public class BroadcastResponseReceiver extends BroadcastReceiver {
        public static final String ACTION_RESP = "http.intent.action.MESSAGE_PROCESSED";
        private Context data_products_context;

        public BroadcastResponseReceiver(Context context) {
            data_products_context = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // A reply without a "result" extra is treated as an error.
            int result_code = intent.getIntExtra("result", BroadcastIntentService.ERROR_CODE);

            // 0: read, 1: invalid url, 2: error
            if(result_code == BroadcastIntentService.RESULT_CODE) {
                ArrayList<String> data_products_names_list = intent.getStringArrayListExtra("read_lines_l");

                for(int i=0; i < data_products_names_list.size(); i++)
                    _data_products_names.add(data_products_names_list.get(i));

                Log.d(TAG, "onActivityResult: read_URL_CODE - Products n: " + _data_products_names.size());
            }
            else if (result_code == BroadcastIntentService.INVALID_URL_CODE) {
                Log.d(TAG, "onActivityResult: INVALID_URL_CODE");
            }
            else if (result_code == BroadcastIntentService.ERROR_CODE)
                Log.d(TAG, "onActivityResult: CryoSat-2 data range ERROR_CODE");

            // Checking if all http index request are completed
            _http_request_done_n ++;

            Log.d(TAG, "onActivityResult: Check reqDone " + _http_request_done_n + " VS reqTot " + _http_request_n);

            if(_http_request_done_n == _http_request_n) {
                // Sending tle to controller library
                if(!_tle_history.isEmpty())
                    _data_products_controller.setDataProductsSceneControllerTLEHistory(_tle_history);

                // Setting the current scene controller
                _data_products_controller.setCurrentSceneController("DataProducts");

                // Setting scene view
                _data_products_controller.setSceneView(_gl_surface.getSceneView());

                // No products found
                if(_data_products_names.size() == 0) {
                    // Hiding time elapsed progress bar ...
                    _products_progress_bar.setVisibility(View.INVISIBLE);
                    _products_text_v.setVisibility(View.INVISIBLE);

                    _utils_activity.showAlertDialog("", "Unable to request CryoSat-2 data index information!", data_products_context);
                }

                // Broadcast over
                _broadcast_waiting = false;

                // Flagging orbits creation
                _orbits_created = true;

                // Unregistering receiver
                unregisterReceiver(_receiver);

                // Orbits in onResume
                onResume();
            }
        }
    }
}
