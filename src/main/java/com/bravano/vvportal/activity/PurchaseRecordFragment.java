/*
 * Shows the records of one purchase order as a list under a title bar. newInstance stores the
 * order as a serializable argument. onCreate reads it back and keeps the first record.
 * onCreateView then binds the views, and setupViews titles the bar with that record's name and
 * gives the order's records to PurchaseRecordAdapter. The host activity, cast when the context
 * attaches, pops this fragment when the title bar's back listener fires.
 */
package com.bravano.vvportal.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.entity.PurchaseOrder;
import com.bravano.vvportal.entity.PurchaseRecord;

public class PurchaseRecordFragment extends BaseFragment {
    @BindView(R.id.pft_purchase_record)
    PopupFragmentTitle pft;

    @BindView(R.id.rv_purchase_record)
    RecyclerView rv;

    private Unbinder unbinder;
    private BaseActivity2 host;

    private PurchaseOrder order;
    private PurchaseRecord firstRecord;

    public static PurchaseRecordFragment newInstance(PurchaseOrder order) {
        Bundle args = new Bundle();
        args.putSerializable("KEY_DATA", order);
        PurchaseRecordFragment fragment = new PurchaseRecordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupViews() {
        pft.setPTFLis(this::goBack);

        // The title is set under the same condition that set firstRecord in onCreate. The adapter
        // below reads order.records directly, so views can be built only for a non-null order.
        if (this.order != null && !this.order.records.isEmpty()) {
            pft.setTitle(firstRecord.name);
        }

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(host));
        PurchaseRecordAdapter adapter =
                new PurchaseRecordAdapter(R.layout.holder_purchase_record, order.records);
        rv.setAdapter(adapter);
    }

    /**
     * Returning true consumes every touch on the root view, so touches do not fall through to
     * whatever lies behind the fragment.
     */
    private static boolean handleTouch(View v, MotionEvent event) {
        return true;
    }

    private void goBack() {
        host.popFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase_record, container, false);
        // The unbinder is kept so onDestroyView can clear the bound views.
        unbinder = ButterKnife.bind(this, view);
        setupViews();
        view.setOnTouchListener((v, event) -> handleTouch(v, event));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps order and firstRecord across configuration changes.
        setRetainInstance(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            order = (PurchaseOrder) bundle.getSerializable("KEY_DATA");
            if (order != null && !this.order.records.isEmpty()) firstRecord = order.records.get(0);
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host must be a BaseActivity2, because goBack calls its popFragment.
        host = (BaseActivity2) getActivity();
    }

    @Override
    public void onDestroyView() {
        // Clears pft and rv before the view goes away.
        unbinder.unbind();
        super.onDestroyView();
    }
}
