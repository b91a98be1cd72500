/*
 * Job submission outcomes: an error, or completion with the submitted count.
 */
package net.bririvex.nomad.data.jobs

sealed class JobIncomingEvent {
    object JobSubmissionError : JobIncomingEvent()
    data class JobSubmissionCompleted(val submittedJobsCount: Int) : JobIncomingEvent()
}
