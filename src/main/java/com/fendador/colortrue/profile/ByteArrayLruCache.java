/*
 * An LruCache of byte arrays keyed by Integer that counts size in bytes, so maxSize is a total
 * byte budget.
 */
package com.fendador.colortrue.profile;

import android.support.v4.util.LruCache;

class ByteArrayLruCache extends LruCache<Integer, byte[]> {

    public ByteArrayLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(Integer key, byte[] value) {
        return value.length;
    }
}
