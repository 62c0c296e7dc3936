/*
 * Estimates the heap footprint of an object and every object it reaches, using fixed header,
 * reference and primitive sizes chosen by whether the maximum heap is at least 32 GiB. sizeof
 * walks the object graph from the root and adds an 8-byte-aligned shell size for each distinct
 * object it meets. The shell size of a class comes from getClassMetadata, which climbs the
 * superclass chain, counts the header only once, and caches each result in a shared concurrent map
 * keyed by class and header flag. Arrays are sized separately by sizeofArrayShell.
 */
package com.telmerex.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ObjectSize
{
    /**
     * 1L << 35 is 34,359,738,368 bytes, which is 32 GiB.
     */
    private static final long HEAP_32GB_THRESHOLD = 1L << 35;

    /**
     * Computed once at class load from the JVM's maximum heap, so every size constant below is
     * fixed for the life of the process.
     */
    static final boolean USING_LARGE_HEAP = Runtime.getRuntime().maxMemory() >= HEAP_32GB_THRESHOLD;

    private static final int ALIGN_EDGE = 8;

    public static final int SIZE_OBJECT_BASE = USING_LARGE_HEAP ? 16 : 12;
    public static final int SIZE_OBJECT_REF = USING_LARGE_HEAP ? 8 : 4;

    public static final int SIZE_LONG_FIELD = 8;
    public static final int SIZE_INT_FIELD = 4;
    public static final int SIZE_SHORT_FIELD = 2;
    public static final int SIZE_CHAR_FIELD = 2;
    public static final int SIZE_BYTE_FIELD = 1;
    public static final int SIZE_BOOLEAN_FIELD = 1;
    public static final int SIZE_DOUBLE_FIELD = 8;
    public static final int SIZE_FLOAT_FIELD = 4;

    /**
     * Array header size; sizeofArrayShell rounds it up, so 12 becomes 16 on a small heap.
     */
    public static final int SIZE_ARRAY_OBJECT = USING_LARGE_HEAP ? 24 : 12;

    /**
     * Shared across threads and calls; entries are only ever added, so each class's layout is
     * reflected over at most a few times, even under a race.
     */
    private static final ConcurrentMap<ClassMetadataCacheKey, ClassMetadata> CLASS_METADATA_CACHE = new ConcurrentHashMap<>(101);

    private ObjectSize()
    {
    }

    @Deprecated
    public static int sizeofString(String s)
    {
        return sizeof(s);
    }

    /**
     * Returns 0 for null; otherwise it adds the sizes of the root and of every object reachable
     * through non-static reference fields and object-array slots, counting each instance once.
     */
    public static int sizeof(Object obj)
    {
        if (obj == null)
        {
            return 0;
        }

        // ---- Pre-allocate a bunch of objects ----
        final ClassAccessAction caAction = new ClassAccessAction();
        final FieldAccessAction faAction = new FieldAccessAction();

        // list of IDENTITY objects already sized so we don't
        // double count
        final Map<Object, Object> visited = new IdentityHashMap<>();
        // The IdentityHashMap compares by reference, so objects that are equal but distinct are
        // each counted, and cycles end because an object is marked before it is queued.
        visited.put(obj, obj);

        // stack used to keep track of recursion
        final Deque<Object> queue = new LinkedList<>();
        queue.add(obj);

        int result = 0;

        while (!queue.isEmpty())
        {
            // New references are pushed with addFirst and taken with removeFirst, so the walk runs
            // depth first, as a stack.
            obj = queue.removeFirst();

            final Class<?> objClass = obj.getClass();
            if (objClass.isArray())
            {
                // find out length of the array that will be used to
                // calculate the size of shell
                final int arrayLength = Array.getLength(obj);
                final Class<?> componentType = objClass.getComponentType();

                result += sizeofArrayShell(arrayLength, componentType);

                // Primitive arrays hold no references, so only their shell is counted.
                if (!componentType.isPrimitive())
                {
                    for (int i = 0; i < arrayLength; i++)
                    {
                        final Object ref = Array.get(obj, i);

                        if (ref != null && !visited.containsKey(ref))
                        {
                            visited.put(ref, ref);
                            queue.addFirst(ref);
                        }
                    }
                }
            }
            else
            {
                // The false flag includes the object header for the concrete class; superclass
                // metadata is built without it.
                final ClassMetadata metadata = getClassMetadata(objClass, caAction, faAction, false);

                // the reference fields to follow
                final Field[] fields = metadata.refFields;

                // add in the shell size of the object (header, primitive and reference fields)
                result += getAlignment(metadata.shellSize);

                for (Field field : fields)
                {
                    // use reflection to get the object at this
                    // ref field and add it to the stack for
                    // later processing
                    Object ref;
                    try
                    {
                        ref = field.get(obj);
                    }
                    catch (Exception e)
                    {
                        // Any reflective failure stops the whole walk instead of returning a
                        // partial total.
                        throw new RuntimeException("Cannot get field [" + field.getName() + "] of class [" + field.getDeclaringClass().getName() + "]" + ": " + e);
                    }

                    if (ref != null && !visited.containsKey(ref))
                    {
                        visited.put(ref, ref);
                        queue.addFirst(ref);
                    }
                }
            }
        } // end while (!queue.isEmpty())

        return getAlignment(result);
    }

    /**
     * Returns null for a null class, which ends the recursion when Object's superclass is reached.
     * Under a race two threads may each build metadata; putIfAbsent keeps the first, and the loser
     * returns its own equivalent copy.
     */
    private static ClassMetadata getClassMetadata(Class cls, final ClassAccessAction caAction, final FieldAccessAction faAction, boolean skipHeaderFromCalculation)
    {
        if (cls == null)
        {
            return null;
        }

        ClassMetadata result = CLASS_METADATA_CACHE.get(new ClassMetadataCacheKey(cls, skipHeaderFromCalculation));
        if (result != null)
        {
            return result;
        }

        int primitiveFieldCount = 0;
        // Only the outermost call of a chain counts the header, so a subclass of a subclass still
        // adds SIZE_OBJECT_BASE once.
        int shellSize = skipHeaderFromCalculation ? 0 : SIZE_OBJECT_BASE;
        final List<Field> refFields = new LinkedList<>();

        Field[] declaredFields;
        try
        {
            caAction.setContext(cls);
            declaredFields = (Field[]) AccessController.doPrivileged(caAction);
        }
        catch (final PrivilegedActionException e)
        {
            throw new RuntimeException("Could not access declared fields of class " + cls.getName() + ": " + e.getException());
        }

        // do some reflection magic to get the fields
        // of the current class
        for (Field field : declaredFields)
        {
            // Static fields belong to the class and not to each instance, so they add neither size
            // nor references.
            if ((Modifier.STATIC & field.getModifiers()) != 0)
            {
                continue;
            }

            final Class<?> fieldType = field.getType();
            if (fieldType.isPrimitive())
            {
                // On a large heap each primitive is padded to 8 bytes, so a boolean counts 8. On a
                // small heap a class with one int, one boolean and one reference gives 12 + 4 + 1
                // + 4 = 21, which sizeof aligns to 24.
                shellSize += USING_LARGE_HEAP ? getAlignment(sizeofPrimitiveType(fieldType)) : sizeofPrimitiveType(fieldType);
                primitiveFieldCount++;
            }
            else
            {
                // Reference fields must be accessible here, because sizeof later reads them with
                // Field.get.
                if (!field.isAccessible())
                {
                    try
                    {
                        faAction.setContext(field);
                        AccessController.doPrivileged(faAction);
                    }
                    catch (final PrivilegedActionException e)
                    {
                        throw new RuntimeException("Could not make field " + field + " accessible: " + e.getException());
                    }
                }

                shellSize += SIZE_OBJECT_REF;
                refFields.add(field);
            }
        }

        // The superclass call passes true, so inherited fields add their sizes without a second
        // header.
        final ClassMetadata superMetadata = getClassMetadata(cls.getSuperclass(), caAction, faAction, true);
        if (superMetadata != null)
        {
            primitiveFieldCount += superMetadata.primitiveFieldCount;
            shellSize += superMetadata.shellSize;
            // Inherited reference fields are appended after the class's own, so sizeof follows all
            // of them.
            refFields.addAll(Arrays.asList(superMetadata.refFields));
        }

        Field[] newRefFields = new Field[refFields.size()];
        refFields.toArray(newRefFields);
        result = new ClassMetadata(primitiveFieldCount, shellSize, newRefFields);
        CLASS_METADATA_CACHE.putIfAbsent(new ClassMetadataCacheKey(cls, skipHeaderFromCalculation), result);

        return result;
    }

    /**
     * For int[3] on a small heap, the header 12 aligns to 16 and the elements 3 * 4 = 12 align to
     * 16, for a total of 32. Header and element sizes are aligned separately, not as one sum.
     */
    private static int sizeofArrayShell(final int length, final Class<?> componentType)
    {
        int slotSize = componentType.isPrimitive() ? sizeofPrimitiveType(componentType) : SIZE_OBJECT_REF;
        int arrayObjectSize = getAlignment(SIZE_ARRAY_OBJECT);
        int elementSize = getAlignment(length * slotSize);

        return arrayObjectSize + elementSize;
    }

    /**
     * Throws IllegalArgumentException for any type that is not one of the eight primitives listed.
     */
    private static int sizeofPrimitiveType(final Class<?> type)
    {
        if (type == int.class)
        {
            return SIZE_INT_FIELD;
        }

        if (type == long.class)
        {
            return SIZE_LONG_FIELD;
        }

        if(type == short.class)
        {
            return SIZE_SHORT_FIELD;
        }

        if(type == byte.class)
        {
            return SIZE_BYTE_FIELD;
        }

        if(type == boolean.class)
        {
            return SIZE_BOOLEAN_FIELD;
        }

        if(type == char.class)
        {
            return SIZE_CHAR_FIELD;
        }

        if(type == double.class)
        {
            return SIZE_DOUBLE_FIELD;
        }

        if(type == float.class)
        {
            return SIZE_FLOAT_FIELD;
        }

        throw new IllegalArgumentException("Not a primitive: " + type);
    }

    /**
     * Immutable in practice once cached: shellSize is the unaligned byte total for this class and
     * its superclasses, and refFields lists every instance reference field in the chain.
     */
    private static final class ClassMetadata
    {
        private int primitiveFieldCount;
        private int shellSize;
        private Field[] refFields;

        public Field[] getRefFields()
        {
            return refFields;
        }

        public void setRefFields(Field[] refFields)
        {
            this.refFields = refFields;
        }

        public int getPrimitiveFieldCount()
        {
            return primitiveFieldCount;
        }

        public void setPrimitiveFieldCount(int primitiveFieldCount)
        {
            this.primitiveFieldCount = primitiveFieldCount;
        }

        public int getShellSize()
        {
            return shellSize;
        }

        public void setShellSize(int shellSize)
        {
            this.shellSize = shellSize;
        }

        ClassMetadata(int primitiveFieldCount, int shellSize, Field[] refFields)
        {
            setPrimitiveFieldCount(primitiveFieldCount);
            setShellSize(shellSize);
            setRefFields(refFields);
        }
    }

    /**
     * Holds a mutable target class so that one instance per sizeof call can be reused for every
     * class in the chain; it is not shared between threads.
     */
    private static final class ClassAccessAction implements PrivilegedExceptionAction
    {
        private Class cls;

        @Override
        public Object run()
        {
            return cls.getDeclaredFields();
        }

        void setContext(Class clazz)
        {
            this.cls = clazz;
        }
    }

    /**
     * Like ClassAccessAction, it is reused per call with setContext setting the field before each
     * doPrivileged.
     */
    private static final class FieldAccessAction implements PrivilegedExceptionAction
    {
        private Field field;

        @Override
        public Object run()
        {
            field.setAccessible(true);
            return null;
        }

        void setContext(Field theField)
        {
            this.field = theField;
        }
    }

    /**
     * The same class needs two cache entries, with and without the header, so the flag is part of
     * the key.
     */
    private static final class ClassMetadataCacheKey
    {
        private Object obj;
        private boolean skipHeader;

        public ClassMetadataCacheKey(Object obj, boolean skipHeader)
        {
            this.obj = obj;
            this.skipHeader = skipHeader;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            final ClassMetadataCacheKey that = (ClassMetadataCacheKey) o;
            return skipHeader == that.skipHeader && Objects.equals(obj, that.obj);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(obj, skipHeader);
        }
    }

    /**
     * Rounds up to the next multiple of 8: for 21, the modulus is 5 and the result is 21 + 8 - 5 =
     * 24; 24 stays 24.
     */
    public static int getAlignment(int sizeWithoutAlign)
    {
        final int modulus = sizeWithoutAlign % ALIGN_EDGE;
        return modulus == 0 ? sizeWithoutAlign : sizeWithoutAlign + ALIGN_EDGE - modulus;
    }
}
