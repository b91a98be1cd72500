package net.bririvex.architecture.mvi

/**
 * An [net.bririvex.architecture.mvi.Intent] is a *value-holding object* which *reflects a certain(!) intent of the
 * user*. The [net.bririvex.architecture.mvi.Intent] transcribes the intents of the user as accurate as possible
 * under the concrete requirements and circumstances and its involved context.
 *
 * This even requires that some actions which trigger the same type of an intent would yield two
 * different intent instances. For example, two actions with entirely independent control flows
 * cannot be represented by the same [net.bririvex.architecture.mvi.Intent] instance.
 */
interface Intent {}
