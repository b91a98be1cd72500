/*
 * Tuning values for UploadService: log tag, per-storage upload caps, retry count and release
 * spacing in milliseconds.
 */
package net.bririvex.nomad.upload

internal const val LOGTAG = "UploadService"

internal const val GOOGLE_DRIVE_MAX_CONCURRENT_UPLOADS = 1

internal const val DROPBOX_MAX_CONCURRENT_UPLOADS = 3

internal const val S3_MAX_CONCURRENT_UPLOADS = 5

internal const val RETRY_COUNT = 3L

internal const val DELAY_MILLIS = 100L
