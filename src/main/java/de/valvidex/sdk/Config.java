/*
 * Holds the server address in a mutable static, so tests can point the SDK at another port before
 * a screen starts.
 */
package de.valvidex.sdk;

/**
 * The server the SDK talks to.
 */
public class Config {
	public static Server CURRENT_SERVER = new Server("http://localhost:8080");

	public static class Server {
		private final String mSocketHost;

		public Server(String socketHost) {
			mSocketHost = socketHost;
		}

		public String getSocketHost() {
			return mSocketHost;
		}
	}
}
