package presenters;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import analytics.EventTracker;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.ui.tutor.batchdetails.announcements.sendservice.NoticeSendTask;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import data.DataManager;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Response;

/** Does the backend work of each step of an announcement's send; a failed call throws. */
public class NoticeSendPresenter {

    private final DataManager dataManager;
    private NoticeSendTask.NoticeSendCallback view;

    @Inject
    public NoticeSendPresenter(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public void onAttach(NoticeSendTask.NoticeSendCallback view) {
        this.view = view;
    }

    public void onDetach() {
        view = null;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    private static JsonObject call(retrofit2.Call<JsonObject> call) {
        try {
            Response<JsonObject> response = call.execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Uploads the files one by one into uploadedFiles, showing the progress under r_id. */
    public void onNoticeSendStarted(int from, int id, ArrayList<String> courseIds, ArrayList<String> batchIds, ArrayList<String> studentIds, ArrayList<Attachment> uploadedFiles, String text, ArrayList<String> filesToUpload, boolean notify, int r_id) {
        ArrayList<String> uploadedNames = new ArrayList<>();
        ArrayList<String> pending = new ArrayList<>(filesToUpload);
        ArrayList<String> done = new ArrayList<>();
        if (filesToUpload.isEmpty()) {
            view.showUploadNotification(false, 1, r_id, new ArrayList<>(), uploadedNames, pending, studentIds, text, done);
        }
        for (String path : filesToUpload) {
            view.showUploadNotification(true, 1, r_id, new ArrayList<>(), uploadedNames, pending, studentIds, text, done);
            File file = new File(path);
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                    RequestBody.create(file, MediaType.parse("application/octet-stream")));
            JsonObject body = call(dataManager.getApi().uploadFile(part));
            uploadedFiles.add(new Attachment(file.getName(), body.get("url").getAsString()));
            uploadedNames.add(file.getName());
            pending.remove(path);
            done.add(path);
        }
    }

    /** Posts the notice with its text, targets and the uploaded attachments' URLs. */
    public void onNoticeSendProgress(int from, int id, ArrayList<String> courseIds, ArrayList<String> batchIds, ArrayList<String> studentIds, String text, ArrayList<String> filesToUpload, boolean notify) {
        Gson gson = new Gson();
        JsonObject notice = new JsonObject();
        notice.addProperty("text", text);
        notice.addProperty("from", from);
        notice.add("courseIds", gson.toJsonTree(courseIds));
        notice.add("batchIds", gson.toJsonTree(batchIds));
        notice.add("studentIds", gson.toJsonTree(studentIds));
        notice.add("attachments", gson.toJsonTree(filesToUpload));
        notice.addProperty("notify", notify);
        call(dataManager.getApi().sendNotice(notice));
    }

    public void onBatchNoticeSent(int from, ArrayList<BatchBaseModel> batches, ArrayList<String> uploadedFiles, ArrayList<String> filesToUpload, ArrayList<String> studentIds, String text, ArrayList<String> usersAdded, boolean notify) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("batches", batches.size());
        event.put("students", usersAdded.size());
        event.put("attachments", uploadedFiles.size());
        EventTracker.INSTANCE.trackEvent("notice_sent_to_batches", event, ValmeraApplication.context);
    }

    public void onNoticeSendCompleted(int from, int id, ArrayList<String> courseIds, ArrayList<String> batchIds, ArrayList<String> studentIds, String text, ArrayList<String> usersAdded, boolean notify) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("from", from);
        event.put("notify", notify);
        EventTracker.INSTANCE.trackEvent("notice_send_completed", event, ValmeraApplication.context);
    }
}
