/*
 * Manages the account screen that links three things before product access opens: an ESA login
 * checked by an FTP login, a Dropbox authorization obtained through OAuth, and a socket connection
 * to a cloud server. Lifecycle callbacks open the socket on resume and close it on pause or
 * destroy. A flag tracks the Dropbox OAuth round trip so the pause it causes does not close the
 * socket, and the returned token is picked up on the next resume. Credentials, tokens and the
 * cloud flag live in the "esacryosatapp.esa_account" preferences, and refresh() rebuilds the
 * labels, the switch and the products-button state from them. Turning the cloud switch on sends
 * the stored identifiers over the socket, and the write callback records the outcome.
 */
package it.mivador.android.esacryosatapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTPClient;

public class DataAccessFragment extends Fragment implements SocketTaskResponse {
    private static final String TAG = "DataAccessFragment";

    /**
     * Host activity, cast in onCreateView. Every dialog, progress indicator and products-button
     * change goes through it, so the fragment only works inside a DataActivity.
     */
    private DataActivity _data_activity;
    protected UtilsActivity _utils_activity = null;

    /**
     * Set when OAuth starts and cleared on the next onResume. While it is set, onPause keeps the
     * socket open, and onResume opens no new connection and reads the returned token instead.
     */
    private boolean _DropboxAuthentication_running = false;
    private TextView _esa_user;
    private TextView _dropbox_user;
    private TextView _cloud_feature_state;
    /**
     * Written by the account lookup thread and then read by the UI-thread runnable that thread
     * posts, so the label shows the name fetched in that same lookup.
     */
    private String _mDB_account_displayName = "";
    private Button _cloud_connect_btn;
    private Switch _cloud_switch;

    /**
     * Together with the next field this gates the cloud switch. _socket_connecting is true from
     * cloudInitNetworkCommunication until connectProcessFinish, and _socket_connected holds the
     * last reported result until doCloseSocket resets it to false.
     */
    private boolean _socket_connected = false;
    private boolean _socket_connecting = false;
    public boolean _do_update = false;

    // Cloud Server
    private static SocketClient _socket_client_cloud= null;

    // Dropbox
    DbxClientV2 _dbxClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "Data Access onCreateView");

        View v = inflater.inflate(R.layout.fragment_data_access, container, false);

        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        _data_activity = (DataActivity) getActivity();
        _utils_activity = UtilsActivity.getInstance();

        _esa_user = (TextView) v.findViewById(R.id.esa_user_textv);
        _dropbox_user = (TextView) v.findViewById(R.id.dropbox_user_textv);
        _cloud_connect_btn = (Button) v.findViewById(R.id.cloud_connect_btn);
        _cloud_feature_state = (TextView) v.findViewById(R.id.cloud_feature_textv);

        _cloud_switch = (Switch) v.findViewById(R.id.cloud_switch);
        _cloud_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed() separates a user tap from the programmatic setChecked calls in
                // doEnableCloudFeature and the write callback, so those updates do not re-enter
                // doOnCloudSwitchToggleClicked and send another socket message.
                if(buttonView.isPressed())
                    doOnCloudSwitchToggleClicked(isChecked);
            }
        });


        Button esa_authorize_button = (Button) v.findViewById(R.id.esa_authorize_btn);
        esa_authorize_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "ESA authorize btn");

                showLoginDialog();
            }
        });
        _cloud_connect_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button label doubles as the connection state. checkDropboxConnection, the
                // account lookup and doCloudDisconnect write "Cloud Connect" or "Cloud
                // Disconnect", so this string must match the text they set.
                if(_cloud_connect_btn.getText().toString().contentEquals("Cloud Connect")){
                    Auth.startOAuth2Authentication(_data_activity, getString(R.string.APP_KEY));
                    // Set after starting the external authorization, so the pause and resume it
                    // causes are handled as part of OAuth rather than as a normal leave and
                    // return.
                    _DropboxAuthentication_running = true;
                }
                else{   // Cloud Disconnect
                    // Confirm dialog
                    AlertDialog.Builder confirm_builder = new AlertDialog.Builder(_data_activity);
                    confirm_builder.setTitle("Cloud Authentication");
                    confirm_builder.setMessage("Are you sure to disconnect from the Cloud?");
                    confirm_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // doCloudDisconnect does not reset this label, so it is cleared here
                            // before the disconnect runs.
                            _dropbox_user.setText("DropBox User: none");
                            doCloudDisconnect();
                        }
                    });
                    confirm_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert_dialog = confirm_builder.create();
                    alert_dialog.show();
                }
            }
        });

        Log.d(TAG, "Data Access onCreateView end");

        return v;
    }

    /**
     * Acts only on user taps. The switch is forced back off unless the socket is connected and not
     * still connecting. Turning it on also needs a Dropbox client and a stored ESA user name,
     * while turning it off only records Cloud_enabled as FALSE and refreshes, with no socket
     * message.
     */
    private void doOnCloudSwitchToggleClicked(boolean is_checked){
        Log.i(TAG, "CLOUD switch: _socket_connecting="+_socket_connecting+"   _socket_connected="+_socket_connected);

        if (_socket_connecting || !_socket_connected){
            _cloud_switch.setChecked(false);
            return;
        }

        if(_dbxClient != null) {    // Check for DropBox Account
            SharedPreferences shared_pref = getActivity().getSharedPreferences("esacryosatapp.esa_account", Context.MODE_PRIVATE);
            String str_ESA_username = shared_pref.getString("ESA_Username", "");
            if(!str_ESA_username.isEmpty()) {   // Check for ESA Account
                if (is_checked){
                    String str_UUID = shared_pref.getString("UUID_cloud", "");

                    String str_dropbox_access_token = shared_pref.getString("Dropbox_AccessToken", "");

                    String str_push_token = "";

                    String str_ESA_pwd = shared_pref.getString("ESA_Password", "");

                    // With UUID "u1", token "t", user "bob", password "pw" and the empty push
                    // token, this builds "0:u1:t   bob pw", with three spaces after the token. The
                    // switch is not set here; writeToSocketProcessFinish sets it from the write
                    // result.
                    String response = "0:" + str_UUID + ":" + str_dropbox_access_token + "  " + str_push_token + " " + str_ESA_username + " " + str_ESA_pwd;
                    cloudWriteToSocket(response);
                }
                else{
                    _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "Cloud_enabled", "FALSE");
                    refresh();
                }
            }
            else {  // ESA account user empty
                // Reached when the stored ESA user name is empty; the switch is put back off so it
                // never shows on without an account.
                _data_activity.showAlertDialogMessage("Account Disconnected!", "ESA Account NOT specified.");

                _cloud_switch.setChecked(false);
            }
        }
        else{   // Check for DropBox Account
            // checkDropboxConnection may build the client from the stored token. It returns true
            // with no client when a user name is stored but the token is empty, hence the second
            // null test. The recursive call happens only once a client exists, so it takes the
            // first branch and cannot loop.
            if(!checkDropboxConnection() || _dbxClient == null) {
                _data_activity.showAlertDialogMessage("Account Disconnected!", "Your device is NOT connected to DropBox.");

                _cloud_switch.setChecked(false);
            }
            else    // the stored account has just made the client
                doOnCloudSwitchToggleClicked(is_checked);
        }
    }

    @Override public void onPause() {
        super.onPause();

        // Leaving for the Dropbox authorization pauses this fragment; the flag keeps the socket
        // open across that round trip.
        if(_socket_connected) {
            if (!_DropboxAuthentication_running)
                doCloseSocket();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "Data Access onResume");

        _data_activity.setProductsButtonSelected(false);

        Log.i(TAG, "Data Access onResume  _socket_connecting="+_socket_connecting+"  _DropboxAuthentication_running="+_DropboxAuthentication_running);

        // A new connection starts only when none is open or pending, so repeated resumes do not
        // start parallel connects. During the OAuth return the existing socket is kept.
        if (!_socket_connecting && !_DropboxAuthentication_running && !_socket_connected)
            cloudInitNetworkCommunication();  // Server Cloud connection

        if(_DropboxAuthentication_running){
            _DropboxAuthentication_running = false;

            Log.i(TAG, "Start Dropbox getAccessToken ...");
            // A null result means no token came back from the authorization flow; the else branch
            // then clears the stored token.
            String accessToken = Auth.getOAuth2Token();

            if (accessToken != null) {
                // The token is stored so checkDropboxConnection can rebuild the client after the
                // fragment is recreated.
                _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "Dropbox_AccessToken", accessToken);

                DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("dropbox/cryosatapp").build();
                _dbxClient = new DbxClientV2(requestConfig, accessToken);

                // The account lookup is a network call, so it runs on a one-off single-thread
                // executor. shutdown() right after lets the queued task finish and then ends the
                // thread.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Asynchronous task");
                        try {
                            FullAccount account = _dbxClient.users().getCurrentAccount();

                            if (account != null) {
                                _mDB_account_displayName = account.getName().getDisplayName();
                                Log.d(TAG, "Account is: " + _mDB_account_displayName + " UserID:" + account.getAccountId() + " Type:" + account.getAccountType().name());
                            } else
                                _mDB_account_displayName = "";

                            // checkDropboxConnection tests this stored name to decide whether an
                            // account is linked; an empty name counts as no account.
                            _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "Dropbox_account_user", _mDB_account_displayName);

                            // Views may only be changed on the UI thread, so the label and button
                            // updates are posted there.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _dropbox_user.setText("DropBox User: "+_mDB_account_displayName);
                                    _cloud_connect_btn.setText("Cloud Disconnect");
                                }
                            });
                        }
                        catch (DbxException e) {
                            // On this path the token stays stored and the client stays set, but
                            // the name label and the button label are not updated.
                            e.printStackTrace();
                            Log.d(TAG, "Dropbox Account exc " + e.getMessage());
                        }
                    }
                });
                executorService.shutdown();
            }
            else {  // no valid access token present
                Log.d(TAG, "Access token NO session . ");

                _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "Dropbox_AccessToken", "");
            }
        }
        else {
            // Without a pending OAuth result the screen is rebuilt from preferences, but only when
            // the host reports this fragment as the current one.
            if (_data_activity.currentFragmentIsAccess())
                refresh();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Data Access onDestroy");

        if(_socket_connected)
            doCloseSocket();
    }


    /**
     * Closes the shared client if there is one and marks the socket disconnected, so the next
     * onResume reconnects.
     */
    public void doCloseSocket() {
        Log.d(TAG, "Data Access doCloseSocket");
        if(_socket_client_cloud != null)
            _socket_client_cloud.closeSocket();

        _socket_connected = false;
    }

    /**
     * The products button is enabled only when checkDropboxConnection returns true and
     * Cloud_enabled is exactly "TRUE". For example, a linked Dropbox account with Cloud_enabled
     * "FALSE" still leaves the button disabled.
     */
    public void refresh(){
        SharedPreferences shared_pref = getActivity().getSharedPreferences("esacryosatapp.esa_account", Context.MODE_PRIVATE);
        String esa_account_user = shared_pref.getString("ESA_Username", "");

        if(esa_account_user.contentEquals(""))
            _esa_user.setText("ESA User: none");
        else
            _esa_user.setText("ESA User: "+ esa_account_user);

        // Check Dropbox connection
        boolean do_enable_next = checkDropboxConnection();

        // Cloud feature state from the stored preference
        if(shared_pref.getString("Cloud_enabled", "").contentEquals("TRUE")) {
            // doEnableCloudFeature also sets the switch; the isPressed guard keeps that change
            // from triggering a socket write.
            doEnableCloudFeature(true);
        }
        else {
            Log.d(TAG, "refresh: cloud not enabled !!");
            doEnableCloudFeature(false);

            do_enable_next = false;
        }

        _data_activity.setProductsButtonEnabled(do_enable_next);
    }

    /**
     * Returns false when no client exists and no Dropbox user name is stored. Along the way it may
     * build the client from the stored token, and it sets the connect-button label and the user
     * label to match.
     */
    private boolean checkDropboxConnection()
    {
        // Defaults to true, so an existing client, or a stored name with an empty token, counts as
        // connected.
        boolean do_enable_next = true;
        SharedPreferences shared_pref = getActivity().getSharedPreferences("esacryosatapp.esa_account", Context.MODE_PRIVATE);

        String dropbox_account_user = shared_pref.getString("Dropbox_account_user", "");
        String dropbox_access_token = shared_pref.getString("Dropbox_AccessToken", "");

        if(_dbxClient != null) {
            _cloud_connect_btn.setText("Cloud Disconnect");
            _dropbox_user.setText("DropBox User: "+dropbox_account_user);
        }
        else {
            if (dropbox_account_user.contentEquals("")) {
                _dropbox_user.setText("DropBox User: none");

                do_enable_next = false;
            } else {
                // An empty token leaves the client null even though a user name is stored.
                if(!dropbox_access_token.isEmpty()) {
                    DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("dropbox/cryosatapp").build();
                    _dbxClient = new DbxClientV2(requestConfig, dropbox_access_token);
                    if(_dbxClient == null) {
                        _dropbox_user.setText("DropBox User: none");
                        _cloud_connect_btn.setText("Cloud Connect");
                        _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "Dropbox_AccessToken", "");
                        _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "Dropbox_account_user", "");
                        do_enable_next = false;
                    }
                    else {
                        _cloud_connect_btn.setText("Cloud Disconnect");
                        _dropbox_user.setText("DropBox User: "+dropbox_account_user);
                    }
                }
            }
        }

        return do_enable_next;
    }

    /**
     * On Enter this checks connectivity and minimum lengths, reopening a fresh dialog after either
     * failure, and otherwise hands the check to a background FTP login. The dialog closes before
     * the login result is known; the result arrives later through the UI-thread messages posted by
     * connnectingWithFTP.
     */
    private void showLoginDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_data_activity);

        View prompt = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);
        alertDialogBuilder.setView(prompt);

        final EditText user = (EditText) prompt.findViewById(R.id.login_name);
        final EditText pass = (EditText) prompt.findViewById(R.id.login_password);

        alertDialogBuilder.setTitle("Username and password");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if(!hasConnectivity(_data_activity, false)){
                    Toast.makeText(_data_activity, "No internet access... please connect.", Toast.LENGTH_LONG).show();
                    showLoginDialog();
                }
                else { // found connectivity
                    String password = pass.getText().toString();
                    // Spaces are stripped from the user name but the password is used as typed.
                    // Both must be at least two characters, so "a" is rejected while "a b" becomes
                    // "ab" and passes.
                    String username = user.getText().toString().replaceAll(" ", "");

                    try {
                        if(username.length()<2 || password.length()<2) {
                            Toast.makeText(_data_activity, "Invalid username or password", Toast.LENGTH_LONG).show();
                            showLoginDialog();
                            return;
                        }
                        Log.d(TAG, "Checking user and pwd...");
                        // The FTP thread hides this progress indicator when the login attempt
                        // completes or throws.
                        _data_activity.showProgressDialog(true, "Checking user and password ...", false);

                        connnectingWithFTP("science-pds.cryosat.esa.int", username, password);

                        dialog.cancel();
                    }
                    catch (Exception e) {
                        Toast.makeText(_data_activity, "Msg exc: " + e.getMessage(), Toast.LENGTH_LONG).show();
                     }
                }
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Scans every network for a connected WIFI or MOBILE type. If only mobile is connected, this
     * returns true when wifiOnly is false and false when it is true. Any exception, such as a null
     * connectivity service, makes the method answer true.
     */
    public static boolean hasConnectivity(Context context, boolean wifiOnly) {
        boolean haveConnectedWifi = false;
           try {
            boolean haveConnectedMobile = false;

            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        haveConnectedWifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        haveConnectedMobile = true;
            }
            if (wifiOnly)
                return haveConnectedWifi;
            else
                return haveConnectedWifi || haveConnectedMobile;

        }
           catch (Exception e) {
               // connectivity is assumed when it cannot be determined
           }
        return true;
    }

    /**
     * Runs the credential check on a new thread because network I/O is not allowed on the main
     * thread. An accepted login stores the user name and password. A refused login clears them,
     * sets Cloud_enabled to FALSE and disables products. A connection error only hides the
     * progress indicator and disables products, leaving the stored credentials unchanged.
     */
    private void connnectingWithFTP(final String ip, final String userName, final String pass) {

        Thread thread = new Thread(new Runnable() {
            public void run() {

                FTPClient ftpClient = new FTPClient();

                try {
                    ftpClient.connect(ip);

                    Log.d(TAG, "User: "+userName);
                    // Passive mode is set before login so any data transfer in this session uses
                    // connections opened by the client.
                    ftpClient.enterLocalPassiveMode();
                    boolean status = ftpClient.login(userName, pass);
                    Log.d(TAG, " - User: "+userName);

                    _data_activity.showProgressDialog(false, "", false);

                    if(status) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                _esa_user.setText("ESA User: "+ userName);

                                _data_activity.showAlertDialogMessage("ESA Credential Verification", "Check passed.");
                            }
                        });
                        // Written from this worker thread; refresh and the cloud switch handler
                        // read these values later.
                        _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "ESA_Username", userName);
                        _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "ESA_Password", pass);
                    }
                    else {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                _esa_user.setText("ESA User: none");

                                _data_activity.showAlertDialogMessage("ESA Credential Verification", "Check failed.");
                            }
                        });
                        _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "ESA_Username", "");
                        _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "ESA_Password", "");
                        _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "Cloud_enabled", "FALSE");

                        _data_activity.setProductsButtonEnabled(false);
                     }
                    // These calls run after either verdict and before disconnect, so an exception
                    // here also lands in the catch below.
                    ftpClient.changeWorkingDirectory("android");
                    ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.disconnect();
                }
                catch (Exception e) {
                    // Exceptions from connect, login or the final calls all arrive here. An
                    // exception after an accepted login still disables the products button, though
                    // the stored credentials remain.
                    Log.d(TAG, " Exc --");

                    _data_activity.showProgressDialog(false, "", false);
                    _data_activity.setProductsButtonEnabled(false);
                }
            }
        });
        thread.start();
    }

    /**
     * Marks the socket as connecting before the asynchronous connect, so onResume and the switch
     * handler ignore the socket until connectProcessFinish clears the flag.
     */
    private void cloudInitNetworkCommunication() {
        Log.d(TAG, "cloudInitNetworkCommunication");

        _socket_connecting = true;

        _socket_client_cloud = SocketClient.getInstance();
        _socket_client_cloud.connect(UtilsActivity.CLOUD_SERVER_IP, UtilsActivity.CLOUD_SERVER_PORT, this);
    }

    /**
     * Records the connect result and clears the pending flag. It then shows the cloud state, and
     * refresh() re-applies the stored Cloud_enabled choice, so the switch ends up matching the
     * preference rather than the socket result.
     */
    @Override //  SocketTaskResponse
    public void connectProcessFinish(boolean socket_connected) {
        Log.d(TAG, "cloudInitNetworkCommunication:connectProcessFinish ||| : "+socket_connected);

        _socket_connected = socket_connected;
        _socket_connecting = false;
        doEnableCloudFeature(_socket_connected);
        refresh();
    }
    @Override //  SocketTaskResponse
    public void readProcessFinish(ArrayList<String> output) {

    }
    @Override //  SocketTaskResponse
    public void writeToSocketProcessFinish(boolean success, String requestType) {

    }

    /**
     * Gets the client from SocketClient.getInstance() on each write; the outcome comes back
     * through a SocketTaskResponse callback on this fragment.
     */
    private void cloudWriteToSocket(String response) {
        _socket_client_cloud = SocketClient.getInstance();
        _socket_client_cloud.writeToStream(response, this);
    }

    /**
     * Stores the write outcome as Cloud_enabled and sets the switch to match. refresh() then
     * updates the label and decides whether products can be opened.
     */
    @Override //  SocketTaskResponse
    public void writeToSocketProcessFinish(boolean success) {
        Log.i(TAG, "cloudWriteToSocket:writeToSocketProcessFinish ||||");
        if(success) {
            _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "Cloud_enabled", "TRUE");
            _cloud_switch.setChecked(true);
        }
        else {
            Log.d(TAG, "CryoSat: write error. Cloud false.");
            _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "Cloud_enabled", "FALSE");
            _cloud_switch.setChecked(false);
        }

        refresh();
    }

    /**
     * Revokes the Dropbox token on a background thread while clearing the stored token, user name
     * and Cloud_enabled on the calling thread straight away, so preferences show disconnected even
     * if revocation fails. The client field becomes null after a successful revoke and in both
     * catch branches.
     */
    private void doCloudDisconnect()
    {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            public void run() {
                try {
                    _dbxClient.auth().tokenRevoke();
                    _dbxClient = null;

                    // Resets the library's stored authorization result.
                    AuthActivity.result = null;
                }
                catch (DbxApiException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Dropbox disconnecting Api exc "+e.getMessage());
                    // DbxApiException is caught before DbxException because it is a subclass of
                    // it; the reverse order would not compile.
                    _dbxClient = null;
                }
                catch (DbxException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Dropbox disconnecting Dbx exc "+e.getMessage());
                    _dbxClient = null;
                }
            }
        });
        executorService.shutdown();

        _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "Dropbox_AccessToken", "");
        _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "Dropbox_account_user", "");

        _cloud_connect_btn.setText("Cloud Connect");

        _utils_activity.writeToSharedPref(getActivity(), "esacryosatapp.esa_account", "Cloud_enabled", "FALSE");
        // Also unchecks the switch without reaching the toggle handler.
        doEnableCloudFeature(false);

        _data_activity.showAlertDialogMessage("Account Disconnected!", "Your device is NOT connected to the Cloud.");

        _data_activity.setProductsButtonEnabled(false);
    }

    /**
     * Sets the label and the switch together. The setChecked here does not reach
     * doOnCloudSwitchToggleClicked, because the listener ignores changes not caused by a press.
     */
    private void doEnableCloudFeature(boolean on){
        if(on)
            _cloud_feature_state.setText("Cloud feature ENABLED");
        else
            _cloud_feature_state.setText("Cloud feature DISABLED");

        _cloud_switch.setChecked(on);
    }
}
