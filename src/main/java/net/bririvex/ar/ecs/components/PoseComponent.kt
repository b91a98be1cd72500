/*
 * Pairs a raw transform array with its reassignable decomposition; equality compares the array by
 * reference.
 */
package net.bririvex.ar.ecs.components

import net.bririvex.ar.utils.math.MatrixDecompositionResult
import net.bririvex.architecture.ecs.Component

data class PoseComponent(val rawTransform: FloatArray, var decomposition: MatrixDecompositionResult):Component
