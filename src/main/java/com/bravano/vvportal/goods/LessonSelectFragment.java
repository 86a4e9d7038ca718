/*
 * Shows a book's lessons as a pickable list, split into groups of 100 that the user chooses from a
 * five-column grid, and totals the price of the picked unpurchased lessons. newInstance packs the
 * book and lesson list into arguments, and onCreate reads them back. onCreateView binds the views
 * and runs initViews, which must build the filter groups before the filter adapter, the price
 * restore and the list refresh use them. Selection is kept both in each Lesson's selected flag and
 * in selectedLessons. The two bottom buttons hand a list to the hosting BaseActivity2, and
 * onDestroy clears the flags.
 */
package com.bravano.vvportal.goods;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.goods.model.FilterRange;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.ArrayList;

public class LessonSelectFragment extends BaseFragment {

    /**
     * Number of lessons per filter group; a list of 250 yields groups 1~100, 101~200 and 201~250.
     */
    static final int BATCH = 100;

    @BindView(R.id.pft_lesson_select)
    PopupFragmentTitle pft;
    @BindView(R.id.btn_lesson_select_left)
    View btnLeft;
    @BindView(R.id.btn_lesson_select_right)
    View btnRight;
    @BindView(R.id.tv_lesson_select_filter)
    TextView tvFilter;
    @BindView(R.id.tv_lesson_select_filter_count)
    TextView tvFilterCount;
    @BindView(R.id.tv_lesson_select_real_price)
    TextView tvRealPrice;
    @BindView(R.id.tv_lesson_select_ori_price)
    TextView tvOriPrice;
    @BindView(R.id.tv_lesson_select_selected_count)
    TextView tvSelectedCount;
    @BindView(R.id.rv_lesson_select)
    RecyclerView rv;
    @BindView(R.id.rv_lesson_select_filter)
    RecyclerView rvFilter;
    /**
     * Overlay wrapping the filter grid; the filter button toggles it, and it hides when tapped or
     * after a group is chosen.
     */
    @BindView(R.id.group_rv_lesson_select_filter)
    View gorupFilter;

    /**
     * Set on attach and cleared on detach; receives the back action and the final selection.
     */
    private BaseActivity2 host;
    private Unbinder unbinder;

    private Book goodsData;
    private ArrayList<Lesson> lessons;
    /**
     * Unpurchased lessons chosen so far, in the order they were picked; its size drives the count
     * and price totals.
     */
    private ArrayList<Lesson> selectedLessons = new ArrayList<>();
    private LessonSelectAdapter lessonAdapter;
    private ArrayList<FilterRange> filterGroups;

    /**
     * Position in filterGroups of the group shown; it equals that group's index because groups are
     * numbered by position.
     */
    private int selectedFilterIndex = 0;

    /**
     * Unit prices taken from the book's price info; realPrice stays 0 when there is no distinct
     * discounted price.
     */
    private double oriPrice, realPrice;


    public static LessonSelectFragment newInstance(Book bookData, ArrayList<Lesson> lessons) {

        Bundle args = new Bundle();
        args.putSerializable("KEY_DATA", bookData);
        args.putSerializable("KEY_LESSON_LIST", lessons);
        LessonSelectFragment fragment = new LessonSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        host = (BaseActivity2) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its lesson list, selection and chosen group, across
        // configuration changes, so only the view is rebuilt.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            goodsData = (Book) args.getSerializable("KEY_DATA");
            //noinspection unchecked
            lessons = (ArrayList<Lesson>) args.getSerializable("KEY_LESSON_LIST");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lesson_select, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        // consume touches so they do not reach the views underneath
        rootView.setOnTouchListener((v, event) -> true);
        initViews();
        return rootView;
    }

    private void initViews() {
        pft.setPTFLis(this::onTitleBack);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with no rows; refreshLessonList supplies the rows of the selected group.
        lessonAdapter = new LessonSelectAdapter(R.layout.holder_lesson_select, null, goodsData);
        lessonAdapter.setOnItemClickListener(this::onLessonClick);
        rv.setAdapter(lessonAdapter);

        GridLayoutManager glm = new GridLayoutManager(getActivity(), 5);
        rvFilter.setHasFixedSize(true);
        rvFilter.setLayoutManager(glm);

        // build filter groups is must call
        buildFilterGroups();
        LessonSelectFilterAdapter lessonSelectFilterAdapter = new LessonSelectFilterAdapter(R.layout.holder_special_detail_filter_month, filterGroups);
        lessonSelectFilterAdapter.setOnItemClickListener(this::onFilterItemClick);
        rvFilter.setAdapter(lessonSelectFilterAdapter);

        // restore price selected data
        restoreSelection();

        // Runs after buildFilterGroups because it slices lessons by the selected group.
        refreshLessonList();
    }

    private void onFilterItemClick(BaseQuickAdapter adapter, View view, int position) {
        FilterRange filterRange = (FilterRange) adapter.getItem(position);
        if (filterRange != null) {
            // Tapping the group already shown only closes the panel.
            if (filterRange.selected) {
                onHideRVFilter();
            } else {
                // Marks exactly one group selected, so the grid highlights only the new choice.
                for (int i = 0; i < filterGroups.size(); i++) {
                    FilterRange f = filterGroups.get(i);
                    if (i == position) {
                        f.selected = true;
                    } else {
                        f.selected = false;
                    }
                }
                selectedFilterIndex = position;
                refreshLessonList();
                updateFilterText();
                onHideRVFilter();
                // Redraws the whole grid so both the old and the new highlight update.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void buildFilterGroups() {

        //每100条数据分为一组
        int groupCount = 0;
        // Needs lessons from the arguments; a null list throws here.
        int lessonSize = lessons.size();
        // Ceiling of size/100 with at least one group: 0 to 100 lessons give 1, 200 give 2, 201
        // give 3.
        if (lessonSize <= BATCH) groupCount = 1;
        else if (lessonSize % BATCH == 0) groupCount = lessonSize / BATCH;
        else groupCount = (lessonSize / BATCH) + 1;

        filterGroups = new ArrayList<>();
        for (int i = 0; i < groupCount; i++) {
            if (groupCount == 1) {
                // A single group spans 1 to the lesson count, e.g. 1~37 for 37 lessons, or 1~0 for
                // an empty list.
                if (lessonSize < BATCH) filterGroups.add(new FilterRange(1, lessonSize, 0));
                else filterGroups.add(new FilterRange(1, 100, 0));
            } else {
                // Group i covers i*100+1 to i*100+100, with the last one cut at the list size: i=2
                // of 250 gives 201~250.
                int start = i * 100 + 1;
                int end = start + 100 - 1;
                if (start == 0) start = 1;
                if (end > lessonSize) end = lessonSize;
                filterGroups.add(new FilterRange(start, end, i));
            }
        }
        //更新所有选项是否选中标志
        if (!filterGroups.isEmpty()) {
            // Re-applies the saved choice, which matters when the retained fragment rebuilds its
            // view.
            for (FilterRange filter : filterGroups) {
                if (filter.index == selectedFilterIndex) {
                    filter.selected = true;
                } else {
                    filter.selected = false;
                }
            }
        }

        updateFilterText();
    }

    private void updateFilterText() {
        if (!filterGroups.isEmpty()) {
            int filterGroupSize = filterGroups.size();
            // Looks the group up by position, relying on selectedFilterIndex being a valid
            // position from buildFilterGroups.
            FilterRange selected = filterGroups.get(selectedFilterIndex);

            int count;
            // The count is the whole list when there is one group, end-start+1 for the last group
            // (50 for 201~250), and a full 100 otherwise.
            if (filterGroupSize == 1) count = lessons.size();
            else if (selected.index == (filterGroupSize - 1)) {
                //最后一组为剩余所有课时，数量不固定
                count = selected.end - selected.start + 1;
            } else {
                //除了最后一组，所有的组都是100条数据
                count = 100;
            }
            tvFilter.setText(selected.start + "~" + selected.end);
            tvFilterCount.setText(getString(R.string.select_filter_count, count));
        }
    }

    private void updatePriceAndCount() {
        int count = selectedLessons.size();
        tvSelectedCount.setText(getString(R.string.select_count, count));

        // Totals scale the unit prices by the selected count; 3 lessons at 2.5 give 7.5.
        double price = oriPrice * count;
        double newPrice = realPrice * count;

        TextViewUtils.setPriceText(getResources(), tvOriPrice, tvRealPrice, price, newPrice);
    }

    private void onTitleBack() {
        host.closeLessonSelect();
    }

    private void refreshLessonList() {

        int filterGroupSize = filterGroups.size();

        ArrayList<Lesson> showingLessons = new ArrayList<>();
        // With one group the adapter receives the lessons list itself rather than a copy.
        if (filterGroupSize == 1) {
            // show all lessons
            showingLessons = lessons;
        } else {
            //切换显示分组下 某一批次的教程,最后一个批次需要到数据size.
            FilterRange selected = filterGroups.get(selectedFilterIndex);
            // Converts the 1-based range to list positions, so group 101~200 copies lessons 100
            // through 199.
            int selectedIndexStart = selected.start - 1;
            // The last group runs to the end of the list; the other groups stop at their end
            // value.
            int selectedIndexEnd = selectedFilterIndex != (filterGroupSize - 1) ? selected.end : lessons.size();

            for (int i = selectedIndexStart; i < selectedIndexEnd; i++) {
                showingLessons.add(lessons.get(i));
            }
        }
        lessonAdapter.setNewInstance(showingLessons);
    }

    private void onLessonClick(BaseQuickAdapter adapter, View view, int position) {
        Lesson lesson = (Lesson) adapter.getItem(position);
        if (lesson != null) {
            // The flag flips for purchased lessons too, but only unpurchased ones enter
            // selectedLessons.
            lesson.selected = !lesson.selected;
            adapter.notifyItemChanged(position);

            if (!lesson.purchased && lesson.selected) {
                selectedLessons.add(lesson);
            } else {
                // Removal by equality does nothing when the lesson was never added.
                selectedLessons.remove(lesson);
            }

            updatePriceAndCount();
        }
    }

    private void restoreSelection() {

        // Missing price info means an original price of zero and leaves realPrice unchanged.
        oriPrice = goodsData.priceInfo != null ? goodsData.priceInfo.price : 0;
        if (goodsData.priceInfo != null && goodsData.priceInfo.hasDiscount()) {
            realPrice = TextViewUtils.calcDiscountPrices(goodsData.priceInfo)[0];
            // A discount that does not lower the price is treated as no discount.
            if (realPrice == oriPrice) realPrice = 0;
        }

        // Rebuilds the picked list from the lessons' flags so that it matches what the rows show.
        selectedLessons.clear();
        for (Lesson lesson : lessons) {
            if (lesson.selected) selectedLessons.add(lesson);
        }

        updatePriceAndCount();
    }

    @Override
    public void onDestroy() {
        //避免重复打开的时候 重置勾选状态
        for (Lesson lesson : lessons) {
            // Clears every flag, so lessons passed in again start unselected.
            lesson.selected = false;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Releases the bindings and nulls the view fields; a second call would throw.
        unbinder.unbind();
        super.onDestroyView();
    }

    @OnClick(R.id.btn_lesson_select_filter)
    public void onBtnFilterClick() {
        if (gorupFilter.getVisibility() == View.VISIBLE) gorupFilter.setVisibility(View.GONE);
        else gorupFilter.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.group_rv_lesson_select_filter)
    public void onHideRVFilter() {
        gorupFilter.setVisibility(View.GONE);
    }

    @OnClick(R.id.btn_lesson_select_left)
    public void onLeftClick() {
        // 全部
        selectedLessons.clear();
        // Replaces the selection with every unpurchased lesson in all groups, without touching
        // their flags, then hands it to the host.
        for (Lesson lesson : lessons) {
            if (!lesson.purchased) {
                selectedLessons.add(lesson);
            }
        }
        host.onLessonsSelected(goodsData, selectedLessons);
    }

    @OnClick(R.id.btn_lesson_select_right)
    public void onRightClick() {
        // Hands over the current selection as it stands, which may be empty.
        host.onLessonsSelected(goodsData, selectedLessons);
    }

    @OnClick(R.id.tv_lesson_select_filter_select_all)
    public void onSelectAllClick() {
        // Covers all groups, not just the one shown; skipping lessons already selected avoids
        // adding one twice.
        for (Lesson lesson : lessons) {
            if (!lesson.purchased && !lesson.selected) {
                lesson.selected = true;
                selectedLessons.add(lesson);
            }
        }
        // Refreshes every row, since any flag on the visible page may have changed.
        lessonAdapter.notifyDataSetChanged();
        updatePriceAndCount();
    }
}
