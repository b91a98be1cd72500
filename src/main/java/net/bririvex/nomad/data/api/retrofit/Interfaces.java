/*
 * Retrofit service declarations grouped by API area, which Retrofit turns into HTTP calls at
 * runtime. Every method returns an RxJava 1 Observable of retrofit2.adapter.rxjava.Result. Result
 * carries either the response or the network error, so transport failures arrive as values instead
 * of stream errors. Most paths take a caller-supplied relative URI marked encoded=true, so slashes
 * in it stay as path separators instead of being percent-encoded. Fixed "fields=(...)" query
 * strings in the templates choose which nested properties the server includes, and any @Query or
 * @QueryMap values are appended after them.
 */
package net.bririvex.nomad.data.api.retrofit;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

import net.bririvex.nomad.data.api.retrofit.models.FileAsset;
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset;
import net.bririvex.nomad.data.api.retrofit.models.LoginSettings;
import net.bririvex.nomad.data.api.retrofit.models.RelatedPatch;
import net.bririvex.nomad.data.api.retrofit.models.TemporaryToken;
import net.bririvex.nomad.data.api.retrofit.models.UploadUrl;
import net.bririvex.nomad.data.api.retrofit.models.auth.AuthorizationData;
import net.bririvex.nomad.data.api.retrofit.models.auth.ObtainAuthorizationDataPayload;
import net.bririvex.nomad.data.api.retrofit.models.auth.RefreshAuthorizationDataPayload;
import net.bririvex.nomad.data.api.retrofit.models.auth.RevokeAuthorizationDataPayload;
import net.bririvex.nomad.data.api.retrofit.models.feedback.Feedback;
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job;
import net.bririvex.nomad.data.api.retrofit.models.jobs.JobRequest;
import net.bririvex.nomad.data.api.retrofit.models.mount.MountAction;
import net.bririvex.nomad.data.api.retrofit.models.mount.MountingResponse;
import net.bririvex.nomad.data.api.retrofit.models.notification.AnnouncementsList;
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.LinkSummary;
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.LinkSummaryPayload;
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFolder;
import net.bririvex.nomad.data.api.retrofit.models.storage.Storage;
import net.bririvex.nomad.data.api.retrofit.models.user.UserList;
import net.bririvex.nomad.notifications.data.jobs.JobsList;
import net.bririvex.nomad.shared.data.model.SharedAssets;
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeAsset;
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeFolder;
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeRoot;

import okhttp3.RequestBody;

import retrofit2.adapter.rxjava.Result;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * Package-private, so only code in this package can build these services.
 */
class Interfaces {
    interface IFileService {
        /**
         * The fields list asks for thumbnail, full size, flags, sharing data with visit counts and
         * the owner's mount point. The params map adds further query entries.
         */
        @GET("{uri}?fields=(thumbnail_3d,full_size,flags,sharing_info,sharing_info.link_visits_count,owner_info.mount_point)")
        Observable<Result<FileAsset>> createFileObs(@Path(value = "uri", encoded = true) String uri, @QueryMap Map<String, String> params);

        /**
         * The update_from_storage=true flag is sent on every patch, and RelatedPatch is serialized
         * as the JSON body.
         */
        @PATCH("{uri}?update_from_storage=true")
        Observable<Result<JsonElement>> createPatchFileObs(@Path(value = "uri", encoded = true) String uri, @Body RelatedPatch body);
    }

    interface IFolderService {
        /**
         * A PUT with no body on the target URI; the server returns the created FolderAsset.
         */
        @PUT("{uri}")
        Observable<Result<FolderAsset>> createNewFolderObs(@Path(value = "uri", encoded = true) String uri);

        /**
         * Dotted names select properties of children. For example, "files.thumbnail_3d" asks for
         * each contained file's thumbnail and "subfolders.flags" for each subfolder's flags, so
         * one request fills the whole listing.
         */
        @GET("{uri}?fields=(files.thumbnail_3d,files.full_size,files.file_type,files.flags,files.sharing_info,files.owner_info.mount_point,subfolders.flags,sharing_info,sharing_info.link_visits_count,subfolders.sharing_info,files.sharing_info.link_visits_count,subfolders.sharing_info.link_visits_count,subfolders.owner_info.mount_point,owner_info.mount_point)")
        Observable<Result<FolderAsset>> createFolderObs(@Path(value = "uri", encoded = true) String uri);
    }

    interface IDeleteService {
        @DELETE("{uri}")
        Observable<Result<Void>> createDeleteObs(@Path(value = "uri", encoded = true) String url);
    }

    interface IFeedbackService {
        @POST("feedback/")
        Observable<Result<Void>> createFeedbackPostRequestObs(@Body Feedback feedback);
    }

    interface IUploadService {
        /**
         * The query map is marked encoded, so its values must already be URL-encoded. Content-Type
         * and Content-Length are passed as explicit headers for each upload.
         */
        @PUT("{url}")
        Observable<Result<Void>> createUploadFileObs(@Path(value = "url", encoded = true) String url, @Body RequestBody body, @QueryMap(encoded = true) Map<String, String> queryParams, @Header("Content-Type") String contentType, @Header("Content-Length") String contentLength);
    }

    interface IJobService {
        @POST("jobs/")
        Observable<Result<Void>> createPostJobObs(@Body JobRequest jobRequest);

        /**
         * job_id is not encoded=true, so the int is converted to text and inserted as a single
         * path segment.
         */
        @GET("jobs/{job_id}/?fields=(output_location_owner)")
        Observable<Result<Job>> createGetJobObs(@Path("job_id") int jobId);

        /**
         * page_size is appended after the fixed ordering and fields parameters, giving a URL like
         * "jobs/?ordering=-submissionTimestamp&fields=(output_location_owner)&page_size=20".
         */
        @GET("jobs/?ordering=-submissionTimestamp&fields=(output_location_owner)")
        Observable<Result<JobsList>> createLatestJobsObs(@Query("page_size") int pageSize);
    }

    interface ISharingService {
        /**
         * Mounting a shared folder is a PUT of a MountAction body onto the folder's own URI.
         */
        @PUT("{url}")
        Observable<Result<MountingResponse>> mountSharedFolderObs(@Path(value = "url", encoded = true) String url, @Body MountAction body);

        /**
         * The "__all__" segment is fixed; only the params map, such as paging values, varies
         * between calls.
         */
        @GET("__all__/shared_asset/?related=on&fields=(asset.thumbnail_3d,asset.sharing_info.shared_with,asset.sharing_info.last_share_date,asset.flags,asset.file_type,asset.src_id,asset.owner_info.mount_point)")
        Observable<Result<SharedAssets>> createSharedAssetsObs(@QueryMap Map<String, String> params);

        /**
         * storage is not marked encoded, so Retrofit percent-encodes it and it must be a single
         * path segment without slashes.
         */
        @GET("{storage}/shared_with_me/?fields=(asset.thumbnail_3d,asset.flags,asset.file_type,asset.full_size,asset.owner_info.mount_point)")
        Observable<Result<SharedWithMeRoot>> createSharedWithMeObs(@Path("storage") String storage);

        @GET("{uri}?fields=(asset.files.thumbnail_3d,asset.files.flags,asset.files.file_type,asset.files.full_size,asset.files.owner_info.mount_point)")
        Observable<Result<SharedWithMeFolder>> createSharedFolderObs(@Path(value = "uri", encoded = true) String uri);

        @GET("{uri}?fields=(asset.thumbnail_3d,asset.flags,asset.file_type,asset.full_size,asset.owner_info.mount_point)")
        Observable<Result<SharedWithMeAsset>> createSharedFileObs(@Path(value = "uri", encoded = true) String uri, @QueryMap Map<String, String> params);

        /**
         * Requests more sharing detail (recipients and last share date) than createFileObs, for
         * assets the user has shared out.
         */
        @GET("{uri}?fields=(thumbnail_3d,full_size,flags,sharing_info,sharing_info.link_visits_count,sharing_info.shared_with,sharing_info.last_share_date,file_type,src_id,owner_info.mount_point)")
        Observable<Result<FileAsset>> createSharedAssetObs(@Path(value = "uri", encoded = true) String uri, @QueryMap Map<String, String> params);
    }

    interface IShareLinkService {
        @POST("link-summary/")
        Observable<Result<LinkSummary>> createLinkSummaryObs(@Body LinkSummaryPayload body);

        /**
         * Segments starting with ":" are literal text in the template, not placeholders; only
         * names in braces are replaced.
         */
        @GET("links/:samples/:metadata/")
        Observable<Result<SharedLinkFolder>> createSampleFilesObs();

        /**
         * The link suffix is not encoded=true, so any "/" in it is escaped and it stays one
         * segment.
         */
        @GET("shareable_link/:metadata/{suffix}/?fields=(asset.thumbnail_3d,asset.full_size,asset.files.thumbnail_3d,asset.files.full_size,asset.files.flags,asset.subfolders.flags)")
        Observable<Result<JsonElement>> createSharedLinkObs(@Path("suffix") String uri, @QueryMap Map<String, String> params);

        @GET("shareable_link/:visit/{suffix}")
        Observable<Result<Void>> createVisitLinkObs(@Path("suffix") String uri);
    }

    interface IAuthorizationDataService {
        /**
         * The three authorization calls POST to a caller-chosen URI. They differ only in the
         * payload type serialized as the body and in whether a result is decoded.
         */
        @POST("{uri}")
        Observable<Result<Void>> createRevokeAuthorizationDataObs(@Path(encoded = true, value = "uri") String uri, @Body RevokeAuthorizationDataPayload payload);

        @POST("{uri}")
        Observable<Result<AuthorizationData>> createRefreshAuthorizationDataObs(@Path(encoded = true, value = "uri") String uri, @Body RefreshAuthorizationDataPayload payload);

        @POST("{uri}")
        Observable<Result<AuthorizationData>> createAuthorizationDataObs(@Path(encoded = true, value = "uri") String uri, @Body ObtainAuthorizationDataPayload payload);
    }

    interface IUserService {
        @GET("user/")
        Observable<Result<UserList>> createUserObs();

        /**
         * Same endpoint as createUserObs but sets the Authorization header for this call, for
         * example "Bearer <token>" as passed in.
         */
        @GET("user/")
        Observable<Result<UserList>> createUserWithTokenObs(@Header("Authorization") String bearer);

    }

    interface IStorageService {
        @GET("storage/")
        Observable<Result<List<Storage>>> createStoragesObs();
    }

    interface INotificationService {
        /**
         * The "old" listing adds a read filter alongside client, while createNewNotificationsObs
         * sends only client.
         */
        @GET("notification/")
        Observable<Result<AnnouncementsList>> createOldNotificationsObs(@Query("client") String client, @Query("read") String read);

        @GET("notification/")
        Observable<Result<AnnouncementsList>> createNewNotificationsObs(@Query("client") String client);

        @POST("notification/{id}/:dismiss/")
        Observable<Result<Void>> createDismissNotificationObs(@Path("id") int id);
    }

    interface ISessionCookiesService {
        /**
         * The map is sent as query parameters. The response has no body, so callers read what they
         * need from the headers of the Result's response.
         */
        @GET("{url}")
        Observable<Result<Void>> createSessionCookiesObs(@Path(value = "url", encoded = true) String uri, @QueryMap Map<String, String> header);
    }

    interface ITemporaryTokenService {
        @POST("{url}users/@current/api-token/@temp/")
        Observable<Result<TemporaryToken>> createTemporaryTokenObs(@Path(value = "url", encoded = true) String uri, @Header("Authorization") String bearer);
    }

    interface  ILoginSettingsService {
        @GET("login_settings/")
        Observable<Result<LoginSettings>> createLoginSettingsObs();
    }

    interface IUploadUrlService {
        /**
         * login and filename are not encoded, so spaces or slashes in them are percent-encoded
         * within their segment. filesize is written as a decimal number after "s:".
         */
        @GET("{storage}/file/:upload_url/o:{login}/p:{filename}/s:{filesize}")
        Observable<Result<UploadUrl>> createUploadUrlObs(@Path("storage")String storage,@Path("login")String login,@Path("filename")String filename,@Path("filesize")long filesize);
    }
}
