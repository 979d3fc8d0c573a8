package com.zalnerio.tools.storage;

/** External storage missing when a read was asked for. */
public class StorageNotReadableException extends Exception {

    public StorageNotReadableException(String message) {
        super(message);
    }
}
