/*
 * Checks that CurrentDate turns a local Gregorian instant into the Jalali year, month and day. It
 * checks these as fields, as "yyyy/MM/dd" text and as "yyyy/MM/dd HH:mm" display text, at the
 * edges of years and of the half-year.
 */
package date;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/**
 * The grave search's date range and the where-is "last seen" text are Jalali dates.
 */
public class CurrentDateTest {

    /**
     * Calendar months are zero-based, hence month - 1. clear() first zeroes seconds and
     * milliseconds, so at(2024, 3, 20, 9, 0) is exactly 09:00:00.000 local time on 20 March 2024.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /**
     * The Jalali year's boundaries: Nowruz starts it (20 March 2024 is 1403/01/01), the first six
     * months have 31 days, and a leap year like 1403 ends on the 30th of its last month.
     */
    @Test
    public void yearAndMonthBoundaries() {
        assertEquals("1403/01/01", new CurrentDate(at(2024, 3, 20, 9, 0)).getFormattedDate());
        // One day earlier is the last day of 1402, which ends on its 29th of month 12.
        assertEquals("1402/12/29", new CurrentDate(at(2024, 3, 19, 9, 0)).getFormattedDate());

        assertEquals("1403/06/31", new CurrentDate(at(2024, 9, 21, 12, 0)).getFormattedDate());
        assertEquals("1403/07/01", new CurrentDate(at(2024, 9, 22, 12, 0)).getFormattedDate());

        // 23:05 on the last day of the year still maps to 1403; the following midnight opens 1404.
        CurrentDate lastDay = new CurrentDate(at(2025, 3, 20, 23, 5));
        assertEquals(1403, lastDay.getYear());
        assertEquals(12, lastDay.getMonth());
        assertEquals(30, lastDay.getDay());
        assertEquals("1403/12/30 23:05", lastDay.toDisplayString());
        assertEquals("1404/01/01", new CurrentDate(at(2025, 3, 21, 0, 0)).getFormattedDate());
    }
}
