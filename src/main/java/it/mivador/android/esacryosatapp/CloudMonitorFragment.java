/*
 * Shows the user's cloud product operations in a table, filled from lines that a shared socket
 * client reads back from the server. The user can sort the table, re-download or delete a single
 * row, or clear every row. onResume starts an asynchronous connect, and connectProcessFinish then
 * starts a list request. writeToSocketProcessFinish chooses the next step from the request-type
 * tag, and readProcessFinish rebuilds the table. Clear All queues its delete requests in
 * message_list and sets writing_to_socket, so the callbacks send one delete after another.
 * onCreateView must run before any refresh, because it sets the UUID, the table layout and the
 * activity these methods use.
 */
package it.mivador.android.esacryosatapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class CloudMonitorFragment extends Fragment implements SocketTaskResponse {
    private static final String TAG = "CloudMonitorFragment";
    protected UtilsActivity _utils_activity;
    /**
     * Static, so all instances of this fragment share it; onResume sets it before onPause closes
     * it.
     */
    private static SocketClient _socket_client_cloud = null;
    ProgressDialog _progress_dialog = null;
    /**
     * Holds item index 0 or 1 from the options dialog and is sent as the last field of each list
     * request; being static, the choice outlives the fragment instance.
     */
    private static int _sort_type = 0;  //0:date 1:type
    private String _str_UUID = "";
    AlertDialog _sort_dialog;
    private CloudActivity _cloud_activity;

    private TableLayout _monitor_table_layout;
    /**
     * Raw lines from the last completed read; doRefreshMonitorTable parses one row from each.
     */
    ArrayList<String> _socket_input_messages;

    /**
     * Queue of pending Clear All delete requests; the head is the one in flight and is removed
     * only when its write succeeds.
     */
    private ArrayList<String> message_list = new ArrayList<String>();
    /**
     * True while a Clear All batch runs; readProcessFinish then sends the next queued delete
     * instead of rendering the read.
     */
    private boolean writing_to_socket = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty, so the doRefreshMonitorTable call in onResume before any read draws only
        // the filler rows.
        _socket_input_messages = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Cloud Monitor onCreateView");
        View v = inflater.inflate(R.layout.fragment_cloud_monitor, container, false);
        _utils_activity = UtilsActivity.getInstance();
        // Falls back to an empty UUID when the account preference was never written.
        _str_UUID = getActivity().getSharedPreferences("esacryosatapp.esa_account", Context.MODE_PRIVATE).getString("UUID_cloud", "");
        _monitor_table_layout = (TableLayout) v.findViewById(R.id.monitorTableLayout);
        _cloud_activity = (CloudActivity) getActivity();
        Log.d(TAG, "Cloud Monitor onCreateView end");
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "Cloud Monitor onPause");
        // Dropped on every pause; onResume reconnects.
        _socket_client_cloud.closeSocket();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "Cloud Monitor onResume");
        CloudActivity cloud_activity = (CloudActivity) getActivity();
        if (cloud_activity != null) {
            cloud_activity.setNextButtonSelected(false);
        }
        // The connect is asynchronous, so the next line only redraws the data already held, and
        // the real refresh starts from connectProcessFinish.
        cloudInitNetworkCommunication();
        doRefreshMonitorTable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Cloud Monitor onDestroy");
    }

    private void cloudInitNetworkCommunication(){
        Log.d(TAG, "cloudInitNetworkCommunication");
        _socket_client_cloud = SocketClient.getInstance();
        // Passes this fragment as the callback target for connectProcessFinish.
        _socket_client_cloud.connect(UtilsActivity.CLOUD_SERVER_IP, UtilsActivity.CLOUD_SERVER_PORT, this);
    }

    public void doCloudRefresh() {
        // Does nothing until cloudInitNetworkCommunication has set the client.
        if(_socket_client_cloud!=null){

            _cloud_activity.showProgressDialog(true, "Updating products ...");

            // The progress dialog stays up after a successful write until readProcessFinish or a
            // failed-write branch hides it.
            if (_utils_activity.checkCloudConnection(getActivity())) {
                // List request, e.g. UUID "abc" with sort 1 gives "3:abc:1".
                String request = "3:" + _str_UUID + ":" + _sort_type ;
                cloudWriteToSocket(request, "cloudRefresh");
            } else{
                _cloud_activity.showProgressDialog(false, "");
            }
        }
    }

    private void cloudWriteToSocket(String request, String request_type) {
        // Re-reads the singleton before each write so the write goes through the current client.
        _socket_client_cloud = SocketClient.getInstance();
        _socket_client_cloud.writeToStreamCloudMonitor(request, request_type, this);

    }

    @Override
    public void writeToSocketProcessFinish(boolean success, String requestType) {
        Log.i(TAG, "cloudWriteToSocket:writeToSocketProcessFinish ||||");
        // A failed list write marks the cloud as disabled; a successful one is followed by a read
        // of the reply.
        if(requestType == "cloudRefresh"){
            if(!success){
                _utils_activity.writeToSharedPref(getActivity(),"esacryosatapp.esa_account","Cloud_enabled", "FALSE");
                _cloud_activity.showProgressDialog(false, "");
            } else {
                doMonitorSocketRead();
            }

        } else if(requestType == "refreshMonitorTable"){
            // This tag covers single Re-Download and Delete requests; on success the list is
            // fetched again.
            if(success){
                doCloudRefresh();
            } else{
                _cloud_activity.showAlertDialogMessage("Account Disconnected!", "Your device is NOT connected to the Cloud.");
                _utils_activity.writeToSharedPref(getActivity(),"esacryosatapp.esa_account","Cloud_enabled", "FALSE");
            }
        } else if(requestType == "deleteAction"){
            if(success) {
                // Clear All cycle: delete succeeds, head removed, a list request is sent, its read
                // arrives in readProcessFinish, which sends the next head. With 3 queued rows this
                // runs delete, list, read, delete, list, read, delete, and then the queue is
                // empty.
                message_list.remove(0);
                Log.d(TAG, "writeToSocketProcessFinish remaining " + message_list.size() + " item");
                if(message_list.isEmpty()) {
                    writing_to_socket = false;
                } else {
                    String request = "3:" + _str_UUID + ":" + _sort_type;
                    Log.d(TAG, "writeToSocketProcessFinish: Sending delete request to server: "+request);
                    cloudWriteToSocket(request, "deleteActionContinue");
                }
            } else{
                writing_to_socket = false;
            }
            // Reached when the queue empties or a delete write fails; both end the batch with a
            // fresh list.
            if(!writing_to_socket){
                _cloud_activity.showProgressDialog(false, "");
                doCloudRefresh();
            }
        } else if(requestType == "deleteActionContinue"){
            // A failed list write between deletes ends the batch without a refresh; success reads
            // the reply so readProcessFinish can continue the queue.
            if(!success) {
                writing_to_socket = false;
                Log.d(TAG, "writeToSocketProcessFinish: End of delete ");
                _cloud_activity.showProgressDialog(false, "");
            } else{
                doMonitorSocketRead();
            }
        }
    }

    @Override
    public void writeToSocketProcessFinish(boolean success) {
        //not used
    }

    public void doMonitorSocketRead(){
        // Asynchronous; the lines arrive in readProcessFinish.
        _socket_client_cloud.readFromStream(this);
    }

    @Override
    public void connectProcessFinish(boolean socket_connected) {
        Log.d(TAG, "cloudInitNetworkCommunication:connectProcessFinish |||");
        // Stores the connection result in preferences before any refresh is tried.
        _utils_activity.writeToSharedPref(getActivity(),"esacryosatapp.esa_account","Cloud_enabled", socket_connected ? "TRUE" : "FALSE");
        if(socket_connected) doCloudRefresh();
    }

    @Override
    public void readProcessFinish(ArrayList<String> task_output) {
        Log.d(TAG, "doMonitorSocketRead:readProcessFinish |||");

        // During a batch the read output is discarded and only drives the next delete.
        if(writing_to_socket) {
            cloudWriteToSocket(message_list.get(0), "deleteAction");
        } else{
            _socket_input_messages = task_output;
            doRefreshMonitorTable();
            _cloud_activity.showProgressDialog(false, "");
        }
    }

    public void doRefreshMonitorTable() {


        Log.d(TAG, "doRefreshMonitorTable");
        // Removes every row, filler rows included, before rebuilding.
        _monitor_table_layout.removeViews(0, _monitor_table_layout.getChildCount());
        TableLayout.LayoutParams table_layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams textv_layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        for (int r = 0; r < _socket_input_messages.size(); r++) {
            String message = _socket_input_messages.get(r);

            String detail = "";
            String product = "";
            String collection_name = "";
            int state = 1;
            int operation_id = 0;
            // Fields after the first lose one leading character, e.g. "Done, P1, 3, 42" gives
            // detail "Done", product "P1", state 3, operation 42. Missing fields keep state 1 and
            // operation 0, and a non-numeric state or id throws NumberFormatException.
            String[] message_split = message.split(",");
            for (int i = 0; i < message_split.length; i++) {
                if(i==0) {
                    detail = message_split[i];
                } else if(i==1) {
                    product = message_split[i].substring(1);
                } else if(i==2) {
                    state = Integer.parseInt(message_split[i].substring(1));
                } else if(i==3) {
                    operation_id = Integer.parseInt(message_split[i].substring(1));
                }
            }


            TableRow row = new TableRow(getActivity());
            // The operation id and state tags are what the click handler and Clear All read back
            // later.
            row.setId(r);
            row.setTag(R.string.cloud_monitor_operationId, operation_id);
            row.setTag(R.string.cloud_monitor_operationStatus, state);
            row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setPadding(0, 1, 0, 1);

            TextView text_view = new TextView(getActivity());
            text_view.setPadding(14, 8, 14, 8);
            text_view.setTextColor(Color.parseColor("#000000"));

            // States 1 to 3 and negative states get a colour; any other value, such as 0 or 4,
            // keeps the default background.
            if (state == 1) {
                text_view.setBackgroundColor(Color.parseColor("#a8d9dd"));  //bluish
            } else if (state == 2) {
                text_view.setBackgroundColor(Color.parseColor("#f4f884"));   //yellowish
            } else if (state == 3) {
                text_view.setBackgroundColor(Color.parseColor("#aefbc0"));  //greenish
            } else if (state < 0) {  //negative values means error
                text_view.setBackgroundColor(Color.GRAY);
                // Each known negative code replaces the server's detail with fixed error text
                // padded to equal width; an unknown negative code keeps the server's detail on
                // grey.
                if(state==-1){
                    detail = "no ESA connection          "+collection_name;
                } else if(state==-2){
                    detail = "no correct ESA credential  "+collection_name;
                } else if(state==-3){
                    detail = "no product on server       "+collection_name;
                } else if(state==-4){
                    detail = "no Dropbox connection      "+collection_name;
                } else if(state==-5){
                    detail = "over Dropbox storage quota "+collection_name;
                }
            }

            // HTML parsing treats the "\n" as whitespace, so the br tag is what puts the detail on
            // its own line.
            text_view.setText(Html.fromHtml("<b>" + product + "</b>" + "<br />" + "<small>" + "\n" + detail +"</small>"));

            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Connectivity is checked when the row is clicked, so no dialog appears while
                    // offline.
                    if(_utils_activity.checkCloudConnection(getActivity())) {
                        AlertDialog.Builder rowDialogBuilder = new AlertDialog.Builder(getActivity());
                        rowDialogBuilder.setTitle("Action");
                        rowDialogBuilder.setMessage("Apply action to product");
                        rowDialogBuilder.setCancelable(true);
                        TableRow table_row = (TableRow) v;
                        // Both values come from the clicked view's tags; row_operation_id is
                        // captured by the button listeners below.
                        int row_operation_id = Integer.parseInt(table_row.getTag(R.string.cloud_monitor_operationId).toString());
                        int status = Integer.parseInt(table_row.getTag(R.string.cloud_monitor_operationStatus).toString());
                        Log.d(TAG, "Action on ROW: " + table_row.getId() + " with TAGG :" + row_operation_id + " with STATUS:" + status);
                        // Errored rows offer only "4:" re-download, all others offer "5:" delete,
                        // e.g. operation 42 gives "5:abc:42"; both use the refreshMonitorTable
                        // tag, so success triggers a refresh.
                        if (status < 0) {   //after an error can be only re-downloaded
                            rowDialogBuilder.setPositiveButton("Re-Download", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String request = "4:" + _str_UUID + ":" + row_operation_id;
                                    Log.d(TAG, "Sending request to server: " + request);
                                    cloudWriteToSocket(request, "refreshMonitorTable");
                                }
                            });
                        } else {
                            rowDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String request = "5:" + _str_UUID + ":" + row_operation_id;
                                    Log.d(TAG, "Sending request to server: " + request);
                                    cloudWriteToSocket(request, "refreshMonitorTable");
                                }
                            });
                        }
                        rowDialogBuilder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        rowDialogBuilder.show();
                    }
                }
            });

            row.addView(text_view, textv_layoutParams);
            _monitor_table_layout.addView(row, r, table_layoutParams);
        }

        /////add empty row to fill the screen
        int table_rows = _monitor_table_layout.getChildCount();
        // Appends 14 filler rows after the data rows; their status tag -20 marks where Clear All
        // stops, and their text matches the background so only the row height shows.
        for (int r = table_rows; r < table_rows+14; r++) {
            TableRow row = new TableRow(getActivity());
            row.setTag(R.string.cloud_monitor_operationStatus, -20);
            row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setPadding(0, 1, 0, 1);

            TextView text_view = new TextView(getActivity());
            text_view.setPadding(14, 8, 14, 8);
            text_view.setTextColor(Color.parseColor("#dddddd"));
            text_view.setBackgroundColor(Color.parseColor("#dddddd"));   //light grey
            text_view.setText(Html.fromHtml("<b>"+"CS_OFFL_SIR_GDR_2A_20110701T050501_20110701T064415_B002.DBL"+ "</b>"+ "<br />" + "<small>" + "\n" + "date"+"</small>"));
            row.addView(text_view, textv_layoutParams);
            _monitor_table_layout.addView(row, r, table_layoutParams);
        }
    }

    /**
     * The items list holds only sort and clear choices; the dialog is offered only while
     * checkCloudConnection passes.
     */
    public void doMonitorShowOptions() {  //shows the sort and clear-all options

        if(_utils_activity.checkCloudConnection(getActivity())) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
            builder1.setTitle("Action");
            ArrayList<String> sort_list = new ArrayList<String>();
            sort_list.add("Sort by Date");
            sort_list.add("Sort by Type");
            sort_list.add("Clear All");
            CharSequence[] sort_menu = sort_list.toArray(new String[sort_list.size()]);
            builder1.setItems(sort_menu, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Index 2 is Clear All; indices 0 and 1 become _sort_type, matching its
                    // date/type meaning.
                    if (item == 2) {
                        Log.i(TAG, "Clear ALL !!!");
                        message_list.clear();   //empty the list
                        // Data rows sit at indices 0 to n-1, ahead of the fillers, so stopping at
                        // the first -20 tag collects exactly the data rows.
                        for (int r = 0; r < _monitor_table_layout.getChildCount(); r++) {
                            TableRow table_row = (TableRow) _monitor_table_layout.getChildAt(r);
                            int status = Integer.parseInt(table_row.getTag(R.string.cloud_monitor_operationStatus).toString());
                            if(status==-20){
                                break;
                            }
                            int row_operation_id = Integer.parseInt(table_row.getTag(R.string.cloud_monitor_operationId).toString());
                            // Queued deletes end in ":\n", unlike the single-row delete request.
                            String request = "5:" + _str_UUID + ":" + row_operation_id + ":" + "\n";
                            message_list.add(request);
                        }
                        if(!message_list.isEmpty() ){
                            writing_to_socket = true;
                            _cloud_activity.showProgressDialog(true, "Deleting all products ...");
                            // Only the first delete is sent here; the callbacks drive the rest of
                            // the queue.
                            cloudWriteToSocket(message_list.get(0), "deleteAction");
                        }
                    } else {
                        _sort_type = item;
                        doCloudRefresh();
                    }
                    // Runs after any item; _sort_dialog is assigned below before show, so it is
                    // set by the time an item is clicked.
                    _sort_dialog.dismiss();
                }
            });
            builder1.setCancelable(true);
            builder1.setNegativeButton(
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            _sort_dialog = builder1.create();
            _sort_dialog.show();
        }
    }
}
