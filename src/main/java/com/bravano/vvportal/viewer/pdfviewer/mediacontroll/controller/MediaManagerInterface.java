package com.bravano.vvportal.viewer.pdfviewer.mediacontroll.controller;

import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.bravano.vvportal.viewer.activity.BookActivity;

/**
 * What the PDF viewer asks of its page media: the links laid over the shown pages, their audio,
 * pictures and videos, and the background music.
 */
public interface MediaManagerInterface {

    /**
     * Binds the media to the viewer: the layer for the links and the toolbar's three buttons (play
     * the page's audio, pause/resume the link audio, background music on/off).
     */
    void init(BookActivity activity, FrameLayout rlMedia, ImageButton imageMusicBtn, ImageButton linkMusicBtn,
              ImageButton pageBgmBtn);

    void onStart();

    void onStop();

    void onDestroy();

    /**
     * The book is closed: all audio stops and the page data is dropped.
     */
    void clearDataSource();

    /**
     * Takes the links of the previous pages off the screen.
     */
    void removeMediaLink();

    /**
     * Loads the media of the shown pages (pageNo, and in landscape the page beside it). It may run
     * off the main thread. isTurnPage: the reader left the previous pages, so their audio stops.
     */
    void prepareChangePageMedia(int pageNo, boolean isLand, boolean isTurnPage);

    void changeMediaPageScale(float scale, float distanceX, float distanceY);

    void changeMediaPageTranslate(float distanceX, float distanceY);

    /**
     * A picture of the page has been downloaded.
     */
    void refreshLinkImageByMediaIdPageNo(int mediaId, int pageNo);
}
