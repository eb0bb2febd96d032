package unnamed;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Set;

/**
 * A Map kept in one array, key and value side by side: the pair of index i sits at 2i and 2i+1.
 * Lookups scan the keys in order. Its entry and key sets are MapView, which write through.
 */
public class HashArrayMap extends AbstractMap {
    public Object[] entries = new Object[0];
    public int count;

    /**
     * The index of the pair holding key (null included), or -1.
     */
    public int indexOfKey(Object key) {
        for (int i = 0; i < count; i++) {
            Object stored = entries[i << 1];
            if (stored == key || stored != null && stored.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void clear() {
        Arrays.fill(entries, null);
        count = 0;
    }

    @Override
    public Set entrySet() {
        return new MapView(new IndexedCollection(this), 0);
    }

    @Override
    public Set keySet() {
        return new MapView(new IndexedCollection(this), 1);
    }
}
