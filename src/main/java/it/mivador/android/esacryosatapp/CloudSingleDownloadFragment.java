/*
 * Lets the user pick a start date and time for one download, whose window always spans two days
 * and must stay inside the time span of the available CryoSat-2 data. onCreate shows the
 * activity's progress dialog and asks FtpIntentService for the span file, passing a pending result
 * that returns to the hosting activity under request code 201. The span string then arrives
 * through setDateTimeRangeStrings, which parses both bounds and sets _do_update. The next onResume
 * bounds the date picker and selects the latest possible window. After that the date and time
 * listeners recompute the window on each change and move it back inside the span when it would run
 * over either end.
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

public class CloudSingleDownloadFragment extends Fragment {

    private static final String TAG = "CloudSingleDownloadFragment";

    protected UtilsActivity _utils_activity;
    ProgressDialog _progress_dialog = null;

    /**
     * Cast once in onCreate and read again in onCreateView, so the host must be a CloudActivity
     * and must be attached when onCreate runs.
     */
    private CloudActivity _cloud_activity;

    /**
     * Tags this fragment's span-file result; the multi-download fragment uses 202.
     */
    public int HTTP_REQUEST_CODE = 201; // used for Cryosat-2 data

    private TextView _data_acquisition_from_label;
    private TextView _data_acquisition_to_label;

    /**
     * Span bounds in milliseconds, 0 until parsed; onCreateView treats a positive _dt_to as a sign
     * that a span is already known.
     */
    public long _dt_from = 0;
    public long _dt_to = 0;

    /**
     * Edge windows: _dt_from to _dt_from_and_2_days is the earliest allowed window,
     * _dt_to_minus_2_days to _dt_to the latest.
     */
    public long _dt_from_and_2_days = 0;
    public long _dt_to_minus_2_days = 0;

    /**
     * Start of the current window in milliseconds; seeded from the activity's _single_picker_date
     * whenever the view is built.
     */
    public long _picker_date = 0;

    /**
     * Set once a span is known and cleared by the onResume that applies it.
     */
    public boolean _do_update = false;

    public String _datetime_from_str;
    public String _datetime_to_str;

    private String _datetime_range;

    CustomDatePicker  _date_picker = null;
    TimePicker _time_picker = null;

    public CloudSingleDownloadFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _cloud_activity = (CloudActivity)getActivity();

        // The dialog is shown before the request is started.
        _cloud_activity.showProgressDialog(true, "Downloading CryoSat-2 range data time ...");


        // Start the Download Intent Service

        Intent intent_ftp_cryosat = new Intent(getActivity().getApplicationContext(), FtpIntentService.class);
        String timeRangeCryosat_url = getString(R.string.data_Ftp_url) + "/Data/TimeRange.txt";

        // createPendingResult routes any result sent through this PendingIntent to the hosting
        // activity's onActivityResult with code 201, not to this fragment.
        PendingIntent pendingResult_1 = getActivity().createPendingResult(HTTP_REQUEST_CODE, new Intent(), 0);

        //Put extra's - required data
        intent_ftp_cryosat.putExtra("url", timeRangeCryosat_url);
        intent_ftp_cryosat.putExtra("pending_result", pendingResult_1);
        getActivity().startService(intent_ftp_cryosat);

        Log.i(TAG, "Cloud Single Download: Http request CryoSat launched");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Cloud Single onCreateView");

        View v = inflater.inflate(R.layout.fragment_cloud_single_download, container, false);

        _utils_activity = UtilsActivity.getInstance();

        this._data_acquisition_from_label = (TextView) v.findViewById(R.id.data_acquisition_from_label);
        this._data_acquisition_to_label = (TextView) v.findViewById(R.id.data_acquisition_to_label);

        this._date_picker = (CustomDatePicker) v.findViewById(R.id.datePicker);
        _date_picker.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _date_picker.setCalendarViewShown(false);
        // Found before the date is set, since resetDateTimePicker sets this view's time too.
        this._time_picker = (TimePicker) v.findViewById(R.id.timePicker);

        // Init timestamp
        this._picker_date = _cloud_activity._single_picker_date;
        // Only a positive stored value is restored; resetDateTimePicker also attaches the date
        // listener to the new picker.
        if(_picker_date > 0) {
            resetDateTimePicker(_picker_date);
        }
        // A view made again, on coming back to this tab, gets the range and its last window again
        // at the next resume.
        if(_dt_to > 0) {
            _do_update = true;
        }

        _time_picker.setBackgroundColor(Color.parseColor("#FFFFFF"));
        OnTimeChangedListenerCryosat time_listener = new OnTimeChangedListenerCryosat();
        // The time listener is attached directly, while the date listener only comes with
        // resetDateTimePicker, so date changes are clamped only after a reset has run.
        _time_picker.setOnTimeChangedListener(time_listener);

        Log.d(TAG, "Cloud Single Download onCreateView end");

        return v;
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        Log.i(TAG, "Cloud Single Download onResume");

        CloudActivity cloud_activity = (CloudActivity)getActivity();
        if(cloud_activity != null) {
            cloud_activity.setNextButtonSelected(false);
        }

        // The update of the date picker data range must be done only on start, at the first resume.
        if (_do_update) {
            // Only days are bounded here; the time picker has no limits, so bounds at minute level
            // rest on the two listeners.
            setDatePickersRange(_dt_from, _dt_to);
            // Default selection: the latest window, ending exactly at the span's end.
            resetDateTimePicker(_dt_to_minus_2_days);
            doUpdateDateTimeLabels(_dt_to_minus_2_days, _dt_to);
            _do_update = false;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Cloud Single Download onDestroy");
    }

    /**
     * Formats both window ends with the 12-hour display pattern and sets the labels through
     * runOnUiThread; the fragment must be attached or getActivity yields null and this throws.
     */
    public void doUpdateDateTimeLabels(final long datetime_from,
                                       final long datetime_to) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String datetime_from_str = _utils_activity.getDateTimeStringFromDateTime(datetime_from, "MMMM dd, yyyy, hh:mm:ss aa");
                String datetime_to_str = _utils_activity.getDateTimeStringFromDateTime(datetime_to, "MMMM dd, yyyy, hh:mm:ss aa");
                _data_acquisition_from_label.setText(datetime_from_str);
                _data_acquisition_to_label.setText(datetime_to_str);
            }
        });
    }

    /**
     * Sets both labels from text that is already formatted, such as _datetime_from_str and
     * _datetime_to_str.
     */
    public void doUpdateDateTimeLabelsWithString(final String datetime_acquisition_from_str,
                                                 final String datetime_acquisition_to_str) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _data_acquisition_from_label.setText(datetime_acquisition_from_str);
                _data_acquisition_to_label.setText(datetime_acquisition_to_str);

            }
        });
    }

    /**
     * Rebuilds the start from the new day plus the time picker's hour and minute, then keeps the
     * two-day window inside the span. Example with a span from day 1 00:00 to day 10 00:00: day 3
     * 09:00 gives a window from day 3 09:00 to day 5 09:00 and is stored; day 9 09:00 would end on
     * day 11, so the window moves to day 8 00:00 to day 10 00:00; a start at or before day 1 00:00
     * moves to the earliest window.
     */
    public class OnDateChangedListenerCryosat implements DatePicker.OnDateChangedListener {

            public void onDateChanged(DatePicker view, int year, int month, int day) {

                // At the startup the time is not yet initialized
                if(_time_picker != null) {

                    Calendar calendar_current = Calendar.getInstance();
                    calendar_current.set(year, month, day, _time_picker.getCurrentHour(), _time_picker.getCurrentMinute(), 0);

                    long user_date = calendar_current.getTimeInMillis();
                    // A start exactly equal to _dt_from also goes through the reset, which leaves
                    // the same value.
                    if(user_date <= _dt_from) {
                        resetDateTimePicker(_dt_from);
                        doUpdateDateTimeLabels(_dt_from, _dt_from_and_2_days);

                    } else {
                        // Adding days keeps the start's clock time and rolls over month and year
                        // ends.
                        calendar_current.add(Calendar.DAY_OF_MONTH, 2);
                        long user_date_to = calendar_current.getTimeInMillis();
                        if(user_date_to > _dt_to) {
                            resetDateTimePicker(_dt_to_minus_2_days);
                            doUpdateDateTimeLabels(_dt_to_minus_2_days, _dt_to);

                        } else {
                            doUpdateDateTimeLabels(user_date, user_date_to);
                            _picker_date = user_date;
                        }
                    }
                }
            }
    }

    /**
     * Same window rule when only the hour or minute changes, using the day currently shown by the
     * date picker; seconds are always set to 0.
     */
    public class OnTimeChangedListenerCryosat implements TimePicker.OnTimeChangedListener {

        public void onTimeChanged(TimePicker view, int hour, int minute) {

            if(_date_picker != null) {

                Calendar calendar_current = Calendar.getInstance();
                calendar_current.set(_date_picker.getYear(), _date_picker.getMonth(), _date_picker.getDayOfMonth(),
                        hour, minute, 0);


                long user_date = calendar_current.getTimeInMillis();
                if(user_date <= _dt_from) {
                    resetDateTimePicker(_dt_from);
                    doUpdateDateTimeLabels(_dt_from, _dt_from_and_2_days);

                } else {
                    calendar_current.add(Calendar.DAY_OF_MONTH, 2);
                    long user_date_to = calendar_current.getTimeInMillis();
                    if(user_date_to > _dt_to) {
                        resetDateTimePicker(_dt_to_minus_2_days);
                        doUpdateDateTimeLabels(_dt_to_minus_2_days, _dt_to);

                    } else {
                        doUpdateDateTimeLabels(user_date, user_date_to);
                        _picker_date = user_date;
                    }
                }
            }

        }
    }

    /**
     * Bounds only the selectable days; the exact start and end times are enforced by the
     * listeners.
     */
    private void setDatePickersRange(long dt_from, long dt_to) {
        // Set the date range in the date picker
        _date_picker.setMinDate(dt_from);
        _date_picker.setMaxDate(dt_to);
    }

    /**
     * Sets the day, the 24-hour HOUR_OF_DAY value and the minute from the timestamp in the default
     * time zone, so seconds do not show while _picker_date keeps the exact value. init replaces
     * any earlier date listener with a new one, and _time_picker must already be found.
     */
    private void resetDateTimePicker(long dt_from) {
        OnDateChangedListenerCryosat date_listener = new OnDateChangedListenerCryosat();

        Calendar cal_from = Calendar.getInstance();
        cal_from.setTimeInMillis(dt_from);

        _date_picker.init(cal_from.get(Calendar.YEAR), cal_from.get(Calendar.MONTH), cal_from.get(Calendar.DAY_OF_MONTH),
                date_listener);

        _time_picker.setCurrentHour(cal_from.get(Calendar.HOUR_OF_DAY));
        _time_picker.setCurrentMinute(cal_from.get(Calendar.MINUTE));

        _picker_date = dt_from;
    }

    /**
     * The range string must hold the from-bound in characters 0 to 14 and the to-bound in
     * characters 19 to 33, each as yyyyMMdd'T'HHmmss; a string shorter than 34 characters throws
     * StringIndexOutOfBoundsException.
     */
    public void setDateTimeRangeStrings(String datetime_range) {


        this._datetime_range = datetime_range;

        Log.d(TAG,"Data datetime Range: " + this._datetime_range);

        // Cryosat-2
        this._datetime_from_str = getDateTimeLabelFromString(this._datetime_range.substring(0,15), "Cryosat2_from");
        this._datetime_to_str   = getDateTimeLabelFromString(this._datetime_range.substring(19,34), "Cryosat2_to");

        Log.d(TAG,"Data datetime CryoSat-2 start: " + this._datetime_from_str);
        Log.d(TAG,"Data datetime CryoSat-2 end: "   + this._datetime_to_str);

        // The update is done by the first resume call, because these data range are set before to be visualized
        this._do_update = true;


    }

    /**
     * Parses one bound in the default time zone and returns it reformatted for display, or an
     * empty string on a parse failure, which leaves the fields untouched. The tag picks which pair
     * of fields is written: a from-tag stores the bound and the bound plus two days, a to-tag the
     * bound and the bound minus two days.
     */
    public String getDateTimeLabelFromString(String dt, String sat_date) {

        String date_str = "";
        Log.d(TAG, "Data parsing str: " + dt);

        SimpleDateFormat input_format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        try {

            Date date = input_format.parse(dt);
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy, hh:mm:ss aa");
            date_str = sdf.format(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            if(sat_date.contains("Cryosat2_from")) {
                _dt_from = cal.getTimeInMillis();
                cal.add(Calendar.DATE, 2);
                _dt_from_and_2_days = cal.getTimeInMillis();
            } else if(sat_date.contains("Cryosat2_to")) {
                _dt_to = cal.getTimeInMillis();
                cal.add(Calendar.DATE, -2);
                _dt_to_minus_2_days = cal.getTimeInMillis();

            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date_str;
    }



}
