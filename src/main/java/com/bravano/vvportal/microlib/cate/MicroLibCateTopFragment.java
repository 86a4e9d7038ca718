/*
 * Shows a full-screen list of top-level categories, using arguments that carry the list and the
 * selected index. onCreate unpacks them, and onCreateView binds the views and builds the adapter
 * with the activity's theme colour. A row tap posts a CateTopSelectEvent on the default EventBus
 * rather than calling the host directly. The return button goes back through the activity's back
 * handling.
 */
package com.bravano.vvportal.microlib.cate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.cate.event.CateTopSelectEvent;
import com.bravano.vvportal.microlib.model.MicroLibCate;
import com.bravano.vvportal.util.ClickUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MicroLibCateTopFragment extends BaseFragment {

    private Unbinder unbinder;
    private MicroLibActivity activity;

    @BindView(R.id.rv_cate_top)
    RecyclerView rv;
    @BindView(R.id.group_micro_lib_cate_top_title)
    View titleView;

    private List<MicroLibCate> cateList;
    private int selectedIndex;

    /**
     * The list must be an ArrayList because the Bundle stores it as Serializable; the index marks
     * which row is drawn highlighted.
     */
    public static MicroLibCateTopFragment newInstance(ArrayList<MicroLibCate> list, int index) {
        Bundle args = new Bundle();
        args.putSerializable("KEY_DATA", list);
        args.putInt("KEY_INDEX", index);
        MicroLibCateTopFragment fragment = new MicroLibCateTopFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host must be a MicroLibActivity; any other activity makes this cast throw.
        activity = (MicroLibActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_micro_lib_cate_top_level, container, false);
        unbinder = ButterKnife.bind(this, view);
        // consume touches so they do not reach the views underneath
        view.setOnTouchListener((v, event) -> true);
        initView();
        return view;
    }

    private void initView() {
        // Uses the activity captured in onContextAttached for the theme colour, both for the title
        // background and as the highlight colour passed to the adapter.
        titleView.setBackgroundColor(activity.themeColor);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        MicroLibCateTopAdapter adapter = new MicroLibCateTopAdapter(cateList, selectedIndex, activity.themeColor);
        rv.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            onItemClick(adapter1, view, position);
        });
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Taps inside ClickUtils' fast-click window are dropped, so one selection does not post
        // several events.
        if (ClickUtils.isFastClick())
            return;

        MicroLibCate item = cateList.get(position);
        EventBus.getDefault().post(new CateTopSelectEvent(item, position));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cateList = (List<MicroLibCate>) getArguments().getSerializable("KEY_DATA");
        selectedIndex = getArguments().getInt("KEY_INDEX");
        // Keeps this instance, with its unpacked list and index, across configuration changes
        // instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @OnClick(R.id.btn_return_micro_lib_cate_top)
    public void onReturnClick() {
        activity.onBackPressed();
    }
}
