package net.bririvex.nomad.data.jobs

import net.bririvex.nomad.data.api.retrofit.APIClient
import net.bririvex.nomad.jobs.ServerRule
import net.bririvex.nomad.jobs.ServerSession.await
import net.bririvex.nomad.jobs.ServerSession.until
import net.bririvex.nomad.notifications.data.jobs.JobEventData
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs the server refuses: a file that can't be processed is reported back by name as a
 * failed job, and a photogrammetry job with too few photos as the "not enough photos" error the
 * Files screen shows its dialog for.
 */
@RunWith(RobolectricTestRunner::class)
class JobsManagerTest {

    @get:Rule
    val stub = ServerRule(vss = true)

    @Test
    fun refusedJobsReachTheListenerAsFailedNamesOrNotEnoughPhotos() {
        var failed: List<String>? = null
        var error: String? = null
        val listener = object : JobsManager.IJobsEventsListener {
            override fun onJobsSubmissionFailed(failedJobs: List<String>) { failed = failedJobs.toList() }
            override fun onJobsSubmissionUnexpectedError(type: JobsManager.JobType, message: String) { error = message }
        }
        val manager = JobsManager()
        manager.subscribe(listener)

        val notes = await(APIClient.getInstance().file("/restapi/public/v2/s3/file/o:demo/p:Projects/Notes.txt/", false, false)).body()!!
        manager.startJobs(JobsManager.JobType.EXPORT_PDF, listOf(notes))
        until { failed != null }
        assertEquals(listOf("Notes.txt"), failed)

        manager.startPhotogrammetryJob(listOf("Photos/Lamp/lamp-1.png", "Photos/Lamp/lamp-2.png"), "s3", "Photos/Lamp", false, "demo", "demo")
        until { error != null }
        assertEquals("not_enough_photos", error)
        manager.unsubscribe()
    }

    @Test
    fun aJobEventWithoutSequenceNumberStillUpdatesTheStatus() {
        val job = JobEventData().apply { id = 4; status = "running" }
        job.update(JobEventData().apply { id = 4; status = "complete" })
        assertEquals("complete", job.status)
    }
}
