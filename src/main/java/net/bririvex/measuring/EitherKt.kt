@file:JvmName("EitherKt")

package net.bririvex.measuring

/** Composes this function with [f]: the result applies this first, then [f]. */
infix fun <A, B, C> ((A) -> B).c(f: (B) -> C): (A) -> C {
  return { a: A -> f(this(a)) }
}

/**
 * A Left short-circuits, so fn is never called and the Left value passes through unchanged.
 */
fun <T, L, R> Either<L, R>.flatMap(fn: (R) -> Either<L, T>): Either<L, T> =
    when (this) {
      is Either.Left -> Either.Left(a)
      is Either.Right -> fn(b)
    }

/**
 * Wraps fn's result in Right, so map never turns a Right into a Left.
 */
infix fun <T, L, R> Either<L, R>.map(fn: (R) -> T): Either<L, T> =
    this.flatMap(fn c this::right)
