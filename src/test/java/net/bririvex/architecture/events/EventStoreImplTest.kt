/*
 * Checks EventStoreImpl with a reducer that turns any intent into a count one higher than the
 * current state. Each dispatch reduces from the store's current state and publishes the result
 * through viewStateLiveData as a one-shot event. The tests idle the main looper before reading it.
 */
package net.bririvex.architecture.events

import android.os.Looper
import net.bririvex.architecture.mvi.Intent
import net.bririvex.architecture.mvi.Reducer
import net.bririvex.architecture.mvi.ViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventStoreImplTest {

    private data class Count(val n: Int) : ViewState

    private object Add : Intent

    /**
     * The cast means this reducer works only with Count states, which are the only states these
     * tests use.
     */
    private val reducer = object : Reducer {
        override fun <T : Intent> transition(intent: T, currentState: ViewState): ViewState =
            Count((currentState as Count).n + 1)
    }

    @Test
    fun eachDispatchReducesTheLastStateAndPublishesItOnce() {
        val store = EventStoreImpl(reducer, Count(0))

        store.dispatch(Add)
        shadowOf(Looper.getMainLooper()).idle()
        store.dispatch(Add)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Count(2), store.getState())
        val event = store.viewStateLiveData.value!!
        // The first contentIfNotHandled returns the state and marks it handled; the second returns
        // null, while peekContent still returns the state.
        assertEquals(Count(2), event.contentIfNotHandled)
        assertNull(event.contentIfNotHandled)
        assertEquals(Count(2), event.peekContent())
    }

    @Test
    fun aDispatchBeforeTheLastStateIsPublishedStillCounts() {
        val store = EventStoreImpl(reducer, Count(0))

        store.dispatch(Add)
        // Both dispatches run before the looper is idled, yet the state reaches 2, so the second
        // reduce starts from the first one's result rather than from a published value.
        store.dispatch(Add)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Count(2), store.getState())
    }
}
