/*
 * Starts the MIDlet once, builds the Session with this object as its listener, shows a Screen and
 * runs a thread that calls NeutronClient.tick and repaints about every 100 ms until destroyApp
 * clears running. Every Listener callback becomes one text line through add, which prints it and
 * also appends it to lines. The Screen paints the last eight of those lines under the five saved
 * high scores. The tests read and consume lines, so the exact text each callback writes is what
 * they match against.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.players.Listener;
import app.players.NeutronClient;
import app.players.Session;

/**
 * Starts the game: loads the fonts and the high scores, opens the online session, logs in the
 * player named in the app properties and drives the client with a tick thread.
 */
public class GameMIDlet extends MIDlet implements Listener, CommandListener, Runnable {
	/**
	 * Read by every paint for the high-score rows and written back by destroyApp.
	 */
	SaveData saveData;
	Session session;
	Screen screen;
	/** What the listener received, one line a callback. */
	Vector lines = new Vector();
	/**
	 * Set by destroyApp on the lifecycle thread and read by the tick loop; volatile makes the loop
	 * see the change on its next pass.
	 */
	volatile boolean running;

	protected void startApp() {
		// startApp runs again when the MIDlet resumes after a pause; returning here keeps one
		// session and one tick thread instead of making a second of each.
		if (session != null) return;
		BitmapFont.loadFontImages();
		saveData = new SaveData();
		session = new Session(this, getAppProperty("App-Id"), getAppProperty("MIDlet-Version"), this);
		String routerUrl = getAppProperty("Router-URL");
		// Without a Router-URL property the session keeps the router URL it was built with.
		if (routerUrl != null) session.setRouterUrl(routerUrl);
		screen = new Screen();
		screen.addCommand(new Command("Exit", Command.EXIT, 1));
		screen.setCommandListener(this);
		Display.getDisplay(this).setCurrent(screen);
		String name = getAppProperty("User-Name");
		// With no User-Name property there is no login at start; a missing User-Password reaches
		// the checks as null.
		if (name != null) logIn(name, getAppProperty("User-Password"));
		// Set before the thread starts, so the loop's first check already sees true.
		running = true;
		new Thread(this).start();
	}

	/** Logs in only a name and password that pass the session's checks. */
	void logIn(String name, String password) {
		// Each failed check only adds a line and sends nothing. The name check comes first, so a
		// bad name never reaches the password check.
		if (!session.isValidName(name)) add("Name check failed: " + name);
		else if (!session.isValidPassword(name, password)) add("Password check failed for " + name);
		else session.login(name, password, null);
	}

	public void run() {
		while (running) {
			// Interrupts during the sleep are swallowed, so only running ends the loop.
			NeutronClient.tick();
			screen.repaint();
			try { Thread.sleep(100); } catch (InterruptedException e) {}
		}
	}

	/**
	 * Nothing is stopped on pause, so the tick thread keeps running.
	 */
	protected void pauseApp() {}

	/**
	 * The loop ends after its current sleep at the latest. Saving runs on the calling thread,
	 * before commandAction calls notifyDestroyed.
	 */
	protected void destroyApp(boolean unconditional) {
		running = false;
		saveData.save();
	}

	/**
	 * Exit is the only command added, so any command ends the MIDlet.
	 */
	public void commandAction(Command c, Displayable d) {
		destroyApp(true);
		notifyDestroyed();
	}

	void add(String line) {
		lines.addElement(line);
		System.out.println(line);
	}

	/** Arrays element by element, anything else as it prints. */
	static String show(Object value) {
		// Builds "[a,b]" with bare commas, unlike Vector.toString's ", ": new int[] {1, 2} gives
		// "[1,2]", and an empty array gives "[]".
		StringBuffer text = new StringBuffer("[");
		int length = value instanceof String[] ? ((String[]) value).length
			: value instanceof int[] ? ((int[]) value).length
			: value instanceof byte[] ? ((byte[]) value).length : -1;
		// null and every type other than String[], int[] and byte[] fall through here, so a null
		// array prints as "null".
		if (length < 0) return String.valueOf(value);
		for (int i = 0; i < length; i++) {
			if (i > 0) text.append(',');
			if (value instanceof String[]) text.append(((String[]) value)[i]);
			else if (value instanceof int[]) text.append(((int[]) value)[i]);
			else text.append(((byte[]) value)[i]);
		}
		return text.append(']').toString();
	}

	/**
	 * Paints three layers: a black fill, five rows of name and score from y 20 in steps of 8, and
	 * the newest lines from y 70. It reads saveData.names and saveData.scores at indexes 0 to 4.
	 */
	class Screen extends Canvas {
		protected void paint(Graphics g) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			BitmapFont.drawCapsText(g, "High scores", getWidth() / 2, 4, BitmapFont.CENTER_ALIGN, 0, BitmapFont.pinkCapsImage);
			for (int i = 0; i < 5; i++) {
				BitmapFont.drawGameText(g, saveData.names[i] + " " + saveData.scores[i], 8, 20 + i * 8, BitmapFont.LEFT_ALIGN);
			}
			int size = lines.size();
			// Shows at most the last eight lines, oldest on top: with 10 lines, i runs from 2 to 9
			// and rows 0 to 7 land at y 70 to 126.
			for (int i = Math.max(0, size - 8); i < size; i++) {
				BitmapFont.drawGameText(g, (String) lines.elementAt(i), 2, 70 + (i - size + 8) * 8, BitmapFont.LEFT_ALIGN);
			}
		}
	}

	/**
	 * Each callback writes its name, then its arguments in order, separated by spaces. Tables
	 * print through Hashtable.toString in the table's own entry order, so tests look for parts
	 * with contains rather than matching whole lines.
	 */
	public void onEvent(int code, Hashtable parameters) { add("onEvent " + code + " " + parameters); }

	public void onValueResult(int code, int value) { add("onValueResult " + code + " " + value); }

	public void onLoginResult(int code, byte value) { add("onLoginResult " + code + " " + value); }

	public void onVoteResult(int code, byte status) { add("onVoteResult " + code + " " + status); }

	public void onExportResult(int code, String value) { add("onExportResult " + code + " " + value); }

	public void onDefaultResult(int code) { add("onDefaultResult " + code); }

	public void onListResult(int code, String[] values) { add("onListResult " + code + " " + show(values)); }

	public void onTextResult(int code, String text) { add("onTextResult " + code + " " + text); }

	public void onScoresResult(int code, String[] names, int[] values) { add("onScoresResult " + code + " " + show(names) + " " + show(values)); }

	public void onNameListResult(int code, String[] names) { add("onNameListResult " + code + " " + show(names)); }

	public void onCountResult(int code, int value) { add("onCountResult " + code + " " + value); }

	public void onDataResult(int code, byte[] data) { add("onDataResult " + code + " " + show(data)); }

	public void onGameJoined(int code, byte type, short number, String[] values) { add("onGameJoined " + code + " " + type + " " + number + " " + show(values)); }

	public void onMatchEnded(int code) { add("onMatchEnded " + code); }

	public void onOperationResult(int code) { add("onOperationResult " + code); }

	public void onErrorEvent(int code, String[] details) { add("onErrorEvent " + code + " " + show(details)); }

	public void onSendResult(int code) { add("onSendResult " + code); }

	public void onUnsubscribed(int code) { add("onUnsubscribed " + code); }

	public void onGameLeft(int code) { add("onGameLeft " + code); }

	public void onError(int code) { add("onError " + code); }

	public void onEntriesResult(int code, byte first, byte second, String[] names, byte[] data, String[] keys, String[] values, int[] numbers) {
		add("onEntriesResult " + code + " " + first + " " + second + " " + show(names) + " " + show(data) + " " + show(keys) + " " + show(values) + " " + show(numbers));
	}

	public void onEntryDetails(int code, String name, byte type, String first, String second, String[] values) {
		add("onEntryDetails " + code + " " + name + " " + type + " " + first + " " + second + " " + show(values));
	}

	public void onConnectionStatus(int code, int value) { add("onConnectionStatus " + code + " " + value); }

	public void onDisconnected(int code) { add("onDisconnected " + code); }

	public void onFlagResult(int code, boolean flag) { add("onFlagResult " + code + " " + flag); }

	public void onOperationResponse(int code, byte type, Hashtable parameters) { add("onOperationResponse " + code + " " + type + " " + parameters); }

	public void onGroupListResult(int code, String[] names) { add("onGroupListResult " + code + " " + show(names)); }

	public void onGameStateChanged(int code) { add("onGameStateChanged " + code); }

	public void onMatchResult(int code, String[] values) { add("onMatchResult " + code + " " + show(values)); }

	public void onMessage(String message) { add("onMessage " + message); }
}
