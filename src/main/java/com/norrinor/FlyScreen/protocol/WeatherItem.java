/*
 * Holds one forecast day decoded from a hex-framed record and turns its fields into display
 * values: a weekday name, a temperature string and an Android drawable id. WeatherWidget creates
 * these in its parseMe and writes the package-visible fields back in createStream, in the same
 * order parseMe reads them.
 */
package com.norrinor.FlyScreen.protocol;

import com.norrinor.FlyScreen.R;

import java.util.Calendar;
import java.util.TimeZone;

public class WeatherItem extends Item{

	int daytime;
	int sunrise;
	int sunset;
	String dayWeatherIcon;
	String nightWeatherIcon;
	int maxTemp;
	int minTemp;
	String briefDescDay;
	String briefDescNight;
	String longDescDay;
	String longDescNight;

	/**
	 * @arg alteredData 
	 * @brief it decodes a weather item.
	 * @return void
	 * */ 
	public void parseMe (ByteArrayWrapper alteredData) {
		// Three 8-hex-digit integers come first, then two size-prefixed icon strings, two 4-digit
		// temperatures and four size-prefixed descriptions; begin is the read cursor.
		int begin =0;
		int size=0;
		
		//day time
		daytime = Integer.parseInt(alteredData.substringAndToString(begin, begin+8),16);
		begin += 8;
		
		//sunrise
		sunrise = Integer.parseInt(alteredData.substringAndToString(begin, begin+8),16);
		begin += 8;
		
		//sunset
		sunset = Integer.parseInt(alteredData.substringAndToString(begin, begin+8),16);
		begin += 8;
		
		//day weather icon
		size = Integer.parseInt(alteredData.substringAndToString(begin, begin+4),16);
		begin +=4;
		dayWeatherIcon = alteredData.substringAndToString(begin, begin+size);
		begin += size;
		
		//night weather icon
		size = Integer.parseInt(alteredData.substringAndToString(begin, begin+4),16);
		begin +=4;
		nightWeatherIcon = alteredData.substringAndToString(begin, begin+size);
		begin += size;
		
		//max temperature
		long t = Long.parseLong(alteredData.substringAndToString(begin, begin+4),16);
		// The 4 hex digits hold a 16-bit value, and readings above 60000 are taken as negative
		// two's complement. Example: "FFFB" is 65531, and (65535 - 65531 + 1) * -1 gives -5, while
		// "0015" stays 21.
		long tmp = Long.parseLong("FFFF",16);
		if (t > 60000)
			maxTemp= (int)((tmp - t)+1)*-1;
		else
			maxTemp = (int)t;
		begin += 4;
		
		//min temperature
		t = Long.parseLong(alteredData.substringAndToString(begin, begin+4),16);
		
		// Same conversion as the maximum, reusing tmp.
		if (t > 60000)
			minTemp = (int)((tmp - t)+1)*-1;
		else
			minTemp = (int)t;
		begin += 4;
		
		//brief description of the day
		size = Integer.parseInt(alteredData.substringAndToString(begin, begin+4),16);
		begin +=4;
		briefDescDay = alteredData.substringAndToString(begin, begin+size);
		begin += size;
		
		//brief description of the night
		size = Integer.parseInt(alteredData.substringAndToString(begin, begin+4),16);
		begin +=4;
		briefDescNight = alteredData.substringAndToString(begin, begin+size);
		begin += size;
		
		//long description of the day
		size = Integer.parseInt(alteredData.substringAndToString(begin, begin+4),16);
		begin +=4;
		longDescDay = alteredData.substringAndToString(begin, begin+size);
		begin += size;
		
		//long description of the night
		size = Integer.parseInt(alteredData.substringAndToString(begin, begin+4),16);
		begin +=4;
		longDescNight = alteredData.substringAndToString(begin, begin+size);
		begin += size;
		
	}
	/**
	 * @arg none
	 * @brief it returns the max and min temperatures
	 * @return String
	 * */ 
	@Override
	public String toString() {
		// Example: maxTemp 21 and minTemp -3 give "21C (-3C)".
		return maxTemp + "C (" + minTemp + "C)";
		
	}



	// getters

	public int getDaytime() {
		return daytime;
	}

	public int getSunrise() {
		return sunrise;
	}

	public int getSunset() {
		return sunset;
	}

	public String getDayWeatherIcon() {
		return dayWeatherIcon;
	}

	public String getNightWeatherIcon() {
		return nightWeatherIcon;
	}

	public int getMaxTemp() {
		return maxTemp;
	}

	public int getMinTemp() {
		return minTemp;
	}

	public String getBriefDescDay() {
		return briefDescDay;
	}

	public String getBriefDescNight() {
		return briefDescNight;
	}

	public String getLongDescDay() {
		return longDescDay;
	}

	public String getLongDescNight() {
		return longDescNight;
	}
	
	/**
	 * @arg none
	 * @brief it returns a proper string matching the day
	 * @return String
	 * */ 
	public String getDayString() {
		String day = "";
		// daytime is read as seconds since the epoch in GMT. It is widened to long before the
		// multiplication so that the millisecond value cannot overflow int. Example: daytime 0 is
		// 1 January 1970, a Thursday.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis((long)daytime*1000L);
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				day = "Sunday";
				break;
			case Calendar.MONDAY:
				day = "Monday";
				break;
			case Calendar.TUESDAY:
				day = "Tuesday";
				break;
			case Calendar.WEDNESDAY:
				day = "Wednesday";
				break;
			case Calendar.THURSDAY:
				day = "Thursday";
				break;
			case Calendar.FRIDAY:
				day = "Friday";
				break;
			case Calendar.SATURDAY:
				day = "Saturday";
				break;
		}
		return day;
	}
	
	/**
	 * @arg none
	 * @brief it decodes the corresponding icon
	 * @return R.drawable
	 * */ 
	public int getIconDrawable () {
		// cloudy is the result when the icon is empty. It is also the result when the icon is
		// null, shorter than two characters, or ends in non-digits, because those cases throw
		// inside the try and the empty catch keeps this value.
		int drawable = R.drawable.cloudy;
		int number = 0; 
		
		try {
			if ("".equals(dayWeatherIcon))
				drawable = R.drawable.cloudy;
			else {
				// Only the last two characters choose the picture. For example, an icon ending in
				// "12" maps to rain_sm, and one ending in "15" maps to storm_sm.
				number = Integer.parseInt(dayWeatherIcon.substring(dayWeatherIcon.length()-2));
				switch (number) {
					case 1:
					case 5:
					case 30:	
						drawable = R.drawable.sun_sm;
						break;
					case 2:
					case 3:
					case 4:
					case 6:	
						drawable = R.drawable.sun_cloud_sm;
						break;
					case 7:
					case 8:
					case 11:
					case 31:
					case 32:	
						drawable = R.drawable.cloudy_sm;
						break;
					case 12:
					case 13:
					case 14:
					case 18:	
						drawable = R.drawable.rain_sm;
						break;
					case 15:
					case 16:
					case 17:	
						drawable = R.drawable.storm_sm;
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
						drawable = R.drawable.snow_sm;
						break;
					
					// Unlisted codes, including 33 to 44 which WeatherWidget maps to other
					// pictures, end at cloudy_sm rather than the cloudy fallback above.
					default:
						drawable = R.drawable.cloudy_sm; 
				}
			}
			
		}catch (Exception e) {
		}

		return drawable;
	}
	
	// setters

	public void setDaytime(int daytime) {
		this.daytime = daytime;
	}

	public void setSunrise(int sunrise) {
		this.sunrise = sunrise;
	}

	public void setSunset(int sunset) {
		this.sunset = sunset;
	}

	public void setDayWeatherIcon(String dayWeatherIcon) {
		this.dayWeatherIcon = dayWeatherIcon;
	}

	public void setNightWeatherIcon(String nightWeatherIcon) {
		this.nightWeatherIcon = nightWeatherIcon;
	}

	public void setMaxTemp(int maxTemp) {
		this.maxTemp = maxTemp;
	}

	public void setMinTemp(int minTemp) {
		this.minTemp = minTemp;
	}

	public void setBriefDescDay(String briefDescDay) {
		this.briefDescDay = briefDescDay;
	}

	public void setBriefDescNight(String briefDescNight) {
		this.briefDescNight = briefDescNight;
	}

	public void setLongDescDay(String longDescDay) {
		this.longDescDay = longDescDay;
	}

	public void setLongDescNight(String longDescNight) {
		this.longDescNight = longDescNight;
	}
	
}
