/*
 * Contract between a long row-counted task and whatever tracks and shows its progress.
 */
package app.progress;

public interface ProgressListener {

    public void start(String taskName, long rows);

    public int getPercent();

    public void finish();

    public long getTotal();

    public void update(long progress, long start);

    public boolean isCancelled();
}
