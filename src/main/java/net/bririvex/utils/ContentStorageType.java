package net.bririvex.utils;

import static net.bririvex.genericutils.ConstantsKt.DROPBOX_STORAGE_TYPE;
import static net.bririvex.genericutils.ConstantsKt.GOOGLE_DRIVE_STORAGE_TYPE;
import static net.bririvex.genericutils.ConstantsKt.S3_STORAGE_TYPE;

/**
 * The cloud storages a file can come from. toString gives the storage type the server sends.
 */
public enum ContentStorageType {
    S3(S3_STORAGE_TYPE),
    DROPBOX(DROPBOX_STORAGE_TYPE),
    GOOGLE_DRIVE(GOOGLE_DRIVE_STORAGE_TYPE);

    private final String fStorageType;

    ContentStorageType(String storageType) {
        fStorageType = storageType;
    }

    public boolean equalsName(String storageType) {
        return fStorageType.equals(storageType);
    }

    @Override
    public String toString() {
        return fStorageType;
    }
}
