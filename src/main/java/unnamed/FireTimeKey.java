package unnamed;

import java.util.function.ToLongFunction;

/** Sort key of a CourseReminder: its fire time. */
public final class FireTimeKey implements ToLongFunction<Object> {
    @Override
    public final long applyAsLong(Object o) {
        return ((CourseReminder) o).fireAt;
    }
}
