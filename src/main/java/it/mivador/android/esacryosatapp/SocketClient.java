/*
 * Keeps one shared TCP connection for the app and runs connecting, writing and reading on
 * background AsyncTasks. Each task reports its result to a SocketTaskResponse callback once it
 * finishes. The socket, its writer and reader, the connected flag and the message list are static,
 * so every caller shares the same connection state. A connect call must finish before any write or
 * read, because ConnectTask is what creates the writer and reader those tasks use. ReadTask
 * gathers text lines into the shared list, and closeSocket resets the flag so a later connect can
 * open a new socket.
 */
package it.mivador.android.esacryosatapp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

public class SocketClient {
	private final static String TAG = "SocketClient";
	/**
	 * Created lazily by getInstance; the socket state below is static, so it is shared no matter
	 * which instance touches it.
	 */
	private static SocketClient instance = null;
	private static Socket _socket = null;
	private static PrintWriter _out_print_writer = null;
	private static BufferedReader _inp_buffered_reader = null;
	/**
	 * Filled by ReadTask, cleared at the start of each read and on close, and replaced by a new
	 * list whenever a connect call goes ahead.
	 */
	private static ArrayList<String> _input_messages = null;
	private String _dstAddress;
    private int _dstPort;
    /**
     * Set true only by ConnectTask once the socket is connected, and set back to false only by
     * closeSocket; the connect methods use it to skip reconnecting.
     */
    private static boolean _connected = false;
    
    /**
     * Protected, so code outside the package and its subclasses has to go through getInstance.
     */
    protected SocketClient() {
    }
    
    public static SocketClient getInstance() {
        if(instance == null) {
           instance = new SocketClient();
        }
        return instance;
    }
    
    /**
     * Connects with no callback, so the outcome can only be seen later through the shared state.
     */
    public void connect(String dstAddress, int dstPort) {
    	
    	// A new attempt starts when there is no socket yet or the last attempt left the flag
    	// false; a task that is still running does not count here.
    	if(_socket==null || !_connected) {
	    	Log.d(TAG, "SocketClient: connecting...");
	    	
	    	_dstAddress = dstAddress;
	    	_dstPort = dstPort;
	    	_input_messages = new ArrayList<String>();
	    	
	    	Log.d(TAG, "Socket address:" + this._dstAddress + "  port:" + this._dstPort);
	    	SocketClient.ConnectTask connect_task = new SocketClient.ConnectTask();
	    	// The task takes the host and port from the fields set above rather than from these
	    	// parameters.
	    	connect_task.execute(dstAddress, String.valueOf(dstPort));
    	}
    	else {
    		Log.d(TAG, "SocketClient: Socket is already connected!!");
    	}
    }
    
    /**
     * Opens the socket off the UI thread, wraps its streams, then reports the connected flag to
     * connect_delegate if one was set.
     */
    public class ConnectTask extends AsyncTask<String, Void, Void> {
	    
    	public SocketTaskResponse connect_delegate = null;
    	
	    @Override
	    protected Void doInBackground(String... params) {
	    
	    	// A task queued by an earlier connect call may have connected since this one was started.
	    	if (_connected) return null;
	    	try {
	    		Log.i(TAG, "ConnectTask- doInBackground: Creating Socket host=" + _dstAddress + " port=" + _dstPort); 
		        // The Socket constructor blocks until it connects or throws; on failure the flag
		        // keeps its previous value and no streams are assigned.
		        _socket = new Socket(_dstAddress, _dstPort);
	        }
	        catch (Exception e) {
	            Log.i(TAG, "ConnectTask- doInBackgoung: Cannot create Socket, exc: " + e.toString());
	            return null;
	        }
	        
	        if(_socket.isConnected()) {
	        	_connected = true;
	        	Log.d(TAG, "ConnectTask- doInBackground: connected !!!");
	        	
	        	try {
	            	// Autoflush only applies to println, printf and format, which is why the write
	            	// paths below call flush themselves.
	            	_out_print_writer = new PrintWriter(_socket.getOutputStream(),true);
			        Log.d(TAG, "ConnectTask- doInBackground: Output Stream assigned.");
				} catch (IOException e) {
			        e.printStackTrace();
			        Log.d(TAG, "ConnectTask- doInBackground: exc in output stream.");
			    }
	        	
	        	// Each stream is set up on its own, so a failure here still leaves the connected
	        	// flag true and any writer already created.
	        	try {
					_inp_buffered_reader = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
					Log.d(TAG, "ConnectTask- doInBackground: Input Stream assigned.");
				} 
	        	catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "ConnectTask- doInBackground: exc in input stream.");
				}	
	        }
	        else {
	        	Log.i(TAG, "ConnectTask- doInBackground: Cannot assign Streams, Socket is closed");
	        }
	            
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	        Log.d(TAG, "ConnectTask- onPostExecute: " + result);
	        super.onPostExecute(result);
	        
	        // Left null by the two-argument connect, which then gets no callback.
	        if (connect_delegate != null)
	        {
		        Log.d(TAG, "ConnectTask- onPostExecute: connected : " + _connected);
		        connect_delegate.connectProcessFinish(_connected);
	        }
	    }
	}
    
    /**
     * Same as the two-argument connect, but the fragment is told the connected flag once the task
     * ends.
     */
    public void connect(String dstAddress, int dstPort, DataAccessFragment access_fragment) {
        
        if(_socket==null || !_connected) {
          Log.d(TAG, "SocketClient Access: connecting...");
          
          _dstAddress = dstAddress;
          _dstPort = dstPort;
          _input_messages = new ArrayList<String>();
          
          Log.d(TAG, "Socket address:" + this._dstAddress + "  port:" + this._dstPort);
          
          SocketClient.ConnectTask connect_task = new SocketClient.ConnectTask();
          connect_task.connect_delegate = access_fragment;
          
          connect_task.execute(dstAddress, String.valueOf(dstPort));
        }
        else {
          Log.d(TAG, "SocketClient Access: Socket is already connected!!");
        }
    }
    
    /**
     * Same as the fragment overload above, but for the monitor fragment.
     */
    public void connect(String dstAddress, int dstPort, CloudMonitorFragment monitor_fragment) {
        
        if(_socket==null || !_connected) {
          Log.d(TAG, "SocketClient Monitor: connecting...");
          
          _dstAddress = dstAddress;
          _dstPort = dstPort;
          _input_messages = new ArrayList<String>();
          
          Log.d(TAG, "Socket address:" + this._dstAddress + "  port:" + this._dstPort);
          
          SocketClient.ConnectTask connect_task = new SocketClient.ConnectTask();
          connect_task.connect_delegate = monitor_fragment;
          
          connect_task.execute(dstAddress, String.valueOf(dstPort));
        }
        else {
          Log.d(TAG, "SocketClient Monitor: Socket is already connected!!");
        }
    }
    
    public void writeToStream(String message, DataAccessFragment access_fragment) {
    	SocketClient.WriteToStreamTask writeToStream_task = new SocketClient.WriteToStreamTask();
    	writeToStream_task.write_delegate = access_fragment;
    	
    	writeToStream_task.execute(message);
    }
    
    /**
     * The request type is passed as a second task parameter so the fragment gets it back in the
     * two-argument callback.
     */
    public void writeToStreamCloudMonitor(String message, String request_type, CloudMonitorFragment monitor_fragment) {
    	SocketClient.WriteToStreamTask writeToStream_task = new SocketClient.WriteToStreamTask();
    	writeToStream_task.write_delegate = monitor_fragment;
    	
    	writeToStream_task.execute(message, request_type);
    }
    
    public void writeToStreamCloudMultiAreaSel(String message, CloudMultiAreaSelectionActivity multi_area_sel_activity) {
    	SocketClient.WriteToStreamTask writeToStream_task = new SocketClient.WriteToStreamTask();
    	writeToStream_task.write_delegate = multi_area_sel_activity;
    	
    	writeToStream_task.execute(message);
    }
    
    public void writeToStreamDataVisualization(String message, DataVisualizationActivity data_visualization_activity) {
    	SocketClient.WriteToStreamTask writeToStream_task = new SocketClient.WriteToStreamTask();
    	writeToStream_task.write_delegate = data_visualization_activity;
    	
    	writeToStream_task.execute(message);
    }
    
    /**
     * Writes one message off the UI thread and reports whether the writer saw an error to
     * write_delegate.
     */
    public class WriteToStreamTask extends AsyncTask<String, Void, Boolean> {

 	    @Override
	    protected Boolean doInBackground(String ... params) {
 		  
 		// Only the cloud-monitor path passes a second parameter; every other caller leaves
 		// request_type at its default.
 		if ( params.length>1 )
 		{
 		  request_type = params[1];
 		  Log.i(TAG, "WriteToStreamTask:  response_type is " + request_type);
 		}
 		
    	if (_socket == null)  
    		return false;

 	    try {
 	    	if (_socket.isConnected() && _out_print_writer!=null) {
 	    		_out_print_writer.write(params[0]);
 	    		// PrintWriter does not throw IOException, so checkError, which flushes and reads
 	    		// its error flag, is the only way a failed send shows up.
 	    		_out_print_writer.flush();
 	    		
 	    		if ( _out_print_writer.checkError() ) {
 	    	        Log.i (TAG, "writeToStream : error writing to socket");
 	    	        return false;
 	    	    } else {
 	    	        Log.i (TAG, "writeToStream : writing to socket done !");
 	    	     	return true;
 	    	    }
 	    	}
 	    	else {
 	    		Log.i (TAG, "writeToStream : Cannot write to stream, Socket is closed");
 	    		return false;
 	    	}
 	    } catch ( Exception e ) {
 	    	String exc = e.toString();
 	        Log.i (TAG, "writeToStream : Writing failed " + exc);
 	        return false;
 	    }
    }
    
    /**
     * Stays empty unless a request type was passed, and that choice decides which callback
     * onPostExecute uses.
     */
    private String request_type = "";
    public SocketTaskResponse write_delegate = null;
    
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (write_delegate != null)
        {
        	// Example: writeToStreamCloudMonitor with type "status" sets request_type to "status",
        	// so the fragment gets the two-argument callback carrying it.
        	if (request_type==""){
        		write_delegate.writeToSocketProcessFinish(result.booleanValue());
        	} else {
        		write_delegate.writeToSocketProcessFinish(result.booleanValue(), request_type);
        	}
        	Log.d(TAG, "WriteToStreamTask- onPostExecute : connection status: " + String.valueOf(result) + "  REQ_type:" + request_type);
        }
    }
	}
    
    /**
     * Writes on the calling thread and blocks it; returns true only when the writer exists, the
     * socket is connected and checkError reports no error.
     */
    public boolean writeToStream( final String message ) { 

    	if (_socket == null)  
    		return false;

 	    boolean output_ok = false;
    	try {
 	    	if (_socket.isConnected() && _out_print_writer!=null) {

 	    		_out_print_writer.write (message);
 	    		_out_print_writer.flush();
 	    		
 	    		if ( _out_print_writer.checkError() ) {
 	    	        Log.i (TAG, "writeToStream : error writing to socket");
 	    	        output_ok = false;
 	    	    } else {
 	    	        output_ok = true;
 	    	    }
 	    	}
 	    	else {
 	    		Log.i (TAG, "writeToStream : Cannot write to stream, Socket is closed");
 	    		output_ok = false;
 	    	}
 	    } catch ( Exception e ) {
 	    	String exc = e.toString();
 	        Log.i (TAG, "writeToStream : Writing failed " + exc);
 	        output_ok = false;
 	    }
    	
   	return output_ok;
    }
    
    /**
     * Returns the shared list itself, so a later read or close changes what the caller holds.
     */
    public ArrayList<String> getInputMessages() {
    	return _input_messages;
    }
    
    public void readFromStream(CloudMonitorFragment monitor_fragment) {
    	Log.i(TAG, "readFromStream : starting ReadTask ...");
    	ReadTask read_task = new ReadTask();
    	read_task.delegate = monitor_fragment;
    	read_task.execute();
    }
    
    /**
     * Reads lines until a marker line or end of stream, and hands the shared list back through the
     * delegate.
     */
    public class ReadTask extends AsyncTask<Void, Void, ArrayList<String>> {
    	
    	public SocketTaskResponse delegate = null;
    	
	    @Override
	    protected ArrayList<String> doInBackground(Void... voids) {
	    	
	    	// Cleared first so the result holds only the lines from this read.
	    	_input_messages.clear();
	       
	    	if (_socket.isConnected()) {
	            
	           String response= "";
	            
	           try {
	               Log.i(TAG, "ReadTask- doInBackground: Reading ... ");
	               boolean not_finished = true;
	               String input_message;
	               
	               // read lines until the stream ends or the "endmonitor" marker arrives
	               while (not_finished){
		              // Blocks until a full line arrives; it returns null when the server closes
		              // the stream.
		              input_message = _inp_buffered_reader.readLine();
		               
		              if (input_message == null)
		            	  break;
	               
		              // The marker line itself is never stored: receiving "a", "b", "endmonitor"
		              // leaves the list as [a, b].
		              if (input_message.contentEquals("endmonitor")) 
			              not_finished = false;
		              else {
			              _input_messages.add(input_message);
			              response=response + input_message;
		              }
	               }
	           } 
	           catch (IOException e) { 
	              e.printStackTrace();
	              Log.d(TAG, "ReadTask: Error receiving response:  " + e.getMessage());
	           }
	            
	        } else {
	           Log.i(TAG, "ReadTask- doInBackground: Cannot read from Input Stream, Socket is closed");
	        }
	        
	        return _input_messages;
	    }
	    
	    @Override
	    protected void onPostExecute(ArrayList<String> result) {
	        Log.d(TAG, "ReadTask- onPostExecute: ");
	        // The delegate is always set here, since readFromStream is the only place that creates
	        // this task.
	        delegate.readProcessFinish(result);
	    }
	}
    
    /**
     * Closes the writer and then the socket; the fields stay set, so the connect methods go ahead
     * again only because the flag is reset here.
     */
    public void closeSocket() {
    	if ( _socket != null && !_socket.isClosed() ) {
            try {
               _out_print_writer.close();
               _socket.close();
               _input_messages.clear();
               _connected = false;
               Log.d(TAG, "closeSocket: closing socket DONE.");
            } catch (IOException e) {
               Log.d(TAG, "closeSocket: socket NOT closed, exc: " + e.toString());
                e.printStackTrace();
            }
    	}
    	else {
          Log.d(TAG, "closeSocket: socket is NULL.");
    	}
    } 
    
    public boolean socketIsClosed() {
    	return _socket.isClosed();
    }
}
