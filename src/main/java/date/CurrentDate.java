/*
 * Converts a millisecond time into a Jalali year, month and day plus the hour and minute, all
 * computed once in the constructor, and formats them as strings. The constructor reads the
 * Gregorian fields through Calendar and passes them to the static toJalali arithmetic. The getters
 * and formatters only read the stored fields.
 */
package date;

import java.util.Calendar;
import java.util.Locale;

/**
 * A moment as a Jalali (Persian calendar) date in the device's time zone: today, or the given
 * time in milliseconds.
 */
public class CurrentDate {

    private final int year, month, day, hour, minute;

    public CurrentDate() {
        this(System.currentTimeMillis());
    }

    public CurrentDate(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // Calendar.MONTH counts from 0, hence the +1 for the 1-12 month that toJalali expects.
        int[] jalali = toJalali(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        year = jalali[0];
        month = jalali[1];
        day = jalali[2];
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }

    /**
     * Gregorian year, month (1-12) and day to Jalali: days are counted from a fixed epoch, then
     * split into 33-year cycles, 4-year runs and years; the first six months have 31 days, the
     * next five 30.
     */
    static int[] toJalali(int gy, int gm, int gd) {
        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        // A leap day only counts once February is over, so from March onward the leap-year terms
        // below use the next year.
        int gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + daysBeforeMonth[gm - 1];
        // 12053 is the number of days in a 33-year cycle (33 × 365 + 8 leap days), and 1461 the
        // number in four years (4 × 365 + 1).
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm, jd;
        // 186 is six 31-day months; for example, days 130 gives month 1 + 130 / 31 = 5 and day 1 +
        // 130 % 31 = 7.
        if (days < 186) {
            jm = 1 + days / 31;
            jd = 1 + days % 31;
        } else {
            jm = 7 + (days - 186) / 30;
            jd = 1 + (days - 186) % 30;
        }
        return new int[]{jy, jm, jd};
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * For example 1402/05/09.
     */
    public String getFormattedDate() {
        // Locale.US keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }

    /**
     * The date and the time of day, for example 1402/05/09 14:07.
     */
    public String toDisplayString() {
        return String.format(Locale.US, "%s %02d:%02d", getFormattedDate(), hour, minute);
    }
}
