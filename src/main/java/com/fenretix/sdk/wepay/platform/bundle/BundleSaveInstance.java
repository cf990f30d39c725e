/*
 * Copies the fields of an attached object that carry the SaveInstance annotation to and from a
 * Bundle by reflection, keyed by the annotation's value. finder walks the declared fields of the
 * object's class and then of each superclass, calling back for every annotated field. onCreate
 * fills the fields from saved state, or from a map of suppliers when there is no saved state.
 * onSaveInstanceState writes each field with the Bundle method chosen by the field's declared
 * type, and onRestoreInstanceState reads them back. dispose drops the attached object.
 */
package com.fenretix.sdk.wepay.platform.bundle;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseArray;

import com.fenretix.utils.function.Consumer1;
import com.fenretix.utils.function.Supplier;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * Bundle 数据持久化
 */
public class BundleSaveInstance {

    /**
     * The object whose annotated fields are read and written by every reflective call.
     */
    private Object attach;

    public BundleSaveInstance(Object attach) {
        this.attach = attach;
    }

    /**
     * Subclass fields come before superclass fields. The recursion stops when getSuperclass
     * returns null, after Object. Private fields of superclasses are included because each class's
     * declared fields are read separately. If two classes use the same key, both fields are
     * handled.
     */
    private void finder(Class<?> clazz, Consumer1<Field, SaveInstance> c) {
        if (attach == null || clazz == null) {
            return;
        }
        final Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            final Annotation[] annotations = field.getDeclaredAnnotations();
            SaveInstance saveInstance = null;
            for (Annotation annotation : annotations) {
                if (annotation instanceof SaveInstance) {
                    saveInstance = (SaveInstance) annotation;
                }
            }
            if (saveInstance != null && c != null) {
                c.accept(field, saveInstance);
            }
        }
        //继续查找父类
        finder(clazz.getSuperclass(), c);
    }

    /**
     * Returns the name of the first type argument of the field's declared generic type.
     * Returns null when the field's type has no type arguments.
     */
    private String getFieldGenericsName(Field field) {
        // For example, ArrayList<String> gives "java.lang.String" and a raw ArrayList gives null.
        // ArrayList<? extends Parcelable> gives the wildcard's text "? extends
        // android.os.Parcelable", so it never equals the Parcelable name checked below.
        final Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            final Type[] types = ((ParameterizedType) type).getActualTypeArguments();
            if (types.length > 0) {
                return types[0] instanceof Class ? ((Class<?>) types[0]).getCanonicalName() : types[0].toString();
            }
        }
        return null;
    }

    /**
     * This is the only synchronized method here.
     */
    public synchronized void dispose() {
        this.attach = null;
    }

    /**
     * 构建时初始化成员
     */
    public void onCreate(Bundle savedInstanceState, Map<String, Supplier<?>> map) {
        // A null map leaves every field untouched, even when saved state exists.
        if (map == null) {
            return;
        }
        finder(attach.getClass(), (field, saveInstance) -> {
            String key = saveInstance.value();
            Object v = null;
            // Saved state wins over the map. A key missing from the bundle, or missing from the
            // map on a fresh start, still sets the field to null. Assigning null to a primitive
            // field throws IllegalArgumentException, which the catch below prints.
            if (savedInstanceState != null) {
                v = savedInstanceState.get(key);
            } else {
                final Supplier<?> supplier = map.get(key);
                if (supplier != null) {
                    v = supplier.get();
                }
            }
            try {
                field.setAccessible(true);
                field.set(attach, v);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Accessibility is turned back off whether or not the assignment succeeded.
                field.setAccessible(false);
            }
        });
    }

    /**
     * 恢复成员
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Unlike onCreate, a null bundle leaves the fields as they are. A key missing from a
        // non-null bundle assigns null.
        finder(attach.getClass(), (field, saveInstance) -> {
            String key = saveInstance.value();
            if (savedInstanceState != null) {
                try {
                    field.setAccessible(true);
                    field.set(attach, savedInstanceState.get(key));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    field.setAccessible(false);
                }
            }
        });
    }

    /**
     * 保存成员
     */
    public void onSaveInstanceState(Bundle outState) {
        finder(attach.getClass(), (field, saveInstance) -> {
            try {
                field.setAccessible(true);
                // The type is matched by exact equality with the declared type. A field declared
                // as a subtype, such as a concrete Parcelable class, or declared as List instead
                // of ArrayList, matches no branch and is skipped without writing anything.
                final Class type = field.getType();
                // 本质是引用类型
                final Object value = field.get(attach);
                final String key = saveInstance.value();
                if (type == byte.class || type == Byte.class) {// 基本类型
                    outState.putByte(key, value != null ? Byte.parseByte(value.toString()) : Byte.parseByte(("\0")));
                } else if (type == byte[].class) {// 数组
                    outState.putByteArray(key, (byte[]) value);

                } else if (type == char.class || type == Character.class) {// 基本类型
                    outState.putChar(key, value != null ? (char) value : '\0');

                } else if (type == char[].class) {  // 数组
                    outState.putCharArray(key, (char[]) value);

                } else if (type == short.class || type == Short.class) {// 基本类型
                    outState.putShort(key, value != null ? Short.parseShort(value.toString()) : Short.parseShort(("\0")));

                } else if (type == short[].class) {// 数组
                    outState.putShortArray(key, (short[]) value);

                } else if (type == int.class || type == Integer.class) {// 基本类型
                    // A null Integer is stored as -1, so after a restore the field holds -1, not
                    // null. Long, Float and Double do the same, a null Boolean becomes false and a
                    // null Character becomes '\0'.
                    outState.putInt(key, value != null ? (int) value : -1);

                } else if (type == int[].class) {// 数组
                    outState.putIntArray(key, (int[]) value);

                } else if (type == long.class || type == Long.class) {// 基本类型
                    outState.putLong(key, value != null ? (long) value : -1);

                } else if (type == long[].class) {// 数组
                    outState.putLongArray(key, (long[]) value);


                } else if (type == float.class || type == Float.class) {// 基本类型
                    outState.putFloat(key, value != null ? (float) value : -1);
                } else if (type == float[].class) {// 数组
                    outState.putFloatArray(key, (float[]) value);

                } else if (type == double.class || type == Double.class) {// 基本类型
                    outState.putDouble(key, value != null ? (double) value : -1);
                } else if (type == double[].class) {// 数组
                    outState.putDoubleArray(key, (double[]) value);

                } else if (type == boolean.class || type == Boolean.class) {// 基本类型
                    outState.putBoolean(key, value != null ? (boolean) value : false);

                } else if (type == boolean[].class) {// 数组
                    outState.putBooleanArray(key, (boolean[]) value);

                } else if (type == Byte[].class || type == Character[].class || type == Short[].class
                        || type == Integer[].class || type == Long[].class || type == Float[].class
                        || type == Double[].class || type == Boolean[].class) {// 包装类型数组
                    // Bundle has no typed method for arrays of wrapper types, so they go in as
                    // Serializable arrays.
                    outState.putSerializable(key, (Serializable) value);

                } else if (type == CharSequence.class) {//组件
                    outState.putCharSequence(key, (CharSequence) value);

                } else if (type == CharSequence[].class) {// 数组
                    outState.putCharSequenceArray(key, (CharSequence[]) value);

                } else if (type == String.class) {//组件
                    outState.putString(key, (String) value);

                } else if (type == String[].class) {// 数组
                    outState.putStringArray(key, (String[]) value);

                } else if (type == Parcelable.class) {//组件
                    outState.putParcelable(key, (Parcelable) value);

                } else if (type == Parcelable[].class) {// 数组
                    outState.putParcelableArray(key, (Parcelable[]) value);

                } else if (type == SparseArray.class) {
                    // A SparseArray is written only when it is declared as
                    // SparseArray<Parcelable>. For any other element type, null is written under
                    // the key, so a restore sets the field to null.
                    if (Parcelable.class.getCanonicalName().equals(getFieldGenericsName(field))) {
                        outState.putSparseParcelableArray(key, (SparseArray<Parcelable>) value);
                    } else {
                        outState.putSparseParcelableArray(key, null);
                    }

                } else if (type == Serializable.class) {//组件
                    outState.putSerializable(key, (Serializable) value);

                } else if (type == Size.class) {//组件
                    outState.putSize(key, (Size) value);

                } else if (type == SizeF.class) {//组件
                    outState.putSizeF(key, (SizeF) value);

                } else if (type == Bundle.class) {//组件
                    outState.putBundle(key, (Bundle) value);

                } else if (type == Binder.class) {//组件
                    outState.putBinder(key, (Binder) value);

                } else if (type == ArrayList.class) {// 集合
                    // Only CharSequence, Integer, Parcelable and String lists are written. For any
                    // other element type the key is left absent, and onRestoreInstanceState then
                    // assigns null.
                    final String listType = getFieldGenericsName(field);
                    //CharSequence List
                    if (CharSequence.class.getCanonicalName().equals(listType)) {
                        outState.putCharSequenceArrayList(key, (ArrayList<CharSequence>) value);
                    }
                    //Integer List
                    else if (Integer.class.getCanonicalName().equals(listType)) {
                        outState.putIntegerArrayList(key, (ArrayList<Integer>) value);
                    }
                    //Parcelable List
                    else if (Parcelable.class.getCanonicalName().equals(listType)) {
                        outState.putParcelableArrayList(key, (ArrayList<? extends Parcelable>) value);
                    }
                    //String List
                    else if (String.class.getCanonicalName().equals(listType)) {
                        outState.putStringArrayList(key, (ArrayList<String>) value);
                    }
                }

            } catch (Exception e) {
                // A failure in one field, such as a bad cast or parse, is only printed, and the
                // walk moves on to the next field.
                e.printStackTrace();
            } finally {
                field.setAccessible(false);
            }
        });
    }
}
