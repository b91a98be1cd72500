/*
 * Declares every remote operation the app performs, with each call returning a reactive stream
 * instead of blocking. Most methods use RxJava 1 Observable (rx.Observable), while some newer ones
 * use RxJava 2 Single or Flowable (io.reactivex). Callers must subscribe to start a request.
 * Results wrapped in retrofit2 Response expose the HTTP code and error body, which the Errors
 * parsers inspect. Methods returning bare values (notificationServer, notifyChannels,
 * sessionCookies, temporaryToken's siblings, getLoginSettingsObs) give callers no status code.
 */
package net.bririvex.nomad.data.api;

import com.google.gson.JsonElement;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

import net.bririvex.nomad.data.api.retrofit.models.FileAsset;
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset;
import net.bririvex.nomad.data.api.retrofit.models.LoginSettings;
import net.bririvex.nomad.data.api.retrofit.models.NotifyChannels;
import net.bririvex.nomad.data.api.retrofit.models.RelatedPatch;
import net.bririvex.nomad.data.api.retrofit.models.TemporaryToken;
import net.bririvex.nomad.data.api.retrofit.models.UploadUrl;
import net.bririvex.nomad.data.api.retrofit.models.auth.AuthorizationData;
import net.bririvex.nomad.data.api.retrofit.models.feedback.Feedback;
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job;
import net.bririvex.nomad.data.api.retrofit.models.jobs.JobRequest;
import net.bririvex.nomad.data.api.retrofit.models.mount.MountingResponse;
import net.bririvex.nomad.data.api.retrofit.models.notification.AnnouncementsList;
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.LinkSummary;
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFolder;
import net.bririvex.nomad.data.api.retrofit.models.storage.Storage;
import net.bririvex.nomad.data.api.retrofit.models.user.UserList;
import net.bririvex.nomad.notifications.data.jobs.JobsList;
import net.bririvex.nomad.shared.data.model.SharedAssets;
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeAsset;
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeFolder;
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeRoot;

import retrofit2.Response;

import rx.Observable;

public interface IAPIClient {

    /**
     * Interface fields are implicitly public static final, so this client identifier is a shared
     * compile-time constant.
     */
    String VCS_CLIENT = "Android";

    void clear();

    String getBaseUrl();

    /**
     * The two flags choose whether thumbnail and full-size data are requested along with the file
     * metadata.
     */
    Observable<Response<FileAsset>> file(String uri, final boolean includeThumbnail, final boolean includeFullSize);

    Observable<Response<FolderAsset>> folder(String uri);

    Observable<Response<Void>> delete(String uri);

    Observable<Response<Void>> sendFeedback(Feedback feedback);

    Observable<Response<Void>> upload(long uploadUrl, String fileName, String path, String length, String vwUploadSessionCookie);

    Observable<Response<Void>> createJob(JobRequest jobRequest);

    Observable<Response<JobsList>> latestJobs(int pageSize);

    Observable<Response<Job>> job(int jobId);

    Observable<Response<FileAsset>> sharedAsset(String uri, boolean includeThumbnail, boolean includeFullSize);

    /**
     * Returned as a raw JsonElement because the body can describe either a file or a folder, and
     * the caller decides how to read it.
     */
    Observable<Response<JsonElement>> sharedLink(String uri);

    Observable<Response<SharedLinkFolder>> sampleFiles();

    /**
     * Single emits exactly one Response or an error. This differs from the Observable-based
     * methods around it, so the two kinds need different subscription code.
     */
    Single<Response<Void>> visitSharedLink(String linkSuffix);

    Single<Response<LinkSummary>> linkSummary(String payload);

    /**
     * The revoke, refresh and obtain calls form the token lifecycle. Refresh and obtain yield new
     * AuthorizationData, while revoke returns no body.
     */
    Observable<Response<Void>> revokeAuthorizationDataObs(String payload);

    Observable<Response<AuthorizationData>> refreshAuthorizationDataObs(String payload);

    Observable<Response<AuthorizationData>> obtainAuthorizationDataObs(String uri, String userName, String password);

    Observable<Response<UserList>> user();

    /**
     * Overload that takes an explicit bearer value for the request instead of relying on whatever
     * the no-argument form uses.
     */
    Observable<Response<UserList>> user(String bearer);

    Observable<Response<SharedWithMeAsset>> sharedWithMeAsset(String uri, final boolean includeFullSize);

    Observable<Response<SharedWithMeFolder>> sharedWithMeFolder(String uri);

    /**
     * Paged listing: page picks which slice to load and pageSize sets how many items are in each
     * slice.
     */
    Single<Response<SharedAssets>> shared(int page, int pageSize);

    Single<Response<SharedWithMeRoot>> sharedWithMe(String storage);

    Observable<Response<JsonElement>> patchFile(RelatedPatch payload, String uri);

    Observable<Response<List<Storage>>> enabledStorages();

    Observable<Response<AnnouncementsList>> getOldAnnouncements();

    Observable<Response<AnnouncementsList>> getNewAnnouncements();

    Observable<Response<Void>> dismissAnnouncements(int id);

    Single<String> notificationServer();

    Observable<Response<FolderAsset>> newFolder(String uri);

    Single<NotifyChannels> notifyChannels();

    /**
     * Resolves straight to a list of cookie strings, so HTTP failures reach subscribers only as
     * errors, not as a Response with a code.
     */
    Single<List<String>> sessionCookies(String uri);

    Single<Response<TemporaryToken>> temporaryToken(String uri);

    Observable<LoginSettings> getLoginSettingsObs();

    /**
     * The parameters share names with the path segments of IUploadUrlService.createUploadUrlObs.
     */
    Observable<Response<UploadUrl>> getUploadUrlObs(String storage,String login,String filename,long filesize);

    /**
     * Flowable, unlike Observable, supports backpressure in RxJava 2.
     */
    Flowable<Response<MountingResponse>> mountSharedFolder(String uri, String mountingPoint);
}
