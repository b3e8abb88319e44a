/*
 * Handles incoming Parse push broadcasts and turns them into contact updates, in-app message
 * broadcasts or system notifications. onReceive parses the JSON under the com.parse.Data extra and
 * picks a path by its keys. An add_chat key adds the sender as a contact, a message_id key
 * delivers a message, and anything else shows the alert text as a notification. Messages reach the
 * running app through a local broadcast with the data_receiver action. When the app is not in the
 * foreground, the receiver also posts a notification and saves the message through MakeNewMessage.
 * Both fields are set from the first context received and reused afterwards.
 */
package com.melraren.swapshop.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.callbacks.OnNewMessageCallback;
import com.melraren.swapshop.item.MakeNewMessage;
import com.melraren.swapshop.model.Message;
import com.melraren.swapshop.utils.ActivityLifecycleCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

import org.json.JSONObject;

public class PushBroadcastReceiver extends BroadcastReceiver {
    //*** VARIABLES ***
    private static final String TAG = "MyBroadcastReceiver";
    /**
     * Sends the data_receiver broadcast and is created from the first context this receiver sees.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Kept so the background save callback in addChat and generateNotification can still reach
     * resources after onReceive has returned.
     */
    private Context mContext;

    //*** METHODS ***
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.e("PUSH", "COMEs");

        if (broadcaster == null) broadcaster = LocalBroadcastManager.getInstance(context);
        if (mContext == null) mContext = context;

        try {
            // Missing extras or malformed JSON throw here, fall to the catch, and are only logged.
            final JSONObject dataJSON = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            // Keys are checked in this order, so add_chat wins when a payload carries both
            // add_chat and message_id.
            if (dataJSON.has("add_chat")) {
                addChat(dataJSON.optString("add_chat"), dataJSON.optString("userpush_name"), returnMessage(dataJSON));

            } else if (dataJSON.has("message_id")) {

                // With no logged-in user, message pushes are dropped.
                if (ParseUser.getCurrentUser() != null) {
                    final Message message = returnMessage(dataJSON);
                    if (dataJSON.optString("photo_data") != null) {
                        message.setPhotoUrl(dataJSON.optString("photo_data"));
                    }
                    // In the foreground, the message is only broadcast locally. Otherwise it is
                    // saved to its chat, broadcast, and announced with a notification naming the
                    // sender.
                    if (ActivityLifecycleCallback.isApplicationInForeground()) {
                        sendResult(message);
                    } else {
                        final String notificationText = dataJSON.optString("userpush_name") + context.getString(R.string.wrote_an_message);
                        generateNotification(notificationText);
                        makeMessage(message);
                    }
                }
            } else {
                generateNotification(dataJSON.optString("alert"));
            }

        } catch (final Exception e) {
            Log.e(TAG, "Could not handle the push", e);
        }
    }

    /**
     * Copies text, id and chat id from the payload. optString returns an empty string for absent
     * keys, so none of these is null.
     */
    private Message returnMessage(final JSONObject dataJSON) {
        final Message message = new Message();
        message.setMessage(dataJSON.optString("message_content"));
        message.setId(dataJSON.optString("message_id"));
        message.setChatId(dataJSON.optString("chat_id"));
        return message;
    }

    /**
     * Listeners registered for the data_receiver action receive the message under the Messages
     * extra key.
     */
    public void sendResult(final Message item) {
        final Intent intent = new Intent("data_receiver");
        intent.putExtra("Messages", item);
        broadcaster.sendBroadcast(intent);
    }

    //*** ADD CHAT ***
    private void addChat(final String userId, final String username, final Message mesData) {
        if (ParseUser.getCurrentUser() != null && !ParseUser.getCurrentUser().getObjectId().equals(userId)) {

            final ParseUser user = ParseUser.getCurrentUser();
            final ArrayList<String> chats = new ArrayList<>();
            chats.add(userId);
            user.addAll("user_chats", chats);

            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(final ParseException e) {
                    if (e == null) {
                        final String notificationText = mContext.getString(R.string.hey_) + username + mContext.getString(R.string.got_new_contact);
                        generateNotification(notificationText);
                        makeMessage(mesData);
                    }
                }
            });
        }
    }

    //*** SEND IN DATABASE ***
    private void makeMessage(final Message message) {
        new MakeNewMessage(new OnNewMessageCallback() {
            @Override
            public void onReceiveMessage() {
            }
        }).execute(message);

        sendResult(message);
    }

    //*** GENERATE NOTIFICATION ***
    public void generateNotification(final String text) {
        final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final Resources res = mContext.getResources();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

        final Intent notificationIntent = new Intent(mContext, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentTitle(res.getString(R.string.app_name))
                .setContentText(text)
                .setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.alert));

        final Notification n = builder.build();

        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.vibrate = new long[]{50, 50, 50};
        // The notification id is always 0, so each new notification replaces the previous one
        // instead of stacking.
        notificationManager.notify(0, n);
    }
}
