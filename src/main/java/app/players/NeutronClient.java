/*
 * Drives request and response traffic for a static, single-instance client over one
 * TransportSender. Commands wait in pendingCommands, and tick(), called repeatedly, sends the head
 * command when idle. If that command times out, tick resends it up to a retry limit, and once
 * nextRetryMs passes with nothing pending it queues a retry command. When a command's result
 * reaches handleCommandResult, it copies any shared secret and server URL into the Session and
 * routes the result to a Listener method chosen by the operation's protocol. It then feeds the
 * KEY_LIST vector to processResponses, which merges it into responseQueue and dispatches each
 * entry as an event. The busy flag links these steps: sendPending sets it, and handleCommandResult
 * usually clears it and drops the head command. The class also encodes and decodes Hashtables
 * through TransportOperation and keeps one string in an RMS record store.
 */
package app.players;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class NeutronClient {
	// Define constants.
	private final String clientTag = "{Footprint.Client.Neutron}";
	public static byte connectionState = -1;
	public static String appId = "";
	public static String userName = "";
	public static String sessionToken;
	/**
	 * Number of timed-out sends tick allows for one command before it gives up and sets finished.
	 */
	private static final int maxRetries = 3;
	/**
	 * Milliseconds a sent command may go without a transport result before tick counts a failed
	 * attempt.
	 */
	private static final int requestTimeoutMs = 20000;
	protected final static String initTag = "egn-init";

	static final byte EVENT_CONNECT = (byte) 100;
	static final byte EVENT_DISCONNECT = (byte) 101;
	static final byte EVENT_JOIN = (byte) 102;
	static final byte EVENT_LEAVE = (byte) 103;
	static final byte EVENT_PING = (byte) 104;
	static final byte EVENT_ERROR = (byte) 105;

	static final byte OP_NONE = (byte) 0;
	static final byte OP_LOGIN = (byte) 1;
	static final byte OP_LOGOUT = (byte) 2;
	static final byte OP_CREATE_ROOM = (byte) 5;
	static final byte OP_RAW_REQUEST = (byte) 6;
	static final byte OP_LEAVE_ROOM = (byte) 7;
	static final byte OP_SET_PROPERTIES = (byte) 8;
	static final byte OP_GET_PROPERTIES = (byte) 9;
	static final byte OP_RAISE_EVENT = (byte) 10;
	static final byte OP_CHANGE_GROUPS = (byte) 11;
	static final byte OP_FIND_GAME = (byte) 12;
	static final byte OP_PUBLISH = (byte) 14;
	static final byte OP_SYNC = (byte) 15;
	static final byte OP_TIMESTAMP = (byte) 16;
	static final byte OP_STATS = (byte) 17;
	static final byte OP_CUSTOM = (byte) 18;
	static final byte OP_HEARTBEAT = (byte) 20;
	static final byte OP_REDIRECT = (byte) 21;
	static final byte OP_LOBBY = (byte) 22;
	static final byte OP_FRIENDS = (byte) 27;
	static final byte OP_ROOMLIST = (byte) 28;
	static final byte OP_ROOMCOUNT = (byte) 29;
	static final byte OP_SERVERINFO = (byte) 30;
	static final byte OP_AUTH = (byte) 31;
	static final byte OP_ACK = (byte) 32;
	static final byte OP_NOTIFY = (byte) 33;
	static final byte OP_RESULT = (byte) 34;
	static final byte OP_ERRORCODE = (byte) 35;
	static final byte OP_WARNING = (byte) 36;
	static final byte OP_TRACE = (byte) 37;
	static final byte OP_DEBUG = (byte) 38;
	static final byte OP_SUBSCRIBE = (byte) 40;
	static final byte OP_UNSUBSCRIBE = (byte) 41;
	static final byte OP_SEND = (byte) 42;
	static final byte OP_RECEIVE = (byte) 43;
	static final byte OP_BROADCAST = (byte) 44;
	static final byte OP_MULTICAST = (byte) 45;
	static final byte OP_QUERY = (byte) 47;
	static final byte OP_QUERY_RESULT = (byte) 48;
	static final byte OP_CHUNK = (byte) 51;
	static final byte OP_GROUPS = (byte) 52;
	static final byte OP_SESSION = (byte) 53;

	static final byte OP_SESSION_END = (byte) 54;
	static final byte OP_MATCH = (byte) 58;
	static final byte OP_MATCH_END = (byte) 59;
	static final byte OP_VOTE = (byte) 62;
	static final byte OP_VOTE_END = (byte) 63;
	static final byte OP_LOAD = (byte) 65;
	static final byte OP_SAVE = (byte) 68;
	static final byte OP_EXPORT = (byte) 69;
	static final byte OP_IMPORT = (byte) 70;
	static final byte OP_ADMIN = (byte) 72;
	static final byte OP_SHUTDOWN = (byte) 99;

	// Define parameter keys.
	static final Byte BYTE_0 = new Byte((byte) 0);
	static final Byte BYTE_1 = new Byte((byte) 1);
	static final Byte KEY_SERVER_URL = new Byte((byte) 2);
	static final Byte KEY_SHARED_SECRET = new Byte((byte) 3);
	static final Byte KEY_TARGET = new Byte((byte) 4);
	static final Byte KEY_PLAYERS = new Byte((byte) 5);
	static final Byte KEY_ACTOR = new Byte((byte) 6);
	static final Byte KEY_HASH = new Byte((byte) 7);
	static final Byte KEY_NAME = new Byte((byte) 8);
	static final Byte KEY_VALUE = new Byte((byte) 9);
	static final Byte KEY_FILTER = new Byte((byte) 10);
	static final Byte KEY_MAX_PLAYERS = new Byte((byte) 11);
	static final Byte KEY_CLEAN_UP = new Byte((byte) 12);
	static final Byte KEY_ARRAY_STRINGS = new Byte((byte) 13);
	static final Byte KEY_SERIAL = new Byte((byte) 16);
	static final Byte KEY_EVENT = new Byte((byte) 17);
	static final Byte KEY_PROPERTIES = new Byte((byte) 18);
	static final Byte KEY_ROOM_NAME = new Byte((byte) 19);
	static final Byte KEY_LOBBY_NAME = new Byte((byte) 20);
	static final Byte KEY_LOBBY_TYPE = new Byte((byte) 21);
	static final Byte KEY_TIMEOUT = new Byte((byte) 22);
	static final Byte KEY_MODE = new Byte((byte) 23);
	static final Byte KEY_BYTES = new Byte((byte) 24);
	static final Byte KEY_COUNT = new Byte((byte) 25);
	static final Byte KEY_FLAG = new Byte((byte) 26);
	static final Byte KEY_STRING = new Byte((byte) 27);
	static final Byte KEY_INT = new Byte((byte) 28);
	static final Byte KEY_LONG = new Byte((byte) 29);
	static final Byte KEY_LIST = new Byte((byte) 30);
	static final Byte KEY_MAP = new Byte((byte) 31);
	static final Byte KEY_SET = new Byte((byte) 32);
	static final Byte KEY_ARRAY_INT = new Byte((byte) 33);
	static final Byte KEY_ARRAY_BYTE = new Byte((byte) 34);
	static final Byte KEY_RESULT_CODE = new Byte((byte) 35);
	static final Byte KEY_META_DATA = new Byte((byte) 38);
	static final Byte KEY_REASON = new Byte((byte) 39);
	static final Byte KEY_DATA = new Byte((byte) 40);
	static final Byte KEY_ARRAY_STRING2 = new Byte((byte) 41);
	static final Byte KEY_PARAMETERS = new Byte((byte) 42);
	static final Byte KEY_SUBJECT = new Byte((byte) 43);
	static final Byte KEY_ROOM_ID = new Byte((byte) 44);
	static final Byte KEY_PLAYER_ID = new Byte((byte) 45);
	static final Byte KEY_PEER_ID = new Byte((byte) 46);
	static final Byte KEY_GAME_ID = new Byte((byte) 47);
	static final Byte KEY_APP_VERSION = new Byte((byte) 48);
	static final Byte KEY_CLIENT_ID = new Byte((byte) 49);
	static final Byte KEY_CHANNEL = new Byte((byte) 51);
	static final Byte KEY_CODE = new Byte((byte) 52);
	static final Byte KEY_TIME = new Byte((byte) 53);
	static final Byte KEY_ORDER = new Byte((byte) 54);
	static final Byte KEY_SEQUENCE = new Byte((byte) 55);
	static final Byte KEY_INDEX = new Byte((byte) 56);
	static final Byte KEY_OFFSET = new Byte((byte) 57);
	static final Byte KEY_ARRAY_OBJ = new Byte((byte) 58);
	static final Byte KEY_SCORES = new Byte((byte) 59);
	static final Byte KEY_TOKEN = new Byte((byte) 60);
	static final Byte KEY_BUFFER = new Byte((byte) 61);
	static final Byte KEY_ALIAS = new Byte((byte) 62);
	static final Byte KEY_ARRAY_INT2 = new Byte((byte) 63);

	static final Byte KEY_PRIORITY = new Byte((byte) 100);
	static final Byte KEY_LEVEL = new Byte((byte) 101);

	static final Byte KEY_RANGE = new Byte((byte) 66);
	static final Byte KEY_SCOPE = new Byte((byte) 67);
	static final Byte KEY_REGION = new Byte((byte) 68);

	static final Byte KEY_ADDRESS = new Byte((byte) 69);
	static final Byte KEY_PORT = new Byte((byte) 70);
	static final Byte KEY_CLIENT_INFO = new Byte((byte) 71);
	static final Byte KEY_SECRET = new Byte((byte) 72);

	static final Byte KEY_LABEL = new Byte((byte) 73);
	static final Byte KEY_DESCRIPTION = new Byte((byte) 74);
	static final Byte KEY_GAME_TYPE = new Byte((byte) 75);
	static final Byte KEY_PLATFORM = new Byte((byte) 79);
	static final Byte KEY_CLIENT_VERSION = new Byte((byte) 81);
	static final Byte KEY_MIDLET_VERSION = new Byte((byte) 82);
	static final Byte KEY_EXTRA_INFO = new Byte((byte) 83);
	static final Byte KEY_APP_ID = new Byte((byte) 84);

	static final Byte KEY_NODE = new Byte((byte) 87);

	static final Byte KEY_ROUTE = new Byte((byte) 88);
	static final Byte KEY_SESSION_ID = new Byte((byte) 89);
	static final Byte KEY_WEIGHT = new Byte((byte) 90);

	public static final byte CONNECT_TCP = 0;
	public static final byte CONNECT_UDP = 1;
	public static final byte CONNECT_HTTP = 2;
	public static final byte CONNECT_HTTPS = 3;

	static final String HOST_KEY = "host";

	public static final Byte FLAG_FALSE = new Byte((byte) 0);
	public static final Byte FLAG_TRUE = new Byte((byte) 1);

	protected final static String DEV_SERVICE_URL = "http://dev.gameservice.example/work/service/3_0/default.ashx";

	// Define default hostname or IP address constants.
	protected final static String TEST_ROUTER_URL = "http://test.gameservice.example/router/";
	protected final static String ROUTER_URL = "http://gameservice.example/router/";
	public final static String DEFAULT_ROUTER_URL = ROUTER_URL;

	// Define logging levels.
	public static final byte LOG_NONE = (byte) 0;
	public static final byte LOG_ERROR = (byte) 1;
	public static final byte LOG_WARN = (byte) 2;
	public static final byte LOG_INFO = (byte) 3;
	public static final byte LOG_DEBUG = (byte) 4;
	public static final byte LOG_TRACE = (byte) 5;

	// Define transmission options.
	public static final byte MODE_DEFAULT = (byte) 0;
	public static final byte MODE_NONE = (byte) 0;
	public static final byte MODE_RELIABLE = (byte) 2;
	public static final byte MODE_UNRELIABLE = (byte) 3;
	public static final byte MODE_MAX = (byte) 3;

	// Defines client protocol revision.
	public final static String CLIENT_VERSION = "3.0.1.0.J2ME";

	// Toggle to enable/disable debugging.
	public final static boolean DEBUG_ENABLED = false;

	// Defines the singleton instance of this object.
	protected static NeutronClient instance = new NeutronClient();

	/**
	 * Only element 0 is ever sent, and it stays at the head until handleCommandResult removes it,
	 * so a resend after a timeout reuses the same object; tick locks on this vector while deciding
	 * what to send.
	 */
	static Vector pendingCommands = new Vector();
	static TransportSender connection = null;
	static Session peer = null;
	static Listener listener;
	/**
	 * Timeouts of the current command; reported to the listener and reset only when tick starts a
	 * send from the idle state.
	 */
	public static int failedAttempts;
	/**
	 * Next invocation id; queueRetry and the list requeue post-increment it, while the result-129
	 * resend pre-increments it, so that path skips one value.
	 */
	static short commandSeq;
	public static short seqLimit;
	public static long elapsedMs;
	public static short roundTripMs;
	public static short responseTimeMs;
	public static boolean autoReconnect = true;
	public static long startTimeMs;
	/**
	 * True from sendPending until handleCommandResult finishes the command or tick abandons it;
	 * tick sends nothing new while it is set.
	 */
	static boolean busy;
	/**
	 * Set after maxRetries timeouts; tick then returns at once until reset clears it.
	 */
	static boolean finished;

	public static int sendTimeoutMs = 30000;
	public static int bigTimeoutMs = 8000;
	public static int reconnectDelayMs = 4000;
	/**
	 * Zero disables the backoff in processResponses; otherwise every backoffStep consecutive empty
	 * batches raise the multiplier by one, up to maxBackoff.
	 */
	public static int backoffStep = 0;
	public static int maxBackoff = 3;
	/**
	 * Base retry interval, copied from sendTimeoutMs at class load; several result handlers set it
	 * back to sendTimeoutMs, and a join result with a nonzero index sets it to bigTimeoutMs.
	 */
	public static int currentTimeoutMs = sendTimeoutMs;
	public static boolean retryEnabled = true;
	static boolean queueing = true;
	static int backoffMultiplier = 1;
	static int failureStreak = 0;
	/**
	 * Earliest time tick may queue retryCommand; processResponses recomputes it after each command
	 * result.
	 */
	static long nextRetryMs;
	/**
	 * When set, processResponses waits reconnectDelayMs instead of the scaled interval; a login
	 * result with index 1 sets it.
	 */
	static boolean useBigTimeout = false;

	static Hashtable currentResponse;
	static int currentCode;
	/**
	 * Reused command that queueRetry refreshes and appends; it must be assigned before queueRetry
	 * runs with a shared secret, since that method dereferences it.
	 */
	static TransportOperation retryCommand;
	/**
	 * Events waiting for dispatch; each element is a Hashtable that must hold a Byte under the key
	 * "Code".
	 */
	static Vector responseQueue = new Vector();
	/**
	 * Scratch slot reused across the result lookups in handleCommandResult.
	 */
	static Object tempValue;

	// This object prevents instantiation of the client.
	private NeutronClient() {
	}

	public static boolean isBusy() {
		return busy;
	}

	/**
	 * Call repeatedly. When idle it sends the head pending command, or queues a retry once
	 * nextRetryMs has passed. When busy and the transport has no result yet (lastResult -1), it
	 * compares the time since startTimeMs with requestTimeoutMs, then stops the transport and
	 * resends the same head command.
	 */
	public static void tick() {
		if (finished) {
			return;
		}

		if (!busy) {
			synchronized (pendingCommands) {
				if (pendingCommands.size() > 0) {
					failedAttempts = 0;
					sendPending();
				} else if (retryEnabled && nextRetryMs < System.currentTimeMillis()) {
					// queueRetry only appends; the command goes out on a later tick through the
					// branch above.
					queueRetry();
				}
			}
		} else if (busy && connection.lastResult == -1) {
			elapsedMs = System.currentTimeMillis() - startTimeMs;
			if (elapsedMs > requestTimeoutMs) {
				failedAttempts++;
				// With maxRetries 3, the first two timeouts resend and report status 0 with the
				// count 1 or 2, and the third sets finished and reports 202 when the session has
				// no shared secret or 200 when it does.
				if (failedAttempts >= maxRetries) {
					busy = false;
					finished = true;
					if (connection.busy) {
						connection.stop();
					}
					if (peer.sharedSecret == null) {
						listener.onConnectionStatus(202, failedAttempts);
					} else {
						listener.onConnectionStatus(200, failedAttempts);
					}
				} else {
					if (connection.busy) {
						connection.stop();
					}
					// This resend bypasses the reset of failedAttempts above, so the count keeps
					// rising; sendPending restarts the timer.
					sendPending();
					listener.onConnectionStatus(0, failedAttempts);
				}
			}
		}
	}

	/**
	 * Only asks the transport to stop, whereas reset stops it directly.
	 */
	public static void flushConnection() {
		if (connection != null) {
			connection.requestStop();
		}
	}

	/**
	 * Returns the client to an idle, unfinished state: stops the transport, drops the session's
	 * shared secret so queueRetry does nothing until a new one arrives, and discards every pending
	 * command; queued events survive unless clearResponses is true.
	 */
	public static void reset(boolean clearResponses) {
		busy = false;
		if (connection != null) {
			connection.stop();
		}
		if (peer != null) {
			peer.sharedSecret = null;
		}
		pendingCommands.removeAllElements();

		if (clearResponses) {
			responseQueue.removeAllElements();
		}

		finished = false;
	}

	public static int getState() {
		return 0;
	}

	/**
	 * Precondition: pendingCommands is non-empty, since element 0 is read unchecked. Sets busy and
	 * the timer before handing the head command to the transport, and builds a new TransportSender
	 * only when none exists or the old one has stopped.
	 */
	private static void sendPending() {
		busy = true;
		startTimeMs = System.currentTimeMillis();

		// Attach any buffered bytes to the first pending command.
		if (Session.buffer.length > 0) {
			((TransportOperation) pendingCommands.elementAt(0)).putParam(KEY_BUFFER, Session.buffer);
			// The buffer is attached once and then replaced, so later commands do not repeat it,
			// while a timeout resend of the same command still carries it as a parameter.
			Session.buffer = new byte[0];
		}

		if (connection == null || connection.stopped) {
			connection = new TransportSender(instance);
		}

		connection.enqueue((TransportOperation) pendingCommands.elementAt(0));
	}

	/**
	 * Without a shared secret nothing happens. Otherwise retryCommand gets the current actor key
	 * (an empty string with no player list) and the secret, loses any buffer from its last send,
	 * takes a new invocation id and is appended; later calls can append the same object again.
	 */
	public static void queueRetry() {
		if (peer.sharedSecret == null) {
			return;
		}

		retryCommand.putParam(KEY_TARGET, peer.playerList == null ? "" : peer.playerList.getActorKey());
		retryCommand.putParam(KEY_SHARED_SECRET, peer.sharedSecret);
		retryCommand.requestParams.remove(KEY_BUFFER);
		retryCommand.invocationId = commandSeq++;
		pendingCommands.addElement(retryCommand);
	}

	/**
	 * Schedules the next retry, then merges and dispatches a batch of events. Example: with
	 * currentTimeoutMs 30000, backoffStep 2 and maxBackoff 3, empty batches give failureStreak 1,
	 * 2, 3, 4 and multiplier 1, 2, 2, 3; nextRetryMs is computed first, so each multiplier applies
	 * from the following call.
	 */
	protected static void processResponses(Vector responses) {
		nextRetryMs = System.currentTimeMillis() + (currentTimeoutMs * backoffMultiplier);
		if (useBigTimeout) {
			nextRetryMs = System.currentTimeMillis() + reconnectDelayMs;
		}

		if (backoffStep > 0 && retryEnabled) {
			if (responses == null || responses.size() == 0) {
				failureStreak++;
				backoffMultiplier = (failureStreak / backoffStep) + 1;
				backoffMultiplier = Math.min(backoffMultiplier, maxBackoff);
			} else {
				failureStreak = 0;
				backoffMultiplier = 1;
			}
		}

		if (responses != null && responses.size() > 0) {
			if (responseQueue.size() == 0) {
				// With an empty queue the incoming vector itself becomes the queue and is emptied
				// as events are dispatched; otherwise its elements are copied over and it is
				// cleared.
				responseQueue = responses;
			} else {
				for (int i = 0, size = responses.size(); i < size; i++) {
					responseQueue.addElement(responses.elementAt(i));
				}
				responses.removeAllElements();
				responses = null;
			}
		}

		// If queueing is false, events stay queued for callers to drain one at a time with
		// dispatchNextResponse.
		while (queueing && responseQueue.size() > 0) {
			dispatchNextResponse();
		}
	}

	/**
	 * Dispatches the next queued response. Returns true if more responses remain.
	 * 
	 * @return true if more responses remain queued
	 */
	public static boolean dispatchNextResponse() {
		if (responseQueue.size() == 0) {
			return false;
		}

		currentResponse = (Hashtable) responseQueue.elementAt(0);
		currentCode = ((Byte) currentResponse.get("Code")).byteValue();

		// Since && binds tighter than ||, code 71 always restores the normal timeout, while code
		// 70 does so only when useBigTimeout is set.
		if (useBigTimeout && currentCode == 70 || currentCode == 71) {
			currentTimeoutMs = sendTimeoutMs;
			useBigTimeout = false;
		}

		// The player list, when present, receives the event before the listener does.
		if (peer.playerList != null) {
			peer.playerList.handleEvent(currentCode, currentResponse);
		}
		listener.onEvent(currentCode, currentResponse);

		// Remove the dispatched response.
		if (responseQueue.size() > 0) {
			// The size check covers a listener that emptied the queue during onEvent, for example
			// through reset(true).
			responseQueue.removeElementAt(0);
		}

		return responseQueue.size() > 0;
	}

	/**
	 * Applies a finished command: stores any returned shared secret and server URL on the session,
	 * then either prepares a resend for result 129 or reports to the listener. After reporting it
	 * feeds KEY_LIST events to processResponses and releases the head command.
	 */
	protected static void handleCommandResult(TransportOperation op) {
		// get the shared secret from this response if it exists.
		tempValue = op.getResult(KEY_SHARED_SECRET);
		if (tempValue != null) {
			peer.sharedSecret = (byte[]) tempValue;
		}

		tempValue = op.getResult(KEY_SERVER_URL);
		if (tempValue != null) {
			// A raw request's URL becomes the session's poll URL, any other command's becomes the
			// router URL, and either way the command keeps it in op.url.
			if (op.opCode == OP_RAW_REQUEST) {
				peer.setPollUrl((String) tempValue);
			} else {
				peer.setRouterUrl((String) tempValue);
			}
			op.url = (String) tempValue;
		}

		// For 129 the object stays at the head of pendingCommands with cleared results, and
		// clearing busy lets the next tick resend it; the early return skips callbacks, event
		// processing and removal.
		if (op.resultCode == 129) {
			// resend the command with a new invocation id
			commandSeq++;
			op.invocationId = commandSeq;
			op.responseValues.clear();
			op.resultCode = 0;
			busy = false;
			return;
		} else if (op.resultCode == Listener.ERROR_SERVER) {
			listener.onConnectionStatus(Listener.ERROR_SERVER, 0);
		}

		// Raw request replies go to the listener as raw values. All other commands are dispatched by
		// protocol.
		if (op.opCode == OP_RAW_REQUEST) {
			listener.onOperationResponse(op.resultCode, op.protocol, op.responseValues);
		} else {
			// Switches on op.protocol, not opCode; cases that unbox a result, such as 11, 36, 37
			// and 38, do so only when resultCode is 0, so a failure reports 0 or false.
			switch (op.protocol) {
			case Listener.OP_PING:
				listener.onDefaultResult(op.resultCode);
				break;
			case 2:
			case 6:
				listener.onTextResult(op.resultCode, (String) op.getResult(KEY_ARRAY_STRINGS));
				break;
			case 5:
				listener.onDataResult(op.resultCode, (byte[]) op.getResult(KEY_BYTES));
				break;
			case 8:
			case 9:
			case 10:
				listener.onListResult(op.resultCode, (String[]) op.getResult(KEY_ARRAY_STRING2));
				break;
			case 11:
				listener.onCountResult(op.resultCode, op.resultCode == 0 ? ((Integer) op.getResult(KEY_RESULT_CODE)).intValue() : 0);
				break;
			case 12:
			case 21:
			case 28:
			case 29:
			case Listener.OP_RAISE_EVENT:
			case Listener.OP_RAISE_EVENT_LOCAL_COPY:
				listener.onOperationResult(op.resultCode);
				break;
			case 14:
				// Needs an existing player list, which this case dereferences.
				peer.playerList.gameId = (String) op.getResult(KEY_NAME);
				listener.onOperationResult(op.resultCode);
				break;
			case 15:
			case 16:
				listener.onGroupListResult(op.resultCode, (String[]) op.getResult(KEY_ARRAY_INT));
				break;
			case 17:
			case 31:
				if (op.resultCode == 0) {
					peer.playerList = null;
					currentTimeoutMs = sendTimeoutMs;
				}
				listener.onGameLeft(op.resultCode);
				break;
			case 18:
				if (op.resultCode == 0) {
					// A new PlayerList replaces the old one only on success, but the listener is
					// told either way, with index 0 and time 0.
					peer.playerList = new PlayerList(op, peer);
				}
				listener.onGameJoined(op.resultCode, (byte) 0, (short) 0, (String[]) op.getResult(KEY_ARRAY_INT2));
				break;
			case 20:
				peer.playerList = null;
				peer.sharedSecret = null;
				listener.onDisconnected(op.resultCode);
				break;
			case 22:
				// Only result codes 113 and 108 reach the listener; other results for this
				// protocol are silent.
				if (op.resultCode != 113 && op.resultCode != 108) {
					break;
				}
				listener.onOperationResult(op.resultCode);
				break;
			case 27:
				peer.playerList.state = 3;
				listener.onGameStateChanged(op.resultCode);
				break;
			case 30:
				if (op.resultCode == 0) {
					peer.playerList.state = 2;
				}
				listener.onGameStateChanged(op.resultCode);
				break;
			case 33: {
				int errorCode = peer.extractErrorCode(op);
				if (errorCode != 0) {
					listener.onError(errorCode);
				}
				break;
			}
			case 34:
			case 48:
				listener.onNameListResult(op.resultCode, (String[]) op.getResult(KEY_PEER_ID));
				break;
			case 36:
			case 37: {
				int value = op.resultCode == 0 ? ((Integer) op.getResult(KEY_OFFSET)).intValue() : 0;
				listener.onValueResult(op.resultCode, value);
				break;
			}
			case 38:
				currentTimeoutMs = sendTimeoutMs;
				listener.onFlagResult(op.resultCode, op.resultCode == 0 ? ((Boolean) op.getResult(KEY_FLAG)).booleanValue() : false);
				break;
			case 41:
				listener.onUnsubscribed(op.resultCode);
				break;
			case 42:
				tempValue = op.getResult(KEY_LIST);
				// queue the command again while enough results keep arriving
				if (op.resultCode == 0 && ((Vector) tempValue).size() >= PlayerList.requeueThreshold.intValue()) {
					// With at least PlayerList.requeueThreshold entries, the same op is appended
					// with a new id and onSendResult is held back; because the head is removed
					// below, it runs again from the tail.
					op.invocationId = commandSeq++;
					pendingCommands.addElement(op);
					break;
				}
				listener.onSendResult(op.resultCode);
				break;
			case 44: {
				byte entryCount = 0;
				byte sequence = 0;
				if (op.resultCode == 0) {
					entryCount = ((Byte) op.getResult(KEY_ORDER)).byteValue();
					sequence = ((Byte) op.getResult(KEY_SEQUENCE)).byteValue();
				}
				// Falls back to a zeroed array of entryCount elements, which is empty when the
				// result failed.
				int[] values = (int[]) op.getResult(KEY_OFFSET);
				if (values == null) {
					values = new int[entryCount];
				}
				listener.onEntriesResult(op.resultCode, entryCount, sequence, (String[]) op.getResult(KEY_MAX_PLAYERS),
						(byte[]) op.getResult(KEY_INDEX), (String[]) op.getResult(KEY_LABEL),
						(String[]) op.getResult(KEY_DESCRIPTION), values);
				break;
			}
			case 45:
				listener.onEntryDetails(op.resultCode, (String) op.getResult(KEY_ROOM_ID),
						op.resultCode == 0 ? ((Byte) op.getResult(KEY_INDEX)).byteValue() : (byte) 0,
						(String) op.getResult(KEY_LABEL), (String) op.getResult(KEY_DESCRIPTION),
						(String[]) op.getResult(KEY_ARRAY_INT2));
				break;
			case 47:
			case 62:
			case 68:
			case 70: {
				peer.applyLoginResult(op);
				// Protocol 62 forces index 1, and index 1 makes processResponses wait
				// reconnectDelayMs until a code 70 or 71 event clears useBigTimeout.
				byte index = op.getResult(KEY_INDEX) != null ? ((Byte) op.getResult(KEY_INDEX)).byteValue() : (byte) 0;
				if (op.protocol == 62) {
					index = 1;
				}
				currentTimeoutMs = sendTimeoutMs;
				if (index == 1) {
					useBigTimeout = true;
				}
				listener.onLoginResult(op.resultCode, index);
				break;
			}
			case Listener.OP_SCORES_WITH_OWNERS:
				listener.onScoresResult(op.resultCode, (String[]) op.getResult(KEY_ARRAY_STRINGS), (int[]) op.getResult(KEY_ARRAY_INT2));
				break;
			case 54:
				listener.onOperationResult(op.resultCode);
				break;
			case 58:
				if (op.resultCode == 0) {
					listener.onMatchResult(op.resultCode, (String[]) op.getResult(KEY_ARRAY_OBJ));
					break;
				}
				listener.onMatchResult(op.resultCode, null);
				break;
			case 59:
				listener.onMatchEnded(op.resultCode);
				break;
			case 63: {
				byte index = op.getResult(KEY_INDEX) != null ? ((Byte) op.getResult(KEY_INDEX)).byteValue() : (byte) 0;
				listener.onVoteResult(op.resultCode, index);
				break;
			}
			case 65: {
				byte index = 0;
				short time = 0;
				if (op.resultCode == 0) {
					time = ((Short) op.getResult(KEY_TIME)).shortValue();
					index = ((Byte) op.getResult(KEY_INDEX)).byteValue();
					if (index == 0) {
						// Index 0 builds the player list; any other index only stretches the retry
						// interval to bigTimeoutMs.
						peer.playerList = new PlayerList(op, peer);
					} else {
						currentTimeoutMs = bigTimeoutMs;
					}
				}
				listener.onGameJoined(op.resultCode, index, time, (String[]) op.getResult(KEY_ARRAY_INT2));
				break;
			}
			case 69:
				listener.onExportResult(op.resultCode, (String) op.getResult(KEY_PLAYER_ID));
				break;
			case 101:
			case 103:
				listener.onError(op.resultCode);
				break;
			default:
				break;
			}
		}

		// Every path except the 129 resend reaches this call, so failed results also reschedule
		// nextRetryMs and count toward the backoff.
		processResponses((Vector) op.getResult(KEY_LIST));

		// Remove the finished command unless it is a create-room operation.
		if (op.opCode != NeutronClient.OP_CREATE_ROOM) {
			if (pendingCommands.size() > 0) {
				pendingCommands.removeElementAt(0);
			}
			// For a create-room op busy stays true, so tick sends nothing further until busy is
			// cleared elsewhere, for example by reset.
			busy = false;
		}
	}

	/**
	 * Wraps the table under KEY_PARAMETERS in a throwaway operation and returns the encoded bytes,
	 * or null for null input or when encoding throws.
	 */
	public static byte[] serialize(Hashtable customValue) {
		if (customValue == null) {
			return null;
		}

		byte[] result = null;
		TransportOperation op = new TransportOperation(null, null, NeutronClient.OP_NONE);

		op.putParam(NeutronClient.KEY_PARAMETERS, customValue);
		try {
			result = op.encode(op.requestParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reverses serialize: decodes into a fresh table and returns its KEY_PARAMETERS entry, which
	 * is null when the bytes held no such key.
	 */
	public static Hashtable deserialize(byte[] customValue) {
		if (customValue == null) {
			return null;
		}

		Hashtable result = new Hashtable();
		TransportOperation op = new TransportOperation(null, null, NeutronClient.OP_NONE);

		try {
			op.decode(customValue, result);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		// Null here only after a decode exception.
		if (result == null) {
			return null;
		}

		return (Hashtable) result.get(NeutronClient.KEY_PARAMETERS);
	}

	/**
	 * Keeps a single string in the store, overwriting it on later saves; getBytes uses the
	 * platform default encoding, matching loadFromRecordStore.
	 */
	protected static void saveToRecordStore(String state) {
		RecordStore recordStore = null;

		try {
			// open a record store, creating one if it doesn't exist
			recordStore = RecordStore.openRecordStore("Neutron.Client.Lib", true);

			// get the current number of records
			int numRecords = recordStore.getNumRecords();

			// encode the state
			byte[] recData = state.getBytes();

			// if we already have saved state then overwrite, otherwise add
			if (numRecords > 0) {
				// RMS record ids start at 1, so the first record added to a new store has id 1.
				recordStore.setRecord(1, recData, 0, recData.length);
			} else {
				recordStore.addRecord(recData, 0, recData.length);
			}

		} catch (RecordStoreException rse) {
			// a failed save is ignored
		} finally {
			// close the record store, also when a step above failed
			try { if (recordStore != null) recordStore.closeRecordStore(); } catch (RecordStoreException e) {}
		}
	}

	/**
	 * Returns the saved string, or an empty string when nothing is stored or the store cannot be
	 * read.
	 */
	protected static String loadFromRecordStore() {
		RecordStore recordStore = null;
		String result = "";

		try {
			// open a record store, creating one if it doesn't exist
			recordStore = RecordStore.openRecordStore("Neutron.Client.Lib", true);

			// get the current number of records and load the first record
			int numRecords = recordStore.getNumRecords();
			if (numRecords > 0) {
				byte[] data = recordStore.getRecord(1);
				// Decoded with the default encoding, the same one getBytes uses in
				// saveToRecordStore.
				result = new String(data);
			}

		} catch (RecordStoreException rse) {
			// a failed load leaves the result empty
		} finally {
			// close the record store, also when a step above failed
			try { if (recordStore != null) recordStore.closeRecordStore(); } catch (RecordStoreException e) {}
		}

		return result;
	}
}
