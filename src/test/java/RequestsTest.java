/*
 * Checks that each Session request reaches its Listener callback with what StandInServer computes.
 * It also checks how the transport behaves on HTTP errors, silent servers, resends and resets.
 * Some tests point the router at a responder of their own or at a socket that never answers.
 * StandInServer keeps its players, games and best scores for the whole JVM, so several assertions
 * allow entries left by other tests.
 */
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.players.NeutronClient;
import app.players.Session;
import app.players.TransportOperation;
import app.players.TransportSender;

public class RequestsTest extends Emulator {

	@Test
	public void scoresComeBackBestFirst() throws Exception {
		Session session = login("carol").session;
		// Each setScore2 and setShadow2 reply carries carol's rank as text; 1 means no stored best
		// score beats hers.
		session.setScore2(900000, (byte) 0, new String[0], "");
		assertEquals("onTextResult 0 1", take("onTextResult"));
		session.setShadow2(950000, new byte[] {1}, (byte) 0, new String[0], "");
		assertEquals("onTextResult 0 1", take("onTextResult"));
		// dan is logged in straight at the server and given a best of 1000 through request 2, with
		// the score as a long under key 12.
		call(get(call(null, 47, 44, "dan"), 3), 2, 12, 1000L);
		session.setScoreWithOwners(new String[0], 10, (byte) 0, new String[0], "");
		String scores = take("onScoresResult");
		// The ranking is best first, so carol at 950000 leads dan at 1000; the trailing ".*"
		// admits players stored by other tests.
		assertTrue(scores, scores.matches("onScoresResult 0 \\[carol,dan.*\\] \\[950000,1000.*\\]"));
	}

	@Test
	public void lobbyAndListRequestsAnswerFromTheStoredPlayersAndGames() throws Exception {
		Session session = login("dave").session;
		session.setScore2(5, (byte) 0, new String[0], "");
		session.createGame(null, 4, 0, "rules");
		take("onGameJoined 0 0 0 [dave]");
		String gameId = session.getPlayerList().gameId;
		session.joinLobby("all");
		// substring(16) skips the 16 characters of "onCountResult 0 ".
		assertTrue(Integer.parseInt(take("onCountResult 0 ").substring(16)) > 0);
		session.updateGameProperties(1, 0, "", "", "");
		session.updateGameProperties(1, 0, "", "", 1);
		session.updateActorProperties("x", 1, 0, "", "", "");
		session.updateActorProperties("x", 1, 0, "", "", 1);
		session.updateOwnedProperties("x", 1, 0, "", "", "");
		session.updateOwnedProperties("x", 1, 0, "", "", 1);
		// Each of the six update calls must come back as a one-line ranking of the form "1. name
		// (best)".
		for (int i = 0; i < 6; i++) assertTrue(take("onListResult").matches("onListResult 0 \\[1\\. \\w+ \\(\\d+\\)\\]"));
		session.sendRoomInfo(null);
		assertTrue(take("onGroupListResult 0").contains(gameId));
		session.sendUserInfo(null);
		assertTrue(take("onGroupListResult 0").contains("dave"));
		session.sendGetPlayers();
		String players = take("onEntriesResult 0");
		assertTrue(players, players.contains("dave") && players.contains(gameId));
		session.sendFriendRequest("dave", Byte.valueOf((byte) 3));
		// The details echo dave's name and the 3, then his game id, the requester's name and the
		// names in that game.
		assertEquals("onEntryDetails 0 dave 3 " + gameId + " dave [dave]", take("onEntryDetails"));
	}

	@Test
	public void playerRequestsReachTheirCallbacks() throws Exception {
		Session session = login("erin").session;
		session.createGame(null, 4, 0, "rules");
		take("onGameJoined 0");
		session.sendSkill(7);
		session.sendReset();
		session.sendStatusUpdate(session.getPlayerList().gameId, "x");
		session.sendMessage("hi", "ann,ben");
		session.sendFlag((byte) 1);
		session.sendFilterList(new String[] {"a"});
		session.sendCustomRequest("q");
		session.sendCustomRequest(null);
		session.sendPing();
		session.sendLogMessage("hey");
		session.leaveGame();
		session.requestActorInfo("x");
		String expected = "onValueResult 0 7, onValueResult 0 0, onVoteResult 0 1, onMatchResult 0 [ann,ben], onMatchEnded 0, "
			+ "onUnsubscribed 0, onExportResult 0 q, onExportResult 0 erin, onDefaultResult 0, onDataResult 0 [104,101,121], "
			+ "onFlagResult 0 true, onGameLeft 0";
		// take finds lines by callback name, so arrival order matters only between lines of the
		// same callback: the two onExportResult lines must come in the order shown.
		for (String line : expected.split(", ")) assertEquals(line, take(line.substring(0, line.indexOf(' '))));
		// leaveGame leaves the session with no player list.
		assertNull(session.getPlayerList());
		session.sendGetGames();
		// After sendGetGames the client is expected to report a disconnection and drop its shared
		// secret.
		take("onDisconnected 0");
		assertNull(session.getSharedSecret());
	}

	/** Starts and logs in a player whose client sends no polls. */
	static Session loginWithoutPolls(String name) throws Exception {
		GameMIDlet game = start();
		// retryEnabled goes off before the login. The poll URL then points at /poll, where
		// StandInServer echoes each request table back instead of answering it.
		NeutronClient.retryEnabled = false;
		game.logIn(name, "secret");
		take("onLoginResult 0 0");
		game.session.setPollUrl(base + "poll/");
		return game.session;
	}

	@Test
	public void rawRequestsEchoAndAppendedBytesGoWithTheNextCommandOnly() throws Exception {
		Session session = loginWithoutPolls("fay");
		Hashtable table = new Hashtable();
		table.put(Byte.valueOf((byte) 70), "v");
		// The appended bytes travel with the first raw request only. Its echo shows key 61 holding
		// a byte array ("[B" is how Java prints one), and the second echo has no key 61.
		session.appendBytes((byte) 1, (byte) 2, (byte) 3);
		session.sendRawRequest((byte) 9, table);
		session.sendRawRequest((byte) 9, table);
		String first = take("onOperationResponse 0 9 "), second = take("onOperationResponse 0 9 ");
		assertTrue(first, first.contains("70=v") && first.contains("61=[B"));
		assertTrue(second, second.contains("70=v") && !second.contains("61="));
	}

	/**
	 * Every body received by any responder in this class, in arrival order; tests clear it before
	 * counting.
	 */
	static Vector<byte[]> requests = new Vector<>();

	/** A loopback responder of the test's own: each request gets the next status and body. */
	static String responder(Object... statusAndBody) throws Exception {
		Vector<Object> answers = new Vector<>(Arrays.asList(statusAndBody));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestBody().readAllBytes());
			byte[] body = (byte[]) answers.get(1);
			exchange.sendResponseHeaders((Integer) answers.remove(0), body.length);
			exchange.getResponseBody().write((byte[]) answers.remove(0));
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void httpErrorsErrorFlagAndResult129() throws Exception {
		Session session = start().session;
		byte[] ok = {0, 0, 1, 0, 'i', 0, 0, 0, 0};
		// Five answers, one per request: 503, 500, a body with its first byte set, a 200 body
		// ending in 129, and a plain success with result 0.
		session.setRouterUrl(responder(503, ok, 500, ok, 200, new byte[] {1, 0, 3, 'b', 'a', 'd'},
			200, new byte[] {0, 0, 1, 0, 'i', 0, 0, 0, (byte) 129}, 200, ok));
		session.sendPing();
		// A 503 reports its status both as the connection status and as the result.
		take("onConnectionStatus 503 0");
		take("onDefaultResult 503");
		session.sendPing();
		take("onMessage GPOp Error: 42 Http: 500");
		NeutronClient.reset(true);
		// After the reset, the ping that meets the body with its first byte set ends with result
		// 41.
		session.sendPing();
		take("onDefaultResult 41");
		requests.clear();
		// This ping must be sent twice, the 129 reply bringing the second send, and only one
		// onDefaultResult 0 may follow. The two recorded bodies must match from byte 15 on, while
		// bytes 13 and 14, which hold the invocation id, differ.
		session.sendPing();
		take("onDefaultResult 0");
		assertFalse(midlet.lines.toString(), midlet.lines.toString().contains("onDefaultResult"));
		byte[] sent = requests.get(0), again = requests.get(1);
		assertArrayEquals(Arrays.copyOfRange(sent, 15, sent.length), Arrays.copyOfRange(again, 15, again.length));
		assertNotEquals(sent[13] * 256 + sent[14], again[13] * 256 + again[14]);
	}

	@Test
	public void anOperationThatSendsNoBodyTakesItsResultFromTheStatus() throws Exception {
		start();
		// Op type 3 with no secret: a 404 makes execute return 42 and send an onMessage, and the
		// following 200 makes it return 0.
		TransportOperation insert = new TransportOperation(responder(404, new byte[] {0}, 200, new byte[] {0}), null, (byte) 9);
		insert.setOpType((byte) 3);
		assertEquals(42, insert.execute());
		take("onMessage 404 page: ");
		assertEquals(0, insert.execute());
	}

	@Test
	public void aCommandWithNoAnswerIsSentAgainThenReportedUntilTheQueueIsCleared() throws Exception {
		// The socket takes connections into its backlog but never answers, so every send waits
		// until the client's timeout.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Session session = null;
			for (String status : new String[] {"202", "200"}) {
				// Runs once with a logged-out session, whose third report carries 202, and once
				// with a logged-in one, whose third report carries 200.
				session = status.equals("202") ? start().session : loginWithoutPolls("gus");
				session.setRouterUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
				session.sendPing();
				for (String line : new String[] {"0 1", "0 2", status + " 3"}) {
					while (!NeutronClient.isBusy()) Thread.sleep(20);
					Thread.sleep(50);
					// Moving startTimeMs back 21 s makes the running send look expired at once, so
					// each of the three tries is reported without a real wait.
					NeutronClient.startTimeMs -= 21000;
					take("onConnectionStatus " + line);
				}
			}
			session.setRouterUrl(base + "router/");
			session.sendPing();
			// clearQueue(true) must drop the first ping, so exactly one onDefaultResult 0 arrives.
			session.clearQueue(true);
			session.sendPing();
			take("onDefaultResult 0");
			Thread.sleep(300);
			assertFalse(midlet.lines.toString(), midlet.lines.toString().contains("onDefaultResult"));
		}
		// Two sessions times three tries give the six error messages.
		for (int i = 0; i < 6; i++) take("onMessage GPOp Error: 42 Http: 0"); // each try was a send of its own
		Thread.sleep(200);
	}

	@Test
	public void resetAndFlushStopTheSenderAndDropWhatTheySay() throws Exception {
		// With communicating off, what the echoed table carries under key 30 is held: two events
		// with Code 9.
		Session session = loginWithoutPolls("hal");
		session.setCommunicating(false);
		Hashtable response = new Hashtable(), table = new Hashtable();
		response.put("Code", Byte.valueOf((byte) 9));
		table.put(Byte.valueOf((byte) 30), new Vector(Arrays.asList(response, response)));
		session.sendRawRequest((byte) 1, table);
		take("onOperationResponse 0 1");
		// reset(false) must stop one sender thread and clear the shared secret but keep the held
		// responses, and reset(true) drops them. After flushConnection the count stays one lower,
		// and a ping still succeeds.
		int running = TransportSender.runningCount;
		NeutronClient.reset(false);
		Thread.sleep(200);
		assertEquals(running - 1, TransportSender.runningCount);
		assertNull(session.getSharedSecret());
		assertTrue(NeutronClient.dispatchNextResponse());
		take("onEvent 9");
		NeutronClient.reset(true);
		assertFalse(NeutronClient.dispatchNextResponse());
		session.sendPing();
		take("onDefaultResult 0");
		NeutronClient.flushConnection();
		Thread.sleep(200);
		assertEquals(running - 1, TransportSender.runningCount);
		session.sendPing();
		take("onDefaultResult 0");
	}
}
