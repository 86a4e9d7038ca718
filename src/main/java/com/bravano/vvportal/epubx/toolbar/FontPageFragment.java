/*
 * Shows the reader's font list in a RecyclerView and keeps each row's download and selection state
 * in step with EventBus events. The list comes from the EPubXState passed in the arguments and
 * read in onCreate. The adapter reads that same list on every bind, so handlers first change a
 * FontPageItem and then ask the adapter to redraw. Download requests from rows start a
 * FontDownloader, update events set state and progress, progress events rewrite only a row's text,
 * and switch events recompute selection. Bus registration lasts from onCreateView to
 * onDestroyView.
 */
package com.bravano.vvportal.epubx.toolbar;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.epubx.activity.state.EPubXState;
import com.bravano.vvportal.epubx.download.FontDownloader;
import com.bravano.vvportal.epubx.event.DownloadProgressEvent;
import com.bravano.vvportal.epubx.event.DownloadRequestEvent;
import com.bravano.vvportal.epubx.event.DownloadUpdateEvent;
import com.bravano.vvportal.epubx.event.FontSwitchEvent;
import com.bravano.vvportal.util.ClickUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FontPageFragment extends BaseFragment {
    @BindView(R.id.rv_font_page)
    public RecyclerView rv;
    private Unbinder unbinder;

    private FontPageAdapter adapter;
    private List<FontPageItem> fontItems;
    private EPubXState readerState;

    /**
     * Stores the state as a serializable argument under the same key that onCreate reads back.
     */
    public static FontPageFragment newInstance(EPubXState state) {
        Bundle args = new Bundle();
        FontPageFragment fragment = new FontPageFragment();
        args.putSerializable("KEY_EPUBX_STATE", state);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupRecyclerView() {
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FontPageAdapter(getActivity());
        rv.setAdapter(adapter);
    }

    /**
     * Linear search by fontId that returns the first matching position or -1; every caller checks
     * for -1 before indexing.
     */
    private int indexOfFont(int uid) {
        for (int i = 0; i < fontItems.size(); i++) {
            if (fontItems.get(i).fontId == uid) {
                return i;
            }
        }
        return -1;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_font_page, container, false);
        unbinder = ButterKnife.bind(this, fragView);
        setupRecyclerView();
        // readerState must already be set by onCreate. This is the same list object readerState holds,
        // so state written to its items here is seen through readerState too.
        fontItems = readerState.fontList;
        // Paired with the unregister in onDestroyView. EventBus throws if this object is registered twice.
        EventBus.getDefault().register(this);
        return fragView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null if the fragment was built without newInstance, and this line
        // would then throw.
        readerState = (EPubXState) getArguments().getSerializable("KEY_EPUBX_STATE");
    }

    @Override
    protected void onContextAttached(Context context) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadStartClick(DownloadRequestEvent event) {
        // Each request starts a new FontDownloader with the id, size and file name that the row
        // posted.
        new FontDownloader().download(event.fontId, event.fileSize, event.fileName);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadStopClick(DownloadRequestEvent event) {
        // not used
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadUpdateEvent(DownloadUpdateEvent event) {
        // -1 means the font is not in this list, and the event is then ignored.
        int index = indexOfFont(event.fontId);
        if (index != -1) {
            FontPageItem item = fontItems.get(index);
            item.state = event.state;
            item.progress = event.progress;

            // A progress of -1 marks a failed download: the stored progress is reset to 0 and a
            // short toast is shown, while the state from the event is still kept.
            if (event.progress == -1) {
                item.progress = 0;
                Toast.makeText(MyApplication.instance.getBaseContext(), R.string.sts_14022, Toast.LENGTH_SHORT).show();
            }

            // Redraws by rebinding, so the row picks up the new state; refreshItem does nothing
            // for a position that has no cached holder.
            adapter.refreshItem(index);
        }
    }

    @OnClick(R.id.btn_return_font_page)
    public void onReturnClick() {
        if (ClickUtils.isFastClick()) return;
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchFontEvent(FontSwitchEvent event) {
        // A row is selected only if its id equals the event's id and its state is 3, the
        // downloaded case in FontPageHolder. For example, switching to id 2 while id 2 is still
        // downloading leaves no row selected.
        for (FontPageItem item : fontItems) {
            item.selected = (item.fontId == event.getFontId())
                    && (item.state == 3);
        }
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDownloadProgressEvent(DownloadProgressEvent event) {
        int fontId = event.getFontId();
        int index = indexOfFont(fontId);
        if (index != -1) {
            // Narrows the progress to int and updates only the row's text, without touching the
            // stored item or rebinding.
            adapter.updateItemProgress(index, (int) event.getProgress());
        }
    }

    /**
     * Binds rows from the fragment's fontItems list and remembers the last holder bound at each
     * position, so progress and refresh calls can reach a visible row directly.
     */
    class FontPageAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        /**
         * Keyed by adapter position; an entry is replaced whenever another holder is bound at that
         * position and is never removed.
         */
        private SparseArray<FontPageHolder> holders = new SparseArray<>();

        public FontPageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public FontPageHolder createHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.holder_font_page, parent, false);
            return new FontPageHolder(view);
        }

        public void refreshItem(int index) {
            FontPageHolder holder = holders.get(index);
            if (holder != null) {
                notifyItemChanged(index);
            }
        }

        /**
         * Writes the progress straight into the cached holder's text; if no holder was bound at
         * that position, nothing happens.
         */
        public void updateItemProgress(int index, int progress) {
            FontPageHolder holder = holders.get(index);
            if (holder != null) {
                holder.updateProgress(progress);
            }
        }

        public void bindHolder(@NonNull FontPageHolder holder, int position) {
            FontPageItem item = fontItems.get(position);
            // Caches the holder before binding so that later progress events can find it.
            holders.put(position, holder);
            holder.bindItem(item);
        }

        @Override
        public int getItemCount() {
            return fontItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder((FontPageHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
