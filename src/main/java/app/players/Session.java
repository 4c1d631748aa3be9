/*
 * Builds the client's requests as TransportOperation objects and appends them to the shared
 * NeutronClient.pendingCommands vector; this class only queues them, so the order of calls becomes
 * the queue order. Construction registers this instance and the listener in static NeutronClient
 * fields and restores a stored session id. Login and registration requests carry that id, and
 * applyLoginResult stores and persists whatever id a successful reply returns. Most requests are
 * built with routerUrl and sharedSecret. Authentication and registration pass a null secret, while
 * sendRawRequest targets pollUrl and places the secret among its parameters. Several fields are
 * static and therefore shared by every instance.
 */
package app.players;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class Session {

	/** Identification tag */
	private final String sessionTag = "{Footprint.Client.Session}";

	private String appVersion;

	static String serverKey;

	/**
	 * Static, yet set through the instance method setUserTag, so any session's call replaces it
	 * for all of them.
	 */
	static String userTag = "";

	public static boolean suspended;

	public static String authToken;

	public static String deviceId;

	/**
	 * Stays empty unless the application descriptor defines a Serial property; it is sent with
	 * every authentication and registration request.
	 */
	String serial = "";

	public String userName;

	public String password;

	public String region;

	public String clientInfo;

	public String extraInfo;

	public static String customTag;

	/**
	 * Sent under KEY_STRING by setScore2, updateGameProperties, updateOwnedProperties and
	 * setShadow2, so setActorId must be called before these requests for them to carry a real id.
	 */
	public String actorId = "";

	public static boolean enabled = true;

	/**
	 * sendAuthRequest and sendRegisterRequest reset this to null, and raiseEvent reads it when
	 * localCopy is true, so it must be assigned again before such a call.
	 */
	public PlayerList playerList;

	public boolean isNewSession;

	/**
	 * This class only reads this field. It passes the value to nearly every request and to the
	 * retry command built in the constructor.
	 */
	byte[] sharedSecret;

	/**
	 * Static and grown by appendBytes; it starts empty rather than null, so the first append
	 * copies nothing.
	 */
	static byte[] buffer = {};

	/** Server Address */
	String routerUrl = "http://neutron.us.exitgames.com/router/";

	String defaultUrl = "http://neutron.us.exitgames.com/router/";

	/**
	 * Read only by sendRawRequest; it remains null until setPollUrl is called.
	 */
	String pollUrl;

	String appId;

	/**
	 * The empty string marks "no session"; the constructor loads it, auth and register requests
	 * send it under KEY_EVENT, and applyLoginResult replaces it.
	 */
	String sessionId = "";

	public String version;

	static final int CLIENT_CODE = 1850;

	/**
	 * Writes this instance and the listener into static NeutronClient fields, so the most recently
	 * constructed Session is the one NeutronClient refers to.
	 */
	public Session(MIDlet midlet, String appId, String appVersion,
			Listener listener) {
		NeutronClient.peer = this;
		NeutronClient.listener = listener;
		if (midlet.getAppProperty("Serial") != null) {
			this.serial = midlet.getAppProperty("Serial");
		}
		if (midlet.getAppProperty("MIDlet-Version") != null) {
			this.version = midlet.getAppProperty("MIDlet-Version");
		}
		this.sessionId = NeutronClient.loadFromRecordStore();
		this.isNewSession = (this.sessionId == "");
		// The cast keeps only the low 16 bits of a random int; for example 0x0001FFFF becomes -1,
		// so the starting sequence number can be any short, including negatives.
		NeutronClient.commandSeq = (short) new Random().nextInt();
		// The retry command keeps the sharedSecret value present at construction time;
		// setRouterUrl later updates its url field but nothing here updates its secret.
		NeutronClient.retryCommand = new TransportOperation(this.routerUrl,
				this.sharedSecret, (byte) 22);
		this.appVersion = appVersion;
		this.appId = appId;

	}

	public byte[] getSharedSecret() {
		return this.sharedSecret;
	}

	public String getRouterUrl() {
		return this.routerUrl;
	}

	/**
	 * Also moves the retry command to the new URL. The null check covers the case where
	 * retryCommand has not been created yet.
	 */
	public void setRouterUrl(String routerUrl) {
		this.routerUrl = routerUrl;
		if (NeutronClient.retryCommand != null) {
			NeutronClient.retryCommand.url = routerUrl;
		}

	}

	public void setUserTag(String userTag) {
		Session.userTag = userTag;
	}

	public boolean hasSessionId() {
		return this.sessionId != "";
	}

	public boolean isCommunicating() {
		return NeutronClient.queueing;
	}

	public boolean isConnected() {
		return NeutronClient.retryEnabled;
	}

	/**
	 * Creates a copy three bytes longer and appends the arguments at the end. For example, a
	 * 6-byte buffer becomes 9 bytes with the new values at indexes 6, 7 and 8. Each call copies
	 * the whole static buffer, so the cost grows with its length.
	 */
	public void appendBytes(byte byte1, byte byte2, byte byte3) {
		byte[] newBuffer = new byte[buffer.length + 3];
		System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
		newBuffer[newBuffer.length - 3] = byte1;
		newBuffer[newBuffer.length - 2] = byte2;
		newBuffer[newBuffer.length - 1] = byte3;
		buffer = newBuffer;
	}

	/**
	 * With localCopy true the request uses code 52 and also carries the player list's actor key
	 * under KEY_TARGET. Otherwise it uses code 51. targets is boxed as Integer, while the event
	 * code, longValue and groupId are boxed as Byte.
	 */
	public void raiseEvent(byte eventCode, Hashtable parameters, int targets,
			byte longValue, boolean localCopy, byte groupId) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret,
				localCopy ? Listener.OP_RAISE_EVENT_LOCAL_COPY : Listener.OP_RAISE_EVENT);
		if (localCopy) {
			transportOperation.putParam(NeutronClient.KEY_TARGET,
					this.playerList.getActorKey());
		}
		transportOperation.putParam(NeutronClient.KEY_PARAMETERS, parameters);
		transportOperation.putParam(NeutronClient.KEY_TOKEN, new Byte(eventCode));
		transportOperation.putParam(NeutronClient.KEY_LONG, new Byte(longValue));
		transportOperation.putParam(NeutronClient.KEY_HASH, new Integer(targets));
		transportOperation.putParam(NeutronClient.KEY_ALIAS, new Byte(groupId));
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	/**
	 * Turning queueing on also resets backoffMultiplier to 1 and failureStreak to 0 and calls
	 * processResponses with null; turning it off only clears the flag.
	 */
	public void setCommunicating(boolean status) {
		NeutronClient.queueing = status;
		if (status) {
			NeutronClient.backoffMultiplier = 1;
			NeutronClient.failureStreak = 0;
			NeutronClient.processResponses((Vector) null);
		}
	}

	/**
	 * Clears responseQueue only; requests already waiting in pendingCommands are untouched.
	 */
	public void flushQueue() {
		NeutronClient.responseQueue.removeAllElements();
	}

	/**
	 * The deprecated methods in this class always throw, and their messages name the replacement
	 * call.
	 */
	public void deprecatedResume() {
		throw new IllegalStateException(
				"resumeCommunication() is deprecated. use: resumeCommunication(boolean)");
	}

	/**
	 * Pending requests are dropped only when asked, but the finished flag is reset to false in
	 * either case.
	 */
	public void clearQueue(boolean dropPending) {
		if (dropPending) {
			NeutronClient.pendingCommands.removeAllElements();
		}
		NeutronClient.finished = false;
	}

	public void sendPing() {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, Listener.OP_PING);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public void deprecatedPoll() {
		throw new IllegalStateException(
				"pollNow(...) is deprecated. use: addPollingToQueue(...)");
	}

	/**
	 * Length must fall between 3 and 15 inclusive, so "ab" fails and "abc" passes; a null name
	 * throws NullPointerException.
	 */
	public boolean isValidName(String name) {
		return (name.length() >= 3) && (name.length() <= 15);
	}

	/**
	 * Accepts lengths 4 to 10 inclusive, provided the password differs from the name ignoring
	 * case. For example, name "Bob1" with password "bob1" is rejected. Both arguments must be
	 * non-null.
	 */
	public boolean isValidPassword(String name, String password) {
		return !(password.length() < 4 || password.length() > 10
				|| password.toLowerCase().equals(name.toLowerCase()));
	}

	/**
	 * Unlike loginWithoutReset, this clears the stored session token and sets the connection state
	 * to -1 before queueing the request with code 47. A null metaData is sent as "-".
	 */
	public final void login(String username, String password, String metaData) {
		this.userName = username;
		this.password = password;
		Session.customTag = (metaData == null) ? "-" : metaData;
		NeutronClient.sessionToken = null;
		NeutronClient.connectionState = -1;
		this.sendAuthRequest((byte) 47);
	}

	/**
	 * Keeps the current session token and connection state and queues the request with code 62.
	 */
	public void loginWithoutReset(String username, String password,
			String metaData) {
		this.userName = username;
		this.password = password;
		Session.customTag = (metaData == null) ? "-" : metaData;
		this.sendAuthRequest((byte) 62);
	}

	/**
	 * The player id parameter is added only when non-null, so a null argument sends the request
	 * without it.
	 */
	public void sendCustomRequest(String playerId) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret,
				(byte) 69);
		if (playerId != null) {
			transportOperation.putParam(NeutronClient.KEY_PLAYER_ID, playerId);
		}
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public void sendStatusUpdate(String gameId, String actorId) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 63);
		transportOperation.putParam(NeutronClient.KEY_ROOM_ID, gameId);
		transportOperation.putParam(NeutronClient.KEY_PLAYER_ID, actorId);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public void sendEvent(String gameId, byte eventCode, byte longValue,
			Hashtable parameters, int targets, byte groupId) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 54);
		transportOperation.putParam(NeutronClient.KEY_ROOM_ID, gameId);
		transportOperation.putParam(NeutronClient.KEY_PARAMETERS, parameters);
		transportOperation.putParam(NeutronClient.KEY_TOKEN, new Byte(eventCode));
		transportOperation.putParam(NeutronClient.KEY_LONG, new Byte(longValue));
		transportOperation.putParam(NeutronClient.KEY_HASH, new Integer(targets));
		transportOperation
				.putParam(NeutronClient.KEY_ALIAS, new Byte(groupId));
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	/**
	 * Shared by login, loginWithoutReset and loginWithDefaults, which differ only in
	 * operationType. It clears playerList, notifies the listener, then builds the request with a
	 * null secret. The user name goes under KEY_ROOM_ID and the password under KEY_PLAYER_ID.
	 * region, clientInfo, extraInfo, platform and version are added only when non-null.
	 * NeutronClient.listener must already be set, which the constructor guarantees.
	 */
	void sendAuthRequest(byte operationType) {
		this.playerList = null;
		String platform = System.getProperty("microedition.platform");
		NeutronClient.listener.onMessage("PlatformID: " + platform);
		TransportOperation operation = new TransportOperation(this.routerUrl,
				null, operationType);
		operation.putParam(NeutronClient.KEY_APP_ID, this.appId);
		operation.putParam(NeutronClient.KEY_EVENT, this.sessionId);
		operation.putParam(NeutronClient.KEY_APP_VERSION, this.appVersion);
		operation.putParam(NeutronClient.KEY_SERIAL, this.serial);
		operation.putParam(NeutronClient.KEY_CLIENT_VERSION, NeutronClient.CLIENT_VERSION);
		operation.putParam(NeutronClient.KEY_META_DATA, Session.customTag);
		operation.putParam(NeutronClient.KEY_ROOM_ID, this.userName);
		operation.putParam(NeutronClient.KEY_PLAYER_ID, this.password);
		if (this.region != null) {
			operation.putParam(NeutronClient.KEY_RANGE, this.region);
		}
		if (this.clientInfo != null) {
			operation.putParam(NeutronClient.KEY_CLIENT_INFO, this.clientInfo);
		}
		if (this.extraInfo != null) {
			operation.putParam(NeutronClient.KEY_EXTRA_INFO, this.extraInfo);
		}
		if (platform != null) {
			operation.putParam(NeutronClient.KEY_PLATFORM, platform);
		}
		if (this.version != null) {
			operation.putParam(NeutronClient.KEY_MIDLET_VERSION, this.version);
		}
		NeutronClient.pendingCommands.addElement(operation);
	}

	/**
	 * Only a present result code of 0 has any effect; any other reply leaves sessionId and
	 * isNewSession unchanged. The id is persisted to the record store only when it differs from
	 * the current one, which avoids rewriting an unchanged value.
	 */
	void applyLoginResult(TransportOperation response) {
		Integer resultCode = (Integer) response
				.getResult(NeutronClient.BYTE_0);
		if (resultCode == null || resultCode.intValue() != 0) {
		} else {
			String registerKey = (String) response
					.getResult(NeutronClient.KEY_EVENT);
			if (!this.sessionId.equals(registerKey)) {
				this.sessionId = registerKey;
				NeutronClient.saveToRecordStore(this.sessionId);
				this.isNewSession = false;
			}
		}
	}

	public void sendGetGames() {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 20);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public void sendGetPlayers() {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 44);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public void sendFriendRequest(String identifier, Byte v) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 45);
		transportOperation.putParam(NeutronClient.KEY_ROOM_ID, identifier);
		transportOperation.putParam(NeutronClient.KEY_INDEX, v);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public void sendUserInfo(String input) {
		this.sendStringOp((byte) 16, input);
	}

	public void sendRoomInfo(String input) {
		this.sendStringOp((byte) 15, input);
	}

	/**
	 * A null or empty input is replaced with a fixed default template before queueing, so the
	 * request always carries a filter.
	 */
	private void sendStringOp(byte operationCode, String input) {
		if (input == null || input.equals("")) {
			input = "{a}$${n}$${d}$${p}";
		}

		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, operationCode);
		transportOperation.putParam(NeutronClient.KEY_FILTER, input);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public void requestActorInfo(String filter) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 31);
		transportOperation.putParam(NeutronClient.KEY_TARGET, filter);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	/**
	 * Always sends the same fixed filter template that sendGameCreate uses.
	 */
	public void sendUserUpdate(String gameId) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 18);
		transportOperation.putParam(NeutronClient.KEY_TARGET, gameId);
		transportOperation.putParam(NeutronClient.KEY_FILTER,
				"{n}$${un}$${s}$${k}$${ui}$${ul}");
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	/**
	 * The ignore list is added only when non-null and goes under KEY_MAX_PLAYERS. The wrapper
	 * methods pass gameType 0 for random games and games with an ignore list, 1 for skilled games
	 * and 2 for private games.
	 */
	public void sendGameCreate(String[] ignoreList, int maxPlayers, int actorFilter,
			String gameProperties, int gameState, byte gameType) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 65);
		if (ignoreList != null) {
			transportOperation.putParam(NeutronClient.KEY_MAX_PLAYERS, ignoreList);
		}
		transportOperation.putParam(NeutronClient.KEY_PLAYERS, new Integer(
				maxPlayers));
		transportOperation.putParam(NeutronClient.KEY_ACTOR, new Integer(
				actorFilter));
		transportOperation.putParam(NeutronClient.KEY_NAME, gameProperties);
		transportOperation.putParam(NeutronClient.KEY_OFFSET, new Integer(
				gameState));
		transportOperation
				.putParam(NeutronClient.KEY_GAME_TYPE, new Byte(gameType));
		transportOperation.putParam(NeutronClient.KEY_FILTER,
				"{n}$${un}$${s}$${k}$${ui}$${ul}");
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	/**
	 * Game state is fixed at 0 here; only createSkilledGame forwards a caller-supplied state.
	 */
	public void createRandomGame(int maxPlayers, int actorFilter,
			String gameProperties) {
		this.sendGameCreate(null, maxPlayers, actorFilter, gameProperties, 0,
				(byte) 0);
	}

	public void createGame(String[] ignoreList, int maxPlayer,
			int enforcements, String metaData) {
		this.sendGameCreate(ignoreList, maxPlayer, enforcements, metaData, 0,
				(byte) 0);
	}

	public void createSkilledGame(int maxPlayers, int actorFilter,
			String gameProperties, int gameState) {
		this.sendGameCreate(null, maxPlayers, actorFilter, gameProperties,
				gameState, (byte) 1);
	}

	public void createPrivateGame(int maxPlayers, int actorFilter,
			String gameProperties) {
		this.sendGameCreate(null, maxPlayers, actorFilter, gameProperties, 0,
				(byte) 2);
	}

	public void deprecatedCreatePrivateGame(String[] names, int maxPlayers,
			int enforcements, String gameProperties) {
		throw new IllegalStateException(
				"createGamePrivate(...) is deprecated. use: gameCreateInvite(...)");
	}

	public final void deprecatedForceRandom(int maxPlayers, int actorFilter,
			String gameProperties) {
		throw new IllegalStateException(
				"forceGameRandom(...) is deprecated. use: gameCreateRandom(...)");
	}

	public final void deprecatedForceSkilled(int maxPlayers, int actorFilter,
			String gameProperties, int gameState) {
		throw new IllegalStateException(
				"forceGameSkilled(...) is deprecated. use: gameCreateSkilled(...)");
	}

	public void leaveGame() {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 38);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public PlayerList getPlayerList() {
		return this.playerList;
	}

	public void sendFilterList(String[] filterList) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 41);
		transportOperation.putParam(NeutronClient.KEY_ARRAY_OBJ, filterList);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public void sendSkill(int skillLevel) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 36);
		transportOperation.putParam(NeutronClient.KEY_OFFSET, new Integer(
				skillLevel));
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public void sendReset() {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 37);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public void setActorId(String actorId) {
		this.actorId = actorId;
	}

	/**
	 * KEY_REASON is always sent as an empty string, so the request carries the key even though no
	 * reason is given.
	 */
	public void joinLobby(String lobbyGroups) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 11);
		transportOperation.putParam(NeutronClient.KEY_ARRAY_STRINGS,
				lobbyGroups);
		transportOperation.putParam(NeutronClient.KEY_REASON, "");
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	/**
	 * The score travels as a Long under KEY_CLEAN_UP, and the owner is this session's actorId.
	 */
	public void setScore2(long value, byte priority, String[] uniques,
			String ids) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 2);
		transportOperation
				.putParam(NeutronClient.KEY_CLEAN_UP, new Long(value));
		transportOperation.putParam(NeutronClient.KEY_STRING, this.actorId);
		transportOperation.putParam(NeutronClient.KEY_CLIENT_ID, new Byte(
				priority));
		transportOperation.putParam(NeutronClient.KEY_ARRAY_OBJ, uniques);
		transportOperation.putParam(NeutronClient.KEY_FILTER, ids);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	/**
	 * Unlike setScore2, the owner array is sent under KEY_STRING in place of actorId.
	 */
	public void setScoreWithOwners(String[] uniques, long value, byte priority,
			String[] values, String ids) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, Listener.OP_SCORES_WITH_OWNERS);
		transportOperation
				.putParam(NeutronClient.KEY_CLEAN_UP, new Long(value));
		transportOperation.putParam(NeutronClient.KEY_STRING, uniques);
		transportOperation.putParam(NeutronClient.KEY_CLIENT_ID, new Byte(
				priority));
		transportOperation.putParam(NeutronClient.KEY_ARRAY_OBJ, values);
		transportOperation.putParam(NeutronClient.KEY_FILTER, ids);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public void setScoreDeprecated(long score) {
		throw new IllegalStateException(
				"setScore(long score) is deprecated. use: setScore(long, byte, String[], String)");
	}

	/**
	 * count is sent under KEY_RESULT_CODE; the remaining parameters are added by enqueueUpdate,
	 * which also queues the request.
	 */
	public void updateGameProperties(int count, int counterStart,
			String format, String value, String filter) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 8);
		transportOperation.putParam(NeutronClient.KEY_RESULT_CODE, new Integer(
				count));
		transportOperation.putParam(NeutronClient.KEY_STRING, this.actorId);

		this.enqueueUpdate(transportOperation, counterStart, format, value,
				filter);
	}

	/**
	 * Maps the int flag onto the filter string: 0 gives "" and any other value, such as 5, gives
	 * "own=1".
	 */
	public void updateGameProperties(int count, int counterStart,
			String format, String value, int ownOnly) {
		updateGameProperties(count, counterStart, format, value,
				ownOnly == 0 ? "" : "own=1");
	}

	public void updateActorProperties(String counting, int fromIndex,
			int countFrom, String format, String actorName, String filter) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 9);
		transportOperation.putParam(NeutronClient.KEY_ARRAY_STRINGS, counting);
		transportOperation.putParam(NeutronClient.KEY_COUNT, new Integer(
				fromIndex));

		this.enqueueUpdate(transportOperation, countFrom, format, actorName,
				filter);
	}

	public void updateActorProperties(String counting, int fromIndex, int countFrom,
			String format, String actorName, int ownOnly) {
		updateActorProperties(counting, fromIndex, countFrom, format,
				actorName, ownOnly == 0 ? "" : "own=1");
	}

	public void updateOwnedProperties(String user, int index, int from,
			String format, String eventCode, String filter) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 10);
		transportOperation.putParam(NeutronClient.KEY_ROOM_ID, user);
		transportOperation.putParam(NeutronClient.KEY_STRING, this.actorId);
		transportOperation.putParam(NeutronClient.KEY_COUNT,
				new Integer(index));

		this.enqueueUpdate(transportOperation, from, format, eventCode,
				filter);
	}

	public void updateOwnedProperties(String user, int index,
			int from, String format, String eventCode, int ownOnly) {
		updateOwnedProperties(user, index, from,
				format, eventCode, ownOnly == 0 ? "" : "own=1");
	}

	/**
	 * Shared tail of the three property updates. A null or empty format is replaced with a default
	 * template, and a null filter is sent as an empty string. The counter goes under KEY_LONG as
	 * an Integer, whereas raiseEvent stores a Byte under the same key.
	 */
	private void enqueueUpdate(TransportOperation operation, int counter,
			String format, String idFrom, String filter) {
		if (format == null || format.equals("")) {
			format = "{i}$${p,2}. {un} ({s})$${ui}";
		}

		operation.putParam(NeutronClient.KEY_LONG, new Integer(counter));
		operation.putParam(NeutronClient.KEY_FILTER, format);
		operation.putParam(NeutronClient.KEY_REASON, idFrom);
		operation.putParam(NeutronClient.KEY_DATA, (filter == null) ? "" : filter);
		NeutronClient.pendingCommands.addElement(operation);
	}

	/**
	 * The byte count is derived from data, so a null array throws before anything is queued. For
	 * example, 12 bytes of data also send KEY_INT = 12.
	 */
	public void setShadow2(long counter, byte[] data, byte priority,
			String[] keys, String eventCode) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 6);
		transportOperation
				.putParam(NeutronClient.KEY_CLEAN_UP, new Long(counter));
		transportOperation.putParam(NeutronClient.KEY_STRING, this.actorId);
		transportOperation.putParam(NeutronClient.KEY_BYTES, data);
		transportOperation.putParam(NeutronClient.KEY_INT, new Integer(
				data.length));
		transportOperation.putParam(NeutronClient.KEY_CLIENT_ID, new Byte(
				priority));
		transportOperation.putParam(NeutronClient.KEY_ARRAY_OBJ, keys);
		transportOperation.putParam(NeutronClient.KEY_FILTER, eventCode);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public void setShadowDeprecated(long score, byte[] data) {
		throw new IllegalStateException(
				"setShadow() is deprecated. use: setShadow(long, byte[], byte, String[], String)");
	}

	public void sendLogMessage(String stringData) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 5);
		transportOperation.putParam(NeutronClient.KEY_ARRAY_STRINGS,
				stringData);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	public String getPollUrl() {
		return this.pollUrl;
	}

	public void setPollUrl(String pollUrl) {
		this.pollUrl = pollUrl;
	}

	/**
	 * The request targets pollUrl with a null secret and has its opCode replaced by
	 * OP_RAW_REQUEST. The secret goes directly into requestParams, and Hashtable rejects null
	 * values, so this put throws if sharedSecret is null. Caller entries are then copied over, so
	 * a caller key equal to KEY_SHARED_SECRET replaces the secret.
	 */
	public void sendRawRequest(byte subOperation, Hashtable parameters) {
		TransportOperation transportOperation = new TransportOperation(
				this.pollUrl, null, subOperation);
		transportOperation.opCode = NeutronClient.OP_RAW_REQUEST;
		transportOperation.requestParams.put(NeutronClient.KEY_SHARED_SECRET,
				this.sharedSecret);
		if (parameters != null && parameters.keys() != null) {
			Enumeration keys = parameters.keys();
			while (keys.hasMoreElements()) {
				Object nestedKey = keys.nextElement();
				transportOperation.requestParams.put(nestedKey,
						parameters.get(nestedKey));
			}
		}

		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	/**
	 * Has an empty body, so messages passed here are discarded.
	 */
	public void logDebug(String message) {
	}

	/**
	 * Both arguments are ignored. It clears isNewSession and reports ERROR_FORBIDDEN with null
	 * details.
	 */
	public void handleLoginError(String messageType, String messageValue) {
		this.isNewSession = false;
		NeutronClient.listener
				.onErrorEvent(Listener.ERROR_FORBIDDEN, null);
	}

	/**
	 * A non-OK result code is returned unchanged. An OK code is reported as a forbidden error and
	 * 0 is returned, so callers cannot tell that case from success by the return value alone.
	 */
	protected int extractErrorCode(TransportOperation errorOperation) {
		int errorCode;
		if (errorOperation.resultCode != Listener.RESULT_OK) {
			errorCode = errorOperation.resultCode;
		} else {
			NeutronClient.listener.onErrorEvent(Listener.ERROR_FORBIDDEN,
					new String[0]);
			errorCode = 0;
		}
		return errorCode;
	}

	/**
	 * Both arguments are ignored; every connection error reaches the listener as ERROR_FORBIDDEN
	 * with empty details.
	 */
	public void onConnectionError(String messageType, String messageValue) {
		NeutronClient.listener.onErrorEvent(Listener.ERROR_FORBIDDEN,
				new String[0]);
	}

	/**
	 * The user name comes from NeutronClient.appId and the password from NeutronClient.userName,
	 * each replaced by "" when null, and the request uses code 68.
	 */
	public void loginWithDefaults(String metaData) {
		this.userName = ((NeutronClient.appId == null) ? "" : NeutronClient.appId);
		this.password = ((NeutronClient.userName == null) ? ""
				: NeutronClient.userName);
		Session.customTag = (metaData == null) ? "-" : metaData;
		this.sendAuthRequest((byte) 68);
	}

	/**
	 * Sets the same fields as loginWithDefaults but builds its own request with code 70. That
	 * request omits the user name and password parameters and always sends fixed KEY_RANGE and
	 * KEY_CLIENT_INFO values in place of region and clientInfo.
	 */
	public void sendRegisterRequest(String metaData) {
		this.playerList = null;
		this.userName = ((NeutronClient.appId == null) ? "" : NeutronClient.appId);
		this.password = ((NeutronClient.userName == null) ? ""
				: NeutronClient.userName);
		Session.customTag = (metaData == null) ? "-" : metaData;
		String platform = System.getProperty("microedition.platform");
		NeutronClient.listener.onMessage("PlatformID: " + platform);
		TransportOperation operation = new TransportOperation(this.routerUrl,
				null, (byte) 70);
		operation.putParam(NeutronClient.KEY_APP_ID, this.appId);
		operation.putParam(NeutronClient.KEY_APP_VERSION, this.appVersion);
		operation.putParam(NeutronClient.KEY_SERIAL, this.serial);
		operation.putParam(NeutronClient.KEY_EVENT, this.sessionId);
		operation.putParam(NeutronClient.KEY_META_DATA, Session.customTag);
		operation.putParam(NeutronClient.KEY_CLIENT_VERSION, NeutronClient.CLIENT_VERSION);
		if (platform != null) {
			operation.putParam(NeutronClient.KEY_PLATFORM, platform);
		}
		operation.putParam(NeutronClient.KEY_RANGE, "040");
		operation.putParam(NeutronClient.KEY_CLIENT_INFO, "sID");
		if (this.version != null) {
			operation.putParam(NeutronClient.KEY_MIDLET_VERSION, this.version);
		}
		NeutronClient.pendingCommands.addElement(operation);
	}

	/**
	 * The text goes under KEY_FILTER and the recipients under KEY_ROOM_ID.
	 */
	public void sendMessage(String messageContent, String recipients) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 58);
		transportOperation.putParam(NeutronClient.KEY_FILTER, messageContent);
		transportOperation.putParam(NeutronClient.KEY_ROOM_ID, recipients);
		NeutronClient.pendingCommands.addElement(transportOperation);
	}

	/**
	 * The flag is boxed as a Byte under KEY_CLEAN_UP, the key that score requests fill with a
	 * Long.
	 */
	public void sendFlag(byte flagCode) {
		TransportOperation transportOperation = new TransportOperation(
				this.routerUrl, this.sharedSecret, (byte) 59);
		transportOperation
				.putParam(NeutronClient.KEY_CLEAN_UP, new Byte(flagCode));
		NeutronClient.pendingCommands.addElement(transportOperation);
	}
};
