package unnamed;

/**
 * The record whose fields the ScheduleHelper strategies compare and set.
 */
public class FeatureFlags {
    public volatile Sentinel first;
    public volatile Object value;
    public volatile WaiterNode node;
}
