/*
 * A retained fragment that reads a Book from the "KEY_DATA" argument, inflates
 * fragment_goods_pay_info and binds its RecyclerView through ButterKnife. Its root swallows every
 * touch so views underneath stay inert while it is shown.
 */
package com.bravano.vvportal.goods;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.entity.Book;

public class GoodsPayInfoFragment extends BaseFragment {

    @BindView(R.id.rv_goods_pay_info)
    RecyclerView rvList;

    private Unbinder unbinder;

    private BaseActivity2 activity;

    private Book goods;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            // goods stays null when the fragment is created without arguments.
            goods = (Book) args.getSerializable("KEY_DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_goods_pay_info, container, false);
        unbinder = ButterKnife.bind(this, v);

        // Consume touches so they do not reach views underneath
        v.setOnTouchListener((view1, motionEvent) -> true);

        setupView();

        return v;
    }

    @Override
    protected void onContextAttached(Context context) {
        // Casting getActivity() means the host must be a BaseActivity2.
        activity = (BaseActivity2) getActivity();
    }

    @Override
    public void onDestroyView() {
        // Unbinding before the super call drops rvList while the view is being torn down.
        unbinder.unbind();
        super.onDestroyView();
    }

    private void setupView() {

    }
}
