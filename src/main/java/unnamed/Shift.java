package unnamed;

/**
 * One shift slot of a day, as ScheduleHelper.getSlotsForDay builds it. The times are epoch
 * milliseconds; startTime and endTime are the "H:MM" texts they come from.
 */
public class Shift {
    public String id;
    public boolean onLeave;
    public boolean absence;
    public long startMillis;
    public long endMillis;
    public String startTime;
    public String endTime;
    public String location;
}
