/*
 * Posts and cancels status-bar notifications through the system NotificationManager. The shorter
 * createNotification overloads pass null for the activity and DEFAULT_MSG_ID for the id, and all
 * of them end in the seven-argument version. That id also serves as the delete intent's request
 * code. Dismissing a notification broadcasts NOTIFICATION_DELETED_ACTION.
 */
package com.torravo.framework.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * 通知工具
 */
public class NotificationUtil {
    public static final String NOTIFICATION_DELETED_ACTION = "com.torravo.NOTIFICATION_DELETED_ACTION";
     /**
      * Id used by the overloads that take none; removeNotification(Context) cancels only a
      * notification posted with this id.
      */
     private static int DEFAULT_MSG_ID = 123;

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    public static void createNotification(Context context ,String contentText,String ticker,String contentTitle,int smallIconId) {
        createNotification(context,contentText,ticker, contentTitle, smallIconId,null);
    }
    
    public static void createNotification(Context context ,String contentText,String ticker,String contentTitle,int smallIconId, Class<?> activity) {
        createNotification(context,contentText,ticker, contentTitle, smallIconId, activity, DEFAULT_MSG_ID);
    }


    public static void createNotification(Context context, String contentText, String ticker, String contentTitle, int smallIconId, Class<?> activity, int requestCode) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(contentTitle)  //标题
                .setContentText(contentText) // 内容
                .setTicker(ticker)// 通知的时候在状态栏提示的信息 
                .setWhen(System.currentTimeMillis()) //返回来的通知的时间 
                .setOngoing(false) // 表示用户可以清除 
                .setSmallIcon(smallIconId);
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        // The request code equals the notification id, so notifications with different ids get
        // separate delete PendingIntents.
        mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, requestCode, new Intent(NOTIFICATION_DELETED_ACTION), 0));
        if (activity != null) {
            Intent intent = new Intent(context, activity);
            // SINGLE_TOP reuses the activity if it is already on top of its task instead of
            // stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 1 and flags 0 are fixed here, so notifications that open the same
            // activity share one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, 0);
            mBuilder.setContentIntent(pendingIntent);
        } else {
            // Auto-cancel is a notification flag, not a PendingIntent flag: a tap removes it.
            mBuilder.setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context, 1, new Intent(), 0));
        }
        // Posting with an id that is already shown replaces that notification.
        getNotificationManager(context).notify(requestCode, mBuilder.build());
    }

    public static void removeNotification(Context context) {
        getNotificationManager(context).cancel(DEFAULT_MSG_ID);
    }

    public static void removeNotification(Context context, int id) {
        getNotificationManager(context).cancel(id);
    }
}
