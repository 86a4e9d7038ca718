/*
 * Row shown when a search finds nothing. bindQuery puts the query into the format string resource
 * and colors the query's characters, finding their offset by formatting once with a single marker
 * character and searching for it. An empty format or query leaves the row blank.
 */
package com.bravano.vvportal.search.view;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindColor;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;

public class ViewerSearchHolderEmpty extends RecyclerView.ViewHolder {

    @BindView(R.id.tv_viewer_search_empty_result)
    public TextView tv;

    @BindString(R.string.sts_20012)
    public String emptyFormat;

    @BindColor(R.color.search_list_highlight)
    public int highlightColor;

    public ViewerSearchHolderEmpty(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bindQuery(String query) {
        // Both must be non-empty; otherwise the text is cleared, so a recycled row never keeps an
        // earlier message.
        if (!TextUtils.isEmpty(emptyFormat) && !TextUtils.isEmpty(query)) {
            String text = String.format(emptyFormat, query);

            //highlight the query, which starts where the placeholder lands in the formatted text
            int start = String.format(emptyFormat, "\uFFFF").indexOf('\uFFFF');
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(text);
            // The span covers the query from that offset; with no placeholder nothing is highlighted.
            if (start >= 0) {
                // For example, if the marker lands at offset 4 and the query is "cat", characters
                // 4 to 7 get the highlight color; exclusive bounds keep the span from growing if
                // text is inserted at either end.
                spannableBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tv.setText(spannableBuilder);
        } else {
            tv.setText("");
        }
    }
}
