package net.bririvex.nomad.notifications.data.folder;

/**
 * POJO to hold create folder payload data.
 */
public class CreateFolderPayloadData extends FolderPayloadData
{
}
