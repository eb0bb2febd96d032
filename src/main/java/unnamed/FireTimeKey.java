package unnamed;

import java.util.function.ToLongFunction;

/** Sort key of a ShiftEvent: its fire time. */
public final class FireTimeKey implements ToLongFunction<Object> {
    @Override
    public final long applyAsLong(Object o) {
        return ((ShiftEvent) o).fireAt;
    }
}
