package ralrarex.android.util;

/**
 * Growing list of objects with its array and size open to the caller.
 */
public class ObjectList {

    /** The elements; items[0..size-1] are in use. */
    public Object[] items = new Object[8];
    /** Number of elements. */
    public int size;

    public void clear() {
        setSize(0);
    }

    /** Appends o. */
    public void add(Object o) {
        insertAt(o, size);
    }

    /** Puts o at index, moving the later elements up. */
    public void insertAt(Object o, int index) {
        if (size == items.length) {
            Object[] grown = new Object[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        System.arraycopy(items, index, items, index + 1, size - index);
        items[index] = o;
        size++;
    }

    public Object lastElement() {
        return items[size - 1];
    }

    /** Drops the elements from newSize on. */
    public void setSize(int newSize) {
        for (int i = newSize; i < size; i++) {
            items[i] = null;
        }
        size = newSize;
    }
}
