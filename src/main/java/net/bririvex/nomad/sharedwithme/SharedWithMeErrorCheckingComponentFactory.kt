/*
 * Creates a new ErrorCheckingComponent on each call as a function.
 */
package net.bririvex.nomad.sharedwithme

internal object SharedWithMeErrorCheckingComponentFactory : () -> ErrorCheckingComponent {

    override operator fun invoke(): ErrorCheckingComponent {
        return ErrorCheckingComponent()
    }

}
