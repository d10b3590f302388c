// Stand-in for FlyScreen's server (the maker's widget service) and for the dead outside web API the
// app called (Twitter v1 friendships/favorites, see Twitter.java). A plain HTTP server on loopback that
// keeps every account in memory, reads only the data files of its own folder (data/), and encodes its
// answers with the app's own protocol classes, whose createStream() methods mirror the client's parsers.
// The wire format is the one Protocol.java reads and writes. In the comments, Hn is n hex digits, S a
// string (H4 UTF-8 byte length, then the bytes) and TAIL what a request carries after its common header.
package flyserver;

import com.norrinor.FlyScreen.protocol.GReaderItem;
import com.norrinor.FlyScreen.protocol.GReaderWidget;
import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.IMWidget;
import com.norrinor.FlyScreen.protocol.Protocol;
import com.norrinor.FlyScreen.protocol.RSSItem;
import com.norrinor.FlyScreen.protocol.RSSWidget;
import com.norrinor.FlyScreen.protocol.WeatherItem;
import com.norrinor.FlyScreen.protocol.WeatherWidget;
import com.norrinor.FlyScreen.protocol.Widget;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class FlyServer {
	public static final int TWITTER = 44516, FACEBOOK = 45426, GREADER = 2043792;

	/** What /tag/url/... and /share/url/... received: the account, the path after the prefix, the message. */
	public static final class Kept {
		public final String username, path, message;

		Kept(String username, String path, String message) {
			this.username = username;
			this.path = path;
			this.message = message;
		}

		@Override
		public String toString() {
			return username + " " + path + " " + message;
		}
	}

	/** A widget of an account: a catalog entry (or a custom feed) under its own feedId. */
	static final class Inst {
		int id, feedId;
		String type, title, url = "", urlUsername = "", urlPassword = "", weatherCode = "";
		Content.Entry entry;
		String fingerprint;
		int version;
		final Set<Integer> issued = new HashSet<>();
	}

	/** A tweet, a Facebook post or a Facebook comment. */
	static final class Msg {
		int key, seq, version, parent, uid, time;
		String kind, from, text;
		final Set<String> likers = new HashSet<>(); // Facebook: usernames; Twitter: screen names that favorited it
	}

	static final class Account {
		final String username;
		String pwHash, email, firstName, lastName;
		final List<Inst> widgets = new ArrayList<>();
		final Map<Integer, List<Msg>> streams = new HashMap<>(); // IM catalog id -> messages, newest first
		final Map<String, boolean[]> marks = new HashMap<>(); // GReader item id -> starred, read, liked, shared

		Account(String username) {
			this.username = username;
		}

		List<Msg> stream(int id) {
			return streams.computeIfAbsent(id, k -> new ArrayList<>());
		}

		Inst find(int feedId) {
			for (Inst in : widgets)
				if (in.feedId == feedId)
					return in;
			return null;
		}

		Inst byId(int id) {
			for (Inst in : widgets)
				if (in.id == id)
					return in;
			return null;
		}

		String displayName() {
			String n = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
			return n.isEmpty() ? username : n;
		}
	}

	static final class Reply {
		final int status;
		final byte[] body;
		final String type;

		Reply(int status, String body, String type) {
			this.status = status;
			this.body = body.getBytes(StandardCharsets.UTF_8);
			this.type = type;
		}

		static Reply of(int status) {
			return new Reply(status, "", "text/plain; charset=utf-8");
		}

		static Reply text(String body) {
			return new Reply(200, body, "text/plain; charset=utf-8");
		}
	}

	/** Widget and item versions and message order; JVM-wide so two servers in one run never reuse a version. */
	private static final AtomicInteger CLOCK = new AtomicInteger();

	static int tick() {
		return CLOCK.updateAndGet(c -> Math.max(c + 1, (int) (System.currentTimeMillis() / 1000)));
	}

	final Content content;
	final Twitter twitter = new Twitter(this);
	public Foursquare foursquare; // Foursquare v1 check-in under url()/foursquare/, see Foursquare.java
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Integer> keys = new HashMap<>();
	private final Set<Integer> usedKeys = new HashSet<>();
	private final Map<String, Integer> uids = new HashMap<>();
	private final List<Kept> tagged = new ArrayList<>(), shared = new ArrayList<>();
	private final int started = tick();
	private int nextFeedId = 1001; // never 403, 500 or 600, which the gallery reads as errors
	private int messages;
	private HttpServer http;
	private ExecutorService pool;

	private FlyServer(Path dataDir) throws IOException {
		content = new Content(dataDir);
	}

	// ---------------------------------------------------------------- public API

	/** Binds 127.0.0.1 on a free port and loads stubs/server/flyserver/data (relative to the project root). */
	public static FlyServer start() throws IOException {
		return start(Paths.get("stubs/server/flyserver/data"));
	}

	public static FlyServer start(Path dataDir) throws IOException {
		FlyServer s = new FlyServer(dataDir);
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "flyserver");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::handle);
		s.http.createContext("/foursquare/", s.foursquare = new Foursquare(dataDir));
		s.http.createContext("/twitpic/", new TwitPicUpload(s));
		s.http.start();
		return s;
	}

	/** "http://127.0.0.1:port", no trailing slash: the value for the system property flyscreen.server. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Base of the Twitter v1 stand-in, "url()/twitter/"; see Twitter.java for Protocol's twitter* fields. */
	public String twitterBase() {
		return url() + "/twitter/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** A registered account, given the catalog's default widgets. */
	public synchronized void addAccount(String username, String password, String email, String firstName, String lastName) {
		if (accounts.containsKey(username))
			throw new IllegalArgumentException("account exists: " + username);
		create(username, Protocol.sha1(username + '\0' + password), email, firstName, lastName);
	}

	/** The catalog widget added to the account, as the gallery's add would. */
	public synchronized void addWidget(String username, int id) {
		Content.Entry entry = content.catalog.get(id);
		account(username).widgets.add(newInst(entry, entry.title, "", "", "", ""));
	}

	/** Replaces a feed file's content in memory (e.g. "ledger.xml"); the next /request brings the change. */
	public synchronized void setFeed(String feedName, String rssXml) {
		content.feeds.put(feedName, rssXml);
	}

	/** A message posted from outside to the account's IM widget: a tweet (44516) or a Facebook post (45426). */
	public synchronized void post(String username, int widgetId, String from, String message) {
		Account a = account(username);
		if (widgetId == TWITTER)
			twitter.tweet(newMsg("tweet", from, message, 0), a);
		else if (widgetId == FACEBOOK)
			a.stream(FACEBOOK).add(0, newMsg("post", from, message, 0));
		else
			throw new IllegalArgumentException("not an IM widget: " + widgetId);
	}

	/** A Twitter v1 account for the Basic-auth endpoints. */
	public synchronized void addTwitterUser(String screenName, String password) {
		twitter.addUser(screenName, password);
	}

	public synchronized List<Kept> tagged() {
		return new ArrayList<>(tagged);
	}

	public synchronized List<Kept> shared() {
		return new ArrayList<>(shared);
	}

	public synchronized boolean isStarred(String username, String greaderItemId) {
		Account a = account(username);
		for (Content.Reading r : content.readings)
			if (r.id.equals(greaderItemId))
				return marks(a, r)[0];
		throw new IllegalArgumentException("no Google Reader item " + greaderItemId);
	}

	/** Does Twitter user a follow b? */
	public synchronized boolean isFollowing(String a, String b) {
		return twitter.follows(a, b);
	}

	/** Has the Twitter user favorited the status (a tweet's id, which is its permanentKey)? */
	public synchronized boolean isFavorite(String screenName, int statusId) {
		return twitter.favorited(screenName, statusId);
	}

	/** The account's messages of an IM widget, newest first, as "type from: message". */
	public synchronized List<String> messages(String username, int widgetId) {
		List<String> out = new ArrayList<>();
		for (Msg m : account(username).stream(widgetId))
			out.add(m.kind + " " + m.from + ": " + m.text);
		return out;
	}

	/** The catalog ids of the account's widgets, in the account's order. */
	public synchronized List<Integer> widgetIds(String username) {
		List<Integer> out = new ArrayList<>();
		for (Inst in : account(username).widgets)
			out.add(in.id);
		return out;
	}

	/** The account's Twitter screen name: the user name given when the Twitter widget was added, else the username. */
	public synchronized String screenName(String username) {
		return screen(account(username));
	}

	private Account account(String username) {
		Account a = accounts.get(username);
		if (a == null)
			throw new IllegalArgumentException("no account " + username);
		return a;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange x) throws IOException {
		Reply r;
		try {
			String path = x.getRequestURI().getPath();
			if (path.startsWith("/twitter/")) {
				synchronized (this) {
					r = twitter.handle(x, path.substring("/twitter/".length()));
				}
			} else {
				String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				r = route(path, Wire.form(body));
			}
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			r = Reply.of(400);
		} catch (Exception e) {
			e.printStackTrace();
			r = Reply.of(500);
		}
		x.getResponseHeaders().set("Content-Type", r.type);
		x.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		if (r.body.length > 0)
			try (OutputStream out = x.getResponseBody()) {
				out.write(r.body);
			}
		x.close();
	}

	Reply twitterReply(int status, String json) {
		return new Reply(status, json, status == 200 && json.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
	}

	private Reply route(String path, Map<String, String> form) throws IOException {
		if (path.startsWith("/location/find/csv/"))
			return findLocation(path.substring("/location/find/csv/".length()));
		boolean known = path.equals("/login/") || path.startsWith("/request") || path.startsWith("/widgets/") || path.startsWith("/tag/url/")
				|| path.startsWith("/share/url/") || path.startsWith("/im/") || path.startsWith("/greader/");
		if (!known)
			return Reply.of(404);
		String request = form.get("request");
		if (request == null)
			return Reply.of(400);
		Wire.Envelope e = Wire.Envelope.parse(request);
		if (path.equals("/request/signup"))
			return signup(e);
		Account a = auth(e);
		switch (path) {
		case "/login/":
			return Reply.of(a == null ? 403 : 200);
		case "/request":
			return a == null ? Reply.of(403) : request(a, e);
		case "/request/full-items":
			return a == null ? Reply.of(403) : fullItems(a, e);
		case "/widgets/list":
			return a == null ? Reply.of(403) : list(e);
		case "/widgets/add":
			return a == null ? Reply.of(403) : add(a, e.tail, false);
		case "/widgets/edit":
			return a == null ? Reply.of(403) : add(a, e.tail, true);
		case "/widgets/remove":
			return a == null ? Reply.of(403) : remove(a, e.tail);
		case "/widgets/order":
			return a == null ? Reply.of(403) : order(a, e.tail);
		default:
		}
		if (path.startsWith("/tag/url/") || path.startsWith("/share/url/")) {
			if (a == null)
				return Reply.of(403);
			boolean tag = path.startsWith("/tag/url/");
			String rest = path.substring(tag ? "/tag/url/".length() : "/share/url/".length());
			synchronized (this) {
				(tag ? tagged : shared).add(new Kept(a.username, rest, e.tail.str()));
			}
			return Reply.of(200);
		}
		if (path.startsWith("/im/"))
			return a == null ? Reply.of(403) : im(a, path.substring(4).split("/"), e.tail);
		if (path.startsWith("/greader/"))
			return a == null ? Reply.of(403) : greader(a, path.substring(9).split("/"), e.tail);
		return Reply.of(404);
	}

	// ---------------------------------------------------------------- accounts

	private synchronized Account auth(Wire.Envelope e) {
		Account a = accounts.get(e.username);
		if (a == null)
			return null;
		if (e.pw.equals(a.pwHash))
			return a;
		// the client sends "" when its password is "" (by reference), sha1(username+"\0") otherwise
		if (e.pw.isEmpty() && a.pwHash.equals(Protocol.sha1(a.username + '\0')))
			return a;
		return null;
	}

	private Account create(String username, String pwHash, String email, String firstName, String lastName) {
		Account a = new Account(username);
		a.pwHash = pwHash;
		a.email = email;
		a.firstName = firstName;
		a.lastName = lastName;
		for (Content.Entry entry : content.catalog.values())
			if (entry.isDefault)
				a.widgets.add(newInst(entry, entry.title, "", "", "", ""));
		accounts.put(username, a);
		return a;
	}

	/** TAIL: S cloudSecret S email S firstName S lastName; pw is "*" for an anonymous signup. */
	private synchronized Reply signup(Wire.Envelope e) {
		String secret = e.tail.str(), email = e.tail.str(), first = e.tail.str(), last = e.tail.str();
		if (!secret.equals(Protocol.sha1(e.userid + '\0' + e.pw)))
			return Reply.of(400);
		if ("*".equals(e.pw)) {
			String username = "*" + e.userid;
			if (!accounts.containsKey(username))
				create(username, Protocol.sha1(username + '\0'), email, first, last);
			return Reply.of(200);
		}
		if (e.username.isEmpty() || e.username.startsWith("*") || e.pw.isEmpty())
			return Reply.of(400);
		if (accounts.containsKey(e.username))
			return Reply.of(409);
		create(e.username, e.pw, email, first, last);
		return Reply.of(200);
	}

	// ---------------------------------------------------------------- /request

	/** TAIL: H8 now H8 nextAlarm B fullArticle H2 n {H2 type H8 id H8 feedId H8 version}. */
	private synchronized Reply request(Account a, Wire.Envelope e) throws IOException {
		Wire.In t = e.tail;
		t.raw(8 + 8 + 1);
		int n = t.hex(2);
		Map<Integer, Integer> sentVersion = new HashMap<>(), sentIds = new HashMap<>(), ownIds = new HashMap<>();
		for (int i = 0; i < n; i++) {
			t.hex(2);
			int id = t.hex(8), feedId = t.hex(8), version = t.hex(8);
			sentVersion.put(feedId, version);
			sentIds.merge(id, 1, Integer::sum);
		}
		for (Inst in : a.widgets)
			ownIds.merge(in.id, 1, Integer::sum);

		StringBuilder records = new StringBuilder();
		for (Inst in : a.widgets) {
			Widget w = build(a, in, 0);
			w.setVersion(1);
			String fingerprint = w.createStream();
			if (!fingerprint.equals(in.fingerprint)) {
				in.fingerprint = fingerprint;
				in.version = tick();
				in.issued.add(in.version);
			}
			Integer had = sentVersion.get(in.feedId);
			if (had != null && had == in.version && sentIds.getOrDefault(in.id, 0) == 1 && ownIds.get(in.id) == 1) {
				records.append(unchanged(in)); // the client keeps its cached widget of this id
				continue;
			}
			if (in.id == TWITTER && had != null && in.issued.contains(had))
				w = build(a, in, had); // only tweets it has not seen: the client merges Twitter items without de-duplicating
			w.setVersion(in.version);
			records.append(fit(w));
		}
		int now = (int) (System.currentTimeMillis() / 1000);
		String body = "0000" + Wire.str(e.locale) + Wire.hex(0, 8) + Wire.str("") + Wire.hex(now, 8) + Wire.hex(now + 1200, 8)
				+ "0002" + "00" // ADSLEN = 2 + 8 * nAds; no ads
				+ Wire.hex(a.widgets.size(), 2) + records;
		return Reply.text(Wire.framed(body));
	}

	/** A version-0 record: header only. */
	private static String unchanged(Inst in) throws UnsupportedEncodingException {
		Widget w = new Widget();
		header(w, in, in.title);
		w.setVersion(0);
		String h = w.createStreamHeader();
		return Wire.hex(Wire.bytes(h), 4) + h;
	}

	private static void header(Widget w, Inst in, String title) {
		w.setType(typeCode(in.type));
		w.setId(in.id);
		w.setFeedId(in.feedId);
		w.setErrorCode(0);
		w.setErrorMessage("");
		w.setAdId(0);
		w.setWidgetUpdate(true);
		w.setTitle(title);
		w.setGraphicsUrl("");
		w.setIconUrl(in.entry == null ? "" : in.entry.icon);
	}

	static int typeCode(String type) {
		switch (type) {
		case "rss":
			return Widget.WIDGET_TYPE_RSS;
		case "im":
			return Widget.WIDGET_TYPE_IM;
		case "weather":
			return Widget.WIDGET_TYPE_WEATHER;
		case "greader":
			return Widget.WIDGET_TYPE_GREADER;
		default:
			throw new IllegalArgumentException(type);
		}
	}

	/** The widget with its full content; for Twitter with since > 0 only the tweets newer than that version. */
	private Widget build(Account a, Inst in, int since) {
		switch (in.type) {
		case "rss":
			return rss(in);
		case "weather":
			return weather(in);
		case "greader":
			return greader(a, in);
		default:
			return im(a, in, since);
		}
	}

	private RSSWidget rss(Inst in) {
		RSSWidget w = new RSSWidget();
		header(w, in, in.title);
		ArrayList<RSSItem> items = new ArrayList<>();
		try {
			for (Content.Story s : stories(in)) {
				if (items.size() == 40)
					break;
				RSSItem it = new RSSItem();
				it.setHeadline(s.title);
				it.setSummary(s.summary);
				it.setUrl(s.link);
				it.setItemPermanentKey(key("rss:" + in.feedId + ":" + s.guid));
				it.setItemVersion(hash(s.title + "\n" + s.summary + "\n" + s.link));
				items.add(it);
			}
		} catch (IOException ex) {
			w.setErrorCode(1);
			w.setErrorMessage(Wire.cut(String.valueOf(ex.getMessage()), 200));
		}
		Wire.set(w, "items", items);
		return w;
	}

	private List<Content.Story> stories(Inst in) throws IOException {
		return Content.parseRss(content.feed(in.url.isEmpty() ? in.entry.source : in.url));
	}

	private WeatherWidget weather(Inst in) {
		WeatherWidget w = new WeatherWidget();
		header(w, in, in.title);
		Content.Place p = content.place(in.weatherCode);
		ArrayList<WeatherItem> items = new ArrayList<>();
		if (p == null) { // the code went out of the locations file; keep the widget (an empty location drops it)
			w.setLocation(in.weatherCode);
			w.setErrorCode(1);
			w.setErrorMessage("unknown location");
		} else {
			w.setLocation(p.location);
			w.setLatitude(p.lat);
			w.setLongitude(p.lon);
			w.setTimezone(p.timezone);
			w.setWeatherIcon(p.icon);
			w.setWeatherTemp(p.temp);
			w.setBriefDesc(p.brief);
			w.setLongDesc(p.longDesc);
			int today = (int) (System.currentTimeMillis() / 1000 / 86400 * 86400); // midnight GMT
			for (String[] d : p.days) {
				// days ahead|sunrise|sunset|day icon|night icon|max|min|brief day|brief night|long day|long night
				WeatherItem it = new WeatherItem();
				int day = today + Integer.parseInt(d[0]) * 86400;
				it.setDaytime(day);
				it.setSunrise(day + clock(d[1]));
				it.setSunset(day + clock(d[2]));
				it.setDayWeatherIcon(d[3]);
				it.setNightWeatherIcon(d[4]);
				it.setMaxTemp(Integer.parseInt(d[5]));
				it.setMinTemp(Integer.parseInt(d[6]));
				it.setBriefDescDay(d[7]);
				it.setBriefDescNight(d[8]);
				it.setLongDescDay(d[9]);
				it.setLongDescNight(d[10]);
				items.add(it);
			}
		}
		Wire.set(w, "items", items);
		return w;
	}

	private static int clock(String hhmm) {
		int v = Integer.parseInt(hhmm);
		return v / 100 * 3600 + v % 100 * 60;
	}

	private GReaderWidget greader(Account a, Inst in) {
		GReaderWidget w = new GReaderWidget();
		header(w, in, in.title);
		w.setUpdateUrlTemplate(url() + "/greader/" + in.feedId + "/update");
		ArrayList<GReaderItem> items = new ArrayList<>();
		for (Content.Reading r : content.readings) {
			boolean[] m = marks(a, r);
			GReaderItem it = new GReaderItem();
			Wire.set(it, "timestamp", started - r.minutesAgo * 60);
			it.setId(r.id);
			it.setOrigin(r.origin);
			it.setHeadline(r.headline);
			it.setSummary(r.summary);
			it.setUrlFullArticle(r.url);
			it.setStarred(m[0]);
			it.setRead(m[1]);
			it.setLiked(m[2]);
			it.setShared(m[3]);
			it.setTags(new ArrayList<>(r.tags));
			it.setItemPermanentKey(key("greader:" + in.feedId + ":" + r.id));
			it.setItemVersion(hash(r.headline + r.summary + r.url + m[0] + m[1] + m[2] + m[3]));
			items.add(it);
		}
		Wire.set(w, "items", items);
		return w;
	}

	private static boolean[] marks(Account a, Content.Reading r) {
		return a.marks.computeIfAbsent(r.id, k -> new boolean[] { r.starred, false, false, false });
	}

	private IMWidget im(Account a, Inst in, int since) {
		IMWidget w = new IMWidget();
		boolean tw = in.id == TWITTER;
		String screen = screen(a);
		header(w, in, tw ? "Twitter @" + screen : "Facebook");
		w.setInputFieldText(tw ? "What's happening?" : "What's on your mind?");
		w.setButtonIconUrl("");
		w.setSendUrlTemplate(url() + "/im/" + in.feedId + "/send");
		List<IMItem> items = w.getAllItems();
		for (Msg m : a.stream(in.id)) {
			if (items.size() == 50)
				break;
			if (m.seq <= since)
				continue;
			IMItem it = new IMItem();
			it.setTimestamp(m.time);
			it.setType(m.kind);
			it.setFrom(m.from);
			it.setMessage(m.text);
			it.setUrl(tw ? url() + "/twitter/" + URLEncoder.encode(m.from, StandardCharsets.UTF_8).replace("+", "%20") + "/status/" + m.key : "");
			it.setReplyInputField(tw ? "@" + m.from + " " : "Write a comment...");
			it.setReplyIcon("");
			// Facebook reads the poster's id off this: drop 2 chars, then from the last '/' to the last '_'
			it.setReplyUrlTemplate(url() + "/im/" + in.feedId + "/reply/" + m.uid + "_" + m.key + "/r");
			it.setLikesCount(m.likers.size());
			it.setUserLikes(m.likers.contains(tw ? Twitter.norm(screen) : a.username));
			it.setItemPermanentKey(m.key);
			it.setItemVersion(m.version);
			it.setParentKey(m.parent);
			items.add(it);
		}
		return w;
	}

	String screen(Account a) {
		Inst in = a.byId(TWITTER);
		return in != null && !in.urlUsername.isEmpty() ? in.urlUsername : a.username;
	}

	/** The record, with items dropped from the end until it fits the H4 sizes (65535 bytes). */
	private static String fit(Widget w) throws UnsupportedEncodingException {
		List<?> items = w instanceof RSSWidget ? ((RSSWidget) w).getItems()
				: w instanceof IMWidget ? ((IMWidget) w).getAllItems()
				: w instanceof WeatherWidget ? ((WeatherWidget) w).getItems() : ((GReaderWidget) w).getItems();
		String s = w.createStream();
		while (Wire.bytes(s) - 4 > 0xFFFF && !items.isEmpty()) {
			items.remove(items.size() - 1);
			s = w.createStream();
		}
		return s;
	}

	/** A permanentKey: stable for the same name, unique across all feeds, positive, at most 0x7FFFFFFF. */
	private int key(String name) {
		Integer k = keys.get(name);
		if (k == null) {
			int h = hash(name);
			while (h == 0 || usedKeys.contains(h))
				h = (h + 1) & 0x7FFFFFFF;
			k = h;
			keys.put(name, k);
			usedKeys.add(k);
		}
		return k;
	}

	private static int hash(String s) {
		return (int) (UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & 0x7FFFFFFF);
	}

	int uid(String name) {
		return uids.computeIfAbsent(name, k -> 100001 + uids.size());
	}

	Msg newMsg(String kind, String from, String text, int parent) {
		Msg m = new Msg();
		m.kind = kind;
		m.from = from;
		m.text = text;
		m.parent = parent;
		m.uid = uid(from);
		m.seq = m.version = tick();
		m.time = (int) (System.currentTimeMillis() / 1000);
		m.key = key("im:" + started + ":" + (++messages));
		return m;
	}

	Iterable<Account> accounts() {
		return accounts.values();
	}

	// ---------------------------------------------------------------- /request/full-items

	/** TAIL: H2 nFeeds {H8 feedId H2 nUrls {S url}}; per url: S url H8 status S statusMessage S content. */
	private synchronized Reply fullItems(Account a, Wire.Envelope e) {
		Wire.In t = e.tail;
		int nFeeds = t.hex(2);
		StringBuilder sb = new StringBuilder(Wire.hex(nFeeds, 2));
		for (int i = 0; i < nFeeds; i++) {
			int feedId = t.hex(8), nUrls = t.hex(2);
			Inst in = a.find(feedId);
			List<Content.Story> stories = Collections.emptyList();
			if (in != null && "rss".equals(in.type))
				try {
					stories = stories(in);
				} catch (IOException ex) {
					// every url of this feed gets a non-zero status below
				}
			sb.append(Wire.hex(feedId, 8)).append(Wire.hex(nUrls, 2));
			for (int j = 0; j < nUrls; j++) {
				String url = t.str();
				Content.Story found = null;
				for (Content.Story s : stories)
					if (s.link.equals(url))
						found = s;
				sb.append(Wire.str(url));
				if (found != null)
					sb.append(Wire.hex(0, 8)).append(Wire.str("")).append(Wire.str(Wire.cut(found.article, 0xFFFF)));
				else
					sb.append(Wire.hex(404, 8)).append(Wire.str("not found")).append(Wire.str(""));
			}
		}
		return Reply.text(Wire.framed("0000" + Wire.str(e.locale) + sb));
	}

	// ---------------------------------------------------------------- /widgets/*

	/** H2 n {H8 id "01" S title S icon S category}, after H8 total, "0000" and the language. */
	private Reply list(Wire.Envelope e) {
		StringBuilder sb = new StringBuilder(Wire.hex(content.catalog.size(), 2));
		for (Content.Entry c : content.catalog.values())
			sb.append(Wire.hex(c.id, 8)).append("01").append(Wire.str(c.title)).append(Wire.str(c.icon)).append(Wire.str(c.category));
		return Reply.text(Wire.framed("0000" + Wire.str(e.locale) + sb));
	}

	/** TAIL: H8 id [H8 feedId, edit only] S title S url S urlUsername S urlPassword "14" S weatherCode; answers the feedId, "0" on failure. */
	private synchronized Reply add(Account a, Wire.In t, boolean edit) {
		int id = t.hex(8);
		int feedId = edit ? t.hex(8) : 0;
		String title = t.str(), url = t.str(), user = t.str(), password = t.str();
		t.raw(2);
		String code = t.str();
		Content.Entry entry = content.catalog.get(id);
		if (edit) {
			Inst in = a.find(feedId);
			if (in == null || in.id != id)
				return Reply.text("0");
			if ("weather".equals(in.type) && !code.isEmpty()) {
				if (content.place(code) == null)
					return Reply.text("0");
				in.weatherCode = code;
			}
			if (!title.isEmpty())
				in.title = title;
			if ("rss".equals(in.type) && !url.isEmpty())
				in.url = url;
			if (!user.isEmpty())
				in.urlUsername = user;
			if (!password.isEmpty())
				in.urlPassword = password;
			return Reply.text(String.valueOf(in.feedId));
		}
		if (entry == null && url.isEmpty())
			return Reply.text("0"); // neither a catalog widget nor a custom feed
		if (entry != null && !"rss".equals(entry.type) && !"weather".equals(entry.type) && a.byId(id) != null)
			return Reply.text("0"); // one Twitter, Facebook and Google Reader widget per account
		if (entry != null && "weather".equals(entry.type) && content.place(code.isEmpty() ? entry.source : code) == null)
			return Reply.text("0");
		Inst in = entry != null ? newInst(entry, title.isEmpty() ? entry.title : title, url, user, password, code) : newCustom(id, title, url);
		a.widgets.add(in);
		return Reply.text(String.valueOf(in.feedId));
	}

	private Inst newInst(Content.Entry entry, String title, String url, String user, String password, String code) {
		Inst in = new Inst();
		in.id = entry.id;
		in.feedId = nextFeedId++;
		in.entry = entry;
		in.type = entry.type;
		in.title = title;
		in.url = "rss".equals(entry.type) ? url : "";
		in.urlUsername = user;
		in.urlPassword = password;
		in.weatherCode = "weather".equals(entry.type) ? (code.isEmpty() ? entry.source : code) : "";
		return in;
	}

	private Inst newCustom(int id, String title, String url) {
		Inst in = new Inst();
		in.id = id;
		in.feedId = nextFeedId++;
		in.type = "rss";
		in.title = title.isEmpty() ? url : title;
		in.url = url;
		return in;
	}

	/** TAIL: H8 id H8 feedId; "1" when removed. */
	private synchronized Reply remove(Account a, Wire.In t) {
		int id = t.hex(8), feedId = t.hex(8);
		Inst in = a.find(feedId);
		if (in == null || in.id != id)
			return Reply.text("0");
		a.widgets.remove(in);
		return Reply.text("1");
	}

	/** TAIL: H8 now H8 nextAlarm "F" H2 n {H2 type H8 id H8 feedId H8 version}; widgets it leaves out keep their turn after the listed ones. */
	private synchronized Reply order(Account a, Wire.In t) {
		t.raw(8 + 8 + 1);
		int n = t.hex(2);
		List<Inst> ordered = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			t.hex(2);
			t.hex(8);
			Inst in = a.find(t.hex(8));
			t.hex(8);
			if (in != null && !ordered.contains(in))
				ordered.add(in);
		}
		for (Inst in : a.widgets)
			if (!ordered.contains(in))
				ordered.add(in);
		a.widgets.clear();
		a.widgets.addAll(ordered);
		return Reply.of(200);
	}

	// ---------------------------------------------------------------- weather search

	/**
	 * Lines "CODE,Display Name\r\n" (the client drops each line's last character). With no match it
	 * answers 404: the client has no "no results" case; an empty or comma-less body and any status but
	 * 200 all give null ("Error Processing request"), while "\n" would give an empty list whose Save
	 * button then throws a NullPointerException in GalleryActivity.
	 */
	private Reply findLocation(String q) {
		String query = q.trim().toLowerCase();
		StringBuilder sb = new StringBuilder();
		if (!query.isEmpty())
			for (Map.Entry<String, String> l : content.locations.entrySet())
				if (l.getValue().toLowerCase().contains(query) || l.getKey().equalsIgnoreCase(query))
					sb.append(l.getKey()).append(',').append(l.getValue()).append("\r\n");
		return sb.length() == 0 ? Reply.of(404) : Reply.text(sb.toString());
	}

	// ---------------------------------------------------------------- IM templates

	/** /im/<feedId>/send and /im/<feedId>/reply/<uid>_<key>/r; TAIL: S status S widgetID. */
	private synchronized Reply im(Account a, String[] p, Wire.In t) {
		Inst in = a.find(Integer.parseInt(p[0]));
		if (in == null || (in.id != TWITTER && in.id != FACEBOOK))
			return Reply.of(404);
		String status = t.str(), widgetID = t.str();
		boolean tw = in.id == TWITTER;
		if ("send".equals(p[1])) {
			if (status.isBlank())
				return Reply.of(400);
			if (tw)
				twitter.tweet(newMsg("tweet", screen(a), status, 0), a);
			else
				a.stream(FACEBOOK).add(0, newMsg("post", a.displayName(), status, 0));
			return Reply.of(200);
		}
		if (!"reply".equals(p[1]) || p.length < 3)
			return Reply.of(404);
		int key = Integer.parseInt(p[2].substring(p[2].lastIndexOf('_') + 1));
		Msg target = null;
		for (Msg m : a.stream(in.id))
			if (m.key == key)
				target = m;
		if (target == null)
			return Reply.of(404);
		if (tw) {
			if (!widgetID.isEmpty() || status.isBlank())
				return Reply.of(400);
			twitter.tweet(newMsg("tweet", screen(a), status, 0), a);
			return Reply.of(200);
		}
		Msg post = target;
		if (target.parent != 0)
			for (Msg m : a.stream(FACEBOOK))
				if (m.key == target.parent)
					post = m;
		switch (widgetID) {
		case "":
			if (status.isBlank())
				return Reply.of(400);
			a.stream(FACEBOOK).add(0, newMsg("comment", a.displayName(), status, post.key));
			return Reply.of(200);
		case "add":
		case "remove":
			boolean changed = "add".equals(widgetID) ? target.likers.add(a.username) : target.likers.remove(a.username);
			if (changed)
				target.version = tick();
			return Reply.of(200);
		default:
			return Reply.of(400);
		}
	}

	// ---------------------------------------------------------------- Google Reader

	/** /greader/<feedId>/update; TAIL: S itemId c star c read c like c share "00000" ('+' sets, '-' clears, else unchanged). */
	private synchronized Reply greader(Account a, String[] p, Wire.In t) {
		Inst in = a.find(Integer.parseInt(p[0]));
		if (in == null || in.id != GREADER || p.length < 2 || !"update".equals(p[1]))
			return Reply.of(404);
		String itemId = t.str();
		String flags = t.raw(4);
		for (Content.Reading r : content.readings)
			if (r.id.equals(itemId)) {
				boolean[] m = marks(a, r);
				for (int i = 0; i < 4; i++)
					if (flags.charAt(i) == '+')
						m[i] = true;
					else if (flags.charAt(i) == '-')
						m[i] = false;
				return Reply.of(200);
			}
		return Reply.of(404);
	}
}
