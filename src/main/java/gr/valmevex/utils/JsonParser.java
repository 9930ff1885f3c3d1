/*
 * Converts between JSON and objects through Gson, from strings or streams. getGson registers a
 * Date serializer and deserializer that use a millisecond timestamp pattern in a fixed time zone,
 * a String deserializer that trims, and a Calendar adapter covering Calendar subclasses. The
 * parsing methods log failures and return null instead of throwing, while toJson throws on a null
 * object. The time zone is looked up once and cached in a static field shared by the Date
 * adapters.
 */
package gr.valmevex.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JsonParser {
	private static final String TAG = JsonParser.class.getSimpleName();
	/**
	 * Candidate zone IDs are tried in this order by findTimeZone, and the first one the platform
	 * recognizes wins.
	 */
	private static String[] TIME_ZONE_IDS = new String[] { "Europe/Athens", "EET", "Israel" };
	private static TimeZone timeZone = null;

	private static JsonStringDeserializer stringDeserializer = new JsonStringDeserializer();
	private static JsonDateSerializer dateSerializer = new JsonDateSerializer();
	private static JsonDateDeserializer dateDeserializer = new JsonDateDeserializer();
	private static JsonCalendarSerializer calendarSerializer = new JsonCalendarSerializer();
	
	private JsonParser() {
		
	}
	
	public static Gson getGson() {
		return getGson(false);
	}
	
	public static Gson getGson(boolean pretty) {
		// A new Gson is built on every call; HTML escaping is turned off, so characters such as <
		// and = are written as they are.
		GsonBuilder builder = new GsonBuilder()
			.disableHtmlEscaping()
			.registerTypeAdapter(Date.class, dateSerializer)
			.registerTypeAdapter(Date.class, dateDeserializer)
			.registerTypeAdapter(String.class, stringDeserializer)
			.registerTypeHierarchyAdapter(Calendar.class, calendarSerializer);
		
		if (pretty) {
			builder.setPrettyPrinting();
		}
		
		return builder.create();
	}
	
	public static <T> T fromStream(InputStream inputStream, Type typeOfT) {
		InputStreamReader inputStreamReader;

		try {
			if (inputStream == null) {
				throw new NullPointerException("Argument [inputStream] cannot be NULL.");
			}

			// A null stream is turned into an exception here, so the catch below logs it and
			// returns null, the same path an unsupported encoding takes.
			inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
		} catch (Exception e) {
			DebugLog.logException(TAG, e);
			return null;
		}

		return fromReader(inputStreamReader, typeOfT);
	}

	public static <T> T fromReader(InputStreamReader inputStreamReader, Type typeOfT) {
		T object = null;

		if (inputStreamReader == null) {
			DebugLog.forceLogError(TAG, "fromReader() called with a NULL InputStreamReader.");
		} else {
			try {
				JsonReader reader = new JsonReader(inputStreamReader);
				object = getGson().fromJson(reader, typeOfT);
			} catch (JsonSyntaxException e) {
				DebugLog.logError(TAG, "InputStreamReader has invalid Json syntax.", e);
			} catch (JsonParseException e) {
				DebugLog.logError(TAG, "Failed parsing Json InputStreamReader.", e);
			}
		}

		return object;
	}

	public static <T> T fromJson(String inputString, Type typeOfT) {
		T object = null;

		if (inputString == null) {
			DebugLog.forceLogError(TAG, "Argument [inputString] cannot be NULL.");
		} else if (typeOfT == null) {
			DebugLog.forceLogError(TAG, "Argument [typeOfT] cannot be NULL.");
		} else {
			try {
				object = getGson().fromJson(inputString, typeOfT);
			} catch (JsonSyntaxException e) {
				DebugLog.logError(TAG, "String has invalid Json syntax.", e);
			} catch (JsonParseException e) {
				DebugLog.logError(TAG, "Failed parsing Json String.", e);
			}
		}

		return object;
	}
	
	public static String toJson(Object jsonObject) {
		return toJson(jsonObject, false);
	}

	public static String toJson(Object jsonObject, boolean pretty) {		
		if (jsonObject == null) {
			// Unlike the parsing methods, this throws to the caller when the object is null.
			throw new NullPointerException("Argument [jsonObject] cannot be NULL.");
		}
		
		String jsonString = null;
		
		try {
			jsonString = getGson(pretty).toJson(jsonObject);
		} catch (JsonParseException e) {
			DebugLog.logError(TAG, "Failed to stringify JSON Object.", e);
		}
				
		return jsonString;
	}
	
	private static void applyTimeZone(SimpleDateFormat formatter) {
		TimeZone timeZone = findTimeZone();
		
		if (timeZone != null) {
			formatter.setTimeZone(timeZone);
		}
	}
	
	private static TimeZone findTimeZone() {
		// Only the first call searches; later calls return the cached zone. If no candidate is
		// recognized, the field is reset to null, so the search repeats next time and formatters
		// keep their default zone.
		if (timeZone == null) {
			for (int i = 0; i < TIME_ZONE_IDS.length; i++) {
				timeZone = TimeZone.getTimeZone(TIME_ZONE_IDS[i]);
							
				// TimeZone.getTimeZone returns GMT for an unknown ID, so a GMT result means the ID
				// was not recognized and the next one is tried.
				if (!timeZone.getID().equals("GMT")) {
					return timeZone;
				}
			}
			
			timeZone = null;
		}
		
		return timeZone;
	}
	
	public static class JsonCalendarSerializer implements JsonDeserializer<Calendar>, JsonSerializer<Calendar> {
		private Date parseDate(String pattern, String dateString) {
			Date date = null;
			
			try {
				// Parses in the device's default time zone, unlike the Date adapters below, which
				// apply the cached zone; a parse failure yields null.
				SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
				date = formatter.parse(dateString);
    		} catch (ParseException e) {
    			// do nothing.
    		}
			
			return date;
		}
		
		@Override
		public JsonElement serialize(Calendar src, Type typeOfSrc, JsonSerializationContext context) {		
			// Writes Calendars as epoch milliseconds, which deserialize reads back through its
			// digits branch.
			return new JsonPrimitive(src.getTimeInMillis());
		}

		@Override
		public Calendar deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) {
			Calendar calendar = Calendar.getInstance();
			String dateString = json.getAsString();
			
			// Digits, with a minus sign before 1970, are taken as epoch milliseconds; otherwise the
			// full timestamp pattern is tried, then the date-only pattern.
			if (TextUtils.isDigitsOnly(dateString.startsWith("-") ? dateString.substring(1) : dateString)) {
				// For example, "-86400000" passes the check once its sign is stripped and is read
				// as a long, one day before the epoch.
				calendar.setTimeInMillis(json.getAsJsonPrimitive().getAsLong());
			} else {			
				Date date = parseDate("yyyy-MM-dd'T'HH:mm:ss.SSS", dateString);
				
				if (date != null) {
					calendar.setTimeInMillis(date.getTime());
				} else {
					// See if the date string is in a different format.
					date = parseDate("yyyy-MM-dd", dateString);
					
					if (date != null) {
						calendar.setTimeInMillis(date.getTime());
					} else {
						DebugLog.logWarning(TAG, "Cannot parse date [" + dateString + "].");
						// An unparseable string gives a null Calendar rather than an exception.
						calendar = null;
					}
				}
			}
			
			return calendar;
		}
	};

	public static class JsonBooleanDeserializer implements JsonDeserializer<Boolean> {
		@Override
		public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// Reads the element as a number: 1 gives true, any other number gives false, and a
			// null element gives null.
			return json == null ? null : json.getAsInt() == 1;		
		}
	};
	
	public static class JsonStringDeserializer implements JsonDeserializer<String> {
		@Override
		public String deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) {
			String jsonString = null;
			
			if (json != null) {
				jsonString = json.getAsString();
				
				if (jsonString != null) {
					// Every string field decoded with this Gson has its surrounding whitespace
					// removed.
					jsonString = jsonString.trim();
				}
			}
			
			return jsonString;
		}
	};
	
	public static class JsonDateDeserializer implements JsonDeserializer<Date> {
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			Date date = null;
			
			if (json != null) {
				String dateString = json.getAsString();
				// Uses the same pattern and cached zone as the serializer below, so dates
				// round-trip; a string that does not match is logged and yields null.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
				
				applyTimeZone(formatter);
	    		
	    		try {
	    			date = formatter.parse(dateString);
	    		} catch (ParseException e) {
	    			DebugLog.logError(TAG, "Cannot parse date [" + dateString + "].", e);
	    		}
			}
			
			return date;
		}		
	};
	
	public static class JsonDateSerializer implements JsonSerializer<Date> {
		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			JsonElement dateString = null;
			
			if (src == null) {
				dateString = null;
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
				applyTimeZone(formatter);
				dateString = new JsonPrimitive(formatter.format(src));
			}
			
			return dateString;
		}		
	};
}
