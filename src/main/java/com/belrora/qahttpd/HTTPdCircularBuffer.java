package com.belrora.qahttpd;

import java.util.ArrayList;

/**
 *This class has a fixed capacity (default 256) of list elements of any type.
 * <br> If an element is added and the capacity is reached, the oldest element is removed from list.
 *
 * @param <E> the type of the stored element
 */
public class HTTPdCircularBuffer<E> {

    /**
     * The default capacity of the circular buffer.
     */
    public static final int DEFAULT_CAPACITY = 256;

    private final Integer synchLock = 1;
    private final int capacity;
    private final ArrayList<E> bufferList;

    public HTTPdCircularBuffer() {
        capacity = DEFAULT_CAPACITY;
        bufferList = new ArrayList<>(capacity);
    }

    /**
     * Construct an instance with a given capacity.
     * @param capacity the capacity
     */
    public HTTPdCircularBuffer(int capacity) {
        // A negative capacity makes the ArrayList constructor throw IllegalArgumentException.
        this.capacity = capacity;
        bufferList = new ArrayList<>(capacity);
    }

    /**
     * Add an element to the circular buffer.
     * <p>
     * If maximum capacity is reached, the oldest element (at the end of the list) is deleted from the list.
     * @param e the element to add
     */
    public void add(E e) {
        synchronized (synchLock) {
            // The newest element is at index 0 and the oldest at size() - 1. With capacity 3
            // holding [c, b, a], adding d drops a and gives [d, c, b]. Inserting at index 0 shifts
            // every element.
            if (bufferList.size() == capacity) {
                bufferList.remove(capacity - 1);
            }
            bufferList.add(0, e);
        }
    }

    /**
     * Return true if this list contains the specified element.
     * @param o the object to search
     * @return {@code true} if the object is contained in this buffer
     */
    public boolean contains(Object o) {
        synchronized (synchLock) {
            return bufferList.contains(o);
        }
    }

    /**
     * Return the number of elements in this buffer.
     * @return the size
     */
    public int size() {
        synchronized (synchLock) {
            return bufferList.size();
        }
    }

    /**
     * Return the buffer object for a specified position.
     * <p>
     * The object that was stored most recently, is at position {@code 0} and the object that was
     * stored longest ago is position {@code size() - 1}. The object at position {@code size() - 1} is the
     * next object to be deleted.
     *
     * @param index index of the object to return
     * @return the element at the specified position
     */
    public E get(int index) {
        synchronized (synchLock) {
            // An index outside 0 to size() - 1 throws IndexOutOfBoundsException.
            return bufferList.get(index);
        }
    }

    /**
     * Remove all elements from the buffer.
     */
    public void clear() {
        synchronized (synchLock) {
            bufferList.clear();
        }
    }

}
