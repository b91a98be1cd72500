/*
 * Holds the photogrammetry camera's shared keys: a request id, intent and bundle keys, and the
 * uploading dialog's tag.
 */
@file:JvmName("PhotogrammetryActivityKt")

package net.bririvex.nomad.camera

const val PHOTOGRAMMETRY_REQUEST_ID = 102

const val DESTINATION_FOLDER_RES_URI = "DESTINATION_FOLDER_RES_URI"

const val UPLOADING_DIALOG_TAG = "UploadingDialog"

const val MAX_ITEMS_TO_UPLOAD = "MAX_ITEMS"

const val PICTURES_TAKEN_KEY = "PicturesTaken"
const val BADGE_VALUE_KEY = "BadgeValue"
