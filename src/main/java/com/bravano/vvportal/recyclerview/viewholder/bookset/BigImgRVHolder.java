/*
 * Shows one book cell with cover, name and prices, an action button, and outside list mode the
 * author and intro, and turns taps into requests to view details, read, log in or buy. The
 * constructor halves the horizontal spacing into marginH, sizes the cover and picks click targets:
 * in store mode the whole cell is clickable and the action button is hidden, otherwise the cover
 * and the button are. bindModel stores the book and the freeType returned by UITool.setBtnAction.
 * onClick and actionClick read both later, so a tap acts on the most recently bound book.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

public class BigImgRVHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final Activity mActivity;

    private View itemView;

    private NetworkImageView ivCover;
    private TextView tvName;
    private TextView tvCurPrice;
    private TextView tvOriPrice;
    private TextView tvAuthor;
    private TextView tvIntro;
    private ImageView btnAction;

    private final boolean isList;
    private final boolean isBig;
    private final boolean screenIsLand;
    private boolean isSinglePackage;
    private final boolean isStore;

    /**
     * spanCount and channelLineCount are combined with pos in bindModel to place this cell's
     * margins.
     */
    private int spanCount;
    private int channelLineCount;
    private int marginH;
    private final int marginB;

    private final float ivW;
    private final float ivH;

    /**
     * Result of UITool.setBtnAction for the bound book: 1 sends taps to login, 2 to purchase, and
     * other values give the action button no effect.
     */
    private int freeType;

    final private BookSetChannelClickListener channelClickListener;

    /**
     * Replaced on every bind; the click handlers read it, so they always target the book currently
     * shown.
     */
    private Book book;

    public BigImgRVHolder(View itemView, Activity _activity, boolean isBig, boolean isList, boolean isSinglePackage, boolean isStore, boolean isLand, int channelLineCount, int spanCount, float marginHV, float marginBottom, float ivH, float ivW, BookSetChannelClickListener _channelClickListener) {
        super(itemView);

        mActivity = _activity;
        this.itemView = itemView;

        this.isList = isList;
        this.isBig = isBig;
        screenIsLand = isLand;
        this.isSinglePackage = isSinglePackage;
        this.isStore = isStore;
        this.spanCount = spanCount;

        this.channelLineCount = channelLineCount;

        // The spacing is halved and truncated to whole pixels, e.g. 25f gives 12.
        this.marginH = (int) (marginHV / 2.0f);
        this.marginB = (int) marginBottom;

        this.ivW = ivW;
        this.ivH = ivH;

        channelClickListener = _channelClickListener;

        getViews(itemView);

        setViews();
    }

    private void getViews(View itemView) {
        ivCover = itemView.findViewById(R.id.iv_big_img);
        tvName = itemView.findViewById(R.id.tv_big_img_name);
        tvCurPrice = itemView.findViewById(R.id.tv_big_img_cur_price);
        tvOriPrice = itemView.findViewById(R.id.tv_big_img_ori_price);
        btnAction = itemView.findViewById(R.id.btn_big_img_action);

        // tvAuthor and tvIntro are looked up only outside list mode and stay null otherwise, which
        // is why bindModel checks the same flag before using them.
        if(!isList) {
            tvAuthor = itemView.findViewById(R.id.tv_big_img_author);
            tvIntro = itemView.findViewById(R.id.tv_big_img_intro);
        }
    }

    private void setViews() {

        ViewGroup.LayoutParams lp = ivCover.getLayoutParams();
        lp.width = (int) ivW;
        lp.height = (int) ivH;
        ivCover.setLayoutParams(lp);

        // Makes the original price draw struck through and anti-aliased; setFlags replaces the
        // paint's other flags rather than adding to them.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);

        // Store cells register the whole item view as one tap target, which onClick handles in its
        // root_big_img case; other cells register the cover and the button separately.
        if(isStore) {
            btnAction.setVisibility(View.INVISIBLE);
            itemView.setOnClickListener(this);
        } else {
            btnAction.setVisibility(View.VISIBLE);
            ivCover.setOnClickListener(this);
            btnAction.setOnClickListener(this);
        }

        // Only for big, non-list cells on a pad is the action button moved to the right of the
        // original price, with margins taken from dimension resources.
        if(!isList) {
            if(isBig) {
                if(MyApplication.instance.isPad) {
                    RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) btnAction.getLayoutParams();
                    lp1.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp1.addRule(RelativeLayout.RIGHT_OF, R.id.tv_big_img_ori_price);
                    Resources resources = mActivity.getResources();
                    lp1.setMargins((int)resources.getDimension(R.dimen.btn_big_img_margin_l), (int)resources.getDimension(R.dimen.btn_big_img_margin),0, 0);
                    btnAction.setLayoutParams(lp1);
                }
            }
        }
    }

    /**
     * pos is the cell's index within the channel and only feeds the margin calculation. freeType
     * must be refreshed here because the click handlers decide from it.
     */
    public void bindModel(int pos, Book book) {
        this.book = book;

        //margin
        UITool.setMargin(pos,itemView, spanCount, channelLineCount, marginH, marginB);

        //cover
        String coverUrl = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier,book.identifier, book.cover, 3);
        ImageTool.setImageUrl(ivCover, coverUrl, true);

        //name
        TextTool.setText(tvName, book.name);

        //price
        UITool.setListPrice(book, MyApplication.instance.getResources(), tvCurPrice, tvOriPrice);

        //btn action
        freeType = UITool.setBtnAction(isSinglePackage, book, btnAction, isStore);

        // Same guard as in getViews, because the author and intro views exist only outside list
        // mode.
        if(!isList) {
            //author
            TextTool.setText(tvAuthor, book.author);

            //intro
            TextTool.setText(tvIntro, book.intro);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id; only the views registered in setViews reach this
        // method.
        switch (v.getId()) {

            case R.id.root_big_img:
                channelClickListener.onClickBookDetail(book);
                break;

            case R.id.iv_big_img:
                // Only a book with trialPage 0 is gated: freeType 2 starts a purchase, 1 asks for
                // login, and each break skips opening. Any other case opens the viewer, e.g.
                // trialPage 5 with freeType 2 still opens the book.
                if(book.trialPage == 0) {
                    if (freeType == 2) {
                        buyClick();
                        break;
                    }
                    if(freeType == 1){
                        channelClickListener.onClickToLogin();
                        break;
                    }
                }
                BookViewerWorker.getInstance().openBookLoadingAct(mActivity, book.id, false, book.companyId, book.companyIdentifier, book.identifier, book.type);

                break;
            case R.id.btn_big_img_action:
                actionClick();
                break;
            default:
                break;
        }
    }

    /**
     * A button tap never opens the book; depending on freeType it requests login, requests
     * purchase or does nothing.
     */
    private void actionClick() {
        switch (freeType) {
            case 1:
                //回调到activity layer判断登录
                channelClickListener.onClickToLogin();
                break;
            case 2:
                //回调到activity判断登录后再购买
                buyClick();
                break;
            default:
                break;
        }

    }

    private void buyClick() {
        // Passes 1 in the slot where the package holder passes 2, along with the book's own ids,
        // name and cover.
        channelClickListener.onClickToPay(book.id, 1, book.type, book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover);
    }
}
