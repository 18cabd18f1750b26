/*
 * Jackson target for server frames that ignores unknown fields.
 */
package de.valvidex.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A command frame from the identification server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Models_WebSocketResponse {
	/**
	 * Stays null when a frame has no command field.
	 */
	public String command;
}
