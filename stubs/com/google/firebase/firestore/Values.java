// Small replacement of Firestore's object mapper: stored values (Long, Double, Date, String, Boolean, List, Map) to and from objects.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Firestore's object mapper with fewer rules. Getters are found only by a get
 * prefix, not is, and annotations such as PropertyName, Exclude and DocumentId are ignored. Enums
 * are reflected into maps rather than stored by name as Firestore does. Extra document fields are
 * always skipped silently, whatever the class is annotated with. The no-argument constructor need
 * not be public. A null ServerTimestamp field takes the device clock at the moment of writing, not
 * a time set by the server.
 */
final class Values {
    static final Object NONE = new Object();

    private Values() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return (Map<String, Object>) store(value);
    }

    /**
     * A fresh copy in stored form. Objects other than maps and lists become maps of their public
     * fields and getters; a null @ServerTimestamp field becomes the current time.
     */
    static Object store(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Date) return new Date(((Date) value).getTime());
        if (value instanceof Timestamp) return ((Timestamp) value).toDate();
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(store(item));
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(String.valueOf(entry.getKey()), store(entry.getValue()));
            return map;
        }
        try {
            for (Class<?> c = value.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                            && !map.containsKey(field.getName()))
                        map.put(field.getName(), property(value.getClass(), field.getName(), field.get(value)));
                }
            }
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                if (name.length() > 3 && name.startsWith("get") && method.getParameterTypes().length == 0
                        && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                    name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                    if (!map.containsKey(name)) map.put(name, property(value.getClass(), name, method.invoke(value)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    private static Object property(Class<?> type, String name, Object value) {
        if (value != null) return store(value);
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name).isAnnotationPresent(ServerTimestamp.class) ? new Date() : null;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /** Fills a new T through its setters and public fields; document fields it lacks are skipped. */
    static <T> T object(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String name = entry.getKey();
                Method setter = null;
                for (Method method : type.getMethods()) {
                    if (method.getName().equals("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1))
                            && method.getParameterTypes().length == 1) setter = method;
                }
                Field field = null;
                if (setter == null) {
                    try {
                        field = type.getField(name);
                    } catch (NoSuchFieldException e) {
                        continue;
                    }
                    if (Modifier.isStatic(field.getModifiers())) continue;
                }
                Type target = setter != null ? setter.getGenericParameterTypes()[0] : field.getGenericType();
                Object value = convert(entry.getValue(), target);
                if (value == null && target instanceof Class && ((Class<?>) target).isPrimitive()) continue;
                if (setter != null) setter.invoke(object, value);
                else field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object convert(Object value, Type type) {
        if (value == null) return null;
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] arguments = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (raw == int.class || raw == Integer.class) return ((Number) value).intValue();
        if (raw == long.class || raw == Long.class) return ((Number) value).longValue();
        if (raw == double.class || raw == Double.class) return ((Number) value).doubleValue();
        if (raw == float.class || raw == Float.class) return ((Number) value).floatValue();
        if (raw == Timestamp.class) return new Timestamp((Date) value);
        if (value instanceof List && arguments != null) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(convert(item, arguments[0]));
            return list;
        }
        if (value instanceof Map && arguments != null) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put((String) entry.getKey(), convert(entry.getValue(), arguments[1]));
            return map;
        }
        if (value instanceof Map && !raw.isAssignableFrom(Map.class)) return object(map(value), raw);
        return store(value);
    }

    /** The value at a dotted path, or NONE when a part of it is missing. */
    static Object at(Map<String, Object> data, String path) {
        Object value = data;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(key)) return NONE;
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    /** Numbers by value, otherwise values of one comparable class; null when they do not compare. */
    @SuppressWarnings("unchecked")
    static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass())
            return ((Comparable<Object>) a).compareTo(b);
        return null;
    }
}
