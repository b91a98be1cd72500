package net.bririvex.ar.screencapture

/**
 * The exception to throw, when the specified resolution of an object is not supported
 * @constructor The constructor with the error message describing the occurred exception
 */
class ResolutionNotSupportedException(message: String) : Exception(message)
