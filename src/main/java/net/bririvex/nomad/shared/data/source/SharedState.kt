/*
 * Tracks paging through shared assets. getNextState advances one page, caps nextPage at maxPage,
 * and marks the state exhausted once the page being moved to equals maxPage.
 */
package net.bririvex.nomad.shared.data.source

import kotlin.math.min

data class SharedState(
        val isExhausted: Boolean = false,
        val isDirty: Boolean = false,

        val maxPage: Int = Int.MAX_VALUE,

        val currentPage: Int = 0,
        val nextPage: Int = 0
)

fun SharedState.getNextState(maxPage: Int): SharedState {
    return this.copy(
            isExhausted = this.nextPage == maxPage,
            maxPage = maxPage,

            currentPage = this.nextPage,
            nextPage = min(maxPage, this.nextPage + 1),

            isDirty = this.isDirty
    )
}
