/*
 * Options screen that lets the user choose the visibility source from a radio group and a centre
 * object from a single-choice dialog, both prefilled from the launching intent. Every change at
 * once builds a fresh result intent carrying visibility_from, center_object and center_id, so the
 * caller gets the latest choices whichever button closes the screen. The Done and back buttons
 * only finish the activity, and if nothing was changed no result is set.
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

public class TrackingViewOptionsActivity extends Activity {

    static {
        // Loads the native library when the class is first initialised.
        System.loadLibrary("CryosatApp");
    }

    private static String TAG = "TrackingViewOptionsActivity";

    /**
     * Current choices kept in fields because each listener puts both of them into every result it
     * sets.
     */
    private String _visibility_from_checked;
    private int _center_dialog_checked;

    AlertDialog _center_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracking_view_options);

        Intent intent = getIntent();

        // current_center_id defaults to 0 when absent and becomes the item preselected in the
        // dialog.
        final ArrayList<String> navigation_center_list = intent.getStringArrayListExtra("navigation_center_obj");
        _visibility_from_checked = intent.getStringExtra("current_visibility_from");
        String current_center_object = intent.getStringExtra("current_center_object");
        _center_dialog_checked = intent.getIntExtra("current_center_id", 0);

        final Button center_navigation_btn = (Button) findViewById(R.id.center_nav_btn);
        center_navigation_btn.setText(current_center_object);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupVisibilityFrom);

        // Only the value "Earth" changes the radio selection, checking the group's second child;
        // any other value leaves the layout's own default checked.
        if (_visibility_from_checked.contentEquals("Earth"))
            ((RadioButton)radioGroup.getChildAt(1)).setChecked(true);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton rb=(RadioButton)findViewById(checkedId);
                Intent tracking_i = new Intent();

                // The returned visibility value is the checked button's visible text, so changing
                // a caption in the layout changes what the caller receives.
                _visibility_from_checked = rb.getText().toString();

                Log.i(TAG, "Visibility mask from=" + _visibility_from_checked);

                tracking_i.putExtra("visibility_from", _visibility_from_checked);
                tracking_i.putExtra("center_object", center_navigation_btn.getText());
                tracking_i.putExtra("center_id", _center_dialog_checked);
                // setResult only records the result; it reaches the caller when the activity
                // finishes, and a later call replaces it.
                setResult(Activity.RESULT_OK, tracking_i);
            }

        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The chosen item's index is returned as center_id, so the order of the caller's list
        // defines the ids.
        builder.setSingleChoiceItems(navigation_center_list.toArray(new String[navigation_center_list.size()]), _center_dialog_checked,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                center_navigation_btn.setText(navigation_center_list.get(item));
                _center_dialog_checked = item;

                Intent tracking_i = new Intent();
                tracking_i.putExtra("visibility_from", _visibility_from_checked);
                tracking_i.putExtra("center_object", center_navigation_btn.getText());
                tracking_i.putExtra("center_id", _center_dialog_checked);
                setResult(Activity.RESULT_OK, tracking_i);

                _center_dialog.dismiss();
            }
        });

        // Built once and shown again on each button press; the item listener dismisses it after
        // every choice.
        _center_dialog = builder.create();

        center_navigation_btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                _center_dialog.show();
            }
        });


        Button done_button = (Button) findViewById(R.id.tracking_view_done_btn);
        done_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Log.i(TAG, "Tracking View Options done btn");

                v.setSelected(true);

                // Done and back behave alike: both finish and return whatever result was last set,
                // if any.
                finish();
            }
        });

        Button tracking_opt_back_button = (Button) findViewById(R.id.tracking_view_opt_back_btn);
        tracking_opt_back_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                v.setSelected(true);

                finish();
            }
        });

        Log.i(TAG, "Tracking View Options: onCreate end");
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
        Log.i(TAG, "Tracking View Options onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Tracking View Options onResume");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Tracking View Options onDestroy");
    }
}
