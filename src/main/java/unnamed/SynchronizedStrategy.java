/*
 * Provides the same ScheduleHelper operations as the updater-based strategy through plain field
 * access. Each cas method locks the FeatureFlags object, compares the field with == and writes
 * only on a match, so it excludes only code that locks the same object. The put methods write
 * without any lock.
 */
package unnamed;

public final class SynchronizedStrategy extends ScheduleHelper {
    @Override
    public final boolean casFirst(FeatureFlags r, Sentinel expect) {
        synchronized(r) {
            if (r.first != expect) return false;
            r.first = Sentinel.TOMBSTONE;
            return true;
        }
    }

    @Override
    public final boolean casValue(FeatureFlags r, Object expect, Object update) {
        synchronized(r) {
            if (r.value != expect) return false;
            r.value = update;
            return true;
        }
    }

    @Override
    public final boolean casNode(FeatureFlags f, WaiterNode expect, WaiterNode newValue) {
        synchronized(f) {
            if (f.node != expect) return false;
            f.node = newValue;
            return true;
        }
    }

    @Override
    public final void putNext(WaiterNode w, WaiterNode newNext) {
        w.next = newNext;
    }

    @Override
    public final void putThread(WaiterNode w, Thread update) {
        w.thread = update;
    }
}
