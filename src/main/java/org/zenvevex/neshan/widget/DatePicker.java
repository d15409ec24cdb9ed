/*
 * Compound widget that inflates a year, month and day wheel layout, starts it at the date from
 * CurrentDate and formats the chosen values into a pattern string. init wires the month wheel to
 * updateDayRange, so months 1 to 6 allow 31 days and months 7 to 12 allow 30. formatDate reads the
 * picker fields, which are only assigned when inflation succeeds.
 */
package org.zenvevex.neshan.widget;

import date.CurrentDate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import org.zenvevex.map.traffic.mashhad.R;

public class DatePicker extends LinearLayout {
    public NumberPicker yearPicker;
    public NumberPicker monthPicker;
    public NumberPicker dayPicker;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Only the new month value i1 is read: 7 through 12 cap days at 30, anything else at 31. For
     * example, moving to month 8 sets the day maximum to 30, and NumberPicker lowers a selected
     * day of 31 to that maximum.
     */
    private void updateDayRange(NumberPicker numberPicker, int i, int i1) {
        if (i1 > 6) {
            dayPicker.setMaxValue(30);
        } else {
            dayPicker.setMaxValue(31);
        }
    }

    public final void init(Context context) {
        View view = null;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            view = inflater.inflate(R.layout.date_picker, this);
        }
        if (view == null) {
            return;
        }

        // Twelve display names shown in place of the month numbers, index 0 standing for month 1.
        String[] persianMonths = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
                "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

        yearPicker = view.findViewById(R.id.year);
        monthPicker = view.findViewById(R.id.month);
        dayPicker = view.findViewById(R.id.day);
        CurrentDate currentDate = new CurrentDate();
        int currentYear = currentDate.getYear();
        int currentMonth = currentDate.getMonth();
        int currentDay = currentDate.getDay();

        // Years run from 1300 up to the current year, which is also the starting selection.
        yearPicker.setMinValue(1300);
        yearPicker.setMaxValue(currentYear);
        yearPicker.setValue(currentYear);
        yearPicker.setWrapSelectorWheel(true);


        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Displayed values replace the numbers, so the array must cover max minus min plus one
        // entries, here 12.
        monthPicker.setDisplayedValues(persianMonths);
        monthPicker.setWrapSelectorWheel(true);
        monthPicker.setValue(currentMonth);

        monthPicker.setOnValueChangedListener((numberPicker, i, i1) -> updateDayRange(numberPicker, i, i1));

        dayPicker.setMinValue(1);
        // Sets the first day range here, because the listener only fires on later month changes.
        if (currentMonth > 6) {
            dayPicker.setMaxValue(30);
        } else {
            dayPicker.setMaxValue(31);
        }
        // Set after the maximum, so a current day of 31 is not cut down by the default maximum.
        dayPicker.setValue(currentDay);
        dayPicker.setWrapSelectorWheel(true);
    }

    /**
     * Pads month and day to two digits and swaps every yyyy, mm and dd in the pattern; for month 3
     * and day 7, yyyy-mm-dd becomes the year followed by -03-07. Replacement is case-sensitive, so
     * MM or DD stay as written.
     */
    public String formatDate(String dateFormat) {
        String year = "" + yearPicker.getValue();
        String month = "" + monthPicker.getValue();
        if (monthPicker.getValue() < 10) {
            month = "0" + monthPicker.getValue();
        }
        String day = "" + dayPicker.getValue();
        if (dayPicker.getValue() < 10) {
            day = "0" + dayPicker.getValue();
        }

        dateFormat = dateFormat.replace("yyyy", year);
        dateFormat = dateFormat.replace("mm", month);
        dateFormat = dateFormat.replace("dd", day);
        return dateFormat;
    }

}
