/*
 * Adapts a list of Channel objects to RecyclerView rows, creating one holder class per view type.
 * Each holder gets sizes precomputed from dimension resources and from span counts that depend on
 * pad versus phone and on orientation. The constructor fixes span counts first, then reads the
 * book-set sizes and the big-cover and package sizes through UITool; the normal and small banner
 * sizes are filled only by initNormalSmallBannerSize. View types are not assigned in this class,
 * and any type without a case in onCreateViewHolder becomes the placeholder holder. Big-banner
 * holders are tracked while attached so their galleries can be started, stopped and released
 * together, and an empty list still shows one placeholder row.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNoneHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigBannerHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigImgHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageContentHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSliderHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.NormalBannerHolder;
import com.bravano.vvportal.tools.UITool;

import java.util.ArrayList;

public abstract class PriRecBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * -1 has no case in onCreateViewHolder, so it reaches the default placeholder holder; so does
     * any other unlisted value, including TYPE_BOOK_PACKAGE (10).
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_BANNER_LARGE = 1;
    public static final int TYPE_BANNER_NORMAL = 2;
    public static final int TYPE_BANNER_SMALL = 3;
    public static final int TYPE_BANNER_SLIDER = 4;
    public static final int TYPE_BIG_COVER = 5;
    public static final int TYPE_BIG_IMG = 6;
    public static final int TYPE_SMALL_IMG = 7;
    public static final int TYPE_BIG_LIST = 8;
    public static final int TYPE_SMALL_LIST = 9;
    public static final int TYPE_BOOK_PACKAGE = 10;

    /**
     * These two values sit outside the 1 to 10 range and each has its own case in
     * onCreateViewHolder.
     */
    public static final int TYPE_BOOK_PACKAGE_CONTENT = 1001;
    public static final int TYPE_BOOK_PACKAGE_COVER = 1002;

    //attached big banner holders
    protected final ArrayList<BigBannerHolder> bannerList;//banner

    /**
     * Used only by setBookSetAndStoreRVPadding to reset or change the list padding.
     */
    protected final PullRefreshRecyclerView ptr;

    /**
     * Both channel listeners go to most holders built in onCreateViewHolder; BannerSliderHolder
     * gets the recommend listeners instead.
     */
    protected final BookSetChannelPageChangeListener channelPageSelectedListener;
    protected final BookSetChannelClickListener channelClickListener;
    //recommend list more click, Child item click listener
    protected OnOpenMoreListener mOnOpenMoreListener;
    /**
     * Read when a BannerSliderHolder is created, so setRecommendListener must run before those
     * holders exist; later changes do not reach holders already built.
     */
    protected OnBookItemClickListener mOnBookItemClickListener;
    //Click listener of the book package cover
    protected BookPackageCoverHolder.PackageCoverClickListener packageCoverClickListener;
    //save channel list inflated
    protected ArrayList<Channel> channelList;
    protected LayoutInflater layoutInflater;
    protected final Activity mActivity;
    /**
     * Keyed by adapter position in onBindViewHolder; SparseIntArray.get returns 0 for a position
     * never stored, so such a row binds with page 0.
     */
    protected final SparseIntArray pagePositionArray;
    protected final boolean screenIsLand;
    /**
     * True when either isSingleBook or isPackageBook is set; in that mode
     * setBookSetAndStoreRVPadding leaves the padding alone.
     */
    protected boolean isSinglePackage;
    protected boolean isSingleBook;
    protected boolean isPackageBook;

    //general
    private final float globalMarginH;

    //normal banner
    protected float normalGroupMargin;
    /**
     * The normal and small banner fields stay 0 until initNormalSmallBannerSize runs, and banner
     * holders created before that receive zero sizes.
     */
    protected float normalHeight;
    protected float normalWidth;
    protected float normalMarginH;
    protected float normalMarginV;
    protected float smallHeight;
    protected float smallWidth;
    protected float smallMarginH;
    protected float smallMarginV;
    protected float smallGroupMargin;

    //small img
    protected int smallImgSpanCount;
    /**
     * Small-image group margins are derived from these in iniBookSetSize.
     */
    protected float smallImgHeight;
    protected float smallImgWidth;
    protected float smallImgMarginV;
    protected float smallImgMarginH;

    //big img
    protected int bigImgSpanCount;
    protected float bigImgHeight;
    protected float bigImgWidth;
    protected float bigImgMarginV;

    /**
     * Left margins start from the shadow-reduced global margin and right margins from the full
     * one; the small-image pair also drops half the item margin.
     */
    protected float smallImgGroupMarginL;
    protected float smallImgGroupMarginR;
    protected float bigImgGroupMarginL;
    protected float bigImgGroupMarginR;

    protected float tvListNameHeight;
    /**
     * Price height and margin are private and reach holders only through setBigImgHolder.
     */
    private float listPriceHeight;

    protected float btnSmallListSize;
    protected float btnBigListSize;

    protected float btnSmallListMargin;
    protected float btnBigListMargin;

    protected float tvListNameMarginT;
    private float listPriceMargin;

    //small list
    protected float smallListItemHeight;
    protected float smallListItemWidth;
    protected float smallListItemMarginH;
    protected float smallListItemMarginV;

    //big list
    protected float bigListItemHeight;
    protected float bigListItemWidth;
    protected float bigListItemMarginH;
    protected float bigListItemMarginV;

    protected float bigListGroupMargin;
    protected float smallListGroupMargin;

    //single book
    protected float bigCoverVPRealHeight;
    protected float bigCoverIVRealHeight;
    protected float bigCoverIVRealWidth;

    protected float singleRVPadding;

    /**
     * Card shadow extents: shadowL feeds the list and cover size calculations, and shadowB goes to
     * most holders and to the cover size calculation.
     */
    protected float shadowB;
    protected float shadowL;

    //book package
    protected float packageBookHeight;
    protected float packageBookWidth;
    protected float packageGroupHeight;
    protected float packageGroupWidth;
    protected float packageRVPadding;
    protected float packageMarginH;
    protected float packageMarginB;
    protected float packageContentPadBtnMargin;

    //store span count
    protected int bigListSpanCount;
    /**
     * All span counts are set by setSpanCount before any size calculation that uses them.
     */
    protected int smallListSpanCount;
    protected int normalSpanCount;
    protected int smallSpanCount;

    /**
     * True for appType 3 or 5; it is passed to BigCoverHolder and BigImgHolder.
     */
    private boolean isStore;

    /**
     * setBigImgHolder picks listIndicatorMarginT for the list variants and imgIndicatorMarginT for
     * the image variants.
     */
    private float imgIndicatorMarginT;
    private float listIndicatorMarginT;

    //book set page first channel(not big banner) align to screen top
    protected float firstChannelNotBigMargin;
    /**
     * Passed to BigCoverHolder as its vertical margin.
     */
    protected float globalMarginVSubtractShadow;

    public PriRecBaseAdapter(Activity mActivity, PullRefreshRecyclerView ptr, boolean screenIsLand,
                             BookSetChannelPageChangeListener channelPageSelectedListener,
                             BookSetChannelClickListener channelClickListener, SparseIntArray pagePositionArray,
                             boolean isSingleBook, boolean isPackageBook) {
        this.mActivity = mActivity;
        this.ptr = ptr;
        this.screenIsLand = screenIsLand;
        // Must run after screenIsLand is set and before iniBookSetSize, which passes
        // bigListSpanCount and smallListSpanCount to calculateListSize.
        setSpanCount();
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.pagePositionArray = pagePositionArray;
        this.isSingleBook = isSingleBook;
        this.isPackageBook = isPackageBook;
        // Derived once here; later changes to isSingleBook or isPackageBook do not update it.
        isSinglePackage = isSingleBook || isPackageBook;
        layoutInflater = LayoutInflater.from(mActivity);
        bannerList = new ArrayList<>();
        channelList = new ArrayList<>();
        isStore = MyApplication.instance.appInfo.appType == 3 || MyApplication.instance.appInfo.appType == 5;
        Resources resources = mActivity.getResources();
        // Must be read before iniBookSetSize, which uses globalMarginH for the right group margins
        // of small and big images.
        globalMarginH = resources.getDimension(R.dimen.global_margin_h);

        iniBookSetSize(resources);

        // Runs after iniBookSetSize because it needs shadowL and shadowB, which that method sets.
        initBigCoverPackageSize(resources);
    }

    private void iniBookSetSize(Resources resources) {
        // Sum of two dimensions; setBookSetAndStoreRVPadding truncates it to int for the list
        // padding.
        firstChannelNotBigMargin = resources.getDimension(R.dimen.first_channel_not_big_banner) + resources.getDimension(R.dimen.title_bar_height);
        globalMarginVSubtractShadow = resources.getDimension(R.dimen.global_margin_v_subtract_shadow);
        listIndicatorMarginT = resources.getDimension(R.dimen.channel_item_margin_v);
        imgIndicatorMarginT = resources.getDimension(R.dimen.channel_item_margin_v_subtract_shadow);
        shadowB = resources.getDimension(R.dimen.card_shadow_vertical);
        shadowL = resources.getDimension(R.dimen.card_shadow_horizontal);

        //big img
        bigImgHeight = resources.getDimension(R.dimen.big_img_item_height);
        bigImgWidth = resources.getDimension(R.dimen.big_img_item_width);
        bigImgMarginV = resources.getDimension(R.dimen.big_img_item_margin_v);

        //small img
        smallImgHeight = resources.getDimension(R.dimen.small_img_item_height);
        smallImgWidth = resources.getDimension(R.dimen.small_img_item_width);
        smallImgMarginV = resources.getDimension(R.dimen.small_img_item_margin_v);
        smallImgMarginH = resources.getDimension(R.dimen.small_img_item_margin_h);

        float globalMarginHSubtractShadow = resources.getDimension(R.dimen.global_margin_h_subtract_shadow);
        // Example: globalMarginHSubtractShadow 12 and smallImgMarginH 8 give a left margin of 12 -
        // 4 = 8; with globalMarginH 16 the right margin is 16 - 4 = 12.
        smallImgGroupMarginL = globalMarginHSubtractShadow - smallImgMarginH / 2;
        smallImgGroupMarginR = globalMarginH - smallImgMarginH / 2;
        // Big-image cards get a horizontal item margin of 0 in onCreateViewHolder, so no
        // half-margin is subtracted here.
        bigImgGroupMarginL = globalMarginHSubtractShadow;
        bigImgGroupMarginR = globalMarginH;

        tvListNameMarginT = resources.getDimension(R.dimen.banner_slider_book_name_margin_t);
        tvListNameHeight = resources.getDimension(R.dimen.tv_list_name_height);
        btnSmallListMargin = resources.getDimension(R.dimen.btn_small_list_margin);
        btnBigListMargin = resources.getDimension(R.dimen.btn_big_list_margin);
        btnSmallListSize = resources.getDimension(R.dimen.btn_small_img_size);
        // btnBigListSize reads the same resource as btnSmallListSize.
        btnBigListSize = resources.getDimension(R.dimen.btn_small_img_size);
        listPriceHeight = resources.getDimension(R.dimen.tv_store_price_height);
        listPriceMargin = resources.getDimension(R.dimen.banner_slider_book_price_margin_t);

        // The returned array is read in a fixed order: indexes 0 to 3 hold small-list width,
        // height, horizontal and vertical margin, and 4 to 7 hold the same for the big list. The
        // span counts passed in must already be set.
        float[] size = UITool.calculateListSize(resources, screenIsLand, bigListSpanCount, smallListSpanCount,
                globalMarginHSubtractShadow, shadowL);

        smallListItemWidth = size[0];
        smallListItemHeight = size[1];
        smallListItemMarginH = size[2];
        smallListItemMarginV = size[3];

        bigListItemWidth = size[4];
        bigListItemHeight = size[5];
        bigListItemMarginH = size[6];
        bigListItemMarginV = size[7];

        // Example: 12 - 10 / 2 = 7 when the shadow-reduced margin is 12 and the big-list item
        // margin is 10.
        bigListGroupMargin = globalMarginHSubtractShadow - bigListItemMarginH / 2;
        smallListGroupMargin = globalMarginHSubtractShadow - smallListItemMarginH / 2;
    }

    /**
     * Unpacks indexes 0 to 11 of the UITool result into the cover and package fields; the index
     * order here must match the order of that array.
     */
    private void initBigCoverPackageSize(Resources resources) {
        float[] bigCoverAndPackage = UITool.calculateBigCoverAndPackageSize(resources, shadowL,
                shadowB, isPackageBook, screenIsLand);
        bigCoverIVRealHeight = bigCoverAndPackage[0];
        bigCoverIVRealWidth = bigCoverAndPackage[1];
        singleRVPadding = bigCoverAndPackage[2];
        bigCoverVPRealHeight = bigCoverAndPackage[3];
        packageBookWidth = bigCoverAndPackage[4];
        packageBookHeight = bigCoverAndPackage[5];
        packageGroupHeight = bigCoverAndPackage[6];
        packageRVPadding = bigCoverAndPackage[7];
        packageGroupWidth = bigCoverAndPackage[8];
        packageContentPadBtnMargin = bigCoverAndPackage[9];
        packageMarginH = bigCoverAndPackage[10];
        packageMarginB = bigCoverAndPackage[11];
    }

    /**
     * Not called from the constructor. It fills the normal and small banner fields from indexes 0
     * to 9 of calculateStoreSize, using the span counts from setSpanCount. It must run before
     * TYPE_BANNER_NORMAL or TYPE_BANNER_SMALL holders are created, or they get zero sizes.
     */
    protected void initNormalSmallBannerSize(Resources resources) {
        float[] size = UITool.calculateStoreSize(resources, screenIsLand, globalMarginH, normalSpanCount, smallSpanCount);
        normalHeight = size[0];
        normalWidth = size[1];
        normalMarginH = size[2];
        normalMarginV = size[3];
        smallHeight = size[4];
        smallWidth = size[5];
        smallMarginH = size[6];
        smallMarginV = size[7];
        normalGroupMargin = size[8];
        smallGroupMargin = size[9];
    }

    //calculate the span card count info
    private void setSpanCount() {
        bigImgSpanCount = 1;
        // Pads get wider grids, and their list counts also follow orientation; phone list counts
        // ignore it. Example: a pad in landscape uses 4 big-list and 6 small-list columns, and in
        // portrait 3 and 5.
        if (MyApplication.instance.isPad) {
            normalSpanCount = 2;
            smallSpanCount = 4;
            smallImgSpanCount = 2;

            if (screenIsLand) {
                bigListSpanCount = 4;
                smallListSpanCount = 6;
            } else {
                bigListSpanCount = 3;
                smallListSpanCount = 5;
            }
        } else {
            normalSpanCount = 1;
            smallSpanCount = 2;
            smallImgSpanCount = 1;

            bigListSpanCount = 2;
            smallListSpanCount = 3;
        }
    }

    /**
     * Reaches only holders currently in bannerList, which the attach and detach callbacks
     * maintain.
     */
    public void startGallery() {
        for (BigBannerHolder holder : bannerList) {
            if (holder != null) {
                holder.startGallery();
            }
        }
    }

    public void stopGallery() {
        for (BigBannerHolder holder : bannerList) {
            if (holder != null) {
                holder.stopGallery();
            }
        }
    }

    /**
     * After clearing, banners still on screen are untracked until they detach and attach again, so
     * startGallery and stopGallery skip them meanwhile.
     */
    public void releaseBigBannerData() {
        for (BigBannerHolder holder : bannerList) {
            if (holder != null) {
                holder.releaseAdapterData();
            }
        }
        bannerList.clear();
    }

    /**
     * Position must be below getRealCount; the placeholder row shown for an empty list has no
     * Channel and would throw here.
     */
    protected Channel getItem(int position) {
        return channelList.get(position);
    }

    protected void setRecommendListener(OnOpenMoreListener openMoreListener, OnBookItemClickListener bookItemClickListener) {
        mOnOpenMoreListener = openMoreListener;
        mOnBookItemClickListener = bookItemClickListener;
    }

    protected void setBookSetListener(BookPackageCoverHolder.PackageCoverClickListener listener) {
        packageCoverClickListener = listener;
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // A detached banner stops its gallery and leaves bannerList, so later start or stop calls
        // skip rows that are off screen.
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof BigBannerHolder) {
            BigBannerHolder h = (BigBannerHolder) holder;
            h.stopGallery();
            bannerList.remove(h);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof BigBannerHolder) {
            BigBannerHolder h = (BigBannerHolder) holder;
            // Starts the gallery as the banner appears and registers it for startGallery,
            // stopGallery and releaseBigBannerData.
            h.startGallery();
            bannerList.add((BigBannerHolder) holder);
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = channelList.size();
        // Example: 0 channels report 1 item so the placeholder row shows, and 3 channels report 3;
        // getRealCount gives the true size.
        if (itemCount == 0) return 1;
        return itemCount;
    }

    public int getRealCount() {
        return channelList.size();
    }

    /**
     * Four types share the holder_big_img layout and two share holder_normal_banner; they differ
     * only in the flags and sizes passed to the helpers below.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        switch (viewType) {
            case TYPE_BIG_COVER:
                view = layoutInflater.inflate(R.layout.holder_big_cover, parent, false);
                holder = new BigCoverHolder(view, mActivity, isStore, isSingleBook, isSinglePackage,
                        channelPageSelectedListener, channelClickListener,
                        bigCoverIVRealHeight, bigCoverIVRealWidth,
                        bigCoverVPRealHeight, globalMarginVSubtractShadow);
                break;

            case TYPE_BANNER_NORMAL:
                // The normal and small banner sizes come from initNormalSmallBannerSize and stay 0
                // if it has not run.
                holder = setNormalSmallBanner(parent, true, normalSpanCount,
                        normalHeight, normalWidth,
                        normalMarginH, normalMarginV, normalGroupMargin);
                break;

            case TYPE_BANNER_SMALL:
                holder = setNormalSmallBanner(parent, false, smallSpanCount,
                        smallHeight, smallWidth,
                        smallMarginH, smallMarginV, smallGroupMargin);
                break;

            case TYPE_SMALL_IMG:
                // Small images are neither list nor big-cover variants and take no button, so
                // button size and margin are 0.
                holder = setBigImgHolder(parent, false, false, smallImgSpanCount,
                        smallImgHeight, smallImgWidth, smallImgMarginV, smallImgMarginH,
                        smallImgGroupMarginL, smallImgGroupMarginR, 0, 0);
                break;

            case TYPE_BIG_IMG:
                // A single-column grid with no horizontal item margin; only the vertical margin
                // spaces the cards.
                holder = setBigImgHolder(parent, false, true, bigImgSpanCount,
                        bigImgHeight, bigImgWidth, bigImgMarginV, 0,
                        bigImgGroupMarginL, bigImgGroupMarginR, 0, 0);
                break;

            case TYPE_BANNER_LARGE:
                view = layoutInflater.inflate(R.layout.holder_big_banner, parent, false);
                holder = new BigBannerHolder(view, mActivity, shadowB, channelPageSelectedListener,
                        channelClickListener, screenIsLand);
                break;

            case TYPE_BIG_LIST:
                // List variants use equal left and right group margins and pass a button size and
                // margin; the big list sets isBigBookCover, the small list does not.
                holder = setBigImgHolder(parent, true, true, bigListSpanCount,
                        bigListItemHeight, bigListItemWidth, bigListItemMarginV, bigListItemMarginH,
                        bigListGroupMargin, bigListGroupMargin,
                        btnBigListSize, btnBigListMargin);
                break;

            case TYPE_SMALL_LIST:
                holder = setBigImgHolder(parent, true, false, smallListSpanCount,
                        smallListItemHeight, smallListItemWidth, smallListItemMarginV, smallListItemMarginH,
                        smallListGroupMargin, smallListGroupMargin,
                        btnSmallListSize, btnSmallListMargin);
                break;

            case TYPE_BANNER_SLIDER:
                view = layoutInflater.inflate(R.layout.holder_banner_slider, parent, false);
                // Takes the listener values current at creation time, so setRecommendListener must
                // come first.
                holder = new BannerSliderHolder(view, mOnBookItemClickListener, mOnOpenMoreListener);
                break;

            case TYPE_BOOK_PACKAGE_CONTENT:
                view = layoutInflater.inflate(R.layout.holder_book_package_content, parent, false);
                holder = new BookPackageContentHolder(view, mActivity, screenIsLand, channelPageSelectedListener,
                        channelClickListener, packageBookWidth, packageBookHeight,
                        packageGroupHeight, packageGroupWidth, packageContentPadBtnMargin, packageMarginH, packageMarginB);
                break;

            case TYPE_BOOK_PACKAGE_COVER:
                view = layoutInflater.inflate(R.layout.holder_book_package_cover, parent, false);
                // packageCoverClickListener is captured now, so setBookSetListener must be called
                // before this type is created.
                holder = new BookPackageCoverHolder(view, screenIsLand, channelClickListener, bigCoverIVRealHeight,
                        bigCoverIVRealWidth, packageCoverClickListener);
                break;

            // Covers TYPE_NONE, TYPE_BOOK_PACKAGE and any unlisted type.
            default:
                //HOME_CHANNEL_NONE
                view = layoutInflater.inflate(R.layout.holder_channel_none, parent, false);
                holder = new ChannelNoneHolder(view);
        }

        return holder;
    }

    @NonNull
    private RecyclerView.ViewHolder setBigImgHolder(ViewGroup parent, boolean isBigImgList, boolean isBigBookCover, int spanCount,
                                                    float bigImgHeight, float bigImgWidth,
                                                    float bigImgMarginV, float bigImgMarginH,
                                                    float bigImgGroupMarginL, float bigImgGroupMarginR,
                                                    float btnListSize, float btnListMargin) {
        View view;
        RecyclerView.ViewHolder holder;
        view = layoutInflater.inflate(R.layout.holder_big_img, parent, false);
        // List variants use the plain channel item margin, and image variants the shadow-reduced
        // one.
        float indicatorMarginT = isBigImgList ? listIndicatorMarginT : imgIndicatorMarginT;
        // Everything else comes from adapter fields shared by all four big-image types.
        holder = new BigImgHolder(view, mActivity, isStore, screenIsLand,
                isBigImgList, isBigBookCover,
                isSinglePackage, spanCount,
                bigImgHeight, bigImgWidth, bigImgMarginV, bigImgMarginH,
                shadowB, tvListNameMarginT,
                tvListNameHeight, btnListMargin, btnListSize, bigImgGroupMarginL, bigImgGroupMarginR, indicatorMarginT,
                listPriceHeight, listPriceMargin, channelPageSelectedListener, channelClickListener);
        return holder;
    }

    @NonNull
    private RecyclerView.ViewHolder setNormalSmallBanner(ViewGroup parent, boolean isNormal, int spanCount,
                                                         float normalHeight, float normalWidth, float marginH, float marginV, float groupMargin) {
        RecyclerView.ViewHolder holder;
        View view;
        view = layoutInflater.inflate(R.layout.holder_normal_banner, parent, false);
        // The same layout serves both banners; isNormal tells the holder which variant to draw.
        holder = new NormalBannerHolder(view, mActivity, screenIsLand, isNormal, spanCount, shadowB,
                normalHeight, normalWidth, marginH, marginV, groupMargin,
                channelPageSelectedListener, channelClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The placeholder binds with no Channel, because its row may exist only due to
        // getItemCount returning 1 for an empty list.
        if (holder instanceof ChannelNoneHolder) {
            ((ChannelNoneHolder) holder).bindModel();
        } else {
            Channel channel = channelList.get(position);
            // SparseIntArray.get returns an int, boxed here; an unstored position yields 0.
            Integer pagePosition = pagePositionArray.get(position);
            // The cover and slider holders bind from the channel alone, while the rest also take
            // the position and the page index.
            if (holder instanceof BigCoverHolder) {
                ((BigCoverHolder) holder).bindModel(position, channel, pagePosition);
            } else if (holder instanceof BigImgHolder) {
                ((BigImgHolder) holder).bindModel(position, channel, pagePosition);
            } else if (holder instanceof BigBannerHolder) {
                ((BigBannerHolder) holder).bindModel(position, channel, pagePosition);
            } else if (holder instanceof BookPackageContentHolder) {
                ((BookPackageContentHolder) holder).bindModel(position, channel, pagePosition);
            } else if (holder instanceof BookPackageCoverHolder) {
                ((BookPackageCoverHolder) holder).bindModel(channel);
            } else if (holder instanceof NormalBannerHolder) {
                ((NormalBannerHolder) holder).bindModel(position, channel, pagePosition);
            } else if (holder instanceof BannerSliderHolder) {
                ((BannerSliderHolder) holder).bindModel(channel);
            }
        }
    }

    /**
     * Does nothing in single-book or package mode. Otherwise channel type 1 restores the default
     * padding, and any other type sets a padding of firstChannelNotBigMargin truncated to int,
     * e.g. 48.7 becomes 48.
     */
    protected void setBookSetAndStoreRVPadding(Channel channel) {
        if (!isSinglePackage) {
            if (channel.type == 1) {
                ptr.resetRVPadding();
            } else {
                ptr.changeRVPadding((int) firstChannelNotBigMargin);
            }
        }
    }

}
