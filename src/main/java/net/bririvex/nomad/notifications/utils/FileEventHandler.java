/*
 * Applies server file events to the Repository's in-memory file data and local copies. Create and
 * new-version events rebuild a FileInfo from the payload and derive its parent folder prefix from
 * the asset path; changes are applied only when that folder is in the repository's folder
 * dictionary, and the returned boolean tells the caller whether to show a notification. Delete
 * events work on a copy of the known FileInfo and hand that copy back. Thumbnail events update an
 * existing entry in place.
 */
package net.bririvex.nomad.notifications.utils;

import kotlin.Pair;

import net.bririvex.genericutils.PathUtilsKt;
import net.bririvex.nomad.data.FileInfo;
import net.bririvex.nomad.data.FileManager;
import net.bririvex.nomad.data.Repository;
import net.bririvex.nomad.data.fileinfo.FileInfoFactory;
import net.bririvex.nomad.database.LocalFilesDataSource;
import net.bririvex.nomad.notifications.data.file.Asset;
import net.bririvex.nomad.notifications.data.file.CreateFilePayloadData;
import net.bririvex.nomad.notifications.data.file.DeleteFilePayloadData;
import net.bririvex.nomad.notifications.data.file.NewThumbnailFilePayloadData;
import net.bririvex.nomad.notifications.data.file.NewVersionFilePayloadData;
import net.bririvex.utils.Paths;
import net.bririvex.utils.StringUtils;

/**
 * A static class used to retrieve a file event and handle it based on its type.
 */
public class FileEventHandler
{

    public static Pair<Boolean, FileInfo> attemptToHandleFileDeleteEvent(DeleteFilePayloadData pEventData, Repository repository)
    {
        String localPath = StringUtils.buildLocalPathFromAsset(pEventData.getAsset());
        FileInfo oldFileInfo = FileManager.getInstance().getFileInfoByLocalPath(localPath);
        // A delete for a path the FileManager does not know is treated as an error and throws
        // rather than returning false.
        if (oldFileInfo == null)
        {
            String msg = "A notification for deleted a non-existing file with local path " + localPath + " was received.";
            throw new RuntimeException(msg);
        }
        return handleFileDeleteEvent(oldFileInfo, repository);
    }

    /**
     * Runs the same delete steps on a FileInfo the caller already holds and keeps only the copy,
     * dropping the notification flag.
     */
    public static FileInfo attemptToHandleFakeFileDeleteEvent(FileInfo oldFileInfo, Repository repository)
    {
        Pair<Boolean, FileInfo> fileDeleteResult = handleFileDeleteEvent(oldFileInfo, repository);
        return fileDeleteResult.getSecond();
    }

    public static boolean attemptToHandleFileCreateEvent(CreateFilePayloadData pEventPayloadData, LocalFilesDataSource localFilesDataSource, Repository repository)
    {
        // Stays false for a null payload, a folder not in the dictionary, or a short name already
        // present.
        boolean showNotification = false;

        if (pEventPayloadData != null)
        {
            FileInfo tFileInfo = buildFileInfoData(pEventPayloadData.getFileInfo(), pEventPayloadData.getAsset(), repository);

            String folderPrefix = tFileInfo.getFolderPrefix();
            if (isEventInCurrentFolder(folderPrefix, repository))
            {
                // An existing short name means the file is already listed, so nothing is added and
                // no notification is shown.
                boolean fileExistsInMemory = repository.doesShortFilenameExists(tFileInfo.getFolderPrefix(), tFileInfo.getShortName());
                if (!fileExistsInMemory)
                {
                    showNotification = true;
                    // A file still waiting to upload locally is refreshed from the repository
                    // instead of added again, and the refreshed info replaces the payload's.
                    if (localFilesDataSource.isFileUnuploaded(tFileInfo.getLocalFilePath(), tFileInfo.getName()))
                    {
                        FileInfo refresh = repository.refreshFileInfo(tFileInfo);
                        pEventPayloadData.setFileInfo(refresh);
                    }
                    else
                    {
                        // The payload carries the same object that is added to the repository.
                        pEventPayloadData.setFileInfo(tFileInfo);
                        repository.addNewFileInfo(tFileInfo);
                    }
                }
            }
        }
        return showNotification;
    }

    public static boolean attemptToHandleFileNewVersionEvent(NewVersionFilePayloadData pEventPayloadData, LocalFilesDataSource localFilesDataSource, Repository repository)
    {
        boolean showNotification = false;

        if (pEventPayloadData != null)
        {
            FileInfo tFileInfo = buildFileInfoData(pEventPayloadData.getFileInfo(), pEventPayloadData.getAsset(), repository);
            // Set before the folder check, so even an ignored event leaves the payload holding the
            // rebuilt FileInfo.
            pEventPayloadData.setFileInfo(tFileInfo);

            String folderPrefix = tFileInfo.getFolderPrefix();

            if (isEventInCurrentFolder(folderPrefix, repository))
            {
                // No file with this full name in the folder means the version is treated as a
                // restored file and added as new.
                if (isFileRestoreEvent(tFileInfo, repository))
                {
                    repository.addNewFileInfo(tFileInfo);
                }
                else
                {
                    if (localFilesDataSource.isFileUnuploaded(tFileInfo.getLocalFilePath(), tFileInfo.getName()))
                    {
                        FileInfo refresh = repository.refreshFileInfo(tFileInfo);
                        pEventPayloadData.setFileInfo(refresh);
                    }
                    else
                    {
                        // The local copy is deleted before the refresh so its old content is not
                        // kept for the new version.
                        repository.deleteLocalFile(tFileInfo);
                        FileInfo refresh = repository.refreshFileInfo(tFileInfo);
                        pEventPayloadData.setFileInfo(refresh);
                    }
                }
                // A notification is shown for any new-version event in a listed folder, whichever
                // branch ran.
                showNotification = true;
            }
        }
        return showNotification;
    }

    public static FileInfo handleFileNewThumbnailEvent(NewThumbnailFilePayloadData pEventPayloadData, Repository repository)
    {
        Asset asset = pEventPayloadData.getAsset();
        // Uses the asset's path as is, unlike buildFileInfoData, which goes through
        // composeUserLocalPath with the owner.
        String localPath = Paths.composeLocalPath(Paths.userFilesDirectory(), asset.getStorageType(), asset.getPath());
        FileInfo fileInfo = repository.getFileInfoByLocalPath(localPath);
        // An unknown path is ignored and null is returned.
        if (fileInfo != null)
        {
            fileInfo.setFileThumbnailURL(pEventPayloadData.getThumbnailUrl());
        }
        return fileInfo;
    }

    private static boolean isEventInCurrentFolder(String pPrefixToVerify, Repository repository)
    {
        return repository.isFolderInDictionary(pPrefixToVerify);
    }

    private static boolean isFileRestoreEvent(FileInfo pFileInfoToVerify, Repository repository)
    {
        // Matches on the full name, while the create check uses the short name.
        return !repository.doesFullFileNameExists(pFileInfoToVerify.getFolderPrefix(), pFileInfoToVerify.getName());
    }

    private static FileInfo buildFileInfoData(FileInfo pFileInfoData, Asset pFileAsset, Repository repository)
    {
        FileInfo fileInfo = repository.createFileInfoFromServerResponse(pFileInfoData);

        String filePath = Paths.composeUserLocalPath(pFileAsset.getOwner(), pFileAsset.getStorageType(), pFileAsset.getPath());
        // Dropping the file name and any trailing separator gives the containing folder's prefix
        // used for dictionary lookups.
        filePath = PathUtilsKt.trimEndingPathSeparator(PathUtilsKt.removeLastPathComponent(filePath));
        fileInfo.setFolderPrefix(filePath);

        return fileInfo;
    }

    private static Pair<Boolean, FileInfo> handleFileDeleteEvent(FileInfo originalFileInfoReference, Repository repository)
    {
        // Server fields are copied into a new FileInfo and passed through the repository, so the
        // deletion and the returned value use a separate object, not the caller's reference.
        FileInfo fakeFileInfo = repository.createFileInfoFromServerResponse(FileInfoFactory.copyFromServerModel(new FileInfo(), originalFileInfoReference));

        boolean fileNotDeleted = deleteFileInfoFromCurrentFolder(fakeFileInfo, repository);

        // The flag is the result of deleteFileInfoFromCurrentFolder: true when the file's folder
        // is listed and removal ran.
        return new Pair<Boolean, FileInfo>(fileNotDeleted, fakeFileInfo);
    }

    private static boolean deleteFileInfoFromCurrentFolder(FileInfo pFileInfoToDelete, Repository repository)
    {
        boolean showNotification = false;
        if (isEventInCurrentFolder(pFileInfoToDelete.getFolderPrefix(), repository))
        {
            showNotification = true;
            // The local file is removed before the FileInfo entry.
            repository.deleteLocalFile(pFileInfoToDelete);
            repository.removeFileInfo(pFileInfoToDelete);
        }
        return showNotification;
    }

}
