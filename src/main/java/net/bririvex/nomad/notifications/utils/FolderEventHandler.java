/*
 * Applies folder delete, create and restore events to the Repository and returns the affected
 * folder's parent path from the payload's cached getParentFolderPath. Create and restore share one
 * path: a directory FileInfo is built from the payload's local path and name and added both as a
 * file entry and as a directory. Delete removes the directory first, then its FileInfo entry if
 * one is found.
 */
package net.bririvex.nomad.notifications.utils;

import kotlin.Pair;

import net.bririvex.genericutils.PathUtilsKt;
import net.bririvex.nomad.data.FileInfo;
import net.bririvex.nomad.data.Repository;
import net.bririvex.nomad.notifications.data.folder.CreateFolderPayloadData;
import net.bririvex.nomad.notifications.data.folder.DeleteFolderPayloadData;
import net.bririvex.nomad.notifications.data.folder.FolderPayloadData;
import net.bririvex.nomad.notifications.data.folder.RestoreFolderPayloadData;
import net.bririvex.utils.FileType;
import net.bririvex.utils.LocalPathParser;

/**
 * A static class used to retrieve a folder event and handle it based on its type.
 */
public class FolderEventHandler
{

    public static String handleDeleteFolderEvent(DeleteFolderPayloadData pEventPayloadData, Repository repository)
    {
        // The same getLocalPath string, ending in "/" unless set otherwise, is used for both the
        // delete and the lookup.
        repository.deleteDirectory(pEventPayloadData.getLocalPath());
        final FileInfo removeInfo = repository.getFileInfoByLocalPath(pEventPayloadData.getLocalPath(), true);
        // A missing entry is skipped without error.
        if (removeInfo != null)
        {
            repository.removeFileInfo(removeInfo);
        }
        return pEventPayloadData.getParentFolderPath();
    }

    public static String handleCreateFolderEvent(CreateFolderPayloadData pCreateFolderPayloadData, Repository repository)
    {
        handleFolderCreation(pCreateFolderPayloadData, repository);
        return pCreateFolderPayloadData.getParentFolderPath();
    }

    public static String handleRestoreFolderEvent(RestoreFolderPayloadData pRestoreFolderPayloadData, Repository repository)
    {
        handleFolderCreation(pRestoreFolderPayloadData, repository);
        return pRestoreFolderPayloadData.getParentFolderPath();
    }

    private static void handleFolderCreation(FolderPayloadData pFolderPayloadData, Repository repository)
    {
        FileInfo fileInfo = getFileInfoFromFolderPayload(pFolderPayloadData);
        repository.addNewFileInfo(fileInfo);
        repository.addNewDirectory(fileInfo);
    }

    private static FileInfo getFileInfoFromFolderPayload(FolderPayloadData pFolderPayloadData)
    {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setLocalFilePath(pFolderPayloadData.getLocalPath());
        fileInfo.setName(pFolderPayloadData.getData().getName());
        fileInfo.setShortName(pFolderPayloadData.getData().getName());

        // The trailing separator is trimmed so the parser sees the folder path itself; storage
        // type and prefix come from its result.
        LocalPathParser localPathParser = new LocalPathParser(PathUtilsKt.trimEndingPathSeparator(fileInfo.getLocalFilePath()), FileType.DIRECTORY);
        Pair<String, String> storageComponents = localPathParser.getStorageComponents();
        fileInfo.setStorageType(storageComponents.getFirst());
        fileInfo.setStoragePrefix(storageComponents.getSecond());

        // Marked valid, a directory and existing, with sort priority 2, so it is listed as a
        // present folder.
        fileInfo.setIsNameValid(true);
        fileInfo.setIsDirectory(true);
        fileInfo.setExists(true);
        fileInfo.setSortPriority(2);
        // The resource URI comes from the event data, not from the local path.
        fileInfo.setResourceUri(pFolderPayloadData.getData().getResourceUri());
        return fileInfo;
    }

}
