/*
 * Hosts three fragments (single download, multiple downloads, monitor) in one container and swaps
 * them with the bottom buttons by detaching one and attaching another, tracking which one is
 * attached with three flags. The shared Next button acts on whichever fragment is visible: for
 * single download it opens the products screen with the picked date, and for multiple downloads it
 * checks the date range and opens the area selection screen. onActivityResult takes the result
 * codes and line list defined by BroadcastIntentService and passes the first line to the matching
 * fragment. A successful single-download fetch also enables Next and the two other tabs, which
 * start disabled.
 */
package it.mivador.android.esacryosatapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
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

import java.util.ArrayList;

public class CloudActivity extends ActionBarActivity {
	private Button _cloud_next_button;
	private Button _monitor_refresh_button;
	private Button _monitor_option_button;
	protected UtilsActivity _utils_activity;
	/**
	 * Used both for the tab-switch transactions and for the tag lookups in the currentFragmentIs
	 * methods.
	 */
	FragmentManager mFragmentManager;
	 
	/**
	 * Starts null and is set only by showProgressDialog(true, ...), so showProgressDialog(false,
	 * ...) needs an earlier call with true.
	 */
	ProgressDialog _progress_dialog = null;
	
	public String _satellite_name = "";
	public String _tle_line_1_string = "";
	public String _tle_line_2_string = "";
	double _gps_latitude = 41.955845;
	double _gps_longitude = 12.546278;

	public boolean _celest_track = false;	
	public boolean _update_tle_done = false;
	
	CloudSingleDownloadFragment _fragment_cloud_single_d = null;
	CloudMultiDownloadsFragment _fragment_cloud_multi_d = null;
	CloudMonitorFragment _fragment_cloud_monitor = null;
	
	/**
	 * Exactly one flag is true after onCreate and after each tab click, matching the one attached
	 * fragment; the click handlers read them to decide what to detach.
	 */
	private boolean _frag_single = true;
	private boolean _frag_multi = false;
	private boolean _frag_monitor = false;
	
	/**
	 * Copied from the single-download fragment's _picker_date only when Next is pressed in that
	 * mode.
	 */
	public long _single_picker_date = 0;
	
	private static final String TAG = "CloudActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud);
		
		_utils_activity = UtilsActivity.getInstance();

		mFragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		
		_fragment_cloud_single_d = new CloudSingleDownloadFragment();
    	_fragment_cloud_multi_d  = new CloudMultiDownloadsFragment();
    	_fragment_cloud_monitor  = new CloudMonitorFragment();

    	// All three fragments share one container; the tags are what
    	// currentFragmentIsSingleDownload and its siblings look up later.
    	fragmentTransaction.add(R.id.cloudFragmentForChange, _fragment_cloud_single_d, "FRAGMENT_CLOUD_SINGLE_DOWN");
    	fragmentTransaction.add(R.id.cloudFragmentForChange, _fragment_cloud_multi_d, "FRAGMENT_CLOUD_MULTI_DOWN");
    	fragmentTransaction.add(R.id.cloudFragmentForChange, _fragment_cloud_monitor, "FRAGMENT_CLOUD_MONITOR");
		// The transaction goes on the back stack, but onBackPressed below is empty, so the back
		// key never pops it.
		fragmentTransaction.addToBackStack(null);
		// Detaching the other two in the same transaction leaves only the single-download fragment
		// visible at start, matching _frag_single = true.
		fragmentTransaction.detach(_fragment_cloud_multi_d);
		fragmentTransaction.detach(_fragment_cloud_monitor);
		fragmentTransaction.commit();

		Button cloud_home_button = (Button) this.findViewById(R.id.cloud_home_btn);
		cloud_home_button.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {

				v.setSelected(true);
				// Opens DataActivity with access_fragment_on set to true, then finishes this
				// activity so it does not stay underneath.
				Intent data_i = new Intent(CloudActivity.this, DataActivity.class);
				data_i.putExtra("access_fragment_on", true);
				startActivity(data_i);
				CloudActivity.this.finish();
			}
		});
		
		_cloud_next_button = (Button) this.findViewById(R.id.cloud_next_btn);
		_cloud_next_button.setVisibility(Button.VISIBLE);
		// Kept disabled until onActivityResult gets RESULT_CODE for the single-download request.
		_cloud_next_button.setEnabled(false);
		_cloud_next_button.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// The branch follows which tagged fragment is visible; if the monitor is visible
				// neither branch runs, and in that mode this button is hidden anyway.
				if (currentFragmentIsSingleDownload()) {

					// Stores ProductsFromCloud under ProductsFrom in the esacryosatapp.esa_account
					// preferences before leaving this screen.
					_utils_activity.writeToSharedPref(getApplicationContext(), "esacryosatapp.esa_account", "ProductsFrom", "ProductsFromCloud");
					// go to products activity
					Intent data_products_i = new Intent(CloudActivity.this, DataProductsActivity.class);
					_single_picker_date = _fragment_cloud_single_d._picker_date;
					data_products_i.putExtra("picker_date", _single_picker_date);
					startActivity(data_products_i);
					CloudActivity.this.finish();
				}
				else
				if (currentFragmentIsMultiDownloads()){
					// check if the end range is greater than the start selected range
					if (_fragment_cloud_multi_d._end_picker_date < _fragment_cloud_multi_d._start_picker_date) {
						// show alert Message
						showAlertDialogMessage("Warning", "Please, " +
								"check that End range date is greater than Start range date");
					}
					else {
						// go to map activity
						Intent cloud_multiarea_i = new Intent(CloudActivity.this, CloudMultiAreaSelectionActivity.class);
						cloud_multiarea_i.putExtra("from_picker_date", _fragment_cloud_multi_d._start_picker_date);
						cloud_multiarea_i.putExtra("to_picker_date", _fragment_cloud_multi_d._end_picker_date);
						// Unlike the single-download branch, this activity is not finished, so it
						// stays below the selection screen.
						startActivity(cloud_multiarea_i);
					}
				}
			}
		});
		
		_monitor_refresh_button = (Button) this.findViewById(R.id.cloud_monitor_refresh_button);
		_monitor_option_button = (Button) this.findViewById(R.id.cloud_monitor_option_button);
		// Refresh and option buttons belong to the monitor tab and stay hidden until it is chosen.
		_monitor_refresh_button.setVisibility(Button.GONE);
		_monitor_option_button.setVisibility(Button.GONE);
		// navigation buttons at the bottom of the screen
		final Button single_download_frag_button = (Button) this.findViewById(R.id.cloud_single_download_btn);
		final Button multi_download_frag_button = (Button) this.findViewById(R.id.cloud_multi_download_btn);
		final Button monitor_frag_button = (Button) this.findViewById(R.id.cloud_monitor_btn);
		
		single_download_frag_button.setSelected(true);
		multi_download_frag_button.setSelected(false);
		monitor_frag_button.setSelected(false);
		
		// Grey text plus disabled state; both tabs are enabled only after the date range fetch
		// succeeds.
		multi_download_frag_button.setTextColor(Color.rgb(120, 120, 120)); //grey
		multi_download_frag_button.setEnabled(false); // not enabled on selection to start with
		
		monitor_frag_button.setTextColor(Color.rgb(120, 120, 120));
		monitor_frag_button.setEnabled(false); // not enabled on selection to start with
		
		single_download_frag_button.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				
				_cloud_next_button.setVisibility(Button.VISIBLE);
				_monitor_refresh_button.setVisibility(Button.GONE);
				_monitor_option_button.setVisibility(Button.GONE);
				
				// Next keeps one button but changes its label per tab: Products here, Selection
				// for multiple downloads.
				_cloud_next_button.setText("Products");
				
				single_download_frag_button.setTextColor(Color.rgb(250, 250, 250));
				multi_download_frag_button.setTextColor(Color.rgb(120, 120, 120));
				monitor_frag_button.setTextColor(Color.rgb(120, 120, 120));
				
				single_download_frag_button.setSelected(true);
				multi_download_frag_button.setSelected(false);
				monitor_frag_button.setSelected(false);
				
				FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Only one other fragment can be attached, so at most one detach is needed; if
				// single download is already attached, neither flag is set and it is just attached
				// again.
				if (_frag_multi) {
					fragmentTransaction.detach(_fragment_cloud_multi_d);
					_frag_multi = false;
				}
				else {
					if (_frag_monitor) {
						fragmentTransaction.detach(_fragment_cloud_monitor);
						_frag_monitor = false;
					}	
				}
				fragmentTransaction.attach(_fragment_cloud_single_d);
				fragmentTransaction.commit();
				_frag_single = true;
			}
		});
		
		multi_download_frag_button.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				
				_cloud_next_button.setVisibility(Button.VISIBLE);
				_monitor_refresh_button.setVisibility(Button.GONE);
				_monitor_option_button.setVisibility(Button.GONE);
				
				_cloud_next_button.setText("Selection");
				
				multi_download_frag_button.setTextColor(Color.rgb(250, 250, 250));
				single_download_frag_button.setTextColor(Color.rgb(120, 120, 120));
				monitor_frag_button.setTextColor(Color.rgb(120, 120, 120));
				
				multi_download_frag_button.setSelected(true);
				single_download_frag_button.setSelected(false);
				monitor_frag_button.setSelected(false);
				
				// detach previous fragment and attach the new one
				FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				if (_frag_single) {
					fragmentTransaction.detach(_fragment_cloud_single_d);
					_frag_single = false;
				}
				else {
					if (_frag_monitor) {
						fragmentTransaction.detach(_fragment_cloud_monitor);
						_frag_monitor = false;
					}	
				}
				fragmentTransaction.attach(_fragment_cloud_multi_d);
				fragmentTransaction.commit();
				_frag_multi = true;
			}
		});
		
		monitor_frag_button.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				
				// Monitor mode swaps the Next button for the refresh and option buttons.
				_cloud_next_button.setVisibility(Button.GONE);
				_monitor_refresh_button.setVisibility(Button.VISIBLE);
				_monitor_option_button.setVisibility(Button.VISIBLE);
				
				monitor_frag_button.setTextColor(Color.rgb(250, 250, 250));
				single_download_frag_button.setTextColor(Color.rgb(120, 120, 120));
				multi_download_frag_button.setTextColor(Color.rgb(120, 120, 120));
				
				monitor_frag_button.setSelected(true);
				single_download_frag_button.setSelected(false);
				multi_download_frag_button.setSelected(false);
				
				// detach previous fragment and attach the new one
				FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Same detach rule as the other tabs: whichever of the other two flags is set
				// shows which fragment to remove.
				if (_frag_multi) {
					fragmentTransaction.detach(_fragment_cloud_multi_d);
					_frag_multi = false;
				}
				else {
					if (_frag_single) {
						fragmentTransaction.detach(_fragment_cloud_single_d);
						_frag_single = false;
					}	
				}
				fragmentTransaction.attach(_fragment_cloud_monitor);
				fragmentTransaction.commit();
				_frag_monitor = true;
			}
		});
		
		_monitor_refresh_button.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// Refresh and options are handed to the monitor fragment, which holds that logic.
				_fragment_cloud_monitor.doCloudRefresh();
			}
		});
		
		_monitor_option_button.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				_fragment_cloud_monitor.doMonitorShowOptions();
			}
		});
		
		Log.i(TAG,"Cloud: onCreate end");
	}

	/**
	 * Back key presses are ignored, so leaving is done with the home button or the action bar up
	 * item.
	 */
	@Override
	public void onBackPressed() { }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	 
	   boolean ret_value = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Goes to the parent activity that NavUtils finds for this activity.
				NavUtils.navigateUpFromSameTask(this);
		        break;
		    default:
		        ret_value = super.onOptionsItemSelected(item);
		} 

		return ret_value; 
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Log.d(TAG, "On state saved");
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Log.d(TAG, "Cloud onPause");
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		Log.i(TAG, "Cloud onResume");

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Cloud onDestroy");
	}
	
	/**
	 * Passing true creates a new non-cancelable dialog with an empty title; passing false
	 * dismisses the last one created.
	 */
	public void showProgressDialog(boolean on, String dialog_message) {
		if (on)
			_progress_dialog = ProgressDialog.show(this, "", dialog_message , false);
		else
			_progress_dialog.dismiss();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data); 
      
      Log.d(TAG,"Cloud onActivityResult");
      
      // Handled only while the single-download fragment is visible, and only when the request code
      // matches that fragment's HTTP_REQUEST_CODE.
      if (currentFragmentIsSingleDownload() && requestCode == _fragment_cloud_single_d.HTTP_REQUEST_CODE) {
    	  switch (resultCode) {
    	  case BroadcastIntentService.RESULT_CODE:
    		  ArrayList<String> read_lines= data.getStringArrayListExtra(BroadcastIntentService.READ_LINES_LIST);
		  
    		  // The service adds an empty string on failure, but on success the list can be empty
    		  // if the response had no lines; only the first line is used.
    		  if (read_lines.size()>0)
    			  _fragment_cloud_single_d.setDateTimeRangeStrings(read_lines.get(0));
        
    		  // Force hourglass removal.
    		  showProgressDialog(false, "");
    		  // Date range is now known, so Next and the other two tabs can be used.
    		  setNextButtonEnabled(true);
    		  
    		  Button multi_download_frag_button = (Button) this.findViewById(R.id.cloud_multi_download_btn);
    		  final Button monitor_frag_button = (Button) this.findViewById(R.id.cloud_monitor_btn);
    		  multi_download_frag_button.setEnabled(true); // enabled after dates have been fetched from Server
    		  monitor_frag_button.setEnabled(true);
    		 
    		  break;
    	  // Only logs it; the progress dialog and buttons are left as they are.
    	  case BroadcastIntentService.INVALID_URL_CODE:
    		  Log.d(TAG,"onActivityResult : INVALID_URL_CODE");
    		  break;
    	  // Removes the waiting dialog before the alert so the user can dismiss the alert.
    	  case BroadcastIntentService.ERROR_CODE:
    		  Log.d(TAG,"onActivityResult :CryoSat-2 data range ERROR_CODE");
    		  showProgressDialog(false, "");
    		  _utils_activity.showAlertDialog("", "Unable to download CryoSat-2 data time range information.", this);
    		  break;
    	  default:
    		  break;
    	  }
      }
      // A separate if rather than else: it is checked on every result, with no visibility check,
      // since the multi fragment is created in onCreate.
      if (_fragment_cloud_multi_d != null && requestCode == _fragment_cloud_multi_d.HTTP_REQUEST_CODE) {
    	  switch (resultCode) {
    	  case BroadcastIntentService.RESULT_CODE:
    		  ArrayList<String> read_lines= data.getStringArrayListExtra(BroadcastIntentService.READ_LINES_LIST);
    		  // As above, only the first returned line is passed to the fragment.
    		  if (read_lines.size()>0) {
    			  _fragment_cloud_multi_d.setDateTimeRangeStrings(read_lines.get(0));
    		  }
    		  break;
    	  case BroadcastIntentService.INVALID_URL_CODE:
    		  Log.d(TAG,"onActivityResult Multi: INVALID_URL_CODE");
    		  break;
    	  // This branch shows the alert but does not dismiss any progress dialog.
    	  case BroadcastIntentService.ERROR_CODE:
    		  Log.d(TAG,"onActivityResult Multi:CryoSat-2 data range ERROR_CODE");
    		  _utils_activity.showAlertDialog("", "Unable to download CryoSat-2 data time range information.", this);
  			  break;
    	  default:
    		  break;
    	  }
      }
	  
    }
	
	public void setNextButtonEnabled(boolean on) {
		_cloud_next_button.setEnabled(on);	
	}
	
	public void setNextButtonSelected(boolean on) {
		_cloud_next_button.setSelected(on);	
	}
	
	public void showAlertDialogMessage(String title, String message) {
		_utils_activity.showAlertDialog(title, message, CloudActivity.this);
	}

	/**
	 * A detached fragment is not visible, so this is true only for the tab currently attached and
	 * shown; a missing tag gives false.
	 */
	public boolean currentFragmentIsSingleDownload() {
		 Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_CLOUD_SINGLE_DOWN");
		 return (current_fragment!=null ? current_fragment.isVisible() : false);
	}
	
	public boolean currentFragmentIsMultiDownloads() {
		 Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_CLOUD_MULTI_DOWN");
		 return (current_fragment!=null ? current_fragment.isVisible() : false);
	}
	
	public boolean currentFragmentIsMonitor() {
		 Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_CLOUD_MONITOR");
		 return (current_fragment!=null ? current_fragment.isVisible() : false);
	}
}
