/*
 * Runs as a bound Android service that sequences the PDF viewer's linked audio, linked media and
 * page background music through an integer mode plus a group index and item index. UI code binds
 * through LocalBinder and then supplies a BookState, a MediaCallback and page selections;
 * MediaQueueManager holds the per-page queues and MediaPlaybackController does the actual
 * playback. When an item finishes, the controller calls advance(), which posts a delayed handler
 * message; if the mode is unchanged when it fires, switchMode() picks and plays the next item.
 * Data-load broadcasts go to onDataLoaded(), which decides between a light refresh and a full
 * stop-and-restart of the current mode. Every UI notification goes through the nullable callback,
 * so each of them is skipped silently while no callback is set.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.util.BroadcastRegistry;
import com.bravano.vvportal.statistic.BookStatisticHelper;
import com.bravano.vvportal.logic.course.SharedSettings;
import com.bravano.vvportal.viewer.pdf.event.LinkClickEvent;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.HighlightStyle;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaGroup;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.player.MediaActionTarget;
import com.bravano.vvportal.viewer.pdf.mediacontroll.player.MediaPlayer2;
import com.bravano.vvportal.viewer.pdf.mediacontroll.queue.MediaQueueManager;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.video.view.VideoView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * PDF 媒体播放服务。
 * <p>
 * 负责管理链接音频、页面背景音乐的播放调度。
 * 队列数据由 {@link MediaQueueManager} 提供，底层播放由
 * {@link MediaPlaybackController} 执行。
 * <p>
 * 核心状态：
 * <ul>
 *   <li>{@link #mode}: 当前播放/暂停模式</li>
 *   <li>{@link #currentPlayer}: 当前播放视图</li>
 * </ul>
 *
 * @see MediaQueueManager 队列管理与数据加载
 * @see MediaPlaybackController 底层播放控制
 */
public class PDFMediaService extends Service {

    // ===========================================================
    // UI 回调接口
    // ===========================================================

    /**
     * MediaService 与 UI 层之间的通信接口。
     */
    public interface MediaCallback {
        void onModeChanged(int controlMode);
        void onMediaStatus(MediaItem currentItem, boolean isPlaying, HighlightStyle highlightStyle);
        void onSourceChanged(String source);
        void onItemSelected(MediaItem item);
        void onSuspend(boolean suspend);
        void onStop2();
        void onReset();
        void onRelease();
        void onPause2();
        void onLoadFailed(String source);
        /**
         * Asked by advanceOrFail() when a grouped queue has no further playable item; returning
         * true stops switchMode from falling back to mode 0 for modes 7, 8, 10 and 11.
         */
        boolean canGoNext();
        /**
         * Resolves the on-screen player for an item; findPlayer() passes currentItem, so the
         * answer follows whatever item is current at call time.
         */
        MediaPlayer2 getPlayer(MediaItem item);
        void onControlsChanged(boolean hasSelected, boolean hasLinked,
                               boolean hasPageMedia, int currentMode);
        void onError(String message);
    }

    // ===========================================================
    // 成员变量
    // ===========================================================

    private IBinder mBinder;
    /**
     * Owns the groups map, the page list, the background-music items and the findNext lookup that
     * every scheduling decision reads.
     */
    private MediaQueueManager mediaQueue;
    /**
     * Shares state both ways: it is given this service and a ControlListenerImpl, and through
     * getMode() it reads the live mode field, including values set directly by pause() and
     * resume().
     */
    private MediaPlaybackController mediaController;
    private NoisyReceiver noisyReceiver;
    /**
     * Registered through BroadcastRegistry rather than the Context, so onDestroy must unregister
     * it through the same registry.
     */
    private DataReceiver dataReceiver;

    /** 核心状态：当前播放/暂停模式 */
    private int mode;
    /** 当前播放组索引 */
    private int groupIndex;
    /** 当前播放组内的项索引 */
    private int itemIndex;
    /** 延迟调度下一项 */
    private Handler handler;
    /** 当前播放视图，随媒体数据变更事件发出 */
    private MediaPlayer2 currentPlayer;

    /**
     * Read without a null check in onItemAction, onClick and stop(), so setReaderState must run
     * before those are used; advance() tolerates null and then never loops.
     */
    private BookState readerState;

    private MediaCallback callback;
    private MediaItem currentItem;
    private HashSet<Integer> selectedIds;

    private VideoView videoView;

    /**
     * Makes pause() and resume() one-shot: a second pause before resume is ignored, and resume
     * without a prior pause does nothing.
     */
    private boolean suspended;

    // ===========================================================
    // 生命周期
    // ===========================================================

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the LocalBinder made in onCreate, so every client gets the same binder and
        // therefore the same service instance.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Everything below is created before the receivers are registered, so a broadcast arriving
        // immediately already finds the queue, controller and handler in place.
        mBinder = new LocalBinder();
        mediaQueue = new MediaQueueManager();
        mediaController = new MediaPlaybackController();
        mediaController.setListener(new ControlListenerImpl());
        mediaController.setMediaService(this);
        selectedIds = new HashSet<>();
        // Scheduled messages (what 1002) go through PlayHandlerCallback on the thread that created
        // this handler, which for a service created by the system is its main thread.
        handler = new Handler(new PlayHandlerCallback());
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        // Resetting first lets the UI receive the stop, pause and mode-change callbacks while the
        // callback and queue are still intact, before release() tears them down.
        setMode(0);
        release();
        BroadcastRegistry.unregisterReceiver(dataReceiver);
        // The noisy receiver was registered on the Context itself, so it is unregistered here
        // rather than through BroadcastRegistry.
        unregisterReceiver(noisyReceiver);
        // Drops any pending 1002 state check so it cannot call switchMode on a released queue
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void registerReceivers() {
        dataReceiver = new DataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravano.vvportal.viewer.media.data.load.complete");
        filter.addAction("com.bravano.vvportal.viewer.exist.fullscreen.video");
        filter.addAction("action_no_wifi_deny_click");
        BroadcastRegistry.registerReceiver(dataReceiver, filter);
        noisyReceiver = new NoisyReceiver();
        // Headphone unplug and similar routing changes send ACTION_AUDIO_BECOMING_NOISY, which
        // NoisyReceiver turns into a full reset.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    public class LocalBinder extends Binder {
        public PDFMediaService getService() {
            return PDFMediaService.this;
        }
    }

    // ===========================================================
    // 公开方法 — 供 UI 层调用
    // ===========================================================

    /**
     * 设置阅读器状态，传递到 MediaQueueManager。
     */
    public void setReaderState(BookState readerState) {
        this.readerState = readerState;
        // The queue manager keeps its own reference to the state, so replacing the state must go
        // through this method to keep both in step.
        mediaQueue.setBookState(readerState);
    }

    public void setCallback(MediaCallback callback) {
        this.callback = callback;
    }

    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    public void setCurrentPlayer(MediaPlayer2 currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public MediaItem getCurrentItem() {
        return currentItem;
    }

    public void setInitialMode(boolean isChangePage) {
        // Assigns the field directly, so no onModeChanged callback fires and nothing is played; a
        // page change starts at 0, otherwise at 4, which setMode would turn into 5 when grouped
        // music exists.
        mode = isChangePage ? 0 : 4;
    }

    /**
     * 仅保留给定页面的媒体数据；当前播放视图所在页面不在其中时清除引用。
     */
    public synchronized void retainSelected(HashSet<Integer> selectedLinks) {
        // Shares a lock with updateSelection and clearAll, so these three queue changes never
        // interleave with each other.
        mediaQueue.retainPages(selectedLinks);

        if (currentPlayer != null && currentPlayer.item != null) {
            // A null set keeps currentPlayer; otherwise the reference is dropped when the player's
            // page is no longer selected, so the next LinkClickEvent carries null for it.
            if (selectedLinks != null && !selectedLinks.contains(currentPlayer.item.pageIndex)) {
                currentPlayer = null;
            }
        }
    }

    /**
     * 增量更新选中项（追加模式）。
     */
    public synchronized void updateSelection(HashSet<Integer> selectedLinks, ArrayList<Integer> linkIds, boolean addToHead, boolean isChangePage) {
        // The controller's current source goes to the queue so newly added pages can be matched
        // against what is already loaded for it.
        String source = mediaController.getSource();
        mediaQueue.addPages(selectedLinks, linkIds, source, addToHead, isChangePage);
    }

    /**
     * 检查给定链接 ID 集合的数据是否已全部加载。
     */
    public boolean isAllLoaded(ArrayList<Integer> linkIdList) {
        return mediaQueue.isAllLoaded(linkIdList);
    }

    public VideoView getVideoView() {
        return videoView;
    }

    /**
     * 重置模式并指定当前 item。
     */
    public void resetAndSelect(MediaItem item) {
        // setMode(0) runs clearCurrent, which nulls currentItem, so the assignment must come after
        // it or the selection would be lost.
        setMode(0);
        currentItem = item;
    }

    /**
     * 刷新所有队列数据，更新 UI 控件状态。
     */
    public void refresh(ArrayList<Integer> list) {
        mediaQueue.refresh(list);
        // Only control availability is recomputed here; nothing is restarted and the mode is
        // unchanged.
        updateControls(mediaQueue.groups, mediaQueue.pages, mediaQueue.bgmItems, mode);
    }

    public synchronized void clearAll() {
        mediaQueue.clear();
    }

    public void selectAndReset(MediaItem item) {
        // reset() reports the previous currentItem through onItemSelected before the new item
        // replaces it, and, unlike resetAndSelect, it keeps the item and skips the onModeChanged
        // callback.
        reset();
        currentItem = item;
    }

    // ===========================================================
    // 核心方法 — 播放控制
    // ===========================================================

    /**
     * 切换播放模式，处理资源释放并通知 UI 新的控制模式。
     */
    public void setMode(int newMode) {
        // Cleared on every mode change, whatever the new mode is.
        MyApplication.instance.pdfMediaActive = false;

        if (handler != null) {
            // Cancels any pending delayed state check so an advance scheduled under the old mode
            // cannot fire after the switch.
            handler.removeMessages(1002);
        }

        switch (newMode) {
            case 0:
                groupIndex = 0;
                itemIndex = 0;
                clearCurrent();
                break;

            case 1:
                // Entering mode 1 from anything other than 1, 3 or 8 first starts playback with
                // switchMode(8) from the kept indices; the field still ends as 1 below, which
                // toControlMode maps to the same control mode 2 as 8.
                if (mode != 1 && mode != 3 && mode != 8) {
                    clearCurrent();
                    switchMode(8, groupIndex, itemIndex);
                    break;
                }
                groupIndex = 0;
                // 保留当前 item 时，定位其所在页面的组
                if (currentItem != null) {
                    // Coming from 3 or 8 with an item kept, the group index is moved to the
                    // position of that item's page in the page list, or 0 if the page is absent.
                    int gi = mediaQueue.pages.indexOf(currentItem.pageIndex);
                    if (gi != -1) groupIndex = gi;
                }
                break;

            case 2:
            case 3:
                // From mode 7 the switch to 2 or 3 sends no stop notification; from any other mode
                // the UI is told to stop before the mode field changes.
                if (mode == 7) {
                    break;
                }
                notifyStop();
                break;

            case 4:
            case 5:
                clearCurrent();
                groupIndex = 0;
                itemIndex = 0;
                // 4 and 5 are interchangeable on input: a request for 4 becomes 5 when grouped
                // background music exists and a request for 5 becomes 4 when it does not, and
                // newMode is then what gets stored below.
                newMode = mediaQueue.hasBgmGroups()
                        ? 5
                        : 4;
                switchMode(newMode, groupIndex, itemIndex);
                break;

            case 6:
                // Coming from 11, which pause() produces from 6, the current item is kept so
                // resuming keeps the same media.
                if (this.mode == 11) {
                    break;
                }
                clearCurrent();
                break;

            default:
                break;
        }

        // Set after the switch above, so this value wins even if switchMode reset the mode to 0 or
        // wrote 4 or 5 itself during the call.
        mode = newMode;

        if (callback != null) {
            // Example: mode 5 maps to control mode 3, and so does its paused form 10, so the media
            // bar keeps the same layout while paused.
            int newState = toControlMode(mode);
            callback.onModeChanged(newState);
        }
    }

    public void updateProgress(int type, int position, int duration) {
        mediaController.updateProgress(type, position, duration);
    }

    /**
     * 全屏视频退出后，将播放状态同步回对应的视频链接。
     */
    public void onPlayState(int playState, int linkId, int position, boolean showToolBar) {
        MediaPlayer2 mp2 = findPlayer();

        // Only a video item (mediaType 3) whose link ID matches the broadcast gets the exit state;
        // any other player is left alone.
        if (mp2 != null && mp2.item.mediaType == 3 && mp2.item.linkId == linkId) {
            mp2.onFullScreenExit(playState, position, showToolBar);
        }
        // Cleared unconditionally, so the full-screen view reference never outlives one exit
        // broadcast.
        videoView = null;
    }

    /**
     * 处理媒体条按钮点击，切换到对应的播放模式。
     */
    public void onClick(View view) {
        int bgmClosed = 1;
        // Left at 0 unless a branch changes it, so the image-music button, an unknown id and a
        // second tap on an active button all reset playback.
        int newMode = 0;

        switch (view.getId()) {
            case R.id.btn_page_image_music:
                break;
            case R.id.btn_page_link_music:
                // Tapping while in mode 1 leaves newMode at 0, so this button toggles link audio
                // off.
                if (mode != 1) {
                    newMode = 1;
                }
                break;
            case R.id.btn_page_bgm:
                // Example: tapping in mode 9 (paused music) counts as off, so music is turned on
                // again with 5, which setMode turns into 4 when no grouped music exists.
                if (mode != 4 && mode != 5) {
                    readerState.bgmClosed = false;
                    bgmClosed = 0;
                    newMode = 5;
                } else {
                    readerState.bgmClosed = true;
                }
                // Persists 0 when music was just turned on and 1 when turned off, keyed by book
                // ID, so the choice survives restarts.
                SharedSettings.getInstance().saveBgmClosed(readerState.bookId, bgmClosed);
                break;
            default:
                break;
        }
        setMode(newMode);
    }

    // ===========================================================
    // 核心方法 — 媒体加载链
    // ===========================================================

    /**
     * 配置控制器并开始播放指定 item。
     */
    public void startPlayback(MediaItem item) {
        // Prepare must come before play because it gives the controller the item and the reader
        // state it plays with.
        mediaController.prepare(item, readerState);
        mediaController.play();
    }

    /**
     * 处理链接点击：记录统计，并按 item 的动作类型分发。
     * <p>
     * 最后更新 readerState.mediaPage 记录当前 item 所在页面。
     */
    public void onItemAction(MediaActionTarget mediaActionTarget, MediaItem item) {
        // 记录点击统计
        BookStatisticHelper.recordLinkClick(readerState.bookId, readerState.book.companyId, item.pageIndex,
                readerState.readerType, item.linkId);

        // Action types 4, 5 and 6 go to the target's own handler; every other type is handled
        // here, and a type matching no branch does nothing beyond the statistic and mediaPage
        // update.
        if (item.actionType != 4 &&
                item.actionType != 5 &&
                item.actionType != 6) {

            if (item.actionType == 1) {
                if (callback != null) callback.onSourceChanged(item.actionValue);

            } else if (item.actionType == 7) {
                setMode(0);
                if (callback != null) callback.onError(item.actionValue);

            } else if (item.actionType == 2) {
                playItem(item);

            } else if (item.actionType == 3) {
                playLinked(item);

            } else if (item.actionType == 10) {
                setMode(0);
                if (callback != null) callback.onLoadFailed(item.actionValue);
            }
        } else {
            if (item.actionType == 4) {
                setMode(0);
                // Set after setMode(0) cleared it, so pausePlayer and resumePlayer can find this
                // item's player afterwards.
                currentItem = item;
            }
            mediaActionTarget.handleAction();
        }

        // Runs for every action type, including ones that did nothing.
        readerState.mediaPage = item.pageIndex;
    }

    public void pausePlayer() {
        // Only video items and type-4 actions have a separate player view to pause; audio items
        // are left to the controller.
        if (currentItem != null && (currentItem.mediaType == 3 ||
                currentItem.actionType == 4)) {
            MediaPlayer2 mp2 = findPlayer();
            if (mp2 != null) mp2.pause();
        }
    }

    public void resumePlayer() {
        if (currentItem != null && (currentItem.mediaType == 3 ||
                currentItem.actionType == 4)) {
            MediaPlayer2 mp2 = findPlayer();
            if (mp2 != null) mp2.resume();
        }
    }

    // ===========================================================
    // 核心方法 — 播放调度（内部前进）
    // ===========================================================

    /**
     * 播放链接音频 item。
     */
    private void playItem(MediaItem item) {
        // 再次点击同一 item：切换播放/暂停
        if (currentItem != null &&
                currentItem.equals(item) && item.actionType == 2) {
            // The toggle is decided only by equals and the type, so a repeat tap never changes the
            // mode or the indices.
            mediaController.togglePlay();
            return;
        }

        // 不同 item：停止当前播放后切换
        notifyStop();
        // Outside mode 1 the tap switches to mode 3; inside mode 1 the mode stays, so sequencing
        // continues from this item afterwards.
        if (mode != 1) {
            setMode(3);
        }
        // Only mediaType 2 items are looked up in the mode-1 queue; with a null list selectItem
        // keeps the old itemIndex.
        ArrayList<MediaItem> items = item.mediaType == 2 ? mediaQueue.getItems(1) : null;
        selectItem(item, items);
    }

    /**
     * 按 item 的媒体类型切换模式，并在对应队列中选中该 item 播放。
     */
    private void playLinked(MediaItem item) {
        ArrayList<MediaItem> items = null;
        if (item.mediaType == 1) {
            // setMode runs before the queue is read, so for mediaType 1 any previous playback is
            // stopped before the new item starts.
            setMode(2);
            items = mediaQueue.getItems(2);
        } else if (item.mediaType == 4) {
            setMode(6);
            items = mediaQueue.getItems(6);
        }
        // Other media types keep the mode and pass a null list, so the item still plays but
        // itemIndex is not moved.
        selectItem(item, items);
    }

    // ===========================================================
    // 内部方法 — 播放辅助
    // ===========================================================

    /**
     * 选中 item 并开始播放。
     */
    private void selectItem(MediaItem selected, ArrayList<MediaItem> items) {
        // Linear scan by equals; if the item is not in the list, itemIndex keeps its previous
        // value while the selected item still plays.
        for (int i = 0; items != null && i < items.size(); i++) {
            MediaItem itr = items.get(i);
            if (itr != null && itr.equals(selected)) {
                itemIndex = i;
                break;
            }
        }
        currentItem = selected;
        startPlayback(currentItem);
    }

    /**
     * 从指定队列中播放指定位置的 item。
     */
    private void playItemAt(ArrayList<MediaItem> items, int index) {
        // An empty list or an index at or past the end returns without touching itemIndex or
        // currentItem, so the previous state stays in place.
        if (items == null || items.size() <= 0 || index >= items.size()) return;

        itemIndex = index;
        MediaItem item = items.get(itemIndex);
        currentItem = item;
        startPlayback(currentItem);
    }

    /**
     * 将播放模式映射为媒体条的控制模式。
     */
    private int toControlMode(int mode) {
        // Groups the detailed modes into four media-bar layouts: 1, 7, 8 give 2; 4, 5, 9, 10 give
        // 3; 6, 11 give 1; all others, including 2 and 3, give 0.
        switch (mode) {
            case 1:
            case 7:
            case 8:
                return 2;
            case 4:
            case 5:
            case 9:
            case 10:
                return 3;
            case 6:
            case 11:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * 延迟后若模式未变，继续调度该模式的下一项。
     * 未获得 handler 实例时直接重置模式，不做延迟。
     */
    private void scheduleStateCheck(int mode, int delay) {
        // The mode goes along in arg1 so PlayHandlerCallback can drop the message if the mode
        // changed during the delay; setMode also removes pending 1002 messages outright.
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 1002;
            msg.arg1 = mode;
            handler.sendMessageDelayed(msg, delay);
        } else {
            setMode(0);
        }
    }

    /**
     * 在指定模式的队列中从给定组和位置起查找可播放项并播放，
     * 找不到时按模式询问 UI 能否继续，否则重置模式。
     */
    private void switchMode(int newMode, int gi, int idx) {
        // Negative indices are clamped to 0 before any lookup.
        if (idx < 0) {
            idx = 0;
        }
        ArrayList<MediaItem> items;
        int[] state;

        switch (newMode) {
            case 1:
                // How findNext's result is used here: only a length-3 array counts; element 1 and
                // 2 are the new group and item indices, and element 0 equal to 1 means the item
                // there is played.
                state = mediaQueue.findNext(gi, idx, newMode);
                if (state.length == 3) {
                    groupIndex = state[1];
                    itemIndex = state[2];
                    items = mediaQueue.getGroupItems(groupIndex, newMode);
                    if (state[0] == 1) {
                        playItemAt(items, itemIndex);
                        return;
                    }
                    itemIndex = 0;
                    clearCurrent();
                    // When the mode-1 queue still has items but none could be played from here,
                    // the UI is asked whether to continue; whatever it answers, this case returns
                    // without resetting the mode.
                    if (mediaQueue.getItems(newMode).size() > 0) {
                        advanceOrFail();
                        return;
                    }
                }
                // A findNext result of any other length leaves mode 1 as it is, with nothing
                // playing.
                return;

            case 2:
            case 3:
            case 6:
                // These modes have no automatic next item, so reaching here always ends in
                // setMode(0).
                break;

            case 4:
            case 5:
                if (mediaQueue.hasBgmGroups()) {
                    state = mediaQueue.findNext(gi, idx, 5);
                    if (state.length == 3) {
                        groupIndex = state[1];
                        itemIndex = state[2];
                        items = mediaQueue.getGroupItems(groupIndex, 5);
                        if (state[0] == 1) {
                            // Written directly rather than through setMode, so no mode-change
                            // callback fires and pending state checks are not cancelled.
                            mode = 5;
                            playItemAt(items, itemIndex);
                            return;
                        }
                        // A length-3 result with nothing playable ends in setMode(0); any other
                        // length returns silently.
                        break;
                    }
                    return;
                }

                // 非分组背景音乐，直接播放页面音频
                if (mediaQueue.bgmItems == null || mediaQueue.bgmItems.isEmpty()) {
                    return;
                }
                items = mediaQueue.bgmItems;
                // Running past the end of the flat music list resets the mode; advance() puts the
                // index back to 0 beforehand only when bgmLoop is 0.
                if (idx >= items.size()) {
                    break;
                }
                itemIndex = idx;
                mode = 4;
                MediaItem current = (items.size() > idx) ? items.get(idx) : null;
                // Returns early only when the controller is playing and its current item is
                // already this one, so restarting the same track is avoided.
                if (mediaController.isPlaying() && (!mediaController.isPlaying() || mediaController.currentItem == current)) {
                    return;
                }
                playItemAt(items, idx);
                return;

            case 7:
            case 8:
            case 10:
            case 11:
                state = mediaQueue.findNext(gi, idx, newMode);
                if (state.length == 3) {
                    groupIndex = state[1];
                    itemIndex = state[2];
                    items = mediaQueue.getGroupItems(groupIndex, newMode);
                    if (state[0] == 1) {
                        playItemAt(items, itemIndex);
                        return;
                    }
                    itemIndex = 0;
                    clearCurrent();
                    // For these modes, with nothing playable and no go-ahead from the UI, the mode
                    // is reset; with a go-ahead, or a findNext result of any other length, it
                    // returns.
                    if (!advanceOrFail()) {
                        break;
                    }
                }
                return;

            case 9:
                // Mode 9 resumes the flat music list at idx without changing the mode; an index
                // out of range resets it.
                if (mediaQueue.bgmItems != null && idx < mediaQueue.bgmItems.size()) {
                    itemIndex = idx;
                    playItemAt(mediaQueue.bgmItems, idx);
                    return;
                }
                break;

            default:
                return;
        }
        setMode(0);
    }

    // ===========================================================
    // 内部方法 — UI 状态同步
    // ===========================================================

    /**
     * 通知 UI 更新媒体播放状态。
     */
    private void updateMediaStatus(boolean isPlaying) {
        // This local mode shadows the field and only picks the highlight style: 5 when the
        // controller reports bgmType 1, otherwise 4, whatever the service mode is.
        int mode = mediaController.bgmType == 1 ?
                5 :
                4;
        HighlightStyle highlightStyle = mediaQueue.getHighlightStyle(mode);
        if (callback != null)
            callback.onMediaStatus(mediaController.currentItem, isPlaying, highlightStyle);
    }

    /**
     * 通知 UI 更新可用媒体控件状态（链接音频、页面音频等）。
     */
    private void updateControls(HashMap<Integer, MediaGroup> pages,
                                ArrayList<Integer> hotspots, ArrayList<MediaItem> page, int mode) {
        boolean hasSelectedIds = false;
        // Taken from the mode argument, while the control mode sent below is taken from the field;
        // every caller here passes the field, so the two agree.
        boolean hasLinkMedia = mode == 6 || mode == 11;
        boolean hasPageGroup = page != null && !page.isEmpty();

        // Example: hotspots [3, 7], where only group 7 exists and has link items, makes
        // hasSelectedIds true; hasPageGroup then needs a non-empty page list or background items
        // in group 7.
        for (Integer id : hotspots) {
            MediaGroup mediaGroup = pages.get(id);
            if (mediaGroup != null) {
                if (!hasSelectedIds && !mediaGroup.linkItems.isEmpty()) hasSelectedIds = true;
                if (!hasPageGroup && !mediaGroup.bgmItems.isEmpty()) hasPageGroup = true;
            }
        }

        int toControlMode = toControlMode(this.mode);

        if (callback != null)
            callback.onControlsChanged(hasSelectedIds, hasLinkMedia, hasPageGroup, toControlMode);
    }

    // ===========================================================
    // 内部方法 — 队列重载
    // ===========================================================

    /**
     * 数据加载完成后通知 UI，并按需重新调度播放。
     * <ul>
     *   <li>shouldReload 为 true：仅刷新，当前 item 存在时同步播放状态</li>
     *   <li>否则：停止当前播放，刷新后从头调度当前模式</li>
     * </ul>
     */
    private void reloadSelected(boolean shouldReload, HashSet<Integer> modified) {
        // true is a light path: controls are refreshed and, if an item is current, the UI is told
        // it is not playing, with no stop and no restart.
        if (shouldReload) {
            notifyMediaChanged(mediaQueue.groups, modified, mediaQueue.pages, mediaQueue.bgmItems, mode);
            if (currentItem != null) {
                updateMediaStatus(false);
            }
        } else {
            // Stopping before the notification means the event already carries the post-stop
            // state, and reloadMode then restarts from the first item.
            stop();
            notifyMediaChanged(mediaQueue.groups, modified, mediaQueue.pages, mediaQueue.bgmItems, mode);
            reloadMode();
        }
    }

    /**
     * 数据加载完成后判断是否需要重载队列。
     */
    private void onDataLoaded(boolean isFirstChange, boolean isFirst, boolean loopChange) {
        HashSet<Integer> modified = new HashSet<>();
        boolean shouldReload = false;
        // Three outcomes: a first change always does a full reload of every group; a non-first
        // load handles only changed pages; otherwise a first load decides between light and full
        // reload from the mode and current item.
        if (!isFirstChange) {
            if (!isFirst) {
                // 非首次创建：只处理变更的页面
                modified.addAll(mediaQueue.changedPages);
                // A loop-setting change forces a full stop-and-restart even for a partial load;
                // without it, changed pages are only announced and nothing is restarted.
                if (loopChange) {
                    reloadSelected(false, modified);
                } else if (!modified.isEmpty()) {
                    notifyMediaChanged(mediaQueue.groups, modified, mediaQueue.pages, mediaQueue.bgmItems, mode);
                }
                return;
            }
            int mode = this.mode;

            // In modes 4, 6, 9 and 11 a first-view load never interrupts playback; other modes
            // keep playing only if the current item is still in its page's list.
            if (mode == 4 ||
                    mode == 6 ||
                    mode == 9 ||
                    mode == 11) {
                shouldReload = true;
            } else if (currentItem != null) {
                // 当前 item 仍在其页面的队列中时无需重新调度
                ArrayList<MediaItem> list = mediaQueue.getPageItems(currentItem.pageIndex);
                if (list != null) {
                    for (MediaItem listItem : list) {
                        if (listItem.equals(currentItem)) {
                            shouldReload = true;
                            break;
                        }
                    }
                }
            }
        }

        // Every group counts as modified here, so the UI rebuilds all pages.
        modified.addAll(mediaQueue.groups.keySet());
        reloadSelected(shouldReload, modified);
    }

    /**
     * 从头重新调度当前模式的队列；链接音频模式直接重置。
     */
    private void reloadMode() {
        switch (mode) {
            case 2:
                // Mode 2 has no queue to restart, so a reload ends it; modes 0, 3 and 6 fall to
                // default and keep their state.
                setMode(0);
                break;
            case 1:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                groupIndex = 0;
                itemIndex = 0;
                // Restarts from group 0, item 0 using the current mode, so mode 9 resumes at the
                // first background item, for example.
                switchMode(mode, groupIndex, itemIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 通知 UI 媒体数据已变更，触发队列更新（用于 EventBus）。
     */
    private void notifyMediaChanged(HashMap<Integer, MediaGroup> pages,
                                    HashSet<Integer> modified,
                                    ArrayList<Integer> hotspots,
                                    ArrayList<MediaItem> page,
                                    int mode) {
        updateControls(pages, hotspots, page, mode);
        // Posted on the default EventBus after the controls update, carrying the groups map, the
        // modified page IDs and the current player, which may be null.
        EventBus.getDefault().post(new LinkClickEvent(pages, modified, currentPlayer));
    }

    // ===========================================================
    // 回调 — 系统事件
    // ===========================================================

    /**
     * 当前 item 播放结束，前进到下一项。
     * 背景音乐到达队列末尾时按阅读器的循环设置决定是否回到开头。
     */
    public void advance() {
        // Incremented before the mode is examined, so every branch below sees the index of the
        // next item.
        this.itemIndex++;
        switch (mode) {
            case 4:
            case 5:
                if (mediaQueue.hasBgmGroups()) {
                    // 分组背景音乐
                    int[] state = mediaQueue.findNext(groupIndex, itemIndex,
                            5);

                    if (state.length == 3) {
                        // When the grouped music has nothing further, a loop setting of 0 rewinds
                        // both indices, and the check comes after a longer 4000 ms pause;
                        // otherwise the next group item is played after the 1500 ms check below.
                        if (state[0] != 1) {
                            if (readerState != null && readerState.bgmGroupLoop == 0) {
                                groupIndex = 0;
                                itemIndex = 0;
                            }
                            scheduleStateCheck(mode, 4000);
                            break;
                        }
                    } else break;
                } else {
                    if (mediaQueue.bgmItems == null || mediaQueue.bgmItems.isEmpty()) break;
                    // Example: 3 items and itemIndex now 3; with bgmLoop 0 the index becomes 0 and
                    // the track list restarts; otherwise it stays 3 and switchMode ends playback.
                    if (itemIndex >= mediaQueue.bgmItems.size()) {
                        if (readerState != null && readerState.bgmLoop == 0) {
                            itemIndex = 0;
                        }
                    }
                }
            // Modes 4 and 5 fall through to here whenever they did not break above, so both list
            // types share the 1500 ms delayed check.
            case 1:
            case 7:
            case 8:
            case 10:
            case 11:
                scheduleStateCheck(mode, 1500);
                break;

            default:
                // Modes without a scheduled check, such as 2, 3, 6 and the paused forms 9, are
                // handed straight to switchMode.
                switchMode(mode, groupIndex, itemIndex);
                break;
        }
    }

    // ===========================================================
    // 公开方法 — 生命周期控制
    // ===========================================================

    /**
     * 暂停当前模式：切换到对应的暂停状态。
     */
    public void pause() {
        // The flag is set before the switch, so even modes with no paused form count as suspended
        // until resume() is called.
        if (suspended) return;
        suspended = true;
        int modeNext;

        switch (mode) {
            case 1:
                modeNext = 8;
                break;
            case 2:
                setMode(0);
                // Mode 2 has no paused form and is ended outright.
                return;
            case 3:
                modeNext = 7;
                break;
            case 4:
                modeNext = 9;
                break;
            case 5:
                modeNext = 10;
                break;
            case 6:
                modeNext = 11;
                break;

            // 其他模式无需切换
            default:
                return;
        }

        // Only the field changes: no onModeChanged callback, and the controller sees the new value
        // through getMode().
        mode = modeNext;
    }

    /**
     * 恢复暂停前的播放模式。
     * 只有在目标组队列非空时才恢复，否则重置为默认模式。
     */
    public void resume() {
        if (!suspended) return;

        suspended = false;
        // With mode 0 the flag is cleared and nothing else changes.
        if (mode == 0) return;

        ArrayList<MediaItem> list;
        switch (mode) {
            case 7:
                // The paused mode number is what gets passed as the queue mode here, so the check
                // runs against the queue the paused mode selects.
                list = mediaQueue.getGroupItems(groupIndex, mode);
                if (list != null && !list.isEmpty()) {
                    mode = 3;
                    return;
                }
                break;
            case 8:
                list = mediaQueue.getGroupItems(groupIndex, mode);
                if (list != null && !list.isEmpty()) {
                    mode = 1;
                    return;
                }
                break;

            // 无条件恢复
            case 9:
                // Mode 9 returns to 4 without a queue check, unlike the other paused modes.
                mode = 4;
                return;

            case 10:
                list = mediaQueue.getGroupItems(groupIndex, mode);
                if (list != null && !list.isEmpty()) {
                    mode = 5;
                    return;
                }
                break;
            case 11:
                list = mediaQueue.getGroupItems(groupIndex, mode);
                if (list != null && !list.isEmpty()) {
                    mode = 6;
                    return;
                }
                break;
            default:
                // A mode that is not a paused form is left as it is.
                return;
        }
        // A paused mode whose group list is now empty or null ends in a full reset.
        setMode(0);
    }

    // ===========================================================
    // 公开方法 — 资源管理
    // ===========================================================

    /**
     * 重置播放状态：停止播放、通知 UI 当前 item。
     */
    public void reset() {
        groupIndex = 0;
        itemIndex = 0;
        notifyPause();
        mediaController.stop();
        if (callback != null) callback.onItemSelected(currentItem);
        // Set directly, so unlike setMode(0) no onModeChanged callback is sent and currentItem is
        // kept.
        mode = 0;
    }

    /**
     * 清除当前 item 并停止所有回调/控制器。
     */
    protected void clearCurrent() {
        // Nulled before the notifications go out, so UI code reacting to pause or stop already
        // sees no current item.
        currentItem = null;
        notifyPause();
        notifyStop();
        mediaController.stop();
    }

    public void release() {
        notifyStop();
        notifyRelease();
        // The queue is released before the controller, and pending handler messages are removed
        // last so no state check runs on released objects.
        mediaQueue.release();
        mediaController.release();
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    // ===========================================================
    // 公开方法 — 状态查询
    // ===========================================================

    /** 是否正在播放。委托给 {@link #mediaController} 判断。 */
    public boolean isActive() {
        return mediaController.isPlaying();
    }

    public void stop() {
        notifyPause();
        // Pause and stop reach the UI for every mode, even for modes where the switch below
        // returns without changing anything.
        notifyStop();

        switch (mode) {
            case 2:
            case 3:
                // 当前 item 所在页面仍然存在时保留播放
                if (currentItem != null && mediaQueue.containsPage(currentItem.pageIndex)) return;
                setMode(0);
                break;
            case 1:
            case 8:
            case 5:
            case 10:
            case 7:
                // 同上
                if (currentItem != null && mediaQueue.containsPage(currentItem.pageIndex)) return;
                // For these modes only the controller is stopped; the mode field is kept so
                // scheduling can carry on.
                mediaController.stop();
                break;
            default:
                return;
        }
        currentItem = null;
        // Reached only for the listed modes once the item's page is gone; the page record is
        // cleared along with the item.
        readerState.mediaPage = 0;
    }

    public String[] getSources() {
        return mediaController.getSources();
    }

    // ===========================================================
    // 内部方法 — 事件回调（Receiver 触发）
    // ===========================================================

    private void notifyReset() {
        if (callback != null) callback.onReset();
    }

    private void notifyPause() {
        if (callback != null) callback.onPause2();
    }

    private void notifyStop() {
        if (callback != null) callback.onStop2();
    }

    private void notifyRelease() {
        if (callback != null) callback.onRelease();
    }

    /**
     * 查找当前媒体项对应的播放视图（委托给 callback 查询）。
     */
    private MediaPlayer2 findPlayer() {
        // Without a callback there is no player to find, so pausePlayer and resumePlayer then do
        // nothing.
        return callback != null ? callback.getPlayer(currentItem) : null;
    }

    /**
     * 当前队列无可播放项时询问 UI 能否继续。
     *
     * @return callback 的 canGoNext() 结果，没有 callback 时为 false
     */
    private boolean advanceOrFail() {
        // Short-circuits to false without a callback, which lets switchMode reset the mode in
        // modes 7, 8, 10 and 11.
        return callback != null && callback.canGoNext();
    }

    class NoisyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored before any comparison.
            if (action == null) return;
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // 用户拔耳机等事件 → 直接重置模式，停止所有媒体播放并清除
                setMode(0);
            }
        }
    }

    class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            // Missing extras fall back to false or 0, so an empty load-complete broadcast is taken
            // as a partial load with no loop change.
            switch (action) {
                case "com.bravano.vvportal.viewer.media.data.load.complete":
                    boolean isFirstChange = intent.getBooleanExtra("KEY_MEDIA_FIRST_CHANGE", false);
                    boolean isFirst = intent.getBooleanExtra("KEY_MEDIA_FIRST_CREATE_VIEW", false);
                    boolean loopChange = intent.getBooleanExtra("KEY_MEDIA_LOOP_CHANGE", false);
                    onDataLoaded(isFirstChange, isFirst, loopChange);
                    break;

                case "com.bravano.vvportal.viewer.exist.fullscreen.video":
                    int state = intent.getIntExtra("KEY_MEDIA_PLAY_STATE", 0);
                    int linkId = intent.getIntExtra("KEY_MEDIA_LINK_ID", 0);
                    int position = intent.getIntExtra("KEY_MEDIA_PLAY_POSITION", 0);
                    boolean toolBar = intent.getBooleanExtra("KEY_MEDIA_SHOW_TOOL_BAR", false);
                    onPlayState(state, linkId, position, toolBar);
                    break;

                case "action_no_wifi_deny_click":
                    // Only the UI is told to reset; the mode and queue here are left unchanged.
                    notifyReset();
                    break;

                default:
                    break;
            }
        }
    }

    class PlayHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            if (what == 1002) {
                int mode = msg.arg1;
                // A mismatch means the mode changed during the delay, so the stale check is
                // dropped and the new mode keeps running.
                if (PDFMediaService.this.mode == mode) {
                    switchMode(PDFMediaService.this.mode, groupIndex, itemIndex);
                }
            }
            // Returning false lets the Handler's own handleMessage run as well after this
            // callback.
            return false;
        }
    }

    private class ControlListenerImpl implements MediaPlaybackController.MediaControlListener {
        @Override
        public int getMode() {
            return PDFMediaService.this.mode;
        }

        @Override
        public void onStopRequested() {
            // A controller stop request ends in a full reset, with the same callbacks as a user
            // reset.
            setMode(0);
        }

        @Override
        public void onAdvance() {
            PDFMediaService.this.advance();
        }

        @Override
        public void onStatusChanged(boolean isPlaying) {
            PDFMediaService.this.updateMediaStatus(isPlaying);
        }

        @Override
        public void onSuspendChanged(boolean suspend) {
            if (callback != null) {
                callback.onSuspend(suspend);
            }
        }

        @Override
        public float getVolumeRatio() {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Example: stream volume 5 of a maximum 15 gives about 0.33, which the controller
            // receives as its volume ratio.
            return (float) current / (float) max;
        }
    }
}
