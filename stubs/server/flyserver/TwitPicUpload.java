// Stand-in for TwitPic's upload API of 2010 (http://twitpic.com/api/upload), hosted by FlyScreen's server
// stand-in under <url>/twitpic/. POST api/upload takes the multipart fields username and password (a
// Twitter user of the stand-in, see Twitter.java) and media (the picture, at most 4 MB of JPEG, PNG or
// GIF), keeps the picture and answers its URL, where a GET brings the picture back:
//   <rsp stat="ok"><mediaid>ID</mediaid><mediaurl>URL</mediaurl></rsp>
//   <rsp stat="fail"><err code="1001|1002|1003|1004" msg="..." /></rsp>
// The app's TwitPic posts to Protocol.twitpicUploadURL = url + "/twitpic/api/upload".
package flyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TwitPicUpload implements HttpHandler {
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private final FlyServer server;
	private final Map<String, byte[]> pictures = new HashMap<>();

	TwitPicUpload(FlyServer server) {
		this.server = server;
	}

	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring("/twitpic/".length());
		byte[] body;
		String type = "text/xml; charset=utf-8";
		synchronized (server) {
			if ("POST".equals(x.getRequestMethod()) && path.equals("api/upload"))
				body = upload(x).getBytes(StandardCharsets.UTF_8);
			else if ((body = pictures.get(path)) != null)
				type = "application/octet-stream";
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream out = x.getResponseBody()) {
				out.write(body);
			}
		x.close();
	}

	private String upload(HttpExchange x) throws IOException {
		Map<String, String> parts = parts(x);
		String media = parts.get("media");
		if (!server.twitter.login(parts.getOrDefault("username", ""), parts.getOrDefault("password", "")))
			return fail(1001, "Invalid twitter username or password");
		if (media == null || media.isEmpty())
			return fail(1002, "Image not found");
		if (!media.startsWith("\u00ff\u00d8") && !media.startsWith("\u0089PNG") && !media.startsWith("GIF8"))
			return fail(1003, "Invalid image type");
		if (media.length() > 4 * 1024 * 1024)
			return fail(1004, "Image larger than 4MB");
		String id = Integer.toString(1000 + pictures.size(), 36);
		pictures.put(id, media.getBytes(StandardCharsets.ISO_8859_1));
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp stat=\"ok\">\n <mediaid>" + id + "</mediaid>\n <mediaurl>"
				+ server.url() + "/twitpic/" + id + "</mediaurl>\n</rsp>\n";
	}

	private static String fail(int code, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp stat=\"fail\">\n <err code=\"" + code + "\" msg=\"" + message + "\" />\n</rsp>\n";
	}

	/** The multipart/form-data fields by name, each as bytes in a Latin-1 string. */
	private static Map<String, String> parts(HttpExchange x) throws IOException {
		Map<String, String> parts = new HashMap<>();
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		String body = "\r\n" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (b < 0)
			return parts;
		for (String part : body.split(Pattern.quote("\r\n--" + type.substring(b + 9).replace("\"", "").trim()))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = NAME.matcher(end < 0 ? "" : part.substring(0, end));
			if (name.find())
				parts.put(name.group(1), part.substring(end + 4));
		}
		return parts;
	}
}
