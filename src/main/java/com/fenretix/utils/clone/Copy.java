/*
 * Declares three copy methods returning T: with no argument, with a T, and with a String-keyed
 * map.
 */
package com.fenretix.utils.clone;

import com.fenretix.utils.annotation.Description;

import java.util.Map;

/**
 * 实现类的构造函数的型参字段应与实现类中的 @CopyField 标注的顺序需要一致
 */
@Description("实现类的构造函数的型参字段应与实现类中的 @CopyField 标注的顺序需要一致")
public interface Copy<T> {
    T copy();

    T copy(T t);

    T copy(Map<String, ?> props);
}
