/*
 * A LiveData that hands each set value to observers at most once: setValue raises a shared pending
 * flag, and the wrapped observer forwards a value only if it wins the compare-and-set that clears
 * the flag.
 */
package com.drabefen.medicinechest.billing_v4;

import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends MediatorLiveData<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        if (hasObservers()) Log.w("SingleMediatorLiveEvent",
                "Multiple observers registered but only one will be notified of changes.");

        // Deliver each value only once, to whichever observer sees it first.
        super.observe(owner, t -> {
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        });
    }

    @MainThread
    @Override
    public void setValue(T t) {
        // The flag has to be raised before super.setValue, which dispatches to active observers at
        // once; raised after it, they would see it false and drop the value.
        pending.set(true);
        super.setValue(t);
    }
}
