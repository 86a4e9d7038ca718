/*
 * Search-only row of a channel page. bind sets the row background and takes the first component of
 * the request; tapping the search button posts a SearchClickEvent carrying that component.
 */
package com.bravano.vvportal.microlib.page;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.microlib.event.SearchClickEvent;
import com.bravano.vvportal.microlib.model.MicroLibComponent;

import org.greenrobot.eventbus.EventBus;

public class ChannelSearchSearchHolder extends RecyclerView.ViewHolder {

    /**
     * Kept so bind can recolor the whole row on each call.
     */
    private final View rootView;

    private MicroLibComponent component;

    public ChannelSearchSearchHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        ButterKnife.bind(this, rootView);
    }

    public void bind(CateRequest item, int backgroundColor) {
        rootView.setBackgroundColor(backgroundColor);

        // With no components, component keeps its previous value, or stays null on a holder never
        // bound with any, and that value is what a later tap posts.
        if (item.components != null && !item.components.isEmpty()) {
            component = item.components.get(0);
        }
    }

    @OnClick(R.id.btn_micro_lib_search_search)
    public void onSearchClick() {
        EventBus.getDefault().post(new SearchClickEvent(component));
    }
}
