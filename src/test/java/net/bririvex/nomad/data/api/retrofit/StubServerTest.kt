package net.bririvex.nomad.data.api.retrofit

import java.io.File
import net.bririvex.nomad.data.api.Errors
import net.bririvex.nomad.data.authorization.convertAccessTokenToAuthorizationHeader
import net.bririvex.nomad.jobs.ServerRule
import net.bririvex.nomad.jobs.ServerSession
import net.bririvex.nomad.jobs.ServerSession.await
import net.bririvex.nomad.jobs.ServerSession.awaitSingle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The stub server driven through the app's own APIClient: the sign-in server issues,
 * refreshes and revokes tokens the portal then accepts or refuses, and promotes a temporary token
 * to a session cookie; the portal keeps folders and files in its data folder. (The notify server is
 * driven through NotificationStream in NotificationStreamTest.)
 */
@RunWith(RobolectricTestRunner::class)
class StubServerTest {

    @get:Rule
    val stub = ServerRule(vss = null)

    @get:Rule
    val temp = TemporaryFolder()
    private val data get() = stub.data
    private val api get() = APIClient.getInstance()

    private fun userOf(accessToken: String) =
        await(api.user(convertAccessTokenToAuthorizationHeader(accessToken))).body()!!.userDatas[0].login

    /** The HTTP code the call was refused with; -1 for a refusal the token interceptor turned into another error. */
    private fun refused(call: () -> Unit): Int = try {
        call()
        0
    } catch (e: Errors.HttpErrorException) {
        e.code
    } catch (e: Errors.APIException) {
        -1
    }

    @Test
    fun signInServerIssuesRefreshesRevokesAndPromotesTokens() {
        val verifier = "verifier-for-the-sign-in-server-test-0123456789"
        assertEquals(400, refused { await(api.obtainAuthorizationDataObs(ServerSession.authorizationCode(verifier), "wrong-verifier", ServerSession.REDIRECT)) })

        val first = await(api.obtainAuthorizationDataObs(ServerSession.authorizationCode(verifier), verifier, ServerSession.REDIRECT)).body()!!
        assertEquals("demo", userOf(first.accessToken))
        val cookies = awaitSingle(api.sessionCookies(convertAccessTokenToAuthorizationHeader(first.accessToken)))
        assertTrue(cookies.toString(), cookies.any { it.startsWith("sessionid=") })

        val second = await(api.refreshAuthorizationDataObs(first.refreshToken)).body()!!
        assertEquals("demo", userOf(second.accessToken))
        // A portal 401 sends the app's token interceptor to refresh, which needs a signed-in session.
        assertNotEquals(0, refused { userOf(first.accessToken) })

        await(api.revokeAuthorizationDataObs(second.refreshToken))
        assertEquals(400, refused { await(api.refreshAuthorizationDataObs(second.refreshToken)) })
        assertNotEquals(0, refused { userOf(second.accessToken) })
    }

    @Test
    fun portalKeepsFoldersAndFilesInItsDataFolder() {
        ServerSession.signIn()
        val home = await(api.enabledStorages()).body()!!.first { it.storageType == "s3" }.folderUri

        await(api.newFolder("${home}p:Site/"))
        val upload = File(temp.root, "notes.txt").apply { writeText("measured twice") }
        await(api.upload(upload.length(), "s3", upload.path, "Site/notes.txt", "demo"))
        val listing = await(api.folder("${home}p:Site/")).body()!!
        val fileUri = listing.files.single().resourceUri
        assertEquals("notes.txt", listing.files.single().name)
        assertEquals("measured twice", File(data, "files/demo/s3/Site/notes.txt").readText())
        assertEquals(14L, await(api.file(fileUri, false, false)).body()!!.size)

        await(api.delete(fileUri))
        assertFalse(File(data, "files/demo/s3/Site/notes.txt").exists())
        assertEquals(404, refused { await(api.file(fileUri, false, false)) })
    }
}
