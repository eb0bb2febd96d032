package unnamed;

/**
 * Marker put into FeatureFlags.first by the strategies' casFirst.
 */
public final class Sentinel {
    public static final Sentinel TOMBSTONE = new Sentinel();
}
