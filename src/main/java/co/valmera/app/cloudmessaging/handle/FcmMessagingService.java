/*
 * Turns Firebase Cloud Messaging data pushes into system notifications. For logged-in users,
 * onMessageReceived passes Freshchat messages to that SDK and checks every other payload's key
 * field first. Payloads of the new push type are parsed by Gson into GenericPushModel for
 * showPromotionalNotification, and all other types go to showLegacyNotification. For logged-out
 * users only payloads flagged as unregistered-user pushes are shown. Both builders share one
 * channel id, icon, colour, template substitution and tap target, which createPendingIntent
 * chooses. onCreate must inject DataManager before any message arrives, and pushData is rebuilt
 * for each message.
 */
package co.valmera.app.cloudmessaging.handle;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.pushNotification.GenericPushModel;
import co.valmera.app.ui.common.deeplink.NotificationLandingActivity;
import co.valmera.app.ui.tutor.grow.common.MarketingCollateralActivity;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import data.DataManager;
import data.UnauthenticatedEvent;

import components.DaggerServiceComponent;

import images.BitmapLoader;

import java.lang.reflect.Type;
import java.util.HashMap;

import javax.inject.Inject;

import modules.ServiceModule;

import org.json.JSONException;
import org.json.JSONObject;

import security.SecretKeyDecoder;

import session.LoginStatus;

import utils.AppConstants;
import utils.ExceptionLogger;
import utils.PushTitleHelper;
import utils.SessionHolder;

public class FcmMessagingService extends FirebaseMessagingService {
    /**
     * Stays null until initInjector runs in onCreate, and every method below except the intent
     * builders dereferences it.
     */
    @Inject
    public DataManager dataManager;
    /**
     * Replaced with a new map at the start of each onMessageReceived, which collects "pushType"
     * and "pushTitle". Both show methods write into it, so they need a message to have set it
     * first.
     */
    public HashMap<String, Object> pushData = null;

    /**
     * Picks the tap target: the marketing collateral task stack when the deeplink names that
     * screen, otherwise the landing activity carrying the whole payload.
     */
    public final PendingIntent createPendingIntent(JSONObject jsonObject) {
        if (isMarketingCollateralDeeplink(jsonObject)) {
            // Stays null only if the deeplink string cannot be read.
            // createMarketingCollateralIntent then sets just the tab extra.
            DeeplinkModel deeplinkModel = null;
            try {
                deeplinkModel = new Gson().fromJson(jsonObject.getString("deeplink"), DeeplinkModel.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return createMarketingCollateralIntent(deeplinkModel);
        } else {
            Intent notifyIntent = createLandingIntent(jsonObject.toString());
            // The request code comes from the millisecond clock truncated to int, so separate
            // notifications usually get distinct PendingIntents rather than FLAG_UPDATE_CURRENT
            // overwriting an earlier one's extras. Android 12 and later require an explicit
            // mutability flag.
            return PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_MUTABLE);
        }
    }

    /**
     * A missing field arrives here as "" through optString and returns false without decoding.
     * Otherwise the decoded value is compared case-insensitively with a fixed constant.
     */
    public final Boolean isValidSecretKey(String jsonString) {
        if (!jsonString.isEmpty() && SecretKeyDecoder.Companion.decode(jsonString).equalsIgnoreCase("YOUR_CE_SECRET_KEY")) {
            return true;
        }
        return false;
    }

    /**
     * The screen comparison is case-sensitive. Any failure, including malformed deeplink JSON or a
     * null screen throwing on equals, is caught and reported as false, so the payload falls back
     * to the landing intent.
     */
    public final boolean isMarketingCollateralDeeplink(JSONObject jsonObject) {
        try {
            if (jsonObject.has("deeplink")) {
                return new Gson().fromJson(jsonObject.getString("deeplink"), DeeplinkModel.class).getScreen().equals("SCREEN_MARKETING_COLLATERAL");
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clears stored user data, then records the logged-out status.
     */
    public void refreshUserData() {
        dataManager.clearUserData();
        dataManager.setUserLoginStatus(LoginStatus.Companion.getLoggedOutStatus());
    }

    public final void initInjector() {
        DaggerServiceComponent.builder()
                .serviceModule(new ServiceModule(this))
                .appComponent(((ValmeraApplication) getApplication()).getAppComponent())
                .build().inject(this);
    }

    /**
     * The caller has already substituted placeholders in the title and content. Any exception in
     * the method is logged and no notification is posted.
     */
    public void showPromotionalNotification(GenericPushModel notice, JSONObject jsonObject) {
        try {

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Below O this returns immediately. On O and later it re-registers the same channel id
            // that onCreate created.
            createNotificationChannel("Default", "co.valmera.bmc.notifications_default");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "co.valmera.bmc.notifications_default");
            pushData.put("pushTitle", notice.getTitleText());
            builder.setContentTitle(notice.getTitleText());

            // A picture is tried only when showPicture is YES and a URL is present. Otherwise the
            // content goes into expandable big text.
            if (notice.getShowPicture() == AppConstants.YesNo.YES.getValue() && !TextUtils.isEmpty(notice.getPictureUrl())) {
                try {
                    NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
                    Bitmap bmImage = BitmapLoader.getInstance().loadBitmap(notice.getPictureUrl());
                    s.bigPicture(bmImage);
                    // bigPicture has already received the null bitmap, but the style chosen here
                    // replaces it, so a failed load still shows the text.
                    if (bmImage == null) {
                        NotificationCompat.BigTextStyle s1 = new NotificationCompat.BigTextStyle();
                        s1.bigText(notice.getContentText());
                        builder.setStyle(s1);
                    } else {
                        if (!TextUtils.isEmpty(notice.getContentText())) {
                            builder.setContentText(notice.getContentText());
                        }
                        builder.setStyle(s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
                    s.bigText(notice.getContentText());
                    builder.setStyle(s);
                }
            } else {
                NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
                s.bigText(notice.getContentText());
                builder.setStyle(s);
            }

            builder.setSmallIcon(getNotificationIcon());
            builder.setAutoCancel(true);

            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));

            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            // The same PendingIntent serves both the tap and the optional action button, so both
            // open the same target.
            PendingIntent pendingIntent = createPendingIntent(jsonObject);
            builder.setContentIntent(pendingIntent);

            if (notice.getShowActionButton() == AppConstants.YesNo.YES.getValue() && !TextUtils.isEmpty(notice.getActionButtonText())) {
                builder.addAction(R.drawable.ic_notification, notice.getActionButtonText(), pendingIntent);
            }

            // On O and later, sound and vibration come from the channel, so these per-user toggles
            // only take effect on older versions.
            if (dataManager.isSoundEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notification));
            }

            if (dataManager.isVibrationEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Vibration pattern: start after 0 ms and vibrate for 100 ms.
                builder.setVibrate(new long[]{0, 100});
            }

            // The notification id also comes from the millisecond clock, so each push posts a new
            // notification instead of replacing the previous one.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());

        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Unlike the promotional path, this never creates the channel and relies on onCreate having
     * done so on O and later.
     */
    public void showLegacyNotification(JSONObject jsonObject) {
        try {

            // authenticated equal to "0" raises an UnauthenticatedEvent on the app bus and shows
            // nothing.
            if (jsonObject.has("authenticated") && jsonObject.getString("authenticated").equals("0")) {
                ((ValmeraApplication) this.getApplicationContext()).getRxBus().send(new UnauthenticatedEvent());
                return;
            }

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // optString returns "" when "type" is absent, and PushTitleHelper then receives the
            // empty string.
            String type = jsonObject.optString("type");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "co.valmera.bmc.notifications_default");
            // Without a "title", the title comes from the push type. pushData keeps the raw title,
            // while the builder gets the substituted one.
            if (TextUtils.isEmpty(jsonObject.optString("title"))) {
                pushData.put("pushTitle", PushTitleHelper.getTitleForType(this, type));
                builder.setContentTitle(replaceTemplateVariables(PushTitleHelper.getTitleForType(this, type)));
            } else {
                pushData.put("pushTitle", jsonObject.optString("title"));
                builder.setContentTitle(replaceTemplateVariables(jsonObject.optString("title")));
            }


            // Without an attachment-url the message is shown as big text. With one, the bitmap
            // path mirrors the promotional method, including the text fallback on a null or failed
            // load.
            if (TextUtils.isEmpty(jsonObject.optString("attachment-url"))) {
                NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
                s.bigText(replaceTemplateVariables(jsonObject.optString("message")));
                builder.setStyle(s);
            } else {
                try {
                    NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
                    Bitmap bmImage = BitmapLoader.getInstance().loadBitmap(jsonObject.optString("attachment-url"));
                    s.bigPicture(bmImage);
                    if (bmImage == null) {
                        NotificationCompat.BigTextStyle s1 = new NotificationCompat.BigTextStyle();
                        s1.bigText(replaceTemplateVariables(jsonObject.optString("message")));
                        builder.setStyle(s1);
                    } else {
                        if (!TextUtils.isEmpty(replaceTemplateVariables(jsonObject.optString("message")))) {
                            builder.setContentText(replaceTemplateVariables(jsonObject.optString("message")));
                        }
                        builder.setStyle(s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
                    s.bigText(replaceTemplateVariables(jsonObject.optString("message")));
                    builder.setStyle(s);
                }
            }

            builder.setSmallIcon(getNotificationIcon());
            builder.setAutoCancel(true);
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            if (jsonObject.has("deeplink") && jsonObject.getString("deeplink") != null) {
                // A null deeplink model or a JSON parse error escapes to the outer catch, and the
                // notification is dropped.
                DeeplinkModel deeplinkModel = new Gson().fromJson(jsonObject.getString("deeplink"), DeeplinkModel.class);
                if (deeplinkModel.getScreen() != null && deeplinkModel.getScreen().equalsIgnoreCase("CHAT_DETAILS")) {
                    try {
                        String paramFour = "";
                        if (deeplinkModel.getParamFour() != null) {
                            paramFour = deeplinkModel.getParamFour();
                        }
                        // -1 marks "no recipient given", so the chat notification is then shown to
                        // whoever is logged in. For example, paramTwo "42" with logged-in user 17
                        // returns before posting.
                        int paramTwo = -1;
                        if (deeplinkModel.getParamTwo() != null) {
                            paramTwo = Integer.parseInt(deeplinkModel.getParamTwo());
                        }
                        // Chat notifications addressed to another user are not shown
                        if (paramFour != null && paramTwo != -1) {
                            if (dataManager.getLoggedInUserId() != paramTwo) {
                                return;
                            }
                        }
                    } catch (Exception e) {
                        ExceptionLogger.logException(e);
                    }
                }
            }

            PendingIntent pendingIntent = createPendingIntent(jsonObject);

            // getInt throws when showActionButton is not numeric. The outer catch then drops the
            // whole notification, not just the button.
            if (jsonObject.has("showActionButton") && jsonObject.getInt("showActionButton") == 1 && jsonObject.has("actionButtonText") && !TextUtils.isEmpty(jsonObject.getString("actionButtonText"))) {
                builder.addAction(R.drawable.ic_notification, jsonObject.getString("actionButtonText"), pendingIntent);
            }
            builder.setContentIntent(pendingIntent);

            if (dataManager.isSoundEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notification));
            }

            if (dataManager.isVibrationEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setVibrate(new long[]{0, 100});
            }

            notificationManager.notify((int) System.currentTimeMillis(), builder.build());

        } catch (Exception e) {
            ExceptionLogger.logException(e);

        }
    }

    /**
     * Order matters: injection must precede setContext, and the channel is created once here so
     * the legacy path has it on O and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initInjector();
        dataManager.setContext(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("Default", "co.valmera.bmc.notifications_default");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        pushData = new HashMap<>();

        // The logged-in branch needs a non-empty data map. An empty map with a logged-in user
        // falls to the else branch, where the key check fails on "".
        if (remoteMessage.getData().size() > 0 && dataManager.isUserLoggedIn()) {

            // The stored auth token is copied into SessionHolder before the message is handled.
            if (dataManager.getAuthData().getAuthToken() != null) {
                SessionHolder.Companion.setAuthToken(dataManager.getAuthData().getAuthToken());
            }

            // Freshchat messages are handed to that SDK before the key check and are never tracked
            // here.
            if (Freshchat.isFreshchatNotification(remoteMessage)) {
                Freshchat.handleFcmMessage(this, remoteMessage);
            } else {
                JSONObject jsonObject = new JSONObject(remoteMessage.getData());
                pushData.put("pushType", jsonObject.optString("type"));

                // A payload failing the key check is dropped silently, without tracking.
                if (!isValidSecretKey(jsonObject.optString("ceSecretKey"))) {
                    return;
                }
                if (jsonObject.optString("type").equals(AppConstants.PushType.NEW_PUSH.getValue())) {
                    Type type = new TypeToken<GenericPushModel>() {
                    }.getType();
                    GenericPushModel notification = new Gson().fromJson(jsonObject.toString(), type);
                    notification.setTitleText(replaceTemplateVariables(notification.getTitleText()));
                    notification.setContentText(replaceTemplateVariables(notification.getContentText()));
                    // Non-promotional pushes are always tracked and shown. Promotional ones need
                    // stored organization details with promotional notifications switched on. With
                    // null details a promotional push is neither tracked nor shown.
                    if (notification.getIsPromotional() == AppConstants.YesNo.NO.getValue()) {
                        dataManager.trackPushReceived(remoteMessage.getData());
                        showPromotionalNotification(notification, jsonObject);
                    } else if (dataManager.getOrganizationDetails() != null && dataManager.getOrganizationDetails().getIsPromotionalNotificationsOn() == AppConstants.YesNo.YES.getValue()) {
                        dataManager.trackPushReceived(remoteMessage.getData());
                        showPromotionalNotification(notification, jsonObject);
                    }

                } else {
                    // Every other type is tracked and then shown through the legacy builder.
                    dataManager.trackPushReceived(remoteMessage.getData());
                    showLegacyNotification(jsonObject);
                }

            }
        } else {
            // Reached when the user is logged out or the data map is empty. Only payloads with
            // isUserUnregistered equal to "1" are shown.
            try {
                JSONObject jsonObject = new JSONObject(remoteMessage.getData());

                if (!isValidSecretKey(jsonObject.optString("ceSecretKey"))) {
                    return;
                }
                if (jsonObject.has("isUserUnregistered") && jsonObject.getString("isUserUnregistered").equals("1")) {
                    dataManager.trackPushReceived(remoteMessage.getData());
                    showLegacyNotification(jsonObject);
                }
            } catch (Exception e) {
                ExceptionLogger.logException(e);
            }
        }
    }

    /**
     * The token argument is not passed on; DataManager registers the token itself.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        dataManager.registerFcmToken();
    }

    /**
     * High importance with lights, vibration and the raw notification sound. Once a channel id
     * exists, Android keeps the user's settings for it, so later calls do not change its sound or
     * importance.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final void createNotificationChannel(String channelName, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        channel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notification), audioAttributes);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Uses the launcher mipmap when the org id string resource equals one fixed id, and
     * ic_notification otherwise.
     */
    public final int getNotificationIcon() {
        boolean useWhiteIcon = getString(R.string.valmera_org_id).equals("507570");
        return useWhiteIcon ? R.mipmap.ic_launcher : R.drawable.ic_notification;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context. CLEAR_TOP
     * reuses an existing landing activity in the task.
     */
    public final Intent createLandingIntent(String jsonString) {
        Intent intent = new Intent(this, NotificationLandingActivity.class);
        intent.putExtra("param_json_object", jsonString);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * addNextIntentWithParentStack places MarketingCollateralActivity's declared parents before
     * it. Extras are written by stack position: index 0 gets the tab name, and index 1 gets the
     * screen position and category info.
     */
    public final PendingIntent createMarketingCollateralIntent(DeeplinkModel deeplinkModel) {
        Intent forwardIntent = new Intent(this, MarketingCollateralActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(forwardIntent);

        try {
            Intent stackIntent = stackBuilder.editIntentAt(0);
            stackIntent.putExtra("PARAM_TAB_NAME", "SCREEN_GROW");
            // A null model leaves only the tab extra set.
            if(deeplinkModel != null){
                if( deeplinkModel.getParamOne() != null) {
                    stackIntent = stackBuilder.editIntentAt(1);
                    stackIntent.putExtra("PARAM_SCREEN_POSITION", deeplinkModel.getParamOne());
                }
                if( deeplinkModel.getParamTwo() != null){
                    stackIntent = stackBuilder.editIntentAt(1);
                    stackIntent.putExtra("PARAM_CATEGORY_INFO", deeplinkModel.getParamTwo());
                }
            }
        } catch (NullPointerException exception) {
            ExceptionLogger.logException(exception);
        }

        // Each collateral notification gets its own request code, so a newer one does not update
        // the extras of an older one still on screen.
        return stackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Placeholders are replaced only when present, so the current user and the organization are
     * read only then. Without stored organization details {orgName} is left as it is.
     */
    public final String replaceTemplateVariables(String str) {
        // Null input returns null, so callers can pass absent GenericPushModel fields straight
        // through.
        if (str == null)
            return null;
        if (str.contains("{userName}"))
            str = str.replace("{userName}", this.dataManager.getCurrentUser().getName());
        if (str.contains("{orgName}") && this.dataManager.getOrganizationDetails() != null)
            str = str.replace("{orgName}", this.dataManager.getOrganizationDetails().getOrgName());
        return str;
    }
}
