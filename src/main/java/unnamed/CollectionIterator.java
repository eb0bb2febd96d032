/*
 * Walks an IndexedCollection by position, fetching each element through getEntryAt with a fixed
 * kind and allowing removal of the element last returned.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CollectionIterator implements Iterator {
    public final IndexedCollection owner;
    public int cursor;
    public boolean canRemove;
    public int size;
    public final int kind;

    public CollectionIterator(IndexedCollection owner, int kind) {
        this.owner = owner;
        this.canRemove = false;
        this.kind = kind;
        // size is a snapshot of the backing count taken here and changed afterwards only by this
        // iterator's own remove.
        this.size = owner.arrayMap.count;
    }


    @Override
    public final boolean hasNext() {
        return cursor < size;
    }

    @Override
    public final Object next() {
        if (!this.hasNext())
            throw new NoSuchElementException();
        Object obj = owner.getEntryAt(cursor, kind);
        cursor++;
        canRemove = true;
        return obj;
    }

    @Override
    public final void remove() {

        if (!canRemove) {
            throw new IllegalStateException();
        }
        // Stepping cursor and size back by one makes the next call read the same index again after
        // removeAt; canRemove allows one remove per next.
        int index = --cursor;
        size--;
        canRemove = false;
        owner.removeAt(index);
    }

}
