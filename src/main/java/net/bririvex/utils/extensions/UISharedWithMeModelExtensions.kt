/*
 * Decides which actions a shared-with-me row allows, based on its type, validity flags,
 * permissions and whether it is in the root. The can* functions combine the private helpers below.
 * isBririvexSamples compares the row's link with the sample-files link, but only during guest
 * sessions.
 */
package net.bririvex.utils.extensions

import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.PreferencesConstants
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel
import net.bririvex.utils.FileInfoUtils
import net.bririvex.utils.Paths

/**
 * Returns true only in a guest session, and only when the link URL built from resourceUri equals
 * the stored sample link.
 */
fun UISharedWithMeModel.isBririvexSamples(): Boolean {
    val sharedLink = Paths.convertSharedLinkResourceUriToLinkUrl(resourceUri)
    return Session.type == Session.Type.GUEST && PreferencesConstants.getSampleFilesSharedLink() == sharedLink
}

val UISharedWithMeModel.isValid get() = flags.areValid()

/**
 * Edit rights depend solely on the presence of the "modify" permission string.
 */
private val UISharedWithMeModel.modelHasEditPermissions
    get() = permissions.contains("modify")

private val UISharedWithMeModel.isBririvexFile
    get() = FileInfoUtils.getFileTypeFromName(name) == FileInfo.FILETYPE.BRIRIVEX

/**
 * Bririvex files also need a nonzero fullSize. Other valid files need only not be directories
 * or presentations.
 */
fun canDownloadModel(model: UISharedWithMeModel) =
        !model.isSharedPresentation &&
                !model.isDirectory &&
                model.isValid &&
                (!model.isBririvexFile || (model.isBririvexFile && model.fullSize != 0L))

/**
 * Deletion is allowed in three cases: a root shared link that is not the guest samples link, an
 * editable non-root item that is neither a link nor a presentation, or any shared presentation.
 */
fun canDeleteModel(model: UISharedWithMeModel) =
        (model.isSharedLink &&
                Paths.sharedLinkResourceUriIsInRoot(model.resourceUri) &&
                !model.isBririvexSamples()) ||
                (!model.isSharedPresentation &&
                        !model.isSharedLink &&
                        model.modelHasEditPermissions &&
                        !model.isInRoot) ||
                model.isSharedPresentation

/**
 * Processing needs a valid Bririvex file with edit rights that lies outside the root.
 */
fun canProcessModel(model: UISharedWithMeModel) =
        model.isBririvexFile && model.isValid && model.modelHasEditPermissions && !model.isInRoot

/**
 * Accepts images or directories that have edit rights and lie outside the root. Validity flags are
 * not checked.
 */
fun canStartPhotogrammetryForModel(model: UISharedWithMeModel) =
        model.modelHasEditPermissions && !model.isInRoot &&
                (FileInfoUtils.getFileTypeFromName(model.name) == FileInfo.FILETYPE.IMAGE || model.isDirectory)
