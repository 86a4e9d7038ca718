/*
 * Shows one chapter page of an EPUB reader in a fragment. It inflates the page layout, puts a
 * transparent OverlayView drawing layer beneath the bound views, and hands that layer to a
 * PageController that does the page work. The controller calls back through PageFragmentListener
 * to set page numbers and the chapter name, and to show or hide a full-screen image. The fragment
 * stays registered on the default EventBus from onCreate to onDestroy and forwards reader events
 * to the controller, many of them only when the event's chapter number equals the controller's.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.activity.EPubXHost;
import com.bravano.vvportal.epubx.activity.model.NoteChapter;
import com.bravano.vvportal.epubx.activity.state.EPubXState;
import com.bravano.vvportal.epubx.activity.view.OverlayView;
import com.bravano.vvportal.epubx.activity.view.PageController;
import com.bravano.vvportal.epubx.event.ActivityEvent;
import com.bravano.vvportal.epubx.event.CancelEditNoteEvent;
import com.bravano.vvportal.epubx.event.ComputeDoneEvent;
import com.bravano.vvportal.epubx.event.DeleteNoteEvent;
import com.bravano.vvportal.epubx.event.FinishNoteEvent;
import com.bravano.vvportal.epubx.event.HideActionModeEvent;
import com.bravano.vvportal.epubx.event.MenuItemEvent;
import com.bravano.vvportal.epubx.event.PageChangedEvent;
import com.bravano.vvportal.epubx.event.PageSyncEvent;
import com.bravano.vvportal.epubx.event.SearchHighLightEvent;
import com.bravano.vvportal.epubx.event.SwitchTurnPageEvent;
import com.bravano.vvportal.epubx.event.SyncBookNoteEvent;
import com.bravano.vvportal.epubx.event.VolumeTurnPageEvent;
import com.bravano.vvportal.epubx.util.PinchImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EPubXPageFragment extends BaseFragment implements PageFragmentListener {

    /**
     * Set in onContextAttached and cleared in onDetach; it is passed to the PageController when it
     * is created.
     */
    private Context context;
    private Unbinder unbinder;
    private EPubXHost host;

    /**
     * These view fields are filled by ButterKnife.bind in onCreateView and set back to null by
     * unbind in onDestroyView, so they can be null after the view is gone; several methods below
     * check for that.
     */
    @BindView(R.id.top2)
    public RelativeLayout mChapterNameTop2;
    @BindView(R.id.bottom2)
    public RelativeLayout mPageNumBootom2;
    @BindView(R.id.chapter_name2)
    public TextView mChapterNameView;
    @BindView(R.id.page_num_left2)
    public TextView mPageNumViewL;
    @BindView(R.id.page_num_right2)
    public TextView mPageNumViewR;
    @BindView(R.id.show_webimage_imageview2)
    public PinchImageView mImageView;

    /**
     * 页面绘制层
     */
    public OverlayView pageLayer;
    /**
     * 页面处理
     */
    PageController pageController = null;

    /**
     * 创建页面，参数通过Bundle传递
     */
    public static Fragment newInstance(EPubXState epubXState, boolean switchDraw, int chapterNum) {
        // The values travel in the arguments Bundle, which the fragment framework keeps when it
        // recreates the fragment. The three keys must match the ones read in onCreateView.
        EPubXPageFragment f = new EPubXPageFragment();
        Bundle b = new Bundle();
        b.putBoolean("switchDraw", switchDraw);
        b.putInt("chapterNum", chapterNum);
        b.putSerializable("epubState", epubXState);
        f.setArguments(b);
        return f;
    }
    
    @Override
    protected void onContextAttached(Context context) {
        this.context = context;
        // The hosting activity must implement EPubXHost; otherwise this cast throws
        // ClassCastException.
        host = (EPubXHost) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime rather than only while a view exists; the
        // matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_epubx_page, container, false);

        // Fills the @BindView fields from rootView; the returned Unbinder is kept so onDestroyView
        // can clear them.
        unbinder = ButterKnife.bind(this, rootView);

        // The controller is created only while null; on later passes the existing overlay layer is
        // moved to the new root view.
        if (pageController == null) {
            // The arguments are read only when the controller is first built, because a recreated
            // view reuses the existing controller.
            Bundle args = getArguments();
            boolean switchPage = args.getBoolean("switchDraw");
            int chapterNum = args.getInt("chapterNum");
            EPubXState ePubXState = (EPubXState) args.getSerializable("epubState");

            // This must run before the PageController is constructed, because the controller
            // receives pageLayer.
            addPageLayer(rootView);

            pageController = new PageController(context, host, pageLayer, ePubXState, switchPage, chapterNum);
            // After this call the controller's page-number, chapter-name and image callbacks
            // arrive in the methods of this fragment.
            pageController.setPageListener(this);
        } else if (pageLayer != null) {
            // A View can have only one parent, and adding pageLayer while it still sits in the
            // previous root would throw IllegalStateException, so it is detached first.
            ViewGroup oldParent = (ViewGroup) pageLayer.getParent();
            if (oldParent != null) {
                oldParent.removeView(pageLayer);
            }
            // Index 0 puts the layer below the views from the layout, as addPageLayer does on
            // first creation.
            rootView.addView(pageLayer, 0);
        }

        if (mImageView != null) {
            // Tapping the shown image hides it again through hideImage.
            mImageView.setOnClickListener(this::onImageClick);
        }

        return rootView;
    }

    private void onImageClick(View view) {
        hideImage();
    }

    /**
     * 添加绘制层
     */
    private void addPageLayer(ViewGroup view) {
        pageLayer = new OverlayView(getActivity().getApplicationContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Color value 0 is fully transparent, so the views stacked above the layer define what
        // shows through.
        pageLayer.setBackgroundColor(0);
        // 将绘制层添加到最底层
        view.addView(pageLayer, 0, lp);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbind the bound view fields are null. Later controller callbacks therefore reach
        // null views until onCreateView binds again.
        unbinder.unbind();
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public void onDestroy() {
        // The controller is released before unregistering; the subscriber methods below use
        // pageController without checking it.
        releaseViews();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Clears the references taken in onContextAttached.
        context = null;
        host = null;
        super.onDetach();
    }

    /**
     * 更新页码
     */
    @Override
    public void setPageNumber(boolean isDoublePage, int pageSeq, int pageCount) {
        // Nothing is written when pageCount is 0 or less or when the views are unbound. In
        // double-page mode pageSeq below 2 becomes 1: pageSeq 5 of 20 gives left "4/20" and right
        // "5/20", and pageSeq 0 gives "0/20" and "1/20". In single mode pageSeq 0 gives "1/20" on
        // the left, and the right view is hidden. The double-page branch does not change either
        // view's visibility.
        if (pageCount > 0 && mPageNumViewL != null && mPageNumViewR != null) {
            if (isDoublePage) {
                if (pageSeq < 2) {
                    pageSeq = 1;
                }

                mPageNumViewL.setText((pageSeq - 1) + "/" + pageCount);
                mPageNumViewR.setText(pageSeq + "/" + pageCount);
            } else {
                if (pageSeq < 1) {
                    pageSeq = 1;
                }

                mPageNumViewL.setText(pageSeq + "/" + pageCount);
                mPageNumViewL.setVisibility(View.VISIBLE);
                mPageNumViewR.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 底部页码清空
     */
    public void clearPageNumber() {
        if (mPageNumViewL != null && mPageNumViewR != null) {
            // Called from onActivityEvent before a jump, so stale numbers are not shown while the
            // new position is computed.
            mPageNumViewL.setText("");
            mPageNumViewR.setText("");
        }
    }


    /**
     * 更新章节名
     */
    @Override
    public void setChapterName(String chapterName) {
        mChapterNameView.setText(chapterName);
    }

    /**
     * 文字搜索取消 消除界面样式
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void clearSearchHighLight(SearchHighLightEvent event) {
        if (event.isClear()) {
            // An empty search string is passed to the controller when the event asks for the
            // highlight to be cleared; otherwise the event is ignored.
            pageController.highlightSearchText("");
        }
    }

    //---------------------------------------------------------------------------------------------------
    //---------------------------------图片方法---------------------------------
    //---------------------------------------------------------------------------------------------------

    /**
     * 在UI线程显示图片
     */
    @Override
    public void showBitmap(Bitmap bitmap) {
        // The controller may call this from a background thread, so the view changes are posted to
        // the UI thread.
        getActivity().runOnUiThread(() -> showImage(bitmap));
    }

    /**
     * 显示图片
     */
    private void showImage(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
        mImageView.setVisibility(View.VISIBLE);

        // INVISIBLE rather than GONE keeps the space of the header and footer in the layout while
        // the image covers the page.
        mChapterNameTop2.setVisibility(View.INVISIBLE);
        mPageNumBootom2.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideImage() {
        // Acts only while the image is visible, so repeated calls and calls after unbind change
        // nothing.
        if (mImageView != null && mImageView.getVisibility() == View.VISIBLE) {
            mImageView.setVisibility(View.INVISIBLE);

            mChapterNameTop2.setVisibility(View.VISIBLE);
            mPageNumBootom2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 清除类的变量
     */
    private void releaseViews() {
        // The controller is released once and nulled, so a second call skips it. The view fields
        // cleared here may already be null from unbind.
        if (pageController != null) {
            pageController.release();
            pageController = null;
        }
        if (mChapterNameView != null) {
            mChapterNameView = null;
        }
        if (mPageNumViewL != null) {
            mPageNumViewL = null;
        }
        if (mPageNumViewR != null) {
            mPageNumViewR = null;
        }
        if (mImageView != null) {
            mImageView = null;
        }
    }

    //---------------------------------------------------------------------------------------------------
    //---------------------------------入口事件---------------------------------
    //---------------------------------------------------------------------------------------------------

    /**
     * 显示指定页
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowBookPageEvent(ComputeDoneEvent event) {
        // Only the event's page number is passed on; showPage is called whatever chapter the event
        // names.
        int chapterSeq = event.getChapterNum();
        int currentChapterNum = pageController.getChapterNum();
        int currentPageSeq = event.getPageNum();

        pageController.showPage(currentPageSeq);
    }

    /**
     * 翻页
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnPageEvent(PageChangedEvent event) {
        // Despite its name, pageSeq holds the event's chapter number and is compared with the
        // controller's chapter below.
        int pageSeq = event.getChapterNum();
        int positionInPage = event.getPosition();
        String altTag = event.getAltTag();
        int direction = event.getDirection();
        boolean withAnimation = event.isAnimated();
        boolean isSearch = event.isSearch();

        int lastChapterSeq = pageController.getChapterNum();

        // For search turns the controller's chapter decides the target. With controller chapter 3,
        // event chapter 3 turns to the event's tag, chapter 4 turns with direction 2 to
        // "epubx_alt_end", and any other chapter, such as 2 or 7, turns with direction 1 to
        // "epubx_alt_start".
        if (isSearch) {
            if (pageSeq == lastChapterSeq) {
                pageController.turnToTag(direction, altTag, true);
            } else {
                if (pageSeq - 1 == lastChapterSeq) {
                    pageController.turnToTag(2, "epubx_alt_end", false);
                } else {
                    pageController.turnToTag(1, "epubx_alt_start", false);
                }
            }
        } else {
            // For the same chapter a non-empty tag wins over the position. For the next chapter
            // the controller only moves when the direction is not 1 and it is before its last
            // page: current 2, last 5 and direction 2 give turnToPosition(2, 5, animated). Events
            // for any other chapter are ignored here.
            if (pageSeq == lastChapterSeq) {
                if (!altTag.isEmpty()) {
                    // TAG跳转
                    pageController.turnToTag(direction, altTag, false);
                } else {
                    // 当前位置
                    pageController.turnToPosition(direction, positionInPage, withAnimation);
                }
            } else if (pageSeq - 1 == lastChapterSeq) {
                // 下一章节
                int currentPage = pageController.getCurrentPage();
                int lastPage = pageController.getLastPage();
                if (direction != 1 && currentPage < lastPage) {
                    pageController.turnToPosition(direction, lastPage, withAnimation);
                }
            }
        }
    }

    /**
     * 跳转事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityEvent(ActivityEvent event) {
        int eventType = event.getType();
        // Type 2 jumps to a tag and type 1 cancels a note operation; neither depends on the
        // chapter. Types 3, 4 and 5 first pick a turn mode and then jump.
        if (eventType == 2) {
            String altTag = event.getAltTag();
            pageController.jumpToTag(altTag);
        } else if (eventType == 1) {
            pageController.cancelNoteOperation(event.getNoteOperation());
        } else if (eventType == 3 || eventType == 4 || eventType == 5) {
            clearPageNumber();
            int pageSeq = event.getChapterNum();
            int lastSeq = pageController.getChapterNum();

            // The turn mode depends only on how the event's chapter relates to this page's
            // chapter: the same chapter gives 4, the next one gives 2, and any other gives 1.
            if (pageSeq == lastSeq) {
                pageController.setTurnMode(4);
            } else if (pageSeq - 1 == lastSeq) {
                pageController.setTurnMode(2);
            } else {
                pageController.setTurnMode(1);
            }

            // The fixed direction -1 is used only for the search-result jump.
            int direction = -1;

            if (eventType == 3) {
                int positionInPage = event.getPosition();
                pageController.jumpToPosition(false, positionInPage);
            } else if (eventType == 4) {
                float percent = event.getPercentage();
                pageController.jumpToPercentage(percent);
            } else {
                String searchTxt = event.getSearchText();
                pageController.jumpToSearchResult(direction, searchTxt);
                // Search jumps return here without a delayed turn; position jumps (type 3) and
                // percentage jumps (type 4) end with turnPageDelayed(300).
                return;
            }
            pageController.turnPageDelayed(300);
        }
    }

    /**
     * HTML页面音频同步
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchWebviewAudioEvent(PageSyncEvent event) {
        int currentChapter = event.getChapterNum();
        int chapterNum = pageController.getChapterNum();
        // Play (1) and pause (2) apply only to the matching chapter. Stop (3) stops audio in every
        // other chapter and pauses the matching one: with pages for chapters 2 and 3 and an event
        // for chapter 3, chapter 3 pauses and chapter 2 stops.
        if (event.getAction() == 1) {
            if (currentChapter == chapterNum) {
                //  播放
                pageController.playAudio();
            }
        } else if (event.getAction() == 2) {
            if (currentChapter == chapterNum) {
                // 暂停
                pageController.pauseAudio();
            }
        } else if (event.getAction() == 3) {
            if (currentChapter != chapterNum) {
                // 停止
                pageController.stopAudio();
            } else {
                pageController.pauseAudio();
            }
        }
    }

    /**
     * 同步用户批注
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncBookNoteEvent(SyncBookNoteEvent event) {
        List<NoteChapter> noteChapters = event.getNoteChapters();
        // An empty list leaves the controller's notes untouched.
        if (!noteChapters.isEmpty()) {
            pageController.syncNotes(noteChapters);
        }
    }

    /**
     * 音量键翻页
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVolumeTurnPageEvent(VolumeTurnPageEvent event) {
        int bookSeq = event.getChapterNum();
        int chapterNum = pageController.getChapterNum();
        // Only the page whose chapter matches the event turns, so each registered fragment does
        // not turn at once.
        if (bookSeq == chapterNum) {
            int direction = event.getDirection();
            pageController.turnPageByVolume(direction);
        }
    }

    /**
     * 切换翻页方式
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchTurnPageKind(SwitchTurnPageEvent event) {
        int which = event.getKind();
        // There is no chapter check, so every registered page fragment switches its turn kind.
        pageController.switchTurnPageKind(which);
    }

    /**
     * 隐藏操作菜单
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideActionModeEvent(HideActionModeEvent event) {
        int bookSeq = event.getChapterNum();
        int chapterNum = pageController.getChapterNum();
        if (bookSeq == chapterNum) {
            pageController.hideActionMode();
        }
    }

    /**
     * 批注点击事件入口
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoteMenuClickedEvent(MenuItemEvent event) {
        // Menu actions reach only the controller of the chapter named in the event.
        if (event.getChapterNum() == pageController.getChapterNum()) {
            pageController.handleNoteAction(event.getMenuItem());
        }
    }

    /**
     * 批注编辑完成
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFinishNoteEvent(FinishNoteEvent event) {
        if (event.getChapterNum() == pageController.getChapterNum()) {
            String xpathString = event.getAltTag();
            // The event's tag string goes to the same handleNoteAction method name as the menu
            // item above.
            pageController.handleNoteAction(xpathString);
        }
    }

    /**
     * 用户批注取消事件入口
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelEditNoteEvent(CancelEditNoteEvent event) {
        // The note is removed only when the event's delete flag is set; otherwise cancelling
        // leaves the note in place.
        if (event.isTrueDel()) {
            int chapterNum = event.getChapterNum();

            if (chapterNum == pageController.getChapterNum()) {
                String xpathString = event.getAltTag();
                pageController.removeNote(chapterNum, xpathString);
            }
        }
    }

    /**
     * 用户批注删除入口
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteNoteEvent(DeleteNoteEvent event) {
        // Posted by NoteDialogueFragment; the tag string identifies the note to remove in this
        // chapter.
        int chapterNum = event.getChapterNum();

        if (chapterNum == pageController.getChapterNum()) {
            String xpathString = event.getAltTag();
            pageController.removeNote(chapterNum, xpathString);
        }
    }

}
