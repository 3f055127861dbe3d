/*
 * Lets the user choose a visibility target from a list dialog and a time mode from a radio group,
 * starting from values passed in the launching intent. Each change builds a fresh result intent
 * holding the time mode, the target name and the target index, and stores it with
 * setResult(RESULT_OK). The done and back buttons only finish, so the last stored result is the
 * one that is returned. If nothing changed, no result is set and the caller receives
 * RESULT_CANCELED.
 */
package it.mivador.android.esacryosatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class TrackingVisibilityOptionsActivity extends Activity 
{
	
	static {
        System.loadLibrary("CryosatApp");
    }
	
	private static String TAG = "TrackingVisibilityOptionsActivity";
	AlertDialog _center_dialog;	
	/**
	 * Index of the chosen target in the dialog list; it starts at current_target_id, or 0 when
	 * that extra is absent.
	 */
	private int _center_dialog_checked;
	private String _time_mode_checked;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_visibility_options);
        
        final Intent intent = getIntent();
        // The target list and the time mode are used below without null checks, so the launcher
        // must supply target_visibility_obj and current_time_mode.
        final ArrayList<String> navigation_center_list = intent.getStringArrayListExtra("target_visibility_obj");
        final String current_target_object = intent.getStringExtra("current_target_object");
        _center_dialog_checked = intent.getIntExtra("current_target_id",0);
        _time_mode_checked =  intent.getStringExtra("current_time_mode");

        final Button target_btn = (Button)findViewById(R.id.visibility_target_btn);
        target_btn.setText(current_target_object);
        
        RadioGroup rad_group = (RadioGroup)findViewById(R.id.radioGroupTimeMode);
        // Only the exact text "UTC" checks the second button (child 1); any other value leaves the
        // check set by the layout.
        if(_time_mode_checked.contentEquals("UTC"))
        	((RadioButton)rad_group.getChildAt(1)).setChecked(true);
        
        rad_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton)findViewById(checkedId);
				Intent tracking_i = new Intent();
				// The mode sent back is the radio button's visible label text, not an id.
				_time_mode_checked =  rb.getText().toString();
				Log.i(TAG,"UTC mode="+_time_mode_checked);
				tracking_i.putExtra("utc_mode", _time_mode_checked);
				// getText returns a CharSequence, so the target name is stored as a CharSequence
				// extra.
				tracking_i.putExtra("target_object", target_btn.getText());
				tracking_i.putExtra("target_id", _center_dialog_checked);
				setResult(RESULT_OK,tracking_i);
			}          	
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The current index is preselected. Choosing an item updates the button text, the index
        // and the result, then closes the dialog.
        builder.setSingleChoiceItems(navigation_center_list.toArray(new String[navigation_center_list.size()]), _center_dialog_checked, new DialogInterface.OnClickListener()
    	{
 		 public void onClick(DialogInterface dialog, int item) 
 		 {
		 target_btn.setText(navigation_center_list.get(item));
		 _center_dialog_checked = item;
		 Intent tracking_i = new Intent();
		 tracking_i.putExtra("utc_mode", _time_mode_checked);
		 tracking_i.putExtra("target_object", target_btn.getText());
		 tracking_i.putExtra("target_id", _center_dialog_checked);
		 setResult(RESULT_OK,tracking_i);
		 // _center_dialog is already assigned here, because the dialog can only be opened from the
		 // target button after create.
		 _center_dialog.dismiss();
 		 }
 		});        
        
        _center_dialog = builder.create();
        
        target_btn.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) 
    		{
    		   _center_dialog.show();		   
    		}
        });
                
        Button done_button = (Button)findViewById(R.id.tracking_visibility_done_btn);
        done_button.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
				Log.i(TAG,"Tracking Visibility Options done btn");
				v.setSelected(true);
				// Finishes without calling setResult, keeping whatever result the last change
				// stored.
				finish();
			}        	
        });
        
        Button tracking_opt_back_button = (Button)findViewById(R.id.tracking_visibility_opt_back_btn);
        tracking_opt_back_button.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
				Log.i(TAG,"Tracking Visibility Options back btn %i" + _center_dialog_checked);
				v.setSelected(true);
				finish();
			}
        });
        
        Log.i(TAG,"Tracking Options: onCreate end");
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
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "Tracking onPause");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Tracking onResume");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Tracking onDestroy");
    }


}
