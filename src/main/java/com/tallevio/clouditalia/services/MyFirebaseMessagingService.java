/*
 * Turns Firebase Cloud Messaging traffic into local actions. A message with a non-empty data
 * payload becomes a system notification: its "news_title" is the text, and tapping it opens
 * NewsActivity with "news_id" as the "id" extra. A refreshed token is handled according to
 * Utils.appWasInstalled. When that returns true, the token is uploaded by a NotificationTask that
 * reports back to this service. Otherwise the token is written to local preferences.
 */
package com.tallevio.clouditalia.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.activities.NewsActivity;
import com.tallevio.clouditalia.commons.Utils;
import com.tallevio.clouditalia.web.NotificationTask;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements NotificationTask.NotificationCallback{

    /* ------------------------------------------- Constants -------------------------------------*/

    private static final String TAG = "SimApp";

    /* --------------------------------------- Superclass methods --------------------------------*/

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Only a non-empty data map leads to a notification; a message with just a notification
        // part is logged here and nothing more.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Map.get returns null for a missing key, so a payload lacking "news_id" or
            // "news_title" still posts a notification, with a null id extra or null text.
            sendNotification(remoteMessage.getData().get("news_id"), remoteMessage.getData().get("news_title"));
        }
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /* --------------------------------------- Callback methods ----------------------------------*/

    @Override
    public void notificationOK() {
        // nothing to do
    }

    @Override
    public void notificationKO() {
        Utils.showToast(this, getResources().getString(R.string.error_server));
    }

    @Override
    public void notificationError() {
        Utils.showToast(this, getResources().getString(R.string.error_connection));
    }

    /* ------------------------------------------- Firebase methods ------------------------------*/

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);
        // True sends the token at once; false only stores it, without contacting the server.
        if(Utils.appWasInstalled(this))
            sendTokenToServer(s);
        else
            saveToken(s);
    }

    /**
     * Keeps the token under "token" in the private "MyPrefsFile", a different file from the
     * default preferences that sendTokenToServer reads.
     */
    private void saveToken(String token) {
        // commit writes synchronously, so the token is stored before this
        // returns.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
        editor.putString("token",token);
        editor.commit();
    }

    private void sendTokenToServer(String token) {
        // With no connection the token is neither uploaded nor saved; only a toast appears.
        if(Utils.isConnected(this)){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Missing keys yield empty strings, so the task still starts and receives "" for the
            // phone number or e-mail.
            String phoneNumber = preferences.getString("phoneNumber", "");
            String emailOptional = preferences.getString("emailOptional", "");

            // async task
            new NotificationTask(this, phoneNumber, emailOptional, token).execute();
        }else
            Utils.showToast(this, getResources().getString(R.string.error_connection));

    }

    /**
     * Create and show a simple notification for the received FCM message.
     *
     * @param messageId id of the news opened by the notification.
     * @param messageBody text shown in the notification.
     */
    private void sendNotification(String messageId, String messageBody) {
        Intent intent = new Intent(this, NewsActivity.class);
        intent.putExtra("id", messageId);
        // CLEAR_TOP closes activities above an already running NewsActivity in the task, instead
        // of piling another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT puts this message's id in a pending intent still unopened from an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Builder and channel must share this id; on Oreo and later a notification posted to a
        // channel that does not exist is not shown.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Default channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Re-creating an existing channel id does not reset its importance, so running this on
            // every message keeps the user's channel settings.
            notificationManager.createNotificationChannel(channel);
        }

        // Every notification uses id 0, so a new message replaces the one still displayed; with
        // request code 0 as well, only the latest news id can be opened.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
