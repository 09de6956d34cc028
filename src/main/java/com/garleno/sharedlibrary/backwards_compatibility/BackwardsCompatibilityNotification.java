/*
 * Builds a Notification through NotificationCompat from a caller-supplied icon, tap intent,
 * colour, flags, title, text, category and channel, and returns it without posting it.
 */
package com.garleno.sharedlibrary.backwards_compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class BackwardsCompatibilityNotification
{
    public static Notification createNewNotification(Context context, int smallIcon, PendingIntent contentIntent, int colorIfAvailable, boolean bold, boolean cancelAfterClickingNotification, String contentTitle, String contentText, String category, String notificationChannelID)
    {
        // The builder starts with the channel id "foreground", but setChannelId in the chain below
        // replaces it with notificationChannelID, so the caller's channel is the one the built
        // notification carries.
        NotificationCompat.Builder newStyleNotification = new NotificationCompat.Builder(context, "foreground");
        // The bold argument is passed to setOngoing and cancelAfterClickingNotification to
        // setAutoCancel. Each setter returns the same builder, which is why one chain configures
        // it.
        newStyleNotification.setSmallIcon(smallIcon).setContentIntent(contentIntent).setColor(colorIfAvailable).setOngoing(bold).setAutoCancel(cancelAfterClickingNotification)
                .setContentTitle(contentTitle).setContentText(contentText).setCategory(category).setChannelId(notificationChannelID);

        return newStyleNotification.build();
    }
}
