/*
 * Tracks a task's row total and percentage, prints formatted progress lines to standard output,
 * and logs start and finish through SLF4J. start must run before update, because it sets the total
 * and creates the ProgressFormatter that update uses.
 */
package app.progress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressReporter implements ProgressListener {
    public static final Logger log = LoggerFactory.getLogger(ProgressReporter.class);

    public ProgressFormatter formatter;
    public boolean cancelled = false;
    public long total;
    public int    percent = 0;

    @Override
    public void start(String taskName, long rows) {
        log.info("STARTING TASK \"{}\"", taskName);
        total = rows;
        // Creates a 40-character bar; the formatter reads total and percent back from this
        // reporter.
        formatter = new ProgressFormatter(this, 40, 1);
    }

    @Override
    public int getPercent() {
        return percent;
    }

    @Override
    public void finish() {
        log.info("TASK FINISHED");
    }

    @Override
    public long getTotal() {
        return total;
    }

    @Override
    public void update(long progress, long start) {
        String progressMessage = formatter.render(progress, start);
        if (!progressMessage.equals(""))
            System.out.println(progressMessage);
        // Runs after rendering, so each line shows the percent from the previous update.
        updatePercent(progress);
    }

    public void updatePercent(long progress) {
        // A task of no rows is done from the start.
        percent = total == 0 ? 100 : (int) ((progress * 100) / total);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

}
