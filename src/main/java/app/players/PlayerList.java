/*
 * Holds the state of the game this client joined. It is built from the join reply and then kept
 * current as join and leave events pass through handleEvent, with names in arrival order.
 */
package app.players;

import java.util.Hashtable;
import java.util.Vector;

/** The joined game: its id, this player's actor key and the names of its players. */
public class PlayerList {

	/** Count of results at which a send command is queued again. */
	static final Integer requeueThreshold = new Integer(10);

	public String gameId;

	public int state;

	/** Names of the players in the game, kept current by join and leave events. */
	public Vector names = new Vector();

	private String actorKey;

	/** Built from a successful join reply. */
	public PlayerList(TransportOperation op, Session peer) {
		this.gameId = (String) op.getResult(NeutronClient.KEY_NAME);
		this.actorKey = (String) op.getResult(NeutronClient.KEY_TARGET);
		// A reply without a player array leaves names empty; the actor key may stay null, which
		// getActorKey turns into "".
		String[] players = (String[]) op.getResult(NeutronClient.KEY_ARRAY_INT2);
		for (int i = 0; players != null && i < players.length; i++) {
			this.names.addElement(players[i]);
		}
	}

	/** The key under which polls ask for this player's events. */
	String getActorKey() {
		return this.actorKey == null ? "" : this.actorKey;
	}

	/**
	 * Codes other than joined and left are ignored. removeElement drops only the first equal name
	 * and does nothing when the name is absent, while a repeated join adds the name twice.
	 */
	void handleEvent(int code, Hashtable event) {
		if (code == Listener.EVENT_JOINED) {
			this.names.addElement(event.get(Listener.PARAM_USERNAME));
		} else if (code == Listener.EVENT_LEFT) {
			this.names.removeElement(event.get(Listener.PARAM_USERNAME));
		}
	}
}
