// Stand-in for Cloud Firestore's class mapper: turns a bean into document fields (its getX/isX
// properties) and back (no-argument constructor, then setX for each field).
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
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
        for (Method method : pojo.getClass().getMethods()) {
            String property = propertyOf(method);
            if (property != null) {
                data.put(property, invoke(method, pojo));
            }
        }
        return data;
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
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String name = entry.getKey();
            Method setter = findSetter(type, name);
            // A field with no setter is dropped silently, whereas Firestore also tries a public
            // field and logs a warning.
            if (setter != null) {
                try {
                    // Values reach the setter unconverted; Firestore converts numbers to the
                    // parameter type and maps to nested beans.
                    setter.invoke(object, entry.getValue());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Could not deserialize field " + name + " of " + type.getName(), e);
                }
            }
        }
        return object;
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
}
