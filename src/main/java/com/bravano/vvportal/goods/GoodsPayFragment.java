/*
 * Shows a panel of pay options for a Book: whole purchase (type 1), part purchase of the current
 * lesson (type 2) and lesson selection (type 3). onCreate reads the book, the current lesson and
 * the lesson list from the arguments and picks the starting payMode. onCreateView binds the views,
 * builds the option list and slides the panel up. Tapping a card either opens LessonSelectFragment
 * as a child or updates payMode, the selection flags and the orange-marked title. The pay button
 * then hands the chosen mode to the host BaseActivity2.
 */
package com.bravano.vvportal.goods;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.goods.model.GoodsPayItem;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.util.FragmentHelper2;

import java.util.ArrayList;
import java.util.List;

public class GoodsPayFragment extends BaseFragment {

    @BindView(R.id.tv_goods_pay_title)
    TextView tvTitle;

    @BindView(R.id.rv_goods_pay)
    RecyclerView rv;

    @BindColor(R.color.orange)
    int orangeColor;

    @BindView(R.id.container_goods_pay)
    View containerGoodsPay;

    private Unbinder unbinder;

    /**
     * Set in onContextAttached by casting getActivity(), so the host must be a BaseActivity2; it
     * receives the outside-tap and payment calls.
     */
    private BaseActivity2 activity;

    private Book goods;
    /**
     * Holds 1 (whole) or 2 (part) and is never set to 3, because a type 3 tap opens lesson
     * selection instead of changing the mode.
     */
    private int payMode;
    private Lesson lesson;
    private ArrayList<Lesson> lessonList;

    /**
     * goods must not be null, because onCreate reads goods.priceInfo right after restoring the
     * arguments.
     */
    public static GoodsPayFragment newInstance(Book goods, ArrayList<Lesson> lessonList, Lesson lesson) {
        Bundle args = new Bundle();
        args.putSerializable("KEY_DATA", goods);
        args.putSerializable("KEY_LESSON_ID", lesson);
        args.putSerializable("KEY_LESSON_LIST", lessonList);
        GoodsPayFragment fragment = new GoodsPayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps goods, lesson and payMode across configuration changes.
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            goods = (Book) args.getSerializable("KEY_DATA");
            lesson = (Lesson) args.getSerializable("KEY_LESSON_ID");
            lessonList = (ArrayList<Lesson>) args.getSerializable("KEY_LESSON_LIST");
        }

        // Part-pay-only books start in part mode; any other book starts in whole mode, including
        // one whose priceInfo is null.
        if (goods.priceInfo != null && goods.priceInfo.isPartPayOnly()) {
            payMode = 2;
        } else {
            payMode = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_goods_pay, container, false);
        unbinder = ButterKnife.bind(this, v);

        // A tap on the dimmed root outside the panel asks the activity to close it. The panel's
        // own empty listener consumes taps inside it, so they never reach this one.
        v.setOnClickListener(this::onBackClick);
        containerGoodsPay.setOnClickListener(GoodsPayFragment::onContainerClick);

        if (goods != null) setupList();

        // Slides the panel up from 800 px below its resting place over 300 ms.
        ObjectAnimator.ofFloat(containerGoodsPay, "translationY", 800f, 0f).setDuration(300).start();

        return v;
    }

    // 防 BackGround 点击事件穿透
    private static void onContainerClick(View view) {
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BaseActivity2) getActivity();
    }

    @Override
    public void onDestroyView() {
        // Clears the bound view fields before the view goes, so later code must not touch tvTitle,
        // rv or containerGoodsPay.
        unbinder.unbind();
        super.onDestroyView();
    }

    private void onBackClick(View v) {
        activity.onGoodsPayOutsideClick();
    }

    private void setupList() {
        rv.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        rv.setLayoutManager(layoutManager);

        List<GoodsPayItem> list = new ArrayList<>();
        // Cards are ordered whole, part, select, and the whole card is left out for part-pay-only
        // books. For example, a part-only book gives [part (selected), select] with payMode 2. A
        // null priceInfo gives an empty list.
        if (goods.priceInfo != null) {
            // 整本购买
            if (!goods.priceInfo.isPartPayOnly()) {
                list.add(new GoodsPayItem(goods.priceInfo, 1, payMode == 1));
            }

            // 单册购买
            list.add(new GoodsPayItem(goods.priceInfo, 2, payMode == 2));

            // 章节购买
            list.add(new GoodsPayItem(goods.priceInfo, 3, false));
        }

        GoodsPayAdapter adapter = new GoodsPayAdapter(R.layout.holder_goods_pay_item, list);
        rv.setAdapter(adapter);

        // The title must match the starting mode, because the list alone does not set it.
        if (payMode == 2) {
            showSelectedPayTitle();
        } else {
            showWholePayTitle();
        }

        adapter.setOnItemClickListener((adapter1, view, position) -> onItemClick(adapter1, view, position));
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        List<GoodsPayItem> list = adapter.getData();
        GoodsPayItem item = list.get(position);
        if (item.type == 3) {
            openLessonSelect(goods, lessonList);
        } else {
            payMode = item.type;

            // Leaves exactly one card selected, the tapped one; the select card's flag is cleared
            // as well.
            for (int i = 0, size = list.size(); i < size; i++) {
                GoodsPayItem goodsPayItem = list.get(i);

                if (i == position) {
                    goodsPayItem.selected = true;
                } else {
                    goodsPayItem.selected = false;
                }
            }

            // A full redraw rebinds both the old and the new highlighted card, so both backgrounds
            // change.
            adapter.notifyDataSetChanged();

            if (item.type == 2) {
                showSelectedPayTitle();
            } else {
                showWholePayTitle();
            }
        }
    }

    private void openLessonSelect(Book goods, ArrayList<Lesson> lessonList) {
        showLessonSelectFragment(goods, lessonList);
    }

    private void showLessonSelectFragment(Book goods, ArrayList<Lesson> lessonList) {
        FragmentManager fm = getChildFragmentManager();
        // Looking the fragment up by tag first means repeated taps never stack a second
        // lesson-select panel.
        LessonSelectFragment fragment = (LessonSelectFragment) fm.findFragmentByTag("FRAG_LESSON_SELECT");
        if (fragment == null) {
            FragmentTransaction ft = FragmentHelper2.beginTransaction(fm);
            fragment = LessonSelectFragment.newInstance(goods, lessonList);
            // Putting it on the back stack lets Back remove the child panel before this fragment
            // is touched. Committing with state loss allowed avoids an exception if state was
            // already saved.
            ft.addToBackStack(null);
            ft.add(R.id.root_goods_pay_fragment, fragment, "FRAG_LESSON_SELECT").commitAllowingStateLoss();
        }
    }

    @OnClick(R.id.tv_goods_pay_btn)
    public void onBtnPayClick() {
        // Whole mode pays for the book with an empty second argument. Part mode pays for a list
        // holding only the lesson passed to newInstance.
        if (payMode == 1) {
            activity.payWholeBook(goods, "");
        } else if (payMode == 2) {
            ArrayList<Lesson> list = new ArrayList<>();
            list.add(lesson);
            activity.payLessons(goods, list);
        }
    }

    private void showSelectedPayTitle() {
        // Needs a non-null lesson. The span runs from the first full-width "（" up to but not
        // including the last "）", so the opening bracket and the name turn orange. The string must
        // contain both brackets, or the -1 index makes setSpan throw.
        String strP = getString(R.string.pay_selected, lesson.name);
        SpannableString strPMod = new SpannableString(strP);
        strPMod.setSpan(new ForegroundColorSpan(orangeColor), strP.indexOf("（"), strP.lastIndexOf("）"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvTitle.setText(strPMod);
    }

    private void showWholePayTitle() {
        // Same colouring rule as the part title, filled with the book's name instead of the
        // lesson's.
        String strP = getString(R.string.pay_selected_whole, goods.name);
        SpannableString strPMod = new SpannableString(strP);
        strPMod.setSpan(new ForegroundColorSpan(orangeColor), strP.indexOf("（"), strP.lastIndexOf("）"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvTitle.setText(strPMod);
    }
}
