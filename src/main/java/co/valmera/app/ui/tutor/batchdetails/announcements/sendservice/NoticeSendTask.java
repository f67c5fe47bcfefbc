/*
 * Forms the background half of notice sending. The task does nothing beyond reading the bundle and
 * ordering the steps; uploading, posting and notifications all go through the callback. The lists
 * are shared between steps, so whatever onNoticeSendStarted adds to uploaded decides the
 * attachments of every later step.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.sendservice;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import data.DataManager;
import utils.SessionHolder;

/**
 * Sends one announcement from the "param_bundle" of a start: prepares its files, then tells the
 * callback each step (upload, post, sent to the batches, done); a step that fails ends in the
 * error notification. The start id (the message's arg1) names the notification and stops the service.
 */
public class NoticeSendTask extends AsyncTask<Message, Void, Void> {

    /**
     * Every side effect of a send goes through this interface, and the task calls its methods in a
     * fixed order on its background thread.
     */
    public interface NoticeSendCallback {
        void onNoticeSendStarted(int from, int id, ArrayList<String> courseIds, ArrayList<String> batchIds, ArrayList<String> studentIds, ArrayList<Attachment> uploadedFiles, String text, ArrayList<String> filesToUpload, boolean notify, int r_id);

        void onBatchNoticeSent(int from, ArrayList<BatchBaseModel> batches, ArrayList<String> uploadedFiles, ArrayList<String> filesToUpload, ArrayList<String> studentIds, String text, ArrayList<String> usersAdded, boolean notify);

        void onNoticeSendCompleted(int from, int id, ArrayList<String> courseIds, ArrayList<String> batchIds, ArrayList<String> studentIds, String text, ArrayList<String> usersAdded, boolean notify);

        void showUploadNotification(boolean isVisible, int id, int requestId, ArrayList<BatchBaseModel> batches, ArrayList<String> uploadedFiles, ArrayList<String> filesToUpload, ArrayList<String> studentIds, String text, ArrayList<String> usersAdded);

        void onNoticeSendProgress(int from, int id, ArrayList<String> courseIds, ArrayList<String> batchIds, ArrayList<String> studentIds, String text, ArrayList<String> filesToUpload, boolean notify);

        void stopServiceById(int requestId);

        File getFileForUpload(File file);
    }

    private final DataManager dataManager;
    /**
     * setCallback must run before execute, because each step calls through the callback, including
     * the error path.
     */
    private NoticeSendCallback callback;

    public NoticeSendTask(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public void setCallback(NoticeSendCallback callback) {
        this.callback = callback;
    }

    /**
     * A missing key gives an empty list, so an absent course, batch, student or file list skips
     * its loops instead of failing.
     */
    private static ArrayList<String> list(Bundle bundle, String key) {
        ArrayList<String> list = bundle.getStringArrayList(key);
        return list == null ? new ArrayList<>() : list;
    }

    @Override
    protected Void doInBackground(Message... messages) {
        // Only the first message is read; any further messages passed to execute are ignored.
        int requestId = messages[0].arg1;
        Bundle bundle = messages[0].getData();
        String text = bundle.getString("param_text");
        // Absent keys give 0 for from, false for notify and null for text.
        int from = bundle.getInt("param_from");
        boolean notify = bundle.getBoolean("param_notify");
        ArrayList<String> courseIds = list(bundle, "param_course_ids");
        ArrayList<String> batchIds = list(bundle, "param_batch_ids");
        ArrayList<String> studentIds = list(bundle, "param_student_ids");
        ArrayList<String> files = list(bundle, "param_files");
        ArrayList<BatchBaseModel> batches = new ArrayList<>();
        for (String batchId : batchIds) batches.add(new BatchBaseModel(batchId));
        ArrayList<Attachment> uploaded = new ArrayList<>();
        ArrayList<String> attachments = new ArrayList<>();
        ArrayList<String> usersAdded = new ArrayList<>();
        // A send started in the background still goes out under the stored session.
        SessionHolder.Companion.setAuthToken(dataManager.getAuthData().getAuthToken());
        try {
            ArrayList<String> filesToUpload = new ArrayList<>();
            // Each local path is swapped for whatever file getFileForUpload returns. An exception
            // here skips every send step and goes straight to the catch.
            for (String path : files) filesToUpload.add(callback.getFileForUpload(new File(path)).getPath());
            // Uploads the files into uploaded, then posts the notice with their URLs.
            callback.onNoticeSendStarted(from, requestId, courseIds, batchIds, studentIds, uploaded, text, filesToUpload, notify, requestId);
            // requestId was passed as both id and r_id. If the callback adds nothing to uploaded,
            // attachments stays empty and the notice goes on without files.
            for (Attachment attachment : uploaded) attachments.add(attachment.getUrl());
            callback.onNoticeSendProgress(from, requestId, courseIds, batchIds, studentIds, text, attachments, notify);
            usersAdded.addAll(studentIds);
            // Unlike onNoticeSendStarted, this call and the notifications get the original paths
            // in files, not the prepared ones.
            callback.onBatchNoticeSent(from, batches, attachments, files, studentIds, text, usersAdded, notify);
            callback.onNoticeSendCompleted(from, requestId, courseIds, batchIds, studentIds, text, usersAdded, notify);
            callback.showUploadNotification(false, 2, requestId, batches, attachments, files, studentIds, text, usersAdded);
        } catch (Exception e) {
            e.printStackTrace();
            // attachments and usersAdded hold whatever was filled before the failure, so they may
            // be partly built or empty.
            callback.showUploadNotification(false, 3, requestId, batches, attachments, files, studentIds, text, usersAdded);
        }
        // This runs after both the success path and the error path, so either way the service is
        // stopped for this start id.
        callback.stopServiceById(requestId);
        return null;
    }
}
