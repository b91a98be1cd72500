package net.bririvex.measuring

/** General purpose Either class */
sealed class Either<out L, out R> {

  /**
   * Because the type parameters are covariant (out), Left<L> fixes R as Nothing and so fits any
   * Either<L, R>.
   */
  data class Left<L>(val a: L): Either<L, Nothing>()
  data class Right<R>(val b: R): Either<Nothing, R>()

  /**
   * The type check uses the runtime class only; the type arguments are erased.
   */
  val isRight get() = this is Right<R>
  val isLeft get() = this is Left<L>

  //left right constructor functions
  fun <L> left(a: L): Left<L> = Left(a)
  /**
   * Declared as a member rather than in a companion, so it needs an existing instance; map in
   * EitherKt binds it as this::right to rewrap the mapped value.
   */
  fun <R> right(b: R): Right<R> = Right(b)

  /**
   * Exactly one of the two functions runs, depending on the branch. The result is typed Any, so
   * callers must cast it.
   */
  fun either(fnL: (L) -> Any, fnR: (R) -> Any): Any =
      when (this) {
        is Left -> fnL(a)
        is Right -> fnR(b)
      }
}
