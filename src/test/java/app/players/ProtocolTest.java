/*
 * Unit tests inside the client's package. They cover the bytes encodeRequest writes for each value
 * type, the serialize and deserialize round trip, and PlayerList's handling of join and leave
 * events. They also check the order in which TransportSender runs a command queued while another
 * is running.
 */
package app.players;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class ProtocolTest {

	static Vector vector(Object... values) {
		return new Vector(Arrays.asList(values));
	}

	@Test
	public void encodeRequestWritesHeaderProtocolAndOneTaggedEntry() throws Exception {
		Hashtable table = new Hashtable();
		table.put(Byte.valueOf((byte) 1), "a");
		Object[] values = {"ab", new String[] {"a"}, new byte[] {7}, new int[] {7}, table, vector(1, 2),
			Boolean.TRUE, Byte.valueOf((byte) 7), Short.valueOf((short) 7), 7, 7L};
		// Integers and longs are big-endian. A vector writes its element tag once, before the
		// first element, and a table tags both key and value.
		String[] tails = {"s 0 2 a b", "a 0 1 0 1 a", "x 0 0 0 1 7", "n 0 0 0 1 0 0 0 7", "h 0 1 b 1 s 0 1 a",
			"v 0 2 i 0 0 0 1 0 0 0 2", "o 1", "b 7", "k 0 7", "i 0 0 0 7", "l 0 0 0 0 0 0 0 7"};
		// Fixing the response time and invocation id makes the header the same for every value.
		// 772 = 3 * 256 + 4 shows up as the bytes 3, 4 at indexes 13 and 14.
		NeutronClient.responseTimeMs = 258;
		for (int i = 0; i < values.length; i++) {
			TransportOperation op = new TransportOperation("http://127.0.0.1/", null, (byte) 65);
			op.invocationId = 772;
			op.putParam(Byte.valueOf((byte) 9), values[i]);
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			// After the header come the protocol 65, the entry count 0 1 and the key 9; only the
			// tail differs per value.
			expected.write(new byte[] {69, 71, 78, 1, 3, 1, 3, 0, 0, 6, 1, 2, 4, 3, 4, -1, 65, 0, 1, 9});
			// A tail part starting with a digit is one byte of that value, and anything else is
			// written as its first character. So "s 0 2 a b" means tag s, length 2 in two bytes,
			// then a and b.
			for (String part : tails[i].split(" ")) expected.write(Character.isDigit(part.charAt(0)) ? Integer.parseInt(part) : part.charAt(0));
			assertArrayEquals(tails[i], expected.toByteArray(), op.encodeRequest());
		}
	}

	@Test
	public void deserializeReturnsWhatSerializeWrote() throws Exception {
		Hashtable inner = new Hashtable();
		inner.put("k", 1L);
		Hashtable table = new Hashtable();
		Object[] values = {"s", new String[] {"a", "b"}, new byte[] {1, 2}, new int[] {3, 4}, inner, vector("x", "y"),
			Boolean.TRUE, Byte.valueOf((byte) 5), Short.valueOf((short) 6), 7, 8L};
		for (int i = 0; i < values.length; i++) table.put("key" + i, values[i]);
		// Every supported value type must come back equal after one pass through serialize and
		// deserialize; arrays are compared element by element.
		Hashtable result = NeutronClient.deserialize(NeutronClient.serialize(table));
		assertEquals(values.length, result.size());
		for (int i = 0; i < values.length; i++) {
			Object value = result.get("key" + i);
			if (values[i] instanceof Object[]) assertArrayEquals((Object[]) values[i], (Object[]) value);
			else if (values[i] instanceof byte[]) assertArrayEquals((byte[]) values[i], (byte[]) value);
			else if (values[i] instanceof int[]) assertArrayEquals((int[]) values[i], (int[]) value);
			else assertEquals(values[i], value);
		}
		// A null body deserializes to null, and so must the short body after it.
		assertNull(NeutronClient.deserialize(null));
		assertNull(NeutronClient.deserialize(new byte[] {0, 0, 1, 5, 'i', 0, 0, 0, 1}));
	}

	@Test
	public void playerListAddsJoinedAndRemovesLeftPlayers() {
		TransportOperation reply = new TransportOperation(null, null, (byte) 65);
		// The reply is filled by hand with no network, so only the player array is set and the
		// actor key stays null.
		reply.responseValues.put(NeutronClient.KEY_ARRAY_INT2, new String[] {"ann", "ben"});
		PlayerList players = new PlayerList(reply, null);
		assertEquals("", players.getActorKey());
		Hashtable event = new Hashtable();
		event.put(Listener.PARAM_USERNAME, "cy");
		players.handleEvent(Listener.EVENT_JOINED, event);
		// A code other than joined or left must change nothing.
		players.handleEvent(Listener.EVENT_MESSAGE, event);
		event.put(Listener.PARAM_USERNAME, "ann");
		players.handleEvent(Listener.EVENT_LEFT, event);
		assertEquals(vector("ben", "cy"), players.names);
	}

	@Test
	public void aCommandEnqueuedWhileAnotherRunsIsSentNext() throws Exception {
		Vector ran = new Vector();
		TransportSender sender = new TransportSender(null);
		// The first command enqueues the second from inside its own execute, while the sender is
		// busy with it. The second must still run, exactly once, within about a second.
		TransportOperation second = new TransportOperation(null, null, (byte) 2) {
			public int execute() { ran.addElement("second"); return 42; }
		};
		sender.enqueue(new TransportOperation(null, null, (byte) 1) {
			public int execute() { sender.enqueue(second); return 42; }
		});
		for (int i = 0; i < 20 && ran.isEmpty(); i++) Thread.sleep(50);
		sender.stop();
		Thread.sleep(100);
		assertEquals(vector("second"), ran);
	}
}
