package net.bririvex.utils.reactive

import android.view.MotionEvent
import android.view.View

import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Timed

import java.util.concurrent.TimeUnit

/**
 * RxJava abstraction of touch events as click events.
 *
 * Maps the ACTION_DOWN and ACTION_UP touches of the view to 'click', 'up' or 'long click' events:
 * an ACTION_UP less than [TIME_INTERVAL] ms after ACTION_DOWN is a click, a later one is an up,
 * and a press held for [TIME_INTERVAL] ms is a long click.
 *
 * To use, simply call `clickEvents` on any clickable view. Handling of the corresponding click
 * event can easily be achieved with a simple `filter`.
 */
fun View.clickEvents(): Flowable<ClickEvent> {

  val intents: Flowable<Timed<Intent>> = RxView.touches(this)
          .toFlowable(BackpressureStrategy.BUFFER)
          .map { it.action }
          .filter { it == MotionEvent.ACTION_DOWN || it == MotionEvent.ACTION_UP }
          .switchMap {
            // switchMap drops a pending timer when UP arrives, so TIMER_ENDED fires only after a
            // press held the full interval.
            when (it) {
              MotionEvent.ACTION_UP -> Flowable.just(Intent.UP)
              else -> Flowable.timer(TIME_INTERVAL, TimeUnit.MILLISECONDS)
                      .map { Intent.TIMER_ENDED }
                      .startWith(Intent.TIMER_STARTED)
            }
          }
          .timestamp()
          .share()

  // share() lets both filtered streams read one set of timestamped intents.
  val terminalIntents = intents.filter { it.value() == Intent.UP || it.value() == Intent.TIMER_ENDED }
  val initialIntents = intents.filter { it.value() == Intent.TIMER_STARTED }

  // Each terminal intent is paired with the latest press start. A down at 1000 ms with an up at
  // 1200 ms gives 200, a click. An up at 1400 ms gives UP.
  return Flowable.combineLatest(terminalIntents, initialIntents, BiFunction<Timed<Intent>, Timed<Intent>, ClickEvent> { e, t ->
    val eventType = e.value()
    val downTime = t.time(TimeUnit.MILLISECONDS)
    val upTime = e.time(TimeUnit.MILLISECONDS) // <-- could be timer end or touch up, either way we care
    if (eventType == Intent.UP) {
      // A negative gap means the start is newer than the terminal intent it was paired with.
      when (upTime - downTime) {
        in Long.MIN_VALUE..-1L -> ClickEvent.IGNORED
        in 0 until TIME_INTERVAL -> ClickEvent.CLICK
        else -> ClickEvent.UP
      }
    } else {
      ClickEvent.LONG_CLICK
    }
  }).filter { it != ClickEvent.IGNORED }
}

const val TIME_INTERVAL = 300L
