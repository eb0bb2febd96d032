package unnamed;

/**
 * Marker put into FeatureFlags.first by the strategies' accepts.
 */
public final class Sentinel {
    public static final Sentinel TOMBSTONE = new Sentinel();
}
