/*
 * A plain stand-in for the game service, which is not to be had here. It is not the real server:
 * it answers each request of the client's protocol (shared/protocol.md) with result 0 and the
 * values made from that request and from what earlier requests left, held in memory.
 * Run: java stubs/StandInServer.java PORT (binds 127.0.0.1). A path under /poll takes raw
 * requests and echoes their table; any other path is the router.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class StandInServer implements HttpHandler {
	static final byte RESULT = 0, SECRET = 3, TARGET = 4, NAME = 8, SCORE = 12, TEXT = 13, SESSION = 17,
		BYTES = 24, COUNT = 25, FLAG = 26, GROUPS = 33, RESULT_COUNT = 35, LIST_VALUES = 41, PARAMETERS = 42,
		ROOM_ID = 44, PLAYER_ID = 45, TIME = 53, ORDER = 54, SEQUENCE = 55, INDEX = 56, OFFSET = 57,
		STRINGS = 58, TOKEN = 60, NAMES = 63, MAX_PLAYERS = 11, LABEL = 73, DESCRIPTION = 74;

	static class Player {
		String name, actor, game;
		int skill;
		List<Hashtable<Object, Object>> events = new ArrayList<>();
	}

	Map<String, Player> bySecret = new HashMap<>(), byActor = new HashMap<>();
	Map<String, List<Player>> games = new HashMap<>();
	Map<String, Long> best = new HashMap<>();
	int counter;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Stand-in game service on http://127.0.0.1:" + server.getAddress().getPort() + "/router/");
	}

	/** Serves on 127.0.0.1; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new StandInServer());
		server.start();
		return server;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		in.readFully(new byte[16]); // header: stub, retry limit, 4, invocation id, 255
		int protocol = in.readUnsignedByte();
		Map<Object, Object> request = new HashMap<>();
		for (int i = in.readShort(); i > 0; i--) request.put(in.readByte(), read(in, (char) in.readByte()));
		Map<Object, Object> reply = exchange.getRequestURI().getPath().startsWith("/poll") ? request : answer(protocol, request);
		reply.put(RESULT, 0);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeBoolean(false);
		out.writeShort(reply.size());
		for (Map.Entry<Object, Object> entry : reply.entrySet()) {
			out.writeByte((Byte) entry.getKey());
			write(out, entry.getValue(), true);
		}
		exchange.sendResponseHeaders(200, body.size());
		exchange.getResponseBody().write(body.toByteArray());
		exchange.close();
	}

	Map<Object, Object> answer(int protocol, Map<Object, Object> q) throws IOException {
		Map<Object, Object> r = new HashMap<>();
		byte[] secret = (byte[]) q.get(SECRET);
		Player p = secret == null ? null : bySecret.get(new String(secret));
		switch (protocol) {
		case 47: case 62: case 68: case 70: {
			String session = (String) q.get(SESSION);
			r.put(SESSION, session == null || session.isEmpty() ? "session" + (++counter) : session);
			secret = ("secret" + (++counter)).getBytes();
			p = new Player();
			p.name = q.containsKey(ROOM_ID) ? (String) q.get(ROOM_ID) : "player" + counter;
			bySecret.put(new String(secret), p);
			r.put(SECRET, secret);
			break;
		}
		case 65:
		case 18: {
			String game = protocol == 65 ? "game" + (++counter) : (String) q.get(TARGET);
			if (!games.containsKey(game)) games.put(game, new ArrayList<Player>());
			tell(p, game, Byte.valueOf((byte) 101));
			p.game = game;
			p.actor = "actor" + (++counter);
			byActor.put(p.actor, p);
			games.get(game).add(p);
			r.put(NAME, game);
			r.put(TARGET, p.actor);
			r.put(NAMES, names(games.get(game)));
			r.put(INDEX, Byte.valueOf((byte) 0));
			r.put(TIME, Short.valueOf((short) 0));
			break;
		}
		case 38:
			r.put(FLAG, Boolean.valueOf(p.game != null && games.get(p.game).remove(p)));
			if (p.game != null) tell(p, p.game, Byte.valueOf((byte) 102));
			p.game = null;
			break;
		case 51: case 52: case 54: {
			Hashtable<Object, Object> event = new Hashtable<>();
			if (q.get(PARAMETERS) != null) event.putAll((Map<?, ?>) q.get(PARAMETERS));
			event.put("Code", q.get(TOKEN));
			for (Player other : games.get(protocol == 54 ? (String) q.get(ROOM_ID) : p.game)) {
				if (other != p || protocol == 52) other.events.add(event);
			}
			break;
		}
		case 22: {
			Player actor = byActor.get(q.get(TARGET));
			r.put((byte) 30, new Vector<Object>(actor == null ? new ArrayList<Object>() : actor.events));
			if (actor != null) actor.events.clear();
			break;
		}
		case 2: case 6: case 53: {
			long score = (Long) q.get(SCORE);
			if (!best.containsKey(p.name) || best.get(p.name) < score) best.put(p.name, score);
			List<String> ranking = ranking();
			if (protocol != 53) r.put(TEXT, String.valueOf(ranking.indexOf(p.name) + 1));
			else {
				int[] scores = new int[ranking.size()];
				for (int i = 0; i < scores.length; i++) scores[i] = best.get(ranking.get(i)).intValue();
				r.put(TEXT, ranking.toArray(new String[0]));
				r.put(NAMES, scores);
			}
			break;
		}
		case 5:
			r.put(BYTES, ((String) q.get(TEXT)).getBytes("UTF-8"));
			break;
		case 8: case 9: case 10: {
			List<String> ranking = ranking(), lines = new ArrayList<>();
			int count = (Integer) q.get(protocol == 8 ? RESULT_COUNT : COUNT);
			for (int i = 0; i < Math.min(count, ranking.size()); i++) {
				lines.add((i + 1) + ". " + ranking.get(i) + " (" + best.get(ranking.get(i)) + ")");
			}
			r.put(LIST_VALUES, lines.toArray(new String[0]));
			break;
		}
		case 11:
			r.put(RESULT_COUNT, Integer.valueOf(bySecret.size()));
			break;
		case 15:
			r.put(GROUPS, games.keySet().toArray(new String[0]));
			break;
		case 16:
			r.put(GROUPS, names(new ArrayList<>(bySecret.values())));
			break;
		case 20:
			bySecret.remove(new String(secret));
			break;
		case 36: case 37:
			p.skill = protocol == 36 ? (Integer) q.get(OFFSET) : 0;
			r.put(OFFSET, Integer.valueOf(p.skill));
			break;
		case 44: {
			List<Player> players = new ArrayList<>(bySecret.values());
			int[] skills = new int[players.size()];
			byte[] indexes = new byte[players.size()];
			String[] gameIds = new String[players.size()], actors = new String[players.size()];
			for (int i = 0; i < skills.length; i++) {
				skills[i] = players.get(i).skill;
				indexes[i] = (byte) i;
				gameIds[i] = String.valueOf(players.get(i).game);
				actors[i] = String.valueOf(players.get(i).actor);
			}
			r.put(ORDER, Byte.valueOf((byte) skills.length));
			r.put(SEQUENCE, Byte.valueOf((byte) 0));
			r.put(OFFSET, skills);
			r.put(MAX_PLAYERS, names(players));
			r.put(INDEX, indexes);
			r.put(LABEL, gameIds);
			r.put(DESCRIPTION, actors);
			break;
		}
		case 45: {
			String game = null;
			for (Player other : bySecret.values()) if (other.name.equals(q.get(ROOM_ID))) game = other.game;
			r.put(ROOM_ID, q.get(ROOM_ID));
			r.put(INDEX, q.get(INDEX));
			r.put(LABEL, String.valueOf(game));
			r.put(DESCRIPTION, p.name);
			r.put(NAMES, names(game == null ? new ArrayList<Player>() : games.get(game)));
			break;
		}
		case 58:
			r.put(STRINGS, ((String) q.get(ROOM_ID)).split(","));
			break;
		case 63:
			r.put(INDEX, Byte.valueOf((byte) (games.containsKey(q.get(ROOM_ID)) ? games.get(q.get(ROOM_ID)).size() : 0)));
			break;
		case 69:
			r.put(PLAYER_ID, q.containsKey(PLAYER_ID) ? q.get(PLAYER_ID) : p.name);
			break;
		}
		return r;
	}

	/** Queues a join or leave event for the game's other players. */
	void tell(Player p, String game, Byte code) {
		Hashtable<Object, Object> event = new Hashtable<>();
		event.put("Code", code);
		event.put("Username", p.name);
		for (Player other : games.get(game)) if (other != p) other.events.add(event);
	}

	static String[] names(List<Player> players) {
		String[] names = new String[players.size()];
		for (int i = 0; i < names.length; i++) names[i] = players.get(i).name;
		return names;
	}

	/** Player names by best score, best first. */
	List<String> ranking() {
		List<String> ranking = new ArrayList<>(best.keySet());
		ranking.sort((a, b) -> Long.compare(best.get(b), best.get(a)));
		return ranking;
	}

	static Object read(DataInputStream in, char tag) throws IOException {
		switch (tag) {
		case 's': return in.readUTF();
		case 'i': return in.readInt();
		case 'o': return in.readBoolean();
		case 'k': return in.readShort();
		case 'l': return in.readLong();
		case 'b': return in.readByte();
		case 'a': {
			String[] values = new String[in.readShort()];
			for (int i = 0; i < values.length; i++) values[i] = in.readUTF();
			return values;
		}
		case 'x': {
			byte[] values = new byte[in.readInt()];
			in.readFully(values);
			return values;
		}
		case 'n': {
			int[] values = new int[in.readInt()];
			for (int i = 0; i < values.length; i++) values[i] = in.readInt();
			return values;
		}
		case 'h': {
			Hashtable<Object, Object> table = new Hashtable<>();
			for (int i = in.readShort(); i > 0; i--) table.put(read(in, (char) in.readByte()), read(in, (char) in.readByte()));
			return table;
		}
		case 'v': {
			Vector<Object> values = new Vector<>();
			int size = in.readShort();
			char type = size > 0 ? (char) in.readByte() : 0;
			for (int i = 0; i < size; i++) values.add(read(in, type));
			return values;
		}
		}
		throw new IOException("unknown tag " + tag);
	}

	static void write(DataOutputStream out, Object value, boolean tagged) throws IOException {
		char tag = value instanceof String ? 's' : value instanceof String[] ? 'a' : value instanceof byte[] ? 'x'
			: value instanceof int[] ? 'n' : value instanceof Map ? 'h' : value instanceof List ? 'v'
			: value instanceof Boolean ? 'o' : value instanceof Byte ? 'b' : value instanceof Short ? 'k'
			: value instanceof Integer ? 'i' : 'l';
		if (tagged) out.writeByte(tag);
		switch (tag) {
		case 's': out.writeUTF((String) value); break;
		case 'o': out.writeBoolean((Boolean) value); break;
		case 'b': out.writeByte((Byte) value); break;
		case 'k': out.writeShort((Short) value); break;
		case 'i': out.writeInt((Integer) value); break;
		case 'l': out.writeLong((Long) value); break;
		case 'a':
			out.writeShort(((String[]) value).length);
			for (String s : (String[]) value) out.writeUTF(s);
			break;
		case 'x':
			out.writeInt(((byte[]) value).length);
			out.write((byte[]) value);
			break;
		case 'n':
			out.writeInt(((int[]) value).length);
			for (int i : (int[]) value) out.writeInt(i);
			break;
		case 'h':
			out.writeShort(((Map<?, ?>) value).size());
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				write(out, entry.getKey(), true);
				write(out, entry.getValue(), true);
			}
			break;
		case 'v':
			out.writeShort(((List<?>) value).size());
			for (int i = 0; i < ((List<?>) value).size(); i++) write(out, ((List<?>) value).get(i), i == 0);
			break;
		}
	}
}
