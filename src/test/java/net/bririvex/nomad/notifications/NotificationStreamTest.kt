/*
 * Runs NotificationStream against the stub server. Each test subscribes to the singleton's create
 * folder, create file and delete file flowables and starts the stream. It then makes changes
 * through APIClient and waits with until for their events to arrive. A counter hooked to the
 * socket's connect event shows when a drop made by the server has been followed by a new
 * connection, and the subscriptions are disposed after each test.
 */
package net.bririvex.nomad.notifications

import io.reactivex.disposables.CompositeDisposable
import io.socket.client.Socket
import java.io.File
import net.bririvex.nomad.data.api.retrofit.APIClient
import net.bririvex.nomad.jobs.ServerRule
import net.bririvex.nomad.jobs.ServerSession
import net.bririvex.nomad.jobs.ServerSession.await
import net.bririvex.nomad.jobs.ServerSession.until
import net.bririvex.nomad.notifications.data.file.CreateFilePayloadData
import net.bririvex.nomad.notifications.data.file.DeleteFilePayloadData
import net.bririvex.nomad.notifications.data.folder.CreateFolderPayloadData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's NotificationStream connects to the stub's socket.io notify server with the
 * signed-in user's token, subscribes to the user's channels and hands folder and file events to
 * their streams; after the server drops the connection it connects and subscribes again.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationStreamTest {

    @get:Rule
    val stub = ServerRule()

    @get:Rule
    val temp = TemporaryFolder()
    /**
     * A getter, so getInstance is called at each use rather than when the test object is built.
     */
    private val api get() = APIClient.getInstance()
    private val disposables = CompositeDisposable()
    private val folders = mutableListOf<CreateFolderPayloadData>()
    /**
     * Set to 1 by hand after the first connection; the connect listener adds one for each later
     * connection.
     */
    private var connects = 0

    @Before
    fun setUp() {
        // Subscribing before the stream starts lets the first folder event be caught.
        disposables.add(NotificationStream.getCreateFolderFlowable().subscribe { folders.add(it) })
    }

    @After
    fun tearDown() {
        disposables.dispose()
    }

    @Test
    fun folderAndFileChangesArriveOnTheirStreams() {
        val files = mutableListOf<CreateFilePayloadData>()
        val deleted = mutableListOf<DeleteFilePayloadData>()
        disposables.add(NotificationStream.getCreateFileFlowable().subscribe { files.add(it) })
        disposables.add(NotificationStream.getDeleteFileFlowable().subscribe { deleted.add(it) })
        connect()

        // Each change is awaited and then its event waited for, so each list ends with one entry,
        // read with single().
        await(api.newFolder("/restapi/public/v2/s3/folder/o:demo/p:Live/"))
        until { folders.isNotEmpty() }
        val local = File(temp.root, "note.txt").apply { writeText("seen live") }
        // The arguments are the file's length, the storage, the local path, the remote path and
        // the owner.
        await(api.upload(local.length(), "s3", local.path, "Live/note.txt", "demo"))
        until { files.isNotEmpty() }
        await(api.delete("/restapi/public/v2/s3/file/o:demo/p:Live/note.txt/"))
        until { deleted.isNotEmpty() }

        assertEquals("Live", folders.single().asset.path)
        assertEquals("Live/note.txt", files.single().asset.path)
        assertEquals("note.txt", files.single().fileInfo.name)
        assertEquals("Live/note.txt", deleted.single().asset.path)
    }

    @Test
    fun aDroppedSocketConnectsAndSubscribesAgain() {
        connect()
        stub.server.dropNotifySessions()
        // A count of 2 means the socket connected again after the drop.
        until { connects == 2 }
        // Also waits for the channels to be subscribed again, so the folder event below is not
        // sent before the subscription is back.
        ServerSession.awaitStreamConnected()

        await(api.newFolder("/restapi/public/v2/s3/folder/o:demo/p:After drop/"))
        until { folders.isNotEmpty() }

        assertEquals("After drop", folders.single().asset.path)
    }

    /** Starts the stream as the screens do and waits until its socket is connected and subscribed. */
    private fun connect() {
        NotificationStream.getInstance().start()
        // The listener is added only after the first connection, so that connection is counted by
        // hand on the next line.
        ServerSession.awaitStreamConnected().on(Socket.EVENT_CONNECT) { connects++ }
        connects = 1
    }
}
