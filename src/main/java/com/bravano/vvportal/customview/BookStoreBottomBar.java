/*
 * Builds a four-tab bottom bar (recommend, discover, bookshelf, personal) from a layout and
 * forwards each button click to one registered listener. The highlighted tab is tracked in
 * currentBtn. Each set method greys the previously highlighted tab, then gives the new one its
 * selected icon and blue text. Clicking does not change the highlight by itself, so the caller
 * picks the tab by calling a set method. initBtn is needed for the first highlight because
 * currentBtn starts at the recommend value.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

public class BookStoreBottomBar extends RelativeLayout implements View.OnClickListener {
    private View rlDis;
    public ImageView ivRec,ivDis,ivBS,ivPer;
    private TextView tvRec,tvDis,tvBS,tvPer;
    private View btnRec,btnDis,btnBS,btnPer;

    private static final int PAGE_BOOK_STORE_RECOMMEND = 0;
    private static final int PAGE_BOOK_STORE_DISCOVER = 1;
    private static final int PAGE_BOOK_STORE_BOOKSHELF = 2;
    private static final int PAGE_PERSONAL = 3;
    /**
     * One of the PAGE_ constants; it starts at 0, which equals PAGE_BOOK_STORE_RECOMMEND, even
     * before anything is highlighted.
     */
    public int currentBtn;

    private OnBottomBarClickListener mOnBottomBarClickListener;


    public BookStoreBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as root attaches the layout to the bar itself; the lookups must run
        // before setListeners, which uses the found buttons.
        View view = View.inflate(context, R.layout.layout_bottom_bar, this);
        getViews(view);
        setViews();
        setListeners();

    }

    private void setViews() {
        // Needs MyApplication.instance and its appInfo to exist when the bar is built; with
        // appType 5 the discover container is hidden, though its button still gets a listener.
        if(MyApplication.instance.appInfo.appType==5) rlDis.setVisibility(GONE);
        else rlDis.setVisibility(VISIBLE);
    }

    private void getViews(View view) {
        rlDis=view.findViewById(R.id.rl_bottom_bar_dis);

        ivRec=(ImageView)view.findViewById(R.id.iv_recommend);
        ivDis=(ImageView)view.findViewById(R.id.iv_discover);
        ivBS=(ImageView)view.findViewById(R.id.iv_bookshelf);
        ivPer=(ImageView)view.findViewById(R.id.iv_personal);

        tvRec=(TextView)view.findViewById(R.id.tv_recommend);
        tvDis=(TextView)view.findViewById(R.id.tv_discover);
        tvBS=(TextView)view.findViewById(R.id.tv_bookshelf);
        tvPer=(TextView)view.findViewById(R.id.tv_personal);

        btnRec=view.findViewById(R.id.btn_recommend);
        btnDis=view.findViewById(R.id.btn_discover);
        btnBS=view.findViewById(R.id.btn_bookshelf);
        btnPer=view.findViewById(R.id.btn_personal);
    }

    private void setListeners() {
        btnRec.setOnClickListener(this);
        btnDis.setOnClickListener(this);
        btnBS.setOnClickListener(this);
        btnPer.setOnClickListener(this);
    }


    /**
     * Passes the clicked button view on unchanged, so the listener tells tabs apart by view
     * identity.
     */
    @Override
    public void onClick(View v) {
        if (mOnBottomBarClickListener != null) {
            mOnBottomBarClickListener.onBottomBarClick(v);
        }
    }

    /**
     * Highlights recommend without greying any other tab. On a fresh bar setRecommend would return
     * early, because currentBtn already holds the recommend value.
     */
    public void initBtn(){
        ivRec.setImageResource(R.mipmap.ic_recommend_selected);
        tvRec.setTextColor(MyApplication.instance.getResources().getColor(R.color.blue));
        currentBtn=PAGE_BOOK_STORE_RECOMMEND;
    }

    /**
     * Each set method does nothing when its tab is already current. Otherwise it resets the old
     * tab first and only then updates currentBtn, since the reset reads currentBtn to know which
     * tab to grey.
     */
    public void setRecommend(){
        if (currentBtn == PAGE_BOOK_STORE_RECOMMEND) return;
        Resources resources = MyApplication.instance.getResources();
        changeCurrentBtnToDef(resources);
        ivRec.setImageResource(R.mipmap.ic_recommend_selected);
        tvRec.setTextColor(resources.getColor(R.color.blue));
        currentBtn=PAGE_BOOK_STORE_RECOMMEND;
    }

    public void setDiscover(){
        if (currentBtn == PAGE_BOOK_STORE_DISCOVER) return;
        Resources resources = MyApplication.instance.getResources();
        changeCurrentBtnToDef(resources);
        ivDis.setImageResource(R.mipmap.ic_discover_selected);
        tvDis.setTextColor(resources.getColor(R.color.blue));
        currentBtn=PAGE_BOOK_STORE_DISCOVER;
    }

    public void setBookshelf(){
        if (currentBtn == PAGE_BOOK_STORE_BOOKSHELF) return;
        Resources resources = MyApplication.instance.getResources();
        changeCurrentBtnToDef(resources);
        ivBS.setImageResource(R.mipmap.ic_bookshelf_selected);
        tvBS.setTextColor(resources.getColor(R.color.blue));
        currentBtn=PAGE_BOOK_STORE_BOOKSHELF;
    }

    public void setPersonal(){
        if (currentBtn == PAGE_PERSONAL) return;
        Resources resources = MyApplication.instance.getResources();
        changeCurrentBtnToDef(resources);
        ivPer.setImageResource(R.mipmap.ic_personal_selected);
        tvPer.setTextColor(resources.getColor(R.color.blue));
        currentBtn=PAGE_PERSONAL;
    }

    /**
     * Reapplies the selected look to the tab currentBtn names and leaves the others alone; a value
     * outside 0 to 3 changes nothing.
     */
    public void changeBtnToSelect(){
        Resources resources = MyApplication.instance.getResources();
        switch (currentBtn){
            case PAGE_BOOK_STORE_RECOMMEND:
                ivRec.setImageResource(R.mipmap.ic_recommend_selected);
                tvRec.setTextColor(resources.getColor(R.color.blue));
                break;
            case PAGE_BOOK_STORE_DISCOVER:
                ivDis.setImageResource(R.mipmap.ic_discover_selected);
                tvDis.setTextColor(resources.getColor(R.color.blue));
                break;
            case PAGE_BOOK_STORE_BOOKSHELF:
                ivBS.setImageResource(R.mipmap.ic_bookshelf_selected);
                tvBS.setTextColor(resources.getColor(R.color.blue));
                break;
            case PAGE_PERSONAL:
                ivPer.setImageResource(R.mipmap.ic_personal_selected);
                tvPer.setTextColor(resources.getColor(R.color.blue));
                break;
        }
    }
    /**
     * Restores the default icon and grey text of the tab currentBtn names, so it must run before
     * currentBtn is changed.
     */
    public void changeCurrentBtnToDef(Resources res){
        switch (currentBtn){
            case PAGE_BOOK_STORE_RECOMMEND:
                ivRec.setImageResource(R.mipmap.ic_recommend);
                tvRec.setTextColor(res.getColor(R.color.bottom_grey));
                break;
            case PAGE_BOOK_STORE_DISCOVER:
                ivDis.setImageResource(R.mipmap.ic_discover);
                tvDis.setTextColor(res.getColor(R.color.bottom_grey));
                break;
            case PAGE_BOOK_STORE_BOOKSHELF:
                ivBS.setImageResource(R.mipmap.ic_bookshelf);
                tvBS.setTextColor(res.getColor(R.color.bottom_grey));
                break;
            case PAGE_PERSONAL:
                ivPer.setImageResource(R.mipmap.ic_personal);
                tvPer.setTextColor(res.getColor(R.color.bottom_grey));
                break;
        }
    }

    /**
     * A null argument is ignored, so an existing listener cannot be cleared this way.
     */
    public void setOnBottomBarClickListener(OnBottomBarClickListener mOnBottomBarClickListener){
        if(mOnBottomBarClickListener != null){
            this.mOnBottomBarClickListener = mOnBottomBarClickListener;
        }
    }

    /**
     * Receives the clicked button view, one of the four tab buttons.
     */
    public interface OnBottomBarClickListener{
        void onBottomBarClick(View view);
    }
}
