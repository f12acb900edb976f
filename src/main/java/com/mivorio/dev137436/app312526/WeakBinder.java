package com.mivorio.dev137436.app312526;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that holds only a weak reference to the given object.
 */
public final class WeakBinder<S> extends Binder {
    /**
     * get() returns null once the object has been garbage collected.
     */
    WeakReference<S> reference;

    public WeakBinder(S s) {
        this.reference = new WeakReference<>(s);
    }
}
