/*
 * Exception signalling that the wall renderable for an extrude could not be created.
 */
package net.bririvex.measuring.ecs.systems.extrude

class ErrorInCreationOfRenderable(message: String) : Exception(message)
