package unnamed;

/**
 * A start or end of shift announcement: shown at time, keyed so it is shown once. A start
 * announcement is no longer due once its shift has ended at endMillis.
 */
public final class Announcement {
    public final long time;
    public final long endMillis;
    public final boolean start;
    public final String key;
    public final String title;
    public final String text;

    public Announcement(long time, long endMillis, boolean start, String key, String title, String text) {
        this.time = time;
        this.endMillis = endMillis;
        this.start = start;
        this.key = key;
        this.title = title;
        this.text = text;
    }
}
