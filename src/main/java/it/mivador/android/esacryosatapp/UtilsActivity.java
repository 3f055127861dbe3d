/*
 * Groups app-wide helpers behind one lazily created shared instance: a simple OK alert, date and
 * time conversions, a shared-preferences string write, and a check of the stored cloud-enabled
 * flag. Date methods use SimpleDateFormat patterns supplied by the caller, in the default locale
 * and time zone. Parse failures do not throw: each parsing method logs the stack trace and returns
 * a fallback value.
 */
package it.mivador.android.esacryosatapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UtilsActivity {
	
	public static final String TAG = "UtilsActivity";
	private static UtilsActivity instance = null;
	
	// CLOUD SETTINGS
	public static final String CLOUD_SETTINGS = "esacryosatapp.esa_account";
	public static final String CLOUD_SERVER_IP = "satcloud.example";
	public static final int CLOUD_SERVER_PORT = 8001;

   protected UtilsActivity(){
	
   }
	 	 
   /**
    * Creates the instance on the first call and returns that same object afterwards.
    */
   public static UtilsActivity getInstance(){
      if(instance == null){
         instance = new UtilsActivity();
      }
      return instance;
   }
   
   public void showAlertDialog(String title, String message, Context context){
	   AlertDialog.Builder alert_builder = new AlertDialog.Builder(context);
	   // The title must not be null; an empty title shows the dialog without a title bar.
	   if(!title.isEmpty())
		   alert_builder.setTitle(title);
	   alert_builder.setMessage(message);
	   alert_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog,int id) {
		        dialog.cancel();
		     }
	   });
	   AlertDialog alert_dialog = alert_builder.create();
	   alert_dialog.show();
   }
   
   /**
    * datetime is milliseconds since the epoch, formatted in the default time zone.
    */
   public String getDateTimeStringFromDateTime(long datetime, String dt_output_format){
	   Calendar calendar = Calendar.getInstance();
	   calendar.setTimeInMillis(datetime);
	   
	   SimpleDateFormat sdf = new SimpleDateFormat(dt_output_format);
		return sdf.format(calendar.getTime());
   }
   
   /**
    * On a parse failure this returns an empty string instead of throwing.
    */
   public String getDateTimeStringFromString(String datetime, String dt_input_format, String dt_output_format){
	   
	   SimpleDateFormat input_format = new SimpleDateFormat(dt_input_format);
	   String datetime_str="";
		try {
			Date date = input_format.parse(datetime);		
			SimpleDateFormat sdf = new SimpleDateFormat(dt_output_format);
		    datetime_str=sdf.format(date);
		    
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return datetime_str;
   }
   
   /**
    * A failed parse returns 0, the same value as the epoch instant itself.
    */
   public long getDateTimeMillisFromString(String datetime, String datetime_format){
	   long datetime_ms = 0;
	   SimpleDateFormat input_format = new SimpleDateFormat(datetime_format);
		
		try {
			Date date = input_format.parse(datetime);
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			datetime_ms = cal.getTimeInMillis();
		} catch (ParseException e) {
				e.printStackTrace();
		}
		return datetime_ms;
   }
   
   public Date getDateFromString(String datetime, String dt_input_format){
	   
	   SimpleDateFormat input_format = new SimpleDateFormat(dt_input_format);
	   // If parsing fails, the current time is returned instead.
	   Date date = new Date(System.currentTimeMillis());
	    try {
			date = input_format.parse(datetime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	   
	   return date;
   }
   
   public void writeToSharedPref(Context context, String shared_pref_name, String key_string, String value_string){
	   SharedPreferences shared_pref = context.getSharedPreferences(shared_pref_name, Context.MODE_PRIVATE);
	   SharedPreferences.Editor editor = shared_pref.edit();
	   editor.putString(key_string, value_string); // value to store
	   // commit writes to storage before returning.
	   editor.commit();
   }
   
   /**
    * Only the exact stored text "TRUE" counts as connected. A missing key reads as "", which
    * returns false and shows an alert, so the context must be able to host a dialog.
    */
   public boolean checkCloudConnection(Context context){
	   SharedPreferences shared_pref= context.getSharedPreferences(CLOUD_SETTINGS, Context.MODE_PRIVATE);
		String cloud_enabled = shared_pref.getString("Cloud_enabled", "");
		if(cloud_enabled.contentEquals("TRUE"))
			return true;
		else{
			showAlertDialog("Account Disconnected!","Your device is NOT connected to the Cloud.",context);
			return false;
		}
   }
 }
