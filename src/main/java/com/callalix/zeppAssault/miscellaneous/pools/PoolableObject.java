package com.callalix.zeppAssault.miscellaneous.pools;

import com.badlogic.gdx.utils.Disposable;

/**
 * An object kept in the ObjectPool under its key.
 */
public class PoolableObject<T> {
    public String key;
    public T value;

    public PoolableObject(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public void dispose() {
        if (value instanceof Disposable) ((Disposable) value).dispose();
    }
}
