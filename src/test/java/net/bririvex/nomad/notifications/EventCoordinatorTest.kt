/*
 * Feeds hand-built socket messages straight into EventCoordinator.onEvent and records, in order,
 * the label of each stream that emits. The single expected list proves that each message reached
 * its own stream, that no message reached two, and that the unknown event reached none.
 * Subscriptions are disposed after each test.
 */
package net.bririvex.nomad.notifications

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Notification routing: each socket message, parsed by PayloadParser, reaches exactly the stream of its
 * channel and event (folder and file share the "create" and "delete" names); jobs messages are
 * unwrapped to their job data, and unknown events reach no stream.
 */
@RunWith(RobolectricTestRunner::class)
class EventCoordinatorTest {

    private val coordinator = EventCoordinator()
    private val disposables = CompositeDisposable()
    private val received = mutableListOf<String>()

    @After
    fun tearDown() = disposables.dispose()

    private fun <T : Any> listen(name: String, flowable: Flowable<T>) {
        // Each emission appends the stream's label, so a missing or extra emission changes the
        // list.
        disposables.add(flowable.subscribe { received.add(name) })
    }

    /**
     * Puts data under payload.data on the given channel; the jobs message is written out in full
     * because its event sits in payload, not in data.
     */
    private fun message(channel: String, data: String) =
        JSONObject("""{"channel":"$channel","payload":{"data":$data}}""")

    private val asset = """"asset":{"owner":"demo","path":"Projects/a.vwx","storage_type":"s3"}"""
    /**
     * Besides the asset, the folder body carries a sequence number and a data block that ends in
     * the folder's resource URI.
     */
    private val folder = """"asset":{"owner":"demo","path":"Projects","storage_type":"s3"},"sequence_number":3,
        "data":{"name":"Projects","exists":true,"storage_type":"s3","is_supported":true,"is_name_valid":true,"prefix":"Projects",
        "flags":{},"owner_info":{},"sharing_info":{},"resource_uri":"/restapi/public/v2/s3/folder/o:demo/p:Projects/"}"""

    @Test
    fun eachEventKindReachesOnlyItsOwnStream() {
        listen("folder create", coordinator.createFolderFlowable)
        listen("folder delete", coordinator.deleteFolderFlowable)
        listen("folder restore", coordinator.restoreFolderFlowable)
        listen("file create", coordinator.createFileFlowable)
        listen("file delete", coordinator.deleteFileFlowable)
        listen("file new_version", coordinator.newVersionFileFlowable)
        listen("file new_thumbnail", coordinator.newThumbnailFileFlowable)
        listen("file job_completed", coordinator.jobCompletedFileFlowable)
        var job: String? = null
        // The job stream records both its label and the status of the job data it was given.
        disposables.add(coordinator.createJobFlowable().subscribe { received.add("jobs"); job = it.status })

        for (event in listOf("create", "delete", "restore")) {
            // The same folder body is sent under three event names; only the folder. channel tells
            // these apart from the file events of the same name.
            coordinator.onEvent(message("folder.demo", """{"event":"$event",$folder}"""))
        }
        for (event in listOf("create", "delete", "new_version", "new_thumbnail")) {
            coordinator.onEvent(message("file.demo", """{"event":"$event",$asset,"data":{"name":"a.vwx"}}"""))
        }
        coordinator.onEvent(message("file.demo", """{"event":"job_completed",$asset,"thumbnail_url":null,"related":[],"results":[]}"""))
        // related_files_added has no stream here, so it must add nothing to the list.
        coordinator.onEvent(message("file.demo", """{"event":"related_files_added",$asset}"""))
        coordinator.onEvent(JSONObject("""{"channel":"jobs.demo","payload":{"event":"jobs","data":{"id":4,"status":"processing","sequence_number":7}}}"""))

        // The list follows the order in which the messages were sent, with one label for each
        // message except related_files_added.
        assertEquals(listOf("folder create", "folder delete", "folder restore", "file create", "file delete",
            "file new_version", "file new_thumbnail", "file job_completed", "jobs"), received)
        assertEquals("processing", job)
    }
}
