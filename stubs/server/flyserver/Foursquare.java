// Stand-in for Foursquare's dead v1 API (2010), the check-in the app calls:
// POST <url>/foursquare/v1/checkin with Basic auth (the account's e-mail or phone and password) and the
// form fields vid, shout, private, twitter, facebook; it answers the v1 <checkin> XML. FlyFourSquare's
// checkinURL is pointed at it by the start runner and the tests (Phone.useServer).
// It keeps each account's check-ins per venue of data/venues.txt and scores them: 1 point a check-in,
// 5 more the first time at a venue; badge Newbie for an account's first check-in, Local for its third at
// one venue. A wrong or missing password gets 401, a venue it does not know 400.
package flyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Foursquare implements HttpHandler {
	private final Map<String, String[]> venues = new LinkedHashMap<>(); // id -> id, name, address, city
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, List<String>> checkins = new HashMap<>(); // account -> "vid private=p twitter=t facebook=f: shout"
	private final Map<String, Map<String, Integer>> counts = new HashMap<>(); // account -> venue id -> check-ins there
	private int nextId = 5001;

	Foursquare(Path dataDir) throws IOException {
		for (String line : Files.readAllLines(dataDir.resolve("venues.txt"), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				venues.put(line.split("\\|")[0], line.split("\\|", -1));
	}

	/** A Foursquare account (its e-mail or phone and password) for the Basic-auth check-in. */
	public synchronized void addUser(String login, String password) {
		passwords.put(login, password);
	}

	/** The account's check-ins as received, oldest first: "vid private=p twitter=t facebook=f: shout". */
	public synchronized List<String> checkins(String login) {
		return new ArrayList<>(checkins.getOrDefault(login, List.of()));
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		Map<String, String> form = Wire.form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		int status = 200;
		String body;
		synchronized (this) {
			String login = user(x);
			String[] venue = venues.get(form.getOrDefault("vid", ""));
			if (!x.getRequestURI().getPath().equals("/foursquare/v1/checkin") || !"POST".equals(x.getRequestMethod())) {
				status = 404;
				body = "<error>Not found</error>";
			} else if (login == null) {
				status = 401;
				body = "<unauthorized>Could not authenticate you.</unauthorized>";
				x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Foursquare\"");
			} else if (venue == null) {
				status = 400;
				body = "<error>No such venue</error>";
			} else
				body = checkin(login, venue, form);
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		x.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String checkin(String login, String[] venue, Map<String, String> form) {
		String shout = form.getOrDefault("shout", "");
		checkins.computeIfAbsent(login, k -> new ArrayList<>()).add(venue[0] + " private=" + form.getOrDefault("private", "0")
				+ " twitter=" + form.getOrDefault("twitter", "0") + " facebook=" + form.getOrDefault("facebook", "0") + ": " + shout);
		Map<String, Integer> mine = counts.computeIfAbsent(login, k -> new HashMap<>());
		int here = mine.merge(venue[0], 1, Integer::sum);
		StringBuilder sb = new StringBuilder("<checkin><id>").append(nextId++).append("</id><created>")
				.append(String.format(Locale.US, "%ta, %<td %<tb %<ty %<tT %<tz", new Date())).append("</created>")
				.append("<message>OK! We've got you @ ").append(xml(venue[1])).append(".</message>")
				.append("<venue><id>").append(venue[0]).append("</id><name>").append(xml(venue[1])).append("</name><address>")
				.append(xml(venue[2])).append("</address><city>").append(xml(venue[3])).append("</city></venue>");
		if (checkins.get(login).size() == 1 || here == 3) {
			sb.append("<badges>");
			if (checkins.get(login).size() == 1)
				sb.append("<badge><id>1</id><name>Newbie</name><description>Congrats on your first check-in!</description></badge>");
			if (here == 3)
				sb.append("<badge><id>2</id><name>Local</name><description>Three times at ").append(xml(venue[1])).append("!</description></badge>");
			sb.append("</badges>");
		}
		sb.append("<scoring><score><points>1</points><message>For checking in</message></score>");
		if (here == 1)
			sb.append("<score><points>5</points><message>First time @ ").append(xml(venue[1])).append("!</message></score>");
		return sb.append("</scoring></checkin>").toString();
	}

	/** The login of a Basic Authorization header when its password matches, else null. */
	private String user(HttpExchange x) {
		String[] login = Wire.basicAuth(x);
		return login != null && login[1].equals(passwords.get(login[0])) ? login[0] : null;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
