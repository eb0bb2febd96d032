package unnamed;

import java.lang.reflect.Array;
import java.util.Set;

/**
 * Index-based access to a HashArrayMap for its MapView sets and their iterators. Offset 0 is the
 * key of an index and offset 1 its value.
 */
public final class IndexedCollection {
    public final HashArrayMap arrayMap;

    public IndexedCollection(HashArrayMap arrayMap) {
        this.arrayMap = arrayMap;
    }

    public final Object getEntryAt(int index, int offset) {
        return arrayMap.entries[(index << 1) + offset];
    }

    /**
     * Later pairs move down one place, so indexes above the removed one drop by one.
     */
    public final void removeAt(int index) {
        Object[] entries = arrayMap.entries;
        int count = arrayMap.count - 1;
        System.arraycopy(entries, (index + 1) << 1, entries, index << 1, (count - index) << 1);
        entries[count << 1] = null;
        entries[(count << 1) + 1] = null;
        arrayMap.count = count;
    }

    /**
     * Fills the given array, or a new one of its type when it is too short. A longer array gets
     * null after the last element, as Collection.toArray asks.
     */
    public final Object[] toArrayHelper(int offset, Object[] array) {
        int count = arrayMap.count;
        if (array.length < count) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), count);
        }
        for (int i = 0; i < count; i++) {
            array[i] = getEntryAt(i, offset);
        }
        if (array.length > count) {
            array[count] = null;
        }
        return array;
    }

    public static boolean setEquals(Set set, Object object) {
        if (set == object) {
            return true;
        }
        if (!(object instanceof Set)) {
            return false;
        }
        Set other = (Set) object;
        return set.size() == other.size() && set.containsAll(other);
    }
}
