package net.bririvex.ar.ecs.components.decoration

/** Sealed class for decoration data.*/
sealed class DecorationData
