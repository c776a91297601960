/*
 * Checks DisposableMap's rules for keyed Rx subscriptions. Storing a subscription under a key that
 * already holds one unsubscribes the old one. Removing a key unsubscribes its subscription and
 * reports whether the key was present. removeAllSubscriptions unsubscribes every one and empties
 * the map. JUnit builds a new instance for each test, so map, first and second start fresh each
 * time.
 */
package com.polidea.reactnativeble.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rx.Subscription;
import rx.subscriptions.BooleanSubscription;

public class DisposableMapTest {
    private final DisposableMap map = new DisposableMap();
    private final Subscription first = BooleanSubscription.create(), second = BooleanSubscription.create();

    @Test
    public void replacingOrRemovingAKeyCancelsItsSubscription() {
        map.replaceSubscription("scan", first);
        map.replaceSubscription("scan", second);
        assertTrue(first.isUnsubscribed());
        assertFalse(second.isUnsubscribed());

        assertTrue(map.removeSubscription("scan"));
        assertTrue(second.isUnsubscribed());
        // A second removal of the same key finds nothing and returns false, as does a key that was
        // never added.
        assertFalse(map.removeSubscription("scan"));
        assertFalse(map.removeSubscription("unknown"));
    }

    @Test
    public void removeAllCancelsEveryOneAndEmpties() {
        map.replaceSubscription("scan", first);
        map.replaceSubscription("connection", second);
        map.removeAllSubscriptions();
        assertTrue(first.isUnsubscribed());
        assertTrue(second.isUnsubscribed());
        // After removeAllSubscriptions the scan key is gone, so removing it returns false.
        assertFalse(map.removeSubscription("scan"));
    }
}
