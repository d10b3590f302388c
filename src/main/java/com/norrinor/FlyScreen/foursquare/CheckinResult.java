/*
 * The parsed check-in answer. Both lists start empty and the total starts at zero until the parser
 * fills them.
 */
package com.norrinor.FlyScreen.foursquare;

import java.util.ArrayList;
import java.util.List;

// What Foursquare answers to a check-in
public class CheckinResult {
	public String message;
	public List<Score> scores = new ArrayList<Score>();
	public int total;
	public List<String> badges = new ArrayList<String>();

	public static class Score {
		public int points;
		public String message = "";
	}
}
