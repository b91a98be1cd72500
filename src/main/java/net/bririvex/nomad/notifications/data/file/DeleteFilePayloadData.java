package net.bririvex.nomad.notifications.data.file;

/**
 * POJO to hold delete file payload data.
 */
public class DeleteFilePayloadData extends FilePayloadData
{
}
