// Stand-in for FlyScreen's server (and the dead outside web APIs it called): its content.
// Reads only the data files of its own folder (catalog, RSS feeds, weather, locations, Google Reader
// items); a feed may also come from a file: URL inside that folder or an http: URL on loopback.
package flyserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

final class Content {
	static final class Entry {
		int id;
		String type, title, icon, category, source;
		boolean isDefault;
	}

	static final class Story {
		String guid, title, link, summary, article;
	}

	static final class Place {
		String code, location, icon, brief, longDesc;
		int lat, lon, timezone, temp;
		final List<String[]> days = new ArrayList<>();
	}

	static final class Reading {
		String id, origin, headline, summary, url;
		int minutesAgo;
		boolean starred;
		final ArrayList<String> tags = new ArrayList<>();
	}

	final Path dir;
	final Map<Integer, Entry> catalog = new LinkedHashMap<>();
	final Map<String, String> feeds = new HashMap<>(); // feed file name -> RSS XML; setFeed replaces one
	final Map<String, String> locations = new LinkedHashMap<>(); // code -> display name
	final Map<String, Place> places = new HashMap<>();
	final List<Reading> readings = new ArrayList<>();

	Content(Path dir) throws IOException {
		this.dir = dir.toAbsolutePath().normalize();
		for (String[] f : lines("catalog.txt")) {
			Entry e = new Entry();
			e.id = Integer.parseInt(f[0]);
			e.type = f[1];
			e.title = f[2];
			e.icon = f[3];
			e.category = f[4];
			e.isDefault = "yes".equals(f[5]);
			e.source = f.length > 6 ? f[6] : "";
			catalog.put(e.id, e);
		}
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(this.dir, "*.xml")) {
			for (Path p : ds)
				feeds.put(p.getFileName().toString(), Files.readString(p, StandardCharsets.UTF_8));
		}
		for (String[] f : lines("locations.txt"))
			locations.put(f[0], f[1]);
		for (String[] f : lines("weather.txt")) {
			if ("now".equals(f[0])) {
				Place p = new Place();
				p.code = f[1];
				p.location = f[2];
				p.lat = Integer.parseInt(f[3]);
				p.lon = Integer.parseInt(f[4]);
				p.timezone = Integer.parseInt(f[5]);
				p.icon = f[6];
				p.temp = Integer.parseInt(f[7]);
				p.brief = f[8];
				p.longDesc = f[9];
				places.put(p.code, p);
			} else if ("day".equals(f[0])) {
				places.get(f[1]).days.add(Arrays.copyOfRange(f, 2, f.length));
			}
		}
		for (String[] f : lines("greader.txt")) {
			Reading r = new Reading();
			r.id = f[0];
			r.origin = f[1];
			r.headline = f[2];
			r.summary = f[3];
			r.url = f[4];
			r.minutesAgo = Integer.parseInt(f[5]);
			for (String t : f[6].split(","))
				if (!t.isEmpty())
					r.tags.add(t);
			r.starred = "T".equals(f[7]);
			readings.add(r);
		}
	}

	private List<String[]> lines(String name) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				out.add(line.split("\\|", -1));
		return out;
	}

	/** The weather location of a code, or null for a code the locations file does not know. */
	Place place(String code) {
		Place p = places.get(code);
		if (p == null && locations.containsKey(code)) {
			p = new Place(); // a known place without a forecast in weather.txt
			p.code = code;
			p.location = locations.get(code);
			p.icon = p.brief = p.longDesc = "";
		}
		return p;
	}

	/** The RSS XML of a feed source: a feed file name, a file: URL inside this folder, or an http: URL on loopback. */
	String feed(String source) throws IOException {
		if (source.startsWith("http:") || source.startsWith("https:")) {
			URL url = URI.create(source).toURL();
			if (!InetAddress.getByName(url.getHost()).isLoopbackAddress())
				throw new IOException("only loopback feeds can be reached: " + source);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				c.disconnect();
			}
		}
		String name = source;
		if (source.startsWith("file:")) {
			Path p = source.startsWith("file:/") ? Paths.get(URI.create(source)) : dir.resolve(source.substring(5));
			p = p.toAbsolutePath().normalize();
			if (!p.startsWith(dir))
				throw new IOException("feed outside the data folder: " + source);
			name = dir.relativize(p).toString();
		}
		String xml = feeds.get(name);
		if (xml == null)
			throw new IOException("no such feed: " + source);
		return xml;
	}

	static List<Story> parseRss(String xml) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			doc = b.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IOException("not an RSS feed: " + e.getMessage(), e);
		}
		List<Story> out = new ArrayList<>();
		NodeList items = doc.getElementsByTagNameNS("*", "item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			Story s = new Story();
			s.title = child(item, "title");
			s.link = child(item, "link");
			String description = child(item, "description");
			String encoded = child(item, "encoded");
			s.guid = child(item, "guid");
			if (s.guid.isEmpty())
				s.guid = s.link.isEmpty() ? s.title : s.link;
			s.summary = Wire.cut(description.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim(), 1000);
			s.article = encoded.isEmpty() ? description : encoded;
			out.add(s);
		}
		return out;
	}

	private static String child(Element e, String localName) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && localName.equals(n.getLocalName()))
				return n.getTextContent().trim();
		return "";
	}
}
