/*
 * Iterates over an object array from first to last element without copying it. Changes made to the
 * array during iteration are visible, and removal is refused.
 */
package com.telmerex.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator implements Iterator
{
    private final Object[] array;

    private int index;

    public ArrayIterator(Object[] array)
    {
        this.array = array;
        index = 0;
    }

    public boolean hasNext()
    {
        return index < array.length;
    }

    public Object next()
    {
        if (!hasNext())
            throw new NoSuchElementException("Iteration has no more elements");
        // Returns the current slot, then advances the index, so the index always points at the
        // next element to hand out.
        return array[index++];
    }

    public void remove()
    {
        throw new UnsupportedOperationException("Remove not supported");
    }
}
