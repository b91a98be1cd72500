/*
 * Connects to the notification server over Socket.IO and hands each incoming JSON message to an
 * EventCoordinator on the Android main thread; callers reach the coordinator through the static
 * typed Flowable getters. start() builds one RxJava pipeline. It fetches the server address and
 * opens a socket with auth headers, then fetches and personalizes the channel names. It then
 * merges connect, disconnect and message listeners and keeps only JSONObject values. On each
 * connect the socket sends a subscribe request for the three channels. A valve processor lets
 * pause() hold events back and resume() release them, while stop() disposes the pipeline and
 * closes the socket so the next start() builds a fresh one.
 */
package net.bririvex.nomad.notifications;

import hu.akarnokd.rxjava2.operators.FlowableTransformers;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.PublishProcessor;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.bririvex.nomad.data.api.APIClientFactory;
import net.bririvex.nomad.data.api.retrofit.models.NotifyChannels;
import net.bririvex.nomad.data.authorization.AuthorizationUtilsKt;
import net.bririvex.nomad.notifications.data.file.CreateFilePayloadData;
import net.bririvex.nomad.notifications.data.file.DeleteFilePayloadData;
import net.bririvex.nomad.notifications.data.file.JobCompletedFilePayloadData;
import net.bririvex.nomad.notifications.data.file.NewThumbnailFilePayloadData;
import net.bririvex.nomad.notifications.data.file.NewVersionFilePayloadData;
import net.bririvex.nomad.notifications.data.folder.CreateFolderPayloadData;
import net.bririvex.nomad.notifications.data.folder.DeleteFolderPayloadData;
import net.bririvex.nomad.notifications.data.folder.RestoreFolderPayloadData;
import net.bririvex.nomad.notifications.data.jobs.JobEventData;
import net.bririvex.nomad.session.Session;
import net.bririvex.utils.NomadLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationStream {

    private static final String LOG_TAG = "NotificationStream";

    private static final int MAX_CACHE_SIZE = 50;

    /**
     * Created lazily on the first getInstance() call, including calls made through any static
     * getter.
     */
    private static NotificationStream instance;
    /**
     * Receives every message that passes the valve in subscribeToSocketIO, and backs all static
     * Flowable getters.
     */
    private EventCoordinator fEventCoordinator = new EventCoordinator();

    /**
     * Set as a side effect of initializeSocketSingle and read by the three listener wrappers;
     * stop() closes it but keeps the reference, so the next start() sees it disconnected and
     * builds a new socket.
     */
    private Socket fSocket;
    /**
     * Carries open/closed signals to the valve, which starts open; values pushed while no pipeline
     * is subscribed are lost.
     */
    private PublishProcessor<Boolean> fValve = PublishProcessor.create();
    /**
     * Non-null and not disposed means a pipeline is running; start() uses this to choose between
     * resuming and building.
     */
    private Disposable fSocketIoDisposable;

    private NotificationStream() { }

    public static NotificationStream getInstance() {
        if (instance == null) {
            instance = new NotificationStream();
        }

        return instance;
    }

    /**
     * Each static getter delegates to the singleton's coordinator and creates the singleton if
     * needed; none of them opens the socket.
     */
    public static Flowable<CreateFolderPayloadData> getCreateFolderFlowable() {
        return getInstance().fEventCoordinator.getCreateFolderFlowable();
    }

    public static Flowable<DeleteFolderPayloadData> getDeleteFolderFlowable() {
        return getInstance().fEventCoordinator.getDeleteFolderFlowable();
    }

    public static Flowable<RestoreFolderPayloadData> getRestoreFolderFlowable() {
        return getInstance().fEventCoordinator.getRestoreFolderFlowable();
    }

    public static Flowable<CreateFilePayloadData> getCreateFileFlowable() {
        return getInstance().fEventCoordinator.getCreateFileFlowable();
    }

    public static Flowable<DeleteFilePayloadData> getDeleteFileFlowable() {
        return getInstance().fEventCoordinator.getDeleteFileFlowable();
    }

    public static Flowable<NewVersionFilePayloadData> getNewVersionFileFlowable() {
        return getInstance().fEventCoordinator.getNewVersionFileFlowable();
    }

    public static Flowable<NewThumbnailFilePayloadData> getNewThumbnailFileFlowable() {
        return getInstance().fEventCoordinator.getNewThumbnailFileFlowable();
    }

    public static Flowable<JobCompletedFilePayloadData> getJobCompletedFileFlowable() {
        return getInstance().fEventCoordinator.getJobCompletedFileFlowable();
    }

    public static Flowable<JobEventData> createJobFlowable() {
        return getInstance().fEventCoordinator.createJobFlowable();
    }

    /**
     * A pipeline that ended with an error reports itself as disposed, so start() rebuilds it
     * instead of only reopening the valve.
     */
    public void start() {
        boolean socketIoIsAlive = fSocketIoDisposable != null && !fSocketIoDisposable.isDisposed();

        if (socketIoIsAlive) {
            resume();
        } else {
            subscribeToSocketIO();
        }
    }

    /**
     * The socket stays connected; events wait inside the valve instead of reaching the coordinator
     * until resume().
     */
    public void pause() {
        fValve.onNext(false);
    }

    public void resume() {
        fValve.onNext(true);
    }

    /**
     * Disposing first runs each wrapper's cancellable, removing its listener, before the socket
     * itself is closed.
     */
    public void stop() {
        if ((fSocketIoDisposable != null) && !fSocketIoDisposable.isDisposed()) {
            fSocketIoDisposable.dispose();
            fSocketIoDisposable = null;
        }

        if (fSocket != null) {
            fSocket.close();
        }
    }

    /**
     * The socket emitted by the first step is ignored; chaining only makes sure fSocket is set
     * before the listener wrappers read it. Errors are just printed and end the pipeline, and
     * onEvent always runs on the main thread.
     */
    private void subscribeToSocketIO() {
        // While the valve is closed (paused), up to MAX_CACHE_SIZE events are buffered.
        fSocketIoDisposable = initializeSocketIfNeededSingle()
                .flatMap(s -> getNotifyChannelsSingle())
                .toFlowable()
                .flatMap(channels -> handleSocketIoEventsFlowable(channels))
                .compose(FlowableTransformers.valve(fValve, true, MAX_CACHE_SIZE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payload -> fEventCoordinator.onEvent(payload), error -> error.printStackTrace());
    }

    /**
     * Reuses the socket only while it is connected; an existing but disconnected socket is
     * replaced, not reconnected.
     */
    private Single<Socket> initializeSocketIfNeededSingle() {
        if (doesSocketExist() && fSocket.connected()) {
            return Single.just(fSocket);
        } else {
            return initializeSocketSingle();
        }
    }

    private boolean doesSocketExist() {
        return fSocket != null;
    }

    /**
     * Connect and disconnect wrappers emit plain marker objects and the message wrapper may emit
     * non-JSON values, so ofType lets only JSONObject messages through and connection events never
     * reach the coordinator. Merge subscribes the connect wrapper first, and that wrapper calls
     * connect().
     */
    private Flowable<JSONObject> handleSocketIoEventsFlowable(NotifyChannels notifyChannels) {
        return Flowable.merge(
                createSocketConnectWrapperObs(notifyChannels),
                createSocketDisconnectWrapperObs(),
                createSocketMessageWrapperObs())
                .ofType(JSONObject.class);
    }

    /**
     * Asks the API for the notification server address, turns it into a Socket.IO socket, installs
     * the header hooks and stores the socket in fSocket before emitting it.
     */
    private Single<Socket> initializeSocketSingle() {
        return APIClientFactory
                .getAPIClient()
                .notificationServer()
                .map(IO::socket)
                .map(socket -> {
                    addCookiesToSocketRequests(socket);
                    fSocket = socket;
                    return socket;
                });
    }

    /**
     * Hooks every transport the socket's manager creates, so each outgoing request gets headers
     * built at that moment and a refreshed access token is used on the next request. put replaces
     * any earlier Cookie or Authorization value.
     */
    private void addCookiesToSocketRequests(Socket socket) {
        socket.io().on("transport", objects -> ((Transport) objects[0]).on("requestHeaders", requestObjects -> {
            Map<String, List<String>> headers = (Map<String, List<String>>) requestObjects[0];

            Session session = Session.INSTANCE;

            headers.put("Cookie", Collections.singletonList(session.getCookieStore().getLanguageCookieAsString()));

            String accessToken = session.requireAccessToken();
            String authorizationHeaderValue = AuthorizationUtilsKt.convertAccessTokenToAuthorizationHeader(accessToken);
            headers.put("Authorization", Collections.singletonList(authorizationHeaderValue));
        }));
    }

    /**
     * The connect listener is registered before connect() is called so the first connect event
     * cannot be missed. Each connect event sends {"channels": [jobs, folder, file]} as a subscribe
     * event; a JSON error goes downstream and ends the pipeline.
     */
    private Flowable<Object> createSocketConnectWrapperObs(NotifyChannels notifyChannels) {
        return Flowable.create(emitter -> {
            Socket socket = fSocket;
            Emitter.Listener onConnect = objects -> {
                try {
                    JSONObject jsonObject = new JSONObject();

                    JSONArray channelArray = new JSONArray();
                    channelArray.put(notifyChannels.getJobs());
                    channelArray.put(notifyChannels.getChannelFolder());
                    channelArray.put(notifyChannels.getChannelFile());
                    jsonObject.put("channels", channelArray);

                    fSocket.emit("subscribe", jsonObject);

                    emitter.onNext(new Object());

                    NomadLogger.INSTANCE.logDebug("socketio", "CONNECTING");

                } catch (Exception e) {
                    emitter.onError(e);
                }
            };
            socket.on("connect", onConnect);
            emitter.setCancellable(() -> socket.off("connect", onConnect));
            fSocket.connect();
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * Forwards the first argument of every message event; with LATEST, when downstream has no
     * outstanding demand only the newest pending message is kept and older ones are dropped.
     */
    private Flowable<Object> createSocketMessageWrapperObs() {
        return Flowable.create(emitter -> {
            Socket socket = fSocket;
            Emitter.Listener listener = objects -> {
                NomadLogger.INSTANCE.logDebug("socketio", "message " + Arrays.toString(objects));
                emitter.onNext(objects[0]);
            };
            socket.on("message", listener);
            emitter.setCancellable(() -> socket.off("message", listener));
        }, BackpressureStrategy.LATEST);
    }

    /**
     * Only logs and emits a marker that ofType discards, so a disconnect does not end the
     * pipeline.
     */
    private Flowable<Object> createSocketDisconnectWrapperObs() {
        return Flowable.create(emitter -> {
            Socket socket = fSocket;
            Emitter.Listener listener = objects -> {
                NomadLogger.INSTANCE.logDebug(LOG_TAG, "Socket disconnected.");
                emitter.onNext(new Object());
            };
            socket.on("disconnect", listener);
            emitter.setCancellable(() -> socket.off("disconnect", listener));
        }, BackpressureStrategy.LATEST);
    }

    /**
     * The fetched channel names are templates; the mapped result carries the logged-in user's
     * login in their place.
     */
    private Single<NotifyChannels> getNotifyChannelsSingle() {
        return APIClientFactory.getAPIClient().notifyChannels()
                .map(notifyChannels -> composeNotifyChannelsObject(notifyChannels));
    }

    // Replaces the login placeholder in the server's channel templates with the current user's login.
    private NotifyChannels composeNotifyChannelsObject(NotifyChannels notifyChannels) {
        String loginName = Session.INSTANCE.requireUser().getLogin();

        NotifyChannels result = new NotifyChannels();
        result.setJobs(notifyChannels.getJobs().replace("*user_login*", loginName));
        result.setChannelFolder(notifyChannels.getChannelFolder().replace("*user_login*", loginName));
        result.setChannelFile(notifyChannels.getChannelFile().replace("*user_login*", loginName));

        return result;
    }

}
