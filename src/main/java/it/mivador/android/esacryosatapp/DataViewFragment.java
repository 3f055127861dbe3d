/*
 * Lets the user pick the start of a two-day window of CryoSat-2 data inside the time range the
 * data server reports, and shows the window's start and end as text. onCreateView sets up the
 * pickers. Unless the hosting DataActivity's _fragment_access_on flag is set, it also asks
 * FtpIntentService to download the range file. setDateTimeRangeStrings turns the range text into
 * millisecond bounds and raises _do_update, and the next onResume applies them to the pickers.
 * From then on, both picker listeners clamp each choice so the window stays inside the bounds, and
 * _picker_date keeps the accepted start.
 */
package it.mivador.android.esacryosatapp;

import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import it.mivador.android.sam.ui.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataViewFragment extends Fragment
{
	private static final String TAG = "DataViewFragment";
	
	protected UtilsActivity _utils_activity;
	
	private TextView _data_acquisition_from_label;
	private TextView _data_acquisition_to_label;
	CustomDatePicker _date_picker;
	TimePicker _time_picker;
	
	public String _datetime_from_str;
	public String _datetime_to_str;
	private String _datetime_range;
	
	ProgressDialog _progress_dialog = null;
	/**
	 * Request code under which the download reply reaches the hosting activity's onActivityResult.
	 */
	public int HTTP_REQUEST_CODE = 101;
	
	/**
	 * Range bounds in epoch milliseconds, set by getDateTimeLabelFromString; _dt_to stays 0 until
	 * the end bound parses, and both listeners do nothing while it is 0.
	 */
	public long _dt_from = 0;
	public long _dt_to = 0;
	
	/**
	 * Two-day windows anchored at each bound: _dt_from plus two days, and _dt_to minus two days,
	 * used when a choice must be clamped to an edge.
	 */
	public long _dt_from_and_2_days = 0;
	public long _dt_to_minus_2_days = 0;
	
	/**
	 * Start of the window the pickers show, set when a choice is accepted unchanged or when the
	 * pickers are reset.
	 */
	public long _picker_date = 0;
	/**
	 * Raised by setDateTimeRangeStrings and consumed once by onResume.
	 */
	public boolean _do_update = false;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) 
	{  
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.d(TAG, "Data View onCreateView");

	    View v = inflater.inflate(R.layout.fragment_data_view, container, false);
	    _utils_activity = UtilsActivity.getInstance();
	    
	    _data_acquisition_from_label = (TextView) v.findViewById(R.id.data_acquisition_from_label);
	    _data_acquisition_to_label = (TextView) v.findViewById(R.id.data_acquisition_to_label);
	    
	    _date_picker = (CustomDatePicker) v.findViewById(R.id.datePicker);
	    _date_picker.setBackgroundColor(Color.parseColor("#FFFFFF"));
		_date_picker.setCalendarViewShown(false);
	    OnDateChangedListenerCryosat date_listener = new OnDateChangedListenerCryosat();
	    // Calendar months are zero-based, so 4 is May: the picker starts on May 8, 2010, the same
	    // moment set below as the minimum date.
	    _date_picker.init(2010, 4, 8, date_listener);
	    
	    _time_picker = (TimePicker) v.findViewById(R.id.timePicker);
	    _time_picker.setBackgroundColor(Color.parseColor("#FFFFFF"));
	    OnTimeChangedListenerCryosat time_listener = new OnTimeChangedListenerCryosat();
	    
	    _time_picker.setOnTimeChangedListener(time_listener);
	    _time_picker.setCurrentHour(13);
	    _time_picker.setCurrentMinute(57);
	    
	    Calendar calendar_start = Calendar.getInstance();
	    // set() fixes seconds to 0, but milliseconds keep the current clock value taken by
	    // getInstance.
	    calendar_start.set(2010, 4, 8, 13, 57, 0);
	    
	    _date_picker.setMinDate(calendar_start.getTimeInMillis());
	    
	    DataActivity data_act = ((DataActivity)getActivity());
	    
	    // The range file is downloaded only while the activity flag is false, and the progress
	    // dialog is shown before the service starts.
	    if ( data_act._fragment_access_on == false )
	    {
	    	data_act.showProgressDialog(true, "Downloading CryoSat-2 range data time ...", false);
	    	
	    	Intent intent = new Intent(getActivity().getApplicationContext(), FtpIntentService.class);
		    String timeRangeCryosat_url = getString(R.string.data_Ftp_url) + "/Data/TimeRange.txt";
		    // createPendingResult routes the service's reply to the activity's onActivityResult
		    // under HTTP_REQUEST_CODE, not to this fragment.
		    PendingIntent pendingResult_1 = getActivity().createPendingResult(HTTP_REQUEST_CODE, new Intent(), 0);
		    intent.putExtra(FtpIntentService.URL_DTRANGE, timeRangeCryosat_url);
		    intent.putExtra(FtpIntentService.PENDING_RESULT_EXTRA, pendingResult_1);
		    getActivity().startService(intent);
		    
		    Log.i(TAG, "Data View: Http request CryoSat launched");
	    }
	    
	    Log.d(TAG, "Data View onCreateView end");
	    
	    return v;
	}
	
	@Override
	public void onPause()
	{
	    super.onPause();
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    
	    Log.i(TAG, "Data View onResume");
	    
	    DataActivity data_activity = (DataActivity) getActivity();
        if(data_activity != null) {
	        data_activity.setProductsButtonSelected(false);
        }
	    
	    // Bounds can arrive while the fragment is not resumed; applying them here and clearing the
	    // flag updates the pickers once per new range, moving them to the last two-day window.
	    if ( _do_update == true )
	    {
	    	setDatePickersRange(_dt_from, _dt_to);
	    	resetDateTimePicker (_dt_to_minus_2_days); 
        	
        	doUpdateDateTimeLabels(_dt_to_minus_2_days, _dt_to);
        	
        	_do_update = false;
	    }
	    
	}
	
	@Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	Log.d(TAG, "Data View onDestroy");
    }
	
	public class OnDateChangedListenerCryosat implements DatePicker.OnDateChangedListener
	{
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	    {
			// Until a range has been parsed there are no bounds to clamp to.
			if ( _time_picker != null && _dt_to != 0 )
			{
				Calendar calendar_current = Calendar.getInstance();
				
				// The new date is joined with the hour and minute the time picker shows, and
				// seconds are zero, so a date change keeps the chosen time.
				calendar_current.set(year, monthOfYear, dayOfMonth, _time_picker.getCurrentHour(), _time_picker.getCurrentMinute(), 0);
				
		        long user_date = calendar_current.getTimeInMillis();
        	
		        // A start at or before the range start snaps to the first window: the pickers go
		        // to _dt_from and the labels read _dt_from to _dt_from plus two days.
		        if ( user_date <= _dt_from )
		        {
		        	resetDateTimePicker (_dt_from);
		        	
		        	doUpdateDateTimeLabels(_dt_from, _dt_from_and_2_days);
		        }
		        else 
		        {
		        	calendar_current.add(Calendar.DAY_OF_MONTH, 2);
		        	
		        	long user_date_to = calendar_current.getTimeInMillis();
		        	
		        	// Example: for a range from Jan 1 00:00 to Jan 10 00:00, choosing Jan 9 12:00
		        	// gives an end of Jan 11 12:00. That is past the bound, so the pickers move to
		        	// Jan 8 00:00 and the labels read Jan 8 to Jan 10.
		        	if ( user_date_to > _dt_to )
		        	{
		        		resetDateTimePicker (_dt_to_minus_2_days); 
		        		
		        		doUpdateDateTimeLabels(_dt_to_minus_2_days, _dt_to);
		        	}
		        	else
		        	{
		        		doUpdateDateTimeLabels(user_date, user_date_to);
		        		
		        		// Only an unclamped choice is stored here; clamped ones are stored by
		        		// resetDateTimePicker.
		        		_picker_date = user_date;
		        	}
		        }
			}
	    }
	}
	
	public class OnTimeChangedListenerCryosat implements TimePicker.OnTimeChangedListener
	{
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
		{
			// Same clamping as the date listener, but the date comes from the date picker and the
			// time from this callback.
			if ( _date_picker != null && _dt_to != 0 )
			{   
				Calendar calendar_current = Calendar.getInstance();
				
				calendar_current.set(_date_picker.getYear(), _date_picker.getMonth(), _date_picker.getDayOfMonth(), hourOfDay, minute, 0);
				
				long user_date = calendar_current.getTimeInMillis();
				
				if ( user_date <= _dt_from )
		        {
		        	resetDateTimePicker (_dt_from);
		        	
		        	doUpdateDateTimeLabels(_dt_from, _dt_from_and_2_days);
		        }
		        else 
		        {
		        	calendar_current.add(Calendar.DAY_OF_MONTH, 2);
		        	
		        	long user_date_to = calendar_current.getTimeInMillis();
		        	
		        	if ( user_date_to > _dt_to )
		        	{
		        		resetDateTimePicker (_dt_to_minus_2_days); 
		        		
		        		doUpdateDateTimeLabels(_dt_to_minus_2_days, _dt_to);
		        	}
		        	else
		        	{
		        		doUpdateDateTimeLabels(user_date, user_date_to);
		        		
		        		_picker_date = user_date;
		        	}
		        }
			}
		}
	}
	
	public void doUpdateDateTimeLabels(final long datetime_from, final long datetime_to) 
	{
        // Label updates run on the UI thread, so any thread may call this, but the fragment must
        // still be attached for getActivity() to return the activity.
        getActivity().runOnUiThread(new Runnable() 
        {
        	@Override
        	public void run() 
        	{
        		// Same pattern as getDateTimeLabelFromString, so labels look alike whichever
        		// method set them.
        		String datetime_from_str = _utils_activity.getDateTimeStringFromDateTime(datetime_from, "MMMM dd, yyyy, hh:mm:ss aa");
				String datetime_to_str = _utils_activity.getDateTimeStringFromDateTime(datetime_to, "MMMM dd, yyyy, hh:mm:ss aa");
        		
				_data_acquisition_from_label.setText(datetime_from_str);
    		    _data_acquisition_to_label.setText(datetime_to_str);
    		}
    	});
    }
	
	public void doUpdateDateTimeLabelsWithString(final String datetime_acquisition_from_str, final String datetime_acquisition_to_str) 
	{
        getActivity().runOnUiThread(new Runnable() 
        {
        	@Override
        	public void run() 
        	{
        		_data_acquisition_from_label.setText(datetime_acquisition_from_str);
        		_data_acquisition_to_label.setText(datetime_acquisition_to_str);
        	}
    	});
    }
	
	private void setDatePickersRange(long dt_from, long dt_to)
	{
		_date_picker.setMinDate(dt_from);
	    _date_picker.setMaxDate(dt_to);
	}
	
	private void resetDateTimePicker(long dt_from) 
	{
		// init sets the date and attaches a new listener of the same class as the one from
		// onCreateView.
		OnDateChangedListenerCryosat date_listener = new OnDateChangedListenerCryosat();
		
		Calendar cal_from = Calendar.getInstance();
		cal_from.setTimeInMillis(dt_from);
		
		_date_picker.init(  
				cal_from.get(Calendar.YEAR),  
				cal_from.get(Calendar.MONTH),  
				cal_from.get(Calendar.DAY_OF_MONTH),  
				date_listener);
		
		// Hour and minute come from the same calendar as the date, so both pickers together show
		// dt_from to the minute.
		_time_picker.setCurrentHour(cal_from.get(Calendar.HOUR_OF_DAY));
		_time_picker.setCurrentMinute(cal_from.get(Calendar.MINUTE));
		
		// Stores dt_from itself, seconds included, not the minute-rounded value the pickers show.
		_picker_date = dt_from;
	}
	
	public void setDateTimeRangeStrings(String datetime_range)
	{
		_datetime_range = datetime_range;
		Log.d(TAG, "Data datetime Range: " + _datetime_range);
    	// The range text holds two 15-character timestamps of the form yyyyMMdd'T'HHmmss, at
    	// indices 0 to 14 and 19 to 33; shorter text makes substring throw.
    	_datetime_from_str = getDateTimeLabelFromString(_datetime_range.substring(0,15), "Cryosat2_from");
    	_datetime_to_str = getDateTimeLabelFromString(_datetime_range.substring(19,34), "Cryosat2_to");
    	
    	Log.d(TAG, "Data datetime CryoSat-2 start: " + _datetime_from_str);
    	Log.d(TAG, "Data datetime CryoSat-2 end: " + _datetime_to_str);
		
    	// The pickers are not touched here; onResume applies the new bounds when it sees this
    	// flag.
    	_do_update = true;
	}
	
	public String getDateTimeLabelFromString(String dt, String sat_date)
    {
    	Log.d(TAG, "Data parsing str: " + dt);
		    	
		// Parsing uses the default time zone, so the bounds below are the epoch milliseconds of
		// that local time.
		SimpleDateFormat input_format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		String date_str = "";
		
		try 
		{
			Date date = input_format.parse(dt);  
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy, hh:mm:ss aa");  
		    
			date_str = sdf.format(date);
			
			Calendar cal = Calendar.getInstance(); 
			cal.setTime(date);
			
			// The tag picks the bound: "from" sets _dt_from and the window end two days later,
			// while "to" sets _dt_to and the window start two days earlier.
			if ( sat_date.contains("Cryosat2_from"))
			{
				_dt_from = cal.getTimeInMillis();
				
				// Whole calendar days are added, so a start of 20100508T135700 gives a window end
				// of May 10, 2010, 13:57:00.
				cal.add(Calendar.DAY_OF_MONTH, 2);

				_dt_from_and_2_days = cal.getTimeInMillis();
			}
			else if ( sat_date.contains("Cryosat2_to"))
			{
				_dt_to = cal.getTimeInMillis();
				
				cal.add(Calendar.DAY_OF_MONTH, -2);
				
				_dt_to_minus_2_days = cal.getTimeInMillis();
			}
		} 
		catch (ParseException e) 
		{
			// On a parse failure the bounds keep their earlier values and an empty label is
			// returned.
			e.printStackTrace();
		} 
		
		return date_str;
    }
	
}
