package net.bririvex.nomad.measure.export.pdf

/**
 * This exception is thrown when the font of the label cannot be recognized.
 */
class NotRecognizedFontOfLabelException(message: String) : Exception(message)
