/*
 * Holds a filename check pattern, storage type keys and API path prefixes; ResourceUriUtils joins
 * REST_API_V2 with the storage keys to tell storage types apart.
 */
package net.bririvex.genericutils

import java.util.regex.Pattern

private const val INVALID_CHARACTERS = "\\\\/~#%&'*\":|<>?"

/**
 * A name must start and end with a character that is neither in the set nor a space, and spaces
 * may appear only inside: "a b" matches, while " a", "a " and "" do not.
 */
val VALID_FILENAME_PATTERN = Pattern.compile(
    "^[^$INVALID_CHARACTERS ]+([^$INVALID_CHARACTERS]+[^$INVALID_CHARACTERS ]+)?$"
)

const val S3_STORAGE_TYPE = "s3"
const val GOOGLE_DRIVE_STORAGE_TYPE = "google_drive"
const val DROPBOX_STORAGE_TYPE = "dropbox"
const val INTERNAL = "internal"

const val REST_API_V1 = "/restapi/public/v1/"
const val REST_API_V2 = "/restapi/public/v2/"

const val API_V01 = "/api/public/v0.1/"
const val API_V02 = "/api/public/v0.2/"
const val API_V04 = "/api/public/v0.4/"
const val API_V05 = "/api/public/v0.5/"
const val API_V2 = "/api/v2/public/"
