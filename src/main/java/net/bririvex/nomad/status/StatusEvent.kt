/*
 * Defines the closed set of events the status screen reacts to: going online or offline, an error,
 * job progress paired with its job, and whether a clicked file or folder could be resolved.
 */
package net.bririvex.nomad.status

import kotlin.Pair
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.notifications.data.jobs.JobEventData

sealed class StatusEvent {
    object Online:StatusEvent()
    object Offline:StatusEvent()
    object Error:StatusEvent()
    data class JobProgressReceived(val jobsPair: Pair<JobEventData, Job>): StatusEvent()
    data class FileAvailable(val asset: FileAsset): StatusEvent()
    data class FolderAvailable(val asset: FolderAsset): StatusEvent()
    object FileNotAvailable: StatusEvent()

}
