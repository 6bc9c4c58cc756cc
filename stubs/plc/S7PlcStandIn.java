/*
 * Stand-in for a Siemens S7 PLC, a device these machines lack: a small ISO-on-TCP server on
 * 127.0.0.1. It accepts the COTP connection request, answers S7 setup communication, and answers
 * read var and write var for inputs (0x81), outputs (0x82), flags (0x83), data blocks (0x84, one
 * per DB number), timers (0x1D) and counters (0x1C, two bytes each), keeping what it is written.
 * Start: java -cp target/classes plc.S7PlcStandIn PORT
 */
package plc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class S7PlcStandIn {

	private final Map<Integer, byte[]> memory = new HashMap<>();
	private ServerSocket server;

	public static void main(String[] args) throws IOException {
		S7PlcStandIn plc = new S7PlcStandIn();
		System.out.println("S7 PLC stand-in listening on 127.0.0.1:" + plc.start(Integer.parseInt(args[0])));
	}

	/** Listens on the port (0 takes a free one) and returns it. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					Thread serve = new Thread(() -> serve(client));
					serve.setDaemon(true);
					serve.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	public synchronized int getByte(int area, int db, int offset) {
		return memory(area, db)[offset] & 0xFF;
	}

	public synchronized void setByte(int area, int db, int offset, int value) {
		memory(area, db)[offset] = (byte) value;
	}

	private byte[] memory(int area, int db) {
		return memory.computeIfAbsent(area << 16 | (area == 0x84 ? db : 0), k -> new byte[65536]);
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] head = new byte[4];
				in.readFully(head);
				byte[] frame = new byte[(head[2] & 0xFF) << 8 | (head[3] & 0xFF)];
				System.arraycopy(head, 0, frame, 0, 4);
				in.readFully(frame, 4, frame.length - 4);
				out.write(answer(frame));
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	private byte[] answer(byte[] frame) {
		if ((frame[5] & 0xFF) == 0xE0) { // COTP connection request: confirm it with the same parameters
			byte[] confirm = frame.clone();
			confirm[5] = (byte) 0xD0;
			confirm[6] = frame[8];
			confirm[7] = frame[9];
			confirm[8] = 0;
			confirm[9] = 1;
			return confirm;
		}
		int p = 17, parameters = (frame[13] & 0xFF) << 8 | (frame[14] & 0xFF);
		int function = frame[p] & 0xFF;
		if (function == 0xF0) return reply(frame, Arrays.copyOfRange(frame, p, p + parameters), new byte[0]);
		int items = frame[p + 1] & 0xFF;
		ByteArrayOutputStream values = new ByteArrayOutputStream();
		int d = p + parameters;
		for (int i = 0; i < items; i++) {
			int s = p + 2 + i * 12;
			int transport = frame[s + 3] & 0xFF;
			int length = (frame[s + 4] & 0xFF) << 8 | (frame[s + 5] & 0xFF);
			int db = (frame[s + 6] & 0xFF) << 8 | (frame[s + 7] & 0xFF);
			int area = frame[s + 8] & 0xFF;
			int address = (frame[s + 9] & 0xFF) << 16 | (frame[s + 10] & 0xFF) << 8 | (frame[s + 11] & 0xFF);
			boolean counted = area == 0x1D || area == 0x1C;
			boolean known = counted || (area >= 0x81 && area <= 0x84);
			int start = counted ? address * 2 : address / 8;
			if (function == 4) {
				int bytes = counted ? length * 2 : transport == 2 ? length : 0;
				if (!known || bytes == 0 || start + bytes > 65536) {
					values.write(new byte[] { 10, 0, 0, 0 }, 0, 4);
				} else {
					int size = counted ? bytes : bytes * 8;
					values.write(new byte[] { (byte) 0xFF, (byte) (counted ? 9 : 4), (byte) (size >> 8), (byte) size }, 0, 4);
					synchronized (this) {
						values.write(memory(area, db), start, bytes);
					}
					if (bytes % 2 == 1 && i < items - 1) values.write(0);
				}
			} else if (function == 5) {
				int size = (frame[d + 2] & 0xFF) << 8 | (frame[d + 3] & 0xFF);
				int bytes = (frame[d + 1] & 0xFF) == 4 ? size / 8 : size;
				if (known && start + bytes <= 65536) {
					synchronized (this) {
						System.arraycopy(frame, d + 4, memory(area, db), start, bytes);
					}
					values.write(0xFF);
				} else {
					values.write(10);
				}
				d += 4 + bytes + bytes % 2;
			}
		}
		return reply(frame, new byte[] { (byte) function, (byte) items }, values.toByteArray());
	}

	/** TPKT, COTP data and S7 acknowledgement header around the parameters and data. */
	private byte[] reply(byte[] job, byte[] parameters, byte[] values) {
		int length = 19 + parameters.length + values.length;
		byte[] frame = new byte[length];
		byte[] head = { 3, 0, (byte) (length >> 8), (byte) length, 2, (byte) 0xF0, (byte) 0x80, 0x32, 3, 0, 0,
				job[11], job[12], (byte) (parameters.length >> 8), (byte) parameters.length,
				(byte) (values.length >> 8), (byte) values.length, 0, 0 };
		System.arraycopy(head, 0, frame, 0, 19);
		System.arraycopy(parameters, 0, frame, 19, parameters.length);
		System.arraycopy(values, 0, frame, 19 + parameters.length, values.length);
		return frame;
	}
}
