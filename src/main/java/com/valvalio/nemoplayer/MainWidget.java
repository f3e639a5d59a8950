package com.valvalio.nemoplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;

public class MainWidget extends AppWidgetProvider {
    static final ComponentName THIS_APPWIDGET =
            new ComponentName("com.valvalio.nemoplayer",
                    "com.valvalio.nemoplayer.MainWidget");
    static final String TAG = "MusicAppWidgetProvider";

    public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";

    /**
     * The platform creates its own receiver object for each broadcast, so onUpdate can run on an
     * object other than this one. isNoSong is not shared between them.
     */
    private static MainWidget sInstance;

    /**
     * When true, linkButtons routes clicks to StartupActivity. Only
     * notifyChange and performUpdate set it.
     */
    public boolean isNoSong = false;

    static synchronized MainWidget getInstance() {
        if(sInstance == null) {
            sInstance = new MainWidget();
        }
        return sInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // Every exception is dropped, so a failed update never leaves this method.
        try {
            // The default state is pushed first so a widget shows something even when no service
            // answers the broadcast below.
            defaultAppWidget(context, appWidgetIds);
            // Send broadcast intent to any running MusicPlaybackService so it can
            // wrap around with an immediate update.
            Intent updateIntent = new Intent(
                    "com.valvalio.nemoplayer.musicservicecommand");
            updateIntent.putExtra("command", CMDAPPWIDGETUPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    appWidgetIds);
            // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, so
            // this never starts the service. With no service running, the default view pushed
            // above stays.
            updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            context.sendBroadcast(updateIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Initialize given widgets to default state, showing the empty playlist
     * message and linking clicks to the startup screen.
     */
    private void defaultAppWidget(Context context, int[] appWidgetIds) {
        final Resources res = context.getResources();
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        views.setViewVisibility(R.id.artist, View.GONE);
        views.setTextViewText(R.id.title, res.getText(R.string.emptyplaylist));

        linkButtons(context, views, true /* no song */);
        pushUpdate(context, appWidgetIds, views);
    }

    /**
     * Update all active widget instances by pushing changes
     */
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        // A null array means every instance of this provider is updated through its ComponentName.
        // notifyChange always takes this path.
        if (appWidgetIds != null) {
            gm.updateAppWidget(appWidgetIds, views);
        } else {
            gm.updateAppWidget(MainWidget.THIS_APPWIDGET, views);
        }
    }

    /** Check against {@link AppWidgetManager} if there are any instances of this widget. */
    private boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager
        .getInstance(context);
        int[] mAppWidgetIds = appWidgetManager.getAppWidgetIds(THIS_APPWIDGET);
        if (mAppWidgetIds.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Handle a change notification coming over from {@link MusicPlaybackService}
     */
    void notifyChange(MusicPlaybackService service, String what) {
        // Nothing is built or pushed when no widget of this provider is placed.
        if (hasInstances(service)) {
            // Any notification other than playbackcomplete clears isNoSong. This includes
            // notifications that are not in the list below and so do not repaint the widget.
            if ("com.valvalio.nemoplayer.playbackcomplete".equals(what)) {
                isNoSong = true;
            } else {
                isNoSong = false;
            }
            if ("com.valvalio.nemoplayer.playbackcomplete".equals(what)
                    || "com.valvalio.nemoplayer.metachanged".equals(what)
                    || "com.valvalio.nemoplayer.playstatechanged".equals(what)
              || Intent.ACTION_MEDIA_EJECT.equals(what)
                    ) {
                performUpdate(service, null, what);
            }
        }
    }

    /**
     * Update all active widget instances by pushing changes
     */
    void performUpdate(MusicPlaybackService service, int[] appWidgetIds, String what) {
        final Resources res = service.getResources();
        final RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.widget);

        // Update the track title and artist name
        try {
            CharSequence titleName = service.getTrackName();
            CharSequence artistName = service.getArtistName();
            CharSequence errorState = null;

            String status = Environment.getExternalStorageState();

            // show message if sdcard missing, mounted incorrectly, etc
          if (Intent.ACTION_MEDIA_EJECT.equals(what)) {
                errorState = res.getText(R.string.emptyplaylist);
            }
            else if (status.equals(Environment.MEDIA_SHARED)
                    || status.equals(Environment.MEDIA_UNMOUNTED)) {
                errorState = res.getText(R.string.emptyplaylist);
            } else if (status.equals(Environment.MEDIA_REMOVED)) {
                errorState = res.getText(R.string.emptyplaylist);
            } else if (titleName == null || isNoSong) {
                errorState = res.getText(R.string.emptyplaylist);
            }

            if (errorState != null) {
                // isNoSong is rewritten to match what the widget shows, so linkButtons below wires
                // the click targets for that state.
                isNoSong = true;
                // display error message on widget
                views.setViewVisibility(R.id.artist, View.GONE);
                views.setTextViewText(R.id.title, errorState);
            } else {
                isNoSong = false;
                // normal state, display title and artist name
                views.setViewVisibility(R.id.artist, View.VISIBLE);
                views.setTextViewText(R.id.artist, artistName);
                views.setTextViewText(R.id.title, titleName);
            }
        } catch (Exception e) {
            isNoSong = true;
            views.setViewVisibility(R.id.artist, View.GONE);
            views.setTextViewText(R.id.title, res.getText(R.string.emptyplaylist));
        }

        // Set correct drawable for pause state
        final boolean isPlaying = service.isPlaying();
        if (isPlaying) {
            views.setImageViewResource(R.id.control_play, R.drawable.appwidget_pause);
        } else {
            views.setImageViewResource(R.id.control_play, R.drawable.appwidget_play);
        }

        // isNoSong is passed as the noSong argument, which is true when there is no song.
        linkButtons(service, views, isNoSong /* no song */);
        pushUpdate(service, appWidgetIds, views);
    }

    /**
     * Link up various button actions using {@link PendingIntent}s.
     *
     * @param noSong True if there is no song, which means widget clicks
     *            launch {@link StartupActivity}, otherwise clicks launch
     *            {@link MusicPlayActivity} and the play/next buttons are linked;
     *            the volume buttons are linked either way.
     */
    private void linkButtons(Context context, RemoteViews views, boolean noSong) {
        // Connect up various buttons and touch events
        Intent intent;
        PendingIntent pendingIntent;

        final ComponentName serviceName = new ComponentName(context,
                MusicPlaybackService.class);

        if (!noSong) {
            intent = new Intent(context, MusicPlayActivity.class);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            views.setOnClickPendingIntent(R.id.title, pendingIntent);
            views.setOnClickPendingIntent(R.id.artist, pendingIntent);
            views.setOnClickPendingIntent(R.id.ImageView01, pendingIntent);

            // Both service intents use request code 0 and no flags. They stay separate
            // PendingIntents only because their actions differ, so two links must never share one
            // action.
            intent = new Intent("com.valvalio.nemoplayer.musicservicecommand.togglepause");
            intent.setComponent(serviceName);
            pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */,
                    intent, 0 /* no flags */);
            views.setOnClickPendingIntent(R.id.control_play, pendingIntent);

            intent = new Intent("com.valvalio.nemoplayer.musicservicecommand.next");
            intent.setComponent(serviceName);
            pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */,
                    intent, 0 /* no flags */);
            views.setOnClickPendingIntent(R.id.control_next, pendingIntent);

        } else {
            intent = new Intent(context, StartupActivity.class);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            views.setOnClickPendingIntent(R.id.title, pendingIntent);
            views.setOnClickPendingIntent(R.id.artist, pendingIntent);
            views.setOnClickPendingIntent(R.id.ImageView01, pendingIntent);
            views.setOnClickPendingIntent(R.id.control_play, pendingIntent);
            views.setOnClickPendingIntent(R.id.control_next, pendingIntent);
        }

            // Connect up the actions
            intent = new Intent("com.valvalio.nemoplayer.musicservicecommand.volup");
            intent.setComponent(serviceName);
            pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */,
                    intent, 0 /* no flags */);
            views.setOnClickPendingIntent(R.id.vol_up, pendingIntent);

            intent = new Intent("com.valvalio.nemoplayer.musicservicecommand.voldown");
            intent.setComponent(serviceName);
            pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */,
                    intent, 0 /* no flags */);
            views.setOnClickPendingIntent(R.id.vol_down, pendingIntent);
    }

}
