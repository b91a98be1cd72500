/*
 * Turns click events into picture captures and a progress-spinner state, for single shots and for
 * burst mode. Single shots pass only PRESSED events through. Burst mode merges clicks with
 * internal capture events and feeds them into a state machine. Entering Progress runs a spinner of
 * about one second, then calls the capture callback and moves to Saving. Calling onPictureTaken
 * then restarts the cycle until a release hides the spinner.
 */
package net.bririvex.nomad.camera

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import net.bririvex.nomad.camera.BurstModeAction.*
import net.bririvex.utils.reactive.ClickEvent

/**
 * Sixty ticks at 17 ms each make the countdown last about one second.
 */
private const val PROGRESS_PERIOD: Long = 17
private const val PROGRESS_TICS: Long = 60


fun touchEventsToBurstModeActions(it: ClickEvent): BurstModeAction {
    return when (it) {
        ClickEvent.LONG_CLICK -> LONG_PRESSED
        ClickEvent.UP -> RELEASED
        ClickEvent.CLICK -> PRESSED
        ClickEvent.IGNORED -> IGNORED
    }
}

class ImageCaptureCoordinator {

    private val pictureTakingEvents : PublishSubject<BurstModeAction> = PublishSubject.create<BurstModeAction>()

    fun singlePictureUiEvents(clickEvents: Flowable<BurstModeAction>): Flowable<BurstModeAction> {
        return clickEvents.filter { it == PRESSED }
    }

    fun burstModeUiEvents(clickEvents: Flowable<BurstModeAction>, onIntervalEndedCallable: () -> Unit): Flowable<ProgressSpinnerUIState> {
        // One emitter is reused, and each new subscription to it starts the interval again from
        // tick zero.
        val progressEmitter = emitProgressAndTakePicture(onIntervalEndedCallable)

        // PRESSED and IGNORED are dropped here because the reducer throws on them in every state,
        // and such an exception would end the stream with an error.
        return pictureTakingEvents.toFlowable(BackpressureStrategy.BUFFER).mergeWith(clickEvents.filter { it != PRESSED && it != IGNORED })
                .scan(Invisible as ProgressSpinnerUIState) { uiState, action ->
                    stateReducer(uiState, action)
                }
                .switchMap {
                    // switchMap cancels a running countdown when the state changes. For example, a
                    // release during Progress yields Invisible, which disposes the timer before
                    // the capture callback runs.
                    processUIState(it, progressEmitter)
                }
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun onPictureTaken() {
        pictureTakingEvents.onNext(PICTURE_TAKEN)
    }

    private fun processUIState(it: ProgressSpinnerUIState, progressEmitter: Flowable<ProgressSpinnerUIState>) : Flowable<ProgressSpinnerUIState> {
        return when (it) {
            is Progress -> progressEmitter
            Saving, Invisible -> Flowable.just(it)
        }
    }

    private fun emitProgressAndTakePicture(onIntervalEndedCallable: () -> Unit): Flowable<ProgressSpinnerUIState> {
        return createProgressEmitter()
                .concatWith(
                        Flowable.fromCallable(onIntervalEndedCallable).map { Saving }
                )
                .doOnComplete {
                    // On completion, TAKING_PICTURE is fed back into the reducer, which moves the
                    // state from Progress to Saving.
                    pictureTakingEvents.onNext(TAKING_PICTURE)
                }
    }

    private fun createProgressEmitter(): Flowable<ProgressSpinnerUIState> {
        return Flowable.intervalRange(0, PROGRESS_TICS, 0, PROGRESS_PERIOD, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .map { ((it + 1) * 1.6) % 100 }
                .map { progress -> Progress(progress.toInt()) as ProgressSpinnerUIState }
    }

    /**
     * Any pairing of state and action that is not listed throws, which ends the returned stream
     * with an error.
     */
    private fun stateReducer(previousState: ProgressSpinnerUIState, action: BurstModeAction): ProgressSpinnerUIState {
        return when (previousState) {
            Saving -> {
                when (action) {
                    RELEASED -> Invisible
                    PICTURE_TAKEN -> Progress()
                    else -> throw IllegalStateException("Unexpected state : $previousState + $action")
                }
            }
            Invisible -> {
                when (action) {
                    LONG_PRESSED -> Progress()
                    PICTURE_TAKEN,
                    RELEASED -> Invisible
                    else -> throw IllegalStateException("Unexpected state : $previousState + $action")
                }
            }
            is Progress -> {
                when (action) {
                    TAKING_PICTURE -> Saving
                    PICTURE_TAKEN -> Progress()
                    // A second long press during Progress hides the spinner, just as a release
                    // does.
                    LONG_PRESSED,
                    RELEASED -> Invisible
                    else -> throw IllegalStateException("Unexpected state : $previousState + $action")
                }
            }
        }
    }
}
