/*
 * Stand-in for libnodave's PLCinterface (not served by any registry), written from its callers in
 * S7Driver: the two streams of one ISO-on-TCP link, sending and receiving whole TPKT frames.
 */
package org.libnodave;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PLCinterface {

	private final OutputStream out;
	private final DataInputStream in;

	public PLCinterface(OutputStream out, InputStream in, String name, int localMPI, int protocol) {
		this.out = out;
		this.in = new DataInputStream(in);
	}

	/** Sends one frame that already holds its TPKT header and returns the reply frame. */
	synchronized byte[] exchange(byte[] frame) throws IOException {
		out.write(frame);
		out.flush();
		byte[] head = new byte[4];
		in.readFully(head);
		byte[] reply = new byte[((head[2] & 0xFF) << 8 | (head[3] & 0xFF))];
		System.arraycopy(head, 0, reply, 0, 4);
		in.readFully(reply, 4, reply.length - 4);
		return reply;
	}

	public int disconnectAdapter() {
		return 0;
	}
}
