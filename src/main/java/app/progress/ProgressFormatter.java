/*
 * Builds one line of console progress text: a bar of '=' with a '>' marker, a right-aligned
 * percentage, and the elapsed and estimated remaining time as hh:mm:ss. render is the entry point.
 * It reads the percentage and the total back from the owning ProgressListener, so the listener
 * must hold current values before each call.
 */
package app.progress;

import java.util.concurrent.TimeUnit;

public class ProgressFormatter {
    /**
     * Number of '=' slots in the bar, passed to progressBar on each render.
     */
    public final int barWidth;
    public final int total;
    public final ProgressListener task;

    public ProgressFormatter(ProgressListener task, int barWidth, int total) {
        this.task = task;
        this.barWidth = barWidth;
        this.total = total;
    }

    /**
     * Pads clock fields to two digits: 7 becomes "07", 42 stays "42", and 123 stays "123".
     */
    public final String twoDigits(long n) {
        if (n < 10) {
            return "0" + n;
        }
        return String.valueOf(n);
    }

    /**
     * Example with barWidth 40 and percent 25: filled is 10 and remained is 30, giving ten '=',
     * one '>' and thirty spaces. The marker slot makes the bar barWidth+1 characters wide: it
     * holds a space at 0 and an extra '=' at 100. Above 100, remained goes negative and no spaces
     * are added.
     */
    public final String progressBar(long percent, int barWidth) {
        StringBuilder buffer = new StringBuilder();
        int filled = (int) (barWidth * percent / 100);
        int remained = barWidth - filled;

        buffer.append(" ");
        buffer.append(" [");
        for (int i = 0; i < filled; i++) {
            buffer.append("=");
        }
        if (percent == 0) {
            buffer.append(" ");
        } else if (percent < 100) {
            buffer.append(">");
        } else {
            buffer.append("=");
        }
        for (int i = 0; i < remained; i++) {
            buffer.append(" ");
        }
        buffer.append("]");
        buffer.append(" ");

        return buffer.toString();
    }

    public final String formatTime(long hours, long minutes, long seconds) {
        return String.format("%s:%s:%s", twoDigits(hours), twoDigits(minutes), twoDigits(seconds));
    }

    /**
     * Splits milliseconds into whole hours, leftover minutes and leftover seconds, dropping the
     * milliseconds: 3,725,000 ms gives {1, 2, 5}. Hours do not wrap at 24.
     */
    public final long[] splitDuration(long duration) {
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

        return new long[]{hours, minutes, seconds};
    }

    /**
     * Pads to a three-character field: 5 gives "  5% ", 42 gives " 42% ", and 100 gives "100% ".
     */
    public final String percentText(long percent) {
        StringBuilder buffer = new StringBuilder();
        if (percent < 10) {
            buffer.append("  ");
        } else if (percent >= 10 && percent < 100) {
            buffer.append(" ");
        }
        buffer.append(percent);
        buffer.append("%");
        buffer.append(" ");

        return buffer.toString();
    }

    /**
     * Elapsed time, then a linear estimate of the rest in parentheses. The division happens before
     * the multiplication, so elapsed 10,000 ms, progress 4 and total 10 give 2,500 × 6 = 15,000 ms
     * and "00:00:10 (00:00:15)". If elapsed is below progress, the estimate is 0. progress must
     * not be 0.
     */
    public final String summary(long progress, long elapsedTime) {
        long[] elapsedDuration = splitDuration(elapsedTime);
        String elapsed = formatTime(elapsedDuration[0], elapsedDuration[1], elapsedDuration[2]);

        long remainingTime = elapsedTime / progress * (task.getTotal() - progress);
        long[] remainingDuration = splitDuration(remainingTime);
        String remaining = formatTime(remainingDuration[0], remainingDuration[1], remainingDuration[2]);

        StringBuilder buffer = new StringBuilder();
        buffer.append(elapsed);
        buffer.append(" ");
        buffer.append("(");
        buffer.append(remaining);
        buffer.append(")");

        return buffer.toString();
    }

    /**
     * Returns the text for this update, or an empty string when the update is skipped. progress is
     * the number of rows done, and start is the start time in the same milliseconds as
     * System.currentTimeMillis.
     */
    public String render(long progress, long start) {
        StringBuilder buffer = new StringBuilder();

        int percent = task.getPercent();

        // At zero progress an empty bar and 0% are drawn, ending in a carriage return.
        if (progress == 0) {
            buffer.append(progressBar(0, barWidth));
            buffer.append(percentText(0));
            buffer.append("\r");

        } else {
            long elapsedTime = System.currentTimeMillis() - start;
            // Get approximate row number per second
            long projectedRowsPerSecond = (elapsedTime > 0) ? 1000 * progress / elapsedTime : 1;
            // Redraw only when progress is a multiple of the rate, avoiding a zero divisor
            if (projectedRowsPerSecond == 0) projectedRowsPerSecond = 1;

            // Reaching the total always draws a full bar with 100%, and ends with a newline
            // instead of a carriage return.
            if (progress == task.getTotal()) {
                buffer.append(progressBar(100, barWidth));
                buffer.append(percentText(100));
                buffer.append(summary(progress, elapsedTime));
                buffer.append("\n");
            } else {
                // Other updates are drawn only when progress is a multiple of the rate. Example:
                // 3,000 rows in 1,500 ms give a rate of 2,000, and 3,000 % 2,000 is not 0, so
                // nothing is drawn.
                if (progress % projectedRowsPerSecond == 0) {
                    buffer.append(progressBar(percent, barWidth));
                    buffer.append(percentText(percent));
                    buffer.append(summary(progress, elapsedTime));
                    buffer.append("\r");
                }
            }
        }

        return buffer.toString();
    }

}
