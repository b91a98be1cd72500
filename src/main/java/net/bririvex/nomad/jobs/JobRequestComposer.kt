/*
 * Builds JobRequest objects for the job type given at construction, each from a primary
 * FileVersion and optional Options. Photogrammetry requests use the first image path as the
 * primary file and list every image as an input version in the options. File-asset requests carry
 * only the asset's file version. Measure requests always use type "generic" with the measure
 * operation, ignoring the constructor's job type.
 */
package net.bririvex.nomad.jobs

import net.bririvex.genericutils.extractOwnerFromResourceUri
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.jobs.JobRequest
import net.bririvex.nomad.data.api.retrofit.models.jobs.Options
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.notifications.data.jobs.FileVersion
import net.bririvex.nomad.session.Session

class JobRequestComposer(private val jobType: JobsManager.JobType) {

    fun composePhotogrammetryJobRequest(imagePaths: List<String>,
                                        storageType: String,
                                        outputFolder: String,
                                        isFolder: Boolean,
                                        owner: String? = null,
                                        outputLocationOwner: String? = null,
    ): JobRequest {
        // An empty imagePaths list makes this index throw IndexOutOfBoundsException.
        val fileVersion = FileVersion(
            owner = owner,
            provider = storageType,
            path = imagePaths[0],
            isFolder = isFolder
        )
        val options = composePhotogrammetryOptions(
            imagePaths,
            storageType,
            outputFolder,
            isFolder,
            owner,
            outputLocationOwner
        )
        return JobRequest(jobType.text,fileVersion,options)
    }

    fun composeJobRequestFromFileAsset(asset: FileAsset): JobRequest {
        // The owner is taken from the asset's resource URI, and the request carries no options.
        val fileVersion = FileVersion(
            owner = extractOwnerFromResourceUri(asset.resourceUri),
            provider = asset.storageType,
            path = asset.prefix,
            versionId = asset.versionId
        )
        return JobRequest(jobType.text,fileVersion, null)
    }


    fun composeMeasureJobRequest(
        name: String,
        internalPath: String,
        outputLocation: String,
        storageType: String,
        owner: String
    ): JobRequest {
        // The primary version is owned by the current session user and always uses the internal
        // provider as a folder.
        val ownerOfSelectedModel = Session.requireUser().login
        val fileVersion = FileVersion(
            owner = ownerOfSelectedModel,
            provider = "internal",
            path = internalPath,
            isFolder = true
        )

        return JobRequest("generic",fileVersion,
            Options(
                outputLocation = outputLocation,
                outputStorageType = storageType,
                operation = JobsManager.JobType.MEASURE.text,
                jobName = name,
                outputLocationOwner = if (owner == ownerOfSelectedModel) null else owner
            )
        )
    }

    private fun composePhotogrammetryOptions(
            imagePaths: List<String>,
            storageType: String,
            outputFolder: String,
            isFolder: Boolean,
            owner: String? = null,
            outputLocationOwner: String? = null
            ): Options {
        // Each image becomes its own FileVersion sharing the same owner, provider and folder flag.
        val imagesVersions = imagePaths.map { prefix ->
            FileVersion(
                owner = owner,
                provider = storageType,
                path = prefix,
                isFolder = isFolder
            )
        }

        // Positional arguments follow Options' parameter order; storageType is passed in both the
        // first and third positions.
        return Options(
            storageType,
            imagesVersions,
            storageType,
            outputFolder,
            outputLocationOwner = outputLocationOwner
        )
    }
}
