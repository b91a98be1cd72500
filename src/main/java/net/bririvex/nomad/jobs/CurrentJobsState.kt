/*
 * Holds one shared registry of running and finished job pairs, each keyed by its event's ID.
 * addJobPair routes events by their finished flag: finished ones move to the finished map, unseen
 * running ones are stored and announced, and known ones are replaced subject to sequence order.
 * Listeners are held weakly, and neither the maps nor the listener list is synchronized.
 */
package net.bririvex.nomad.jobs

import java.lang.ref.WeakReference
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.notifications.data.jobs.JobEventData
import net.bririvex.utils.Paths.equalsIgnorePathSeparators

class CurrentJobsState private constructor() {

    private val currentJobsMap: MutableMap<Int, Pair<JobEventData, Job>> = mutableMapOf()
    private val finishedJobsMap: MutableMap<Int, Pair<JobEventData, Job>> = mutableMapOf()

    private var listeners: MutableList<WeakReference<CurrentJobsListener>> = mutableListOf()

    fun subscribe(subscriber: CurrentJobsListener) {
        listeners.add(WeakReference(subscriber))
    }

    fun unsubscribe(subscriber: CurrentJobsListener) {
        // Entries whose listener was already collected stay, since their null get() never equals
        // the subscriber.
        listeners = listeners.filterNot { it.get() == subscriber }.toMutableList()
    }

    fun addJobPair(pair: Pair<JobEventData, Job>) {
        if (pair.first.isFinished()) handleFinishedJob(pair)
        else handleRunningJob(pair)
    }

    fun addInitialRunningJobPairs(pairs: List<Pair<JobEventData, Job>>) {
        // On repeated IDs the last pair wins; the finished map is left as it is.
        val pairsMap = pairs.associateBy { it.first.id }
        currentJobsMap.clear()
        currentJobsMap.putAll(pairsMap)
        listeners.mapNotNull { it.get() }
            .forEach { it.onNewJobArrived() }
    }

    fun clearFinishedJobsList() {
        finishedJobsMap.clear()
        listeners.mapNotNull { it.get() }.forEach { listener ->
            listener.onJobsCleared()
        }
    }

    fun clear() {
        finishedJobsMap.clear()
        currentJobsMap.clear()
        // Listeners are dropped too, so subscribers must subscribe again afterwards.
        listeners.clear()
    }

    fun modelHasRunningJob(filePath: String): Boolean = countRunningJobsForModel(filePath) > 0

    fun countRunningJobsForModel(filePath: String): Int {
        var count = 0
        currentJobsMap.forEach {
            // Jobs with a null file path are never counted.
            it.value.second.fileVersion.path?.let { modelPath ->
                if (modelPath.equalsIgnorePathSeparators(filePath)) count++
            }
        }
        return count
    }

    /**
     * A new list, with running pairs before finished ones, each in insertion order.
     */
    val list get() = mutableListOf(*currentJobsMap.values.toTypedArray(), *finishedJobsMap.values.toTypedArray())

    val runningList get() = mutableListOf(*currentJobsMap.values.toTypedArray())

    private fun handleRunningJob(jobsPair: Pair<JobEventData, Job>) {
        if (currentJobsMap.containsKey(jobsPair.first.id)) updateJob(jobsPair)
        else addJobAndNotifyListener(jobsPair)
    }

    private fun addJobAndNotifyListener(pair: Pair<JobEventData, Job>) {
        currentJobsMap[pair.first.id] = pair
        listeners.mapNotNull { it.get() }.forEach { it.onNewJobArrived() }
    }

    private fun updateJob(pair: Pair<JobEventData, Job>) {
        val id = pair.first.id
        val oldJob = currentJobsMap.getValue(id)
        // Updates lacking a sequence number are ignored, and a stored pair lacking one counts as
        // 0: old 5 and new 3 keeps the old pair, while old 5 and new 5 replaces it. No listener is
        // told.
        val newSequenceNumber: Int = pair.first.sequenceNumber ?: return

        val oldSequenceNumber: Int = oldJob.first.sequenceNumber ?: 0

        if (oldSequenceNumber <= newSequenceNumber) {
            currentJobsMap[pair.first.id] = pair
        }
    }

    private fun handleFinishedJob(pair: Pair<JobEventData, Job>) {
        with(pair.first.id) {
            // Listeners are not notified, and a finished event for an unseen ID is still recorded.
            currentJobsMap.remove(this)
            finishedJobsMap[this] = pair
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): CurrentJobsState = Holder.instance
    }

    interface CurrentJobsListener {
        fun onNewJobArrived()
        fun onJobsCleared()
    }

    private object Holder {
        val instance = CurrentJobsState()
    }
}
