package unnamed;

/** One reminder of a course: type is "ora", "15m", "1h" or "1g" and fires at fireAt. */
public final class ShiftEvent {
    public final String id;
    public final String title;
    public final String subtitle;
    public final String note;
    public final String type;
    public final long fireAt;
    public final long shiftStart;

    public ShiftEvent(String id, String title, String subtitle, String note, String type, long fireAt, long shiftStart) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.note = note;
        this.type = type;
        this.fireAt = fireAt;
        this.shiftStart = shiftStart;
    }

    /** The fire time is part of the key, so a moved course is notified again. */
    public String key() {
        return id + "|" + type + "|" + fireAt;
    }
}
