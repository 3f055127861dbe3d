/*
 * Shows one CryoSat product variable as a scrollable, coloured 2D plot and as a 3D scene drawn by
 * a native controller, with date, position and value labels for the sample under the centre
 * cursor. onCreate wires the views and starts AsyncTaskUnzip, which fetches and gunzips the
 * product; its onPostExecute hands the bytes to the controller, builds the chart through
 * doUpdate2DView, then builds the 3D model and enables the zoom, options and mail controls.
 * Picking a variable in the options dialog repeats that chain, and the 3D rebuild is queued on the
 * GL thread. Panning, flings and timed smooth scrolling move the chart window, and
 * doUpdateCurrentChartCursor maps its centre back to a sample index that drives the 3D cursor and
 * the labels. The mail button saves PNG snapshots and opens a chooser with them attached; in cloud
 * mode a shared socket client is connected on resume, closed on pause and used to send download
 * requests.
 */
package it.mivador.android.esacryosatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import it.mivador.android.sam.SceneGLSurfaceView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYValueSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.xml.sax.InputSource;

public class DataVisualizationActivity extends Activity implements SocketTaskResponse {

	static {
	     System.loadLibrary("CryosatApp");
	}
	
	private static String TAG = "DataVisualizationActivity";
	
	/**
	 * Shared helper fetched in onCreate and used here for date formatting and alert dialogs.
	 */
	private UtilsActivity _utils_activity;
	
	private SceneGLSurfaceView _gl_surface;  
	/**
	 * Bridge to the native data and 3D scene code; product values, statistics, colours, times,
	 * positions and scene updates are all read or sent through it.
	 */
	private NativeInterface.AndroidDataVisualizationInterface _data_visualization_controller;
	
	private TextView _data_product_name_v; 
	private TextView _data_variable_name_v;
	private TextView _unzip_text_v;
	private ProgressBar _unzip_progress_bar;
	/**
	 * Variable names in case-insensitive order, filled the first time the options dialog is built;
	 * radio button positions follow this order.
	 */
	ArrayList<String> _product_variable_list;
	private String _product_name;
	/**
	 * Product start time in milliseconds from the intent, 0 when the extra is absent; the labels
	 * add each sample's offset in seconds, times 1000, to it.
	 */
	private long _datetime_from = 0;
	private long _datetime_to = 0;
	
	private Bitmap _plot_bitmap;
	private Bitmap _gl_surface_3d_bitmap;
	
	private TextView _data_product_date;
	private TextView _data_product_lat;
	private TextView _data_product_lon;
	private TextView _variable_current_value;
	private TextView _variable_max_value;
	private TextView _variable_min_value;
	
	private TextView _variable_zoom_label;
	private SeekBar _variable_zoom_seekbar;
	/**
	 * Height scale for the 3D model; onCreate replaces it with 50, and afterwards the seek bar
	 * sets it as progress / 100.
	 */
	private float _zoom_value = 5.0f;
	/**
	 * Index of the sample under the chart cursor, shared by the 3D cursor, the labels and the zoom
	 * updates; reset to 0 when a new variable is applied.
	 */
	private int _current_value_index = 0;
	/**
	 * Native index of the charted variable, as stored in _variableIndexesMap, not a position in
	 * the sorted list.
	 */
	private int _variable_index = 2;

	/**
	 * Scaled value range of the current variable, recomputed by prepareVariableValuesAndStats;
	 * with a negative scale unit _min_value can be larger than _max_value, which is why
	 * realMinValue and realMaxValue exist.
	 */
	private float _min_value = 0;
	private float _max_value = 0;
	/**
	 * Absolute times of the last and first samples in the controller's seconds; a last time of
	 * zero or less skips charting.
	 */
	private float _max_time_in_seconds = 0;
	private float _min_time_in_seconds = 0;
	int _screen_width, _screen_height;

	/**
	 * Resolves a name picked from the sorted list back to its native index; created together with
	 * the list in initProductVariableList.
	 */
	private HashMap<String, Integer> _variableIndexesMap; 

	/**
	 * Position in the sorted list of the radio button pre-checked when the dialog opens; updated
	 * from the checked button, not from _variable_index.
	 */
	private int _dialog_checked_variable = 27;
	
	private XYMultipleSeriesDataset _dataset;
	private XYMultipleSeriesRenderer _multiSeriesRenderer;
	private GraphicalView _data_chart = null;
	private int _chart_axis_max = 0;  // x-axis max
	private int _chart_axis_mid = 0;  // x-axis mid
	/**
	 * Set by the chart's pan listener and consumed on ACTION_UP, so a fling only starts after the
	 * chart has actually panned.
	 */
	private boolean _chart_panning_done = false;
	/**
	 * _is_scrolling is true while a smooth-scroll timer runs; _stop_scrolling tells running timers
	 * to stop moving the window and is cleared by a move of more than 14 px or by a timer's
	 * onFinish.
	 */
	private boolean _is_scrolling = false;
	private boolean _scrolling_to_right = false;
	private boolean _stop_scrolling = false;
	/**
	 * Shift of the visible x window per timer tick; shrinks towards 1 while scrolling.
	 */
	private float _smooth_factor = 0;
	
	RelativeLayout _chartContainer;
	/**
	 * True once the first product load has drawn the chart; it gates the one-time pan listener and
	 * the 3D rebuild in onResume.
	 */
	private boolean _product_variable_created = false;
	/**
	 * Set while mail is being composed, so the next onResume resumes the GL surface and rebuilds
	 * the 3D scene.
	 */
	private boolean _sending_mail = false;
	
	private ProgressDialog _progress_mail_dialog;
	private String SCREENSHOTFOLDERPATH = "";
	private boolean _cloud_enabled = false;
	/**
	 * Static attachment names, set by the mail button and compared in saveBitmap to pick which
	 * bitmap to write.
	 */
	private static String _3d_bitmap_name = "";
	private static String _plot_bitmap_name = "";
	/**
	 * Static, so shared by every instance of this activity; assigned from
	 * SocketClient.getInstance() in cloudInitNetworkCommunication and writeToSocketStream.
	 */
	private static SocketClient _socket_client_cloud = null;
	
	/**
	 * Title layout of the last options dialog, kept so onConfigurationChanged can resize it; null
	 * until the dialog is first built.
	 */
	LinearLayout		_layout_dialog_title;

	/**
	 * Sets up the views, listeners and native controller, then starts the product download; the
	 * zoom seek bar, options button and mail button stay disabled until
	 * AsyncTaskUnzip.onPostExecute succeeds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_utils_activity = UtilsActivity.getInstance();
		
		setContentView(R.layout.activity_data_visualization);
		
		_gl_surface = (SceneGLSurfaceView) findViewById(R.id.data_visualization_scene_view);
		
		// The full screen size sets the chart window width (width / 3.5) and the options dialog
		// height (60% of the height).
		Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        _screen_width = size.x;
        _screen_height = size.y;
        
        // Screenshots go to a screenIm folder under the app's internal files directory; it is
        // cleared before each mail and read back through the FileProvider.
        SCREENSHOTFOLDERPATH = getApplicationContext().getFilesDir() + "/screenIm/";
	    
        // Installs a VM policy built with no detections or penalties, replacing any VM policy set
        // earlier in the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
	    StrictMode.setVmPolicy(builder.build());
	    
		Intent intent = getIntent();
		if (intent != null) {
			_product_name = intent.getStringExtra("product_name");
			_datetime_from = intent.getLongExtra("product_datetime_from", 0);
			_datetime_to = intent.getLongExtra("product_datetime_to", 0);
			
			Log.d(TAG, " _product_name: " + _product_name);
			Log.d(TAG, " _datetime_from: " + _datetime_from);
			Log.d(TAG, " _datetime_to: " + _datetime_to);
		}
		
		String date_string = _utils_activity.getDateTimeStringFromDateTime(_datetime_from, "yyyy MMMM dd, hh:mm:ss aa");
		Log.d(TAG, "Data Visualization date from: " + date_string);
		
		date_string = _utils_activity.getDateTimeStringFromDateTime(_datetime_to, "yyyy MMMM dd, hh:mm:ss aa");
		Log.d(TAG, "Data Visualization date to: " + date_string);
		
		Log.i(TAG, "Data visualization: creating controller");
		// The controller is created and bound to the GL scene view before any product data exists;
		// parsing happens later in onPostExecute.
		_data_visualization_controller = new NativeInterface.AndroidDataVisualizationInterface(this);
		_data_visualization_controller.setCurrentSceneController("DataVisualization");
		
		Log.i(TAG, "Data Visualization: init scene");
		_data_visualization_controller.setSceneView(_gl_surface.getSceneView());
		
		_unzip_progress_bar = (ProgressBar) findViewById(R.id.unzip_progressBar);
		_unzip_text_v = (TextView) findViewById(R.id.unzip_textView);
		_data_variable_name_v = (TextView) findViewById(R.id.data_variable_name);
		_data_product_name_v = (TextView) findViewById(R.id.data_product_name);
		
		// The displayed name drops "_iOS" and, for names hasUserData flags, swaps ".DBL" for
		// ".nc"; this displayed text also becomes the mail subject and the cloud request's product
		// name.
		String product_name = _product_name.replaceAll("_iOS", "");
        if (isBaselineD(_product_name)) {
        	product_name = product_name.replace(".DBL", ".nc");
        }
		_data_product_name_v.setText(product_name);
		
		_data_product_date = (TextView) findViewById(R.id.product_date_textView);
		_data_product_lat = (TextView) findViewById(R.id.product_latitude_textView);
		_data_product_lon = (TextView) findViewById(R.id.product_longitude_textView);
		
		_product_variable_list = new ArrayList<String>();
		
		// init chart container
		_dataset = new XYMultipleSeriesDataset();
		
		_multiSeriesRenderer = new XYMultipleSeriesRenderer();
		_multiSeriesRenderer.setInScroll(true);
		
		// The chart view keeps the dataset and renderer it is given, so initializeChart refills
		// them in place for every variable and then repaints.
		_data_chart = ChartFactory.getLineChartView(getBaseContext(), _dataset, _multiSeriesRenderer);
				
		_chartContainer = (RelativeLayout) findViewById(R.id.dataChartContainer);
		_chartContainer.addView(_data_chart);
		
		// Smooth scrolling
		_data_chart.setOnTouchListener(new View.OnTouchListener() {
            // Finger start, end and last recorded x, plus whether the latest move was too slow to
            // count as a fling; they persist across the events of this one listener.
            float pointer_x_start = 0.0f;
            float pointer_x_end = 0.0f;
            float pointer_x_last = 0.0f;
            boolean smooth_disabled = false;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                	// A touch while a timer is scrolling stops it, so the user can catch the
	                	// moving chart.
	                	if (_is_scrolling)
	                		_stop_scrolling = true;
	                    pointer_x_start = event.getX();
	                    pointer_x_last = event.getX();
	                    break;
	                case MotionEvent.ACTION_UP:
	                	// A fling needs a fast final move and a pan applied since the last fling.
	                	// Example: down at x=300, up at x=200 gives gap 100; start > end, so the
	                	// left branch runs with _smooth_factor = 100 * 8 / 100 * 0.4 = 3.2.
	                	if (!_stop_scrolling && !smooth_disabled) {
		                    pointer_x_end = event.getX();
		                    if (_chart_panning_done) {
		                    	_chart_panning_done = false;
		                    	
			                    float gap = Math.abs(pointer_x_start - pointer_x_end);
			                    // A lift within 8 px of the start counts as a tap and starts no
			                    // scroll.
			                    if (gap > 8) {
				                    // Scroll right
				                    if (pointer_x_start < pointer_x_end) {
				                    	// Both branches use the same speed and differ only in
				                    	// direction; a finger moving right scrolls the window
				                    	// towards lower x.
				                    	_smooth_factor = (gap * 8.0f) / 100.0f * 0.4f;
				                    	_is_scrolling = true;
				                    	doSmoothPanScrolling(true, (gap * 8.0f) / 100.0f);
				                    }
				                    // Scroll left
				                    else {
				                    	_smooth_factor = (gap * 8.0f) / 100.0f * 0.4f;
				                    	_is_scrolling = true;
				                    	doSmoothPanScrolling(false, (gap * 8.0f) / 100.0f);
				                    }
			                    }
		                    }
	                	}
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                	// Only a move of more than 14 px from the last recorded point updates it
	                	// and re-enables flinging; a slower move marks the gesture slow, so
	                	// lifting right after it does not fling.
	                	if (((event.getX() - pointer_x_last) > 14) || ((pointer_x_last - event.getX()) > 14)) {
	                		pointer_x_last = event.getX();
	                		smooth_disabled = false;
	                		_stop_scrolling = false;
	                	}
	                	else
	                		smooth_disabled = true;
	                	break;
	            }
				// Returning false leaves the event to the chart, which performs the actual pan.
				return false;
            }
		}); 
		
		_variable_min_value = (TextView) findViewById(R.id.variable_min_value_textv);
		_variable_max_value = (TextView) findViewById(R.id.variable_max_value_textv);
		_variable_current_value = (TextView) findViewById(R.id.variable_average_value_textv);
		
		// The line marks the chart's centre, where the current sample sits; it stays hidden until
		// the first chart is drawn.
		View cursor_line = (View) findViewById(R.id.visualization_cursor_line);
		cursor_line.bringToFront();
		cursor_line.setVisibility(View.INVISIBLE);
		
		_variable_min_value.bringToFront();
		_variable_max_value.bringToFront();
		_variable_current_value.bringToFront();
		
		// Read product
		String product_url = getString(R.string.data_Ftp_url) + "/Data/Products/";
		// The product is fetched as <data_Ftp_url>/Data/Products/<name>.gz; hasUserData's
		// "true"/"false" travels with it so the parse uses the same flag.
		product_url = product_url.concat(_product_name);
		product_url = product_url.concat(".gz");
		
		String has_user_data = hasUserData(_product_name);
		
		AsyncTaskUnzip async_task = new AsyncTaskUnzip();
		async_task.execute(product_url, has_user_data);
		
		_variable_zoom_label = (TextView) findViewById(R.id.variable_zoom_label);
		_variable_zoom_seekbar = (SeekBar) findViewById(R.id.variable_zoom_seekbar);
		// Disabled until the product is parsed, so zoom changes never reach the controller before
		// data exists.
		_variable_zoom_seekbar.setEnabled(false);
		
		_zoom_value = 50;
		// Progress is the zoom times 100: a maximum of 100000 allows zoom up to 1000.00, and the
		// start value 50 becomes progress 5000.
		_variable_zoom_seekbar.setMax(100000);
		_variable_zoom_seekbar.setProgress(convertSeekProgressToIntValue(_zoom_value));
        _variable_zoom_label.setText("x: " + "50.00");
		
		_variable_zoom_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	_zoom_value = convertSeekProgressToFloatValue(progress);
		    	String seek_progress = String.format("%.2f", _zoom_value);
		        _variable_zoom_label.setText("x " + seek_progress);
		        _data_visualization_controller.updateDataVisualization3dProductVariableValues(
		        		_variable_index, _min_value, _max_value, _zoom_value);
		        _data_visualization_controller.updateDataVisualizationProductVariable3dCursor(_current_value_index,
		        		_min_value, _max_value, _zoom_value);
		    }

		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }

		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    	// The end of a drag applies the final position once more.
		    	_zoom_value = convertSeekProgressToFloatValue(seekBar.getProgress());
		    	
		    	Log.d(TAG, "Stop - Zoom value = " + _zoom_value);
		        _data_visualization_controller.updateDataVisualization3dProductVariableValues(
		        		_variable_index, _min_value, _max_value, _zoom_value);
		        _data_visualization_controller.updateDataVisualizationProductVariable3dCursor(_current_value_index,
		        		_min_value, _max_value, _zoom_value);
		    }
		});
		
        ImageButton mail_button = (ImageButton) findViewById(R.id.variable_mail_btn);
        mail_button.setEnabled(false);
        
		mail_button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {		    	
		    	// Old PNGs are deleted first so a file from an earlier mail can't be attached.
		    	clearScreenshotFolder();
		    	
		    	// Asks the GL view to capture a frame; the capture is read with getSnapshotBitmap,
		    	// possibly before it is ready, which is why sendEmailWithMultipleAttachments looks
		    	// again.
		    	SceneGLSurfaceView.setDoTakeSnapshot(true);
		    	
		    	String var_name = _data_variable_name_v.getText().toString();
		    	var_name = var_name.replace(" ", "");
		    	var_name = var_name.replace("/", "");
		    	// Spaces and slashes are removed and the name cut to 12 characters: "Ab Cd/Ef"
		    	// becomes "AbCdEf", giving "CryoSat_AbCdEf_3D.png" and "CryoSat_AbCdEf_Plot.png".
		    	var_name = var_name.substring(0, Math.min(12, var_name.length()));
		    	_3d_bitmap_name = "CryoSat_" + var_name + "_3D.png";
		    	_plot_bitmap_name = "CryoSat_" + var_name + "_Plot.png";
		    	
		    	// Read by onResume when control returns from the mail chooser.
		    	_sending_mail = true;
		    	doSendScreenshot();
		    } 
		});
		
		// If applicable show cloud button
        SharedPreferences shared_pref = getSharedPreferences("esacryosatapp.esa_account", MODE_PRIVATE);
        // The cloud button appears only when the stored source is "ProductsFromCloud";
        // "Cloud_enabled" is read again on each click, so a disconnected account gets an alert
        // instead of the confirm dialog.
        String products_from = shared_pref.getString("ProductsFrom", "");
        if (products_from.contentEquals("ProductsFromCloud")) {
        	_cloud_enabled = true;
        	final ImageButton cloud_button = (ImageButton) findViewById(R.id.cloud_btn);
        	cloud_button.setVisibility(View.VISIBLE);
        	cloud_button.setOnClickListener(new View.OnClickListener() {
        	    public void onClick(View v) {
        	    	Log.i(TAG, "Cloud is on");
        	    	SharedPreferences shared_pref = getSharedPreferences("esacryosatapp.esa_account", MODE_PRIVATE);
					if (shared_pref.getString("Cloud_enabled", "").contentEquals("TRUE")) {
						showConfirmDialog();
					}
					else {
                		_utils_activity.showAlertDialog("Account disconnected!", 
																		"Your device is NOT connected to the cloud.",
    																	DataVisualizationActivity.this);
                	}
        	    }
        	}); 
        }
        else
        	_cloud_enabled = false;
		
		Button data_vis_back_button = (Button) findViewById(R.id.data_visualization_back_btn);
		data_vis_back_button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	Log.i(TAG, "Data Visualization back btn");
		    	v.setSelected(true);
		    	finish();
		    } 
		});
		
        Button data_vis_variable_btn = (Button) findViewById(R.id.data_visualization_options_btn);
        data_vis_variable_btn.setEnabled(false);
        
		data_vis_variable_btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	Log.i(TAG, "Data Visualization options btn");
		    	// A new dialog is built on each click; the sorted list and name map are built only
		    	// on the first one.
		    	final AlertDialog variable_dialog;
		    	variable_dialog = createVariableDialog();				
				
		        variable_dialog.setOnShowListener( new DialogInterface.OnShowListener() {
		            @Override
		            public void onShow(DialogInterface dialog) {
		                Button positiveButton = ( (AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE); 
		                Drawable positiveButtonDrawable = getResources().getDrawable(R.drawable.item_color_black);
		                // setBackground exists from API 16; older versions use
		                // setBackgroundDrawable.
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		                	positiveButton.setBackground(positiveButtonDrawable);
		                else
		                	positiveButton.setBackgroundDrawable(positiveButtonDrawable);
		                int text_color = getResources().getColor(R.color.button_text_white);
		                positiveButton.setTextColor(text_color);
		                positiveButton.invalidate();
		                
		                variable_dialog.getWindow().setBackgroundDrawableResource(R.drawable.black_bg);
		            }
		         });
		        
                variable_dialog.show();
                
                final ScrollView dialog_data_scroll_view = (ScrollView) variable_dialog.findViewById(R.id.dialog_dataopt_scrollView);
                if (dialog_data_scroll_view != null) {
                    // The scroll is posted because the checked button's top is known only after
                    // the dialog has laid out its list.
                    dialog_data_scroll_view.post(new Runnable() {
                            public void run() {
                                RadioButton varRadioButton = (RadioButton) variable_dialog.findViewById(R.id.dialogCheckedRadioButton);
                                dialog_data_scroll_view.smoothScrollTo(0, varRadioButton.getTop());
                            }
                    });
                }            	
		    } 
		});
		
		final View view_bottom_view = findViewById(R.id.layoutDataProductsAttributes);
		
		// One-shot layout pass: if the date label wraps, the three labels shrink to 11sp bold; the
		// listener then removes itself with the call matching the platform version.
		view_bottom_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (_data_product_date.getLineCount() > 1) {
					_data_product_lat.setTextSize(11);
					_data_product_lon.setTextSize(11);
					_data_product_date.setTextSize(11);
					_data_product_lat.setTypeface(null, Typeface.BOLD);
					_data_product_lon.setTypeface(null, Typeface.BOLD);
					_data_product_date.setTypeface(null, Typeface.BOLD);
				}
				
	            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	                view_bottom_view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            else
	                view_bottom_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		Log.i(TAG, "Data Visualization: onCreate end");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sam, menu);
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        _screen_height = size.y;
        if (_layout_dialog_title != null) {
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _layout_dialog_title.getLayoutParams();
        	params.height = (int)(_screen_height * 0.6);
        }
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "Data Visualization onPause");
        // The GL surface pauses with the activity; onResume resumes it only once a product exists.
        _gl_surface.onPause();
        // The socket opened in onResume is closed on each pause while cloud mode is on.
        if (_cloud_enabled)
        	_socket_client_cloud.closeSocket();
    }
    
    @Override
    protected void onResume() { 	
        super.onResume();
        Log.i(TAG, "Data Visualization onResume");
        // Back from the mail chooser: the surface resumes first, then the model, values and cursor
        // are rebuilt for the current variable.
        if (_sending_mail) {
        	_sending_mail = false;
        	
        	_gl_surface.onResume();
        	
        	boolean has_user_data_b = isBaselineD(_product_name);
			_data_visualization_controller.makeDataVisualization3dProductVariableModel(_variable_index, has_user_data_b);
			_data_visualization_controller.updateDataVisualization3dProductVariableValues(
					_variable_index, _min_value, _max_value, _zoom_value);
			_data_visualization_controller.updateDataVisualizationProductVariable3dCursor(
					_current_value_index, _min_value, _max_value, _zoom_value);
        }
        else if (_product_variable_created) {
			boolean has_user_data_b = isBaselineD(_product_name);
			_data_visualization_controller.makeDataVisualization3dProductVariableModel(_variable_index, has_user_data_b);
			_data_visualization_controller.updateDataVisualization3dProductVariableValues(
					_variable_index, _min_value, _max_value, _zoom_value);
        	_gl_surface.onResume();
        }
        
        // A new connection is made on each resume, matching the close in onPause.
        if (_cloud_enabled)
        	cloudInitNetworkCommunication();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        Log.i(TAG, "Data Visualization onDestroy");
    }
	
	/**
	 * Turns hasUserData's string into a boolean; _product_name is set only in onCreate, so every
	 * call gives the same answer.
	 */
	private boolean isBaselineD(String product_name) {
        boolean has_user_data = false;
        
        String has_user_data_str = hasUserData(product_name);
        if (has_user_data_str.contentEquals("true"))
        	has_user_data = true;
        
        return has_user_data;
	}
	
	/**
	 * Reads the two characters 13 to 11 from the end; the flag is set when they are "_D", that is
	 * "_D" followed by exactly eleven more characters. Names shorter than 14 characters give
	 * "false". The result is a string because it also travels as an AsyncTask parameter.
	 */
	private String hasUserData(String productName) {
        String userflag = "";
        boolean hasUserData = false;
        
        if (productName.length() >= 14)
            userflag = productName.substring(productName.length() - 13, productName.length() - 11);
        
        if (userflag.equals("_D"))
            hasUserData = true;
        
        return hasUserData ? "true" : "false" ;
    }
	
	/**
	 * Progress is hundredths of the zoom: 5000 gives 50.0. The reverse conversion truncates, so
	 * 12.345 gives 1234.
	 */
	private float convertSeekProgressToFloatValue(int progress_i) {
		return (float)progress_i / 100.0f;
	}
	
	private int convertSeekProgressToIntValue(float progress_f) {
		return (int)(progress_f * 100);
	}
	
	/**
	 * Copies the stream into memory in 1024-byte chunks until read returns -1, so the whole
	 * decompressed product is held in one array.
	 */
	protected byte[] readBytes(InputStream inputStream) throws IOException {
		// This dynamically extends to take the bytes you read. 
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[1024];
		
		int len = 0;
		
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}
	
	/**
	 * Builds the variable chooser: a custom title showing the current variable's description and a
	 * radio list in sorted order separated by 1 px lines. Checking a button only changes
	 * _variable_index and the description; the chart and 3D scene change when DONE is pressed.
	 */
	public AlertDialog createVariableDialog() {
		
		if (_product_variable_list.size() == 0) {
			initProductVariableList();
		}
 
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout layout_title = new LinearLayout(builder.getContext());
        // With a non-null root, inflate attaches the layout to layout_title and returns that root.
        LinearLayout visualization_dialog_title = (LinearLayout) getLayoutInflater().inflate(R.layout.data_visualization_var_dialog, layout_title);
        builder.setCustomTitle(visualization_dialog_title);
        final TextView variable_description = (TextView) visualization_dialog_title.findViewById(R.id.data_dialog_description);
        variable_description.setText(_data_visualization_controller.getDataVisualizationProductVariableDescription(_variable_index));
        
        // Kept for onConfigurationChanged; the list area is capped at 60% of the screen height.
        _layout_dialog_title = (LinearLayout) visualization_dialog_title.findViewById(R.id.layoutDataVisualizationDialog);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _layout_dialog_title.getLayoutParams();
        params.height = (int)(_screen_height * 0.6);
        
        // Sized by the variable count, which matches the sorted list once initProductVariableList
        // has run.
        RadioButton[] rb = new RadioButton[_data_visualization_controller.getDataVisualizationProductVariableTypeCount()];
        RadioGroup var_radio_group = new RadioGroup(this); //create the RadioGroup
        var_radio_group.setOrientation(RadioGroup.VERTICAL);
        
        int widget_id = 0;
        final float density = getResources().getDisplayMetrics().density;
        // 5 dp in pixels; density 3 gives 15 px.
        int margin = (int)(5f * density);
        
        // Horizontal line
        View line_view = new View(this);
        LinearLayout.LayoutParams line_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        line_layoutParams.setMargins(margin, 0, margin, 0);
        line_view.setLayoutParams(line_layoutParams);
    	line_view.setBackgroundColor(Color.parseColor("#4e4e4e"));
        
        // i is the sorted position and the native index comes from the map. Disabled variables are
        // listed in red but can still be checked.
        for (int i = 0; i < _data_visualization_controller.getDataVisualizationProductVariableTypeCount(); i++) {
        	rb[i] = new RadioButton(this);
        	rb[i].setBackgroundColor(Color.parseColor("#000000"));
        	
        	int variable_index = _variableIndexesMap.get(_product_variable_list.get(i)); 
        	if (!_data_visualization_controller.getDataVisualizationIsVariableEnabled(variable_index))
        		rb[i].setTextColor(Color.parseColor("#ff0000"));
        	else
        		rb[i].setTextColor(Color.parseColor("#ffffff"));
        	
        	int id= Resources.getSystem().getIdentifier("btn_radio_holo_dark", "drawable", "android");
        	rb[i].setButtonDrawable(id);
        	
        	rb[i].setText(_product_variable_list.get(i));
        	rb[i].setTextSize(15);
        	// The id equals the sorted position, except that the pre-checked button takes
        	// R.id.dialogCheckedRadioButton so the scroll code can find it.
        	rb[i].setId(i);
        	
        	LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        	layoutParams.setMargins(margin, margin, margin, margin);
        	
        	if (i == _dialog_checked_variable) {
        		rb[i].setChecked(true);
    	        rb[i].setId(R.id.dialogCheckedRadioButton);
        	}
        	
        	// Buttons sit at even child indexes and separators at odd ones, so indexOfChild / 2
        	// gives back the sorted position.
        	var_radio_group.addView(rb[i], widget_id, layoutParams);
        	
        	// Horizontal line separator
        	View line_v = new View(this);
        	line_v.setLayoutParams(line_layoutParams);
        	line_v.setBackgroundColor(Color.parseColor("#4e4e4e"));
        	var_radio_group.addView(line_v, widget_id + 1, line_layoutParams);
        	
        	widget_id = widget_id + 2;
        	
        	rb[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	    @Override
        	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	        if(isChecked) {
        	        	_variable_index = _variableIndexesMap.get(buttonView.getText());
        	        	// Example: the third button is child 4, so 4 / 2 = 2 is stored for the
        	        	// next opening.
        	        	_dialog_checked_variable = var_radio_group.indexOfChild(buttonView) / 2;
        	        	
        	        	if (!_data_visualization_controller.getDataVisualizationIsVariableEnabled(_variable_index)) {
        	        		variable_description.setText("Not available for this product.");
        	        		variable_description.setTextColor(Color.RED);
        	        	}
        	        	else {
        	        		variable_description.setText(_data_visualization_controller.getDataVisualizationProductVariableDescription(_variable_index));
        	        		variable_description.setTextColor(Color.WHITE);
        	        	}
        	        }
        	     }
	    	 });
        }
        var_radio_group.invalidate();
        
        LinearLayout dialog_data_layout = (LinearLayout) visualization_dialog_title.findViewById(R.id.dialog_dataopt_layout);
        
        dialog_data_layout.addView(var_radio_group);
        
        // Applies the choice: the sample index returns to 0, the 2D chart is rebuilt on the UI
        // thread, and the 3D rebuild is queued afterwards on the GL thread, so it reads the
        // _min_value and _max_value doUpdate2DView has just set.
        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // Update view
				_current_value_index = 0;
				
				doUpdate2DView();
				
				// Update 3d view
				_gl_surface.queueEvent(new Runnable() {
					public void run() {
						boolean has_user_data_b = isBaselineD(_product_name);
						_data_visualization_controller.makeDataVisualization3dProductVariableModel(_variable_index, has_user_data_b);
				        _data_visualization_controller.updateDataVisualization3dProductVariableValues(
				        		_variable_index, _min_value, _max_value, _zoom_value);
				        _data_visualization_controller.updateDataVisualizationProductVariable3dCursor(_current_value_index,
				        		_min_value, _max_value, _zoom_value);
					}
				});
            }
        });
 
        return builder.create();
	}
	
	/**
	 * Lists names in native order, records each name's native index, then sorts the list
	 * case-insensitively; the map is untouched by the sort. A repeated name keeps the index of its
	 * last occurrence.
	 */
	private void initProductVariableList() {
		_product_variable_list = new ArrayList<String>();
		_variableIndexesMap = new HashMap<String, Integer>();
		
		for (int i = 0; i < _data_visualization_controller.getDataVisualizationProductVariableTypeCount(); i++) {
			_product_variable_list.add(_data_visualization_controller.getDataVisualizationProductVariableName(i));
			_variableIndexesMap.put(_data_visualization_controller.getDataVisualizationProductVariableName(i), i);
			Log.i(TAG, "Prod: " + _product_variable_list.get(i));
		}
		
		// Order strings
        Collections.sort(_product_variable_list, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });
	}
	
	/**
	 * Walks every sample of the current variable and returns six parallel lists: x as seconds
	 * since the first sample, y as the scaled value, then red, green, blue and alpha from the
	 * colour table. It also sets _min_value, _max_value, _min_time_in_seconds and
	 * _max_time_in_seconds.
	 */
	private ArrayList<ArrayList<Float>> prepareVariableValuesAndStats() {
		int n = _data_visualization_controller.getDataVisualizationProductValueCount();
		Log.d(TAG, "prepareVariableValuesAndStats: product Vcount: " + n);
		
		float time_in_seconds = -1;
		float min_time_in_seconds = -1;
		
		Log.d(TAG, " product _variable_index: " + _variable_index);
		float max_value_threshold = _data_visualization_controller.getDataVisualizationProductVariableMaxThresholdParseAsFloat(_variable_index);
		float min_value_threshold = _data_visualization_controller.getDataVisualizationProductVariableMinThresholdParseAsFloat(_variable_index);
		float fill_value = _data_visualization_controller.getDataVisualizationProductVariableFillValueParseAsFloat(_variable_index);
		Log.d(TAG, " product MaxThresholdAsInt: " + max_value_threshold);
		Log.d(TAG, " product MinThresholdAsInt: " + min_value_threshold);
		Log.d(TAG, " product Fill value: " + fill_value);
		float scale_unit = _data_visualization_controller.getDataVisualizationProductVariableScaleUnitAsFloat(_variable_index);
		boolean first_valid_value_found = false;
		
		Log.d(TAG, " product scale_unit: " + scale_unit);
		
		ArrayList<Float> values_x = new ArrayList<Float>();
		ArrayList<Float> values_y = new ArrayList<Float>();
		
		ArrayList<Float> values_red = new ArrayList<Float>();
		ArrayList<Float> values_green = new ArrayList<Float>();
		ArrayList<Float> values_blue = new ArrayList<Float>();
		ArrayList<Float> values_alpha = new ArrayList<Float>();

		// Stays 0 for products without the user-data flag, so their samples all use colour table
		// entry 0.
		int lut_index = 0;
		
		for (int i = 0; i < n; i++) {
			float value = _data_visualization_controller.getDataVisualizationProductVariableValueParseAsFloat(
																														_variable_index, i);
			
			if (isBaselineD(_product_name))
				lut_index = _data_visualization_controller.getDataVisualizationProductValueLUTIndex(_variable_index, i);
			// lut_index = 0 in case of baseline-c
			
			float color_red = _data_visualization_controller.getDataVisualizationLUTIndexToColorChannel(lut_index, (short) 0);
			float color_green = _data_visualization_controller.getDataVisualizationLUTIndexToColorChannel(lut_index, (short) 1);
			float color_blue = _data_visualization_controller.getDataVisualizationLUTIndexToColorChannel(lut_index, (short) 2);
			float color_alpha = _data_visualization_controller.getDataVisualizationLUTIndexToColorChannel(lut_index, (short) 3);
			
			// Handle threshold values
			if ((max_value_threshold != min_value_threshold) && (value != fill_value)) {
				if (value < min_value_threshold)
					value = min_value_threshold;
				if (value > max_value_threshold)
					value = max_value_threshold;
			}
			
			float scaled_value = value * scale_unit;
			
			// The first non-fill sample seeds the range; if every sample is fill, the previous
			// range stays unless the thresholds replace it below.
			if (!first_valid_value_found) {
				if (value != fill_value) {
					_min_value = scaled_value;
					_max_value = scaled_value;
					first_valid_value_found = true;
				}
			}
			
			if (scaled_value > _max_value && (value != fill_value)) {
				_max_value = scaled_value;
			}
			if (scaled_value < _min_value && (value != fill_value)) {
				_min_value = scaled_value;
			}
			
			
			time_in_seconds = _data_visualization_controller.getDataVisualizationProductValueTimeInSeconds(i);
			
			// The first sample's time becomes the origin, so x starts at 0: times 1000, 1001 and
			// 1003 give 0, 1 and 3.
			if (i == 0) {
				min_time_in_seconds = time_in_seconds;
				time_in_seconds = 0;
			}
			else // Normalize
				time_in_seconds = time_in_seconds - min_time_in_seconds;
				
			// Fill samples are drawn at the low end of the scaled threshold range: the min
			// threshold times a positive scale, or the max threshold times a negative one;
			// thresholds 0..100 with scale -0.5 give -50.
			if (fill_value != value)
				values_y.add(scaled_value);
			else {
				if (scale_unit > 0) // Add min
					values_y.add(min_value_threshold * scale_unit);
				else
					values_y.add(max_value_threshold * scale_unit);
			}
			
			values_x.add(time_in_seconds);
			values_red.add(color_red);
			values_green.add(color_green);
			values_blue.add(color_blue);
			values_alpha.add(color_alpha);		
		}
		
		ArrayList<ArrayList<Float>> values_map = new ArrayList<ArrayList<Float>>();
		values_map.add(values_x);
		values_map.add(values_y);
		
		values_map.add(values_red);
		values_map.add(values_green);
		values_map.add(values_blue);
		values_map.add(values_alpha);
		
		// Undoes the normalisation, giving the absolute time of the last sample. With no samples
		// both times stay -1, this becomes -2, and no chart is drawn.
		_max_time_in_seconds = time_in_seconds + min_time_in_seconds;
		_min_time_in_seconds = min_time_in_seconds;
		
		// Distinct thresholds replace the observed range, fixing the y extent per variable;
		// thresholds 0..100 with scale 0.5 give 0 and 50.
		if (max_value_threshold != min_value_threshold) {
			_min_value = min_value_threshold * scale_unit;
			_max_value = max_value_threshold * scale_unit;
		}
		
		Log.d(TAG, " _max_time_in_seconds = " + _max_time_in_seconds);
		Log.d(TAG, " _min_time_in_seconds = " + _min_time_in_seconds);
		
		return values_map;
	}
	
	/**
	 * realMinValue and realMaxValue order the range; with a negative scale unit the pair 0 and
	 * -100 yields -100 and 0.
	 */
	private float realMinValue(float min_value, float max_value) {
		if (min_value > max_value)
			return max_value;
		else
			return min_value;
	}
	
	private float realMaxValue(float min_value, float max_value) {
		if (min_value > max_value)
			return min_value;
		else
			return max_value;
	}
	
	/**
	 * Maps a scaled value to 0..1 over the ordered range and returns 0 when the range is empty.
	 * Out-of-range values clamp to the near end for a positive scale unit; otherwise they are
	 * replaced by the min_value or max_value argument. Example: range -100..0 and value -25 give
	 * 75 / 100 = 0.75.
	 */
	private float normalizedValue(float scaled_value, float min_value, float max_value, 
							        float real_min_value, float real_max_value, float scale_unit) {
		float normalized_value = 0;
		
		if (real_min_value != real_max_value) {
			if (scaled_value < real_min_value) {
				if (scale_unit > 0.0f)
					scaled_value = real_min_value;
				else
					scaled_value = min_value;
			}
			if (scaled_value > real_max_value) {
				if (scale_unit > 0.0f)
					scaled_value = real_max_value;
				else
					scaled_value = max_value;
			}
			
			normalized_value = (scaled_value - real_min_value) / (real_max_value - real_min_value);
		}
		
		return normalized_value;
	}
	
	/**
	 * Rebuilds the 2D side for the current variable: recomputes values and range, fills the min
	 * and max labels with two decimals and the unit, sets the variable name, and redraws the chart
	 * only when the last sample time is positive.
	 */
	private void doUpdate2DView() {
		Log.i(TAG, "Data Visualization doUpdate2DView");
		
		// Update 2d view
		ArrayList<ArrayList<Float>> variable_map_values = prepareVariableValuesAndStats();
		
		if (variable_map_values.size() >= 3) {
			float real_min_value = realMinValue(_min_value, _max_value);
			float real_max_value = realMaxValue(_min_value, _max_value);
			
			String min_value = String.format("%.2f %s", real_min_value, 
					                             _data_visualization_controller.getDataVisualizationProductVariableUnitName(_variable_index));
			String max_value = String.format("%.2f %s", real_max_value, 
		                 							_data_visualization_controller.getDataVisualizationProductVariableUnitName(_variable_index));
			
			Log.d(TAG, "Min v = " + min_value + "  Max v = " + max_value + " Variable INDEX = " + _variable_index);
			String product_var_name = _data_visualization_controller.getDataVisualizationProductVariableName(_variable_index);
			
			_data_variable_name_v.setText(product_var_name);
			
			if (_max_time_in_seconds > 0) {
				float scale_unit = _data_visualization_controller.getDataVisualizationProductVariableScaleUnitAsFloat(_variable_index);
				initializeChart(variable_map_values, min_value, max_value, scale_unit);
			}
		}
	}
	
	/**
	 * Clears the shared dataset and renderer and refills them. The y axis is shifted when the
	 * range goes negative so its minimum is not below 0, the visible x window starts at 0 to
	 * screen width / 3.5, and samples are split into one series per colour run.
	 */
	private void initializeChart(ArrayList<ArrayList<Float>> _var_values, String min_value, String max_value, float scale_unit) {
		float real_min_value = realMinValue(_min_value, _max_value);
		float real_max_value = realMaxValue(_min_value, _max_value);
		float y_offset = 0.0f;
		
		// Example: range -100..0 gives y_offset -100, so the axis spans 0..100 and -25 is drawn at
		// 75; with a non-negative minimum, values are drawn unchanged.
		if (real_min_value < 0.0f)
			y_offset = real_min_value;	
		
		_variable_min_value.setText(min_value);
		_variable_max_value.setText(max_value);

		// Init Chart
		_dataset.clear();
		_multiSeriesRenderer.removeAllRenderers();
		_multiSeriesRenderer.setZoomButtonsVisible(false);
		_multiSeriesRenderer.setAntialiasing(false);
			
		// Example: a 1080 px wide screen gives a window 308 units wide with centre 154; panning is
		// allowed from -154 to the sample count plus 154.
		_chart_axis_max = (int)((float)_screen_width / 3.5);
		_chart_axis_mid = (int)((float)_chart_axis_max / 2);
		
		_multiSeriesRenderer.setPanLimits(new double[]{-_chart_axis_mid, _var_values.get(0).size() + _chart_axis_mid, 
													   real_min_value - y_offset, real_max_value - y_offset});
		
		Log.d(TAG, "Pan limits: -" + _chart_axis_mid + " - " + (_var_values.get(0).size() + _chart_axis_mid));
		Log.d(TAG, "Min vY = " + (real_min_value - y_offset) + "  Max vY = " + (real_max_value - y_offset));
		
		_multiSeriesRenderer.setYAxisMin(real_min_value - y_offset);
		_multiSeriesRenderer.setYAxisMax(real_max_value - y_offset);
		_multiSeriesRenderer.setXAxisMin(0.0);
		_multiSeriesRenderer.setXAxisMax((double)_chart_axis_max);
		
		_multiSeriesRenderer.setDisplayValues(true);
		_multiSeriesRenderer.setShowLegend(false);
		_multiSeriesRenderer.setShowLabels(false);
		_multiSeriesRenderer.setLabelsTextSize(22.0f);
		_multiSeriesRenderer.setShowGrid(true);
		_multiSeriesRenderer.setZoomEnabled(false, false);
		
		_multiSeriesRenderer.setZoomButtonsVisible(false);
		
		_multiSeriesRenderer.setBarSpacing(0.5);
		
		// The first cursor uses the window centre as a sample index, and the labels follow that
		// same index.
		_data_visualization_controller.updateDataVisualizationProductVariable3dCursor(_chart_axis_mid, 
																							real_min_value, real_max_value, _zoom_value);
		
		updateLabelsWithValueIndex(_chart_axis_mid);
		
		// Only with the first chart: the chart keeps its listener when another variable is charted.
		if (!_product_variable_created)
			_data_chart.addPanListener(new PanListener() {
			    public void panApplied() {
			    	doUpdateCurrentChartCursor();
			    	_chart_panning_done = true;
			    }
			});
		_chartContainer.requestLayout();
		_chartContainer.invalidate();
		
		int current_Color = Color.TRANSPARENT;
		// One series per run of equal colour, because each series renderer holds a single colour.
		// current_Color starts as no opaque colour, so the first sample, black or not, opens a series.
		int i_Color = Color.rgb((int)(_var_values.get(2).get(0) * 255), (int)(_var_values.get(3).get(0) * 255), 
														(int)(_var_values.get(4).get(0) * 255));
		
		// Initialize single bars in the plot
		for (int i = 0; i < _var_values.get(0).size(); ) {
			if (i_Color != current_Color) {
				XYValueSeries valuesSeriespart = new XYValueSeries("Data Visualization_" + _dataset.getSeriesCount());
				current_Color = i_Color;
				
				XYSeriesRenderer seriesRendererPart = new XYSeriesRenderer();
				seriesRendererPart.setColor(current_Color);
				seriesRendererPart.setChartValuesSpacing(0.1f);
				XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(
													        XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
			    fill.setColor(current_Color);
			    seriesRendererPart.addFillOutsideLine(fill);
				
				// A series takes samples while the colour of the sample just added still matches
				// its own. The sample where the colour changes is added to the old series before
				// the loop leaves, and the guard stops one short of the last sample. Example:
				// colours A,A,B,B put samples 0 to 2 in an A series; the B series opens at index
				// 3, gets no sample, and the outer loop steps past it.
				while (i_Color == current_Color && i < _var_values.get(0).size()-1) {
					float scaled_value = _var_values.get(1).get(i);
					float normalized_value = normalizedValue(scaled_value, _min_value, _max_value, 
																									real_min_value, real_max_value,
																									scale_unit);
					float y = normalized_value * (real_max_value - real_min_value);
					
					// x is seconds since the first sample; y is rebuilt from the normalised value
					// so it lands inside the shifted axis range.
					valuesSeriespart.add(_var_values.get(0).get(i), y + real_min_value - y_offset);
					
					i_Color = Color.rgb((int)(_var_values.get(2).get(i) * 255), 
														(int)(_var_values.get(3).get(i) * 255), (int)(_var_values.get(4).get(i) * 255));
					i++;
				}
				
				Log.i(TAG, "Adding series " + valuesSeriespart.getTitle() + "  R: " + 
			           (int)(_var_values.get(2).get(i) * 255) + 
			           "  G: " + (int)(_var_values.get(3).get(i) * 255) + "  B: " + (int)(_var_values.get(4).get(i) * 255));
				
				// Series and renderer are appended at the same position, keeping each pair at
				// matching indexes.
				_dataset.addSeries(_dataset.getSeriesCount(), valuesSeriespart);
				_multiSeriesRenderer.addSeriesRenderer(_multiSeriesRenderer.getSeriesRendererCount(), seriesRendererPart);
			}
			else
				i++;
		}
		
		Log.i(TAG, "Added " + _multiSeriesRenderer.getSeriesRendererCount() + " series.");
		
		View cursor_line = (View) findViewById(R.id.visualization_cursor_line);
		cursor_line.setVisibility(View.VISIBLE);
		_data_chart.repaint();
	}
	
	/**
	 * Looks for the sample whose time equals the x position rounded to a whole second plus the
	 * first sample's time. The current sample is tried first, then a linear scan from 0; no match
	 * returns the sample count. Example: x = 154.4 with first time 1000 looks for 1154.
	 */
	int valueIndexFromTimeInterval(float time_interval) {
		int i = 0;
		float target_time_in_seconds = Math.round(time_interval);
		target_time_in_seconds = target_time_in_seconds + _min_time_in_seconds;
		int n = _data_visualization_controller.getDataVisualizationProductValueCount();
		int time_in_seconds = _data_visualization_controller.getDataVisualizationProductValueTimeInSeconds(_current_value_index);
		
		if (target_time_in_seconds == time_in_seconds)
			return _current_value_index;
		else {
			while (i < n) {
				if (target_time_in_seconds == _data_visualization_controller.getDataVisualizationProductValueTimeInSeconds(i)) {
					return i;
				}
				i++;
			}
		}
		
		return i;
	}
	
	/**
	 * Posts its work to the UI thread, so callers on any thread can use it. An index past the last
	 * sample resets the labels to their empty forms.
	 */
	void updateLabelsWithValueIndex(final int index_value) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (index_value < _data_visualization_controller.getDataVisualizationProductValueCount()) {
					int time_in_seconds = _data_visualization_controller.
																					getDataVisualizationProductValueTimeInSeconds(index_value);
					// The sample's offset in seconds is added to the product start in
					// milliseconds; a sample 90 s in adds 90000.
					time_in_seconds = (int)((float)time_in_seconds - _min_time_in_seconds);
					String picker_date_string = _utils_activity.getDateTimeStringFromDateTime(_datetime_from + time_in_seconds*1000, 
																						"MMM dd, yyyy, hh:mm:ss aa"); 
					_data_product_date.setText(picker_date_string);
					
					float latitude = _data_visualization_controller.getDataVisualizationProductValueLatitude(index_value);
					float longitude = _data_visualization_controller.getDataVisualizationProductValueLongitude(index_value);
					String lat_suffix = "";
					String lon_suffix = "";
					// Hemisphere letter from the sign, shown with the absolute value: -12.345
					// becomes "Lat:12.35° S". Zero counts as N or E.
					if (latitude < 0)
						lat_suffix = "S";
					else
						lat_suffix = "N";
					if (longitude < 0)
						lon_suffix = "W";
					else
						lon_suffix = "E";
					
					String lat = String.format("Lat:%.2f\u00B0 %s", Math.abs(latitude), lat_suffix);
					String lon = String.format("Lon:%.2f\u00B0 %s", Math.abs(longitude), lon_suffix);
					_data_product_lat.setText(lat);
					_data_product_lon.setText(lon);
	
					// Shown with four decimals as the raw value times the scale unit, without
					// threshold clamping.
					float value = _data_visualization_controller.getDataVisualizationProductVariableValueParseAsFloat(
																													_variable_index, index_value);
					float scale_unit = _data_visualization_controller.getDataVisualizationProductVariableScaleUnitAsFloat(_variable_index);
					
					float scaled_value = value * scale_unit;
					String current_value = String.format("%.4f %s", scaled_value, _data_visualization_controller.
																									getDataVisualizationProductVariableUnitName(_variable_index));
					
					_variable_current_value.setText(current_value);
				}
				else {
					_data_product_date.setText("");
					_data_product_lat.setText("Lat:");
					_data_product_lon.setText("Lon:");
					_variable_current_value.setText("");
				}
			}
		});
	}
	
	// Clear cache images before reading - So avoid reading of old screenshot
	private void clearScreenshotFolder() {
		// Deletes only the folder's direct entries, and does nothing when the folder doesn't exist
		// yet.
		File imagesDir = new File(SCREENSHOTFOLDERPATH);	
		if (imagesDir.exists()) {
			//delete all files
			Log.d(TAG, "Clearing folder :" + imagesDir.getAbsolutePath());
			
			String[] children = imagesDir.list();
			for (int i=0; i < children.length; i++)
				new File(imagesDir, children[i]).delete();
		}
	}
	
	/**
	 * Draws the range layout into a bitmap on a worker thread. The 3D image becomes the first
	 * attachment when present. An exception is logged and closes the progress dialog.
	 */
	private void doSendScreenshot() {
		_progress_mail_dialog = ProgressDialog.show(DataVisualizationActivity.this, "", "Composing mail. Please wait ...", false);
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {	
					ArrayList<String> bitmap_list = new ArrayList<String>();
					
					// The range layout is drawn into a bitmap of its current size, and the plot
					// PNG is saved before any 3D one.
					LinearLayout layout_plot = (LinearLayout) findViewById(R.id.layoutDataProductsRange);
					layout_plot.setDrawingCacheEnabled(true);
					
					_plot_bitmap = Bitmap.createBitmap(layout_plot.getWidth(), layout_plot.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(_plot_bitmap);
					layout_plot.draw(canvas);
					
					String plot_filepath = saveBitmap(_plot_bitmap_name);
					bitmap_list.add(plot_filepath);
					
					// The snapshot requested by the mail button may not exist yet; a null here
					// leaves the second try to sendEmailWithMultipleAttachments.
					_gl_surface_3d_bitmap = SceneGLSurfaceView.getSnapshotBitmap();
					if (_gl_surface_3d_bitmap != null) { 
						String gl_surface_filepath = saveBitmap(_3d_bitmap_name);
						bitmap_list.add(0, gl_surface_filepath); // add 3d image as first attachment
					}
					
					sendEmailWithMultipleAttachments(bitmap_list);
				}
				catch(Exception e) {
					Log.e(TAG, "doSendScreenshot ex:" + e.toString());
					_progress_mail_dialog.dismiss();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Writes the bitmap matching bitmap_name as PNG into the screenshot folder, creating it when
	 * needed; a name matching neither static name yields an empty file. Write errors are only
	 * logged and the path is returned either way, and only files that exist are attached later.
	 */
	private String saveBitmap(String bitmap_name) throws IOException {
		Log.d(TAG, "saveBitmap(): " + bitmap_name);
		File imageFile = null;
		File imagesDir = new File(SCREENSHOTFOLDERPATH);
			
		if (!imagesDir.exists()) {
			imagesDir.mkdir();
			Log.d(TAG, "Screenshot folder created:" + imagesDir.getAbsolutePath());
		}
		
		imageFile = new File(SCREENSHOTFOLDERPATH, bitmap_name);
		FileOutputStream fos;
		
		try {
		   fos = new FileOutputStream(imageFile);
		   
		   if (bitmap_name.contentEquals(_3d_bitmap_name))
			   _gl_surface_3d_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		   else if (bitmap_name.contentEquals(_plot_bitmap_name))
		    	_plot_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		   fos.flush();
		   fos.close();  
		} catch (FileNotFoundException e) {
		   Log.d(TAG, "FileNotFoundException: " + imageFile.getAbsolutePath() + " not found; " + e.toString());   
		} catch (IOException e) {
		   Log.e("TAG", "IOException e:" + e.toString());      
		}
		
		return imageFile.getAbsolutePath();
	}
	
	/**
	 * Tries the 3D snapshot once more, then builds an ACTION_SEND_MULTIPLE intent whose subject
	 * and body repeat what is on screen and whose attachments are FileProvider URIs with read
	 * permission. The progress dialog closes just before the chooser opens; the method always
	 * returns true.
	 */
	public boolean sendEmailWithMultipleAttachments(ArrayList<String> filePaths) {
		// Try another time to make sure 3D bitmap is ready  
		if (_gl_surface_3d_bitmap == null) {
			_gl_surface_3d_bitmap = SceneGLSurfaceView.getSnapshotBitmap();
			if (_gl_surface_3d_bitmap != null) { 
				try {
					String gl_surface_filepath = saveBitmap(_3d_bitmap_name);
					filePaths.add(0, gl_surface_filepath);
				}
				catch (Exception e) {
					Log.e(TAG, "sendEmailWithMultipleAttachments files ex:" + e.toString());
				}
			}
		}
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE); 
		
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
												 "ESA CryoSat product: " + _data_product_name_v.getText());
		
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		String data_lat = _data_product_lat.getText().toString();
		String data_lon = _data_product_lon.getText().toString();
		// Built from the labels as currently shown, so it describes the sample under the cursor.
		String email_text = "CryoSat data" + "\n\n" + " - Product Name: " + _data_product_name_v.getText() + "\n\n" +
												 " - Variable: " + _data_variable_name_v.getText() + "\n\n" +
												 " - Date: " + _data_product_date.getText() + "\n\n" +
												 " - Latitude: " + data_lat + "\n\n" +
												 " - Longitude: " + data_lon + "\n\n" +
												 " - Value: " + _variable_current_value.getText() + "\n\n\n\n" +
												 " Mail from ESA cryosat app";
		
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, email_text);
		
		// has to be an ArrayList
		if (filePaths != null) {
			ArrayList<Parcelable> urisParcelable = new ArrayList<Parcelable>();
			//convert from paths to Android friendly Parcelable Uri's
			for (String file : filePaths) {
				Log.d(TAG, "sendMail(): adding " + file.toString());
				File fileIn = new File(file.toString());

				if (fileIn.exists()) {
					// The authority is the package name plus ".provider", which must match a
					// FileProvider declared by the app; paths whose file doesn't exist are
					// skipped.
					Uri photoURI = FileProvider.getUriForFile(DataVisualizationActivity.this,
							   getApplicationContext().getPackageName() + ".provider", fileIn);
					
					// Also makes the file readable by everyone, on top of the URI grant flag.
					fileIn.setReadable(true, false);
					
					urisParcelable.add(photoURI);
				}
			}
			
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisParcelable);
		}
		
		// setType replaces the earlier value, so the intent carries "message/rfc822".
		emailIntent.setType("image/png");
		emailIntent.setType("message/rfc822");
		
		_progress_mail_dialog.dismiss();
		
		startActivity(Intent.createChooser(emailIntent, "Send mail"));
		return true;
	}
	
	/**
	 * Moves the visible x window every 10 ms for one second (about 100 ticks) by _smooth_factor,
	 * which drops each tick by a thirtieth of its start value down to 1. Example: 3.2 drops about
	 * 0.107 per tick and reaches 1 on the 21st tick. to_right false shifts the window towards
	 * higher x.
	 */
	private void doSmoothPanScrolling(final boolean to_right, float velocity) {
		final float damper_factor = _smooth_factor / 30.0f;
		_scrolling_to_right = to_right;
		
		new CountDownTimer(1000, 10) {
		     public void onTick(long millisUntilFinished) {
		    	 // Ticks do nothing after a stop request, or once a later fling in the other
		    	 // direction has changed _scrolling_to_right.
		    	 if (!_stop_scrolling && to_right == _scrolling_to_right) {
				    	 if (!to_right) 
					    	{
					    		// Near the pan limit the window snaps to end exactly at the limit,
					    		// keeping its width _chart_axis_max, and scrolling stops.
					    		if ((_multiSeriesRenderer.getXAxisMax() + _smooth_factor) < _multiSeriesRenderer.getPanLimits()[1]) {
							    	_multiSeriesRenderer.setXAxisMin(_multiSeriesRenderer.getXAxisMin() + _smooth_factor);
							    	_multiSeriesRenderer.setXAxisMax(_multiSeriesRenderer.getXAxisMax() + _smooth_factor);
					    		}
						    	else {
						    		_multiSeriesRenderer.setXAxisMin(_multiSeriesRenderer.getPanLimits()[1] - _chart_axis_max);
						    		_multiSeriesRenderer.setXAxisMax(_multiSeriesRenderer.getPanLimits()[1]);
						    		_stop_scrolling = true;
						    	}
					    	}
					    	else {
					    		if ((_multiSeriesRenderer.getXAxisMin() - _smooth_factor) > _multiSeriesRenderer.getPanLimits()[0]) {
					    			_multiSeriesRenderer.setXAxisMin(_multiSeriesRenderer.getXAxisMin() - _smooth_factor);
						    		_multiSeriesRenderer.setXAxisMax(_multiSeriesRenderer.getXAxisMax() - _smooth_factor);
					    		}
					    		else {
					    			_multiSeriesRenderer.setXAxisMin(_multiSeriesRenderer.getPanLimits()[0]);
						    		_multiSeriesRenderer.setXAxisMax(_multiSeriesRenderer.getPanLimits()[0] + _chart_axis_max);
						    		_stop_scrolling = true;
					    		}
					    	}
					    	_smooth_factor = Math.max(1.0f, _smooth_factor - damper_factor);
					    	// The cursor, labels and 3D cursor follow every tick.
					    	doUpdateCurrentChartCursor();
					    	
				    	_chartContainer.invalidate();
						_data_chart.repaint();
		    	}
		    }

		     // Clears both flags when the second is up, even if scrolling stopped earlier.
		     public void onFinish() {
		    	 _stop_scrolling = false;
		    	 _is_scrolling = false;
		     }
		}.start();
	}
	
	/**
	 * The cursor is the centre of the visible window; 0..308 gives 154. _current_value_index
	 * changes only when a sample matches, but the 3D cursor and labels get the raw result, and a
	 * result equal to the sample count clears the labels.
	 */
	private void doUpdateCurrentChartCursor() {
		float cursor = (float)(_multiSeriesRenderer.getXAxisMin()	+ (((_multiSeriesRenderer.getXAxisMax() - 
												 		_multiSeriesRenderer.getXAxisMin()) / 2.0)));
		
		int value_index = valueIndexFromTimeInterval(cursor);
		if (value_index < _data_visualization_controller.getDataVisualizationProductValueCount())
			_current_value_index = value_index;
		
		_data_visualization_controller.updateDataVisualizationProductVariable3dCursor(value_index, 
				_min_value, _max_value, _zoom_value);
		updateLabelsWithValueIndex(value_index);
	}
	
	// Cloud - Start
	private void cloudInitNetworkCommunication() {
		// Connects the shared SocketClient to the server address and port held in UtilsActivity;
		// runs on each resume while cloud mode is on.
		Log.d(TAG, "cloudInitNetworkCommunication");
		_socket_client_cloud = SocketClient.getInstance();
		_socket_client_cloud.connect(UtilsActivity.CLOUD_SERVER_IP, UtilsActivity.CLOUD_SERVER_PORT);
    }
	
	/**
	 * Asks before sending a download request. On confirm, "Cloud_enabled" is checked again and
	 * "1:<UUID>:<displayed product name>" is written; nothing is sent if the flag is off by then.
	 */
	public void showConfirmDialog() {
		AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
		confirmDialogBuilder.setTitle("Confirm download");
		confirmDialogBuilder.setMessage("Are you sure to download this product on the Cloud ?");
		confirmDialogBuilder.setCancelable(true);  
		confirmDialogBuilder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	SharedPreferences shared_pref = getSharedPreferences("esacryosatapp.esa_account", MODE_PRIVATE);
				if (shared_pref.getString("Cloud_enabled", "").contentEquals("TRUE")) {
					String str_UUID = shared_pref.getString("UUID_cloud", "");
					String str_product_name = _data_product_name_v.getText().toString();
					String request = "1:" + str_UUID + ":" + str_product_name;
					writeToSocketStream(request);
				}
            }
		});  
			
		confirmDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
	        }
		});  
			
		confirmDialogBuilder.show();
	}
	
	/**
	 * Fetches the shared client again and passes this activity as the callback for
	 * writeToSocketProcessFinish.
	 */
	private void writeToSocketStream(String request) {
		_socket_client_cloud = SocketClient.getInstance();
		_socket_client_cloud.writeToStreamDataVisualization(request, DataVisualizationActivity.this);
	}
	
	/**
	 * Connect, read and typed-write results are not used by this activity.
	 */
	@Override
	public void connectProcessFinish(boolean socket_connected) {}
	
	@Override
	public void readProcessFinish(ArrayList<String> output) {}
	
	/**
	 * Only a failed write is reported, with an alert asking the user to connect to the cloud
	 * server.
	 */
	@Override
	public void writeToSocketProcessFinish(boolean success) {
		Log.i(TAG, "writeToSocketStream:writeToSocketProcessFinish ||||");
		if (!success) {
			Log.d(TAG, "Problem writing to socket..");
			_utils_activity.showAlertDialog("No Cloud server connection!", 
														"You have to be connected to the Cloud server to use this feature.",
    													this);
			
		}
	}
	
	@Override
	public void writeToSocketProcessFinish(boolean success, String requestType) {}
	
	/**
	 * Fetches and gunzips the product off the UI thread, then parses it and builds the first chart
	 * and 3D model on the UI thread. Any IOException, including a bad gzip header, yields null and
	 * the error alert.
	 */
	class AsyncTaskUnzip extends AsyncTask<String, Void, byte[]> {
		
		/**
		 * Set from params[1] in doInBackground and read in onPostExecute, so the parse and the
		 * first 3D model use the same flag.
		 */
		boolean has_userData = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected byte[] doInBackground(String... params) { // (url, has user data)
			Log.d(TAG, "AsyncTaskUnzip: " + params[0]);
			
			byte[] result = null;
			InputStream inStream = null;
			try {
				if (params[1].equals("true"))
            		has_userData = true;
				
				URL url = new URL(params[0]);
				URLConnection urlConnection = url.openConnection(); 
				inStream = urlConnection.getInputStream();
				InputStream gzipInputStream = new GZIPInputStream(inStream);

				// An InputSource built from a stream hands that stream back from getByteStream, so
				// the buffered stream reads the decompressed bytes directly.
				InputSource is = new InputSource(gzipInputStream);
				InputStream input =  new BufferedInputStream(is.getByteStream());
 
				result = readBytes(input);

				// Closing the buffered stream also closes the gzip and connection streams beneath
				// it.
				input.close();
				
				Log.d(TAG, "AsyncTaskUnzip: readed " + result.length);
				
			} catch (BufferOverflowException e) {
				result = null;
			} catch (IOException e) {
                Log.d(TAG, "AsyncTaskUnzip - IOException: error.");
				result = null;
			} finally {
				// A failed read leaves the connection's stream open; closing it again does nothing.
				try { if (inStream != null) inStream.close(); } catch (IOException e) { }
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			// The progress widgets are hidden whether or not the download worked.
			_unzip_progress_bar.setVisibility(View.INVISIBLE);
			_unzip_text_v.setVisibility(View.INVISIBLE);
			
			if (result != null) {
				// Order matters: the product is parsed, doUpdate2DView then sets _min_value and
				// _max_value, and only then are the 3D model, values and cursor built with that
				// range.
				_data_visualization_controller.parseDataVisualizationProductData(result, result.length, has_userData);
				doUpdate2DView();
				Log.d(TAG, "onPostExecute: (result:" + result.length + ") done");
				
				Log.d(TAG, "onPostExecute: hasUserData -> " + has_userData);
				_data_visualization_controller.makeDataVisualization3dProductVariableModel(_variable_index, has_userData); 
				
				_data_visualization_controller.updateDataVisualization3dProductVariableValues(
		        		_variable_index, _min_value, _max_value, _zoom_value);
		        _data_visualization_controller.updateDataVisualizationProductVariable3dCursor(_current_value_index,
		        		_min_value, _max_value, _zoom_value);
		        
		        Log.d(TAG, "PostExecute _current_value_index=" + _current_value_index + " Min=" + 
		        		_min_value + " Max=" + _max_value);
			
		        // Controls that need parsed data are enabled only on success.
		        _variable_zoom_seekbar.setEnabled(true);
		        
		        final Button data_vis_variable_btn = (Button) findViewById(R.id.data_visualization_options_btn);
		        data_vis_variable_btn.setEnabled(true);
		        
		        final ImageButton mail_button = (ImageButton) findViewById(R.id.variable_mail_btn);
		        mail_button.setEnabled(true);
		        
		        // Set after the first doUpdate2DView, so that first initializeChart call still
		        // adds the pan listener.
		        _product_variable_created = true;
			}
			else {
                Log.d(TAG, "onPostExecute: http connection problem.");
    			// On failure the zoom, options and mail controls stay disabled.
    			_utils_activity.showAlertDialog("", 
														"Unable to retrieve CryoSat-2 data products.",
    													DataVisualizationActivity.this);
			}
		}
	}
	
}
