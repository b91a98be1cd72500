/*
 * Reports a save's result: either the saved path with its task type, or the error.
 */
package net.bririvex.nomad;

import net.bririvex.nomad.data.TASK_TYPE;

public interface SaveDocumentCallback {

    void onDocumentSaved(String documentPath, TASK_TYPE taskType);

    void onDocumentSaveFailed(Throwable error);
}
