/*
 * Submits jobs through the API client and reports the outcome to one listener held by a weak
 * reference. Starting a batch sets the state to ONGOING; when the submission stream finishes, the
 * result goes straight to the listener if it is still alive, otherwise it is parked in a RES_
 * state that pollJobsState delivers later. On construction it also loads the latest jobs into an
 * id-to-job cache and subscribes to a notification stream, where each job event is paired with a
 * cached or fetched Job, filtered by sequence number, refreshed when finished and merged into the
 * cache and CurrentJobsState. subscribe attaches a listener and unsubscribe detaches it and
 * disposes both streams.
 */
package net.bririvex.nomad.data.jobs;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import net.bririvex.nomad.data.api.APIClientFactory;
import net.bririvex.nomad.data.api.Errors;
import net.bririvex.nomad.data.api.retrofit.models.FileAsset;
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job;
import net.bririvex.nomad.data.api.retrofit.models.jobs.JobRequest;
import net.bririvex.nomad.jobs.CurrentJobsState;
import net.bririvex.nomad.jobs.JobRequestComposer;
import net.bririvex.nomad.jobs.MeasureJobObservableComposerKt;
import net.bririvex.nomad.notifications.NotificationStream;
import net.bririvex.nomad.notifications.data.jobs.JobEventData;
import net.bririvex.utils.MiscUtils;
import net.bririvex.utils.NomadLogger;

import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JobsManager {

    private State fState = State.IDLE;
    /**
     * Names of jobs whose request failed with an HTTP error; cleared at each start and after being
     * reported.
     */
    private List<String> fFailedJobs;
    /**
     * Only set when a result arrives with no live listener, so pollJobsState can report it later.
     */
    private int fSuccessCount;
    private WeakReference<IJobsEventsListener> fJobsListenerRef;
    private JobType fCurrentJobsType;
    /**
     * Cache of jobs by id, filled by the initial load and by notification events.
     */
    private Map<Integer, Job> fIdToJobMap;
    private Disposable fJobsDisposable;
    private Disposable fInitialDisposable;

    public JobsManager() {
        fState = State.IDLE;
        fFailedJobs = new ArrayList<>();
        fIdToJobMap = new HashMap<>();
        // The latest-jobs request and the notification stream start as soon as the manager is
        // created.
        setupJobsSubscriptions();
    }

    /**
     * Replays the cached running jobs to the new listener and restarts the notification stream
     * only if it has been disposed; the initial load is not restarted.
     */
    public void subscribe(IJobsEventsListener listener) {
        fJobsListenerRef = new WeakReference<>(listener);
        loadCachedJobsToListener();
        if (isJobsDisposableInactive()) subscribeToJobsNotifications();
    }

    public void unsubscribe() {
        if (fJobsListenerRef != null) {
            fJobsListenerRef.clear();
            fJobsListenerRef = null;
        }
        // Both disposables are set by the constructor, so neither is null here.
        if (!fJobsDisposable.isDisposed()) fJobsDisposable.dispose();
        if (!fInitialDisposable.isDisposed()) fInitialDisposable.dispose();
    }

    public void startPhotogrammetryJob(List<String> photoUris,
                                       String filename,
                                       String outputFolderId,
                                       boolean isModeKickstarter,
                                       String outputModelOwner,
                                       String outputFolderOwner){
        fFailedJobs.clear();
        // An empty list returns before the state changes, leaving it as it was.
        if (photoUris.isEmpty()) return;
        fCurrentJobsType = JobType.PHOTOGRAMMETRY;
        fState = State.ONGOING;
        JobRequest request = new JobRequestComposer(fCurrentJobsType)
                .composePhotogrammetryJobRequest(photoUris,
                        filename,
                        outputFolderId,
                        isModeKickstarter,
                        outputModelOwner,
                        outputFolderOwner);
        NomadLogger.INSTANCE.logWarning("PHOTOGRAM", "start job with request" + request.toString());
        // Only the first photo URI is used as the name recorded on failure, and the single request
        // counts as one success.
        subscribeToJobsObservable(createJobObservable(request, photoUris.get(0)).map(i -> 1));
    }

    public void startJobs(JobType jobType, List<FileAsset> assets) {
        fFailedJobs.clear();
        fCurrentJobsType = jobType;
        fState = State.ONGOING;
        List<Observable<Response<Void>>> observables = new ArrayList<>();
        for (FileAsset asset : assets) {
            JobRequest request =
                    new JobRequestComposer(fCurrentJobsType).composeJobRequestFromFileAsset(asset);
            observables.add(createJobObservable(request, asset.getName()));
        }
        // zip emits once every request has answered, with the number of requests; HTTP failures
        // were turned into successes, so 3 assets with one failure emit 3 while the failed name
        // sits in fFailedJobs and the listener gets onJobsSubmissionFailed.
        subscribeToJobsObservable(Observable.zip(observables, objects -> objects.length));
    }

    public void startMeasureJob(File file, String storageType, String outputLocation,
                                String owner) {
        fFailedJobs.clear();
        fCurrentJobsType = JobType.MEASURE;
        fState = State.ONGOING;
        subscribeToJobsObservable(MeasureJobObservableComposerKt.getJobObservable(file,
                storageType, outputLocation, owner).map(i -> 1));
    }

    /**
     * Replaces the listener and delivers a result that arrived while none was alive; IDLE and
     * ONGOING have nothing to deliver.
     */
    public void pollJobsState(IJobsEventsListener listener) {
        fJobsListenerRef = new WeakReference<>(listener);
        switch (fState) {
            case RES_JOBS_OK:
                notifyListenerForCompletedJobs();
                break;
            case RES_JOBS_FAILED:
                notifyListenerForFailedJobs();
                break;
            case RES_ERROR:
                notifyListenerForError();
                break;
            case IDLE:
            case ONGOING:
                //do nothing
                break;
        }
    }

    public Job getJobForID(int id) {
        return fIdToJobMap.get(id);
    }

    public boolean modelHasRunningJob(String modelId) {
        return CurrentJobsState.getInstance().modelHasRunningJob(modelId);
    }

    public int countRunningJobsForModel(String modelId) {
        return CurrentJobsState.getInstance().countRunningJobsForModel(modelId);
    }

    private boolean isJobsDisposableInactive() {
        return fJobsDisposable == null || fJobsDisposable.isDisposed();
    }

    private void subscribeToJobsObservable(Observable<Integer> observable) {
        observable.subscribe(
                this::onJobsSubmissionResponse,
                this::onJobsSubmissionError
        );
    }

    /**
     * Empty job lists are dropped, so the listener is not called for them.
     */
    private void setupJobsSubscriptions() {
        fInitialDisposable = RxJavaInterop.toV2Flowable(
                APIClientFactory.getAPIClient().latestJobs(50)
        )
                .map(jobsListResponse -> jobsListResponse.body().getJobs())
                .filter(jobs -> !jobs.isEmpty())
                .subscribe(this::notifyListenerForRunningJobs, Throwable::printStackTrace);

        subscribeToJobsNotifications();
    }

    /**
     * Keeps an event when the cached job has no sequence number or the event's number is at least
     * the job's; event 7 against job 5 passes, event 4 against job 5 is dropped as stale.
     */
    private void subscribeToJobsNotifications() {
        fJobsDisposable = NotificationStream.createJobFlowable()
                .flatMap(this::fillJobInfoFromCacheOrRequest)
                .filter(pair ->
                        pair.getSecond().getSequenceNumber() == null
                                || pair.getFirst().getSequenceNumber() >=
                                pair.getSecond().getSequenceNumber())
                .flatMap(this::requestLatestJobState)
                .subscribe(this::updateJob, Throwable::printStackTrace);
    }

    private void notifyListenerForCompletedJobs() {
        // The state returns to IDLE only when the listener is alive; otherwise it stays parked for
        // the next poll.
        if (MiscUtils.isReferenceActive(fJobsListenerRef)) {
            fState = State.IDLE;
            fJobsListenerRef.get().onJobsSubmissionCompleted(fCurrentJobsType, fSuccessCount);
        }
    }

    private void notifyListenerForFailedJobs() {
        if (MiscUtils.isReferenceActive(fJobsListenerRef)) {
            fState = State.IDLE;
            fJobsListenerRef.get().onJobsSubmissionFailed(fFailedJobs);
            fFailedJobs.clear();
        }
    }

    private void notifyListenerForError() {
        if (MiscUtils.isReferenceActive(fJobsListenerRef)) {
            fState = State.IDLE;
            fJobsListenerRef.get().onJobsSubmissionUnexpectedError(fCurrentJobsType, "");
        }
    }

    /**
     * Running jobs go to CurrentJobsState even when no listener is alive.
     */
    private void notifyListenerForRunningJobs(List<Job> jobs) {
        List<Pair<JobEventData, Job>> jobPairs = getRunningJobPairs(jobs);
        CurrentJobsState.getInstance().addInitialRunningJobPairs(jobPairs);
        if (MiscUtils.isReferenceActive(fJobsListenerRef)) {
            fJobsListenerRef.get().onLatestRunningJobsLoaded(getRunningJobs());
        }
    }

    /**
     * Every job is cached, finished or not, but only unfinished ones are paired; the job serves as
     * its own event data, which the pair type allows because Job is a JobEventData.
     */
    private List<Pair<JobEventData, Job>> getRunningJobPairs(List<Job> jobs) {
        List<Pair<JobEventData, Job>> result = new ArrayList<>();
        for (Job job: jobs) {
            if (!job.isFinished()) {
                result.add(new Pair<>(job, job));
            }
            fIdToJobMap.put(job.getId(), job);
        }
        return result;
    }

    private List<Job> getRunningJobs() {
        List<Job> result = new ArrayList<>();
        for (Job job : fIdToJobMap.values()) {
            if (!job.isFinished()) {
                result.add(job);
            }
        }
        return result;
    }

    /**
     * Reached for non-HTTP errors and for the not_enough_photos case, which
     * errorRecoveringObservable lets through.
     */
    private void onJobsSubmissionError(Throwable throwable) {
        throwable.printStackTrace();
        if (MiscUtils.isReferenceActive(fJobsListenerRef)) {
            fState = State.IDLE;
            fJobsListenerRef.get().onJobsSubmissionUnexpectedError(
                    fCurrentJobsType, throwable.getMessage());
        } else {
            fState = State.RES_ERROR;
        }
    }

    /**
     * With failures recorded, the listener gets the failed names instead of the success count.
     */
    private void onJobsSubmissionResponse(int successCount) {
        if (MiscUtils.isReferenceActive(fJobsListenerRef)) {
            fState = State.IDLE;
            if (fFailedJobs.isEmpty()) {
                fJobsListenerRef.get().onJobsSubmissionCompleted(fCurrentJobsType, successCount);
            } else {
                fJobsListenerRef.get().onJobsSubmissionFailed(fFailedJobs);
                fFailedJobs.clear();
            }
        } else {
            fSuccessCount = successCount;
            fState = fFailedJobs.isEmpty() ? State.RES_JOBS_OK : State.RES_JOBS_FAILED;
        }
    }

    private Observable<Response<Void>> createJobObservable(JobRequest request, String filename) {
        return APIClientFactory.getAPIClient()
                .createJob(request)
                .onErrorResumeNext(t -> errorRecoveringObservable(filename, t));
    }

    private Observable<? extends Response<Void>> errorRecoveringObservable(String filename,
                                                                           Throwable t) {
        // An HTTP error is recorded by filename and replaced by an empty success so one failed
        // request does not end the whole batch; any other error propagates to
        // onJobsSubmissionError.
        if (isHttpException(t) && !t.getMessage().equals("not_enough_photos")) {
            fFailedJobs.add(filename);
            return Observable.just(Response.success(null));
        } else {
            return Observable.error(t);
        }
    }


    private boolean isHttpException(Throwable t) {
        return (t instanceof Errors.HttpServerErrorException ||
                t instanceof Errors.HttpClientErrorException ||
                t instanceof Errors.HttpUnexpectedCodeException);
    }

    private void loadCachedJobsToListener() {
        if (fIdToJobMap != null && !fIdToJobMap.isEmpty()) {
            if (MiscUtils.isReferenceActive(fJobsListenerRef)) {
                fJobsListenerRef.get().onLatestRunningJobsLoaded(getRunningJobs());
            }
        }
    }

    /**
     * A known job is updated in place and its output file is copied from the fetched job only when
     * it is finished and a listener is alive. An unknown job is cached from the fetched Job but
     * added to CurrentJobsState only while a listener is alive.
     */
    private void updateJob(Pair<JobEventData, Job> pair) {
        JobEventData jobEventData = pair.getFirst();
        Job currentJob = fIdToJobMap.get(jobEventData.getId());
        NomadLogger.INSTANCE.logDebug("socketio",
                String.format("Update job - new job status: %s and id %d.",
                        jobEventData.getStatus(), jobEventData.getId()));
        if (currentJob != null) {
            currentJob.update(jobEventData);

            if (currentJob.isFinished()) {
                if (MiscUtils.isReferenceActive(fJobsListenerRef)) {
                    currentJob.setOutputfile(pair.getSecond().getOutputfile());
                    fJobsListenerRef.get().onJobCompleted(jobEventData);
                }
            } else if (MiscUtils.isReferenceActive(fJobsListenerRef)) {
                fJobsListenerRef.get().onJobUpdate(jobEventData);
            }
            CurrentJobsState.getInstance().addJobPair(pair);
        } else {
            fIdToJobMap.put(jobEventData.getId(), pair.getSecond());
            if (MiscUtils.isReferenceActive(fJobsListenerRef)) {
                fJobsListenerRef.get().onJobUpdate(jobEventData);
                CurrentJobsState.getInstance().addJobPair(pair);
            }
        }
        NomadLogger.INSTANCE.logDebug("socketio",
                String.format("Add new job with status: %s and id %d.",
                        jobEventData.getStatus(), jobEventData.getId()));
    }

    /**
     * Uses the cached job when there is one, otherwise fetches it from the API.
     */
    private Flowable<Pair<JobEventData, Job>> fillJobInfoFromCacheOrRequest(
            JobEventData jobEventData) {
        Job cachedJob = fIdToJobMap.get(jobEventData.getId());
        if (cachedJob != null) {
            return Flowable.just(new Pair<>(jobEventData, cachedJob));
        } else {
            return refreshJobStatus(jobEventData);
        }
    }

    /**
     * Finished events trigger a fresh fetch, which supplies the output file that updateJob copies.
     */
    private Flowable<Pair<JobEventData, Job>> requestLatestJobState(
            Pair<JobEventData, Job> jobEventDataJobPair) {
        if (jobEventDataJobPair.getFirst().isFinished()) {
            return refreshJobStatus(jobEventDataJobPair.getFirst());
        } else {
            return Flowable.just(jobEventDataJobPair);
        }
    }

    /**
     * The request runs on the io scheduler and delivers on the main thread. On error the job
     * leaves the cache and the error ends the notification subscription, so the next subscribe
     * call creates a new one.
     */
    private Flowable<Pair<JobEventData, Job>> refreshJobStatus(JobEventData response) {
        return RxJavaInterop.toV2Flowable(
                APIClientFactory.getAPIClient()
                        .job(response.getId())
                        .map(jobFileDataResponse -> jobFileDataResponse.body())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(data -> new Pair<>(response, data))
                        .doOnError(
                                t -> {
                                    Job job = fIdToJobMap.remove(response.getId());
                                })
        );
    }

    /**
     * Each type carries the text form returned by getText.
     */
    public enum JobType {
        DISTILL("distill"),
        EXPORT_PDF("export_pdf"),
        PHOTOGRAMMETRY("photogram"),
        MEASURE("measure");

        private String fText;

        JobType(String text) {
            fText = text;
        }

        public String getText() {
            return this.fText;
        }

    }

    /**
     * The RES_ values hold a submission result that arrived while no listener was alive.
     */
    private enum State {
        IDLE,   //waiting to start the execution of jobs.
        ONGOING, //running.
        RES_JOBS_OK,
        RES_JOBS_FAILED,
        RES_ERROR,
    }

    /**
     * Every callback defaults to doing nothing, so a listener overrides only the events it
     * handles.
     */
    public interface IJobsEventsListener {

        default void onJobsSubmissionCompleted(JobType type, int successCount) {
        }

        default void onJobsSubmissionFailed(List<String> failedJobs) {
        }

        default void onJobsSubmissionUnexpectedError(JobType type, String error) {
        }

        default void onJobCompleted(JobEventData data) {
        }

        default void onJobUpdate(JobEventData data) {
        }

        default void onLatestRunningJobsLoaded(List<Job> jobs) {
        }
    }

}
