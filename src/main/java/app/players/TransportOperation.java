/*
 * Sends one request to an HTTP server and turns the reply into a table of results, using one
 * tagged binary format for both directions. execute opens the connection from url and, for query
 * and reset opcodes, posts the body that encodeRequest builds from requestParams. readTable parses
 * the reply into responseValues, and an error reported by the server becomes errorMessage. The
 * write and read helpers recurse through writeValue and readTyped and share the out and reader
 * fields, so an instance must not encode or decode two streams at once. The static stepCount and
 * activeCount counters, and the TransportSender counters, are shared by every instance.
 */
package app.players;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

/** The heart of the network transport. Tries to deliver data to the server.
    Performance measurements and protocol specific data (opcodes etc)
    are handled here.
    */
public class TransportOperation {

	private final String tag = "{Footprint.Transport.Operation}";

	/**
	 * Zero by default, which is OP_QUERY, so a new operation posts a body and reads a reply.
	 * execute sends a body only for OP_QUERY and OP_RESET, and parses a reply only for those two.
	 */
	byte opCode;

    static final byte OP_QUERY = 0;
    static final byte OP_UPDATE = 1;
    static final byte OP_DELETE = 2;
    static final byte OP_INSERT = 3;
    static final byte OP_SPECIAL = 4;
    static final byte OP_COUNT = 5;
    static final byte OP_RESET = 6;

    final static boolean DEBUG = false;
    private boolean readResponse = true;

	protected String url = null;
	private String errorMessage = null;

	Hashtable requestParams = new Hashtable();
	Hashtable responseValues = new Hashtable();

	int resultCode;

	/** opcode written into the request */
	byte protocol;

	/** sequence number of this operation */
	short invocationId;

	/** hint shown in error logs */
	String hint;

	/**
	 * Each instance takes the next sequence number from the shared counter. The shared secret is
	 * stored under KEY_SHARED_SECRET only when it is non-null.
	 */
	public TransportOperation(String url, byte[] sharedSecret, byte protocol) {
		this.url = url;
		this.protocol = protocol;

		// Post-increment: this operation gets the counter's current value and the next one gets
		// one more. The id goes into the header of regular requests.
		this.invocationId = NeutronClient.commandSeq++;
		if (sharedSecret != null) this.putParam(NeutronClient.KEY_SHARED_SECRET, sharedSecret);
	}

	public void setUrl(String s) { url = s; }

	/** the request is not sent again and no response is read */
	public void markSent() {
		// OP_UPDATE sends no body in execute. With readResponse false, an HTTP 200 returns 0 at
		// once without parsing anything.
		opCode = OP_UPDATE;
		readResponse = false;
	}

	public void setOpType(byte type) { opCode = type; }

	public void setReadResponse(boolean ack) { readResponse = ack; }

	public void setProtocol(byte proto) { protocol = proto; }
	public byte getProtocol() { return protocol; }

	public void putParam(Byte id, Object value) { requestParams.put(id, value); }

	public Hashtable getParams() { return requestParams; }

	/** result table is filled in by the response stream */
	public Object getResult(Byte id) { return responseValues.get(id); }

	public Hashtable getResults() { return responseValues; }

	/**
	 * Returns the operation to a fresh query state so it can be executed again. invocationId, url
	 * and hint are kept.
	 */
	public void reset() {
		protocol = 100;
		requestParams.clear();
		responseValues.clear(); // will be filled from response data
		errorMessage = null;
		opCode = OP_QUERY;
		readResponse = true;
	}

	public int execute() {
		resultCode = 0;
		// A missing url fails with 40 before any connection is opened or any counter changes.
		if (this.url == null) { resultCode = 40; return resultCode; }

		// activeCount is decremented in the finally block. stepCount restarts here, so its value
		// after a failure shows how far the call got.
		activeCount++; stepCount = 0;

		HttpConnection conn = null;
        byte[] input = null;
        int responseCode = 0;

        OutputStream out = null;
        InputStream is = null;
        try {

		    conn = (HttpConnection) Connector.open(url);
		    stepCount++;

			// Other opcodes skip the body and only fetch the response code.
			switch (opCode) {
				case OP_RESET:
				case OP_QUERY: // these send a request body
					input = encodeRequest();
					stepCount++;

					conn.setRequestMethod(HttpConnection.POST);

					conn.setRequestProperty("Content-Length", Integer.toString(input.length));
					if (NeutronClient.autoReconnect) conn.setRequestProperty("Connection", "Keep-Alive");

					stepCount++;
					out = conn.openOutputStream();
					stepCount++;
					out.write(input);

					TransportSender.sendStart = System.currentTimeMillis();
					TransportSender.sentCount += input.length;
					stepCount++;
			}

			responseCode = conn.getResponseCode();
			NeutronClient.responseTimeMs = (short) (System.currentTimeMillis() - TransportSender.sendStart);
			stepCount++;

			if (responseCode == HttpConnection.HTTP_OK) {
				// Returning inside try still runs finally, but it skips the errorMessage check,
				// the logging and the server-result lookup below, so the result stays 0.
				if (!readResponse) { resultCode = 0; return resultCode; }
				stepCount++;
				int len = (int) ((ContentConnection) conn).getLength();
				TransportSender.sentCount += len;
				is = conn.openInputStream();
				switch (opCode) {
					case TransportOperation.OP_RESET:
					case TransportOperation.OP_QUERY:
						readTable(is, responseValues, true);
						break;
					default:
						// Other opcodes read no reply, so like an unread reply they count as 0.
						return resultCode;
				}
				stepCount++;

			} else {
				// input is null when no body was sent, so the message then carries nothing after
				// its prefix.
				if (responseCode == HttpConnection.HTTP_NOT_FOUND) {
					NeutronClient.listener.onMessage("404 page: "+(input == null ? "" : new String(input)));
				}
				// 503 returns straight away, so it is not logged below.
				if (responseCode == HttpConnection.HTTP_UNAVAILABLE) { resultCode = Listener.ERROR_SERVER; return resultCode; }

				resultCode = 42;
			}

		} catch (SecurityException se) {
			// OP_INSERT failures map to 404 for both exception kinds. Other opcodes get 203 for a
			// permission refusal and 42 for an I/O failure; TransportSender treats 42 as a network
			// failure and does not pass the command on.
			if (opCode == TransportOperation.OP_INSERT)	resultCode = 404;
 			else resultCode = 203;

		} catch(java.io.IOException ioe) {
			if (opCode == TransportOperation.OP_INSERT)	resultCode = 404;
 			else resultCode = 42;

		} finally {
			stepCount++;
			// Streams close before the connection. Close failures are ignored, so cleanup never
			// changes the result.
			try {
				if (is != null) is.close();
				if (out != null) out.close();
			} catch (IOException i) {}

			try {
				if (conn != null) conn.close();
				conn = null;
				activeCount--;
			} catch (IOException ee) {}
		}
		// readTable sets errorMessage when the reply's leading flag is true, so a server-side
		// error overrides a 0 from the HTTP layer.
		if (errorMessage != null) resultCode = 41;

		if (resultCode != 0) {
			NeutronClient.listener.onMessage("GPOp Error: "+resultCode+" Http: "+responseCode+
				" OPc: "+protocol+" Invoc: "+invocationId+"/"+NeutronClient.failedAttempts+
				" #S/#OP: "+TransportSender.runningCount+"/"+TransportOperation.activeCount+" hint: "+hint);
		}

		// On success, the return value is the server's own result, the Integer the reply stored
		// under key BYTE_0.
		if (resultCode == 0) resultCode = ((Integer) responseValues.get(NeutronClient.BYTE_0)).intValue(); // return server result

		return resultCode;
	}


	/**
	 * Shared by all write and read helpers. encode and encodeRequest replace out; readTable
	 * replaces reader and clears it when done.
	 */
	private DataOutputStream out = null;
	private DataInputStream reader = null;

	/**
	 * Produces the layout readTable expects when doheader is true: a zero flag byte, a short
	 * count, then pairs of key byte and tagged value. An empty table gives the three bytes 0, 0,
	 * 0, and decoding those yields an empty table.
	 */
	byte[] encode(Hashtable values) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		out = new DataOutputStream(buf);

		out.write(0);
		out.writeShort(values.size()); // #topmost elements

		Enumeration e = values.keys();
		Byte key;
		while (e.hasMoreElements()) {
			key = (Byte) e.nextElement();
			out.write(key.byteValue());

			writeValue(values.get(key), true);
		}

		out.close(); buf.close();
		return buf.toByteArray();
	}


	// request headers
	private static final byte[] poststub = {    69, 71, 78,    1, 3, 1, 3, 0, 0, 6};
	private static final byte[] longHeader = {-2, 0, 0, 0, 18, 0, 69, 71, 78, 0, 2, 2, 5, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0};
	/**
	 * Written in place of the regular header for OP_SPECIAL.
	 */
	private static final byte[] shortHeader = {-2, 0, 0, 0, 0, 1};
	/**
	 * Static, so every operation shares them. Each execute resets stepCount.
	 */
	public static int stepCount = 0, activeCount = 0;

	/**
	 * Regular layout is poststub, responseTimeMs, byte 4, invocationId, byte 255 and protocol.
	 * OP_SPECIAL uses shortHeader, protocol and a zero byte. Both then carry a short count and key
	 * byte / tagged value pairs. Keys must be Byte.
	 */
	byte[] encodeRequest() throws IOException {
		// Worked size: a regular packet has 17 header bytes including protocol, plus 2 for the
		// count. One Byte key with an Integer value adds 6 (1 key, 1 tag, 4 data), giving 25
		// bytes. The OP_SPECIAL form has 10 bytes before the pairs.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		out = new DataOutputStream(buf);
		// Each encoding stage adds 10, which keeps encoding progress apart from the single steps
		// counted in execute.
		stepCount += 10;

		if (opCode != OP_SPECIAL) { // regular packet with header
			out.write(poststub);
			out.writeShort(NeutronClient.responseTimeMs);
			out.write(4);
			out.writeShort(invocationId);
			out.write(255);
		} else out.write(shortHeader);

		out.write(protocol);
		if (opCode == OP_SPECIAL) out.write(0);

		out.writeShort(requestParams.size());
		stepCount += 10;

		Byte b;
		Enumeration e = requestParams.keys();
		while (e.hasMoreElements()) {
			b = (Byte) e.nextElement();
			out.write(b.byteValue());
			writeValue(requestParams.get(b), true);
		}
		stepCount += 10;
		out.close(); buf.close();
		stepCount += 10;

		return buf.toByteArray();
	}


	/**
	 * Dispatches on the runtime type. Each tag letter written here matches a case in readTyped.
	 * Any other type throws IllegalStateException, which passes out of execute, because execute
	 * catches only SecurityException and IOException.
	 */
	private void writeValue(Object o, boolean tagged) throws IOException {
		if (o instanceof String)
			{ writeString((String) o, tagged); }

		else if (o instanceof String[])
			{ writeStrings((String[]) o, tagged); }

		else if (o instanceof byte[])
			{ writeBytes((byte[]) o, tagged); }

		else if (o instanceof int[])
			{ writeInts((int[]) o, tagged); }

		else if (o instanceof Hashtable)
			{ writeTable((Hashtable) o, tagged); }

		else if (o instanceof Vector)
			{ writeVector((Vector) o, tagged); }

		else if (o instanceof Boolean)
			{ writeBoolean((Boolean) o, tagged); }

		else if (o instanceof Byte)
			{ writeByte((Byte) o, tagged); }

		else if (o instanceof Short)
			{ writeShort((Short) o, tagged); }

		else if (o instanceof Integer)
			{ writeInteger((Integer) o, tagged); }

		else if (o instanceof Long)
			{ writeLong((Long) o, tagged); }

		else throw new IllegalStateException("cannot serialize(): "+o.getClass());
	}

	private void writeString(String value, boolean tagged) throws IOException {
		if (tagged) out.writeByte('s');
		out.writeUTF(value);
	}

	/**
	 * Elements are written untagged because the single 'a' tag already fixes their type. Each one
	 * is a length-prefixed UTF string.
	 */
	private void writeStrings(String[] values, boolean tagged) throws IOException {
		if (tagged) out.writeByte('a');
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++)
			writeString(values[i], false);
	}

	/**
	 * The length is an int, unlike the short counts of strings, tables and vectors, so byte arrays
	 * are not limited to 32767 entries.
	 */
	private void writeBytes(byte[] values, boolean tagged) throws IOException {
		if (tagged) out.writeByte('x');
		out.writeInt(values.length);
		out.write(values, 0, values.length);
	}

	private void writeInts(int[] values, boolean tagged) throws IOException {
		if (tagged) out.writeByte('n');
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++)
			out.writeInt(values[i]);
	}

	private void writeInteger(Integer value, boolean tagged) throws IOException {
		if (tagged) out.writeByte('i');
		out.writeInt(value.intValue());
	}

	/**
	 * Keys are tagged here, unlike the raw key bytes of top-level tables, so nested keys can be of
	 * any writable type.
	 */
	private void writeTable(Hashtable table, boolean tagged) throws IOException {
		if (tagged)  out.writeByte('h');
		out.writeShort(table.size());
		Object key;
		Enumeration e = table.keys();
		while(e.hasMoreElements()) {
			key = e.nextElement();
			writeValue(key, true);

			writeValue(table.get(key), true);
		}
	}

	/**
	 * Only the first element carries a tag, and readVector applies that one tag to every element,
	 * so all elements must share the first one's type. Three Integers give 'v', count 3, 'i', then
	 * 12 bytes: 16 in all. An empty vector writes no tag.
	 */
	private void writeVector(Vector values, boolean tagged) throws IOException {
		if (tagged) out.writeByte('v');
		out.writeShort(values.size());
		boolean first = true;

		Enumeration e = values.elements();
		while(e.hasMoreElements()) {
			writeValue(e.nextElement(), first);
			first = false;
		}
	}

	private void writeBoolean(Boolean yesno, boolean tagged) throws IOException {
		if (tagged) out.writeByte('o');
		out.writeBoolean(yesno.booleanValue());
	}

  	private void writeShort(Short value, boolean tagged) throws IOException {
		if (tagged) out.writeByte('k');
		out.writeShort(value.shortValue());
	}

	private void writeLong(Long value, boolean tagged) throws IOException {
		if (tagged) out.writeByte('l');
		out.writeLong(value.longValue());
	}

	private void writeByte(Byte value, boolean tagged) throws IOException {
		if (tagged) out.writeByte('b');
		out.writeByte(value.byteValue());
	}

	//// DECODING STREAM ////

	void decode(byte[] data, Hashtable hash) throws IOException {
		readTable(new ByteArrayInputStream(data), hash, true);
	}

	/**
	 * When doheader is set, a leading flag is read first. If it is true, the rest is a UTF message
	 * stored in errorMessage and no values are read. Otherwise the top-level keys are raw bytes,
	 * each followed by a tagged value. The stream is closed at the end.
	 */
	private void readTable(InputStream is, Hashtable result, boolean doheader) throws IOException {
        reader = new DataInputStream(is);

        boolean error = false;
		if (doheader) error = reader.readBoolean();

        if (error) errorMessage = reader.readUTF();
        else {
		    short size = reader.readShort();
            byte id;
            Object o;

            for (int i=0; i<size; i++) {
                id = reader.readByte();
                o = readValue();
                if (o != null) result.put(new Byte(id), o);
            }
        }
		reader.close();
		reader = null;
	}

	private Object readValue() throws IOException {
		return readTyped((char) reader.readByte());
	}

	/**
	 * Vectors call this directly with their shared tag. Every other value goes through readValue,
	 * which reads the tag first.
	 */
	private final Object readTyped(final char type) throws IOException {

		switch (type) {
			case 's': return readString();

			case 'a': return readStrings();

			case 'x': return readBytes();

			case 'n': return readInts();

			case 'h': return readHashtable();

			case 'v': return readVector();

			case 'i': return readInteger();

			case 'o': return readBoolean();

			case 'k': return readShortValue();

			case 'l': return readLong();

			case 'b': return readByteValue();
		}
		throw new IllegalStateException("deserialize(): "+type);
	}

	private Integer readInteger() throws IOException {
		return new Integer(reader.readInt());
	}

	private String readString() throws IOException {
        return reader.readUTF();
	}

	/**
	 * A count read as a signed short comes back negative when it is above 32767. Such counts are
	 * refused here instead of reaching an array or table constructor.
	 */
	private static void checkSize(int sz) throws IOException {
		if (sz < 0) throw new IOException("invalid element count: "+sz);
	}

	private String[] readStrings() throws IOException {
		short sz = reader.readShort();
		checkSize(sz);
		String[] values = new String[sz];
		for (int k=0; k<sz; k++) values[k] = readString();
		return values;
	}

	private byte[] readBytes() throws IOException {
		int sz = reader.readInt();
		checkSize(sz);
		// Memory grows only as data arrives, in chunks of at most 4096 bytes, so a large declared
		// length cannot force one big allocation up front. A length of 10000 is read as 4096, 4096
		// and 1808.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(sz, 4096));
		byte[] chunk = new byte[Math.min(sz, 4096)];
		int remaining = sz;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			reader.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	private int[] readInts() throws IOException {
		int sz = reader.readInt();
		checkSize(sz);
		// The array starts at most 1024 long and, when full, doubles up to a cap of sz. For sz
		// 3000 it goes 1024, 2048, 3000, so the returned array is exactly sz long.
		int[] values = new int[Math.min(sz, 1024)];
		for (int k=0; k<sz; k++) {
			if (k == values.length) {
				int[] grown = new int[(int) Math.min((long) sz, 2L * values.length)];
				System.arraycopy(values, 0, grown, 0, values.length);
				values = grown;
			}
			values[k] = reader.readInt();
		}
		return values;
	}

	private Hashtable readHashtable() throws IOException {
		short sz = reader.readShort();
		checkSize(sz);
		Hashtable values = new Hashtable(sz);
		// Java evaluates arguments left to right, so the key is read before its value, matching
		// the order writeTable uses.
		for (int k=0; k<sz; k++)
			values.put(readValue(), readValue());
		return values;
	}

	private Vector readVector() throws IOException {
		short sz = reader.readShort();
		checkSize(sz);
		Vector values = new Vector(sz);
		char type;
		// The element tag is present only when sz > 0, mirroring writeVector.
		if (sz > 0) {
			type = (char) reader.readByte();
			for (int k=0; k<sz; k++) values.addElement(readTyped(type));
		}
		return values;
	}

	private Boolean readBoolean() throws IOException {
		return new Boolean(reader.readBoolean());
	}

	private Short readShortValue() throws IOException {
		return new Short(reader.readShort());
	}

	private Long readLong() throws IOException {
		return new Long(reader.readLong());
	}

	private Byte readByteValue() throws IOException {
		return new Byte(reader.readByte());
	}
}
