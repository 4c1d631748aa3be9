/*
 * Defines the callback contract a client implements to receive results, errors and events,
 * together with the numeric codes, Hashtable key strings and byte constants used when requests are
 * built. Session picks OP_PING, OP_RAISE_EVENT, OP_RAISE_EVENT_LOCAL_COPY and
 * OP_SCORES_WITH_OWNERS as operation codes, compares results against RESULT_OK, and reports
 * failures through onErrorEvent with ERROR_FORBIDDEN. It also calls onMessage before every
 * authentication or registration request. Interface fields are implicitly static and final, so
 * these values are compile-time constants copied into every class that uses them.
 */
package app.players;

import java.util.Hashtable;

/**
 * Implementations receive every callback; each result method takes the operation's code as its
 * first argument so one handler can tell requests apart.
 */
public interface Listener {

	/** Identification tag */
	public static final String LISTENER_TAG = "{Footprint.Client.Listener}";

	/**
	 * Session.extractErrorCode treats any resultCode other than this value as the error to return,
	 * and this value itself as a forbidden error.
	 */
	public static final int RESULT_OK = 0;

	/**
	 * The EVENT_ codes are all distinct but not contiguous (for example 40 to 42, then 55, 60, 62,
	 * and 101 onward), so compare against the named constant rather than testing numeric ranges.
	 */
	public static final int EVENT_LOGIN = 40;

	public static final int EVENT_LOGOUT = 41;

	public static final int EVENT_REGISTER = 42;

	public static final int EVENT_ACTOR = 60;

	public static final int EVENT_ERROR_CODE = 118;

	public static final int EVENT_ROOM_UPDATED = 114;

	public static final int EVENT_PROPERTIES = 68;

	public static final int EVENT_FRIEND = 55;

	public static final int EVENT_JOINED = 101;

	public static final int EVENT_LEFT = 102;

	public static final int EVENT_MESSAGE = 103;

	public static final int EVENT_PLAYERS = 119;

	public static final int EVENT_GAMES = 120;

	public static final int EVENT_SCORE = 104;

	public static final int EVENT_SHADOW = 105;

	public static final int EVENT_SKILL = 106;

	public static final int EVENT_STATUS = 107;

	public static final int EVENT_READY = 108;

	public static final int EVENT_NAME = 109;

	public static final int EVENT_RESET = 110;

	public static final int EVENT_SESSION = 111;

	public static final int EVENT_REQUEST = 112;

	public static final int EVENT_RESPONSE = 113;

	public static final int EVENT_PING = 115;

	public static final int EVENT_PONG = 116;

	public static final int EVENT_TIMEOUT = 117;

	public static final int EVENT_SERVER = 122;

	public static final int EVENT_CHAT = 123;

	public static final int EVENT_LOBBY = 124;

	public static final int EVENT_ROUND = 125;

	public static final int EVENT_CUSTOM = 128;

	public static final int EVENT_CUSTOM_2 = 129;

	public static final int EVENT_LIST_ROOMS = 62;

	public static final int EVENT_FLAG = 67;

	public static final int EVENT_SYSTEM = 70;

	public static final int EVENT_VOTE = 71;

	/**
	 * The connection-level codes 200 to 203 sit apart from the other event codes, so they never
	 * collide with them.
	 */
	public static final int EVENT_CONNECTED = 200;

	public static final int EVENT_ACK = 201;

	public static final int EVENT_DISCONNECTED = 202;

	public static final int EVENT_END = 203;

	/**
	 * The ERROR_ codes are distinct from every EVENT_ code, so one int can carry either kind
	 * without ambiguity.
	 */
	public static final int ERROR_SERVER = 503;

	public static final int ERROR_QUOTA = 300;

	public static final int ERROR_ROOM = 301;

	public static final int ERROR_PAYMENT = 402;

	public static final int ERROR_AUTH = 401;

	public static final int ERROR_CONFLICT = 409;

	public static final int ERROR_PRECONDITION = 412;

	public static final int ERROR_TOO_LARGE = 413;

	/**
	 * This is the only error code the shown Session passes to onErrorEvent, from handleLoginError,
	 * extractErrorCode and onConnectionError.
	 */
	public static final int ERROR_FORBIDDEN = 403;

	public static final int ERROR_NOT_FOUND = 404;

	/**
	 * The PARAM_ values are Hashtable keys, and Hashtable matches them exactly and
	 * case-sensitively, so "code" would not find an entry stored under "Code".
	 */
	public static final String PARAM_CODE = "Code";

	public static final String PARAM_CHANNEL = "Channel";

	public static final String PARAM_DATA = "Data";

	public static final String PARAM_ACTOR_NR = "ActorNr";

	public static final String PARAM_USERNAME = "Username";

	public static final String PARAM_WHO = "Who";

	public static final String PARAM_POLL_FREQ = "PollFreq";

	public static final String PARAM_POLL_IDLE = "PollIdle";

	public static final String PARAM_POLL_MULT = "PollMult";

	public static final String PARAM_COUNT = "Count";

	public static final String PARAM_ASID = "ASID";

	public static final String PARAM_NUM_ONLINE = "NumOnline";

	public static final String PARAM_NUM_PLAYING = "NumPlaying";

	public static final String PARAM_SKILL = "Skill";

	public static final String PARAM_NUM_BUD = "NumBud";

	public static final String PARAM_NUM_BUD_ON = "NumBudOn";

	public static final String PARAM_NUM_INV = "NumInv";

	public static final String PARAM_NUM_AS = "NumAS";

	public static final String PARAM_ACTOR_INFO = "ActorInfo";

	public static final String PARAM_CULTURE = "Culture";

	/**
	 * Holds the same string as PARAM_NUM_PLAYING, so both constants address the same Hashtable
	 * entry.
	 */
	public static final String PARAM_NUM_PLAYING_2 = "NumPlaying";

	public static final String PARAM_MIN_AS = "MinAS";

	/**
	 * Holds the same string as PARAM_MIN_AS, so both constants address the same entry.
	 */
	public static final String PARAM_MIN_AS_2 = "MinAS";

	public static final String PARAM_MAX_AS = "MaxAS";

	public static final String PARAM_MAX_SKILL = "MaxSkill";

	public static final String PARAM_AVG_SKILL = "AvgSkill";

	public static final String PARAM_POOL = "Pool";

	public static final String PARAM_STATUS = "Status";

	public static final String PARAM_USER_ID = "UserID";

	public static final String PARAM_LOBBY = "Lobby";

	public static final String PARAM_ERROR = "Error";

	public static final String PARAM_UTC = "Utc";

	/**
	 * Holds the same string as PARAM_STATUS, so either constant reads or writes the same entry.
	 */
	public static final String PARAM_STATUS_2 = "Status";

	public static final String PARAM_BILLING_ACTION = "BillingAction";

	public static final String PARAM_SMS_TO = "SmsTo";

	public static final String PARAM_SMS_TEXT = "SmsTxt";

	public static final String PARAM_SMS_WMA = "SmsWma";

	public static final String PARAM_ASSET_ID = "AssetId";

	public static final String PARAM_ASSET_INSTANCE_ID = "AssetInstanceId";

	public static final String LOG_ERR = "ERR";

	public static final String LOG_DBG = "DBG";

	/**
	 * Session.sendPing queues an operation with this code. Its value 0 is shared with OP_ZERO,
	 * LEVEL_ZERO and several MODE_ constants, so a bare byte does not reveal which group it came
	 * from.
	 */
	public static final byte OP_PING = 0;

	public static final byte TYPE_ONE = 1;

	public static final byte TYPE_TWO = 2;

	public static final byte TYPE_FIVE = 5;

	public static final byte TYPE_SIX = 6;

	public static final byte TYPE_SEVEN = 7;

	public static final byte OP_ZERO = 0;

	public static final byte OP_ONE = 1;

	public static final byte OP_TWO = 2;

	public static final byte OP_THREE = 3;

	public static final byte OP_FOUR = 4;

	/**
	 * Session.raiseEvent chooses this code when localCopy is true and OP_RAISE_EVENT (51)
	 * otherwise.
	 */
	public static final byte OP_RAISE_EVENT_LOCAL_COPY = 52;

	public static final byte OP_FIVE = 5;

	public static final byte OP_SIX = 6;

	public static final byte OP_SEVEN = 7;

	public static final byte OP_EIGHT = 8;

	public static final byte OP_FIFTY = 50;

	public static final byte OP_RAISE_EVENT = 51;

	/**
	 * Used by Session.setScoreWithOwners in place of the plain score operation code 2.
	 */
	public static final byte OP_SCORES_WITH_OWNERS = 53;

	public static final byte OP_FIFTY_FOUR = 54;

	public static final byte OP_FIFTY_FIVE = 55;

	public static final byte OP_SEVENTY = 70;

	public static final byte OP_SEVENTY_ONE = 71;

	public static final byte OP_SEVENTY_TWO = 72;

	public static final byte OP_SEVENTY_THREE = 73;

	public static final byte OP_HUNDRED = 100;

	public static final byte LEVEL_ZERO = 0;

	public static final byte LEVEL_ONE = 1;

	public static final byte LEVEL_TWO = 2;

	public static final byte LEVEL_THREE = 3;

	public static final byte LEVEL_FOUR = 4;

	public static final byte LEVEL_FIVE = 5;

	public static final byte LEVEL_SIX = 6;

	public static final byte MODE_NONE = 0;

	public static final byte MODE_ONE = 1;

	public static final byte MODE_NONE_2 = 0;

	public static final byte MODE_ONE_2 = 1;

	public static final byte MODE_ONE_3 = 1;

	public static final byte MODE_TWO = 2;

	public static final byte MODE_FOUR = 4;

	public static final byte MODE_EIGHT = 8;

	public static final byte MODE_SIXTEEN = 16;

	/**
	 * A Java byte ranges from -128 to 127, so the cast wraps 128 to -128, bit pattern 0x80; the
	 * literal would not compile without it.
	 */
	public static final byte MODE_NEGATIVE_128 = (byte) 128;

	public static final byte MODE_ZERO = 0;

	public static final byte MODE_ONE_4 = 1;

	public static final byte MODE_TWO_2 = 2;

	public static final byte MODE_ZERO_2 = 0;

	public static final byte MODE_ONE_5 = 1;

	public static final byte MODE_TWO_3 = 2;

	public static final byte MODE_THREE = 3;

	public static final byte MODE_FOUR_2 = 4;

	/**
	 * The Hashtable is raw, so every value taken from it is an Object that must be cast to its
	 * expected type.
	 */
	public abstract void onEvent(int code, Hashtable parameters);

	public abstract void onValueResult(int code, int value);

	public abstract void onLoginResult(int code, byte value);

	public abstract void onVoteResult(int code, byte status);

	public abstract void onExportResult(int code, String value);

	public abstract void onDefaultResult(int code);

	public abstract void onListResult(int code, String[] values);

	public abstract void onTextResult(int code, String text);

	public abstract void onScoresResult(int code,
			String[] names, int[] values);

	public abstract void onNameListResult(int code,
			String[] names);

	public abstract void onCountResult(int code, int value);

	public abstract void onDataResult(int code, byte[] data);

	public abstract void onGameJoined(int code, byte type,
			short number, String[] values);

	public abstract void onMatchEnded(int code);

	public abstract void onOperationResult(int code);

	/**
	 * Session passes null details from handleLoginError but an empty array from extractErrorCode
	 * and onConnectionError, so implementations must handle both.
	 */
	public abstract void onErrorEvent(int code,
			String[] details);

	public abstract void onSendResult(int code);

	public abstract void onUnsubscribed(int code);

	public abstract void onGameLeft(int code);

	public abstract void onError(int code);

	public abstract void onEntriesResult(int code, byte first,
			byte second, String[] names,
			byte[] data, String[] keys,
			String[] values, int[] numbers);

	public abstract void onEntryDetails(int code, String name,
			byte type, String first, String second,
			String[] values);

	public abstract void onConnectionStatus(int code, int value);

	public abstract void onDisconnected(int code);

	public abstract void onFlagResult(int code, boolean flag);

	public abstract void onOperationResponse(int code, byte type,
			Hashtable parameters);

	public abstract void onGroupListResult(int code,
			String[] names);

	public abstract void onGameStateChanged(int code);

	public abstract void onMatchResult(int code, String[] values);

	/**
	 * Session calls this with "PlatformID: " followed by the microedition.platform property before
	 * each authentication or registration request; when the property is absent, string
	 * concatenation produces "PlatformID: null".
	 */
	public abstract void onMessage(String message);
}
