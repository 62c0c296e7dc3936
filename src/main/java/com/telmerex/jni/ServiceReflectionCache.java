package com.telmerex.jni;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up methods and constructors by signature through one class loader and keeps them.
 * Method signatures read "pkg.Cls::name(T1,T2)", constructor signatures "pkg.Cls(T1,T2)". A type
 * is a primitive, a class name (without a package for java.lang), and may end in "[]".
 */
public class ServiceReflectionCache {

    private static final Map<String, Class<?>> PRIMITIVES = Map.of(
            "boolean", boolean.class, "byte", byte.class, "char", char.class, "short", short.class,
            "int", int.class, "long", long.class, "float", float.class, "double", double.class);

    private final ClassLoader classLoader;
    private final Map<String, Method> methods = new ConcurrentHashMap<>();
    private final Map<String, Constructor<?>> constructors = new ConcurrentHashMap<>();

    public ServiceReflectionCache(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public Method getMethod(String signature) throws ClassNotFoundException, NoSuchMethodException {
        Method method = methods.get(signature);
        if (method == null) {
            int separator = signature.indexOf("::");
            int open = signature.indexOf('(');
            if (separator < 0 || open < separator) {
                throw new NoSuchMethodException("Not a method signature: " + signature);
            }
            Class<?> owner = loadType(signature.substring(0, separator));
            method = owner.getMethod(signature.substring(separator + 2, open), parameterTypes(signature, open));
            methods.put(signature, method);
        }
        return method;
    }

    public Constructor<?> getConstructor(String signature) throws ClassNotFoundException, NoSuchMethodException {
        Constructor<?> constructor = constructors.get(signature);
        if (constructor == null) {
            int open = signature.indexOf('(');
            if (open < 0) {
                throw new NoSuchMethodException("Not a constructor signature: " + signature);
            }
            constructor = loadType(signature.substring(0, open)).getConstructor(parameterTypes(signature, open));
            constructors.put(signature, constructor);
        }
        return constructor;
    }

    private Class<?>[] parameterTypes(String signature, int open) throws ClassNotFoundException, NoSuchMethodException {
        int close = signature.lastIndexOf(')');
        if (close < open) {
            throw new NoSuchMethodException("Unbalanced signature: " + signature);
        }
        String list = signature.substring(open + 1, close).trim();
        if (list.isEmpty()) {
            return new Class<?>[0];
        }
        String[] names = list.split(",");
        Class<?>[] types = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = loadType(names[i].trim());
        }
        return types;
    }

    private Class<?> loadType(String name) throws ClassNotFoundException {
        if (name.endsWith("[]")) {
            return loadType(name.substring(0, name.length() - 2)).arrayType();
        }
        Class<?> primitive = PRIMITIVES.get(name);
        if (primitive != null) {
            return primitive;
        }
        String className = name.indexOf('.') < 0 ? "java.lang." + name : name;
        return Class.forName(className, true, classLoader);
    }
}
