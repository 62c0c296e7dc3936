/*
 * Joins two arrays into a new array holding a's elements followed by b's.
 */
package com.telmerex.util;

import java.lang.reflect.Array;

public class ArrayUtils
{
    public static <T> T[] concat(T[] a, T[] b)
    {
        final int alength = a.length;
        final int blength = b.length;

        // The result takes a's runtime component type, so b's elements must also fit that type
        // when they are copied in.
        @SuppressWarnings("unchecked") T[] result = (T[])Array.newInstance(a.getClass().getComponentType(), alength + blength);

        System.arraycopy(a, 0, result, 0, alength);
        System.arraycopy(b, 0, result, alength, blength);

        return result;
    }
}
