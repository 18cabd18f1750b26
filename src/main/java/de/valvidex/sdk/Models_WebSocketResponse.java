package de.valvidex.sdk;

/**
 * A command frame from the identification server.
 */
public class Models_WebSocketResponse {
	public String command;
}
