/*
 * Permission keys; the edit key's value is "modify".
 */
package net.bririvex.utils

const val PERMISSION_DOWNLOAD = "download"
const val PERMISSION_VIEW = "view"
const val PERMISSION_EDIT = "modify"
