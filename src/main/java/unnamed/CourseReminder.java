package unnamed;

/** One reminder of a course: type is "ora", "15m", "1h" or "1g" and fires at fireAt. */
public final class CourseReminder {
    public final String id;
    public final String title;
    public final String subtitle;
    public final String note;
    public final String type;
    public final long fireAt;
    public final long courseStart;

    public CourseReminder(String id, String title, String subtitle, String note, String type, long fireAt, long courseStart) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.note = note;
        this.type = type;
        this.fireAt = fireAt;
        this.courseStart = courseStart;
    }

    /** The fire time is part of the key, so a moved course is notified again. */
    public String key() {
        return id + "|" + type + "|" + fireAt;
    }
}
