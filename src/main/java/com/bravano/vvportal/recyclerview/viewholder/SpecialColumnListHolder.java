/*
 * Shows one course of a special column as a title above a short nested list of its lessons. bind
 * sets the split height, writes the title with the course's update time appended, and shows the
 * more button when the course asks for it. It then hides the list and starts loadLessons through a
 * chain whose result goes to showLessons, which fills CourseListAdapter and reveals the list. The
 * kept series and course are what the more button posts in a SpecialColumnClickEvent.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.event.SpecialColumnClickEvent;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.CollectionUtil;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SpecialColumnListHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.inside_split_special_column)
    View splitView;

    @BindView(R.id.tv_special_list_more)
    View btnMoreLesson;

    @BindView(R.id.tv_special_list_title)
    TextView tvTitle;

    /**
     * Grey used for the appended update text; the binding class resolves it from resources.
     */
    @BindColor(R.color.c_8a8a8a)
    int updColor;

    @BindView(R.id.rv_special_list)
    RecyclerView rv;

    /**
     * Created once per holder and reused for every course bound to it; only its data changes.
     */
    private final CourseListAdapter adapter;

    private Book course;
    private CateRequest series;

    public SpecialColumnListHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(MyApplication.instance));
        adapter = new CourseListAdapter(MyApplication.instance);
        rv.setAdapter(adapter);
    }

    @SuppressLint("CheckResult")
    public void bind(int position, CateRequest series, Book course) {
        this.series = series;
        this.course = course;

        splitView.getLayoutParams().height = series.splitHeight;

        if (CollectionUtil.isNotEmpty(course.lessons)) {
            Lesson first = course.lessons.get(0);
            String sdf = ColumnUtils.formatColumnText(MyApplication.instance, course.updateTime);
            if (!TextUtils.isEmpty(sdf)) {
                // The update text is appended to the title in a smaller, grey, normal style
                AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, ScreenUtil.getDisplayMetrics()));
                ForegroundColorSpan colourSpan = new ForegroundColorSpan(updColor);
                StyleSpan styleSpan = new StyleSpan(Typeface.NORMAL);
                String upd = "    " + sdf;
                String display = course.name + upd;
                SpannableString ss = new SpannableString(display);
                // Example: name "Intro" (5 characters) and update text "X" give "Intro    X". Each
                // of the three spans covers index 5 to 10, that is, the four spaces and "X". The
                // 10sp size is converted to pixels for the current display metrics, and the cast
                // drops any fraction.
                int updIndex = course.name.length();
                ss.setSpan(sizeSpan, updIndex, display.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(colourSpan, updIndex, display.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(styleSpan, updIndex, display.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                tvTitle.setText(ss);
            } else {
                TextViewUtils.setText(tvTitle, course.name);
            }
        } else {
            TextViewUtils.setText(tvTitle, course.name);
        }

        // Only the value 1 shows the button; any other value removes it from the layout with GONE.
        btnMoreLesson.setVisibility(course.showMoreLesson == 1 ? View.VISIBLE : View.GONE);

        // The list is hidden first so that a recycled holder does not show the previous course's
        // lessons while the new ones load; only showLessons makes it visible again.
        rv.setVisibility(View.INVISIBLE);
        // loadLessons runs with the emitter that this chain supplies; each list it emits goes to
        // showLessons, and the second callback is ErrorLogger::logError.
        a.a.p.a((a.a.s<List<Lesson>>)
                emitter -> loadLessons(course, emitter))
                .b(a.a.g.a_2.a())
                .a(a.a.a.b.a_2.a())
                .a(lessons -> showLessons(course, lessons)
                        , ErrorLogger::logError);

    }

    // Emits the first showLessonCount lessons; emits nothing if there are fewer lessons
    private static void loadLessons(Book course, a.a.q<List<Lesson>> emitter) {
        // Example: showLessonCount 3 with 5 lessons emits the first 3, and showLessonCount 0 emits
        // an empty list that is then shown empty. When nothing is emitted, showLessons never runs
        // and the nested list stays invisible.
        List<Lesson> list = new ArrayList<>();
        if (course.showLessonCount <= course.lessons.size()) {
            for (int i = 0; i < course.showLessonCount; i++) list.add(course.lessons.get(i));
            emitter.a(list);
        }
    }

    private void showLessons(Book course, List<Lesson> lessons) {
        // This reference check drops a result that arrives after the holder was rebound to another
        // course, so a late load cannot overwrite the newer course's list.
        if (this.course != course) return;
        adapter.setData(course, lessons);
        rv.setVisibility(View.VISIBLE);
    }



    @OnClick({R.id.tv_special_list_more})
    public void ontClickMore() {
        // Returns before posting when ClickUtils.isFastClick reports a too-quick repeat tap.
        if (ClickUtils.isFastClick()) return;
        org.greenrobot.eventbus.EventBus.getDefault().post(new SpecialColumnClickEvent(series, course));
    }

}
