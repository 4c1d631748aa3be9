/*
 * Drives Session end to end through the running MIDlet and StandInServer. It covers session id
 * storage, the login forms, game creation and joining, events that reach the client by poll, and
 * held responses handed out one at a time. Other players are made with Emulator.call, and every
 * result is read back from the MIDlet's callback lines.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.players.NeutronClient;
import app.players.Session;

public class OnlineTest extends Emulator {

	/**
	 * Reads record 1 of the client's store as text; the test expects the session id there.
	 */
	static String storedSessionId() throws Exception {
		RecordStore store = RecordStore.openRecordStore("Neutron.Client.Lib", false);
		String id = new String(store.getRecord(1));
		store.closeRecordStore();
		return id;
	}

	@Test
	public void loginKeepsTheSessionIdAndTheNextSessionSendsItAgain() throws Exception {
		GameMIDlet game = login("bob");
		String id = storedSessionId();
		// StandInServer names a new session "session" plus its counter when the login carries no
		// id.
		assertTrue(id.startsWith("session"));
		assertNotNull(game.session.getSharedSecret());
		// The new Session must find the stored id before any login. The server returns a session
		// id it receives unchanged, so getting the same id after this login shows that the client
		// sent it.
		Session next = new Session(game, "game", "1.0", game);
		assertTrue(next.hasSessionId());
		next.setRouterUrl(base + "router/");
		next.login("bob", "secret", null);
		take("onLoginResult 0 0");
		assertEquals(id, storedSessionId());
	}

	@Test
	public void registerAndTheOtherLoginFormsLogIn() throws Exception {
		Session session = start().session;
		session.sendRegisterRequest(null);
		take("onLoginResult 0 0");
		session.loginWithoutReset("bob", "secret", null);
		// loginWithoutReset is expected to report 1 where the other forms report 0.
		take("onLoginResult 0 1");
		session.loginWithDefaults(null);
		take("onLoginResult 0 0");
		assertNotNull(session.getSharedSecret());
	}

	@Test
	public void createFormsAndJoinByIdReportThePlayers() throws Exception {
		Session session = login("bob").session;
		session.createGame(new String[] {"eve"}, 4, 0, "rules");
		assertEquals("onGameJoined 0 0 0 [bob]", take("onGameJoined"));
		assertEquals("[bob]", session.getPlayerList().names.toString());
		session.createRandomGame(4, 0, "rules");
		take("onGameJoined 0 0 0 [bob]");
		session.createSkilledGame(4, 0, "rules", 1);
		take("onGameJoined 0 0 0 [bob]");
		session.createPrivateGame(4, 0, "rules");
		take("onGameJoined 0 0 0 [bob]");

		// In StandInServer a login names the player from key 44 and returns the secret under key
		// 3. With that secret, call 65 creates a game and returns its id under key 8.
		Object alice = get(call(null, 47, 44, "alice"), 3);
		String gameId = (String) get(call(alice, 65), 8);
		// Joins bob into alice's game; the server lists players in join order, so alice comes
		// first.
		session.sendUserUpdate(gameId);
		assertEquals("onGameJoined 0 0 0 [alice,bob]", take("onGameJoined"));
		assertEquals(gameId, session.getPlayerList().gameId);
		// Vector.toString separates with ", ", unlike the "[alice,bob]" that show writes.
		assertEquals("[alice, bob]", session.getPlayerList().names.toString());
	}

	/** Bob logs in through the game and creates a game; alice logs in straight at the stand-in. */
	static Object bobsGameWithAliceLoggedIn() throws Exception {
		login("bob").session.createGame(null, 4, 0, "rules");
		take("onGameJoined 0");
		return get(call(null, 47, 44, "alice"), 3);
	}

	@Test
	public void joinAndLeaveOfAnotherPlayerArriveByPoll() throws Exception {
		Object alice = bobsGameWithAliceLoggedIn();
		Session session = midlet.session;
		// Joining with the game id under key 4 makes the server queue event 101 with alice's name
		// for bob. It reaches the client through a poll, and PlayerList adds her.
		call(alice, 18, 4, session.getPlayerList().gameId);
		assertTrue(take("onEvent 101").contains("Username=alice"));
		assertEquals("[bob, alice]", session.getPlayerList().names.toString());
		// Leaving queues event 102 for the players who remain, and PlayerList removes alice.
		call(alice, 38);
		assertTrue(take("onEvent 102").contains("Username=alice"));
		assertEquals("[bob]", session.getPlayerList().names.toString());
	}

	@Test
	public void eventsReachTheOtherPlayerAndTheLocalCopyTheSender() throws Exception {
		Object alice = bobsGameWithAliceLoggedIn();
		Session session = midlet.session;
		String gameId = session.getPlayerList().gameId;
		String aliceKey = (String) get(call(alice, 18, 4, gameId), 4);
		Hashtable parameters = new Hashtable();
		parameters.put("move", Integer.valueOf(7));
		// Only the second call, whose fifth argument is true, may come back as a local onEvent;
		// the last assertion checks that event 5 never does.
		session.raiseEvent((byte) 5, parameters, 0, (byte) 0, false, (byte) 0);
		session.raiseEvent((byte) 6, parameters, 0, (byte) 0, true, (byte) 0);
		session.sendEvent(gameId, (byte) 8, (byte) 0, parameters, 0, (byte) 0);
		take("onOperationResult 0");
		take("onOperationResult 0");
		take("onOperationResult 0");
		assertTrue(take("onEvent 6").contains("move=7"));
		// The actor key from alice's join reply fetches her queued events under key 30 and empties
		// that queue. All three events must be there in order, each with move 7.
		Vector events = (Vector) get(call(alice, 22, 4, aliceKey), 30);
		assertEquals(3, events.size());
		for (int i = 0; i < 3; i++) {
			Hashtable event = (Hashtable) events.get(i);
			assertEquals(new Byte[] {5, 6, 8}[i], event.get("Code"));
			assertEquals(7, event.get("move"));
		}
		assertTrue(midlet.lines.toString(), midlet.lines.toString().indexOf("onEvent 5") < 0);
	}

	@Test
	public void heldResponsesAreDispatchedOneAtATime() throws Exception {
		Object alice = bobsGameWithAliceLoggedIn();
		Session session = midlet.session;
		// With communicating off, responses are held until dispatchNextResponse hands them out.
		// Here the join event and event 9 both wait, and after a second nothing has reached the
		// listener.
		session.setCommunicating(false);
		call(alice, 18, 4, session.getPlayerList().gameId);
		call(alice, 51, 60, Byte.valueOf((byte) 9));
		Thread.sleep(1000);
		assertTrue(midlet.lines.toString(), midlet.lines.toString().indexOf("onEvent") < 0);
		// The test expects true while another held response follows, and false when the last one
		// is handed out.
		assertTrue(NeutronClient.dispatchNextResponse());
		take("onEvent 101");
		assertFalse(NeutronClient.dispatchNextResponse());
		take("onEvent 9");
	}
}
