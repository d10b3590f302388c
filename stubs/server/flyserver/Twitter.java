// Stand-in for the dead Twitter v1 REST API the app called (friendships and favorites, Basic auth),
// hosted by FlyScreen's server stand-in under <url>/twitter/. Protocol's public static fields are
// pointed at it by the start runner and the tests (url = FlyServer.url()):
//   twitterFriendingURL    = url + "/twitter/friendships/create.json?screen_name="   (twitterFriendingEnd stays "&follow=true")
//   twitterUnFriendingURL  = url + "/twitter/friendships/destroy.json?screen_name="
//   twitterFriendExistsURL = url + "/twitter/friendships/exists.json?user_b="        (twitterFriendExistsEnd stays "&user_a=")
//   twitterFavoriteURL     = url + "/twitter/favorites/create/"
//   twitterUnFavoriteURL   = url + "/twitter/favorites/destroy/"
//   twitpicUploadURL       = url + "/twitpic/api/upload"                            (TwitPicUpload.java)
// A status id is the tweet's permanentKey; its page is url + "/twitter/<screen name>/status/<id>".
package flyserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Twitter {
	private final FlyServer server;
	private final Map<String, String> passwords = new HashMap<>(); // screen name (lower case) -> password
	private final Map<String, String> names = new HashMap<>(); // screen name (lower case) -> as written
	private final Map<String, Set<String>> following = new HashMap<>();
	private final Map<Integer, FlyServer.Msg> statuses = new HashMap<>();

	Twitter(FlyServer server) {
		this.server = server;
	}

	static String norm(String screenName) {
		return screenName.toLowerCase(Locale.ROOT);
	}

	void addUser(String screenName, String password) {
		passwords.put(norm(screenName), password);
		names.put(norm(screenName), screenName);
	}

	/** Is it the Twitter user's password? */
	boolean login(String screenName, String password) {
		return password.equals(passwords.get(norm(screenName)));
	}

	boolean follows(String a, String b) {
		return following.getOrDefault(norm(a), Set.of()).contains(norm(b));
	}

	boolean favorited(String screenName, int id) {
		FlyServer.Msg m = statuses.get(id);
		return m != null && m.likers.contains(norm(screenName));
	}

	/** A tweet lands in the account it was posted to and in the timeline of every account whose screen name follows its author. */
	void tweet(FlyServer.Msg m, FlyServer.Account to) {
		names.putIfAbsent(norm(m.from), m.from);
		statuses.put(m.key, m);
		to.stream(FlyServer.TWITTER).add(0, m);
		for (FlyServer.Account b : server.accounts())
			if (b != to && b.byId(FlyServer.TWITTER) != null && follows(server.screen(b), m.from))
				b.stream(FlyServer.TWITTER).add(0, m);
	}

	FlyServer.Reply handle(HttpExchange x, String path) {
		Map<String, String> q = new HashMap<>();
		String raw = x.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim());
			}
		boolean post = "POST".equals(x.getRequestMethod());
		String[] p = path.split("/");
		if (p.length == 3 && "status".equals(p[1]))
			return page(p[2]);

		String me = user(x);
		if (me == null) {
			x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Twitter API\"");
			return server.twitterReply(401, "{\"error\": \"Could not authenticate you.\"}");
		}
		if (path.equals("friendships/exists.json")) {
			String a = q.getOrDefault("user_a", ""), b = q.getOrDefault("user_b", "");
			if (!names.containsKey(norm(a)) || !names.containsKey(norm(b)))
				return server.twitterReply(404, "{\"error\": \"Not found\"}");
			return server.twitterReply(200, String.valueOf(follows(a, b)));
		}
		if (!post)
			return server.twitterReply(405, "{\"error\": \"This method requires a POST.\"}");
		if (path.equals("friendships/create.json") || path.equals("friendships/destroy.json")) {
			String other = q.getOrDefault("screen_name", "");
			if (!names.containsKey(norm(other)))
				return server.twitterReply(404, "{\"error\": \"Not found\"}");
			Set<String> mine = following.computeIfAbsent(me, k -> new HashSet<>());
			String user = "{\"id\":" + server.uid(names.get(norm(other))) + ",\"screen_name\":\"" + json(names.get(norm(other))) + "\",";
			if (path.startsWith("friendships/create")) {
				if (norm(other).equals(me))
					return server.twitterReply(200, "{\"error\": \"Could not follow user: You can't follow yourself.\"}");
				if (!mine.add(norm(other)))
					return server.twitterReply(200, "{\"error\": \"Could not follow user: " + json(other) + " is already on your list.\"}");
				return server.twitterReply(200, user + "\"following\":true}");
			}
			if (!mine.remove(norm(other)))
				return server.twitterReply(200, "{\"error\": \"You are not friends with the specified user.\"}");
			return server.twitterReply(200, user + "\"following\":false}");
		}
		if (p.length == 3 && "favorites".equals(p[0]) && p[2].endsWith(".json")) {
			FlyServer.Msg m;
			try {
				m = statuses.get(Integer.parseInt(p[2].substring(0, p[2].length() - 5)));
			} catch (NumberFormatException e) {
				m = null;
			}
			if (m == null)
				return server.twitterReply(404, "{\"error\": \"No status found with that ID.\"}");
			boolean create = "create".equals(p[1]);
			if (!create && !"destroy".equals(p[1]))
				return server.twitterReply(404, "{\"error\": \"Not found\"}");
			if (create ? !m.likers.add(me) : !m.likers.remove(me))
				return server.twitterReply(403, create ? "{\"error\": \"You have already favorited this status.\"}"
						: "{\"error\": \"You have not favorited this status.\"}");
			m.version = FlyServer.tick();
			return server.twitterReply(200, "{\"id\":" + m.key + ",\"text\":\"" + json(m.text) + "\",\"favorited\":" + create
					+ ",\"user\":{\"screen_name\":\"" + json(m.from) + "\"}}");
		}
		return server.twitterReply(404, "{\"error\": \"Not found\"}");
	}

	/** The user of a Basic Authorization header when the password matches, else null. */
	private String user(HttpExchange x) {
		String[] login = Wire.basicAuth(x);
		String user = login == null ? null : norm(login[0]);
		return login != null && login[1].equals(passwords.get(user)) ? user : null;
	}

	private FlyServer.Reply page(String id) {
		FlyServer.Msg m;
		try {
			m = statuses.get(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			m = null;
		}
		if (m == null)
			return server.twitterReply(404, "{\"error\": \"No status found with that ID.\"}");
		return server.twitterReply(200, "<html><body><p><b>@" + html(m.from) + "</b>: " + html(m.text) + "</p></body></html>");
	}

	private static String json(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		return sb.toString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
