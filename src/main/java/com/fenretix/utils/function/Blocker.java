package com.fenretix.utils.function;

public interface Blocker {
    void block();
}
