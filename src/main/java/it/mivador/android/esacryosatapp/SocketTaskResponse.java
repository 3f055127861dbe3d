/*
 * Callbacks that SocketClient's background tasks use to report connect, write and read results
 * when they finish.
 */
package it.mivador.android.esacryosatapp;

import java.util.ArrayList;

public interface SocketTaskResponse {
	void connectProcessFinish(boolean status);
	void writeToSocketProcessFinish(boolean status);
	void writeToSocketProcessFinish(boolean status, String request_type);
	void readProcessFinish(ArrayList<String> result);
}
