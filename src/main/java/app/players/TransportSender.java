package app.players;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.StreamConnection;

/** Sender thread for automatic network packet delivery.
	Transport measurements and statistics will be kept here, too.
*/
public class TransportSender implements Runnable {

	private final String tag = "{Footprint.Transport.Sender}";

	/** The command that is about to be processed. */
	private TransportOperation pending = null;

	static final byte DEFAULT_OP = TransportOperation.OP_RESET;

	public static final boolean DEBUG = false;

	/** Owner of this sender. */
	private NeutronClient app = null;

	/** The main loop will be stopped asap. */
	volatile boolean stopped = false;
	/** Stop request, applied by the sender at the end of a loop pass. */
	volatile boolean stopRequested = false;
	/** The sender can be in one of these states. */
	boolean busy = false, ready = false, waiting = false;
	/** The last result of the command. */
	int lastResult = -1;

	protected static StreamConnection connection;
	protected static DataInputStream input;
	protected static DataOutputStream output;
	protected String name;

	public static String lastError;

	Hashtable queue = new Hashtable();

	static TransportOperation operation;

	/** number of running sender threads */
	public static volatile int runningCount = 0;

	int priority = DEFAULT_OP;
	boolean firstRun = true;
	int counter = 0;

	static final byte STATE_IDLE = 0;
	static final byte STATE_SENDING = 1;
	static final byte STATE_WAITING = 2;

	/**
	 * Resets the shared sentCount and starts the loop thread right away.
	 */
	public TransportSender(NeutronClient owner) {
		sentCount = 0;
		this.app = owner;

		this.stopRequested = false;
		new Thread(this).start();
	}

	/**
	 * There is a single slot, so a command not yet started is replaced. This also clears an
	 * earlier stop().
	 */
	void enqueue(TransportOperation op) { stopped = false; pending = op; }

	/**
	 * The current pass and its sleep finish before the loop ends.
	 */
	void requestStop() { stopRequested = true; }

	void stop() { stopped = true; }

	public static int sentCount = 0;
	static long sendStart;
	static long callStart;

	int pollCount;
	byte[] sendBuffer;
	byte[] receiveBuffer;

	/** Executes the pending command, checking every 50 ms until stopped. */
	public void run() {
		runningCount++;

		while (!stopped) {
			// In singleShot mode a command runs only once ready is set.
			if (pending != null && (!TransportSender.singleShot || ready) && !busy) {
				busy = true;
				// The command leaves the slot as it starts, so one enqueued meanwhile waits there.
				TransportOperation current = pending;
				pending = null;
				TransportSender.callStart = System.currentTimeMillis();
				lastResult = current.execute();
				// 42: network failure, nothing to handle
				if (!stopped && lastResult != 42) {
					NeutronClient.handleCommandResult(current);
					// Round-trip time in ms, truncated to a short.
					NeutronClient.roundTripMs = (short) (System.currentTimeMillis() - TransportSender.callStart);
				}
				lastResult = -1;
				busy = false;
			}
			try { Thread.sleep(50); } catch (InterruptedException ie) {}

			// Checked after the sleep, so a command started in this pass is already complete.
			if (stopRequested) stopped = true;
		}
		runningCount--;
	}

	/** If set, commands are only executed while the sender is ready. */
	public static boolean singleShot = false;
}
