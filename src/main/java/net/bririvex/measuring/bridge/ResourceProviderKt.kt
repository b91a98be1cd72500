/*
 * Forwards a tag to the current metrics provider's callback, and JvmName fixes the Java class
 * name.
 */
@file:JvmName("ResourceProviderKt")

package net.bririvex.measuring.bridge

fun trackMetric(tag: String) {
    ResourceProvider.measureMetricsProvider.trackUserActionMeasure(tag)
}
