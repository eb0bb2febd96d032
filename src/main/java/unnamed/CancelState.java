/*
 * Holds an optional cancellation cause, and the boolean constructor argument is not stored. The
 * two shared instances are built only when PendingResult.withCauses is false and stay null
 * otherwise, so readers must allow for null.
 */
package unnamed;

import java.util.concurrent.CancellationException;

/**
 * Container per lo stato di cancellazione.
 */
public final class CancelState {
    public static CancelState CANCELLED;
    public static CancelState NOT_CANCELLED;

    public final Throwable cause;

    public CancelState(boolean isCancelled, CancellationException cause) {

        this.cause = cause;
    }

    static {
        if (PendingResult.withCauses) {
            CANCELLED = null;
            NOT_CANCELLED = null;
        } else {
            CANCELLED = new CancelState(false, null);
            NOT_CANCELLED = new CancelState(true, null);
        }
    }
}
