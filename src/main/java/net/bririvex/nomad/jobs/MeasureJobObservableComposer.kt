package net.bririvex.nomad.jobs

import java.io.File

import net.bririvex.genericutils.INTERNAL
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.session.Session
import net.bririvex.utils.Paths

import retrofit2.Response

import rx.Observable

/**
 * The measure (export to VWX) job for a measurement file or project folder: its files are uploaded
 * to the user's internal storage under "measurements/<name>", then the job is created on that
 * folder. The job's output goes to outputLocation in storageType, owned by owner. Both callers
 * (JobsManager.startMeasureJob and MeasureEntryPresenter.exportMeasurementAsVwx) pass the
 * arguments in this order.
 */
fun getJobObservable(file: File, storageType: String, outputLocation: String, owner: String): Observable<Response<Void>> {
    val login = Session.requireUser().login
    val internalPath = Paths.concatPath(listOf(Paths.MEASUREMENTS_DIRECTORY, file.nameWithoutExtension))
    val files = if (file.isDirectory) file.listFiles()?.filter { it.isFile }.orEmpty() else listOf(file)
    val request = JobRequestComposer(JobsManager.JobType.MEASURE)
        .composeMeasureJobRequest(file.nameWithoutExtension, internalPath, outputLocation, storageType, owner)
    return Observable.from(files)
        .concatMap { APIClientFactory.getAPIClient().upload(it.length(), INTERNAL, it.path, "$internalPath/${it.name}", login) }
        .toList()
        .flatMap { APIClientFactory.getAPIClient().createJob(request) }
}
