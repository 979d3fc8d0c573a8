package com.zalnerio.tools.storage;

/** External storage missing or read-only when a write was asked for. */
public class StorageNotWritableException extends Exception {

    public StorageNotWritableException(String message) {
        super(message);
    }
}
