/*
 * Stand-in for libnodave's TCPConnection (not served by any registry), written from its callers in
 * S7Driver: ISO-on-TCP to an S7 PLC. connectPLC sends the COTP connection request with the
 * rack/slot TSAP and the S7 setup communication; readBytes and writeBytes send read var and write
 * var requests. A read leaves its data in a buffer that the get methods read in turn. The int
 * methods return 0 on success.
 */
package org.libnodave;

import java.io.IOException;

public class TCPConnection {

	private static final int TIMER = 0x1D, COUNTER = 0x1C;

	private final PLCinterface di;
	private final int rack, slot;
	private final byte[] data = new byte[1024];
	private int position;
	private int pduReference;

	public TCPConnection(PLCinterface di, int rack, int slot) {
		this.di = di;
		this.rack = rack;
		this.slot = slot;
	}

	public int connectPLC() {
		try {
			byte[] reply = di.exchange(new byte[] { 3, 0, 0, 22, 17, (byte) 0xE0, 0, 0, 0, 1, 0,
					(byte) 0xC1, 2, 1, 0, (byte) 0xC2, 2, 3, (byte) (rack * 0x20 + slot), (byte) 0xC0, 1, 10 });
			if (reply.length < 6 || (reply[5] & 0xFF) != 0xD0) return -1;
			reply = di.exchange(job(new byte[] { (byte) 0xF0, 0, 0, 1, 0, 1, 3, (byte) 0xC0 }, new byte[0]));
			return status(reply);
		} catch (IOException e) {
			return -1;
		}
	}

	public int disconnectPLC() {
		return 0;
	}

	public int readBytes(int area, int dbnumber, int start, int length, byte[] buffer) {
		position = 0;
		try {
			byte[] reply = di.exchange(job(item(4, area, dbnumber, start, length), new byte[0]));
			int result = status(reply);
			if (result != 0) return result;
			int d = 21; // data item: return code, transport size, length, data
			if ((reply[d] & 0xFF) != 0xFF) return reply[d] & 0xFF;
			int size = (reply[d + 2] & 0xFF) << 8 | (reply[d + 3] & 0xFF);
			if (reply[d + 1] == 4) size /= 8;
			System.arraycopy(reply, d + 4, data, 0, size);
			if (buffer != null) System.arraycopy(data, 0, buffer, 0, Math.min(size, buffer.length));
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public int writeBytes(int area, int dbnumber, int start, int length, byte[] buffer) {
		boolean counted = area == TIMER || area == COUNTER;
		byte[] values = new byte[4 + length];
		values[1] = (byte) (counted ? 9 : 4);
		int size = counted ? length : length * 8;
		values[2] = (byte) (size >> 8);
		values[3] = (byte) size;
		System.arraycopy(buffer, 0, values, 4, length);
		try {
			byte[] reply = di.exchange(job(item(5, area, dbnumber, start, length), values));
			int result = status(reply);
			if (result != 0) return result;
			return (reply[21] & 0xFF) == 0xFF ? 0 : reply[21] & 0xFF;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Parameters of a one-item read (4) or write (5): byte areas by bit address, timers and counters by number. */
	private byte[] item(int function, int area, int dbnumber, int start, int length) {
		boolean counted = area == TIMER || area == COUNTER;
		int address = counted ? start : start * 8;
		return new byte[] { (byte) function, 1, 0x12, 10, 0x10, (byte) (counted ? area : 2),
				(byte) (length >> 8), (byte) length, (byte) (dbnumber >> 8), (byte) dbnumber, (byte) area,
				(byte) (address >> 16), (byte) (address >> 8), (byte) address };
	}

	/** TPKT, COTP data and S7 job header around the parameters and data. */
	private byte[] job(byte[] parameters, byte[] values) {
		int length = 17 + parameters.length + values.length;
		byte[] frame = new byte[length];
		byte[] head = { 3, 0, (byte) (length >> 8), (byte) length, 2, (byte) 0xF0, (byte) 0x80, 0x32, 1, 0, 0,
				(byte) (++pduReference >> 8), (byte) pduReference, (byte) (parameters.length >> 8), (byte) parameters.length,
				(byte) (values.length >> 8), (byte) values.length };
		System.arraycopy(head, 0, frame, 0, 17);
		System.arraycopy(parameters, 0, frame, 17, parameters.length);
		System.arraycopy(values, 0, frame, 17 + parameters.length, values.length);
		return frame;
	}

	/** 0 for an S7 acknowledgement without error, else the error class and code. */
	private int status(byte[] reply) {
		if (reply.length < 19 || reply[7] != 0x32 || reply[8] != 3) return -1;
		return (reply[17] & 0xFF) << 8 | (reply[18] & 0xFF);
	}

	public int getBYTE() {
		return data[position++] & 0xFF;
	}

	public int getWORD() {
		return getBYTE() << 8 | getBYTE();
	}

	public int getINT() {
		return (short) getWORD();
	}

	public int getDINT() {
		return getWORD() << 16 | getWORD();
	}

	public float getFloat() {
		return Float.intBitsToFloat(getDINT());
	}

	public int getS8(int pos) {
		return data[pos];
	}
}
