/*
 * Lets the user switch between a data-view fragment and a data-access fragment that share one
 * container, and sends them on to the products, cloud or home screens. The tab buttons swap the
 * two fragments with attach and detach, and the products button picks its target from whichever
 * fragment is visible. A download result from the view fragment arrives in onActivityResult, which
 * hides the progress dialog and unlocks the products and access buttons. The _fragment_access_on
 * flag is shared by the tab listeners, onResume and setProductsButtonEnabled, and keeps the access
 * fragment in front across a resume.
 */
package it.mivador.android.esacryosatapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class DataActivity extends ActionBarActivity {
	// Data custom fields
 	private static final String TAG = "DataActivity";
	
    ProgressDialog _progress_dialog = null;

    private Button _products_button;
	    
	// Fragment custom fields
    DataViewFragment _fragment_view;
    DataAccessFragment _fragment_access;
    /**
     * Starts from the intent extra in onCreate and is then set by the two tab buttons; onResume
     * reads it to bring the access fragment back, and setProductsButtonEnabled only acts while it
     * is true.
     */
    public boolean _fragment_access_on;
 
    FragmentManager mFragmentManager;
    private Button view_frag_button;
    private Button access_frag_button;
  
 	public String _satellite_name = "";
  	public String _tle_line_1_string = "";
 	public String _tle_line_2_string = "";
    double _gps_latitude = 41.955845;
    double _gps_longitude = 12.546278;
     
    public boolean _celest_track = false;
	public boolean _update_tle_done = false;
	// utility activity
	protected UtilsActivity _utils_activity;
    
	public DataActivity() {
		_fragment_access_on = false;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);
      
        // flag if the data access fragment has to be shown
 	    Intent intent = getIntent();
	    if (intent != null) {
	        // A missing extra gives false, so the view fragment is the default.
	        _fragment_access_on = intent.getBooleanExtra("access_fragment_on", false);
	    }
        
        // activity utility object
        _utils_activity = UtilsActivity.getInstance();
        mFragmentManager 	= getFragmentManager();  
   	    // fragment transaction, needed to add, remove, replace, or perform other actions with the fragments present in an Activity
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
   		// create the fragment; after a re-creation the fragment manager has restored both with their tags
        if (savedInstanceState == null) {
            // Both fragments go into the same container in one transaction and neither is
            // detached, so both start attached and the view fragment, added second, sits above the
            // access one.
            _fragment_view = new DataViewFragment();
            _fragment_access = new DataAccessFragment();
            fragmentTransaction.add(R.id.dataFragmentForChange, _fragment_access, "FRAGMENT_DATA_ACCESS");
            fragmentTransaction.add(R.id.dataFragmentForChange, _fragment_view, "FRAGMENT_DATA_VIEW");
            // Since onBackPressed is empty, the back key never pops this entry.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            // These tags must match the ones used when adding; a mismatch leaves the fields null
            // and the tab and products listeners would then fail.
            _fragment_view = (DataViewFragment) mFragmentManager.findFragmentByTag("FRAGMENT_DATA_VIEW");
            _fragment_access = (DataAccessFragment) mFragmentManager.findFragmentByTag("FRAGMENT_DATA_ACCESS");
        }
   	    
    	//
    	// settings ui 
    	//
        final Button home_button = (Button) findViewById(R.id.data_home_btn);
        home_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// close the access socket and leave the activity
                v.setSelected(true);
			    // The access fragment's socket is closed before leaving.
			    if (_fragment_access != null)
			    	_fragment_access.doCloseSocket();
                finish();
            }
        });
		//
		//
		// Data: products button
		//
		//
        _products_button = (Button) findViewById(R.id.data_products_btn);
        // Stays disabled until onActivityResult receives RESULT_CODE for the data range download.
        _products_button.setEnabled(false);
        _products_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    			v.setSelected(true);
    			// The view is tested first, so while both fragments are attached, as right after
    			// first creation, the products branch is taken.
    			if (currentFragmentIsView() == true) {
					Log.d(TAG,"Next - Current item is: Data View");
					// start again the selection of products
			    	_utils_activity.writeToSharedPref(getApplicationContext(), "esacryosatapp.esa_account", "ProductsFrom", "");
					Intent data_products_i = new Intent (DataActivity.this, DataProductsActivity.class);
                    // Carries the date picked in the view fragment to the products screen.
                    data_products_i.putExtra("picker_date",_fragment_view._picker_date);
                    startActivity(data_products_i);
				    finish();
    			} else if (currentFragmentIsAccess() == true) {
					Log.d(TAG,"Next - Current item is: Data Access");
					// open cloud activity for download
					Intent data_cloud_i = new Intent (DataActivity.this, CloudActivity.class);
					startActivity(data_cloud_i);
					finish();
    			}
    		}
        } );
        //
		// view products fragment button
        // 
		view_frag_button = (Button) findViewById(R.id.data_view_btn);
		// access products fragment button
		access_frag_button = (Button) findViewById(R.id.data_access_btn);	
		// The access tab is greyed out and disabled until the range data has arrived.
		access_frag_button.setTextColor(Color.rgb(120, 120, 120));
		access_frag_button.setEnabled(false);
		
		view_frag_button.setSelected(true);
		access_frag_button.setSelected(false);
		// click listener for click on button
		view_frag_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_fragment_access_on = false;
				_products_button.setText("Products");
				view_frag_button.setTextColor(Color.rgb(250, 250, 250));
				access_frag_button.setTextColor(Color.rgb(120, 120, 120));		
				view_frag_button.setSelected(true);
				access_frag_button.setSelected(false);
				// manage fragment by event 
				FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.attach(_fragment_view);
				fragmentTransaction.detach(_fragment_access);
				fragmentTransaction.commit();
			}
		});
		// click listener for click on button
		access_frag_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_fragment_access_on = true;
				doShowFragmentAccess();
			}
		});
		Log.i(TAG,"Data: onCreate end");
    }
    
    /**
     * With back disabled, the screen is left only through the home, products or up-navigation
     * actions.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        Log.i(TAG,"Data: onOptionsItemSelected");
        switch(item.getItemId()) {   
            case android.R.id.home: {
                // Up navigation goes back to the parent activity in the same task instead of going
                // through the back stack.
                NavUtils.navigateUpFromSameTask(this);
                retval = true;
                break;
            }
            default:
                retval = super.onOptionsItemSelected(item);
        } 
        return retval;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "On state saved");
    }
    @Override
    public void onPause() {
       super.onPause();
       Log.d(TAG,"Data onPause");      
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG,"Data onResume");  
	    // Brings the access fragment back after a pause if it was the one last chosen or was asked
	    // for by the intent.
	    if (_fragment_access_on == true)
	    	doShowFragmentAccess();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"Data onDestroy");
    }
    private void doShowFragmentAccess() {
    	// refresh the data access fragment
    	_fragment_access.refresh();
		_products_button.setText("Download");
 		access_frag_button.setTextColor(Color.rgb(250, 250, 250));
  		view_frag_button.setTextColor(Color.rgb(120, 120, 120));
  		access_frag_button.setSelected(true);
   		view_frag_button.setSelected(false);
		// data access
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.attach(_fragment_access);
		fragmentTransaction.detach(_fragment_view);
		fragmentTransaction.commit();
    }
    /**
     * Only the most recently created dialog is kept in the field. Hiding dismisses that one, if any.
     */
    public void showProgressDialog(boolean displaying, String dialog_message, boolean cancelable) {
		if (displaying == true) {
			if (cancelable == true) {
 			    // In this branch the dialog gets a Cancel button that dismisses it, while
 			    // setCancelable(false) stops the back key and outside touches from closing it.
 			    _progress_dialog = new ProgressDialog(this);
 			    _progress_dialog.setMessage(dialog_message);
     			_progress_dialog.setCancelable(false);
   			    _progress_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
   			            new DialogInterface.OnClickListener() {
  					        public void onClick(DialogInterface dialog, int which) {
      				            dialog.dismiss();
   					        }
   			            });
 			    _progress_dialog.show();
			} else {
 			   // The four-argument show creates a dialog with an empty title and no Cancel button,
 			   // and it is not indeterminate.
 			   _progress_dialog =  ProgressDialog.show(this,"",dialog_message,false);
			}
		} else if (_progress_dialog != null) {      	 
      	    _progress_dialog.dismiss();      	   
		}
	}
 	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {   
		super.onActivityResult(requestCode, resultCode, data);
		// check the returning code to see which operation has ended
		Fragment current_fragment =  mFragmentManager.findFragmentByTag("FRAGMENT_DATA_VIEW");  
		if (current_fragment != null)
			if (current_fragment.isVisible()) {
				Log.d(TAG, "Opt - Current item is: Data View");
 				// current shown fragment: view data
				if (requestCode == _fragment_view.HTTP_REQUEST_CODE) {
					// check the result returning code
					switch (resultCode) {
					case FtpIntentService.RESULT_CODE:
						// valid url selected
						// get data ranges returned
						ArrayList<String> read_lines_l = data.getStringArrayListExtra("read_lines_l");
						// Only the first returned line is used, as the start and stop date range
						// string for the view fragment.
						if (read_lines_l.size() > 0) {
							// get ranges start date and stop date
							String date_time_range_string = read_lines_l.get(0);
							_fragment_view.setDateTimeRangeStrings(date_time_range_string);
						}
						// end of download
						showProgressDialog(false, "", false);
						// enable products button 
						_products_button.setEnabled(true); 		
						// enable data access button
						Button access_frag_button = (Button) findViewById(R.id.data_access_btn);
						// This looks the access tab up again by id, which finds the same button
						// held in the field, and enables it now that range data exists.
						access_frag_button.setEnabled(true);
						break;
					// Only logs; the progress dialog stays open and the products and access
					// buttons stay disabled.
					case FtpIntentService.INVALID_URL_CODE:
						// invalid url code
	 					Log.d(TAG,"onActivityResult : INVALID_URL_CODE");                    	 
						break;
					// Closes the dialog and shows an alert, but leaves both buttons disabled, so
					// the user cannot move on without range data.
					case FtpIntentService.ERROR_CODE:
						// data fill ranges error code
	 					Log.d(TAG,"onActivityResult :CryoSat-2 data range ERROR_CODE"); 
						// end of download
						showProgressDialog(false, "", false);
						// alert message
						_utils_activity.showAlertDialog("",
							 "Unable to download CryoSat-2 data time range information.",this);
						break;
					default:
						break;
					}
				}
			} 
 	}
    // enable products button
    public void setProductsButtonEnabled(boolean enabled) {
        // Calls made while the view fragment is chosen are ignored and the button keeps its state;
        // the button is then enabled only by a successful range download.
        if (_fragment_access_on)
        	_products_button.setEnabled(enabled);
    }
    // select products button
    public void setProductsButtonSelected(boolean selected) {
        _products_button.setSelected(selected);
    }
	/**
	 * Show an alert message window
	 */
	public void showAlertDialogMessage(String title, String message) {
		_utils_activity.showAlertDialog(title, message, this);
	}
	/**
	 * Check if current fragment is view data
	 */
	public boolean currentFragmentIsView() {
		// isVisible is true only for a fragment that is attached, added and not hidden, so a
		// detached view fragment gives false even though its tag still resolves.
		Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_DATA_VIEW");
		if (current_fragment != null)
			if (current_fragment.isVisible()) {
				return true;
			}
		return false;
	} 
	public boolean currentFragmentIsAccess() {
		// Same test as currentFragmentIsView, applied to the access fragment's tag.
		Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_DATA_ACCESS");
		if (current_fragment != null)
			if (current_fragment.isVisible()) {
				return true;
			}
		return false;
	}  
}
