/*
 * Singleton that owns the websocket client, the TLS session and the sender wrappers, wires them
 * together and sends payloads to a destination UUID. Outgoing data goes through sessionSender;
 * incoming data reaches DataReceiver through transport, and TLS events reach TlsStatusNotifier.
 * When the socket is down or a send throws, the payload is queued and a reconnect starts. Queued
 * entries are drained one at a time on connect or on each received reply, and connection changes
 * are published as local broadcasts.
 */
package com.syvalio.roomunitapplication.e2e;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syvalio.canip.message.Message;
import com.syvalio.transport.wrap.AsyncSenderWrapper;
import com.syvalio.transport.wrap.SenderWrapper;
import com.syvalio.remote.node.tls.TlsSessionManager;
import com.syvalio.websocket.client.RemoteNodeClient;
import com.syvalio.roomunitapplication.widget.Logger;

import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;
import java.util.LinkedList;
import java.util.UUID;

public class WebSocketManager implements ConnectionListener {
	private static WebSocketManager instance = null;
	/**
	 * Destination UUID from the configuration; a send to any other destination triggers connect,
	 * which reloads this value.
	 */
	String destination;

	/**
	 * The context to get the resources from
	 */
	Context context;

	/**
	 * The wrapper which connects to the remote end
	 */
	private RemoteNodeClient websocket;

	/**
	 * The sender wrapper
	 */
	private SenderWrapper transport;

	/**
	 * The session
	 */
	private TlsSessionManager tlsSession;

	/**
	 * The connection configuration
	 */
	private ConnectionConfig connectionConfig;

	/**
	 * Sends data over the TLS session
	 */
	private AsyncSenderWrapper sessionSender;

	/**
	 * The message id of the last sending call
	 */
	int messageId;

	/**
	 * Raw payloads queued while sending fails, each with its id and destination. They are sent one
	 * per call to sendNextPending.
	 */
	private LinkedList pendingMessages = new LinkedList();

	/**
	 * Set by the connection callbacks; isConnected asks the socket instead of reading this flag.
	 */
	private boolean connected = false;

	private WebSocketManager() {
	}

	/**
	 * The context passed on the first call is the one kept; contexts passed later are ignored.
	 */
	public static WebSocketManager getInstance(Context context) {
		if (instance == null) {
			instance = new WebSocketManager();
			instance.initialize(context);

		}
		return instance;
	}

	private void initialize(Context context) {
		this.context = context;
		if (connectionConfig == null) {
			connectionConfig = new ConnectionConfig();
			connectionConfig.configure(context);
			destination = connectionConfig.getDestinationUuid();
		}
		createComponents();
	}

	/**
	 * The order matters: the TLS session must exist before the wrappers that take it, and
	 * transport before the websocket that delivers into it.
	 */
	private void createComponents() {
		tlsSession = new TlsSessionManager();
		tlsSession.addListener(new TlsStatusNotifier(this));

		transport = new SenderWrapper(new DataReceiver(this), tlsSession);
		websocket = new RemoteNodeClient(transport, this);
		sessionSender = new AsyncSenderWrapper(websocket, tlsSession);

		connect();
	}

	/**
	 * Reloads the configuration on each call, so the destination and properties follow the latest
	 * stored settings. Both wrappers are flushed before the session and socket start. A
	 * configuration failure skips starting altogether and is only logged.
	 */
	private void connect() {
		try {
			connectionConfig.configure(context);
			destination = connectionConfig.getDestinationUuid();
			websocket.configure(connectionConfig.getSslProperties());
			tlsSession.configure(connectionConfig.getNodeProperties());
			transport.flush();
			sessionSender.flush();
			try {
				tlsSession.start();
				websocket.start();
			} catch (Exception ex) {
				Logger.error("Unable to set start websocket connection");
			}
		} catch (Exception e) {
			Logger.error("Unable to set connection properties for the socket or TLS sessions. This is normal behaviour when no locations are added yet");
		}
	}

	/**
	 * Each queued entry is an array of id, destination and payload. Sending it again puts it back
	 * at the tail if the socket is still down.
	 */
	synchronized final void sendNextPending() {
		if (!pendingMessages.isEmpty()) {
			// send next pending message
			Object[] next = (Object[]) pendingMessages.getFirst();
			pendingMessages.removeFirst();
			int id = (Integer) next[0];
			this.send(id, (String) next[1], (byte[]) next[2]);
		}
	}

	@Override
	public void onConnected() {
		connected = true;
		sendNextPending();
		Intent connection = new Intent("Broadcast_Action").putExtra("Broadcast_Connection", true);
		LocalBroadcastManager.getInstance(context).sendBroadcast(connection);
	}

	/**
	 * Returns false only when the payload was queued for a retry; an unresolved address is logged
	 * and still returns true without queueing. messageId is set before sending so DataReceiver
	 * tags the reply with it. A destination that is not valid UUID text throws in fromString and
	 * is queued like a send failure.
	 */
	boolean send(int id, String destination, byte[] data) {
		if (!destination.equals(this.destination)) {
			this.connect();
		}
		this.messageId = id;
		try {
			UUID uuid = UUID.fromString(destination);
			if (websocket.isConnected()) {
				sessionSender.send(uuid, data);
			}
			else {
				this.pendingMessages.add(new Object[] {id, destination, data});
				this.reconnect();
				return false;
			}
		} catch (UnresolvedAddressException e) {
			Logger.error("No connection, not able to resolve address", e);
		} catch (Exception e) {
			this.pendingMessages.add(new Object[] {id, destination, data});
			this.reconnect();
			return false;
		}
		return true;
	}

	/**
	 * Prepends the length as a two-byte big-endian short, ByteBuffer's default order; a 10-byte
	 * message becomes 0, 10 followed by its bytes. It is sent with id -1.
	 */
	boolean sendCanMessage(String destination, Message message) {
		byte[] array = message.toBytes();
        ByteBuffer bb=ByteBuffer.allocate(array.length+2);
		bb.putShort((short)array.length);
		bb.put(array);
		return(this.send(-1,destination,bb.array()));
	}

	@Override
	public void onDisconnected() {
		connected = false;
		Intent connection = new Intent("Broadcast_Action").putExtra("Broadcast_Connection", false);
		LocalBroadcastManager.getInstance(context).sendBroadcast(connection);
	}

	@Override
	public void onClosed() {
		connected = false;
		Intent connection = new Intent("Broadcast_Action").putExtra("Broadcast_Connection", false);
		LocalBroadcastManager.getInstance(context).sendBroadcast(connection);
	}

	public boolean isReady() {
		// Ready means the socket has SSL configured and the TLS session is configured, which is
		// the state connect leaves them in.
		return websocket.isSslEnabled() && tlsSession.isConfigured();
	}

	public void reconnect() {
		// connect is rerun only when not ready; a null websocket means the components were never
		// built, so they are created, which also connects.
		if (websocket != null) {
			if (!isReady()) {
				this.connect();
			}
			if (websocket.isConnected() == false) {
				websocket.connect();
			}
		}
		else {
			createComponents();
		}
	}

	public void disconnectUnlessWidgetActive() {
		// disconnect only if no widget is active
		boolean widgetsActive = this.context.getSharedPreferences("room_unit_widget", 0).getBoolean("widget_active", false);
		if (!Boolean.valueOf(widgetsActive)) {
			if(websocket != null) {
				Logger.info("Disconnecting websocket");
				websocket.shutdown();
			}
		}
	}



	public boolean isConnected() {
		return websocket != null && websocket.isConnected();
	}

}
