/*
 * Gives one notification builder API that works on both platform versions. On Lollipop and later
 * it wraps a platform Notification.Builder styled with MediaStyle, and below that a support
 * NotificationCompat.Builder. Both implement BuilderInterface, and every setter is passed straight
 * to the wrapped builder. On the compat path the session token and the compact-view actions are
 * accepted but ignored. The constructor creates the builder once, and getBuilder returns that same
 * instance, so settings build up until build is called.
 */
package com.zenvira.library;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;

public class NotificationHelper
{
    private BuilderInterface mBuilder;

    public NotificationHelper(Context context)
    {
        // The SDK level decides the builder here, once per helper, so a helper never switches
        // builders later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mBuilder = new MediaStyleBuilder(this, context);
        }
        else
        {
            mBuilder = new CompatBuilder(this, context);
        }
    }

    public BuilderInterface getBuilder()
    {
        return mBuilder;
    }

    /**
     * Shared setter surface for both builders. Callers such as buildMediaNotification set every
     * field through it without checking the OS level.
     */
    public interface BuilderInterface
    {
        void addAction(int icon, String title, PendingIntent intent);

        void addExtras(Bundle extras);

        Notification build();

        void setCategory(String category);

        void setContentInfo(String info);

        void setContentIntent(PendingIntent intent);

        void setContentText(String text);

        void setContentTitle(String title);

        void setDeleteIntent(PendingIntent intent);

        void setLargeIcon(Bitmap icon);

        void setOngoing(boolean ongoing);

        void setPriority(int priority);

        void setSessionToken(MediaSessionCompat.Token token);

        void setShowActionsInCompactView(int... actions);

        void setSmallIcon(int icon);

        void setVisibility(int visibility);

        void setWhen(long when);
    }

    /**
     * Pre-Lollipop builder that wraps NotificationCompat.Builder. It has no media style, so the
     * session and compact-view setters do nothing.
     */
    static class CompatBuilder implements BuilderInterface
    {
        private NotificationCompat.Builder mBuilder;
        /**
         * Kept as a back-reference, but no method in this class reads it.
         */
        final NotificationHelper mHelper;

        public CompatBuilder(NotificationHelper helper, Context context)
        {
            super();
            mHelper = helper;
            mBuilder = new NotificationCompat.Builder(context);
        }

        @Override
        public void addAction(int icon, String title, PendingIntent intent)
        {
            mBuilder.addAction(icon, title, intent);
        }

        @Override
        public void addExtras(Bundle extras)
        {
            mBuilder.addExtras(extras);
        }

        @Override
        public Notification build()
        {
            return mBuilder.build();
        }

        @Override
        public void setCategory(String category)
        {
            mBuilder.setCategory(category);
        }

        @Override
        public void setContentInfo(String text)
        {
            mBuilder.setContentInfo(text);
        }

        @Override
        public void setContentIntent(PendingIntent intent)
        {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setContentText(String text)
        {
            mBuilder.setContentText(text);
        }

        @Override
        public void setContentTitle(String text)
        {
            mBuilder.setContentTitle(text);
        }

        @Override
        public void setDeleteIntent(PendingIntent intent)
        {
            mBuilder.setDeleteIntent(intent);
        }

        @Override
        public void setLargeIcon(Bitmap icon)
        {
            mBuilder.setLargeIcon(icon);
        }

        @Override
        public void setOngoing(boolean ongoing)
        {
            mBuilder.setOngoing(ongoing);
        }

        @Override
        public void setPriority(int priority)
        {
            mBuilder.setPriority(priority);
        }

        /**
         * Ignored because this path attaches no media style that could carry a session.
         */
        @Override
        public void setSessionToken(MediaSessionCompat.Token token)
        {

        }

        /**
         * Ignored, so a compat notification shows its actions in the regular expanded layout.
         */
        @Override
        public void setShowActionsInCompactView(int... actions)
        {

        }

        @Override
        public void setSmallIcon(int icon)
        {
            mBuilder.setSmallIcon(icon);
        }

        @Override
        public void setVisibility(int visibility)
        {
            mBuilder.setVisibility(visibility);
        }

        @Override
        public void setWhen(long when)
        {
            mBuilder.setWhen(when);
        }
    }

    /**
     * Lollipop-and-later builder that attaches a Notification.MediaStyle, so actions and the
     * session token go to the media template.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static class MediaStyleBuilder implements BuilderInterface
    {
        private Notification.Builder mBuilder;
        private Notification.MediaStyle mMediaStyle;
        final NotificationHelper mHelper;

        public MediaStyleBuilder(NotificationHelper helper, Context context)
        {
            mHelper = helper;
            mBuilder = new Notification.Builder(context);
            // The style is attached once here. setShowActionsInCompactView and setSessionToken
            // then change this same object, which the builder reads when build runs.
            mMediaStyle = new Notification.MediaStyle();
            mBuilder.setStyle(mMediaStyle);
        }

        @Override
        public void addAction(int icon, String title, PendingIntent intent)
        {
            mBuilder.addAction(icon, title, intent);
        }

        @Override
        public void addExtras(Bundle extras)
        {
            mBuilder.addExtras(extras);
        }

        @Override
        public Notification build()
        {
            return mBuilder.build();
        }

        @Override
        public void setCategory(String category)
        {
            mBuilder.setCategory(category);
        }

        @Override
        public void setContentInfo(String text)
        {
            mBuilder.setContentInfo(text);
        }

        @Override
        public void setContentIntent(PendingIntent intent)
        {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setContentText(String text)
        {
            mBuilder.setContentText(text);
        }

        @Override
        public void setContentTitle(String text)
        {
            mBuilder.setContentTitle(text);
        }

        @Override
        public void setDeleteIntent(PendingIntent intent)
        {
            mBuilder.setDeleteIntent(intent);
        }

        @Override
        public void setLargeIcon(Bitmap icon)
        {
            mBuilder.setLargeIcon(icon);
        }

        @Override
        public void setOngoing(boolean ongoing)
        {
            mBuilder.setOngoing(ongoing);
        }

        @Override
        public void setPriority(int priority)
        {
            mBuilder.setPriority(priority);
        }

        @Override
        public void setSessionToken(MediaSessionCompat.Token token)
        {
            if (token != null)
            {
                // getToken returns an Object, which on this API level is the platform
                // MediaSession.Token that MediaStyle needs. A null token leaves the style without
                // a session.
                MediaSession.Token platformToken = (MediaSession.Token) token.getToken();
                mMediaStyle.setMediaSession(platformToken);
            }
        }

        @Override
        public void setShowActionsInCompactView(int... actions)
        {
            // The indices refer to actions in the order addAction was called.
            mMediaStyle.setShowActionsInCompactView(actions);
        }

        @Override
        public void setSmallIcon(int icon)
        {
            mBuilder.setSmallIcon(icon);
        }

        @Override
        public void setVisibility(int visibility)
        {
            mBuilder.setVisibility(visibility);
        }

        @Override
        public void setWhen(long when)
        {
            mBuilder.setWhen(when);
        }
    }
}
