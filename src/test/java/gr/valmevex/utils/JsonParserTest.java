/*
 * Checks that JsonParser round-trips Date and Calendar values through JSON, including a pre-1970
 * instant, and reads the server's timestamp and date-only strings into Calendar fields. It also
 * checks that unparseable date strings inside a list become null elements instead of failing the
 * whole parse.
 */
package gr.valmevex.utils;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Test
    public void datesAndCalendarsRoundTrip() {
        Date date = new Date(1500000000123L);
        assertEquals(date, JsonParser.fromJson(JsonParser.toJson(date), Date.class));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(1500000000123L);
        Calendar parsed = JsonParser.fromJson(JsonParser.toJson(calendar), Calendar.class);
        // Only the instant in milliseconds is compared, because Calendar.equals also compares time
        // zone and other settings.
        assertEquals(calendar.getTimeInMillis(), parsed.getTimeInMillis());
        // A birthdate before 1970 is a negative count of milliseconds.
        calendar.set(1965, Calendar.APRIL, 2);
        parsed = JsonParser.fromJson(JsonParser.toJson(calendar), Calendar.class);
        assertEquals(calendar.getTimeInMillis(), parsed.getTimeInMillis());

        // The server's formats: a full timestamp and a date alone.
        Calendar fromText = JsonParser.fromJson("\"2017-07-14T02:40:00.123\"", Calendar.class);
        // The text carries no zone, and the checks expect the hour and minute read back exactly as
        // written.
        assertEquals(2, fromText.get(Calendar.HOUR_OF_DAY));
        assertEquals(40, fromText.get(Calendar.MINUTE));
        Calendar day = JsonParser.fromJson("\"1990-05-20\"", Calendar.class);
        assertEquals(1990, day.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, day.get(Calendar.MONTH));
        assertEquals(20, day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void badDateBecomesNull() {
        // The anonymous TypeToken subclass keeps the element type Calendar, which erasure would
        // otherwise drop.
        List<Calendar> calendars = JsonParser.fromJson("[\"not a date\"]", new TypeToken<List<Calendar>>() { }.getType());
        assertNull(calendars.get(0));
        // A slash-separated day matches neither accepted format, so Date elements must come back
        // null too.
        List<Date> dates = JsonParser.fromJson("[\"14/07/2017\"]", new TypeToken<List<Date>>() { }.getType());
        assertNull(dates.get(0));
    }
}
