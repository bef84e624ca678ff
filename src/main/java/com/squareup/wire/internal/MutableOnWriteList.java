/*
 * Wraps a list so reads go straight to it until the first set, add or remove, which copies it into
 * an ArrayList; every later read and write then uses that copy, leaving the original list
 * untouched.
 */
package com.squareup.wire.internal;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

/**
 * 写时复制的列表：只在{@linkplain #set(int, Object) set}、{@linkplain #add(int, Object) add}、
 * {@linkplain #remove(int) remove}写入时才创建可变副本。
 */
final class MutableOnWriteList<E> extends AbstractList<E> implements Serializable, RandomAccess {
    private final List<E> immutableList;
    List<E> mutableList;

    MutableOnWriteList(List<E> immutableList) {
        // Starting both fields on one reference is the not-yet-copied state that each write method
        // tests by identity.
        this.mutableList = this.immutableList = immutableList;
    }

    @Override
    public E get(int index) {
        return mutableList.get(index);
    }

    @Override
    public int size() {
        return mutableList.size();
    }

    @Override
    public E set(int index, E element) {
        if (mutableList == immutableList) {
            mutableList = new ArrayList<E>(immutableList);
        }
        return mutableList.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        if (mutableList == immutableList) {
            mutableList = new ArrayList<E>(immutableList);
        }
        mutableList.add(index, element);
    }

    @Override
    public E remove(int index) {
        if (mutableList == immutableList) {
            mutableList = new ArrayList<E>(immutableList);
        }
        return mutableList.remove(index);
    }

    /**
     * @return 序列化时用{@code mutableList}的{@code ArrayList}副本替换本对象
     */
    private Object writeReplace() {
        // Serialization writes a plain ArrayList snapshot of the current contents, so a
        // deserialized object is an ArrayList rather than this class.
        return new ArrayList<E>(mutableList);
    }
}
