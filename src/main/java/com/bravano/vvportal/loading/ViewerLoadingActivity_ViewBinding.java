/*
 * Binds the loading screen's views to the activity's fields by resource id and clears them again
 * on unbind. The constructor finds each id under the given root view; a missing view or one of the
 * wrong type throws an error that names the field. unbind sets to null every field the constructor
 * filled.
 */
package com.bravano.vvportal.loading;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.BookDownloadProgressBar;

public class ViewerLoadingActivity_ViewBinding implements Unbinder {
    private ViewerLoadingActivity target;

    public ViewerLoadingActivity_ViewBinding(ViewerLoadingActivity target, View source) {
        this.target = target;

        target.ivGIF = Utils.findRequiredViewAsType(source, R.id.iv_loading_gif, "field 'ivGIF'", ImageView.class);

        target.bookDownloadProgressBar = Utils.findRequiredViewAsType(source, R.id.bdpb_viewer_loading, "field 'bookDownloadProgressBar'", BookDownloadProgressBar.class);
        target.tv = Utils.findRequiredViewAsType(source, R.id.tv_viewer_loading_progress, "field 'tv'", TextView.class);

        target.groupBook = Utils.findRequiredView(source, R.id.ll_viewer_loading_book, "field 'groupBook'");
        target.groupCourse = Utils.findRequiredView(source, R.id.ll_viewer_loading_course, "field 'groupCourse'");
    }

    @Override
    public void unbind() {
        ViewerLoadingActivity target = this.target;
        // A second call throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivGIF = null;

        target.bookDownloadProgressBar = null;
        target.tv = null;

        target.groupBook = null;
        target.groupCourse = null;
    }
}
