/*
 * Runs one or more text commands against a socket server on a background thread and turns the
 * replies into results. doInBackground sends each command through sendRequest. sendRequest opens a
 * connection only when none exists, writes the id-tagged request, and reads until it gets a reply
 * carrying the same id. On any error it disconnects and retries on the next server address.
 * Replies that parse as a State become State objects, and the rest go to processResponse.
 * onPostExecute or onCancelled then call the success or failure hooks, while connection changes
 * reach the application through publishProgress.
 */
package org.quavilia.taxi42.passenger2.tasks;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.quavilia.taxi42.passenger2.Logger;
import org.quavilia.taxi42.passenger2.Parser;
import org.quavilia.taxi42.passenger2.TaxiDriver;
import org.quavilia.taxi42.passenger2.models.ConnectionInfo;
import org.quavilia.taxi42.passenger2.models.ServerAddress;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.models.TaximeterParams;
import org.quavilia.taxi42.passenger2.utils.BufferUtils;

public class CommonTask extends AsyncTask<String, Integer, Object[]> {

	/**
	 * Progress codes sent through publishProgress and handled in onProgressUpdate.
	 */
	public final static int CONNECTING = -1;
	public final static int CONNECTED = -2;

	protected static ServerAddress[] addresses = new ServerAddress[] {
			new ServerAddress("svc.booking.example", 55560),
			new ServerAddress("svc2.booking.example", 55560),
			new ServerAddress("203.0.113.10", 55560)
	};

	/**
	 * The index is static, so every task shares one round-robin position over the address list.
	 */
	protected static int addressIndex = 0;
	/**
	 * Shared counter appended to the timestamp, so two tasks started in the same millisecond still
	 * get different command ids.
	 */
	private static AtomicInteger localId = new AtomicInteger(0);

	protected TaxiDriver application = null;
	protected ConnectionInfo connectionInfo = null;
	protected Exception error = null;
	protected TaximeterParams taximeterParams = null;

	/**
	 * sendTime and opTime are set in doInBackground and used by parseTaximeterParams to estimate
	 * the clock offset to the server.
	 */
	private long sendTime = 0;
	private long opTime = 0;

	/**
	 * Returns the current address, then advances and wraps to 0 after the last, so with three
	 * addresses the order is 0, 1, 2, 0.
	 */
	protected static ServerAddress getNextServerAddress() {
		ServerAddress result = CommonTask.addresses[CommonTask.addressIndex];
		CommonTask.addressIndex++;
		if (CommonTask.addressIndex > CommonTask.addresses.length - 1) {
			CommonTask.addressIndex = 0;
		}
		return result;
	}

	protected CommonTask() {
	}

	public CommonTask(TaxiDriver application) {
		this.application = application;
		// Starting from the application's existing connection means connect() opens a socket only
		// when the application has none.
		connectionInfo = this.application.connectionInfo();
	}

	protected void connect() throws Exception {
		Logger.log("[CommonTask] Connect. ConnectionInfo: " + connectionInfo);

		if (connectionInfo == null) {

			Logger.log("[CommonTask] Connect. Connecting...");
			publishProgress(CONNECTING);

			Socket socket = null;
			ServerAddress address = getNextServerAddress();

			Logger.log("[CommonTask] Connect. Next server address: " + address.getHost() + ":" + address.getPort());

			try {

				socket = new Socket();
				// The 60 s limit applies to connecting only; the 10 s read timeout below makes a
				// silent server throw, and sendRequest counts that as a failed try.
				socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), 60000);

                socket.setKeepAlive(true);
				socket.setSoTimeout(10000);

				connectionInfo = new ConnectionInfo(socket);

				Logger.log("[CommonTask] Connect. Connected successfully to  " + address.getHost() + ":" + address.getPort());
				publishProgress(CONNECTED);

			} catch (Exception e) {
				Logger.log("[CommonTask] Connect. Connection error: " + e.getMessage());
				// error is recorded before rethrowing so that onPostExecute reports failure even
				// when no retry succeeds.
				error = e;
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e1) {
					}
				}
				throw e;
			}
		}
	}

	protected void disconnect() {
		Logger.log("[CommonTask] Disconnect. ConnectionInfo was: " + connectionInfo);
		try {
			if (connectionInfo != null) {
				connectionInfo.close();
				// Clearing connectionInfo makes the next connect() open a fresh socket on the next
				// address.
				connectionInfo = null;
			}

		} catch (Exception ex) {
			Logger.log("[CommonTask] Disconnect. Error: " + ex.getMessage());
		}
		publishProgress(CONNECTING);
	}

	/**
	 * Tries are capped at the number of addresses, and the first try may reuse an existing
	 * connection. Returns null when tries run out, the task is cancelled or the thread is
	 * interrupted, and error then holds the last exception.
	 */
	protected String sendRequest(String id, String req) {
		String request = "[" + id + "]" + req;
		Logger.log("[CommonTask] SendRequest. Request: " + request + ", cancelled: " + isCancelled());
		
		if (!(request == null || "".equals(request))) {
			int triesCount = CommonTask.addresses.length;
			while (!isCancelled()) {
				if (!Thread.interrupted()) {
					// Post-decrement: with three addresses the logged try numbers are 2, 1, 0.
					if (triesCount-- > 0) {
						try {
							error = null;
							connect();							
							OutputStream os = connectionInfo.getOutputStream();
							Logger.log("[CommonTask] SendRequest. Try number: " + triesCount + ", request: " + request);
							os.write(BufferUtils.messageToBytes(request));							

							Logger.log("[CommonTask] SendRequest. Command was sent. Waiting for response...");
							
							InputStream is = connectionInfo.getInputStream();
							// Bytes accumulate across reads until extractMessage yields a message;
							// a new buffer per try discards partial data from a failed try.
							ByteBuffer buffer = ByteBuffer.allocate(65536);
							try {
								byte[] buf = new byte[4096];
								Logger.log("[CommonTask] SendRequest. Waiting for response...");
								String command;
								do {
									int len = is.read(buf, 0, 4096);
									Logger.log("[CommonTask] SendRequest. Get bytes: " + len);
									if (len > 0) {
										buffer.put(buf, 0, len);
									} else if (len == -1) {
										throw new IOException("[CommonTask] SendRequest. Connection closed by server");
									}
									Logger.log("[CommonTask] SendRequest. Trying to extract message");
									command = BufferUtils.extractMessage(buffer);
								} while ((command == null) || !command.startsWith("[" + id + "]"));								
								Logger.log("[CommonTask] SendRequest. Extracted message: " + command);
								return command;
							} finally {								
								buffer.clear();
							}							

						} catch (Exception ex) {
							Logger.log("[CommonTask] SendRequest. Error: " + ex.getMessage());
							error = ex;
							// Any failure, including a read timeout, closes the connection so the
							// next loop pass reconnects elsewhere.
							disconnect();
						}
					} else {
						break;
					}
				} else {
					break;
				}
			}
		}
		Logger.log("[CommonTask] SendRequest. Returning null response");
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Logger.log("[CommonTask] onPreExecute");
	}

	@Override
	protected void onPostExecute(Object[] o) {
		super.onPostExecute(o);
		Logger.log("[CommonTask] onPostExecute. Error: " + error + ", res: " + Arrays.toString(o));
		try {
			if (error != null) {
				Logger.log("[CommonTask] onPostExecute. Failure: " + error.getMessage());
				failure(false, error);
				Logger.log("[CommonTask] onPostExecute. Failure completed");
			} else {
				Logger.log("[CommonTask] onPostExecute. Success");
				
				
				// taximeterParams is filled during doInBackground and applied here on the UI
				// thread before success runs.
				if (taximeterParams != null) {
					application.setTaximeterParams(taximeterParams);
				}
				
				success(o);
				Logger.log("[CommonTask] onPostExecute. Success completed");
			}
		} finally {
			// Release memory.
			application = null;
			connectionInfo = null;
		}
	}

	public void cancel() {
		Logger.log("[CommonTask] Cancel");
		// cancel(false) does not interrupt the worker, so sendRequest stops only at its next
		// isCancelled check, not in the middle of a blocking read.
		super.cancel(false);		
		Logger.log("[CommonTask] Cancel completed");		
	}

	@Override
	protected void onCancelled(Object[] o) {
		Logger.log("[CommonTask] OnCancelled: " + Arrays.toString(o));
		super.onCancelled(o);
		try {
			// error may be null here when the task was cancelled without a network failure.
			failure(true, error);
		} finally {
			// Release memory.
			application = null;
			connectionInfo = null;
		}
		Logger.log("[CommonTask] OnCancelled completed");
	}

	@Override
	protected Object[] doInBackground(String... commands) {
		Logger.log("[CommonTask] DoInBackground. commands to execute: " + Arrays.toString(commands));

		Object[] res = null;

		if ((commands != null) && (commands.length > 0)) {
			// One id serves every command in this run; replies are matched and stripped by this
			// prefix.
			String commandId = String.valueOf(System.currentTimeMillis()) + "-"
					+ CommonTask.localId.addAndGet(1);
			res = new Object[commands.length];
			String[] responses = new String[commands.length];
			int requestIndex = 0;
			sendTime = System.currentTimeMillis();
			for (String command : commands) {
				if (!isCancelled()) {
					responses[requestIndex++] = sendRequest(commandId, command);
					// Stops at the first command that failed, and a set error means no results are
					// returned.
					if (isCancelled() || error != null) {
						Logger.log("[CommonTask] DoInBackground cancelled or err: " + isCancelled() + " or " + error);
						break;
					}
				} else {
					Logger.log("[CommonTask] DoInBackground cancelled.");
					break;
				}
			}
			
			// Half of the average round trip per request
			opTime = (System.currentTimeMillis() - sendTime) / responses.length / 2;

			// Results are returned only when nothing failed and the task was not cancelled;
			// otherwise null is returned.
			if (!isCancelled() && error == null) {

				int commandNumber = 0;

				Logger.log("[CommonTask] DoInBackground. Parsing responses: "
						+ Arrays.toString(responses));

				for (String response : responses) {
					if (response != null
							&& response.startsWith("[" + commandId + "]")) {
						response = response.replace("[" + commandId + "]", "");
						if (Parser.isState(response)) {						
							// Taximeter params are taken from the same reply before it is parsed
							// into a State.
							if (Parser.hasTaximeterParams(response)) {
								parseTaximeterParams(response);		
							}					
							State state = Parser.parseState(response);
							// The state is the driver's that the command names.
							state.setCallName(Parser.parseParams(commands[commandNumber]).get("d"));
							// For State replies the State is the result and processResponse's
							// return value is ignored; the increment followed by commandNumber - 1
							// keeps both on the same index.
							res[commandNumber++] = state;
							// Perhaps we need another processing
							processResponse(commandNumber - 1,
									commands[commandNumber - 1],
									response.replace("[" + commandId + "]", ""));
						} else {
							res[commandNumber++] = processResponse(
									commandNumber - 1,
									commands[commandNumber - 1],
									response.replace("[" + commandId + "]", ""));
						}
					} else {
						// A missing reply still advances commandNumber, which keeps results
						// aligned with commands.
						res[commandNumber++] = null;
					}
				}

				Logger.log("[CommonTask] DoInBackground. Returning result: " + Arrays.toString(res));

				return res;
			}

		}

		Logger.log("[CommonTask] DoInBackground. Returning null");

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		Logger.log("[CommonTask] OnProgressUpdate. values: " + Arrays.toString(values));
		if ((values != null) && (values.length > 0)) {
			switch (values[0]) {
			case CommonTask.CONNECTED:
				// The new connection is handed to the application, so later tasks reuse it through
				// the constructor; CONNECTING clears it.
				application.networkConnected(connectionInfo);
				break;
			case CommonTask.CONNECTING:
				application.networkConnected(null);
				break;
			}
		}
		Logger.log("[CommonTask] OnProgressUpdate completed");

	}

	/**
	 * Subclass hook; by default non-State replies produce null results.
	 */
	protected Object processResponse(int index, String request, String response) {
		Logger.log("[CommonTask] ProcessResponse completed. Request: " + request + ", response: " + response);
		return null;
	}

	protected void success(Object[] result) {
	}

	protected void failure(boolean cancelled, Exception error) {
	}
	
	
	/**
	 * Any missing or malformed key throws inside the try and leaves taximeterParams null, so
	 * nothing is applied. timeShift is the local send time plus half a round trip minus the server
	 * time; for example, sendTime 1000, opTime 100 and server-time 900 give 200.
	 */
	private void parseTaximeterParams(String response) {
		
		taximeterParams = null;
		
		Map<String, String>params = Parser.parseParams(response);
		
		if ((params != null) && (params.size() > 0)) {			
			try {
				long timeShift =  sendTime + opTime - Long.parseLong(params.get("server-time")); 
											
				int startValue = Integer.parseInt(params.get("tax-start-value"));
				int freeTime = Integer.parseInt(params.get("tax-free-time"));
				float standMaxSpeed = Float.parseFloat(params.get("tax-stand-max-speed"));
				float jamMaxSpeed = Float.parseFloat(params.get("tax-jam-max-speed"));
				float standPricePerMin = Float.parseFloat(params.get("tax-stand-price-per-min"));
				float jamPricePerMin = Float.parseFloat(params.get("tax-jam-price-per-min"));				
				float movePricePerKm = Float.parseFloat(params.get("tax-move-price-per-km"));
				int standBufferTimeSec = Integer.parseInt(params.get("tax-stand-buffer-time"));
				int jamBufferTimeSec = Integer.parseInt(params.get("tax-jam-buffer-time"));
				int freeDistanceKm = Integer.parseInt(params.get("tax-free-distance"));				
				taximeterParams = new TaximeterParams(timeShift, startValue, freeTime, freeDistanceKm, standMaxSpeed, jamMaxSpeed,
						standPricePerMin, jamPricePerMin, movePricePerKm, standBufferTimeSec, jamBufferTimeSec, jamBufferTimeSec,
						params.get("per-km-prices"));
			} catch (Exception ex) {				
			}									
		} 
	}

    public static boolean debugging() {
        // True only when the address list holds a single entry.
        return CommonTask.addresses.length == 1;
    }
}
