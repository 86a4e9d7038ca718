/*
 * Keeps one process-wide pair of MediaPlayer objects, reached through getInstance, and the flags
 * that tie them together. Link audio is prepared synchronously from a file and may seek to a start
 * time. It is cut at its end time by a check posted to the main looper every 200 ms, or ends
 * through the player's completion callback; both routes go through finishLinkAudio, which tells
 * the listener only on a natural end. Starting or resuming link audio pauses sounding background
 * music and marks it held, and pausing or ending link audio restarts it only if it was held.
 */
package com.bravano.vvportal.viewer.pdfviewer.mediacontroll.model;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.bravano.vvportal.logs.LogTool;

import java.io.File;
import java.io.IOException;

/**
 * The viewer's two audio players: the link audio (a page's spoken parts, one segment at a time) and
 * the background music, which loops. While link audio plays the background music is held and picks
 * up again when the link audio ends.
 */
public class MediaPlayerModel {

    /**
     * Only one listener is kept: setOnLinkAudioListener replaces it and releaseAll clears it.
     */
    public interface OnLinkAudioListener {
        /**
         * The segment played to its end (not when it was stopped).
         */
        void onLinkAudioComplete();
    }

    /**
     * Created lazily under the class lock in getInstance and never reset, so the players outlive
     * any single activity until they are released.
     */
    private static MediaPlayerModel instance;

    /**
     * Bound to the main looper, so segmentEndCheck runs on the main thread whichever thread
     * started playback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer linkPlayer;
    private MediaPlayer bgmPlayer;
    private String linkSource;
    private String bgmSource;
    /**
     * True only between a pause (by the user or by pauseAll) and the next start; isLinkPaused also
     * requires a loaded player.
     */
    private boolean linkPaused;
    private boolean bgmPaused;
    /**
     * Marks music paused because link audio took over rather than by the user. releaseHeldBgm
     * restarts music only in this case, and pauseBgm clears the flag so that a user pause is not
     * undone.
     */
    private boolean bgmHeldForLink;
    /**
     * 0 means no end limit, and the segment then runs until the player's completion callback.
     */
    private int linkEndMs;
    private OnLinkAudioListener linkListener;

    private final Runnable segmentEndCheck = new Runnable() {
        @Override
        public void run() {
            if (linkPlayer == null) return;
            try {
                // Polled every 200 ms, so a segment ending at 5000 ms stops somewhere between 5000
                // and about 5200 ms. While the player is paused isPlaying is false, and the check
                // simply posts itself again.
                if (linkEndMs > 0 && linkPlayer.isPlaying() && linkPlayer.getCurrentPosition() >= linkEndMs) {
                    finishLinkAudio(true);
                    return;
                }
            } catch (IllegalStateException e) {
                LogTool.error(e);
                return;
            }
            handler.postDelayed(this, 200);
        }
    };

    private MediaPlayerModel() {
    }

    public static synchronized MediaPlayerModel getInstance() {
        if (instance == null) {
            instance = new MediaPlayerModel();
        }
        return instance;
    }

    public void setOnLinkAudioListener(OnLinkAudioListener listener) {
        linkListener = listener;
    }

    /**
     * Whether any audio is sounding now.
     */
    public boolean getAudioPlaying() {
        return isLinkPlaying() || isBgmPlaying();
    }

    public boolean isLinkPlaying() {
        try {
            // isPlaying throws IllegalStateException on a player in an error or released state;
            // that case is reported as not playing.
            return linkPlayer != null && linkPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean isLinkLoaded() {
        return linkPlayer != null;
    }

    public boolean isLinkPaused() {
        return linkPlayer != null && linkPaused;
    }

    public boolean isBgmPlaying() {
        try {
            return bgmPlayer != null && bgmPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public String getBgmSource() {
        return bgmSource;
    }

    /**
     * Plays startMs..endMs of the file (endMs 0: to its end).
     */
    public boolean playLinkAudio(File file, int startMs, int endMs) {
        // Any previous segment is released first without notifying the listener, so at most one
        // link player exists at a time.
        stopLinkAudio();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            // prepare blocks the calling thread until the file is ready to play.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            LogTool.error(e);
            // On failure only the new player is released, and the earlier link audio stays
            // stopped.
            player.release();
            return false;
        }
        linkPlayer = player;
        linkSource = file.getAbsolutePath();
        // An end that is not after the start counts as no end: startMs 3000 with endMs 2000 or 0
        // plays from 3000 ms to the end of the file.
        linkEndMs = endMs > startMs ? endMs : 0;
        linkPaused = false;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finishLinkAudio(true);
            }
        });
        if (startMs > 0) player.seekTo(startMs);

        // Held before start, so the music and the spoken part do not both sound.
        holdBgm();
        player.start();
        // Any pending check is removed before posting, so only one polling chain runs.
        handler.removeCallbacks(segmentEndCheck);
        handler.postDelayed(segmentEndCheck, 200);
        return true;
    }

    public void pauseLinkAudio() {
        if (isLinkPlaying()) {
            linkPlayer.pause();
            linkPaused = true;
            // Pausing the spoken part lets held background music play again.
            releaseHeldBgm();
        }
    }

    public void resumeLinkAudio() {
        if (linkPlayer != null && linkPaused) {
            holdBgm();
            linkPlayer.start();
            linkPaused = false;
            handler.removeCallbacks(segmentEndCheck);
            handler.postDelayed(segmentEndCheck, 200);
        }
    }

    public void stopLinkAudio() {
        finishLinkAudio(false);
    }

    /**
     * Shared by stop and natural end. completed is true from the completion callback and from the
     * end-time check, which lets the listener go on to the next segment. The listener runs after
     * the fields are cleared, so it may start new link audio.
     */
    private void finishLinkAudio(boolean completed) {
        handler.removeCallbacks(segmentEndCheck);
        if (linkPlayer != null) {
            try {
                linkPlayer.stop();
            } catch (IllegalStateException e) {
                LogTool.error(e);
            }
            linkPlayer.release();
            linkPlayer = null;
            linkSource = null;
            linkPaused = false;
            releaseHeldBgm();
            if (completed && linkListener != null) {
                linkListener.onLinkAudioComplete();
            }
        }
    }

    /**
     * Starts the looping background music, unless the same file already plays.
     */
    public boolean playBgm(File file) {
        // If the same file is already loaded, the player is kept and only its paused state is
        // settled. While link audio sounds, the music stays paused but is marked held, so it
        // starts when the link audio ends.
        if (bgmPlayer != null && file.getAbsolutePath().equals(bgmSource)) {
            if (bgmPaused && !isLinkPlaying()) {
                bgmPlayer.start();
                bgmPaused = false;
            } else if (bgmPaused) {
                bgmHeldForLink = true;
            }
            return true;
        }
        // A different file replaces the old player entirely.
        stopBgm();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            player.setLooping(true);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            LogTool.error(e);
            player.release();
            return false;
        }
        bgmPlayer = player;
        bgmSource = file.getAbsolutePath();
        // Music requested during link audio is prepared but held until the link audio pauses or
        // ends.
        if (isLinkPlaying()) {
            bgmPaused = true;
            bgmHeldForLink = true;
        } else {
            player.start();
            bgmPaused = false;
        }
        return true;
    }

    public void pauseBgm() {
        if (isBgmPlaying()) {
            bgmPlayer.pause();
        }
        // Marked paused whenever a player is loaded, even if it was already paused. Clearing the
        // hold keeps the end of link audio from restarting music that the user paused.
        bgmPaused = bgmPlayer != null;
        bgmHeldForLink = false;
    }

    public void stopBgm() {
        if (bgmPlayer != null) {
            try {
                bgmPlayer.stop();
            } catch (IllegalStateException e) {
                LogTool.error(e);
            }
            bgmPlayer.release();
            bgmPlayer = null;
        }
        bgmSource = null;
        bgmPaused = false;
        bgmHeldForLink = false;
    }

    private void holdBgm() {
        if (isBgmPlaying()) {
            bgmPlayer.pause();
            bgmPaused = true;
            bgmHeldForLink = true;
        }
    }

    private void releaseHeldBgm() {
        if (bgmPlayer != null && bgmHeldForLink) {
            bgmPlayer.start();
            bgmPaused = false;
        }
        bgmHeldForLink = false;
    }

    /**
     * Pauses everything (the viewer went to the background); resumeAll undoes exactly this.
     */
    private boolean linkPausedBySystem;
    private boolean bgmPausedBySystem;

    public void pauseAll() {
        // Records what was actually sounding, so resumeAll restarts only that; audio the user had
        // already paused stays paused.
        linkPausedBySystem = isLinkPlaying();
        bgmPausedBySystem = isBgmPlaying();
        if (linkPausedBySystem) {
            linkPlayer.pause();
            linkPaused = true;
        }
        if (bgmPausedBySystem) {
            bgmPlayer.pause();
        }
    }

    public void resumeAll() {
        if (linkPausedBySystem && linkPlayer != null) {
            linkPlayer.start();
            linkPaused = false;
            // Restarting link audio also restarts its segment-end polling.
            handler.removeCallbacks(segmentEndCheck);
            handler.postDelayed(segmentEndCheck, 200);
        } else if (bgmPausedBySystem && bgmPlayer != null) {
            bgmPlayer.start();
        }
        // Cleared so a second resumeAll does nothing.
        linkPausedBySystem = false;
        bgmPausedBySystem = false;
    }

    public void releaseAll() {
        stopLinkAudio();
        stopBgm();
        // The listener is dropped as well, so the next user of the singleton must set it again.
        linkListener = null;
    }
}
