/*
 * Shares one emulated MIDlet and one StandInServer across all test classes in the JVM. start gives
 * every test a freshly reset client and a Session aimed at that server. take waits for a callback
 * line and consumes it, and call sends a request as another player directly, without the MIDlet.
 */
import java.util.Hashtable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.players.NeutronClient;
import app.players.Session;
import app.players.TransportOperation;

/** The emulator on GameMIDlet and the stand-in, started once per JVM, and the lines they print. */
class Emulator {
	static GameMIDlet midlet;
	static String base;

	/** A new Session for the running GameMIDlet, pointed at the stand-in, with no lines yet. */
	static synchronized GameMIDlet start() throws Exception {
		if (midlet == null) {
			// Port 0 picks a free port; base is then the root URL for the router and poll paths.
			base = "http://127.0.0.1:" + StandInServer.start(0).getAddress().getPort() + "/";
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet", "--propertiesjad", "src/test/resources/test.jad"});
			// Polls every 50 ms until the emulator's current MIDlet exists and its startApp has
			// built a session.
			while (midlet == null || midlet.session == null) {
				Thread.sleep(50);
				midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
			}
			// Runs once per JVM: it shortens the send, current and reconnect timeouts to 100 ms so
			// that timeout and retry tests finish quickly.
			NeutronClient.sendTimeoutMs = NeutronClient.currentTimeoutMs = NeutronClient.reconnectDelayMs = 100;
		}
		// Resetting before making the new Session keeps a previous test's queued or held traffic
		// from reaching this one.
		NeutronClient.reset(true);
		NeutronClient.retryEnabled = true;
		midlet.session = new Session(midlet, "game", "1.0", midlet);
		midlet.session.setRouterUrl(base + "router/");
		midlet.session.setCommunicating(true);
		midlet.lines.removeAllElements();
		return midlet;
	}

	/** Takes the first line that starts with the prefix, waiting up to 10 s for it. */
	static String take(String prefix) throws InterruptedException {
		// 200 tries of 50 ms give the 10 s limit. Holding the lines lock blocks callback appends
		// during the scan, and removing the match lets a second take with the same prefix find the
		// next such line.
		for (int i = 0; i < 200; i++) {
			synchronized (midlet.lines) {
				for (int k = 0; k < midlet.lines.size(); k++) {
					String line = (String) midlet.lines.elementAt(k);
					if (line.startsWith(prefix)) {
						midlet.lines.removeElementAt(k);
						return line;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no line " + prefix + " in " + midlet.lines);
	}

	/** Starts and logs in a player through the GameMIDlet. */
	static GameMIDlet login(String name) throws Exception {
		start().logIn(name, "secret");
		take("onLoginResult 0 0");
		return midlet;
	}

	/** Another player's request, sent straight to the stand-in; returns the reply. */
	static Hashtable call(Object secret, int protocol, Object... keysAndValues) {
		TransportOperation op = new TransportOperation(base + "router/", (byte[]) secret, (byte) protocol);
		// Arguments alternate key and value, and each key is narrowed to a byte, so call(x, 47,
		// 44, "alice") puts "alice" under key 44.
		for (int i = 0; i < keysAndValues.length; i += 2) op.putParam(Byte.valueOf(((Number) keysAndValues[i]).byteValue()), keysAndValues[i + 1]);
		op.execute();
		return op.getResults();
	}

	static Object get(Hashtable reply, int key) {
		return reply.get(Byte.valueOf((byte) key));
	}
}
