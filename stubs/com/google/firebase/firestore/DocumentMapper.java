// Stand-in for Cloud Firestore's class mapper: turns a POJO into document fields (its getX/isX
// bean properties and public fields) and back (no-argument constructor, then setX or a field of
// the same name). Field values are deep-copied, so a stored document never shares state.
package com.google.firebase.firestore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

final class DocumentMapper {

    private DocumentMapper() {
    }

    static HashMap<String, Object> toData(Object pojo) {
        if (pojo == null) {
            throw new IllegalArgumentException("Provided data must not be null.");
        }
        HashMap<String, Object> data = new HashMap<>();
        if (pojo instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) pojo).entrySet()) {
                data.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            for (Method method : pojo.getClass().getMethods()) {
                String property = propertyOf(method);
                if (property != null) {
                    data.put(property, invoke(method, pojo));
                }
            }
            for (Field field : pojo.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        data.put(field.getName(), field.get(pojo));
                    } catch (IllegalAccessException e) {
                        throw new IllegalArgumentException("Could not serialize field " + field.getName(), e);
                    }
                }
            }
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() != null && !(entry.getValue() instanceof Serializable)) {
                throw new IllegalArgumentException("Could not serialize object: field " + entry.getKey()
                        + " has unsupported type " + entry.getValue().getClass().getName());
            }
        }
        return copy(data);
    }

    static <T> T toObject(Map<String, Object> data, Class<T> type, String path) {
        T object;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor (document " + path + ")", e);
        }
        for (Map.Entry<String, Object> entry : copy(new HashMap<>(data)).entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            try {
                Method setter = findSetter(type, name);
                if (setter != null) {
                    Object converted = convert(value, setter.getParameterTypes()[0]);
                    if (converted != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(object, converted);
                    }
                    continue;
                }
                Field field = findField(type, name);
                if (field != null) {
                    Object converted = convert(value, field.getType());
                    if (converted != null || !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(object, converted);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not deserialize field " + name + " of " + type.getName(), e);
            }
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> copy(HashMap<String, Object> data) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(data);
            out.flush();
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
                return (HashMap<String, Object>) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Could not copy document fields", e);
        }
    }

    private static String propertyOf(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class || method.getReturnType() == void.class) {
            return null;
        }
        String name = method.getName();
        String property = null;
        if (name.startsWith("get") && name.length() > 3) {
            property = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            property = name.substring(2);
        }
        return property == null ? null : Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    private static Object invoke(Method method, Object target) {
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not serialize property of " + method.getName(), e);
        }
    }

    private static Method findSetter(Class<?> type, String property) {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    return field;
                }
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            } else if (type == short.class || type == Short.class) {
                return number.shortValue();
            }
        }
        if (type == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (type.isInstance(value)) {
            return value;
        }
        throw new IllegalArgumentException("Could not deserialize a " + value.getClass().getName()
                + " into " + type.getName());
    }
}
