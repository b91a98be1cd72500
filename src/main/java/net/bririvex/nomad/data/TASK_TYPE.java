/*
 * Three kinds of save task: save only, save and then finish the activity, or save and then email.
 */
package net.bririvex.nomad.data;

public enum TASK_TYPE {
    SAVE_DOCUMENT,
    SAVE_DOCUMENT_AND_FINISH_ACTIVITY,
    SAVE_DOCUMENT_AND_EMAIL
}
