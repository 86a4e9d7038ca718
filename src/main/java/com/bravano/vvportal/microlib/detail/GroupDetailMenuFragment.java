/*
 * Shows a group's items in a list built with MicroLibSearchAdapter under the tag "TAG_GROUP".
 * While attached, the fragment registers itself with MicroLibActivity through setGroupDetailMenu
 * and clears that link in onDetach. MicroLibGroupDetailFragment uses this link to reach the list's
 * adapter and append further pages. The host activity must also implement MenuCallback.
 */
package com.bravano.vvportal.microlib.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.model.MicroLibGroup;
import com.bravano.vvportal.microlib.search.MicroLibSearchAdapter;

public class GroupDetailMenuFragment extends BaseFragment {
    private Unbinder unbinder;

    @BindView(R.id.rv_group_detail_menu)
    RecyclerView rv;

    private MicroLibGroup group;
    private MicroLibActivity activity;
    private MicroLibSearchAdapter searchAdapter;
    private MenuCallback callback;

    public interface MenuCallback {
        /**
         * Asked once, when the list is built; a later change does not reach an existing adapter.
         */
        boolean isMenuEnabled();
    }

    public static GroupDetailMenuFragment newInstance(MicroLibGroup group) {
        Bundle args = new Bundle();
        args.putSerializable("KEY_ITEM", group);
        GroupDetailMenuFragment fragment = new GroupDetailMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (MicroLibActivity) getActivity();
        activity.setGroupDetailMenu(this);
        // Throws ClassCastException if the activity does not implement MenuCallback.
        callback = (MenuCallback) getActivity();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_detail_menu, container, false);
        unbinder = ButterKnife.bind(this, view);
        initList();
        // consume touches so they do not reach the views underneath
        view.setOnTouchListener((v, event) -> true);
        return view;
    }

    private void initList() {
        // With no group the adapter is never created and getSearchAdapter returns null, which
        // callers must check.
        if (group == null)
            return;

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The "TAG_GROUP" tag matches the tag that MicroLibGroupDetailFragment requires on a
        // SearchMoreEvent before it loads another page; book info from the activity is handed over
        // before the adapter is attached.
        searchAdapter = new MicroLibSearchAdapter(getActivity(), group.items, false, false, callback.isMenuEnabled(), "TAG_GROUP");
        searchAdapter.setBookInfo(activity.bookId, activity.bookIdf);
        rv.setAdapter(searchAdapter);
    }

    public MicroLibSearchAdapter getSearchAdapter() {
        return searchAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group = (MicroLibGroup) getArguments().getSerializable("KEY_ITEM");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        // Clears the activity's reference before dropping its own, so the group detail fragment
        // finds null instead of a detached menu.
        activity.setGroupDetailMenu((GroupDetailMenuFragment) null);
        activity = null;
        callback = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }
}
