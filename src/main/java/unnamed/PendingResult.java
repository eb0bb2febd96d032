package unnamed;

/**
 * When set, CancelState leaves its shared instances null.
 */
public abstract class PendingResult {
    public static boolean withCauses;
}
