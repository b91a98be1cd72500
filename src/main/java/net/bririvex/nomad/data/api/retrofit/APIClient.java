/*
 * Wraps the app's HTTP calls to the portal, login and upload servers behind one lazily created
 * singleton. Each endpoint method picks a base URL and a SETTINGS profile, gets a Retrofit
 * instance from the shared RetrofitProvider, and creates the matching Interfaces service. The
 * resulting RxJava 1 Observable is passed through an HTTP status check from Transformers and then
 * through applyOperators for threading and logging. Login settings fetched from the portal are
 * cached in one field and feed the SSO, OAuth token and cookie flows. Some results are converted
 * to RxJava 2 Single or Flowable through RxJavaInterop.
 */
package net.bririvex.nomad.data.api.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bririvex.genericutils.ResourceUriUtilsKt;
import net.bririvex.nomad.data.api.Errors;
import net.bririvex.nomad.data.api.IAPIClient;
import net.bririvex.nomad.data.api.retrofit.models.FileAsset;
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset;
import net.bririvex.nomad.data.api.retrofit.models.LoginSettings;
import net.bririvex.nomad.data.api.retrofit.models.NotifyChannels;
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
import net.bririvex.nomad.data.authorization.AuthRequestComposer;
import net.bririvex.nomad.data.authorization.TokenInterceptor;
import net.bririvex.nomad.notifications.data.jobs.JobsList;
import net.bririvex.nomad.session.Session;
import net.bririvex.nomad.shared.data.model.SharedAssets;
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeAsset;
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeFolder;
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeRoot;
import net.bririvex.utils.MiscUtils;
import net.bririvex.utils.NomadConstants;
import net.bririvex.utils.NomadLogger;
import net.bririvex.utils.Paths;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.Retrofit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Singleton client whose login-settings cache is shared by every caller of getInstance; clear()
 * empties that cache so the next login-dependent call fetches the settings again.
 */
public class APIClient implements IAPIClient {

    /**
     * Shared by every call; it is built once with the session cookie store and a token
     * interceptor, so all Retrofit instances it hands out carry that state.
     */
    private final RetrofitProvider fRetrofitProvider;
    /**
     * Read once at construction; portal endpoints append their API prefixes to it, for example
     * fBaseUrl + "/restapi/public/v2/".
     */
    private final String fBaseUrl;

    /**
     * Created on first getInstance call and kept for the process lifetime.
     */
    private static APIClient instance;

    /**
     * Cache filled by obtainLoginSettings on each successful emission and read by
     * getLoginSettingsObs and sessionCookies; null means not yet fetched or cleared.
     */
    private LoginSettings fLoginSettings;

    /**
     * Passed to withTimeout only for the two user() requests; the other endpoints use the
     * provider's defaults.
     */
    private static final Long USER_TIMEOUT = 60_000L;

    /**
     * Profile handed to RetrofitProvider for each request: PORTAL for base-URL APIs, SSO for the
     * login-server temporary token and cookie calls, DEFAULT for the OAuth token endpoints.
     */
    public enum SETTINGS {
        DEFAULT,
        PORTAL,
        SSO,
    }

    private static final String UPLOAD_API_NAME = "upload";

    /**
     * Private so instances come only from getInstance.
     */
    private APIClient() {
        TokenInterceptor tokenInterceptor = new TokenInterceptor();
        // Uses the session's cookie store, so cookies set by responses here, including the SSO
        // cookie flow, end up in the same store the session sees.
        fRetrofitProvider = new RetrofitProvider(Session.INSTANCE.getCookieStore(), tokenInterceptor);
        fBaseUrl = MiscUtils.getDefaultBaseUrl();
    }

    /**
     * Synchronized so concurrent first calls cannot create two clients with separate providers.
     */
    public static synchronized APIClient getInstance() {
        if(instance == null) {
            instance = new APIClient();
        }
        return instance;
    }

    /**
     * Always performs a network fetch, with no cache check, and stores the body in fLoginSettings
     * when a response is emitted. The store happens in doOnNext, after applyOperators, so it runs
     * on the Android main thread. The lambda passed alongside parses error messages with
     * Errors::oldClientErrorMessageParser.
     */
    private Observable<Response<LoginSettings>> obtainLoginSettings() {
        return fRetrofitProvider.getRetrofit(fBaseUrl + "/api/public/v0.5/", SETTINGS.PORTAL)
            .create(Interfaces.ILoginSettingsService.class).createLoginSettingsObs()
            .compose(Transformers.resultToResponseWithHttpErrorHandling("loginSettings", Errors::oldClientErrorMessageParser))
            .compose(applyOperators("loginSettings"))
            .doOnNext(loginSettingsResponse -> fLoginSettings = loginSettingsResponse.body());
    }

    @Override
    public Single<NotifyChannels> notifyChannels() {
        // Resolves the settings, from cache or network, and maps them to their notify-channels
        // value. toSingle turns an empty or multi-item source into an error.
        return RxJavaInterop.toV2Single(getLoginSettingsObs()
                .toSingle()
                .map(LoginSettings::getNotifyChannels)
        );
    }

    @Override
    public Single<String> notificationServer() {
        // Same path as notifyChannels but extracts the notification server string.
        return RxJavaInterop.toV2Single(getLoginSettingsObs()
                .toSingle()
                .map(LoginSettings::getNotifyServer)
        );
    }

    @Override
    public Observable<LoginSettings> getLoginSettingsObs() {
        // Read into a local once so the null check and the returned value refer to the same
        // object.
        LoginSettings loginSettings = fLoginSettings;
        if(loginSettings == null) {
            return obtainLoginSettings()
                    .map(Response::body);
        } else {
            return Observable.just(loginSettings);
        }
    }

    @Override
    @SuppressWarnings("NullArgumentToVariableArgMethod")
    public Single<Response<TemporaryToken>> temporaryToken(String headerAuthorization) {

        // Two steps in sequence: the login settings supply the login server, then the
        // temporary-token request goes to that server with the SSO profile. The path
        // "/api/v2/public/" and the authorization header are passed to the service method. Only
        // RES_OK counts as the expected code.
        return RxJavaInterop.toV2Single(getLoginSettingsObs()
                .toSingle()
                .flatMap(loginSettingsResult -> {
                    RetrofitParameters retrofitParameters = new RetrofitParameters.Builder(loginSettingsResult.getLoginServer())
                        .withApiSettings(SETTINGS.SSO)
                        .build();
                    return fRetrofitProvider.getRetrofit(retrofitParameters)
                        .create(Interfaces.ITemporaryTokenService.class)
                        .createTemporaryTokenObs("/api/v2/public/", headerAuthorization)
                        .compose(Transformers.resultToResponseWithHttpErrorHandling("temporaryToken", (code) -> (code == NomadConstants.RES_OK)))
                        .compose(applyOperators("temporaryToken"))
                        .toSingle();
                })
        );
    }

    @Override
    public Single<List<String>> sessionCookies(String headerAuthorization) {

        // Needs temporaryToken to finish first. That call resolves the login settings, and a
        // network fetch stores them in fLoginSettings, which the lambda below reads directly.
        return temporaryToken(headerAuthorization)
                .flatMap(tempTokenResponse -> {
                    // The temporary token becomes part of the SSO redirect URL built by
                    // Paths.composeSsoRedirectUrl.
                    String token = tempTokenResponse.body().getToken();

                    String loginServer = fLoginSettings.getLoginServer();
                    String redirectUrl = Paths.composeSsoRedirectUrl(loginServer, token);
                    // Takes the first configured Android redirect URI as the "next" target sent
                    // with the form fields.
                    String next = fLoginSettings.getOauth2AndroidNomadRedirectUris().get(0);

                    Map<String, String> fields = new HashMap<>();
                    fields.put("system", "androidnomad");
                    fields.put("next", next);

                    RetrofitParameters retrofitParameters = new RetrofitParameters.Builder(loginServer)
                            .withApiSettings(SETTINGS.SSO)
                            .build();
                    // The cookie request goes to the SSO redirect URL on the login server. The
                    // result is mapped to the Set-Cookie headers of OkHttp's priorResponse, which
                    // is the redirect response that came before the final one, not of the final
                    // response.
                    return RxJavaInterop.toV2Single(fRetrofitProvider.getRetrofit(retrofitParameters)
                            .create(Interfaces.ISessionCookiesService.class).createSessionCookiesObs(redirectUrl, fields)
                            .compose(Transformers.resultToResponseWithHttpErrorHandling("sessionCookies", (code) -> (code == NomadConstants.RES_OK)))
                            .compose(applyOperators("sessionCookies"))
                            .toSingle())
                            .map(sessionCookiesResponse -> sessionCookiesResponse.raw().priorResponse().headers("Set-Cookie"));
                });
    }

    @Override
    @SuppressWarnings("NullArgumentToVariableArgMethod")
    public Observable<Response<AuthorizationData>> obtainAuthorizationDataObs(String code, String pkceReqVerifier, String pkceRedirectUrl) {
        // Authorization-code exchange. The login settings give the client id, the token endpoint
        // URI and the login server used as the Retrofit base, and the service is called with the
        // full token URI.
        return getLoginSettingsObs().flatMap(loginSettings -> {
            RetrofitParameters retrofitParameters = new RetrofitParameters.Builder(loginSettings.getLoginServer())
                .withApiSettings(SETTINGS.DEFAULT)
                .build();
            // The payload combines the client id with the received code, the PKCE redirect URL and
            // the PKCE verifier; the verifier must be the one used when the authorization request
            // was started.
            ObtainAuthorizationDataPayload payload = new AuthRequestComposer()
                .createObtainAccessTokenPayload(loginSettings.getNomadAndroidClientId(), code, pkceRedirectUrl, pkceReqVerifier);
            return fRetrofitProvider.getRetrofit(retrofitParameters)
                .create(Interfaces.IAuthorizationDataService.class).createAuthorizationDataObs(loginSettings.getOauth2TokenUri(), payload)
                .compose(Transformers.resultToResponseWithHttpErrorHandling("accessToken", (it) -> (it == NomadConstants.RES_OK)))
                .compose(applyOperators("accessToken"));
        });
    }

    @Override
    public Observable<Response<AuthorizationData>> refreshAuthorizationDataObs(String token) {
        // Same flow as obtainAuthorizationDataObs, but the payload carries the refresh token
        // instead of a code, to the same token URI.
        return getLoginSettingsObs().flatMap(loginSettings -> {
            RetrofitParameters retrofitParameters = new RetrofitParameters.Builder(loginSettings.getLoginServer())
                .withApiSettings(SETTINGS.DEFAULT)
                .build();
            RefreshAuthorizationDataPayload refreshAuthorizationDataPayload = new AuthRequestComposer()
                .createRefreshAccessTokenPayload(loginSettings.getNomadAndroidClientId(), token);
            return fRetrofitProvider.getRetrofit(retrofitParameters)
                .create(Interfaces.IAuthorizationDataService.class)
                .createRefreshAuthorizationDataObs(loginSettings.getOauth2TokenUri(), refreshAuthorizationDataPayload)
                .compose(Transformers.resultToResponseWithHttpErrorHandling("refreshAccessToken", (it) -> (it == NomadConstants.RES_OK)))
                .compose(applyOperators("refreshAccessToken"));
        });
    }

    @Override
    @SuppressWarnings("NullArgumentToVariableArgMethod")
    public Observable<Response<Void>> revokeAuthorizationDataObs(String refreshToken) {
        // Posts the refresh token to the revoke URI from the login settings, not to the token URI.
        // The typed body is Void, so only the status matters.
        return getLoginSettingsObs().flatMap(loginSettings -> {
            RetrofitParameters retrofitParameters = new RetrofitParameters.Builder(loginSettings.getLoginServer())
                .withApiSettings(SETTINGS.DEFAULT)
                .build();
            RevokeAuthorizationDataPayload payload = new AuthRequestComposer()
                .createRevokeAccessTokenPayload(loginSettings.getNomadAndroidClientId(), refreshToken);
            return fRetrofitProvider.getRetrofit(retrofitParameters)
                .create(Interfaces.IAuthorizationDataService.class)
                .createRevokeAuthorizationDataObs(loginSettings.getOauth2RevokeTokenUri(), payload)
                .compose(Transformers.resultToResponseWithHttpErrorHandling("revokeAccessToken", (it) -> (it == NomadConstants.RES_OK)))
                .compose(applyOperators("revokeAccessToken"));
        });
    }

    @Override
    public Observable<Response<UserList>> user() {
        // Built before subscription, with a PORTAL profile and USER_TIMEOUT, against the v0.2
        // public API.
        RetrofitParameters retrofitParameters = new RetrofitParameters.Builder(fBaseUrl + "/api/public/v0.2/")
        .withApiSettings(SETTINGS.PORTAL)
        .withTimeout(USER_TIMEOUT)
        .build();
        Retrofit retrofit = fRetrofitProvider.getRetrofit(retrofitParameters);
        // Always refetches login settings and refreshes the cache first. Their value is ignored,
        // and the user request starts only after that fetch emits, so a failed settings fetch
        // fails this call too.
        return obtainLoginSettings()
            .flatMap((ignore) -> retrofit
                .create(Interfaces.IUserService.class).createUserObs()
                .compose(Transformers.resultToResponseWithHttpErrorHandling("user", (it) -> (it == NomadConstants.RES_OK)))
                .compose(applyOperators("user")));
    }

    @Override
    public Observable<Response<UserList>> user(String headerAuthorization) {
        // Variant that sends an explicit authorization header and skips the login-settings step
        // entirely.
        RetrofitParameters parameters = new RetrofitParameters.Builder(fBaseUrl + "/api/public/v0.2/")
        .withApiSettings(SETTINGS.PORTAL)
        .withTimeout(USER_TIMEOUT)
        .build();
        return fRetrofitProvider.getRetrofit(parameters)
            .create(Interfaces.IUserService.class).createUserWithTokenObs(headerAuthorization)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("user", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("user"));
    }

    @Override
    public Observable<Response<List<Storage>>> enabledStorages() {
        // The tag passed to applyOperators for logging here is "storages", which differs from the
        // status-check name "enabledStorages".
        return fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v2/", SETTINGS.PORTAL)
            .create(Interfaces.IStorageService.class).createStoragesObs()
            .compose(Transformers.resultToResponseWithHttpErrorHandling("enabledStorages", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("storages"));
    }

    @Override
    public Observable<Response<FolderAsset>> folder(String uri) {
        // The URI is rewritten by patchCharactersInUrl before it reaches Retrofit, and the
        // Retrofit base is fBaseUrl itself with no API prefix.
        uri = ResourceUriUtilsKt.patchCharactersInUrl(uri);
        return fRetrofitProvider.getRetrofit(fBaseUrl, SETTINGS.PORTAL)
            .create(Interfaces.IFolderService.class).createFolderObs(uri)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("folder", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("folder"));
    }

    @Override
    public Observable<Response<FolderAsset>> newFolder(String uri) {
        // Same URI handling as folder; the service call creates the folder instead of reading it.
        uri = ResourceUriUtilsKt.patchCharactersInUrl(uri);
        return fRetrofitProvider.getRetrofit(fBaseUrl, SETTINGS.PORTAL)
            .create(Interfaces.IFolderService.class).createNewFolderObs(uri)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("folder", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("folder"));
    }

    @Override
    public Observable<Response<FileAsset>> file(String uri, boolean related, boolean updateFromStorage) {
        uri = ResourceUriUtilsKt.patchCharactersInUrl(uri);
        // Query options are added only for true flags. With related=true and
        // updateFromStorage=false the map is {related=on}; with both false it is empty.
        Map<String, String> options = new HashMap<>();
        if(related)
            options.put("related", "on");
        if(updateFromStorage)
            options.put("update_from_storage", "true");
        return fRetrofitProvider.getRetrofit(fBaseUrl, SETTINGS.PORTAL)
            .create(Interfaces.IFileService.class).createFileObs(uri, options)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("file", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("file"));
    }

    @Override
    public Observable<Response<JsonElement>> patchFile(RelatedPatch body, String uri) {
        uri = ResourceUriUtilsKt.patchCharactersInUrl(uri);
        // The expected status here is RES_NO_CONTENT, not RES_OK.
        return fRetrofitProvider.getRetrofit(fBaseUrl, SETTINGS.PORTAL)
            .create(Interfaces.IFileService.class).createPatchFileObs(uri, body)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("file", (it) -> (it == NomadConstants.RES_NO_CONTENT)))
            .compose(applyOperators("patchFile"));
    }

    @Override
    public Observable<Response<Void>> delete(String uri) {
        uri = ResourceUriUtilsKt.patchCharactersInUrl(uri);
        // Logs the already patched URI, so the log shows exactly what is sent.
        NomadLogger.INSTANCE.logDebug("delete", "MASTER OBS, uri - " + uri);
        return fRetrofitProvider.getRetrofit(fBaseUrl, SETTINGS.PORTAL)
            .create(Interfaces.IDeleteService.class).createDeleteObs(uri)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("delete", (it) -> (it == NomadConstants.RES_NO_CONTENT)))
            .compose(applyOperators("delete"));
    }

    @Override
    public Observable<Response<Void>> upload(long fileSize, String storage, String filePath, String fileName, String login) {
        // Two requests in sequence: the portal first returns an upload URL, content type, length
        // and headers for this file, then the file body is sent straight to that URL.
        return getUploadUrlObs(storage, login, fileName, fileSize)
            .doOnNext(uploadUrlDataResult -> NomadLogger.INSTANCE.logInfo("upload", uploadUrlDataResult.body().getUrl()))
            .flatMap(uploadUrlDataResult -> {
                File file = new File(filePath);

                // The file is checked only after the upload URL has been obtained, so a missing
                // file still costs one portal request before failing with
                // FileDoesNotExistException.
                if (!file.exists()) {
                    return Observable.error(new Errors.FileDoesNotExistException(UPLOAD_API_NAME));
                }

                UploadUrl uploadUrlData = uploadUrlDataResult.body();

                // The content type for the body comes from the server's upload-URL response, not
                // from the file.
                RequestBody requestBody = RequestBody.create(
                    MediaType.parse(uploadUrlData.getContentType()),
                    file
                );

                String url = uploadUrlData.getUrl();
                URI uri;
                // A malformed URL is turned into an InvalidUriException error in the stream rather
                // than a thrown exception.
                try {
                    uri = new URI(url);
                } catch (URISyntaxException exception){
                    return Observable.error(new Errors.InvalidUriException(UPLOAD_API_NAME));
                }

                // Builds a separate Retrofit base from the upload URL's scheme and authority, plus
                // any headers the server asked for.
                RetrofitParameters retrofitParameters = getRetrofitParametersForUpload(
                    uploadUrlData.getHeaders(),
                    uri
                );

                String relativeUrl =
                    URI.create(url).getRawPath().substring(1);

                // The query string of the upload URL is passed separately as a map, along with the
                // server's content type and length.
                return fRetrofitProvider.getRetrofit(retrofitParameters)
                    .create(Interfaces.IUploadService.class)
                    .createUploadFileObs(
                        relativeUrl,
                        requestBody,
                        getQueryMapFromUrl(url),
                        uploadUrlData.getContentType(),
                        uploadUrlData.getContentLength()
                    )
                    .compose(Transformers.resultToResponseWithHttpErrorHandling(UPLOAD_API_NAME, (it) -> (it == NomadConstants.RES_OK)))
                    .compose(applyOperators(UPLOAD_API_NAME));
            }).doOnNext(nomadNetworkResult -> NomadLogger.INSTANCE.logInfo("upload", nomadNetworkResult.toString()));

    }

    @Override
    public Observable<Response<UploadUrl>> getUploadUrlObs(String storage, String login, String fileName, long fileSize) {
        // Asks the portal for upload details for this storage, login, file name and size.
        return fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v2/", SETTINGS.PORTAL)
            .create(Interfaces.IUploadUrlService.class).createUploadUrlObs (storage, login, fileName, fileSize)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("uploadUrl", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("uploadUrl"));
    }

    @Override
    public Observable<Response<Void>> createJob(JobRequest jobRequest) {
        // Creation is expected to answer RES_CREATED, and errors are parsed by
        // Errors::createJobErrorMessageParser; the fourth argument is passed as null.
        return fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v1/", SETTINGS.PORTAL)
            .create(Interfaces.IJobService.class).createPostJobObs(jobRequest)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("createJob", (it) -> (it == NomadConstants.RES_CREATED),
                Errors::createJobErrorMessageParser, null))
            .compose(applyOperators("createJob"));
    }

    @Override
    public Observable<Response<JobsList>> latestJobs(int limit) {
        // limit is passed straight to the service.
        return fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v1/", SETTINGS.PORTAL)
            .create(Interfaces.IJobService.class).createLatestJobsObs(limit)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("latestJobs", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("createJob"));
    }

    @Override
    public Observable<Response<Job>> job(int id) {
        // Fetches one job by its numeric id from the same v1 jobs service.
        return fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v1/", SETTINGS.PORTAL)
            .create(Interfaces.IJobService.class).createGetJobObs(id)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("job", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("createJob"));
    }

    @Override
    public Observable<Response<AnnouncementsList>> getNewAnnouncements() {
        // Passes the fixed platform string "android" to the service.
        return fRetrofitProvider.getRetrofit(fBaseUrl + "/api/public/v0.1/", SETTINGS.PORTAL)
            .create(Interfaces.INotificationService.class).createNewNotificationsObs("android")
            .compose(Transformers.resultToResponseWithHttpErrorHandling("notification", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("notification"));
    }

    @Override
    public Observable<Response<AnnouncementsList>> getOldAnnouncements() {
        // Same service and platform as getNewAnnouncements, with an extra "on" argument passed to
        // createOldNotificationsObs.
        return fRetrofitProvider.getRetrofit(fBaseUrl + "/api/public/v0.1/", SETTINGS.PORTAL)
            .create(Interfaces.INotificationService.class).createOldNotificationsObs("android", "on")
            .compose(Transformers.resultToResponseWithHttpErrorHandling("notification", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("notification"));
    }

    @Override
    public Observable<Response<Void>> dismissAnnouncements(int announcementId) {
        // Success here is RES_NO_CONTENT.
        return fRetrofitProvider.getRetrofit(fBaseUrl + "/api/public/v0.1/", SETTINGS.PORTAL)
        .create(Interfaces.INotificationService.class).createDismissNotificationObs(announcementId)
           .compose(Transformers.resultToResponseWithHttpErrorHandling("dismissNotification", (it) -> (it == NomadConstants.RES_NO_CONTENT)))
           .compose(applyOperators("dismissNotification"));
    }

    @Override
    public Observable<Response<Void>> sendFeedback(Feedback jsonFeedback) {
        // The only check in this class with a literal status: 202 is the expected code.
        return fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v1/", SETTINGS.PORTAL)
            .create(Interfaces.IFeedbackService.class).createFeedbackPostRequestObs(jsonFeedback)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("feedback", (it) -> (it == 202)))
            .compose(applyOperators("feedback"));
    }

    @Override
    public Single<Response<SharedWithMeRoot>> sharedWithMe(String storage) {
        // The Single fails if the Observable completes without a response or emits more than one.
        return RxJavaInterop.toV2Single(fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v2/", SETTINGS.PORTAL)
                .create(Interfaces.ISharingService.class).createSharedWithMeObs(storage)
                .compose(Transformers.resultToResponseWithHttpErrorHandling("shared_with_me", (it) -> (it == NomadConstants.RES_OK)))
                .compose(applyOperators("new_shared_with_me"))
                .toSingle());
    }

    @Override
    public Observable<Response<SharedWithMeFolder>> sharedWithMeFolder(String folder) {
        return fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v2/", SETTINGS.PORTAL)
            .create(Interfaces.ISharingService.class).createSharedFolderObs(folder)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("shared_folder", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("shared_folder"));
    }

    @Override
    public Observable<Response<SharedWithMeAsset>> sharedWithMeAsset(String file, boolean related) {
        // "related" is sent only when requested; otherwise the options map is empty.
        Map<String, String> options = new HashMap<>();
        if(related)
            options.put("related", "on");
        return fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v2/", SETTINGS.PORTAL)
            .create(Interfaces.ISharingService.class).createSharedFileObs(file, options)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("shared_file", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("shared_file"));
    }

    @Override
    public Single<Response<SharedAssets>> shared(int limit, int offset) {
        // Paging is passed as string query values with a fixed name ordering; limit 20 and offset
        // 40 request items 41 to 60 by name.
        Map<String, String> queryOptions = new HashMap<>();
        queryOptions.put("limit", Integer.toString(limit));
        queryOptions.put("offset", Integer.toString(offset));
        queryOptions.put("ordering", "name");

        return RxJavaInterop.toV2Single(fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v2/", SETTINGS.PORTAL)
                .create(Interfaces.ISharingService.class).createSharedAssetsObs(queryOptions)
                .compose(Transformers.resultToResponseWithHttpErrorHandling("shared", (it) -> (it == NomadConstants.RES_OK)))
                .compose(applyOperators("shared"))
                .toSingle());
    }

    @Override
    public Observable<Response<FileAsset>> sharedAsset(String uri, boolean related, boolean updateFromStorage) {
        // Same option building as file(), but routed through the sharing service.
        uri = ResourceUriUtilsKt.patchCharactersInUrl(uri);
        Map<String, String> options = new HashMap<>();
        if(related)
            options.put("related", "on");
        if(updateFromStorage)
            options.put("update_from_storage", "true");
        return fRetrofitProvider.getRetrofit(fBaseUrl, SETTINGS.PORTAL)
            .create(Interfaces.ISharingService.class).createSharedAssetObs(uri, options)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("file", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("file"));
    }

    @Override
    public Observable<Response<JsonElement>> sharedLink(String url) {
        // When the URL contains ":metadata", the suffix starts one character after that marker,
        // which skips the separator. For ".../x:metadata/abc/def" the suffix is "abc/def". Other
        // URLs use Paths.extractSuffixFromUrl.
        String suffix = url.contains(":metadata")
            ? url.substring(url.indexOf(":metadata") + ":metadata".length() + 1)
            : Paths.extractSuffixFromUrl(url);

        Map<String, String> options = new HashMap<>();
        // Related data is always requested for shared links.
        options.put("related", "on");

        return fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v2/", SETTINGS.PORTAL)
            .create(Interfaces.IShareLinkService.class).createSharedLinkObs(suffix, options)
            .compose(Transformers.resultToResponseWithHttpErrorHandling("link", (it) -> (it == NomadConstants.RES_OK)))
            .compose(applyOperators("shared_link"));
    }

    @Override
    public Single<Response<LinkSummary>> linkSummary(String url) {
        // The full URL goes in the request body, not in the path.
        LinkSummaryPayload payload = new LinkSummaryPayload(url);
        return RxJavaInterop.toV2Single(fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v1/", SETTINGS.PORTAL)
                .create(Interfaces.IShareLinkService.class).createLinkSummaryObs(payload)
                .compose(Transformers.resultToResponseWithHttpErrorHandling("link_summary", (it) -> (it == NomadConstants.RES_OK)))
                .compose(applyOperators("link_summary"))
                .toSingle());
    }

    @Override
    public Observable<Response<SharedLinkFolder>> sampleFiles() {
        // Uses fBaseUrl with no API prefix, so the service interface supplies the whole path.
        return fRetrofitProvider.getRetrofit(fBaseUrl, SETTINGS.PORTAL)
                .create(Interfaces.IShareLinkService.class).createSampleFilesObs()
                .compose(Transformers.resultToResponseWithHttpErrorHandling("sampleFiles", (it) -> (it == NomadConstants.RES_OK)))
                .compose(applyOperators("sampleFiles"));
    }

    @Override
    public Single<Response<Void>> visitSharedLink(String url) {
        // Unlike sharedLink, this always uses extractSuffixFromUrl, without the ":metadata"
        // handling.
        String suffix = Paths.extractSuffixFromUrl(url);

        return RxJavaInterop.toV2Single(fRetrofitProvider.getRetrofit(fBaseUrl + "/restapi/public/v2/", SETTINGS.PORTAL)
                .create(Interfaces.IShareLinkService.class).createVisitLinkObs(suffix)
                .compose(Transformers.resultToResponseWithHttpErrorHandling("link", (it) -> (it == NomadConstants.RES_OK)))
                .compose(applyOperators("shared_link"))
                .toSingle());
    }

    @Override
    public void clear() {
        // Clears only the login-settings cache. The singleton, its provider and cookie store stay
        // as they are.
        fLoginSettings = null;
    }

    @Override
    public String getBaseUrl() {
        return fBaseUrl;
    }

    @Override
    public Flowable<Response<MountingResponse>> mountSharedFolder(String folderUrl, String action) {
        // The folder URL is first given the mount parameter by Paths, and the action string is
        // wrapped in a MountAction body.
        String mountFolderUrl = Paths.addMountParamToSharedFolderUri(folderUrl);
        MountAction actionBody = new MountAction(action);
        return RxJavaInterop.toV2Flowable(fRetrofitProvider.getRetrofit(fBaseUrl, SETTINGS.PORTAL)
                .create(Interfaces.ISharingService.class).mountSharedFolderObs(mountFolderUrl, actionBody)
                .compose(Transformers.resultToResponseWithHttpErrorHandling("mount", (it) -> (it == NomadConstants.RES_OK)))
                .compose(applyOperators("mount"))
        );
    }

    /**
     * Shared tail for every request chain: the network work subscribes on the IO scheduler, and
     * emissions are delivered on the Android main thread. Logging comes after observeOn, so it
     * runs on the main thread. The cast assumes each stream emits Response objects, which holds
     * for every caller in this class.
     */
    private <T> Observable.Transformer<T, T> applyOperators(String apiName) {
        return tObservable -> tObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(response -> dumpResponse(apiName, (Response<?>) response));
    }

    private RetrofitParameters getRetrofitParametersForUpload(JsonObject headers, URI url) {
        String baseUrl =
                String.format("%s://%s/", url.getScheme(), url.getRawAuthority());

        RetrofitParameters.Builder builder = new RetrofitParameters.Builder(baseUrl);

        // With null headers the builder is used without additional headers.
        if (headers != null) {
            Map<String, String> additionalHeaders = new HashMap<>();

            Set<Map.Entry<String, JsonElement>> entries = headers.entrySet();

            // Each JSON value is read with getAsString, so the server's header values are copied
            // into a plain string map.
            for(Map.Entry<String, JsonElement> entry: entries)
                additionalHeaders.put(entry.getKey(), entry.getValue().getAsString());

            builder.withAdditionalHeaders(additionalHeaders);
        }

        return builder.build();
    }

    private void dumpResponse(String apiName, Response<?> response) {
        // Skips logging when either the response or its raw OkHttp response is null.
        if (response != null && response.raw() != null) {
            NomadLogger.INSTANCE.logDebug(apiName, response.raw().toString());
        }

    }

    /**
     * Splits the raw, still-encoded query on "&" and each pair on "=". "a=1&b=2" gives {a=1, b=2},
     * and a repeated key keeps its last value.
     */
    private static Map<String, String> getQueryMapFromUrl(String url) {
        String[] params = URI.create(url).getRawQuery().split("&");
        Map<String, String> map = new HashMap<>();
        for (String param : params) {
            map.put(param.split("=")[0], param.split("=")[1]);
        }
        return map;
    }
}
