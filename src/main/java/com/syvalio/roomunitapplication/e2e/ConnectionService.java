/*
 * Runs each incoming intent on the service's worker thread and acts on every extra it finds: it
 * reconnects or rebroadcasts the connection status, disconnects unless a widget is active, sends a
 * CAN-IP message, or length-prefixes raw bytes and sends them. The extras are checked one after
 * another, so a single intent can trigger several of these actions in order.
 */
package com.syvalio.roomunitapplication.e2e;

import android.app.IntentService;
import android.content.Intent;

import com.syvalio.canip.message.Message;

public class ConnectionService extends IntentService {

	public ConnectionService() {
		super("ConnectionService");
	}

	public ConnectionService(String name) {
		super(name);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			if (workIntent.hasExtra("Broadcast_Connection")) {
				// When already connected, onConnected rebroadcasts the status and sends one queued
				// payload; otherwise a reconnect is attempted.
				if (WebSocketManager.getInstance(this).isConnected()) {
					WebSocketManager.getInstance(this).onConnected();
				} else {
					WebSocketManager.getInstance(this).reconnect();
				}
			}

			if (workIntent.hasExtra("Broadcast_Disconnect")) {
				WebSocketManager.getInstance(this).disconnectUnlessWidgetActive();
			}

			if (workIntent.hasExtra("uuid")) {
				String destination = workIntent.getStringExtra("uuid");
				Message msg = (Message) workIntent.getSerializableExtra("canIpMessage");
		        WebSocketManager.getInstance(this).sendCanMessage(destination, msg);
			}

			if (workIntent.hasExtra("raw")) {
				byte[] data = workIntent.getByteArrayExtra("raw");
				// The id falls back to -1 when the intent carries none.
				int id = workIntent.getIntExtra("id", -1);
				byte[] payload;
				try {
					// two byte big-endian length prefix, as sendCanMessage writes it
					byte[] lengthBuffer = new byte[2];
					// A 300-byte array gives a prefix of 1, 44.
					lengthBuffer[0] = (byte) (data.length >> 8);
					// The casts keep only the low eight bits of each part, so lengths above 65535
					// wrap around.
					lengthBuffer[1] = (byte) (data.length);
					payload = new byte[lengthBuffer.length + data.length];
					System.arraycopy(lengthBuffer, 0, payload, 0,
							lengthBuffer.length);
					System.arraycopy(data, 0, payload, lengthBuffer.length,
							data.length);
					String destination = workIntent.getStringExtra("destination");
					// Raw data without a destination is dropped without notice.
					if (destination != null && !destination.equals("")) {
						WebSocketManager.getInstance(this).send(id, destination, payload);
					}
				} catch (Exception e) {
					// Any exception here, including a missing raw extra, is only printed, and the
					// rest of the intent is already handled.
					e.printStackTrace();
				}
			}
		}
	}
}
