/*
 * Opens a live server connection for the current identification once the owning live-stream
 * activity is no longer paused, then keeps it for the rest of the SDK. The Context given must be
 * an Activities_VideoLiveStreamActivity, because run casts it to reach the activity's pause lock,
 * pause flag and UI handler. run waits on that lock, builds an Atmosphere request to the
 * identification's websocket path, opens the socket, stores it in Util_UtilWebsocket.socket and
 * sends a ping. Incoming command messages are parsed by the decoder and passed to
 * Util_UtilWebsocket.handleSocketMessage.
 */
package de.valvidex.sdk;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.atmosphere.wasync.ClientFactory;
import org.atmosphere.wasync.Decoder;
import org.atmosphere.wasync.Encoder;
import org.atmosphere.wasync.Event;
import org.atmosphere.wasync.Function;
import org.atmosphere.wasync.Request;
import org.atmosphere.wasync.Socket;
import org.atmosphere.wasync.impl.AtmosphereClient;
import org.atmosphere.wasync.impl.AtmosphereRequest;

public class Network_WebSocketThread implements Runnable {
	private static final String LOGTAG = "IDNOW_LIVESTREAM_SOCKET";
	
	private Context mContext;
	
	/**
	 * Stays null until run reaches client.create(). Any thread reading it must expect null if
	 * setup failed early.
	 */
	public Socket socket;
	
	public Network_WebSocketThread(Context context) {
		mContext = context;
	}

	public void run() {
		// The flag is checked again after each wake-up, so the thread only goes on once mPaused is
		// false while it holds the lock.
		synchronized (((Activities_VideoLiveStreamActivity)mContext).mPauseLock) {
            while (((Activities_VideoLiveStreamActivity)mContext).mPaused) {
                try {
                	((Activities_VideoLiveStreamActivity)mContext).mPauseLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt does not end the wait. It is only logged, and the loop keeps
                    // waiting while mPaused is true.
                    Log.i(LOGTAG, e.toString());
                }
            }
		}
		
		final String serverIpAddress = Config.CURRENT_SERVER.getSocketHost();
		final ObjectMapper mapper = new ObjectMapper();
        try {
        	// Any exception from here through fire is caught at the end and only logged. run then
        	// returns without retrying, so no socket is set up.
        	AtmosphereClient client = ClientFactory.getDefault().newClient(AtmosphereClient.class);
        	
        	Util_Log.i(LOGTAG, "transaction_token: " + IDnowSDK.getTransactionToken(mContext));
        	Util_Log.i(LOGTAG, "url: " + serverIpAddress + "/api/u1/identifications/" + IDnowSDK.getTransactionToken(mContext) + "/websocket");
        	
        	// The URI is the socket host, then /api/u1/identifications/, then the transaction
        	// token, then /websocket. WebSocket is listed before long polling.
        	AtmosphereRequest.AtmosphereRequestBuilder request = client.newRequestBuilder()
									                .method(Request.METHOD.GET)
									                .uri(serverIpAddress + "/api/u1/identifications/" + IDnowSDK.getTransactionToken(mContext) + "/websocket")
									                .encoder(
									                		new Encoder<Object, String>() {
									                            // Outgoing objects are turned into JSON text with
									                            // Jackson. The IOException is wrapped because encode
									                            // cannot throw a checked exception.
									                            public String encode(Object data) {
									                                try {
									                                    return mapper.writeValueAsString(data);
									                                } catch (IOException e) {
									                                	throw new RuntimeException(e);
									                                }
									                            }}
									                		)
									                .decoder(
									                		new Decoder<String, Object>() {
									                            // Returns null for blank payloads, for event types
									                            // other than MESSAGE, for text without "command" and
									                            // for parse failures. Only successfully parsed
									                            // responses reach handleSocketMessage.
									                            public Object decode(Event type, String data) {
									                            	data = data.trim();
									                            	if (data.length() == 0) {
									                            		return null;
									                            	}
									                            	
									                            	if (type.equals(Event.MESSAGE)) {
									                            		// A plain substring test on the whole text, so
									                            		// "command" anywhere in the payload lets it through
									                            		// to parsing.
									                            		if (!data.contains("command")) {
									                            			// Ignore messages without a command
									                            			return null;
									                            		}
									                            		
									                                    try {
									                                    	// Cuts any prefix ahead of the JSON object. For
									                                    	// 12|{"command":...}, parsing starts at index 3, the '{'.
									                                    	data = data.substring(Math.max(0, data.indexOf("{")));
									                                        // If there is no '{', indexOf returns -1, max turns
									                                        // that into 0 and the text stays whole. Jackson then
									                                        // throws, and the catch returns null.
									                                        Models_WebSocketResponse response =
									                                                mapper.readValue(data, Models_WebSocketResponse.class);
									                                        
									                                        // Dispatch happens inside decode, on the socket's
									                                        // callback thread rather than the UI thread, before
									                                        // the response is returned.
									                                        Util_UtilWebsocket.handleSocketMessage(response, mContext);
									                                        
									                                        return response;
									                                    } catch (IOException e) {
									                                    	Util_Log.e(LOGTAG, "error", e);
									                                        return null;
									                                    }
									                                }
									                            return null;
									                        }
									                }
									                )
									                .transport(Request.TRANSPORT.WEBSOCKET)
									                .transport(Request.TRANSPORT.LONG_POLLING);
        	
        	socket = client.create();
        	// The open callback only posts a log line to the activity's UI handler.
        	socket.on("OPEN", new Function<String>() {

		                @Override
		                public void on(String json) {
		                	((Activities_VideoLiveStreamActivity)mContext).uiHandler.post(new Runnable() {
                                public void run() {
                                    Util_Log.i(LOGTAG, "handler run open");
                                };
                            });
		                }
		            }).on(new Function<Throwable>() {

		                // Transport errors reach this function and are only logged. The socket is
		                // not reopened.
		                @Override
		                public void on(Throwable t) {
		                    Util_Log.e(LOGTAG, "error", t);
		                }
		            }).open(request.build());
	            
	            // Published once open returns; if open throws it keeps its previous value.
	            Util_UtilWebsocket.socket = this.socket;
	            
	            // Goes through the encoder above, so Jackson sends the string as JSON text with
	            // its quotes, "ping".
	            socket.fire("ping");
        } catch (Exception e) {
        	Util_Log.e(LOGTAG, "error", e);
        }
	}
	
}
