/*
 * Walks an IndexedCollection's entries by index and acts as the Map.Entry for the current
 * position, so each next() returns this same object moved forward rather than a new entry.
 * validEntry is true only between a next() and the following remove(). Outside that window the
 * entry methods throw IllegalStateException. Key and value reads go through getEntryAt with column
 * 0 and 1, while setValue writes straight into the backing entries array.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MapEntryIterator implements Iterator, Map.Entry {
  public final IndexedCollection map;
  public boolean validEntry;
  /**
   * Index of the last entry to visit. It is fixed from the map's count at construction and lowered
   * by one on each remove().
   */
  public int lastIndex;
  /**
   * Position of the entry currently exposed. It starts at -1 so the first next() moves to index 0.
   */
  public int currentIndex;

  public MapEntryIterator(IndexedCollection map) {
    this.map = map;
    this.validEntry = false;
    this.lastIndex = map.arrayMap.count - 1;
    this.currentIndex = -1;
  }

  @Override
  public final boolean equals(Object other) {
    if(!this.validEntry) {
       throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    } else if(!(other instanceof Map.Entry)) {
       return false;
    } else {
       Map.Entry entry = (Map.Entry)other;
       Object key = entry.getKey();
       Object ownKey = this.map.getEntryAt(this.currentIndex, 0);
       boolean result = false;
       // The key comparison is null-safe: two null keys match, and otherwise equals decides.
       if(key == ownKey || key != null && key.equals(ownKey)) {
          Object value = entry.getValue();
          Object ownValue = this.map.getEntryAt(this.currentIndex, 1);
          if(value == ownValue || value != null && value.equals(ownValue)) {
             result = true;
          }
       }

       return result;
    }
  }

  @Override
  public final Object getKey() {
    if(this.validEntry) {
       return this.map.getEntryAt(this.currentIndex, 0);
    } else {
       throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }
  }

  @Override
  public final Object getValue() {
    if(this.validEntry) {
       return this.map.getEntryAt(this.currentIndex, 1);
    } else {
       throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }
  }

  @Override
  public final boolean hasNext() {
    return this.currentIndex < this.lastIndex;
  }

  @Override
  public final int hashCode() {
    if(!this.validEntry) {
       throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    } else {
       Object key = this.map.getEntryAt(this.currentIndex, 0);
       Object value = this.map.getEntryAt(this.currentIndex, 1);
       int valueHash = 0;
       int keyHash;
       if(key == null) {
          keyHash = 0;
       } else {
          keyHash = key.hashCode();
       }

       if(value != null) {
          valueHash = value.hashCode();
       }

       // Key hash XOR value hash, with null counting as 0, as the Map.Entry contract requires, so
       // equal entries of other Map.Entry implementations hash the same.
       return keyHash ^ valueHash;
    }
  }

  @Override
  public final Object next() {
    if(this.hasNext()) {
       ++this.currentIndex;
       this.validEntry = true;
       return this;
    } else {
       throw new NoSuchElementException();
    }
  }

  @Override
  public final void remove() {
    if(this.validEntry) {
       this.map.removeAt(this.currentIndex);
       // Both indexes step back by one, so the next next() visits the same index again and the end
       // matches the smaller count. For example, removing at index 2 with lastIndex 4 leaves
       // currentIndex 1 and lastIndex 3.
       --this.currentIndex;
       --this.lastIndex;
       this.validEntry = false;
    } else {
       throw new IllegalStateException();
    }
  }

  @Override
  public final Object setValue(Object value) {
    if(this.validEntry) {
       // Keys and values are interleaved in entries, two slots per entry, so the value of entry 3
       // sits at slot 7.
       int valueSlot = (this.currentIndex << 1) + 1;
       Object[] entries = this.map.arrayMap.entries;
       Object previous = entries[valueSlot];
       entries[valueSlot] = value;
       return previous;
    } else {
       throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(this.getKey());
    builder.append("=");
    builder.append(this.getValue());
    return builder.toString();
  }
}
