// Stand-in for FlyScreen's server (and the dead outside web APIs it called): the wire helpers.
// Reads the request envelope the app's Protocol writes and writes the hex framing it parses.
package flyserver;

import com.norrinor.FlyScreen.protocol.Protocol;

import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class Wire {
	private Wire() {
	}

	/** Lowercase hex of a non-negative value, padded to w digits. */
	static String hex(long v, int w) {
		String s = Long.toHexString(v);
		return s.length() >= w ? s : "0".repeat(w - s.length()) + s;
	}

	/** S = H4 UTF-8 byte length + the string. */
	static String str(String s) {
		try {
			return Protocol.getSizeInHex(s) + s;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static int bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8).length;
	}

	/** H8 total + body, the framing of /request, /request/full-items and /widgets/list. */
	static String framed(String body) {
		return hex(bytes(body), 8) + body;
	}

	/** Cuts a string to at most max UTF-8 bytes without splitting a character. */
	static String cut(String s, int max) {
		if (bytes(s) <= max)
			return s;
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			int len = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
			if (n + len > max)
				break;
			sb.appendCodePoint(cp);
			n += len;
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	static Map<String, String> form(String body) {
		Map<String, String> m = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	/** Sets a field that has no public setter (RSSWidget/WeatherWidget/GReaderWidget items, GReaderItem timestamp). */
	static void set(Object o, String name, Object value) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(o, value);
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(o.getClass() + " has no field " + name);
	}

	/** A reader over the UTF-8 bytes of a request, in the notation of FlyServer's comments. */
	static final class In {
		final byte[] b;
		int i;

		In(byte[] b, int start) {
			this.b = b;
			this.i = start;
		}

		String raw(int n) {
			if (n < 0 || i + n > b.length)
				throw new IllegalArgumentException("request too short");
			String s = new String(b, i, n, StandardCharsets.UTF_8);
			i += n;
			return s;
		}

		/** Hn, 8-digit values as signed 32-bit (the client sends negatives in two's complement). */
		int hex(int n) {
			return (int) Long.parseLong(raw(n), 16);
		}

		String str() {
			return raw(hex(4));
		}

		boolean more() {
			return i < b.length;
		}
	}

	/** The common envelope: "0000" SZ(P) P, P = "0007" S type S version S locale S userid S username S pw TAIL. */
	static final class Envelope {
		String clientType, clientVersion, locale, userid, username, pw;
		In tail;

		static Envelope parse(String request) {
			byte[] b = request.getBytes(StandardCharsets.UTF_8);
			if (b.length < 8 || !request.startsWith("0000"))
				throw new IllegalArgumentException("no envelope");
			int digits = 4; // SZ has at least 4 digits, more when P is 64 KiB or longer
			while (Long.parseLong(new String(b, 4, digits, StandardCharsets.US_ASCII), 16) != b.length - 4 - digits)
				if (++digits > 6)
					throw new IllegalArgumentException("envelope length does not match");
			In in = new In(b, 4 + digits);
			Envelope e = new Envelope();
			in.raw(4); // protocol version "0007"
			e.clientType = in.str();
			e.clientVersion = in.str();
			e.locale = in.str();
			e.userid = in.str();
			e.username = in.str();
			e.pw = in.str();
			e.tail = in;
			return e;
		}
	}

	/** The login and password of a Basic Authorization header, or null. */
	static String[] basicAuth(HttpExchange x) {
		String h = x.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.startsWith("Basic "))
			return null;
		String plain;
		try {
			plain = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = plain.indexOf(':');
		if (colon < 0)
			return null;
		return new String[] { plain.substring(0, colon), plain.substring(colon + 1) };
	}
}
