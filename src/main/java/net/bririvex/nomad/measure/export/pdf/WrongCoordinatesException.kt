/*
 * Exception that carries only a message describing wrong coordinates.
 */
package net.bririvex.nomad.measure.export.pdf

class WrongCoordinatesException(message: String) : Exception(message)
