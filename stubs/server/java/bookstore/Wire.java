package bookstore;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Part of the stand-in for the book-store server (the real server can't be had): the packet
 * layout the app's ByteBuffer, ByteData and SocketHandler use. Integers are little-endian,
 * strings GBK, fixed strings padded with zeros and cut at the first zero, counted strings an
 * i4 byte count (with the closing zero) followed by the bytes.
 */
final class Wire {

	static final Charset GBK = Charset.forName("GBK");

	private Wire() {
	}

	static String text(byte[] b, int from, int n) {
		int end = from;
		while (end < from + n && b[end] != 0) {
			end++;
		}
		return new String(b, from, end - from, GBK);
	}

	/** A request: i4 total length, i4 action code, i4 seid, then the body read in order. */
	static final class In {
		final byte[] b;
		private int pos;

		In(byte[] b) {
			this.b = b;
		}

		int code() {
			return at(4).i(4);
		}

		In at(int p) {
			pos = p;
			return this;
		}

		int left() {
			return b.length - pos;
		}

		int i(int n) {
			int v = 0;
			for (int k = 0; k < n && k < 4 && pos + k < b.length; k++) {
				v |= (b[pos + k] & 0xff) << (8 * k);
			}
			pos += n;
			return v;
		}

		/** A fixed string; a field cut short by the end of the packet reads what is there. */
		String s(int n) {
			int m = Math.max(0, Math.min(n, left()));
			String v = text(b, pos, m);
			pos += Math.max(n, 0);
			return v;
		}

		/** A counted string: i4 byte count, then the bytes (a count past the end reads what is there). */
		String l() {
			return s(i(4)).trim();
		}
	}

	/** A reply, or any little-endian data (the .US files). */
	static final class Out {
		private final ByteArrayOutputStream o = new ByteArrayOutputStream();
		private final boolean packet;

		Out() {
			packet = false;
		}

		/** Reply head: i4 total length, code and seid echoed, zeros up to 48, i4 return code. */
		Out(In req, int rc) {
			packet = true;
			i(0).i(req.code()).i(req.at(8).i(4)).at(48).i(rc);
		}

		int size() {
			return o.size();
		}

		Out i(int v) {
			return i(v, 4);
		}

		Out i(int v, int n) {
			for (int k = 0; k < n; k++) {
				o.write(k < 4 ? v >> (8 * k) : 0);
			}
			return this;
		}

		Out s(String v, int n) {
			byte[] t = (v == null ? "" : v).getBytes(GBK);
			o.write(t, 0, Math.min(n, t.length));
			for (int k = t.length; k < n; k++) {
				o.write(0);
			}
			return this;
		}

		/** An empty string is sent as a count of 0 and no bytes. */
		Out l(String v) {
			if (v == null || v.length() == 0) {
				return i(0);
			}
			byte[] t = (v + '\0').getBytes(GBK);
			return i(t.length).bytes(t);
		}

		/** u8 length + bytes, as the .US detail block keeps its strings. */
		Out s8(String v) {
			byte[] t = (v == null ? "" : v).getBytes(GBK);
			int n = Math.min(255, t.length);
			o.write(n);
			o.write(t, 0, n);
			return this;
		}

		Out bytes(byte[] t) {
			o.write(t, 0, t.length);
			return this;
		}

		Out at(int p) {
			while (o.size() < p) {
				o.write(0);
			}
			return this;
		}

		byte[] done() {
			byte[] t = o.toByteArray();
			if (packet) {
				for (int k = 0; k < 4; k++) {
					t[k] = (byte) (t.length >> (8 * k));
				}
			}
			return t;
		}
	}
}
