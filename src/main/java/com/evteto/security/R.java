package com.evteto.security;

public final class R {
    private R() {
    }
}
