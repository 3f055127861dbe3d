/*
 * Shows a GL scene in which the user sizes a geographic area and then views the orbits of data
 * products over it, and sends a batch download request for the selected products to a cloud server
 * over a socket. onCreate starts a background download of TLE text, and only when it finishes does
 * updateProductOrbits send one index request per day to an intent service.
 * BroadcastResponseReceiver gathers the product names from the replies and counts them. When the
 * count matches the number of requests, it sets up the native scene controller, stops waiting and
 * calls onResume. The orbits and download buttons then switch between area selection, with the
 * seekbar enabled, and orbit display, which is built product by product on the GL thread.
 */
package it.mivador.android.esacryosatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudMultiAreaSelectionActivity extends Activity implements SocketTaskResponse {
	
	//------------------------------------------------------------------------------------------------	
	private static String TAG = "CloudMultiAreaSelectionActivity";	
	//-- native interface for controlling map events
  	private NativeInterface.AndroidCloudAreaSelectionInterface _cloud_area_selection;

  	//-- user map interaction 
  	private float _area_zoom_value;

  	/**
  	 * Account UUID read from preferences; embedded in every download message sent by
  	 * showDownloadAlert.
  	 */
  	private String _str_UUID = "";
  	/**
  	 * Whole TLE text from the background download, one line per source line; stays empty if the
  	 * download failed, and then it is not passed to the native controller.
  	 */
  	private String _tle_history = "";
	/**
	 * Set by onStop while index replies are still pending, so onResume knows to re-register the
	 * receiver and reissue the requests.
	 */
	private boolean _receiver_unregistered = false;
  	private long _datetime_from;
  	private long _datetime_to; 

  	/**
  	 * Static and shared with other users of the SocketClient singleton; reassigned on each
  	 * onResume and before each write.
  	 */
  	private static SocketClient _socket_client_cloud = null; // connection with the cloud

  	private UtilsActivity _utils_activity;
  	/**
  	 * True while orbits are displayed, false while the user is sizing the geographic area.
  	 */
  	private boolean _show;
  	
  	/**
  	 * True until the last index reply has been handled; while true, onResume does not resume the
  	 * GL surface.
  	 */
  	private boolean _broadcast_waiting = true;
	/**
	 * Set when the download button had to display orbits first, so doHideProgressBar opens the
	 * download dialog once they are built.
	 */
	private boolean _updating_orbits = false;
  	/**
  	 * Replaced by a new empty list on every updateProductOrbits call, then filled by the receiver
  	 * from each successful index reply.
  	 */
  	private ArrayList<String> _cloud_products_names = null;
  	
  	/**
  	 * Number of index requests issued and number of replies handled; the receiver finishes setup
  	 * only when the two are equal.
  	 */
  	private int _http_request_n = 0;
  	private int _http_request_done_n = 0;
  	
  	//-- Shared Preferences saves user's config between different sessions 
	SharedPreferences _shared_preferences;	
    
	//-- broadcastReceiver intent
	private IntentFilter _filter_receiver;
	private BroadcastResponseReceiver _receiver;
	
	/**
	 * Name of the first product kept by buildOrbitByProductName during the current orbit rebuild;
	 * reset to empty before each rebuild.
	 */
	private static String _data_product_name = ""; 

	//-- JNI interface
	static { System.loadLibrary("CryosatApp"); }
	
	//-- gl_surface visualization
	private SceneGLSurfaceView _gl_surface;

	//-- app main layout view objects
	private TextView _latitude_textv;
	private TextView _longitude_textv;
	private SeekBar _area_zoom_seekbar;
	private ProgressBar _area_selection_progress_bar;
	private TextView _area_selection_text_v;
	private Button _area_selection_orbits_button;
	private Button _area_selection_download_button;
	//------------------------------------------------------------------------------------------------
	
	
	
	//------------------------------------------------------------------------------------------------
 	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 	    
        // Getting the global instance
        _utils_activity = UtilsActivity.getInstance();
 	    
 	    //-- get the preferences
    	_shared_preferences = getSharedPreferences("esacryosatapp.esa_account", Context.MODE_PRIVATE);	
        _str_UUID = _shared_preferences.getString("UUID_cloud","");
    	
        // Initial area radius in percent, also used as the seekbar's starting progress.
        _area_zoom_value = 50.0f;
    	_show = false;
    	
 	    //-- get input info from calling acitivity
		Intent i = getIntent();
		if (i != null)
		{
			// A missing extra yields 0, which the 48-hour rule below turns into a range starting
			// at the epoch.
			_datetime_from = i.getLongExtra("from_picker_date",0);
			_datetime_to = i.getLongExtra("to_picker_date",0);
		}

		
		// NOTE: for the specific implementation of functionalities listed "only" on the CloudMultiAreaSelection we consider the datetime_to = datetime_from + 48 hours
		Calendar calendar_from = Calendar.getInstance();
 	    calendar_from.setTimeInMillis(_datetime_from);
 	    calendar_from.add(Calendar.HOUR_OF_DAY, 48);
 	    // The to-date extra read above is replaced here; for example a from-date at midnight of
 	    // one day gives a to-date at midnight two days later, so updateProductOrbits issues three
 	    // daily requests.
 	    _datetime_to = calendar_from.getTimeInMillis();

		//-- activity filter for broadcast receiver 
		_filter_receiver = new IntentFilter(BroadcastResponseReceiver.ACTION_RESP);
        _filter_receiver.addCategory(Intent.CATEGORY_DEFAULT);
        _receiver = new BroadcastResponseReceiver(CloudMultiAreaSelectionActivity.this);
        // Registered before any request can start, so no index reply is lost; onStop and the
        // receiver itself unregister it.
        registerReceiver(_receiver, _filter_receiver);

        //-- set the content layout
 	    setContentView(R.layout.activity_cloud_multi_area_selection);
 	    
 	    //-- get/set the gl_surface for visualizing the scene 
 	    _gl_surface = (SceneGLSurfaceView) findViewById(R.id.cloud_area_selection_scene_view);
 		
        //-- set the ongoing scene controller
 		Log.d(TAG, "CloudAreaSelectionSceneController: creating controller");
 		_cloud_area_selection = new NativeInterface.AndroidCloudAreaSelectionInterface(CloudMultiAreaSelectionActivity.this);
 		
 		//-- setup main layout objects
 		_latitude_textv = (TextView) findViewById(R.id.area_selection_latitude_textv);
 		_longitude_textv = (TextView) findViewById(R.id.area_selection_longitude_textv);
 		
 		//-- setup the area zoom seek bar
 		_area_zoom_seekbar = (SeekBar) findViewById(R.id.area_zoom_seekBar);
 		// The seekbar stays disabled until the receiver has handled the last index reply.
 		_area_zoom_seekbar.setProgress((int)_area_zoom_value);
 		_area_zoom_seekbar.setEnabled(false);
 		_area_zoom_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
 			@Override public void onStopTrackingTouch(SeekBar seekbar)
 	    	{
 				// Pushes the final radius on release, in addition to the live updates from
 				// onProgressChanged.
 				_cloud_area_selection.setCloudAreaSelectionAreaRadiusInPercentage(_area_zoom_value);
 	    	}

 			@Override public void onStartTrackingTouch(SeekBar seekbar) { }

 			@Override public void onProgressChanged(SeekBar seekbar, int progress, boolean user_triggered)
 			{
 				// The radius is sent to the native controller as a percentage on every change,
 				// including programmatic ones.
 				_area_zoom_value = progress;
 				_cloud_area_selection.setCloudAreaSelectionAreaRadiusInPercentage(_area_zoom_value);
 			}
 	    });
 		
 		//--------- Start the Async HTTP Reading
 		ReadTxtFromHttpTask returnTLEHistory = new ReadTxtFromHttpTask();
 		// Product index requests start only in this task's onPostExecute, so the TLE text is in
 		// place, or known to be empty, before any receiver reply can finish setup.
 		returnTLEHistory.execute("http://files.example/webiphone/CryosatApp/cryosat2_tle.txt");
 		//---------
 		
 		//-- set the progressbar for data loading
 		_area_selection_progress_bar = (ProgressBar) findViewById(R.id.cloud_area_selection_progressBar);
 		_area_selection_text_v = (TextView) findViewById(R.id.cloud_area_selection_textView);
 		_area_selection_progress_bar.setVisibility(View.INVISIBLE);
 		_area_selection_text_v.setVisibility(View.INVISIBLE);
 		
 		_area_selection_orbits_button = (Button) findViewById(R.id.cloud_area_sel_orbits_button);
 		_area_selection_download_button = (Button) findViewById(R.id.cloud_area_sel_download_button);
 		
 		_area_selection_orbits_button.setOnClickListener(new View.OnClickListener()
			{
			 	@Override public void onClick(View v) {	
			 		
			 		// Toggling is ignored until at least one product name has arrived, since
			 		// showing orbits iterates that list.
			 		if(_cloud_products_names != null && _cloud_products_names.size()!=0)
			 		{
			 			_show = !_show;
			 			updateShowHideOrbits();
			 		}
			 	}
			});

		_area_selection_download_button.setOnClickListener(new View.OnClickListener()
			{
			 	@Override public void onClick(View v) {	
			 		
			 		if(_cloud_products_names != null && _cloud_products_names.size()!=0)
			 		{	
					 	// With orbits hidden, the first press shows them and defers the dialog to
					 	// doHideProgressBar; with orbits shown, the dialog opens at once.
					 	if(!_show)
					 	{
					 		_show = !_show;
					 		_updating_orbits = true;
					 		updateShowHideOrbits();
					 	}
					 	else
					 	{
					 	
						 	//-- display the download alert
						 	int prod_count = _cloud_area_selection.getcloudAreaSelectionSelectedProductNamesCount();
						 	// The size estimate is 8.9 MB per selected product; for example 3
						 	// products gives "26.70Mb".
						 	String dialog_message = "Number of products: " + prod_count + "\n" + "Memory stimated: " + String.format("%.2fMb", (prod_count*8.9));
						 	showDownloadAlert(dialog_message);
					 	}
			 		}
			 	}
			});
 		
        //-- setup back-btn function
        Button data_back_button = (Button) findViewById(R.id.cloud_area_selection_back_btn);
        data_back_button.setOnClickListener(new View.OnClickListener()
			{
			 	@Override public void onClick(View v) {	 
			 		v.setSelected(true);
			 		CloudMultiAreaSelectionActivity.this.finish();
			 	}
			});
        
        Log.i(TAG, "Data Products: onCreate end");
    }
 	//------------------------------------------------------------------------------------------------


	
	//------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sam, menu);
        return true;
    }
    //------------------------------------------------------------------------------------------------

	//------------------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig); 
    }
    //------------------------------------------------------------------------------------------------

    
    
	//------------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
    	super.onPause();
    	Log.i(TAG, "Data Products onPause");
		// The socket is opened in onResume, which runs before any onPause, so the static client is
		// set by then.
		_socket_client_cloud.closeSocket();

    	_gl_surface.onPause();
    }
    //------------------------------------------------------------------------------------------------

    
    
	//------------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
    	// The socket is reconnected on every resume, including the call that the receiver makes
    	// after the last reply.
    	super.onResume();
    	//-- init socket connection
		cloudInitNetworkCommunication();
		if (_broadcast_waiting == true)
		{
			// Only after onStop unregistered the receiver mid-load; counters are reset because the
			// earlier replies were lost and updateProductOrbits rebuilds the product list from
			// scratch.
			if (_receiver_unregistered == true)
			{
				_receiver_unregistered = false;
				registerReceiver(_receiver, _filter_receiver);
				_http_request_n = 0;
				_http_request_done_n = 0;
				updateProductOrbits();
				Log.i(TAG, "Data Products onResume: receiver registered");
			}
		} else {
	    	// The GL surface resumes only once all index replies are in, because the scene view is
	    	// attached only at that point.
	    	_gl_surface.onResume();
	    	Log.i(TAG, "Data Products onResume ");
		}
    }
    //------------------------------------------------------------------------------------------------

    
    
	//------------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
		// After the last reply the receiver unregisters itself, so unregistering again here would
		// throw IllegalArgumentException; hence the check on the waiting flag.
		if (_broadcast_waiting == true)
		{
			_receiver_unregistered = true;
			unregisterReceiver(_receiver);
			// Outside onReceive there is no broadcast to abort, and the call would throw.
			if (_receiver.getPendingResult() != null) _receiver.abortBroadcast();
			Log.i(TAG, "Data Products onStop: receiver unregistered");
		}

    	super.onStop();
    }
    //------------------------------------------------------------------------------------------------

    
    
	//------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	Log.i(TAG, "Data Products onDestroy");

    }
    //------------------------------------------------------------------------------------------------
 	

    
	//------------------------------------------------------------------------------------------------
	private void cloudInitNetworkCommunication()
	{
		Log.d(TAG,"cloudInitNetworkCommunication");

        // Uses the process-wide SocketClient instance, so onPause closing it affects any other
        // holder of the same instance.
        _socket_client_cloud = SocketClient.getInstance();
		_socket_client_cloud.connect(UtilsActivity.CLOUD_SERVER_IP, UtilsActivity.CLOUD_SERVER_PORT);

	}
	//------------------------------------------------------------------------------------------------


    
	//------------------------------------------------------------------------------------------------
	private void updateShowHideOrbits()
	{
		Log.i(TAG, "updateShowHideOrbits ...");
		
		// Button text follows _show: "Select" while orbits are shown, "Orbits" while the area is
		// editable.
		updateOrbitsButton();

		// Existing orbits are cleared on every toggle, so showing them again rebuilds every orbit
		// from the current product list.
		_cloud_area_selection.clearCloudAreaSelectionOrbitsModel();
		_cloud_area_selection.showCloudAreaSelectionGeoAreaModel(_show);
		
		if (_show)
		{
			_area_zoom_seekbar.setEnabled(false);
			
			// Cleared so buildOrbitByProductName records the first kept product of this rebuild.
			_data_product_name = "";
			//-- update product orbits
			for (int product_index = 0; product_index < _cloud_products_names.size(); product_index++)
			{
				String product_name = _cloud_products_names.get(product_index);
				buildOrbitByProductName(product_name, product_index);
			}
		}
		else
		{
			// The seekbar is enabled before the labels are refreshed, because
			// updateGeoAreaLatLonLabels writes only while the seekbar is enabled.
			_area_zoom_seekbar.setEnabled(true);
			
			float area_latitude = _cloud_area_selection.getCloudAreaSelectionGeoAreaLatitude();
			float area_longitude = _cloud_area_selection.getCloudAreaSelectionGeoAreaLongitude();
			updateGeoAreaLatLonLabels(area_latitude, area_longitude);
		}
	}
	//------------------------------------------------------------------------------------------------

	
	
	//------------------------------------------------------------------------------------------------
	private void updateOrbitsButton()
	{
		if (_show)
		{
			_area_selection_orbits_button.setText("Select");
		} else {
			_area_selection_orbits_button.setText("Orbits");
		}
	}
	//------------------------------------------------------------------------------------------------
	
	
	
	//------------------------------------------------------------------------------------------------
	private void updateProductOrbits() 
	{
		String url_idx_string, data_index_string;
		// Index files live under the data URL resource as "/Data/Index/<yyyyMMdd>.idx", one per
		// day.
		String url_string = this.getString(R.string.data_Ftp_url) + "/Data/Index/";
		long datetime_current = _datetime_from;
		// Formats in the device's default time zone, so the day names depend on it.
		SimpleDateFormat date_f = new SimpleDateFormat("yyyyMMdd");
		_cloud_products_names = new ArrayList<String>();
		
 		Calendar current_cal = Calendar.getInstance();
		
	 	Intent intent = new Intent(this, BroadcastIntentService.class);
	    
		// Inclusive bound: with a 48-hour range it yields three days, or one request more than the
		// number of whole days.
		while (datetime_current <= _datetime_to) 
		{ 
			//-- get the idx file by URL to retrieve data products in a specific time intervall
			data_index_string = date_f.format(datetime_current);
			url_idx_string = url_string.concat(data_index_string + ".idx");
	
			intent.putExtra("url", url_idx_string);
		    startService(intent);
			// Each request marks the activity as waiting and bumps the count the receiver compares
			// its replies against.
			_broadcast_waiting = true;
			Log.i(TAG, "CloudMultiAreaSelection: Broadcast request data index " + _http_request_n + " started");
		    _http_request_n++;
		    
	        // Steps 24 hours with Calendar from the current value rather than adding a fixed
	        // millisecond count.
	        current_cal.setTimeInMillis(datetime_current);
		    current_cal.add(Calendar.HOUR_OF_DAY, 24);
		    datetime_current = current_cal.getTimeInMillis();
		}
		Log.i(TAG, "CloudMultiAreaSelection: Broadcast request data index n = " + _http_request_n);
	}
    //------------------------------------------------------------------------------------------------


	
	//------------------------------------------------------------------------------------------------
	private boolean isBaselineD(String product_name)
	{
		// Looks at the two characters that start 9 from the end; for example a name ending
		// "_D001.DBL" has "_D" there and returns true.
		boolean is_baseline_d = false;

		// Names shorter than 9 characters are never treated as baseline D.
		if (product_name.length() >= 9) 
		{
			String sub = product_name.substring(product_name.length()-9, product_name.length()-7);
			if (sub.equals("_D")) is_baseline_d = true;
		}
		return is_baseline_d;
	}
	//------------------------------------------------------------------------------------------------
	
	            
                        
	//------------------------------------------------------------------------------------------------
	private void buildOrbitByProductName(final String product_name, final int product_id)
	{
		// Finds timestamps of the form 8 digits, "T", 6 digits; a product keeps its orbit only
		// when exactly two are found, taken as start then end.
		Pattern p = Pattern.compile("\\d{8}T\\d{6}");
		Matcher m = p.matcher(product_name);
		
		if (m != null)
		{
			// The progress indicator is shown when the first list entry is processed and hidden by
			// a task queued for the last one.
			if (product_id == 0)
			{
				//-- show the progressbar for the first product
				_area_selection_progress_bar.setVisibility(View.VISIBLE);
				_area_selection_text_v.setVisibility(View.VISIBLE);
			
			}
			
			ArrayList<String> time_stamps = new ArrayList<String>(); 
			while (m.find())
			{
				String match = m.group();
				time_stamps.add(match);
			}
			if (time_stamps.size() == 2)
			{
				final long product_dt_from = _utils_activity.getDateTimeMillisFromString(time_stamps.get(0), "yyyyMMdd'T'HHmmss");
				final long product_dt_to = _utils_activity.getDateTimeMillisFromString(time_stamps.get(1), "yyyyMMdd'T'HHmmss");
				
				//-- skip only products whose start and end both fall before the requested interval
				if (_datetime_from < product_dt_from || _datetime_from == product_dt_from || product_dt_from >= _datetime_to
						|| _datetime_from < product_dt_to || _datetime_from == product_dt_to || product_dt_to >= _datetime_to)
				{
					// For example, with a range from day 1 to day 3, a product running from day 0
					// 23:00 to day 1 01:00 is kept because its end is not before the range start.
					if (_data_product_name.isEmpty()) _data_product_name = product_name;
					
					_gl_surface.queueEvent(new Runnable()
					{
						@Override
						public void run()
						{
							// Times reach the native side as seconds in float form, converted from
							// milliseconds by the 0.001 factor; the call runs on the GL thread
							// through queueEvent.
							_cloud_area_selection.addCloudAreaSelectionProduct(product_name, product_dt_from*0.001f, product_dt_to*0.001f);
						}
					});
				}
			}
			// The progress bar is hidden by a task queued for the last list index, whether or not
			// that product was kept. Products are queued in index order, so all earlier ones have
			// been added by then.
			if (product_id == _cloud_products_names.size()-1)
			{
				_gl_surface.queueEvent(new Runnable()
				{
					@Override
					public void run()
					{
						//-- hide the progressbar
						doHideProgressBar();
					}
				});
			}
		}
	}
    //------------------------------------------------------------------------------------------------
            
                           
	//------------------------------------------------------------------------------------------------
	private void doHideProgressBar()
	{
		// Called from a task on the GL thread, so view changes are posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				//-- hide the progressbar
				_area_selection_progress_bar.setVisibility(View.INVISIBLE);
				_area_selection_text_v.setVisibility(View.INVISIBLE);
				
				//-- display the download alert if the orbits were shown from the download button
				if (_updating_orbits)
				{
					_updating_orbits = false;
				 	int prod_count = _cloud_area_selection.getcloudAreaSelectionSelectedProductNamesCount();
				 	String dialog_message = "Number of products: " + prod_count + "\n" + "Memory stimated: " + String.format("%.2fMb", (prod_count*8.9));
				 	showDownloadAlert(dialog_message);
					
				}
			}
		});
	}
	//------------------------------------------------------------------------------------------------
		
                              
        
	//------------------------------------------------------------------------------------------------
	public void updateGeoAreaLatLonLabels(final float latitude, final float longitude) 
	{		
		// Skipped while the seekbar is disabled, that is during loading and while orbits are
		// shown, so the labels keep the last selected area.
		if (_area_zoom_seekbar.isEnabled())
		{
			runOnUiThread(new Runnable()
		    {
				@Override
				public void run()
				{
					// Zero counts as north and east; for example latitude -12.5 and longitude
					// 45.25 become "12.50° S" and "45.25° E".
					String latitude_suffix = "N";
				    if (latitude < 0)
				    {
				    	latitude_suffix = "S";
				    }
				    String longitude_suffix = "E";
				    if (longitude < 0)
				    {
				    	longitude_suffix = "W";
				    }
				    
				    String lat = String.format("%.2f\u00B0 %s", Math.abs(latitude), latitude_suffix);
				    String lon = String.format("%.2f\u00B0 %s", Math.abs(longitude), longitude_suffix);
	
				    _latitude_textv.setText(lat);
				    _longitude_textv.setText(lon);
				}
		    });
		}
	}
	//------------------------------------------------------------------------------------------------
    
	
	
	//------------------------------------------------------------------------------------------------
	private void showDownloadAlert(String dialog_message)
	{
    	//-- display the download alert
    	AlertDialog.Builder downloadDialogBuilder = new AlertDialog.Builder(CloudMultiAreaSelectionActivity.this);
    	// set title
        downloadDialogBuilder.setTitle("Confirm download");
        // set dialog message
        downloadDialogBuilder
            .setMessage(dialog_message)
            .setCancelable(true)
            .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                	// Nothing is sent unless the stored "Cloud_enabled" preference is exactly
                	// "TRUE"; otherwise only an alert is shown.
                	if(_shared_preferences.getString("Cloud_enabled","").contentEquals("TRUE"))
                  	{
	                  	//-- prepare the directory name 
	                  	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-");
	    		      	// One directory name per confirmation, built from the current local time
	    		      	// plus "Collection", shared by every message of the batch.
	    		      	String now_string = sdf.format(new Date());
	    		      	String nameDir = now_string + "Collection";
	    		      	Log.d(TAG,"Sending request to server: |" + nameDir + "|");

	    		      	// One-based position of each product in the batch, sent next to the total
	    		      	// so the receiving side can tell when a batch is complete.
	    		      	int index = 1;
	                    //--	 write to socket the number of products in the area selection
	                    int n = _cloud_area_selection.getcloudAreaSelectionSelectedProductNamesCount();
	                    
	                	// With no selected products the loop sends nothing and no feedback is
	                	// given.
	                	for (int i = 0; i < n; i++) {
	                		String prod = _cloud_area_selection.getCloudAreaSelectionSelectedProductName(i);
	                		prod = prod.replaceAll("_iOS","");
	                		// Message layout is "2:<UUID>:<dir> <index> <count> <product>|"; for 3
	                		// products the index runs 1, 2, 3 with count 3 in each.
	                		String response = "2:" + _str_UUID + ":" + nameDir + " " + String.valueOf(index) + " " + String.valueOf(n) + " " + prod + "|" ;
	                		cloudMultiWriteToSocket(response);
	                		index++;
	                	}
                  	}
                  	else
                   	{
                   		_utils_activity.showAlertDialog("Account Disconnected!", "Your device is NOT connected to the Cloud.", CloudMultiAreaSelectionActivity.this);
                   	}
                }
            })
            .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
            });

        // create an alert dialog
       	AlertDialog alertD = downloadDialogBuilder.create();
       	alertD.show();	
	}
    //------------------------------------------------------------------------------------------------
	
    
	
	//------------------------------------------------------------------------------------------------
  	private void cloudMultiWriteToSocket(String response) 
  	{
  		Log.i(TAG, ":cloudMultiWriteToSocket");
		// The singleton is fetched again here, and this activity is passed as the callback that
		// receives writeToSocketProcessFinish.
		_socket_client_cloud = SocketClient.getInstance();
  		_socket_client_cloud.writeToStreamCloudMultiAreaSel(response,this);
	}  
  	//------------------------------------------------------------------------------------------------
     
    
    
    //------------------------------------------------------------------------------------------------
  	@Override
  	public void writeToSocketProcessFinish(boolean processAccomplished) 
  	{
  		Log.i(TAG, "cloudMultiWriteToSocket:writeToSocketProcessFinish ||||");
  		// A failed write is only logged; the remaining products of the batch are still sent.
  		if(!processAccomplished) { Log.d(TAG,"Problem writing to socket :("); }
  		
  		
  	}
  	//------------------------------------------------------------------------------------------------
  	

  	
  	//------------------------------------------------------------------------------------------------
	private class ReadTxtFromHttpTask extends AsyncTask<String, Void, String>
	{
		@Override
        protected String doInBackground(String... urls) 
        {
			// Reset before reading, so a failed download leaves the history empty rather than
			// holding an earlier value.
			_tle_history = "";
			String line = null;
			StringBuilder sb = new StringBuilder();
			// With no URL the empty history is returned and onPostExecute still starts the index
			// requests.
			if (urls.length == 0)
			{
				return _tle_history;
			}
			try
			{
	            URL url = new URL(urls[0]);
	            Log.i(TAG, "Http reading CryoSat url: " + url);
	            URLConnection urlConnection = url.openConnection();
	            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	            // Lines are joined with "\n", so the result ends with a newline whenever at least
	            // one line was read.
	            while ((line = bufferedReader.readLine()) != null)
		        {
	                sb.append(line + "\n");
		        }
	            bufferedReader.close();
	            // The history is assigned only after the whole stream has been read, so a failure
	            // mid-read leaves it empty.
	            _tle_history = sb.toString();
			} catch (MalformedURLException e) {
				//-- network error
				Log.i(TAG, "Result INVALID_URL_CODE");
			} catch (Exception e) {
				//-- network error
				Log.i(TAG, "Result ERROR_CODE");
			}
            return _tle_history;
        }
		
		@Override
		 protected void onPostExecute(String result) 
		{
			Log.i(TAG, "onPostExecute Updating orbits ...");
			// Runs whether or not the download succeeded, so index requests are issued even
			// without TLE data.
			updateProductOrbits();
		}
      }
  	//------------------------------------------------------------------------------------------------

  	
  	
  	//------------------------------------------------------------------------------------------------
    @Override
	public void writeToSocketProcessFinish(boolean processAccomplished, String requestType) {
		
	}
    //------------------------------------------------------------------------------------------------

    
    
  	//------------------------------------------------------------------------------------------------
    @Override
	public void readProcessFinish(ArrayList<String> output) {
		
	}
    //------------------------------------------------------------------------------------------------


   
  	//------------------------------------------------------------------------------------------------
    @Override
	public void connectProcessFinish(boolean isConnected) {
		
	}
    //------------------------------------------------------------------------------------------------



	//------------------------------------------------------------------------------------------------
  	//-- Define a BroadcastReceiver that will receive intents from the intent service
  	public class BroadcastResponseReceiver extends BroadcastReceiver 
  	{
  		/**
  		 * Context used to show the no-data alert; the receiver is built with this activity.
  		 */
  		private Context cloud_area_selection_context;
  		
  		/**
  		 * This receiver is an inner class, so it reads and changes the activity's counters,
  		 * product list and views directly.
  		 */
  		public BroadcastResponseReceiver(Context context)
  		{
  			cloud_area_selection_context = context;
  		}
  		
        /**
         * Action string the receiver listens for in the intent filter; the intent service's
         * broadcast must carry it.
         */
        public static final String ACTION_RESP = "http.intent.action.MESSAGE_PROCESSED";
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            //-- 0: read, 1: invalid url, 2: error
            int result = intent.getIntExtra("result", BroadcastIntentService.ERROR_CODE);
            // Only successful replies add names; invalid URL and error replies are only logged,
            // yet they still count as done below.
            if (result == BroadcastIntentService.RESULT_CODE) 
            {
                ArrayList<String> data_products_names = intent.getStringArrayListExtra("read_lines_l");
                for (int i = 0; i < data_products_names.size(); i++)
    	        {
                    // "_iOS" is stripped before the baseline check, and baseline D names switch
                    // their ".DBL" extension to ".nc".
                    String product_name = data_products_names.get(i).replaceAll("_iOS","");
                    if (isBaselineD(product_name) == true)
                    {
                    	product_name = product_name.replace(".DBL", ".nc");
                    }
                	// Names from all daily replies go into one list in arrival order, which
                	// buildOrbitByProductName later uses as product ids.
                	_cloud_products_names.add(product_name);
    	        }
    			Log.d(TAG, "onActivityResult: read_URL_CODE - Products n: " + _cloud_products_names.size());
            } else if (result == BroadcastIntentService.INVALID_URL_CODE) {
            	//-- network error
            	Log.d(TAG, "onActivityResult: INVALID_URL_CODE");
            } else if (result == BroadcastIntentService.ERROR_CODE) {
            	//-- network error
            	Log.d(TAG, "onActivityResult: CryoSat-2 data range ERROR_CODE");
            } 
            _http_request_done_n++;
    		Log.d(TAG, "onActivityResult: Check reqDone " + _http_request_done_n + " VS reqTot " + _http_request_n);
            // Setup runs once, when the last reply arrives; for example 3 requests finish on the
            // third reply, whatever its result.
            if (_http_request_done_n == _http_request_n)
            {
        		// An empty history, meaning the download failed or was empty, is not sent to the
        		// native controller.
        		if (!_tle_history.isEmpty())
        		{	
        			_cloud_area_selection.setCloudAreaSelectionSceneControllerTLEHistory(_tle_history);
        		}
    			// The scene controller is selected and attached to the GL scene view only after
    			// all product names have arrived.
    			_cloud_area_selection.setCurrentSceneController("CloudAreaSelection");
       			_cloud_area_selection.setSceneView(_gl_surface.getSceneView());
       			
    			// With no products the orbit and download buttons stay inert, and the user is told
    			// the index could not be fetched.
    			if (_cloud_products_names.size() == 0)
    			{
    				//-- hide the progressbar
    				_area_selection_progress_bar.setVisibility(View.INVISIBLE);
    				_area_selection_text_v.setVisibility(View.INVISIBLE);
    				
					_utils_activity.showAlertDialog("", "Unable to request CryoSat-2 data index information.", cloud_area_selection_context);
    			}
            	
    			//-- after receiving the final broadcast...
    			_broadcast_waiting = false;
    			
   				// Unregistered here because no more replies are expected; onStop skips
   				// unregistering once waiting is false.
   				unregisterReceiver(_receiver);
       			// Called directly with waiting false, so it reconnects the socket and resumes the
       			// GL surface now that the scene view is attached.
       			onResume();
    			// Enabled last, so area labels start updating only once the scene is ready.
    			_area_zoom_seekbar.setEnabled(true);
            }
    	}
  	}
  	//------------------------------------------------------------------------------------------------

}
