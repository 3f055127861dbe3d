/*
 * Lets the user pick a start day and an end day for several downloads, kept inside the time span
 * of the available CryoSat-2 data. onCreate asks FtpIntentService to fetch the span file, passing
 * a pending result that returns to the hosting activity under request code 202. The span string
 * then arrives through setDateTimeRangeStrings, which parses both bounds into epoch-millisecond
 * fields and sets _do_update. The next onResume applies those bounds to both pickers and
 * preselects the last two days of the span. From then on each picker's listener clamps the user's
 * choice and stores it in _start_picker_date or _end_picker_date, so a rebuilt view can restore
 * it.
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

import it.mivador.android.sam.ui.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CloudMultiDownloadsFragment extends Fragment {

    private static final String TAG = "CloudMultiDownloadsFragment";

    protected UtilsActivity _utils_activity;
    ProgressDialog _progress_dialog = null;

    /**
     * Tags the span-file result when it reaches the activity; the single-download fragment uses
     * 201, so the two results can be told apart.
     */
    public int HTTP_REQUEST_CODE = 202; // used for Cryosat-2 data


    private TextView _data_acquisition_from_label;
    private TextView _data_acquisition_to_label;

    /**
     * Span bounds in epoch milliseconds, written by getDateTimeLabelFromString; both stay 0 until
     * a span has been parsed.
     */
    public long _dt_from = 0;
    public long _dt_to = 0;

    /**
     * The from-bound moved two calendar days forward and the to-bound two days back, in the
     * default time zone; _dt_to_minus_2_days is both the default start and the latest start the
     * start listener accepts.
     */
    public long _dt_from_and_2_days = 0;
    public long _dt_to_minus_2_days = 0;

    /**
     * Current selection of each picker in milliseconds; 0 means nothing has been chosen yet, and
     * onCreateView then skips restoring that picker.
     */
    public long _start_picker_date = 0;
    public long _end_picker_date = 0;

    /**
     * Set by setDateTimeRangeStrings and cleared by the onResume that applies the span, so later
     * resumes keep the user's selection.
     */
    public boolean _do_update = false;

    public String _datetime_from_str;
    public String _datetime_to_str;

    private String _datetime_range;

    CustomDatePicker _start_date_picker = null;
    CustomDatePicker _end_date_picker = null;

    public CloudMultiDownloadsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start the Download Intent Service

        Intent intent_ftp_cryosat = new Intent(getActivity().getApplicationContext(), FtpIntentService.class);
        String timeRangeCryosat_url = getString(R.string.data_Ftp_url) + "/Data/TimeRange.txt";

        // createPendingResult routes any result sent through this PendingIntent to the hosting
        // activity's onActivityResult with code 202, not to this fragment.
        PendingIntent pendingResult_1 = getActivity().createPendingResult(HTTP_REQUEST_CODE, new Intent(), 0);

        //Put extra's - required data
        intent_ftp_cryosat.putExtra("url", timeRangeCryosat_url);
        intent_ftp_cryosat.putExtra("pending_result", pendingResult_1);
        getActivity().startService(intent_ftp_cryosat);
        Log.i(TAG, "Cloud Multi Downloads: Http request CryoSat launched");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Cloud Multi Downloads onCreateView");

        View v = inflater.inflate(R.layout.fragment_cloud_multi_downloads, container, false);

        // The label updates below format through this shared helper, so it must be set before any
        // doUpdate call.
        _utils_activity = UtilsActivity.getInstance();

        this._data_acquisition_from_label = (TextView) v.findViewById(R.id.cloud_acquisition_from_label);
        this._data_acquisition_to_label = (TextView) v.findViewById(R.id.cloud_acquisition_to_label);

        this._start_date_picker = (CustomDatePicker) v.findViewById(R.id.startDatePicker);
        _start_date_picker.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _start_date_picker.setCalendarViewShown(false);

        this._end_date_picker = (CustomDatePicker) v.findViewById(R.id.endDatePicker);
        _end_date_picker.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _end_date_picker.setCalendarViewShown(false);

        // Start date init timestamp
        if(_start_picker_date != 0) {
            // A view made again, on coming back to this tab, needs the range's bounds again.
            setDatePickersRange(_dt_from, _dt_to);
            // Besides setting the day, this attaches the start listener; a freshly inflated picker
            // has none, so without it choices would go unclamped.
            resetStartDateTimePicker(_start_picker_date);
            this.doUpdateStartDateTimeLabel(_start_picker_date);
        }
        // End date init timestamp
        if(_end_picker_date != 0) {
            resetEndDateTimePicker(_end_picker_date);
            this.doUpdateEndDateTimeLabel(_end_picker_date);
        }
        Log.d(TAG, "Cloud Multi Downloads onCreateView end");

        return v;
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        Log.i(TAG, "Cloud Multi Downloads onResume");

        // getActivity returns null once the fragment is detached, hence the check; the cast
        // assumes the host is a CloudActivity.
        CloudActivity cloud_activity = (CloudActivity)getActivity();
        if(cloud_activity != null) {
            cloud_activity.setNextButtonSelected(false);
        }

        // The update of the date picker data range must be done only on start, at the first resume.
        if (_do_update) {
            // Default selection: the start picker two days before the span's end, the end picker
            // at the span's end.
            setDatePickersRange(_dt_from, _dt_to);
            resetStartDateTimePicker(_dt_to_minus_2_days);
            resetEndDateTimePicker(_dt_to);

            doUpdateStartDateTimeLabel(_dt_to_minus_2_days);
            doUpdateEndDateTimeLabel(_dt_to);
            _do_update = false;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Cloud Multi Downloads onDestroy");
    }

    /**
     * Formats the timestamp with the 12-hour display pattern and sets the start label through
     * runOnUiThread, so callers on other threads are handled; the fragment must be attached or
     * getActivity yields null and this throws.
     */
    public void doUpdateStartDateTimeLabel(final long datetime) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String datetime_str = _utils_activity.getDateTimeStringFromDateTime(datetime, "MMMM dd, yyyy, hh:mm:ss aa");
                _data_acquisition_from_label.setText(datetime_str);
            }
        });
    }

    /**
     * End-label counterpart of doUpdateStartDateTimeLabel, with the same attached-activity
     * precondition.
     */
    public void doUpdateEndDateTimeLabel(final long datetime) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String datetime_str = _utils_activity.getDateTimeStringFromDateTime(datetime, "MMMM dd, yyyy, hh:mm:ss aa");
                _data_acquisition_to_label.setText(datetime_str);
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
     * Takes the chosen day at 00:00:00 local time and accepts it only if it is not later than
     * _dt_to_minus_2_days. Example: a span ending on day 10 at 12:00 gives a limit of day 8 at
     * 12:00; picking day 8 is accepted, while picking day 9 sends the picker and label back to day
     * 8 at 12:00.
     */
    public class OnStartDateChangedListenerCryosat implements DatePicker.OnDateChangedListener {

        public void onDateChanged(DatePicker view, int year, int month, int day) {

            Calendar calendar_current = Calendar.getInstance();
            calendar_current.set(year, month, day, 0, 0, 0);

            long user_date = calendar_current.getTimeInMillis();
            if(user_date <= _dt_to_minus_2_days && user_date <= _dt_to) {
                doUpdateStartDateTimeLabel(user_date);
                _start_picker_date = user_date;

            } else {
                // The fallback is recorded in _start_picker_date by resetStartDateTimePicker
                // itself, so only accepted choices need the explicit assignment.
                resetStartDateTimePicker(_dt_to_minus_2_days);
                doUpdateStartDateTimeLabel(_dt_to_minus_2_days);
            }
        }
    }

    /**
     * Takes the chosen day at 00:00:00 and keeps it unless it lies after _dt_to, in which case the
     * picker and label go back to the span's end.
     */
    public class OnEndDateChangedListenerCryosat implements DatePicker.OnDateChangedListener {

        public void onDateChanged(DatePicker view, int year, int month, int day) {

            Calendar calendar_current = Calendar.getInstance();
            calendar_current.set(year, month, day, 0, 0, 0);

            long user_date = calendar_current.getTimeInMillis();
            if(user_date > _dt_to) {
                resetEndDateTimePicker(_dt_to);
                doUpdateEndDateTimeLabel(_dt_to);

            } else {
                doUpdateEndDateTimeLabel(user_date);
                _end_picker_date = user_date;
            }
        }
    }

    /**
     * Both pickers get the same min and max, so neither can scroll outside the span; the start
     * listener adds the tighter two-day limit.
     */
    private void setDatePickersRange(long dt_from, long dt_to) {
        // Set the date range in the date picker
        _start_date_picker.setMinDate(dt_from);
        _start_date_picker.setMaxDate(dt_to);

        _end_date_picker.setMinDate(dt_from);
        _end_date_picker.setMaxDate(dt_to);
    }

    /**
     * Moves the start picker to the calendar day of dt_from in the default time zone and attaches
     * a new start listener, since init replaces any earlier one; the full timestamp, not just its
     * day, is stored.
     */
    private void resetStartDateTimePicker(long dt_from) {
        OnStartDateChangedListenerCryosat date_listener = new OnStartDateChangedListenerCryosat();

        Calendar cal_from = Calendar.getInstance();
        cal_from.setTimeInMillis(dt_from);

        _start_date_picker.init(cal_from.get(Calendar.YEAR), cal_from.get(Calendar.MONTH), cal_from.get(Calendar.DAY_OF_MONTH),
                date_listener);
        _start_picker_date = dt_from;
    }

    /**
     * End-picker counterpart of resetStartDateTimePicker.
     */
    private void resetEndDateTimePicker(long dt_to) {
        OnEndDateChangedListenerCryosat date_listener = new OnEndDateChangedListenerCryosat();

        Calendar cal_from = Calendar.getInstance();
        cal_from.setTimeInMillis(dt_to);

        _end_date_picker.init(cal_from.get(Calendar.YEAR), cal_from.get(Calendar.MONTH), cal_from.get(Calendar.DAY_OF_MONTH),
                date_listener);
        _end_picker_date = dt_to;
    }

    /**
     * The range string must hold the from-bound in characters 0 to 14 and the to-bound in
     * characters 19 to 33, each as yyyyMMdd'T'HHmmss; characters 15 to 18 are skipped. A string
     * shorter than 34 characters throws StringIndexOutOfBoundsException.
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
     * bound and the bound minus two days, and any other tag writes nothing.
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
                // Calendar.add rolls over month and year ends, so day 31 plus two days becomes day
                // 2 of the next month.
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
