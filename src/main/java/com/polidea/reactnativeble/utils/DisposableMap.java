/*
 * Holds at most one subscription per string key, under the instance lock. Any subscription that is
 * replaced or removed is unsubscribed if still active.
 */
package com.polidea.reactnativeble.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rx.Subscription;

public class DisposableMap {


    private final Map<String, Subscription> subscriptions = new HashMap<>();

    public synchronized void replaceSubscription(String key, Subscription disposable) {
        Subscription previousDisposable = subscriptions.put(key, disposable);
        if (previousDisposable != null && !previousDisposable.isUnsubscribed()) {
            previousDisposable.unsubscribe();
        }
    }

    /**
     * Returns false only when the key is absent; it returns true even if the removed subscription
     * was already unsubscribed.
     */
    public synchronized boolean removeSubscription(String key) {
        Subscription disposable = subscriptions.remove(key);
        if (disposable == null) {
            return false;
        }
        if (!disposable.isUnsubscribed()) {
            disposable.unsubscribe();
        }
        return true;
    }

    public void removeAllSubscriptions() {
        synchronized (this) {
            Iterator<Map.Entry<String, Subscription>> it = subscriptions.entrySet().iterator();
            while (it.hasNext()) {
                Subscription sub = it.next().getValue();
                // Removing through the iterator keeps the loop valid, where removing from the map
                // directly would throw ConcurrentModificationException on the next step.
                it.remove();
                if (!sub.isUnsubscribed()) {
                    sub.unsubscribe();
                }
            }
        }
    }
}
