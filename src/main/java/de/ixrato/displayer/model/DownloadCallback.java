/*
 * Callback pair through which DownloadTask reports a finished presentation or the failure's
 * OperationResult.
 */
package de.ixrato.displayer.model;

public interface DownloadCallback {
    void onDownloadSuccess(PresentationItem presentation);
    void onDownloadError(OperationResult operationResult);
}
