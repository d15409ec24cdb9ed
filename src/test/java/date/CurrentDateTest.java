package date;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/**
 * The grave search's date range and the where-is "last seen" text are Jalali dates.
 */
public class CurrentDateTest {

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /** Nowruz starts the Jalali year: 20 March 2024 is 1403/01/01, the day before is 1402/12/29. */
    @Test
    public void newYearStartsAtNowruz() {
        assertEquals("1403/01/01", new CurrentDate(at(2024, 3, 20, 9, 0)).getFormattedDate());
        assertEquals("1402/12/29", new CurrentDate(at(2024, 3, 19, 9, 0)).getFormattedDate());
    }

    /** 1403 is a leap year: its last month has a 30th day (20 March 2025), then 1404 begins. */
    @Test
    public void leapYearEndsOnThe30thOfEsfand() {
        CurrentDate lastDay = new CurrentDate(at(2025, 3, 20, 23, 5));
        assertEquals(1403, lastDay.getYear());
        assertEquals(12, lastDay.getMonth());
        assertEquals(30, lastDay.getDay());
        assertEquals("1403/12/30 23:05", lastDay.toDisplayString());
        assertEquals("1404/01/01", new CurrentDate(at(2025, 3, 21, 0, 0)).getFormattedDate());
    }

    /** The first six months have 31 days: 22 September 2024 is the 1st of the 7th month. */
    @Test
    public void secondHalfOfTheYearHas30DayMonths() {
        assertEquals("1403/06/31", new CurrentDate(at(2024, 9, 21, 12, 0)).getFormattedDate());
        assertEquals("1403/07/01", new CurrentDate(at(2024, 9, 22, 12, 0)).getFormattedDate());
    }
}
