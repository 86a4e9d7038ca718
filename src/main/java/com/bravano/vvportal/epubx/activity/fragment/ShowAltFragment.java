/*
 * Places a speech-bubble popup that shows alt text next to a target rectangle on screen, and
 * dismisses it on a background tap. calculateAltData is static and runs before the fragment
 * exists: it measures the text, picks whether the bubble sits above or below the target, and
 * clamps the bubble's x position and arrow offset to the screen. It returns these results as an
 * AltData. newInstance puts that AltData in the arguments, onCreate reads it back, and
 * onCreateView applies its size, margins, arrow side, colours and line spacing to the bound views.
 * A tap on the background calls the host activity's AltDismissListener.
 */
package com.bravano.vvportal.epubx.activity.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.customview.BubbleLayout;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.epubx.activity.model.AltData;
import com.bravano.vvportal.util.ClickUtils;

public class ShowAltFragment extends BaseFragment {

    @BindView(R.id.tv_viewer_alt)
    public TextView tvAlt;

    @BindView(R.id.epubx_alt_scrollview)
    public ScrollView altScrollview;

    @BindView(R.id.bubble_epubx_alt)
    public BubbleLayout bubbleLayout;

    /**
     * Read from the arguments in onCreate; onCreateView dereferences it, so the fragment must come
     * from newInstance.
     */
    private AltData altData;
    /**
     * The host activity, set on attach and cleared in onDetach so that no click reaches a detached
     * host.
     */
    private AltDismissListener listener;

    private boolean isPdf;

    /**
     * top, left, width and height describe the target rectangle in the same pixel space as
     * ScreenUtil's screen size. The result also depends on the current screen size and the
     * dimension resources, so it must be recomputed after either one changes.
     */
    public static AltData calculateAltData(String text, float top, float left, float width, float height, int textSize, float lineSpacing, boolean isShowNight, boolean isFixScale) {
        Resources res = MyApplication.instance.getResources();
        int screenWidth = ScreenUtil.getScreenWidth(); //屏幕宽度
        int screenHeight = ScreenUtil.getScreenHeight(); //屏幕高度
        int bubbleWidth = res.getDimensionPixelSize(R.dimen.epubx_alt_bubble_width); //气泡宽度
        int bubbleHeight = res.getDimensionPixelSize(R.dimen.epubx_alt_bubble_height); //气泡高度
        int triSize = res.getDimensionPixelSize(R.dimen.epubx_alt_bubble_triangle_size); //箭头长度
        int margin = res.getDimensionPixelSize(R.dimen.epubx_alt_bubble_margin); //边距
        // padding on both sides of the text view
        int tvPadding = res.getDimensionPixelSize(R.dimen.epubx_alt_bubble_tv_margin) * 2;
        //计算文本控件大小
        int calculateH[] = ClickUtils.measureText(MyApplication.instance, text, textSize, bubbleWidth - tvPadding, lineSpacing, 1.0f);
        //计算气泡大小
        int textHeight = tvPadding + calculateH[0];
        //判断当前是否超出气泡最大高度
        boolean needScroll;
        // Text taller than the maximum bubble keeps the maximum height and scrolls; shorter text
        // shrinks the bubble to fit it.
        if (textHeight > bubbleHeight) {
            needScroll = true;
        } else {
            bubbleHeight = textHeight;
            needScroll = false;
        }
        // Vertical space the bubble needs: its body, two arrow lengths and the margin.
        int bubbleH = bubbleHeight + triSize * 2 + margin;
        //判断是向上还是向下弹出气泡
        boolean top2Bottom;
        // Above is preferred when it fits. Otherwise the bubble goes below if it fits there; if
        // neither side fits, the larger side wins and the bubble body shrinks to fill it. Example:
        // screen height 2000, top 300, target height 100, bubbleH 500; 500 > 300, the bottom space
        // of 1600 holds it, so the bubble goes below.
        if (bubbleH > top) {
            float bottomSpace = screenHeight - top - height;
            if (bubbleH > bottomSpace) {
                if (bottomSpace <= top) {
                    //向上弹出气泡
                    bubbleHeight = (int) (top - triSize * 2 - margin);
                    bubbleH = bubbleHeight + triSize * 2 + margin;
                    top2Bottom = true;
                } else {
                    //向下弹出气泡
                    bubbleHeight = (int) (bottomSpace - triSize * 2 - margin);
                    bubbleH = bubbleHeight + triSize * 2 + margin;
                    top2Bottom = false;
                }
            } else {
                top2Bottom = false;
            }
        } else {
            top2Bottom = true;
        }
        //起点在屏幕左侧还是右侧
        int point = (int) (left + width / 2);
        boolean startInLeft;
        if (screenWidth / 2 < point) {
            startInLeft = false;
        } else {
            startInLeft = true;
        }
        //起点中心位于屏幕左侧还是右侧，在屏幕某一侧的距离
        int startPointHalfDistance = startInLeft ? point : screenWidth - point;
        int bubbleW = bubbleWidth + triSize * 2;
        //判断气泡宽度是否超出屏幕(按照箭头在气泡中心计算)
        boolean bubbleIsCenter;
        // The bubble is centred when half of it fits between the target centre and that edge, and
        // is otherwise pinned flush to the edge. Example: screen width 1080, point 100, bubbleW
        // 800; 400 > 100, so bubble_x is 0.
        if (bubbleW / 2 > startPointHalfDistance) {
            bubbleIsCenter = false;
        } else {
            bubbleIsCenter = true;
        }
        //计算气泡显示位置x坐标
        int bubble_x;
        if (bubbleIsCenter) {
            //显示在中间，以中间为原点
            bubble_x = point - (bubbleW / 2);
        } else {
            //紧贴屏幕
            if (startInLeft) {
                bubble_x = 0;
            } else {
                bubble_x = screenWidth - bubbleW;
            }
        }
        //目标宽高都不大于箭头长度时没有箭头
        boolean isShowTriangle = true;
        // Targets no larger than the arrow in both directions get no arrow; this only changes the
        // anchor below.
        if (!(Math.max(width, height) > triSize)) {
            isShowTriangle = false;
        }
        //计算top
        float anchorTop;
        // With isFixScale and an arrow, the anchor moves by half the target height, so the arrow
        // tip ends at the target's vertical centre instead of its edge.
        if (isFixScale && isShowTriangle) {
            if (top2Bottom) {
                anchorTop = top + height / 2;
            } else {
                anchorTop = top - height / 2;
            }
        } else {
            anchorTop = top;
        }
        //气泡y坐标
        int bubble_y = (int) (top2Bottom ? anchorTop - bubbleH : anchorTop + height);
        //控件气泡中心点
        int bubble_center = bubble_x + (bubbleW / 2);

        //处理箭头位移
        int translationX = 0;
        // The net effect is translationX = point - bubble_center, which moves the arrow from the
        // bubble's centre back over the target.
        if (bubble_center < point) {
            translationX = point - bubble_center;
        } else if (bubble_center != point) {
            int offset = bubble_center - point;
            translationX = -offset;
        }
        //最大位移
        int translationXMax = (bubbleW / 2) - triSize - (triSize / 2);
        int triangleOffset = translationX > translationXMax ? translationXMax : Math.max(translationX, -translationXMax);
        // The stored height is the body plus both arrow lengths, without the margin used for
        // placement.
        return new AltData(text, top, left, width, height, textSize, top2Bottom, startInLeft, bubbleIsCenter, bubble_x, bubble_y, triangleOffset, bubbleW, bubbleHeight + triSize * 2, lineSpacing, needScroll, isShowNight);
    }

    public static ShowAltFragment newInstance(AltData mAltData) {
        return newInstance(mAltData, false);
    }

    public static ShowAltFragment newInstance(AltData mAltData, boolean isPDFMode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_EPUBX_ALT_DATA", mAltData);
        bundle.putSerializable("KEY_IS_PDF", isPDFMode);
        ShowAltFragment fragment = new ShowAltFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            altData = (AltData) bundle.getSerializable("KEY_EPUBX_ALT_DATA");
            isPdf = bundle.getBoolean("KEY_IS_PDF");
        }
    }

    @Override
    protected void onAttachContext(Context context) {
        // The object returned by getActivity() must implement AltDismissListener, or this cast throws
        // ClassCastException.
        listener = (AltDismissListener) getActivity();
    }

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_layout_epubx_alt_view, container, false);
        unbinder = ButterKnife.bind(this, view);

        String text = altData.text;
        // An empty text leaves the layout exactly as inflated, with no size, position or colours
        // applied.
        if (!text.isEmpty()) {
            tvAlt.setText(text);
            tvAlt.setTextSize(altData.textSize);

            //处理气泡宽高
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bubbleLayout.getLayoutParams();
            lp.width = altData.width;
            // A fixed height is set only when the text was too tall; otherwise the layout's own
            // height rule stays.
            if (altData.needScroll) {
                lp.height = altData.height;
            }
            //处理xy坐标
            lp.setMargins(altData.x, altData.y, 0, 0);

            //处理箭头
            if (altData.top2Bottom) {
                bubbleLayout.showBottomArrow();
            } else {
                bubbleLayout.showTopArrow();
            }

            bubbleLayout.setTriangleOffset(altData.triangleOffset);


            //处理日夜间
            if (altData.isShowNight) {
                tvAlt.setTextColor(getResources().getColor(R.color.viewer_alt_night_tv));
                bubbleLayout.setBackgroundColor(getResources().getColor(R.color.viewer_alt_night_rect));
            } else {
                tvAlt.setTextColor(getResources().getColor(R.color.c_333333));
                bubbleLayout.setBackgroundColor(getResources().getColor(R.color.viewer_alt_day_rect));
            }
            // Uses the same spacing arguments that measureText received in calculateAltData; a
            // value of 0 keeps the TextView's default spacing.
            if (altData.lineSpacing != 0.0f) {
                tvAlt.setLineSpacing(altData.lineSpacing, 1.0f);
            }
        }

        return view;
    }

    @OnClick(R.id.viewer_alt_background)
    public void clickHideAltDialog() {
        // Taps that ClickUtils.isFastClick() flags are dropped before the listener is consulted.
        if (ClickUtils.isFastClick()) return;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Cleared before super so that clickHideAltDialog sees null after detach.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * The host activity implements this interface; onAttachContext casts to it.
     */
    public interface AltDismissListener {
        void onDismiss();
    }
}
