package com.mobile;

import com.facebook.react.bridge.Promise;

/** The promise a test hands to a module method: keeps what the method settled it with. */
public class Settled implements Promise {
    public Object value;
    public Throwable error;

    @Override
    public void resolve(Object value) {
        this.value = value;
    }

    @Override
    public void reject(Throwable error) {
        this.error = error;
    }
}
