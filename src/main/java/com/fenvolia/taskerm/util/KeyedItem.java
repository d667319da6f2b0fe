package com.fenvolia.taskerm.util;

// an item of a list, shown and stored by its key
public class KeyedItem<K, V> {
    private final K key;
    private final V value;

    public KeyedItem(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
