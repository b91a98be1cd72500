/*
 * Marker interface with no members; SegmentVisualizationImpl implements it around a Node.
 */
package net.bririvex.measuring.ecs.components

interface SegmentVisualization
