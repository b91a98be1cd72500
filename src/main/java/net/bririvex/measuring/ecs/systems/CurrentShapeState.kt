/*
 * Lists the stages a shape being drawn can be in, from empty to finished.
 */
package net.bririvex.measuring.ecs.systems

enum class CurrentShapeState {
    EMPTY_SHAPE,
    SINGLE_POINT,
    SINGLE_SEGMENT,
    POLYLINE,
    FINISHED_SHAPE
}
