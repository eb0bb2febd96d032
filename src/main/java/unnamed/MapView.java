/*
 * Presents an IndexedCollection's map as a Set whose elements depend on mode: mode 0 exposes
 * entries, any other mode exposes keys. The view holds no data of its own; reads and removals go
 * to the container's HashArrayMap, so every change shows through at once. add throws in every
 * mode. addAll works only for the entry view. remove, removeAll, retainAll and both toArray forms
 * throw UnsupportedOperationException for the entry view.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapView implements Set {
  public final IndexedCollection container;
  public final int mode;

  public MapView(IndexedCollection container, int mode) {
    this.mode = mode;
    this.container = container;
  }

  @Override
  public final boolean add(Object object) {
    if(this.mode != 0) {
      throw new UnsupportedOperationException();
    } else {
      Map.Entry entry = (Map.Entry)object;
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public final boolean addAll(Collection collection) {
    if(this.mode != 0) {
      throw new UnsupportedOperationException();
    }

    IndexedCollection owner = this.container;
    int oldSize = owner.arrayMap.count;
    Iterator iterator = collection.iterator();

    while(iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      Object key = entry.getKey();
      Object value = entry.getValue();
      owner.arrayMap.put(key, value);
    }

    // Returns true only if the count changed. Putting entries whose keys are already present, even
    // with new values, reports false.
    return oldSize != owner.arrayMap.count;
  }

  @Override
  public final void clear() {
    // Every mode clears the whole backing map, so clearing a key view also drops all values.
    switch(this.mode) {
    case 0:
    default:
      this.container.arrayMap.clear();
    }
  }

  @Override
  public final boolean contains(Object object) {
    if(this.mode != 0) {
        return this.container.arrayMap.indexOfKey(object) >= 0;
    } else {
        boolean isEntry = object instanceof Map.Entry;
        boolean found = false;
        if(isEntry) {
            Map.Entry entry = (Map.Entry)object;
            Object key = entry.getKey();
            IndexedCollection owner = this.container;
            // An entry counts as contained only when its key exists and the stored value equals
            // the entry's value, with null matching null. A non-entry object is never contained in
            // the entry view.
            int index = owner.arrayMap.indexOfKey(key);
            if(index >= 0) {
                Object stored = owner.getEntryAt(index, 1);
                Object value = entry.getValue();
                if(stored == value) {
                    found = true;
                } else if(stored != null && stored.equals(value)) {
                    return true;
                }
            }
        }
        return found;
    }
  }

  @Override
  public final boolean containsAll(Collection collection) {
    Iterator iterator = collection.iterator();
    if(this.mode != 0) {
      HashArrayMap map = this.container.arrayMap;

      while(iterator.hasNext()) {
        if(!map.containsKey(iterator.next())) {
          return false;
        }
      }
    } else {
      while(iterator.hasNext()) {
        if(!this.contains(iterator.next())) {
          return false;
        }
      }
    }

    return true;
  }

  @Override
  public final boolean equals(Object object) {
    return IndexedCollection.setEquals(this, object);
  }

  @Override
  public final int hashCode() {
    IndexedCollection owner = this.container;
    // Sums one hash per element from the last index down, as Set.hashCode requires. The key view
    // adds key hashes only, with null counting as 0. The entry view adds key hash XOR value hash
    // per entry.
    int index = owner.arrayMap.count - 1;
    int hash = 0;
    if(this.mode != 0) {
      for(; index >= 0; index--) {
        Object key = owner.getEntryAt(index, 0);
        if(key != null) {
          hash += key.hashCode();
        }
      }
    } else {
      for(; index >= 0; index--) {
        Object key = owner.getEntryAt(index, 0);
        Object value = owner.getEntryAt(index, 1);
        int keyHash;
        if(key == null) {
          keyHash = 0;
        } else {
          keyHash = key.hashCode();
        }

        int valueHash;
        if(value == null) {
          valueHash = 0;
        } else {
          valueHash = value.hashCode();
        }

        hash += keyHash ^ valueHash;
      }
    }

    return hash;
  }

  @Override
  public final boolean isEmpty() {
    switch(this.mode) {
    case 0:
    default:
      return this.container.arrayMap.count == 0;
    }
  }

  @Override
  public final Iterator iterator() {
    switch(this.mode) {
    case 0:
      // The entry view reuses one MapEntryIterator object for every entry, so callers must not
      // keep an entry after calling next() again.
      return new MapEntryIterator(this.container);
    default:
      return new CollectionIterator(this.container, 0);
    }
  }

  @Override
  public final boolean remove(Object object) {
    if(this.mode != 0) {
        IndexedCollection owner = this.container;
        int index = owner.arrayMap.indexOfKey(object);
        if(index >= 0) {
            owner.removeAt(index);
            return true;
        } else {
            return false;
        }
    } else {
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public final boolean removeAll(Collection collection) {
    if(this.mode == 0) {
      throw new UnsupportedOperationException();
    } else {
      HashArrayMap map = this.container.arrayMap;
      // The result is true if at least one item was removed. Items absent from the map are
      // ignored.
      int oldSize = map.size();
      Iterator iterator = collection.iterator();

      while(iterator.hasNext()) {
        Object item = iterator.next();
        map.remove(item);
      }

      return oldSize != map.size();
    }
  }

  @Override
  public final boolean retainAll(Collection collection) {
    if(this.mode == 0) {
      throw new UnsupportedOperationException();
    } else {
      HashArrayMap map = this.container.arrayMap;
      int oldSize = map.size();
      // Walks the map's own keySet iterator and deletes through iterator.remove() so the walk
      // stays valid. For example, keys a, b, c retained against {b} leave only b.
      Iterator iterator = map.keySet().iterator();

      while(iterator.hasNext()) {
         Object key = iterator.next();
         if(!collection.contains(key)) {
            iterator.remove();
         }
      }

      return oldSize != map.size();
    }
  }

  @Override
  public final int size() {
    switch(this.mode) {
    case 0:
    default:
      return this.container.arrayMap.count;
    }
  }

  @Override
  public final Object[] toArray() {
    IndexedCollection owner;
    int count;
    Object[] result;
    int index;
    if(this.mode != 0) {
      owner = this.container;
      count = owner.arrayMap.count;
      result = new Object[count];
      index = 0;

      while(true) {
         if(index >= count) {
            break;
         }

         // Copies keys in index order into a new array sized to the current count.
         result[index] = owner.getEntryAt(index, 0);
         ++index;
      }
    } else {
      throw new UnsupportedOperationException();
    }

    return result;
  }

  @Override
  public final Object[] toArray(Object[] array) {
    if(this.mode == 0) {
      throw new UnsupportedOperationException();
    } else {
      return this.container.toArrayHelper(0, array);
    }
  }
}
