/*
 * Decodes the current weather for one place plus a list of daily forecasts from a hex-framed
 * stream, picks an Android drawable for current conditions, and re-encodes everything in the same
 * framing. parseMe reads the widget fields in a fixed order and hands each forecast's slice to
 * WeatherItem.parseMe. createStream writes the same fields in the same order, so the two must
 * change together. Unlike RSSWidget, oldWidget is ignored and each parse replaces the forecast
 * list.
 */
package com.norrinor.FlyScreen.protocol;

import com.norrinor.FlyScreen.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class WeatherWidget extends Widget {

	/**
	 * The strings start empty rather than null and keep their values when parseMe skips decoding.
	 */
	String location = "";
	int latitude;
	int longitude;
	int timezone;
	String weatherIcon = "";
	int weatherTemp;
	String briefDesc = "";
	String longDesc = "";

	int number;
	ArrayList<WeatherItem> items;

	/**
	 * @arg alteredData (including the widget header), oldWidget
	 * @brief it decodes the widget.
	 * @return void
	 * */
	@Override
	public void parseMe(ByteArrayWrapper alteredData, Widget oldWidget) {

		// items is replaced before the check, so a skipped payload leaves an empty list; the other
		// fields are not reset and keep whatever they held before.
		items = new ArrayList<WeatherItem>();
		int begin = 0;
		int size = 0;
		int i;

		// an all-zero payload carries no weather data
		if (!"002600000000000000000000000000000000000000".equals(alteredData.toString())) {

			// size
			begin += 4;

			// location
			size = Integer.parseInt(alteredData.substringAndToString(begin,
					begin + 4), 16);
			begin += 4;
			location = alteredData.substringAndToString(begin, begin + size);
			begin += size;

			// latitude
			latitude = Integer.parseInt(alteredData.substringAndToString(
					begin, begin + 4), 16);
			begin += 4;

			// longitude
			longitude = Integer.parseInt(alteredData.substringAndToString(
					begin, begin + 4), 16);
			begin += 4;

			// timezone
			long t = Long.parseLong(alteredData.substringAndToString(begin,
					begin + 8), 16);
			// The 8 hex digits hold a 32-bit value, and anything above Integer.MAX_VALUE is read
			// as negative two's complement. Example: "FFFF8F80" is 4294938496, and (4294967295 -
			// 4294938496 + 1) * -1 gives -28800.
			long tmp = Long.parseLong("FFFFFFFF", 16);
			if (t > Integer.MAX_VALUE)
				timezone = (int) ((tmp - t) + 1) * -1;
			else
				timezone = (int) t;
			begin += 8;

			// weather icon
			size = Integer.parseInt(alteredData
					.substringAndToString(begin, begin + 4), 16);
			begin += 4;
			weatherIcon = alteredData.substringAndToString(begin, begin + size);
			begin += size;

			// weather temperature
			t = Long.parseLong(alteredData.substringAndToString(begin,
					begin + 4), 16);
			// The temperature uses the 16-bit form with the 60000 cut-off, as in WeatherItem; for
			// example "FFFE" gives -2.
			tmp = Long.parseLong("FFFF", 16);
			if (t > 60000)
				weatherTemp = (int) ((tmp - t) + 1) * -1;
			else
				weatherTemp = (int) t;
			begin += 4;

			// brief description
			size = Integer.parseInt(alteredData.substringAndToString(begin,
					begin + 4), 16);
			begin += 4;
			briefDesc = alteredData.substringAndToString(begin, begin + size);
			begin += size;

			// long description
			size = Integer.parseInt(alteredData.substringAndToString(begin,
					begin + 4), 16);
			begin += 4;
			longDesc = alteredData.substringAndToString(begin, begin + size);
			begin += size;

			//number
			number = Integer.parseInt(alteredData.substringAndToString(begin, begin+2),16);
			begin += 2;
			
			// items
			for (i = 0; i < number; i++) {
				// Each forecast is preceded by its 4-digit size and parsed from its own slice, so
				// begin needs only that size to reach the next forecast.
				size = Integer.parseInt(alteredData.substringAndToString(begin,
						begin + 4), 16);
				begin += 4;
				WeatherItem item = new WeatherItem();
				item.parseMe(alteredData.substring(begin, begin + size));
				begin += size;
				items.add(item);
			}

		}

	}

	/**
	 * @arg none
	 * @brief it returns the items arraylist
	 * @return ArrayList<WeatherItem>
	 * */
	public ArrayList<WeatherItem> getItems() {
		return items;
	}

	// getters
	public String getLocation() {
		return location;
	}


	public int getWeatherTemp() {
		return weatherTemp;
	}

	/**
	 * @arg none
	 * @brief it decodes the corresponding icon
	 * @return R.drawable
	 * */
	public int getIconDrawable() {
		// Same fallback rules as WeatherItem.getIconDrawable: empty, null, short or non-numeric
		// icons end at cloudy through the guard or the catch. This version also maps codes 33 to
		// 44 and uses the drawables without the _sm suffix.
		int drawable = R.drawable.cloudy;
		int number = 0;

		try {
			if ("".equals(weatherIcon))
				drawable = R.drawable.cloudy;
			else {
				// Only the last two characters choose the picture; for example, a code ending in
				// "33" gives moon.
				number = Integer.parseInt(weatherIcon.substring(weatherIcon
						.length() - 2));
				switch (number) {
				case 1:
				case 5:
				case 30:
					drawable = R.drawable.sun;
					break;
				case 2:
				case 3:
				case 4:
				case 6:
					drawable = R.drawable.sun_cloud;
					break;
				case 7:
				case 8:
				case 11:
				case 31:
				case 32:
					drawable = R.drawable.cloudy;
					break;
				case 12:
				case 13:
				case 14:
				case 18:
				case 39:
				case 40:
					drawable = R.drawable.rain;
					break;
				case 15:
				case 16:
				case 17:
				case 41:
				case 42:
					drawable = R.drawable.storm;
					break;
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 29:
				case 43:
				case 44:
					drawable = R.drawable.snow;
					break;
				case 33:
				case 37:
					drawable = R.drawable.moon;
					break;
				case 34:
				case 35:
				case 36:
				case 38:
					drawable = R.drawable.moon_cloud;
					break;

				default:
					drawable = R.drawable.cloudy;
				}
			}

		} catch (Exception e) {
		}

		return drawable;
	}

	/**
	 * @arg none
	 * @brief it creates the stream data correspondent to the widget using the
	 *        protocol
	 * @return String
	 * */
	@Override
	public String createStream() throws UnsupportedEncodingException {
		// As in RSSWidget.createStream, each forecast is prefixed with its UTF-8 byte length. Then
		// the body size, the header and the total size are inserted at the front, in that order.
		// The body size is the 4 digits that parseMe skips first.
		StringBuilder sb = new StringBuilder();
		StringBuilder sbItem = new StringBuilder();
		String header = this.createStreamHeader();

		// location
		sb.append(Protocol.getSizeInHex(location)).append(location);

		// latitude
		sb.append(Protocol.toHexAndAddZeros(latitude, 4));

		// longitude
		sb.append(Protocol.toHexAndAddZeros(longitude, 4));

		// timezone
		sb.append(Protocol.toHexAndAddZeros(timezone, 8));

		// weather icon
		sb.append(Protocol.getSizeInHex(weatherIcon)).append(weatherIcon);

		// temperature
		sb.append(Protocol.toHexAndAddZeros(weatherTemp, 4));

		// brief description
		sb.append(Protocol.getSizeInHex(briefDesc)).append(briefDesc);
		
		// long description
		sb.append(Protocol.getSizeInHex(longDesc)).append(longDesc);

		//number
		sb.append(Protocol.toHexAndAddZeros("" + items.size(), 2));
		
		// items
		for (WeatherItem item : items) {
			// Cleared for each item so that each size prefix counts only that forecast's fields.
			sbItem.setLength(0);

			// day time
			sbItem.append(Protocol.toHexAndAddZeros(item.daytime, 8));

			// sunrise
			sbItem.append(Protocol.toHexAndAddZeros(item.sunrise, 8));

			// sunset
			sbItem.append(Protocol.toHexAndAddZeros(item.sunset, 8));

			// day weather icon
			sbItem.append(Protocol.getSizeInHex(item.dayWeatherIcon)).append(
					item.dayWeatherIcon);

			// night weather icon
			sbItem.append(Protocol.getSizeInHex(item.nightWeatherIcon)).append(
					item.nightWeatherIcon);

			// max temperature
			sbItem.append(Protocol.toHexAndAddZeros(item.maxTemp, 4));

			// min temperature
			sbItem.append(Protocol.toHexAndAddZeros(item.minTemp, 4));

			// brief description of the day
			sbItem.append(Protocol.getSizeInHex(item.briefDescDay)).append(
					item.briefDescDay);

			// brief description of the night
			sbItem.append(Protocol.getSizeInHex(item.briefDescNight)).append(
					item.briefDescNight);

			// long description of the day
			sbItem.append(Protocol.getSizeInHex(item.longDescDay)).append(
					item.longDescDay);

			// long description of the night
			sbItem.append(Protocol.getSizeInHex(item.longDescNight)).append(
					item.longDescNight);

			// size
			sbItem.insert(0, Protocol.toHexAndAddZeros(sbItem.toString()
					.getBytes("UTF-8").length, 4));

			sb.append(sbItem.toString());
		}

		// size
		sb.insert(0, Protocol.toHexAndAddZeros(sb.toString().getBytes("UTF-8").length,
				4));

		// widget header
		sb.insert(0, header);

		// size
		sb.insert(0, Protocol.toHexAndAddZeros(sb.toString().getBytes("UTF-8").length,
				4));

		// Layout: total size, header, body size, location and the other widget fields, count, then
		// each sized forecast.
		return sb.toString();
	}

	public int getLatitude() {
		return latitude;
	}

	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}

	public int getTimezone() {
		return timezone;
	}

	public void setTimezone(int timezone) {
		this.timezone = timezone;
	}

	public String getWeatherIcon() {
		return weatherIcon;
	}

	public void setWeatherIcon(String weatherIcon) {
		this.weatherIcon = weatherIcon;
	}

	public String getBriefDesc() {
		return briefDesc;
	}

	public void setBriefDesc(String briefDesc) {
		this.briefDesc = briefDesc;
	}

	public String getLongDesc() {
		return longDesc;
	}

	public void setLongDesc(String longDesc) {
		this.longDesc = longDesc;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setWeatherTemp(int weatherTemp) {
		this.weatherTemp = weatherTemp;
	}

}
