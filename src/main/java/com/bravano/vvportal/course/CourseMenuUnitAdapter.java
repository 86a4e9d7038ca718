/*
 * Binds a flat list of course menu rows through BaseMultiItemQuickAdapter: view type 1 uses the
 * unit layout and type 2 uses the lesson layout. On every bind, the row's payModel is first
 * derived from the book's charge and bind types through ColumnUtils. The row's purchased and
 * unlocked flags are then recomputed, and only after that is the view styled, so the flags stored
 * on each item reflect its latest bind. Unit rows take purchase from their own locked flag, while
 * lesson rows compare their content index with the book's unlocked count. Padding and indent sizes
 * are converted from dp once in the constructor and reused for every row.
 */
package com.bravano.vvportal.course;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.multimedia.entity.CourseMenuItem;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.ArrayList;

/**
 * 课程结构适配器
 */

public class CourseMenuUnitAdapter extends BaseMultiItemQuickAdapter<CourseMenuItem, BaseViewHolder> {
    /**
     * Pixel sizes converted from 20, 10, 40 and 8 dp in the constructor; indentMargin is the inset
     * for level 2 rows, paddingHorizontal the inset for other levels.
     */
    private final int paddingHorizontal;
    private final int paddingVertical;
    private final int indentMargin;
    private final int paddingSmall;

    /**
     * Its chargeType, bindType and unlockedCount drive the pay and lock state of every row and are
     * read again on each bind, so it must be non-null whenever rows are bound.
     */
    private Book courseInfo;

    public CourseMenuUnitAdapter(ArrayList<CourseMenuItem> data, Book bookInfo) {
        super(data);

        courseInfo = bookInfo;

        // These type numbers must match what each item reports as its item type; bindItem treats 1
        // as a unit and any other type as a lesson.
        addItemType(1, R.layout.holder_course_menu_unit);
        addItemType(2, R.layout.holder_course_menu_unit_lesson);

        // applyDimension scales by display density, so 20 dp at density 3.0 gives 60 px; the int
        // cast drops any fraction.
        paddingHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, ScreenUtil.getDisplayMetrics());
        paddingVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ScreenUtil.getDisplayMetrics());
        indentMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, ScreenUtil.getDisplayMetrics());
        paddingSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, ScreenUtil.getDisplayMetrics());
    }

    @Override
    protected void convert(BaseViewHolder helper, final CourseMenuItem item) {
        bindItem(helper, item);
    }

    /**
     * setText is only reached when the view is shown, so callers can pass 0 as resId together with
     * show false; GONE also removes the button's space from the row.
     */
    private void setTextOrHide(TextView textView, int resId, boolean show) {
        if (show) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(resId);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Lessons count as purchased only under pay model 1 or 2, with content present and a content
     * index at or below the book's unlockedCount. For example, with unlockedCount 3, index 3 is
     * purchased and index 4 is not. Pay model 0 leaves purchased false, yet the rule below still
     * unlocks it.
     */
    private void updateLessonState(CourseMenuItem item) {
        if ((item.payModel == 2 || item.payModel == 1) && item.content != null && item.content.index <= courseInfo.unlockedCount) {
            item.purchased = true;
        } else {
            item.purchased = false;
        }

        // 付费模式为 0 或已购买时可用
        if (item.payModel != 0 && !item.purchased) {
            item.unlocked = false;
        } else {
            item.unlocked = true;
        }
    }

    /**
     * A row without content is left untouched, keeping whatever the recycled holder last showed;
     * otherwise indent, title, lock styling, then icon and button by content category are set in
     * that order.
     */
    private void bindLessonView(BaseViewHolder helper, CourseMenuItem item) {
        if (item.content != null) {
            View lessonRootView = helper.getView(R.id.root_course_menu_unit_lesson);
            TextView textView = helper.getView(R.id.tv_course_menu_unit_lesson_title);
            TextView buttonView = helper.getView(R.id.btn_course_menu_unit_lesson);

            // Only level 2 lessons get the deeper left indent; every other level uses the regular
            // horizontal padding.
            if (item.level == 2) {
                lessonRootView.setPadding(indentMargin, paddingVertical, paddingHorizontal, paddingVertical);
            } else {
                lessonRootView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            }

            // useItemTitle chooses between the menu item's own title and the content's name.
            TextViewUtils.setText(textView, item.content.useItemTitle() ?
                    item.title :
                    item.content.name
            );

            // Both branches set the text styles and button background because holders are recycled
            // and may still carry the other lock state from an earlier row.
            if (item.unlocked) {
                textView.setTextAppearance(MyApplication.instance, R.style.tv_course_menu_unit_lesson);
                buttonView.setTextAppearance(MyApplication.instance, R.style.tv_course_menu_unit_lesson_btn);
                buttonView.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_tv_course_menu_btn));
            } else {
                textView.setTextAppearance(MyApplication.instance, R.style.tv_course_menu_unit_lesson_lock);
                buttonView.setTextAppearance(MyApplication.instance, R.style.tv_course_menu_unit_lesson_btn_lock);
                buttonView.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_tv_course_menu_btn_lock));
            }

            // The icon is made visible up front so a holder hidden by the default branch in an
            // earlier bind shows its icon again.
            helper.setVisible(R.id.iv_course_menu_unit_lesson, true);
            switch (item.content.category) {
                case 4: {
                    helper.setImageResource(R.id.iv_course_menu_unit_lesson, item.unlocked ? R.mipmap.ic_course_menu_unit_pdf : R.mipmap.ic_course_menu_unit_pdf_lock);
                    // The button appears only for purchased lessons, so a lesson unlocked through
                    // pay model 0 shows no button.
                    setTextOrHide(buttonView, R.string.s0067, item.purchased);
                }
                break;

                case 2:
                case 3: {
                    if (item.content.category == 2) {
                        helper.setImageResource(R.id.iv_course_menu_unit_lesson, item.unlocked ? R.mipmap.ic_course_menu_unit_audio : R.mipmap.ic_course_menu_unit_audio_lock);
                    } else {
                        helper.setImageResource(R.id.iv_course_menu_unit_lesson, item.unlocked ? R.mipmap.ic_course_menu_unit_video : R.mipmap.ic_course_menu_unit_video_lock);
                    }
                    setTextOrHide(buttonView, R.string.s0067, item.purchased);
                }
                break;

                // This category never shows the button; only the icon reflects the lock state.
                case 12: {
                    if (item.unlocked) {
                        helper.setImageResource(R.id.iv_course_menu_unit_lesson, R.mipmap.ic_course_menu_lesson_test);
                    } else {
                        helper.setImageResource(R.id.iv_course_menu_unit_lesson, R.mipmap.ic_course_menu_lesson_test_lock);
                    }
                    setTextOrHide(buttonView, 0, false);
                }
                break;
                case 16:
                case 17:
                case 9999: {
                    // For these categories the submitted state picks the button text: submitted
                    // items get s0080, others get the test icon matching their lock state and
                    // s0081, and in both cases the button shows whatever the purchase state.
                    helper.setGone(R.id.iv_course_menu_unit_lesson, true);
                    if (item.content.isSubmitted()) {
                        setTextOrHide(buttonView, R.string.s0080, true);
                        helper.setGone(R.id.iv_course_menu_unit_lesson, false);
                    } else {
                        if (item.content.isExam()) {
                            if (item.unlocked) {
                                helper.setImageResource(R.id.iv_course_menu_unit_lesson, R.mipmap.ic_course_menu_lesson_test);
                            } else {
                                helper.setImageResource(R.id.iv_course_menu_unit_lesson, R.mipmap.ic_course_menu_lesson_test_lock);
                            }
                        } else {
                            if (item.unlocked) {
                                helper.setImageResource(R.id.iv_course_menu_unit_lesson, R.mipmap.ic_course_menu_lesson_test);
                            } else {
                                helper.setImageResource(R.id.iv_course_menu_unit_lesson, R.mipmap.ic_course_menu_lesson_test_lock);
                            }
                        }
                        setTextOrHide(buttonView, R.string.s0081, true);
                    }
                }
                break;

                default:
                    // Categories not listed above hide both the icon and the button.
                    helper.setVisible(R.id.iv_course_menu_unit_lesson, false);
                    setTextOrHide(buttonView, 0, false);
                    break;
            }
        }
    }

    /**
     * For units, purchase under pay model 1 or 2 is simply the inverse of the item's locked flag;
     * pay model 0 again means not purchased but still unlocked.
     */
    private void updateUnitState(CourseMenuItem item) {
        if (item.payModel == 2 || item.payModel == 1) {
            item.purchased = !item.locked;
        } else {
            item.purchased = false;
        }

        // 付费模式为 0 或已购买时可用
        if (item.payModel != 0 && !item.purchased) {
            item.unlocked = false;
        } else {
            item.unlocked = true;
        }
    }

    /**
     * Draws a unit header: title, bottom and top dividers, level-based padding, divider margins
     * and text style, and the expand arrow for top-level rows.
     */
    private void bindUnitView(BaseViewHolder helper, CourseMenuItem item) {

        TextView titleView = helper.getView(R.id.tv_course_menu_unit_title);
        ImageView buttonView = helper.getView(R.id.btn_course_menu_unit);
        View contentView = helper.getView(R.id.group_content_course_menu);
        View divideView = helper.getView(R.id.bl_course_menu_unit);
        View topDivideView = helper.getView(R.id.bl_course_menu_unit_top);

        TextViewUtils.setText(titleView, item.title);

        // The bottom divider shows only under an expanded unit that is not the last adapter row;
        // with 10 rows, position 9 never gets it, and INVISIBLE keeps its space so row height
        // stays the same.
        int position = helper.getAdapterPosition();
        if (position != (getItemCount() - 1) && item.expanded) {
            // 末尾不显示分割线
            divideView.setVisibility(View.VISIBLE);
        } else {
            divideView.setVisibility(View.INVISIBLE);
        }
        // 顶部不显示分割线
        if (item.level == 0 && position != 0) {
            topDivideView.setVisibility(View.VISIBLE);
        } else {
            topDivideView.setVisibility(View.INVISIBLE);
        }

        // Each level sets padding and divider margins explicitly, because a recycled view may hold
        // another level's values. Level 0 dividers span the full width, level 1 dividers are inset
        // by paddingHorizontal, and level 2 dividers by indentMargin with tighter vertical
        // padding. A level outside 0 to 2 keeps whatever the recycled view had.
        if (item.level == 0) {
            contentView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            ((ViewGroup.MarginLayoutParams) divideView.getLayoutParams()).leftMargin = 0;
            ((ViewGroup.MarginLayoutParams) divideView.getLayoutParams()).rightMargin = 0;
            if (item.unlocked) {
                titleView.setTextAppearance(MyApplication.instance, R.style.tv_course_menu_unit_l0);
            } else {
                titleView.setTextAppearance(MyApplication.instance, R.style.tv_course_menu_unit_l0_lock);
            }
        } else if (item.level == 1) {
            contentView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            ((ViewGroup.MarginLayoutParams) divideView.getLayoutParams()).leftMargin = paddingHorizontal;
            ((ViewGroup.MarginLayoutParams) divideView.getLayoutParams()).rightMargin = paddingHorizontal;
            if (item.unlocked) {
                titleView.setTextAppearance(MyApplication.instance, R.style.tv_course_menu_unit_l1);
            } else {
                titleView.setTextAppearance(MyApplication.instance, R.style.tv_course_menu_unit_l1_lock);
            }
        } else if (item.level == 2) {
            ((ViewGroup.MarginLayoutParams) divideView.getLayoutParams()).leftMargin = indentMargin;
            ((ViewGroup.MarginLayoutParams) divideView.getLayoutParams()).rightMargin = indentMargin;
            contentView.setPadding(indentMargin, paddingSmall, indentMargin, paddingSmall);
            if (item.unlocked) {
                titleView.setTextAppearance(MyApplication.instance, R.style.tv_course_menu_unit_l2);
            } else {
                titleView.setTextAppearance(MyApplication.instance, R.style.tv_course_menu_unit_l2_lock);
            }
        }

        // Only top-level units show the expand button, and its icon follows the item's expanded
        // flag.
        if (item.level == 0) {
            buttonView.setVisibility(View.VISIBLE);
            buttonView.setImageResource(item.expanded ? R.mipmap.ic_course_menu_expand : R.mipmap.ic_course_menu_collapse);
        } else {
            buttonView.setVisibility(View.GONE);
        }
    }

    //region 绑定单个item
    protected void bindItem(BaseViewHolder helper, CourseMenuItem item) {
        // The view type, not the item, decides unit versus lesson handling, and payModel must be
        // set before either state method reads it; because it is recomputed from the book here, a
        // change to chargeType or bindType shows on the next rebind.
        int itemType = helper.getItemViewType();

        item.payModel = ColumnUtils.getPayModel(courseInfo.chargeType, courseInfo.bindType);
        if (itemType == 1) {
            updateUnitState(item);
            bindUnitView(helper, item);
        } else {
            updateLessonState(item);
            bindLessonView(helper, item);
        }
    }
    //endregion
}
