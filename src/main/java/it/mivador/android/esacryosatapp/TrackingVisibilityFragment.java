/*
 * Shows the times of a satellite visibility pass (acquisition, loss of signal and duration) on the
 * tracking screen, and lets the user step to the previous or next pass. The two image buttons do
 * not change the labels themselves: they ask the host activity's native tracking scene controller
 * to move to another pass. New values reach the screen through doUpdateVisibilityTrackingLabels,
 * which may be called from any thread and converts Julian dates to local text. The label fields
 * are set in onCreateView, so updates only work once the view exists. After each layout pass and
 * configuration change, a one-shot layout listener picks the caption wording and the column split.
 */
package it.mivador.android.esacryosatapp;

import android.app.Fragment;
import android.content.res.Configuration;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TrackingVisibilityFragment extends Fragment {
	
	/**
	 * Set in onCreateView and written only by doUpdateVisibilityTrackingLabels; they stay null
	 * until the view has been inflated.
	 */
	private TextView _tracking_AOS_label;
	private TextView _tracking_LOS_label;
	private TextView _tracking_duration_label;
	private static final String TAG = "TrackingVisibilityFragment";
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG,"Tracking Visibility onCreateView");
		
		// The container is passed only for layout parameters; attachToRoot is false because the
		// fragment manager adds the returned view itself.
		View v = inflater.inflate(R.layout.fragment_tracking_visibility, container, false);
		_tracking_AOS_label = (TextView)v.findViewById(R.id.tracking_AOS_label);
		_tracking_LOS_label = (TextView)v.findViewById(R.id.tracking_LOS_label);
		_tracking_duration_label = (TextView)v.findViewById(R.id.tracking_duration_label);
		
		ImageButton sim_prev_btn = (ImageButton)v.findViewById(R.id.tracking_visi_target_prev_btn);
        sim_prev_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host must be a TrackingActivity or the cast throws; when the controller is
                // null the tap does nothing.
                NativeInterface.AndroidTrackingInterface tracking_scene_controller = ((TrackingActivity)(getActivity())).getTrackingSceneController();
                if(tracking_scene_controller!=null)      
                	tracking_scene_controller.setTrackingVisibilitySceneControllerPreviousVisibilityPass();             
            }
        });
        
        ImageButton sim_next_btn = (ImageButton)v.findViewById(R.id.tracking_visi_target_next_btn);
        sim_next_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {        
            	NativeInterface.AndroidTrackingInterface tracking_scene_controller = ((TrackingActivity)(getActivity())).getTrackingSceneController();
            	if(tracking_scene_controller!=null)
            		tracking_scene_controller.setTrackingVisibilitySceneControllerNextVisibilityPass();         
            }
        });
        
        // BottomCentral resize
    	final View visibility_bottom_view =v.findViewById(R.id.layoutTrackingBottomCentral);
    	// Line counts are only known after the views have been measured, so the caption choice
    	// waits for the first global layout rather than running here.
    	visibility_bottom_view.getViewTreeObserver().addOnGlobalLayoutListener(
    			new ViewTreeObserver.OnGlobalLayoutListener() {
    				public void onGlobalLayout() {
    					final LinearLayout layout_bottom_left = ((LinearLayout)getActivity().findViewById(R.id.layoutTrackingVisibilityBottomLeft));
    					final LinearLayout layout_bottom_right = ((LinearLayout)getActivity().findViewById(R.id.layoutTrackingVisibilityBottomRight));
    					// Width 0 with a weight makes the LinearLayout share its width by weight,
    					// giving 0.5/0.5 or 0.4/0.6 of the row.
    					LinearLayout.LayoutParams layout_params_50 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
    					LinearLayout.LayoutParams layout_params_40 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.4f);
    					LinearLayout.LayoutParams layout_params_60 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.6f);

    					TextView tracking_LOS_text = ((TextView)getActivity().findViewById(R.id.tracking_LOS_textv));
    					TextView tracking_AOS_text = ((TextView)getActivity().findViewById(R.id.tracking_AOS_textv));
    					Log.d(TAG,"onGlobalLayout: tracking_AOS_text.getLineCount()="+tracking_AOS_text.getLineCount());
    					Log.d(TAG,"onGlobalLayout: tracking_LOS_text.getLineCount()="+tracking_LOS_text.getLineCount());
    					// If both long captions fit on one line, the columns split evenly; if
    					// either wraps, shorter captions are used and the right column gets 60% of
    					// the width.
    					if(tracking_LOS_text.getLineCount()<=1 && tracking_AOS_text.getLineCount()<=1)
    					{
    						tracking_AOS_text.setText("Acquisition of Signal(AOS):");
    						tracking_LOS_text.setText("Loss of Signal(LOS):");
    						layout_bottom_left.setLayoutParams(layout_params_50);
    						layout_bottom_right.setLayoutParams(layout_params_50);
    					}	
    					else
    					{
    						tracking_LOS_text.setText("Loss of Signal:");
    						tracking_AOS_text.setText("Acq of Signal:");
    						layout_bottom_left.setLayoutParams(layout_params_40);
    						layout_bottom_right.setLayoutParams(layout_params_60);
    					}
    					// removeGlobalOnLayoutListener is the name used before API 16. The
    					// listener must remove itself, because the setText and setLayoutParams
    					// calls above request a new layout that would call it again.
    					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    						visibility_bottom_view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    					} else {
    						visibility_bottom_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    					}									
    				}
    			});
    	
    	return v;
	}
	
	/**
	 * The same one-shot check runs again because the row width changes with the new configuration.
	 * It measures whichever captions are showing. For example, short captions chosen in a narrow
	 * layout that now fit on one line are swapped back to the long ones with a 50/50 split.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		// BottomCentral resize
		final View visibility_bottom_view =getActivity().findViewById(R.id.layoutTrackingBottomCentral);
    	visibility_bottom_view.getViewTreeObserver().addOnGlobalLayoutListener(
    			new ViewTreeObserver.OnGlobalLayoutListener() {
    				public void onGlobalLayout() {
    					final LinearLayout layout_bottom_left = ((LinearLayout)getActivity().findViewById(R.id.layoutTrackingVisibilityBottomLeft));
    					final LinearLayout layout_bottom_right = ((LinearLayout)getActivity().findViewById(R.id.layoutTrackingVisibilityBottomRight));
    					LinearLayout.LayoutParams layout_params_50 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
    					LinearLayout.LayoutParams layout_params_40 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.4f);
    					LinearLayout.LayoutParams layout_params_60 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.6f);

    					TextView tracking_LOS_text = ((TextView)getActivity().findViewById(R.id.tracking_LOS_textv));
    					TextView tracking_AOS_text = ((TextView)getActivity().findViewById(R.id.tracking_AOS_textv));
    					if(tracking_LOS_text.getLineCount()<=1 && tracking_AOS_text.getLineCount()<=1)
    					{
    						tracking_AOS_text.setText("Acquisition of Signal(AOS):");
    						tracking_LOS_text.setText("Loss of Signal(LOS):");
    						layout_bottom_left.setLayoutParams(layout_params_50);
    						layout_bottom_right.setLayoutParams(layout_params_50);
    					}	
    					else
    					{
    						tracking_LOS_text.setText("Loss of Signal:");
    						tracking_AOS_text.setText("Acq of Signal:");
    						layout_bottom_left.setLayoutParams(layout_params_40);
    						layout_bottom_right.setLayoutParams(layout_params_60);
    					}
    					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    						visibility_bottom_view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    					} else {
    						visibility_bottom_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    					}
    				}
    			});		    	
	}
	@Override
    public void onPause(){
		super.onPause();
    }
	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG,"Tracking Visibility onResume");
	}
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		Log.d(TAG,"Tracking Visibility onDestroyView");
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.d(TAG,"Tracking Visibility onDestroy");
	}
	
	/**
	 * A time of 0, or a duration of 0 min and 0 sec, means no value, and dashes are shown.
	 * Otherwise 5 min 7 sec is shown as "05 min : 07 sec". The work is posted to the UI thread
	 * because the views may only be changed there.
	 */
	public void doUpdateVisibilityTrackingLabels(final double aos_time, final double los_time, final int duration_min, final int duration_sec) {
        getActivity().runOnUiThread(new Runnable() {
        	
        	@Override
            public void run() {
        		
        		if(aos_time==0)
                	_tracking_AOS_label.setText("--- --, ----, --:-- --");
                else 
                	_tracking_AOS_label.setText(getDateStringFromJulianDate(aos_time));
                
                if(los_time==0)
                	_tracking_LOS_label 	.setText("--- --, ----, --:-- --");
                else
                	_tracking_LOS_label.setText(getDateStringFromJulianDate(los_time));
                
                if(duration_min==0 && duration_sec==0)
                	_tracking_duration_label.setText("-- min : -- sec");
                else
                	_tracking_duration_label.setText(String.format("%02d min : %02d sec", duration_min, duration_sec));
        	}
        });
    }
	
	 /**
	  * Splits a Julian date into calendar day, month, year and clock time. Then it sets these as
	  * fields on a calendar in the device's default time zone and formats the result. For example,
	  * 2451545.0 gives z 2451545, f 0.5, alpha 15, a 2451558, b 2453082, c 6715, d 2452653, e 14
	  * and day 1.5, which is 1 January 2000, 12:00.
	  */
	 private String getDateStringFromJulianDate(double jd)
	    {
		    // Only seeds the calendar: every field that is shown is overwritten below, and the
		    // milliseconds of the current time remain but are not printed.
		    Date date = new Date();

		    /*
		     =================================================
		     Convert  Julian date to a calendar date
		    =================================================
		    */
		    //Respect the Gregorian calendar reform                
		    double z = Math.floor(jd + 0.5);
		    // Julian days begin at noon, so adding 0.5 moves the day boundary to midnight; f is
		    // the elapsed fraction of that day.
		    double f = (jd + 0.5) - z;
		    double a;
		    // Below 2299161 the day number is used as is; from there on, alpha counts the century
		    // years that are not leap years, and the day number is shifted by those days.
		    if (z < 2299161) {
		        a = z;                        
		    }
		    else
		    {
		        double alpha = Math.floor((z-1867216.25)/36524.25);
		        a = z + 1 + alpha - Math.floor(alpha/4);
		    }

		    double b = a + 1524;
		    // c is a year count and e a month index from 4 to 15 in a year that starts in March; d
		    // is the day number where that year begins.
		    double c = Math.floor((b-122.1)/365.25);
		    double d = Math.floor(365.25*c);
		    double e = Math.floor((b-d)/30.6001);
		    double day_remainder = (b - d - Math.floor(30.6001 * e)) + f;
		    Calendar cal = new GregorianCalendar();
		    cal.setTime(date);                

		    cal.set(Calendar.DAY_OF_MONTH, (int) (day_remainder));
		    // The whole day is removed and the remainder is scaled to hours, then minutes, then
		    // seconds. For example, 1.5 gives day 1 and then 0.5 × 24 = 12 hours. The parts come
		    // from the value: read back, the calendar would roll day 31 into the month after a
		    // shorter current month.
		    day_remainder -=  (int) day_remainder;
		    day_remainder*=24;
		    cal.set(Calendar.HOUR_OF_DAY , (int) day_remainder);
		    day_remainder -= (int) day_remainder;
		    day_remainder *= 60;
		    cal.set(Calendar.MINUTE , (int) day_remainder);


		    day_remainder -= (int) day_remainder;
		    // Seconds are truncated, not rounded.
		    cal.set(Calendar.SECOND , (int) (day_remainder*60));


		    //transfer and calculate month & year
		     b = 0;
		    // Indices 4 to 13 map to March through December and 14 to 15 to January and February,
		    // so e 14 gives month 1.
		    if (e < 13.5) b = e-1;
		         else b = e - 13;

		     // Calendar.MONTH counts from 0, so month 1 becomes January (0).
		     cal.set(Calendar.MONTH, ((int) b)-1);

		     // January and February fall in the next calendar year after c's March-based year, so
		     // one year less is subtracted for them.
		     if (b > 2.5) cal.set(Calendar.YEAR, (int) (c - 4716));
		         else cal.set(Calendar.YEAR, (int) (c - 4715));

		     // 12-hour clock with an AM/PM marker in the default locale, e.g. "Jan 01, 2000, 12:00
		     // PM".
		     SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
		     String formatted_date = sdf.format(cal.getTime());
		     return formatted_date;
		}
}
