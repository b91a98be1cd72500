package net.bririvex.nomad.notifications.data.folder;

/**
 * POJO to hold restore folder payload data.
 */
public class RestoreFolderPayloadData extends FolderPayloadData
{
}
