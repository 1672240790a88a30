package com.syvalio.roomunitapplication.e2e;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

/**
 * The connection settings stored in the "room_unit_widget" preferences: the room unit to talk to,
 * and every "com.syvalio.remote.node." setting for the websocket and the TLS session.
 */
class ConnectionConfig {
	private static final String NODE_PREFIX = "com.syvalio.remote.node.";

	private String destinationUuid;
	private Dictionary<String, String> nodeProperties = new Hashtable<>();

	void configure(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("room_unit_widget", Context.MODE_PRIVATE);
		destinationUuid = prefs.getString("connection.event.destinationUuid", null);
		Dictionary<String, String> properties = new Hashtable<>();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (entry.getKey().startsWith(NODE_PREFIX) && entry.getValue() != null) {
				properties.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		nodeProperties = properties;
	}

	String getDestinationUuid() {
		return destinationUuid;
	}

	Dictionary getSslProperties() {
		return nodeProperties;
	}

	Dictionary getNodeProperties() {
		return nodeProperties;
	}
}
