package com.bravano.vvportal.viewer.pdfviewer.mediacontroll.model;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started while the viewer plays audio, so the process keeps a running service while the music
 * goes on. Stopping it (the book is closed) stops all of the viewer's audio.
 */
public class MediaPlayerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted by the system: with the viewer gone there is nothing to play.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        MediaPlayerModel.getInstance().releaseAll();
        super.onDestroy();
    }
}
