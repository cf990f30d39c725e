/*
 * Builds a new object from an existing one by reflection, feeding the constructor marked
 * CopyUniqueConstructor with values from fields marked CopyField. copy(t, props) reads each
 * annotated field of t's own class by name, lets props replace values whose key is a field name,
 * and passes the result to the four-argument copy. That method turns the values into a map from
 * CopyField number to value, fills the annotated constructor parameters from it by number, or from
 * t for CopySuper, and invokes the constructor. toProps reads the same fields into a name-to-value
 * map that can be passed back as props.
 */
package com.fenretix.utils.clone;

import android.util.Pair;

import androidx.annotation.NonNull;

import com.fenretix.utils.annotation.Description;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.staruct.Triple;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CopyUtils {

    /**
     * fieldMap is changed in place: a props entry whose key is in fieldMap replaces that field's
     * value, and keys naming no field are ignored.
     */
    public static <T> T copy(@NonNull T t, @NonNull Class<?> clazz, @NonNull Map<String, ?> props, LinkedHashMap<String, Triple<CopyField, Class<?>, Object>> fieldMap) throws Exception {
        for (Map.Entry<String, ?> entry : props.entrySet()) {
            String key = entry.getKey();
            if (fieldMap.containsKey(key)) {
                Triple<CopyField, Class<?>, Object> copyFieldObjectTriple = fieldMap.get(key);
                if (copyFieldObjectTriple != null) {
                    fieldMap.put(key, new Triple<>(copyFieldObjectTriple.getFirst(), copyFieldObjectTriple.getSecond(), entry.getValue()));
                }
            }
        }

        // Example: fields name marked CopyField(0) holding "Ann" and age marked CopyField(1)
        // holding 25, with props {"age": 30}, give {0: "Ann", 1: 30}, so a constructor
        // (CopyField(0) String, CopyField(1) int) is called with ("Ann", 30).
        Map<Integer, Object> copyFieldObjectMap = MapX.toMap(new ArrayList<>(fieldMap.values()), (field, type, value) -> new Pair<>(field.value(), value));


        // 找出唯一的构造函数
        List<Constructor<?>> constructors = ListX.filter(Arrays.asList(clazz.getDeclaredConstructors()), constructor -> {
            List<Annotation> annotationSet = Arrays.asList(constructor.getDeclaredAnnotations());
            return ListX.find(annotationSet, annotation -> annotation instanceof CopyUniqueConstructor) != null;
        });
        // getDeclaredConstructors includes private constructors; zero or several marked
        // constructors are both rejected.
        if (constructors.size() != 1) {
            throw new IllegalArgumentException("@CopyUniqueConstructor must be unique.");
        }

        Constructor<?> constructor = constructors.get(0);
        Annotation[][] annotations = constructor.getParameterAnnotations();
        List<Object> args = new ArrayList<>();
        // Arguments follow parameter order, and each recognised annotation adds one, so the count
        // matches the constructor only when each parameter yields exactly one argument; parameters
        // without annotations add nothing.
        for (Annotation[] annotationArr : annotations) {
            if (annotationArr == null || annotationArr.length <= 0) {
                continue;
            }
            for (Annotation annotation : annotationArr) {
                Object arg = null;
                // CopySuper on a t that is not a Copy falls to the last branch and adds nothing.
                // Only interfaces the superclass declares itself are checked: without Copy there,
                // t itself is passed, otherwise the result of t's own copy().
                if (annotation instanceof CopySuper && t instanceof Copy) {
                    Class<?> superclass = t.getClass().getSuperclass();
                    List<Class<?>> interfaces = superclass != null ? Arrays.asList(superclass.getInterfaces()) : new ArrayList<>();
                    Class<?> find = ListX.find(interfaces, type -> type == Copy.class);
                    if (find == null) {
                        args.add(t);
                        continue;
                    } else {
                        arg = ((Copy<?>) t).copy();
                    }
                } else if (annotation instanceof CopyField) {
                    CopyField copyField = (CopyField) annotation;
                    arg = copyFieldObjectMap.get(copyField.value());
                } else {
                    continue;
                }
                args.add(arg);
            }
        }

        // Accessibility lets a private constructor be called; it is switched off again after the
        // call.
        constructor.setAccessible(true);
        Object value = constructor.newInstance(args.toArray(new Object[0]));
        constructor.setAccessible(false);

        return (T) value;
    }

    @Description(lines = {
            "深拷贝工具",
            "构造函数中的型参字段顺序与类中声明的字段顺序需要一致",
            "",
            "如果混淆请将实体类添加混淆例外，否则通过 Map<String, ?> 的方式将无法找到对应字段"
    })
    public static <T> T copy(@NonNull T t, @NonNull Map<String, ?> props) throws Exception {
        Class<?> clazz = t.getClass();
        LinkedHashMap<String, Triple<CopyField, Class<?>, Object>> fieldMap = new LinkedHashMap<>();
        // getDeclaredFields gives only fields declared on t's runtime class, not inherited ones,
        // in no order the platform guarantees.
        List<Field> declaredFields = new ArrayList<>(Arrays.asList(clazz.getDeclaredFields()));
        List<Field> result = ListX.mapNotNull(declaredFields, field -> {
            List<Annotation> annotationSet = new ArrayList<>(Arrays.asList(field.getDeclaredAnnotations()));
            CopyField copyField = (CopyField) ListX.find(annotationSet, annotation -> annotation instanceof CopyField);
            if (copyField == null) {
                return null;
            }
            return field;
        });
        for (Field field : result) {
            field.setAccessible(true);
            CopyField declaredAnnotation = field.getAnnotation(CopyField.class);
            // Field.get boxes primitive values; the field's type is kept beside its value in the
            // triple.
            Triple<CopyField, Class<?>, Object> triple = new Triple<>(declaredAnnotation, field.getType(), field.get(t));
            fieldMap.put(field.getName(), triple);
            field.setAccessible(false);
        }

        return copy(t, clazz, props, fieldMap);
    }

    @Description("将类中使用注解{@code CopyField}的字段转换成Map<String, Object>")
    public static <T> LinkedHashMap<String, Object> toProps(T t) throws Exception {
        Class<?> clazz = t.getClass();
        List<Field> declaredFields = new ArrayList<>(Arrays.asList(clazz.getDeclaredFields()));
        List<Field> result = ListX.mapNotNull(declaredFields, field -> {
            List<Annotation> annotationSet = new ArrayList<>(Arrays.asList(field.getDeclaredAnnotations()));
            CopyField copyField = (CopyField) ListX.find(annotationSet, annotation -> annotation instanceof CopyField);
            if (copyField == null) {
                return null;
            }
            return field;
        });
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (Field field : result) {
            field.setAccessible(true);
            map.put(field.getName(), field.get(t));
            field.setAccessible(false);
        }
        return map;
    }
}
