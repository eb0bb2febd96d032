/*
 * Implements ScheduleHelper's compare-and-set and store operations with one
 * AtomicReferenceFieldUpdater per field, all supplied by the constructor: first, value and node on
 * FeatureFlags, and next and thread on WaiterNode. Each cas method succeeds only while the field
 * still holds the expected reference, compared with ==. The two put methods use lazySet, which is
 * an ordered store that other threads may see slightly later.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicUpdaterStrategy extends ScheduleHelper {
    public final
    AtomicReferenceFieldUpdater<FeatureFlags, WaiterNode> nodeUpdater;
    public final
    AtomicReferenceFieldUpdater<WaiterNode, Thread> stateUpdater;
    public final
    AtomicReferenceFieldUpdater<FeatureFlags, Sentinel> firstUpdater;
    public final
    AtomicReferenceFieldUpdater<WaiterNode, WaiterNode> nextUpdater;
    public final
    AtomicReferenceFieldUpdater<FeatureFlags, Object> valueUpdater;
    public AtomicUpdaterStrategy(AtomicReferenceFieldUpdater<WaiterNode, Thread> stateUpdater,
                          AtomicReferenceFieldUpdater<WaiterNode, WaiterNode> nextUpdater,
                          AtomicReferenceFieldUpdater<FeatureFlags, WaiterNode> nodeUpdater,
                          AtomicReferenceFieldUpdater<FeatureFlags, Sentinel> firstUpdater,
                          AtomicReferenceFieldUpdater<FeatureFlags, Object> valueUpdater) {
        this.stateUpdater = stateUpdater;
        this.nextUpdater = nextUpdater;
        this.nodeUpdater = nodeUpdater;
        this.firstUpdater = firstUpdater;
        this.valueUpdater = valueUpdater;
    }

    /**
     * Swaps first from expect to Sentinel.TOMBSTONE. A failed attempt is retried only while the
     * field still reads as expect, so the method returns false once another thread has stored
     * something else.
     */
    @Override
    public final boolean casFirst(FeatureFlags r, Sentinel expect) {
            while (!firstUpdater.compareAndSet(r, expect, Sentinel.TOMBSTONE)) if (firstUpdater.get(r) != expect) return false;
        return true;
    }

    @Override
    public final boolean casValue(FeatureFlags r, Object expect, Object update) {
        while (!valueUpdater.compareAndSet(r, expect, update)) if (valueUpdater.get(r) != expect) return false;
        return true;
    }

    @Override
    public final boolean casNode(FeatureFlags f, WaiterNode expect, WaiterNode newValue) {
        while (!nodeUpdater.compareAndSet(f, expect, newValue)) if (nodeUpdater.get(f) != expect) return false;
        return true;
    }

    @Override
    public final void putNext(WaiterNode w, WaiterNode newNext) {
        nextUpdater.lazySet(w, newNext);
    }

    @Override
    public final void putThread(WaiterNode w, Thread update) {
        stateUpdater.lazySet(w, update);
    }
}
