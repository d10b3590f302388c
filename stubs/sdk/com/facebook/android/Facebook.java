// Stand-in for the Facebook Android SDK (com.facebook.android), the sign-in and social service the app posts
// to through the Graph API. There is no Facebook here: the service keeps in memory, by graph path, the posts,
// comments and likes posted to it and answers from them with the Graph API's JSON.
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class Facebook {
	// what was posted to each connection ("me/feed", "<object>/comments", "<object>/likes"), and each object by its id
	static final HashMap<String, ArrayList<JSONObject>> connections = new HashMap<String, ArrayList<JSONObject>>();
	static final HashMap<String, JSONObject> objects = new HashMap<String, JSONObject>();

	/**
	 * A Graph API call: a POST to a connection keeps a new object there (its message, if any) and answers its id;
	 * a GET answers an object by its id, or a connection's objects as "data". Any other path is unknown.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws FacebookError {
		synchronized (Facebook.class) {
			boolean connection = graphPath.indexOf('/') > 0
					&& Arrays.asList("feed", "comments", "likes").contains(graphPath.substring(graphPath.lastIndexOf('/') + 1));
			if ("POST".equals(httpMethod) && connection) {
				String id = String.valueOf(objects.size() + 1);
				HashMap<String, String> object = new HashMap<String, String>();
				object.put("id", id);
				if (parameters.getString("message") != null)
					object.put("message", parameters.getString("message"));
				objects.put(id, new JSONObject(object));
				if (!connections.containsKey(graphPath))
					connections.put(graphPath, new ArrayList<JSONObject>());
				connections.get(graphPath).add(objects.get(id));
				return new JSONObject(Collections.singletonMap("id", id)).toString();
			}
			if ("GET".equals(httpMethod) && connection) {
				ArrayList<JSONObject> data = connections.containsKey(graphPath) ? connections.get(graphPath) : new ArrayList<JSONObject>();
				return new JSONObject(Collections.singletonMap("data", new JSONArray(data))).toString();
			}
			if ("GET".equals(httpMethod) && objects.containsKey(graphPath))
				return objects.get(graphPath).toString();
			throw new FacebookError("Unknown path components: /" + graphPath);
		}
	}
}
