/*
 * Hosts a micro-library screen. It loads one book record from the local database, sometimes after
 * a server detail request and a sync of the member's interaction data, then applies that book to
 * the title bar and buttons. It also stacks page, category, group, search and item-detail
 * fragments on one container as event-bus events arrive. Loading runs as a chain: loadData checks
 * access on an RxJava IO thread, requestBook fetches and stores the detail, onRequestFinished
 * branches on personalMode, and the branches end in loadLocalBook, which hands the book to
 * applyBook on the UI thread. Reads are metered by tryCountRead against the ReadStat counters
 * loaded with the book and the readLimit field, and increments are saved on the shared executor.
 * onCreate must run initData before choosing the personal or single-book path, and onDestroy drops
 * handler callbacks, event subscriptions and disposables before the search database is closed.
 */
package com.bravano.vvportal.microlib;




import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.awsomedemo.DemoTool;
import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.callback.BookCallback;
import com.bravano.vvportal.callback.DetailController;
import com.bravano.vvportal.callback.HostCallback;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.callback.NavCallback;
import com.bravano.vvportal.callback.PageCallback;
import com.bravano.vvportal.database.dao.book.BookDao;
import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DbSessionManager;
import com.bravano.vvportal.database.helper.session.DownloadSession;
import com.bravano.vvportal.database.helper.session.DownloadTaskManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.entity.Chapter;
import com.bravano.vvportal.entity.Link;
import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.entity.PageExtend;
import com.bravano.vvportal.entity.ReadLimit;
import com.bravano.vvportal.event.PaySuccessEvent;
import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.constants.BookTypes;
import com.bravano.vvportal.microlib.model.MicroLibItem;
import com.bravano.vvportal.fragment.state.FragmentStateStore;
import com.bravano.vvportal.microlib.model.PageConfig;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.image.ImageLoader2;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.cate.CateItemEvent;
import com.bravano.vvportal.microlib.cate.MicroLibCateFragment;
import com.bravano.vvportal.microlib.cate.MicroLibCateItemFragment;
import com.bravano.vvportal.microlib.cate.MicroLibCateTopFragment;
import com.bravano.vvportal.microlib.data.dao.FavoriteManager;
import com.bravano.vvportal.microlib.database.SearchDbManager;
import com.bravano.vvportal.microlib.database.dao.BookItemDao;
import com.bravano.vvportal.microlib.database.dao.BrowseHistoryDao;
import com.bravano.vvportal.microlib.database.dao.FailureStore;
import com.bravano.vvportal.microlib.database.dao.FavoriteDao;
import com.bravano.vvportal.microlib.database.dao.ReadStatStore;
import com.bravano.vvportal.microlib.database.dao.SearchHistoryDao;
import com.bravano.vvportal.microlib.detail.GroupDetailMenuFragment;
import com.bravano.vvportal.microlib.detail.MicroLibGroupDetailFragment;
import com.bravano.vvportal.microlib.detail.MicroLibItemDetailFragment;
import com.bravano.vvportal.microlib.event.CateBookSelectEvent;
import com.bravano.vvportal.microlib.event.CateClickEvent;
import com.bravano.vvportal.microlib.event.ChangeSearchOptionEvent;
import com.bravano.vvportal.microlib.event.GroupDetailEvent;
import com.bravano.vvportal.microlib.event.SearchClickEvent;
import com.bravano.vvportal.microlib.event.SearchDoneEvent;
import com.bravano.vvportal.microlib.event.SearchHistoryUpdatedEvent;
import com.bravano.vvportal.microlib.event.SearchKeywordEvent;
import com.bravano.vvportal.microlib.event.SearchRequestEvent;
import com.bravano.vvportal.microlib.model.BookItem;
import com.bravano.vvportal.microlib.model.MicroLibComponent;
import com.bravano.vvportal.microlib.model.ReadStat;
import com.bravano.vvportal.microlib.model.SearchHistoryRecord;
import com.bravano.vvportal.microlib.page.MicroLibPageFragment;
import com.bravano.vvportal.microlib.search.MicroLibSearchFragment;
import com.bravano.vvportal.logic.course.SharedSettings;
import com.bravano.vvportal.network.DataCallback;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.network.ResponseParser;
import com.bravano.vvportal.statistic.BookStatisticHelper;
import com.bravano.vvportal.statistic.StatisticService;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.FragmentHelper2;
import com.bravano.vvportal.util.TextViewUtils;
import com.bravano.vvportal.viewer.ViewerLoginEvent;
import com.bravano.vvportal.viewer.ViewerPayEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * The activity is itself the host for every callback interface it implements, so hosted fragments
 * reach page, book, navigation, group-menu and item-detail actions through it; many of those
 * callbacks are empty here, and only some route into the loading, purchase or navigation code
 * below.
 */
public class MicroLibActivity
        extends BaseActivity
        implements HostCallback, BookCallback, PageCallback, NavCallback, MicroLibActivityCallback,
        GroupDetailMenuFragment.MenuCallback, MicroLibItemDetailFragment.ItemDetailCallback {
    @BindDimen(R.dimen.vv44)
    public int titleH;
    @BindView(R.id.bg_micro_lib)
    public NetworkImageView ivBg;
    @BindView(R.id.bg_view_micro_lib)
    public View viewBg;
    /**
     * Reading limits consulted by checkReadLimit and applyDetail. In the code here it is only
     * assigned from saved state. While it is null, applyDetail stops after storing pageExtend, and
     * every metered read under buy modes 1 and 2 is refused.
     */
    public ReadLimit readLimit;
    /**
     * Display settings from the last applied detail. updateNavIcons picks the dark icon set when
     * this reports a light theme, and showBackground uses its image flag and background colour. It
     * is saved and restored with the instance state.
     */
    public PageExtend pageExtend;
    //主题色
    public int themeColor;
    /**
     * Item list for the current book and member, filled by onItemsLoaded; while it holds entries,
     * a non-forced refreshLibList reuses it instead of querying again.
     */
    public List<BookItem> items;
    /**
     * Per-user read counters for the loaded book, read in loadBook. tryCountRead changes them on
     * the calling thread and saveReadStat persists them on the shared executor.
     */
    public ReadStat readStat;
    @BindView(R.id.btn_micro_lib_return)
    public ImageView btnReturn;
    @BindView(R.id.btn_micro_lib_personal)
    public ImageView btnPersonal;
    @BindView(R.id.micro_lib_title_bar)
    public View titleBar;
    @BindView(R.id.micro_lib_tv_title)
    public TextView tvTitle;
    @BindView(R.id.container_micro_lib)
    public View containerMicroLib;
    /**
     * Title text for showTitleBar. It comes from the intent, the saved state or the loaded book,
     * and showItem(BookItem) fills it only while it is null or empty.
     */
    private String bookName;
    public int bookCompanyId;
    public String bookCompanyIdf;
    public GroupDetailMenuFragment groupDetailMenu;
    @BindView(R.id.btn_micro_lib_fav)
    ImageView btnFav;
    @BindView(R.id.btn_micro_lib_share)
    ImageView btnShare;
    @BindView(R.id.btn_micro_lib_buy)
    ImageView btnBuy;
    public String bookIdf;
    public int bookType;
    private DetailController detailController;
    private io.reactivex.disposables.CompositeDisposable disposables;
    /**
     * Fixed request values: checkType, libType and companyId are passed unchanged to the update
     * check, the detail request and parser, the BookDao queries and the failure records.
     */
    private int checkType = 2;
    private int extraType = 3;
    private int libType = 5;
    private int companyId = 1449227997;
    //书籍购买状态
    private int buyMode = 2;
    private boolean personalMode = false;
    private Book book;
    /**
     * Guarded by the class-level lock in initSearchDb and releaseSearchData. searchDbId keeps the
     * id the database was opened with, so the release closes that one even if bookId has changed
     * since.
     */
    private boolean searchDbOpened;
    private int searchDbId;
    /**
     * Created with the activity, so its callbacks run on the main thread. It carries only the
     * delayed duration-stat retries, which stopDurationStat and onDestroy drop.
     */
    private Handler handler = new Handler();
    /**
     * Read from the intent extra KEY_MICRO_LIB_BV on every create, recreation included, with -1 as
     * the default; it is passed as-is to the statistics calls and the share dialog.
     */
    private long bv;
    /**
     * Counts scheduled duration-stat attempts. It is never reset here, so the cap of ten in
     * recordDurationStat spans the activity's lifetime.
     */
    int statRetryCount;
    //是否记录统计信息
    private boolean shouldRecordEnter;
    public int pageSize = 50;
    /**
     * Book id used by every query and save here. It is -1 when the intent carries none; in that
     * case checkAccess skips checkUpdate and lets the request go ahead. applyBook overwrites it
     * with the loaded book's id.
     */
    public int bookId;
    /**
     * Current search component returned by getCurrentSearch. setCurrentSearch replaces it when a
     * search bar is tapped, and it also supplies the image path and name for the background URL.
     */
    private MicroLibComponent component;
    /**
     * Filled together by setSearchHistory from loadSearchHistory: the user history is queried with
     * the member id, the common history with user id -1.
     */
    public List<SearchHistoryRecord> commonSearchHistory;
    public List<SearchHistoryRecord> userSearchHistory;

    // 取第一个来源中的第一本书
    private Book getFirstBook(DbSession session, DownloadSession downloadSession) {
        // Walks origin, then source, then book, taking index 0 at each level. A null or empty list
        // at any level yields null; parseBook passes that on as a failed parse, and loadBook
        // records it through FailureStore.
        ArrayList<CateRequest> books = BookDao.getInstance().queryOrigins(session, downloadSession, libType, companyId);
        if (books == null || books.isEmpty())
            return null;

        CateRequest origin = books.get(0);
        if (origin.sources == null || origin.sources.isEmpty())
            return null;

        BookSource section = origin.sources.get(0);
        if (section.books == null || section.books.isEmpty())
            return null;

        return section.books.get(0);
    }

    /**
     * Runs initSearchDb on the shared executor. Only the first call after a release opens
     * anything: onCreate opens with the intent's id, and the later call from onBookLoaded is
     * ignored while that database is still open.
     */
    private void openSearchDb(final int libId, final String idf) {
        MyApplication.instance.executorService.execute(() -> initSearchDb(libId, idf));
    }

    /**
     * Reloads with isEventBus set to true. That skips the server update check and refreshes the
     * existing page fragment rather than adding one.
     */
    public void reloadData() {
        loadData(true);
    }

    @Override
    public PageExtend getPageExtend() {
        return pageExtend;
    }

    @Override
    public int getThemeColor() {
        return themeColor;
    }

    /**
     * Leaving the reader here means returning to the library view (viewMode 0).
     */
    @Override
    public void switchToReader() {
        switchToLibrary();
    }

    @Override
    public int getBuyMode() {
        return buyMode;
    }

    @Override
    public void purchaseBook() {
        purchaseAndRecord();
    }

    @Override
    public void onBuyFlowStart() {
        showPurchaseDialog();
    }

    @Override
    public void onBuyFlowEnd() {
        showPurchaseDialog();
    }

    @Override
    public void onBookChanged(Book book) {

    }

    @Override
    public void onItemSelected(int position, boolean fromSwipe) {

    }

    @Override
    public void onPageScroll(int position, int offset) {

    }

    @Override
    public boolean canSwitchPage(NewsItem article) {
        return false;
    }

    @Override
    public boolean canSkipPage(NewsItem article) {
        return false;
    }

    @Override
    public void onSkipAction(NewsItem article) {

    }

    @Override
    public void onPageToggled(boolean showing, boolean single) {

    }

    @Override
    public void setDetailCallback(DetailController detailController) {
        this.detailController = detailController;
    }

    protected void onVersionLoaded(long libVersion) {

    }

    protected void onProductIdChanged(int pid) {

    }

    @Override
    public void onDetailLoaded(CateRequest origin) {
    }

    /**
     * pageExtend is stored before the readLimit check, so the theme data is kept even when the
     * rest is skipped. Icons are refreshed before the title area, so updateBuyIcon sees the same
     * theme choice.
     */
    public void applyDetail(final CateRequest origin) {
        pageExtend = origin.pageExtend;

        if (readLimit == null) return;

        updateNavIcons();
        refreshPersonalInfo();

        // When the limit asks for a background, the title text is hidden and the page background
        // is drawn instead; otherwise the plain themed title bar is shown.
        if (readLimit.showBackground()) {
            showBackground(origin);
        } else {
            showTitleBar();
        }
    }

    /**
     * A light theme gets the dark icon set and any other case the light set. A missing pageExtend
     * counts as the default case, and the same flag picks the buy icon variant.
     */
    void updateNavIcons() {
        boolean isDefault;

        if (pageExtend != null && pageExtend.isLightTheme()) {
            btnPersonal.setImageResource(R.mipmap.ic_micro_lib_nav_dark);
            btnReturn.setImageResource(R.mipmap.btn_return_cube_dark);
            btnFav.setImageResource(R.mipmap.ic_micro_lib_fav_dark);
            btnShare.setImageResource(R.mipmap.ic_micro_lib_share_dark);
            isDefault = false;
        } else {
            btnPersonal.setImageResource(R.mipmap.ic_micro_lib_nav_light);
            btnReturn.setImageResource(R.mipmap.btn_return_cube_light);
            btnFav.setImageResource(R.mipmap.ic_micro_lib_fav_light);
            btnShare.setImageResource(R.mipmap.ic_micro_lib_share_light);
            isDefault = true;
        }

        updateBuyIcon(isDefault);
    }

    /**
     * Looks up the personal page by tag and reloads it if present; before it has been added,
     * nothing happens.
     */
    private void refreshPersonalInfo() {
        PersonalFragment f = findPersonalFragment(fragmentManager());
        if (f != null)
            f.refreshData();
    }

    /**
     * The title text is hidden even when pageExtend is null, and in that case nothing else is
     * drawn. With an image, the image view replaces the colour view, and the URL is built from the
     * origin's domain and identifiers plus the current component's image path and name. Without
     * one, the colour view shows pageExtend.backgroundColor.
     */
    private void showBackground(CateRequest origin) {
        tvTitle.setVisibility(View.GONE);
        if (pageExtend == null) return;

        if (pageExtend.hasBackgroundImage()) {
            ivBg.setVisibility(View.VISIBLE);
            viewBg.setVisibility(View.GONE);

            String resUrl = ImageLoader2.getUrl(
                    origin.imageDomain,
                    origin.identifier,
                    component.imagePath, origin.companyIdentifier, component.imageName, true, false
            );

            ImageLoader2.load(ivBg, resUrl, 11);
        } else {
            ivBg.setVisibility(View.GONE);
            viewBg.setVisibility(View.VISIBLE);

            viewBg.setBackgroundColor(pageExtend.backgroundColor);
        }
    }

    /**
     * Shows the book name on a bar painted with themeColor; used when the limit does not ask for a
     * background.
     */
    private void showTitleBar() {
        tvTitle.setVisibility(View.VISIBLE);
        TextViewUtils.setText(tvTitle, bookName);
        titleBar.setBackgroundColor(themeColor);
    }

    @Override
    public void onPageChanged() {

    }

    @Override
    public void onChapterLoaded(CateRequest origin, Chapter chapter) {

    }

    protected void onSectionShown(CateRequest origin, BookSource section) {

    }

    @Override
    public void onSectionLoaded(CateRequest origin, BookSource section, boolean isOfflineMode, int count) {

    }

    @Override
    public void onSectionOpened(CateRequest origin, BookSource section, boolean isOfflineMode, int count) {

    }

    @Override
    public void onSectionClosed(CateRequest origin, BookSource section) {

    }

    @Override
    public void onLinkOpened(Link link, String bookTitle) {
        purchaseAndRecord();
    }

    @Override
    public void onLibraryChanged() {

    }

    @Override
    public boolean isTitleHidden() {
        return false;
    }

    @Override
    public boolean isSearchHidden() {
        return false;
    }

    @Override
    protected void setupContainer() {
        initContainer(containerId);
    }

    @Override
    public void onNetworkChanged() {

    }

    @Override
    public void onUserChanged() {

    }

    @Override
    public void onSettingsChanged() {

    }

    /**
     * The counter is raised before posting, so retries end after ten posts. With book still null,
     * the post made at count 10 runs recordDurationStat, where 10 < 10 fails and it stops. Each
     * retry waits one second.
     */
    @Override
    protected void scheduleDurationStat() {
        statRetryCount++;
        handler.postDelayed(this::recordDurationStat, 1000L);
    }

    /**
     * Passing null removes every pending callback and message on this handler, so no retry fires
     * after stopping. The closing study stat is sent only once a book has been applied.
     */
    @Override
    protected void stopDurationStat() {
        handler.removeCallbacksAndMessages(null);

        if (book != null) {
            StatisticService.startViewerStudyWithLesson(this, book, null, String.valueOf(bv), null);
        }
    }

    protected void onViewerReady() {

    }

    /**
     * After a login, interaction data is fetched again (or the local book is reloaded when
     * offline), search history is reread and the item list is requeried by force, since all three
     * depend on the member.
     */
    @Override
    protected void refreshAfterLogin() {
        requestInteractionIfOnline(true);
        loadHotWords();
        refreshLibList(true);
    }

    /**
     * checkAccess runs on the RxJava IO scheduler with no observeOn, so onAccessChecked, and the
     * request or reload it starts, also run on that thread. An error still ends in
     * onRequestFinished, so a book is loaded from the database either way.
     */
    private void loadData(final boolean isEventBus) {
        disposables.add(
                io.reactivex.Observable.create((io.reactivex.ObservableOnSubscribe<Boolean>) emitter -> checkAccess(isEventBus, emitter))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(obstacleCleared -> onAccessChecked(isEventBus, obstacleCleared),
                                e -> onAccessCheckError(isEventBus, e))
        );
    }

    /**
     * When the check is cleared, the book detail is requested from the server; otherwise the
     * stored copy is used through onRequestFinished.
     */
    private void onAccessChecked(final boolean isEventBus, final Boolean isObstacleCleared)
            throws UnsupportedEncodingException, JSONException {
        if (isObstacleCleared) {
            requestBook(isEventBus);
        } else {
            onRequestFinished(isEventBus);
        }
    }

    private void onAccessCheckError(final boolean isEventBus, Throwable e1) {
        onRequestFinished(isEventBus);
        ErrorLogger.log(e1);
    }

    /**
     * Emits one Boolean. bookId -1 gives true without calling checkUpdate. isEventBus true
     * short-circuits the OR, so checkUpdate is skipped; otherwise checkUpdate decides. Any
     * exception also emits true, so a failed check leads to a request. The session is closed in
     * finally on every path.
     */
    private void checkAccess(final boolean isEventBus, final io.reactivex.ObservableEmitter emitter) {
        DbSession session = DbSessionManager.getInstance().openSession();

        try {
            emitter.onNext(bookId == -1 ? Boolean.valueOf(true)
                    : Boolean.valueOf(isEventBus || RequestWorker.checkUpdate(session,
                    checkType,
                    libType, companyId,
                    bookId, bookIdf,
                    true
            )));
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onNext(Boolean.valueOf(true));
        } finally {
            DbSessionManager.getInstance().closeSession();
        }
    }

    /**
     * Sends the detail request. On success the response is parsed into the database on the IO
     * scheduler and the result is observed on the main thread. The parsed Book is not applied
     * directly: onBookParsed continues to onRequestFinished, which reloads the book from the
     * database the parser has just written.
     */
    private void requestBook(final boolean isEventBus) throws UnsupportedEncodingException, JSONException {
        RequestWorker.requestBookDetail(null, String.valueOf(libType), new DataCallback() {
            // A null parse records the failure and continues loading without emitting, so
            // onBookParsed does not run for it.
            private void parseResponse(String response, boolean eventBus, io.reactivex.ObservableEmitter emitter) {
                Book parsed = parseBook(response);

                if (parsed != null) {
                    emitter.onNext(parsed);
                } else {
                    FailureStore.getInstance().recordFailure(libType, companyId, bookId, bookIdf, checkType);
                    onRequestFinished(eventBus);
                }
            }

            private void onBookParsed(boolean eventBus, Book parsed) {
                onRequestFinished(eventBus);
            }

            private void onParseError(boolean eventBus, Throwable e1) {
                onRequestFinished(eventBus);
                ErrorLogger.log(e1);
            }

            @Override
            public void onSuccess(String response, Map<String, String> requestDataMap) {
                disposables.add(
                        io.reactivex.Observable.create((io.reactivex.ObservableOnSubscribe<Book>) emitter -> parseResponse(response, isEventBus, emitter))
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(parsed -> onBookParsed(isEventBus, parsed), e1 -> onParseError(isEventBus, e1))
                );
            }

            // A failed request still goes on to load whatever is stored locally.
            @Override
            public void onError(Throwable e1) {
                ErrorLogger.log(e1);
                onRequestFinished(isEventBus);
            }
        });
    }

    /**
     * Opens a database session and a download session, lets ResponseParser store the detail, and
     * treats any first value other than 1 as a failure; on success the first stored book is
     * returned. Both sessions are closed in finally, on the null and exception paths as well.
     */
    private Book parseBook(String response) {
        DbSession session = DbSessionManager.getInstance().openSession();
        DownloadSession downloadSession = DownloadTaskManager.getInstance().openSession();

        try {
            if (((Integer) ResponseParser.parseBookDetail(
                    session, downloadSession,
                    response, checkType, libType, companyId, bookId, bookIdf, true
            ).first).intValue() != 1) {
                return null;
            }
            return getFirstBook(session, downloadSession);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        } finally {
            DbSessionManager.getInstance().closeSession();
            DownloadTaskManager.getInstance().closeSession();
        }
    }

    /**
     * In personal mode the member's interaction data is synced before loading; otherwise the
     * stored book is loaded straight away.
     */
    private void onRequestFinished(final boolean isEventBus) {
        if (personalMode) {
            requestInteractionIfOnline(isEventBus);
        } else {
            loadLocalBook(isEventBus);
        }
    }

    /**
     * Needs both a network and a logged-in member. The member id is read on the calling thread
     * before the request moves to the executor. Without either, the local book is loaded as it is.
     */
    private void requestInteractionIfOnline(final boolean isEventBus) {
        if (RequestWorker.isNetworkAvailable() && MyApplication.instance.member != null) {
            final int idU = MyApplication.instance.member.id;

            MyApplication.instance.executorService.execute(() -> requestInteraction(idU, isEventBus));
        } else {
            loadLocalBook(isEventBus);
        }
    }

    /**
     * loadBook runs on the IO scheduler with no observeOn, so onBookLoaded runs there too and
     * postBook hops to the UI thread. Errors are dropped by ignoreError, because loadBook catches
     * and logs its own.
     */
    private void loadLocalBook(final boolean isEventBus) {
        disposables.add(
                io.reactivex.Observable.create((io.reactivex.ObservableOnSubscribe<Book>) this::loadBook)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(loaded -> onBookLoaded(isEventBus, loaded), e1 -> ignoreError(e1))
        );
    }

    /**
     * Personal mode takes the first stored book, then queries it again by id so the emitted Book
     * is the full record; the single-book path queries bookId directly. The read counters are
     * loaded for the found book and current member before emitting. When nothing is found, only a
     * failure is recorded and nothing is emitted, so the screen keeps its current state.
     */
    private void loadBook(final io.reactivex.ObservableEmitter emitter) {
        DbSession session = DbSessionManager.getInstance().openSession();
        DownloadSession downloadSession = DownloadTaskManager.getInstance().openSession();
        try {
            Book loaded;
            if (personalMode) {
                loaded = getFirstBook(session, downloadSession);
            } else {
                loaded = BookDao.getInstance().queryBook(session, downloadSession, bookId);
            }
            if (loaded != null) {
                readStat = ReadStatStore.getInstance().load(loaded.id, loaded.identifier, MyApplication.instance.member.id);
                emitter.onNext(personalMode ? BookDao.getInstance().queryBook(session, downloadSession, loaded.id) : loaded);
            } else {
                FailureStore.getInstance().recordFailure(libType, companyId, bookId, bookIdf, checkType);
            }
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        } finally {
            DbSessionManager.getInstance().closeSession();
            DownloadTaskManager.getInstance().closeSession();
        }
    }

    /**
     * Opens the search database for the loaded book before applying it; the open is ignored if a
     * database is already open.
     */
    private void onBookLoaded(final boolean isEventBus, Book loaded) {
        if (loaded != null) {
            openSearchDb(loaded.id, loaded.identifier);
            postBook(loaded, isEventBus);
        }
    }

    private void postBook(final Book loaded, final boolean isEventBus) {
        runOnUiThread(() -> applyBook(loaded, isEventBus));
    }

    protected void onViewerReset() {

    }

    /**
     * Copies the book's identity into the fields every later query uses. buyMode is recomputed
     * before refreshViews, so button icons and visibility match the new book. The enter stat is
     * recorded last, once book is set.
     */
    private void applyBook(final Book loaded, final boolean isEventBus) {
        bookId = loaded.id;
        bookCompanyId = loaded.companyId;
        bookIdf = loaded.identifier;
        bookCompanyIdf = loaded.companyIdentifier;
        bookName = loaded.name;
        book = loaded;

        buyMode = ColumnUtils.getBuyMode(loaded);
        refreshViews(isEventBus);

        recordEnterStat();
    }

    /**
     * A reload (isEventBus) only refreshes the existing page fragment; a first load adds or shows
     * the main fragments. Button visibility, search history and the personal page are refreshed in
     * both cases.
     */
    private void refreshViews(final boolean isEventBus) {
        if (isEventBus) {
            refreshPageFragment();
        } else {
            showMainFragments();
        }

        updateButtonsVisibility();
        loadHotWords();
        refreshPersonalPage();
    }

    /**
     * buyMode 1 shows the login icon and 2 the shop icon, each in its light or dark variant. Any
     * other mode leaves the icon unchanged; its visibility is handled by
     * updateBuyButtonVisibility.
     */
    private void updateBuyIcon(boolean isDefaultTheme) {
        switch (buyMode) {
            case 1:
                if (isDefaultTheme) {
                    btnBuy.setImageResource(R.mipmap.ic_micro_lib_login_light);
                } else {
                    btnBuy.setImageResource(R.mipmap.ic_micro_lib_login_dark);
                }
                break;
            case 2:
                if (isDefaultTheme) {
                    btnBuy.setImageResource(R.mipmap.ic_micro_lib_shop_light);
                } else {
                    btnBuy.setImageResource(R.mipmap.ic_micro_lib_shop_dark);
                }
                break;
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Runs on the executor. On success the response is saved through loadCachedReadData with the
     * captured user id. An error, or an exception while sending, falls back to loading the stored
     * book.
     */
    private void requestInteraction(final int userId, final boolean isEventBus) {
        try {
            RequestWorker.requestInteraction(null, new DataCallback() {
                @Override
                public void onSuccess(String response, Map<String, String> requestDataMap) {
                    loadCachedReadData(response, userId, isEventBus);
                }

                @Override
                public void onError(Throwable e1) {
                    loadLocalBook(isEventBus);
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
            loadLocalBook(isEventBus);
        }
    }

    @Override
    protected void releaseAsync() {
        MyApplication.instance.executorService.execute(this::releaseSearchData);
    }

    /**
     * Synchronized on the class, so the flag check and the open happen together across instances.
     * Each open also opens a DbSession, which releaseSearchData closes, keeping the pair balanced.
     * Once opened, later calls do nothing until a release.
     */
    private void initSearchDb(int libId, String idf) {
        synchronized (MicroLibActivity.class) {
            if (!searchDbOpened) {
                SearchDbManager.getInstance().getDatabase(libId).open(DemoTool.getSearchData(libId, idf));
                DbSessionManager.getInstance().openSession();
                searchDbId = libId;

                searchDbOpened = true;
            }
        }
    }

    /**
     * Closes the search database by the id it was opened with and closes the session that initSearchDb opened,
     * keeping the open and close calls paired.
     */
    private void releaseSearchData() {
        synchronized (MicroLibActivity.class) {
            if (searchDbOpened) {
                SearchDbManager.getInstance().getDatabase(searchDbId).close();
                DbSessionManager.getInstance().closeSession();

                // Clearing the flag lets the next openSearchDb open again, possibly for a
                // different id.
                searchDbOpened = false;
            }
        }
    }

    @OnClick(R.id.btn_micro_lib_return)
    public void onReturnClick() {
        onBackPressed();
    }

    /**
     * Personal mode and single-book mode follow separate back rules; the return button shares this
     * path.
     */
    @Override
    public void onBackPressed() {
        if (personalMode) {
            handleBackPersonal();
        } else {
            handleBackNormal();
        }
    }

    /**
     * With nothing on the back stack the main page is showing, so back leaves the library;
     * otherwise the top detail, category or search fragment is popped.
     */
    private void handleBackNormal() {
        if (fragmentManager().getBackStackEntryCount() == 0) {
            exitToHome();
        } else {
            super.onBackPressed();
        }
    }

    private void exitToHome() {
        finishLibrary();
    }

    /**
     * Outside personal mode, leaving records the exit stat, clears the app's book state, sets the
     * last-read values to -1, broadcasts the viewer quit and saves settings. Then the activity
     * finishes through the superclass.
     */
    private void finishLibrary() {
        if (!personalMode) {
            recordExitStat();
            MyApplication.instance.clearBookState();
            SharedSettings.getInstance().setLastRead(-1, -1, -1);
            BroadcastTool.sendQuitViewer();
            SharedSettings.getInstance().save();
        }

        super.onBackPressed();
    }

    /**
     * On the personal page, or with fragments stacked, back is handled inside the screen; on the
     * bare library page, back reloads the data instead of leaving.
     */
    private void handleBackPersonal() {
        if (viewMode == 1 || fragmentManager().getBackStackEntryCount() != 0) {
            handlePersonalBack();
        } else {
            reloadData();
        }
    }

    /**
     * On the personal page, back asks it to pop a child and switches to the library only when that
     * call returns true; otherwise the stacked fragment is popped normally.
     */
    private void handlePersonalBack() {
        if (viewMode == 1) {
            PersonalFragment personalFragment = findPersonalFragment(
                    fragmentManager()
            );

            if (personalFragment != null && personalFragment.popChildFragment()) {
                switchToLibrary();
            }
        } else {
            super.onBackPressed();
        }
    }

    @OnClick(R.id.btn_micro_lib_fav)
    public void onFavClick() {
        openFavorite();
    }

    /**
     * Mode 1 sends the user to the login page and mode 2 starts the whole-book payment. Other
     * modes do nothing; for mode 0 the button is hidden anyway.
     */
    @OnClick(R.id.btn_micro_lib_buy)
    public void onBuyClick() {
        switch (buyMode) {
            case 1:
                showPurchaseDialog();
                break;
            case 2:
                purchaseBook();
                break;
        }
    }

    /**
     * Sharing needs a loaded book; the dialog receives its cover, intro, name and ids, plus bv.
     */
    @OnClick(R.id.btn_micro_lib_share)
    public void onShareClick() {
        if (book != null) DialogFragmentWorker.showShareDialog(book.cover, book.intro, book.name, getFragmentManager(), book.id, book.companyId, 0, bv);
    }

    /**
     * Fast repeated taps are ignored. Switching to the personal page (viewMode 1) rebuilds the
     * shown fragments and tells the detail controller it is hidden.
     */
    @OnClick(R.id.btn_micro_lib_personal)
    public void onPersonalClick() {
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (viewMode != 1) {
            viewMode = 1;
            showMainFragments();
            refreshDetailCallback();
        }
    }

    private void openFavorite() {
        FragmentHelper2.showFragmentByTag(
                fragmentManager(),
                "FRAG_FAVORITE",
                this,
                personalContainerId());
    }

    /**
     * Opens the login page; outside personal mode the app is also flagged to refresh afterwards.
     */
    void showPurchaseDialog() {
        showLoginPage();

        if (!personalMode) {
            MyApplication.instance.needRefresh = true;
        }
    }

    /**
     * Starts payment for the whole book with an empty second argument. Outside personal mode both
     * app refresh flags are set.
     */
    void purchaseAndRecord() {
        payWholeBook(book, "");

        if (!personalMode) {
            MyApplication.instance.needRefreshPay = true;
            MyApplication.instance.needRefresh = true;
        }
    }

    private void reloadAfterPay() {
        requestInteractionIfOnline(true);
    }

    /**
     * Only a payment for this book, of a micro-library type, triggers the reload. The reload
     * resyncs interaction data when online before reloading the local book.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaySuccess(PaySuccessEvent event) {
        if (BookTypes.isMicroLib(event.bookType) && event.bookId == bookId) {
            reloadAfterPay();
        }
    }

    /**
     * Payments reported from the viewer count only outside personal mode and only for the same
     * book.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerPay(ViewerPayEvent event) {
        if (!personalMode && BookTypes.isMicroLib(event.bookType) && event.bookId == bookId) {
            reloadAfterPay();
        }
    }

    /**
     * Outside personal mode, a login in the viewer reruns the same refresh as refreshAfterLogin.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerLogin(ViewerLoginEvent event) {
        if (!personalMode)
            refreshAfterLogin();
    }

    /**
     * Passes false for an exit; the last argument is whether the book's charge is 0.
     */
    private void recordExitStat() {
        if (book != null) {
            BookStatisticHelper.recordBookTime(false, book.id, book.companyId, 0, bv, book.charge == 0);
        }
    }

    /**
     * shouldRecordEnter is true only for a fresh create with no saved state, and it is cleared
     * here. That way recreation and later reloads through applyBook do not count the entry again.
     */
    private void recordEnterStat() {
        if (shouldRecordEnter && book != null) {
            BookStatisticHelper.recordBookTime(true, book.id, book.companyId, 0, bv, book.charge == 0);
            shouldRecordEnter = false;
        }
    }

    // 书籍未加载时最多重试10次
    private void recordDurationStat() {
        // With a book, the study stat is sent once; without one, another attempt is scheduled
        // until statRetryCount reaches 10.
        if (book != null) {
            StatisticService.startViewerStudy(this, book, (Book) null, String.valueOf(bv));
        } else if (statRetryCount < 10) {
            scheduleDurationStat();
        }
    }

    /**
     * Each time the screen returns, show or hide is sent to the detail controller again, matching
     * the current view mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshDetailCallback();
    }

    /**
     * The library view (viewMode 0) shows the detail controller and any other mode hides it;
     * nothing happens before one is registered through setDetailCallback.
     */
    private void refreshDetailCallback() {
        if (viewMode == 0) {
            if (detailController != null) detailController.onShow();
        } else {
            if (detailController != null) detailController.onHide();
        }
    }

    /**
     * Pending stat retries and event subscriptions are dropped, and running RxJava work is
     * disposed, before the search database is closed on the executor. This keeps load callbacks
     * from reaching the destroyed screen.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        disposables.clear();
        releaseAsync();
        super.onDestroy();
    }

    /**
     * The retained store is read before super.onCreate, so it is already set when fragments are
     * restored during that call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Object kept = getLastCustomNonConfigurationInstance();
        stateStore = kept == null ? new FragmentStateStore() : (FragmentStateStore) kept;
        super.onCreate(savedInstanceState);

        shouldRecordEnter = savedInstanceState == null;
        initData(savedInstanceState);
        // bookType is fixed, and this is the value onSaveInstanceState stores in the viewer state.
        bookType = 11;
        personalMode = checkPersonalMode();
        // Created before any load, since loadData and loadLocalBook add to it.
        disposables = new io.reactivex.disposables.CompositeDisposable();
        setContentView(R.layout.activity_micro_lib);
        // Views are bound and the event bus registered before loading starts, because load results
        // update bound views and post events.
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);

        // Personal mode goes through the access check and the server request. Single-book mode
        // opens the search database for the intent's book and loads the book from the database
        // directly.
        if (personalMode) {
            loadData(false);
        } else {
            openSearchDb(bookId, bookIdf);
            loadLocalBook(false);
        }
    }

    /**
     * Outside personal mode the viewer state is also saved app-wide; the bundle keys match the
     * ones initData reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!personalMode) {
            SharedSettings.getInstance().saveViewerState(bookId, bookType, -1, -1);
        }
        outState.putInt("KEY_MICRO_LIB_BOOK_ID", bookId);
        outState.putString("KEY_MICRO_LIB_BOOK_IDF", bookIdf);
        outState.putInt("KEY_MICRO_LIB_BOOK_CID", bookCompanyId);
        outState.putString("KEY_MICRO_LIB_BOOK_CIDF", bookCompanyIdf);
        outState.putString("KEY_MICRO_LIB_BOOK_NAME", bookName);
        outState.putSerializable("KEY_MICRO_LIB_BOOK_EXTEND", readLimit);
        outState.putSerializable("KEY_MICRO_LIB_PAGE_EXTEND", pageExtend);
        outState.putInt("KEY_THEME_COLOR", themeColor);
    }

    /**
     * A fresh start takes ids and name from the intent, with -1 when absent. A recreation takes
     * them from the bundle and also restores readLimit, pageExtend and themeColor, which the
     * intent never supplies.
     */
    private void initData(Bundle savedInstanceState) {
        bv = getIntent().getLongExtra("KEY_MICRO_LIB_BV", -1L);

        if (savedInstanceState == null) {
            bookId = getIntent().getIntExtra("KEY_MICRO_LIB_BOOK_ID", -1);
            bookIdf = getIntent().getStringExtra("KEY_MICRO_LIB_BOOK_IDF");
            bookCompanyId = getIntent().getIntExtra("KEY_MICRO_LIB_BOOK_CID", -1);
            bookCompanyIdf = getIntent().getStringExtra("KEY_MICRO_LIB_BOOK_CIDF");
            bookName = getIntent().getStringExtra("KEY_MICRO_LIB_BOOK_NAME");
        } else {
            bookId = savedInstanceState.getInt("KEY_MICRO_LIB_BOOK_ID", -1);
            bookIdf = savedInstanceState.getString("KEY_MICRO_LIB_BOOK_IDF");
            bookCompanyId = savedInstanceState.getInt("KEY_MICRO_LIB_BOOK_CID", -1);
            bookCompanyIdf = savedInstanceState.getString("KEY_MICRO_LIB_BOOK_CIDF");
            bookName = savedInstanceState.getString("KEY_MICRO_LIB_BOOK_NAME");
            readLimit = (ReadLimit) savedInstanceState.getSerializable("KEY_MICRO_LIB_BOOK_EXTEND");
            pageExtend = (PageExtend) savedInstanceState.getSerializable("KEY_MICRO_LIB_PAGE_EXTEND");
            themeColor = savedInstanceState.getInt("KEY_THEME_COLOR");
        }
    }

    /**
     * The event's component wins; without one the current search is used, and with no current
     * search nothing opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchClick(SearchRequestEvent event) {
        MicroLibComponent currentSearch = event.component == null ? getCurrentSearch() : event.component;
        if (currentSearch != null)
            openSearch(currentSearch, event.keyword);
    }

    /**
     * Reuses the fragment tagged TAG_GROUP_DETAIL when one exists and builds a new one from
     * event.group only otherwise. The transaction goes on the back stack, so back undoes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void openGroupDetail(GroupDetailEvent event) {
        FragmentManager fm = fragmentManager();
        FragmentTransaction ft = FragmentHelper2.beginTransaction(fm);

        MicroLibGroupDetailFragment groupDetailFragment = (MicroLibGroupDetailFragment) fm.findFragmentByTag("TAG_GROUP_DETAIL");

        if (groupDetailFragment == null) {
            groupDetailFragment = MicroLibGroupDetailFragment.newInstance(event.group);
            ft.add(containerId, groupDetailFragment, "TAG_GROUP_DETAIL");
        }

        ft.addToBackStack(null);
        ft.show(groupDetailFragment).commit();
    }

    /**
     * isMenuEnabled reads this fragment to decide the menu state.
     */
    public MicroLibGroupDetailFragment findGroupDetail(FragmentManager fm) {
        return (MicroLibGroupDetailFragment) fm.findFragmentByTag("TAG_GROUP_DETAIL");
    }

    /**
     * Same reuse-by-tag pattern as the group detail, keyed TAG_CATE_TOP_LIST and built from the
     * event's category and level.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCateLevelTopListEvent(CateSelectEvent event) {
        FragmentManager fm = fragmentManager();
        FragmentTransaction ft = FragmentHelper2.beginTransaction(fm);

        MicroLibCateTopFragment catTopListFragment = (MicroLibCateTopFragment) fm.findFragmentByTag("TAG_CATE_TOP_LIST");

        if (catTopListFragment == null) {
            catTopListFragment = MicroLibCateTopFragment.newInstance(event.cate, event.level);

            ft.add(containerId, catTopListFragment, "TAG_CATE_TOP_LIST");
        }

        ft.addToBackStack(null);
        ft.show(catTopListFragment).commit();
    }

    /**
     * Opens search on the current component with the event's keyword.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchClick(SearchKeywordEvent event) {
        openSearch(getCurrentSearch(), event.keyword);
    }

    /**
     * Reuses TAG_CATE_ITEM if present, otherwise builds it from the event's category with false as
     * its flag; it is stacked so back returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCateItemClick(CateItemEvent event) {
        FragmentManager fm = fragmentManager();
        FragmentTransaction ft = FragmentHelper2.beginTransaction(fm);

        MicroLibCateItemFragment cateItemFragment = (MicroLibCateItemFragment) fm.findFragmentByTag("TAG_CATE_ITEM");

        if (cateItemFragment == null) {
            cateItemFragment = MicroLibCateItemFragment.newInstance(event.cate, false);

            ft.add(containerId, cateItemFragment, "TAG_CATE_ITEM");
        }

        ft.addToBackStack(null);
        ft.show(cateItemFragment).commit();
    }

    /**
     * Reuses TAG_CATE if present, otherwise builds it from the event's category; it is stacked so
     * back returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCateClick(CateClickEvent event) {
        FragmentManager fm = fragmentManager();
        FragmentTransaction ft = FragmentHelper2.beginTransaction(fm);

        MicroLibCateFragment cateFragment = (MicroLibCateFragment) fm.findFragmentByTag("TAG_CATE");

        if (cateFragment == null) {
            cateFragment = MicroLibCateFragment.newInstance(event.cate);

            ft.add(containerId, cateFragment, "TAG_CATE");
        }

        ft.addToBackStack(null);
        ft.show(cateFragment).commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickDetailSearch(SearchClickEvent event) {
        // The component of the search bar tapped becomes the library's current search.
        if (event.component != null) setCurrentSearch(event.component);
        openSearch(getCurrentSearch(), null);
    }

    /**
     * Personal mode shows only the personal button. Single-book mode shows return, share and
     * favourite, and leaves the buy button to updateBuyButtonVisibility.
     */
    private void updateButtonsVisibility() {
        if (personalMode) {
            btnReturn.setVisibility(View.GONE);

            btnBuy.setVisibility(View.GONE);
            btnFav.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
            btnPersonal.setVisibility(View.VISIBLE);
        } else {
            btnReturn.setVisibility(View.VISIBLE);

            updateBuyButtonVisibility();

            btnShare.setVisibility(View.VISIBLE);
            btnFav.setVisibility(View.VISIBLE);
            btnPersonal.setVisibility(View.GONE);
        }
    }

    /**
     * Before a book is applied, the buy button keeps its current visibility; afterwards buyMode 0
     * hides it and any other mode shows it.
     */
    private void updateBuyButtonVisibility() {
        if (book != null) {
            btnBuy.setVisibility(buyMode == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A finished search can add history, so the history lists are reread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHotWordEvent(SearchDoneEvent event) {
        loadHotWords();
    }

    /**
     * Reads history on the IO scheduler. The lists are handed over through setSearchHistory and a
     * SearchHistoryUpdatedEvent, so the completion callback has nothing to do.
     */
    public void loadHotWords() {
        disposables.add(
                io.reactivex.Completable.create(this::loadSearchHistory)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(() -> doNothing(), ErrorLogger::log)
        );
    }

    private static void doNothing() {
    }

    /**
     * Queries the user's history and the common history (user id -1) for the current book; the
     * event is posted from the IO thread.
     */
    private void loadSearchHistory(final io.reactivex.CompletableEmitter emitter) {
        setSearchHistory(SearchHistoryDao.getInstance().query(bookId, bookIdf, MyApplication.instance.member.id),
                SearchHistoryDao.getInstance().query(bookId, bookIdf, -1));
        EventBus.getDefault().post(new SearchHistoryUpdatedEvent());
    }

    public void setSearchHistory(List<SearchHistoryRecord> userHistory, List<SearchHistoryRecord> commonHistory) {
        userSearchHistory = userHistory;
        commonSearchHistory = commonHistory;
    }

    /**
     * isReadBlocked counts an item read while it checks, so opening a detail uses up one read. A
     * refused read opens the login or purchase flow and no detail. A random tag lets several
     * detail fragments stack.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void openItemDetail(CateBookSelectEvent event) {
        if (isReadBlocked(false))
            return;
        if (event.item != null) {
            FragmentTransaction ft = FragmentHelper2.beginTransaction(fragmentManager());

            MicroLibItemDetailFragment itemDetailFragment = MicroLibItemDetailFragment.newInstance(MicroLibItem.of(
                event.item));

            ft.add(containerId, itemDetailFragment, UUID.randomUUID().toString());
            ft.addToBackStack(null);
            ft.show(itemDetailFragment).commit();

            //记录浏览信息
            saveBrowseAsync(event.item);
        }
    }

    //刷新产品页面信息
    private void refreshPageFragment() {
        // Only an existing page fragment is reloaded; before one is added, this does nothing.
        MicroLibPageFragment f = (MicroLibPageFragment) fragmentManager().findFragmentByTag("TAG_FRAG_MICRO_PAGE");
        if (f != null) f.reloadPages();
    }

    /**
     * On first use, adds the page fragment to its own container and, in personal mode, the
     * personal page through the platform manager. commitFragments then decides which one is
     * visible.
     */
    private void showMainFragments() {
        FragmentManager fm = fragmentManager();
        FragmentTransaction ft = FragmentHelper2.beginTransaction(fm);
        MicroLibPageFragment f = (MicroLibPageFragment) fm.findFragmentByTag("TAG_FRAG_MICRO_PAGE");
        if (f == null) {
            f = MicroLibPageFragment.newInstance();
            ft.add(R.id.frag_container_micro_lib, f, "TAG_FRAG_MICRO_PAGE");
        }

        PersonalFragment fPersonal = null;
        if (personalMode) {
            fPersonal = findPersonalFragment(fm);
            if (fPersonal == null) {
                fPersonal = PersonalFragment.newInstance();
                // The personal page is of the older generation (android.app): its own manager adds it.
                getFragmentManager().beginTransaction().add(personalContainerId(), fPersonal, "TAG_FRAG_PERSONAL_PAGE").commit();
            }
        }
        commitFragments(ft, f, fPersonal);
    }

    /**
     * The two fragments live in different managers, so each gets its own transaction. In personal
     * mode, viewMode 0 shows the library and hides the personal page, and any other mode does the
     * reverse. Outside personal mode only the library is shown. ft is committed last on every
     * path.
     */
    private void commitFragments(FragmentTransaction ft, Fragment libFragment, android.app.Fragment personalFragment) {
        if (personalMode) {
            android.app.FragmentTransaction personalFt = getFragmentManager().beginTransaction();
            if (viewMode == 0) {
                ft.show(libFragment);
                personalFt.hide(personalFragment).commit();
            } else {
                ft.hide(libFragment);
                personalFt.show(personalFragment).commit();
            }
        } else {
            ft.show(libFragment);
        }
        ft.commit();
    }

    /**
     * Looks up the tag in the platform manager, where showMainFragments adds the personal page.
     */
    private PersonalFragment findPersonalFragment(FragmentManager fragmentManager) {
        return (PersonalFragment) getFragmentManager().findFragmentByTag("TAG_FRAG_PERSONAL_PAGE");
    }

    private void refreshPersonalPage() {
        PersonalFragment f = findPersonalFragment(fragmentManager());
        if (f != null)
            f.refreshData();
    }

    @Override
    public void popCurrentFragment() {
        fragmentManager().popBackStack();
    }

    /**
     * Back from a hosted fragment pops one back-stack entry, the same as popCurrentFragment.
     */
    @Override
    public void onBackRequested() {
        fragmentManager().popBackStack();
    }

    /**
     * Acts only when another view is showing. Returning to viewMode 0 swaps the fragments and
     * tells the detail controller it is visible again.
     */
    public void switchToLibrary() {
        if (viewMode != 0) {
            viewMode = 0;
            showMainFragments();
            refreshDetailCallback();
        }
    }

    /**
     * Full-screen fragments go into container_full_micro_lib; -1 marks that there is no popup
     * container.
     */
    @Override
    protected void initContainers() {
        containerId = R.id.container_full_micro_lib;
        popupContainerId = -1;
    }

    /**
     * A non-forced call with items already loaded only posts ChangeSearchOptionEvent again.
     * Otherwise items are queried on the IO scheduler, and the event is posted on the main thread
     * after they are stored.
     */
    @SuppressLint("CheckResult")
    public void refreshLibList(boolean isForce) {
        if (!isForce && items != null && !items.isEmpty()) {
            EventBus.getDefault().post(new ChangeSearchOptionEvent());
            return;
        }
        disposables.add(io.reactivex.Observable.create((io.reactivex.ObservableOnSubscribe<List<BookItem>>) this::loadItems)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onItemsLoaded, ErrorLogger::log));
    }

    /**
     * Queries the items of the current book for the logged-in member.
     */
    private void loadItems(io.reactivex.ObservableEmitter emitter) {
        emitter.onNext(BookItemDao.getInstance().query(bookId, bookIdf, MyApplication.instance.member.id));
    }

    private void onItemsLoaded(List<BookItem> list) {
        items = list;
        EventBus.getDefault().post(new ChangeSearchOptionEvent());
    }

    private static void ignoreError(Throwable e1) {
    }

    /**
     * Gate for a read. buyMode 0 counts the read when blocking and always allows it. Mode 1 checks
     * the limits and opens the login page when refused; mode 2 and any other value check and start
     * the purchase when refused. Example: mode 1 with a daily item limit of 5, all used, returns
     * false and opens the login page.
     */
    public boolean tryCountRead(boolean isSection, boolean isBlocking) {
        if (buyMode == 0) {
            countReadIfAllowed(isSection, true, isBlocking);
            return true;
        }

        if (buyMode == 1) {
            boolean isAllowed = checkReadLimit(isSection, isBlocking);

            if (!isAllowed) {
                showPurchaseDialog();
            }

            return isAllowed;
        }

        boolean isAllowed = checkReadLimit(isSection, isBlocking);

        if (!isAllowed) {
            purchaseAndRecord();
        }

        return isAllowed;
    }

    /**
     * Always blocking, so a check that passes here also increments and saves the counters.
     */
    public boolean isReadBlocked(boolean isSection) {
        return !tryCountRead(isSection, true);
    }

    /**
     * Refuses unless both readStat and readLimit exist. A date window is checked first, then a
     * count limit; a limit with neither a total nor a daily rule refuses. Times are in Unix
     * seconds.
     */
    boolean checkReadLimit(boolean isSection, boolean isBlocking) {
        boolean result = false;
        int currentTime = (int) (System.currentTimeMillis() / 1000);

        if (readStat != null && readLimit != null) {
            int stampDiff = currentTime - readStat.startTime;

            if (readLimit.isDaysLimit()) {
                // Days are converted to seconds: a 3-day limit is 259200, so a first read 300000
                // seconds ago is past it and refused.
                int duration = readLimit.days * 24 * 60 * 60;

                if (stampDiff > duration) return result;
            } else if (readLimit.isPeriodLimit()) {
                long now = currentTime;
                // A read is allowed only between startTime and endTime, both ends included.
                if (now < readLimit.startTime || now > readLimit.endTime) {
                    return result;
                }
            }

            if (readLimit.isTotalLimit()) {
                // A total limit compares itself with the lifetime count: itemCount 10 with
                // itemTotalCount 9 allows one more read, and 10 refuses.
                boolean isAllowedToRead = isSection ?
                        readLimit.sectionCount > readStat.sectionTotalCount :
                        readLimit.itemCount > readStat.itemTotalCount;

                return countReadIfAllowed(isSection, isAllowedToRead, isBlocking);
            } else if (readLimit.isDailyLimit()) {
                int lastTime = isSection ?
                        readStat.sectionDailyTime :
                        readStat.itemDailyTime;

                // A full day (86400 seconds) since the last daily window starts a new one, and the
                // read is allowed without checking the count. Example: last 1000 and now 90000
                // give 89000, which is a new day.
                if (currentTime - lastTime >= 24 * 60 * 60) {
                    countReadEvent(isSection, currentTime, isBlocking);

                    return true;
                } else {
                    // Within the day, the daily count must stay under the limit: a limit of 5 with
                    // 4 used allows the read and counts it up to 5; with 5 used it refuses.
                    boolean isAllowedToRead = isSection ?
                            readLimit.sectionCount > readStat.sectionDailyCount :
                            readLimit.itemCount > readStat.itemDailyCount;

                    return countReadIfAllowed(isSection, isAllowedToRead, isBlocking);
                }
            }
        }

        return result;
    }

    /**
     * Only blocking calls change the counters; a non-blocking call just reports whether the read
     * would be allowed. Total and daily counts rise together and are saved off the main thread.
     */
    boolean countReadIfAllowed(boolean isSection, boolean isAllowedToRead, boolean isBlocking) {
        if (isAllowedToRead) {
            if (isBlocking) {
                if (isSection) {
                    readStat.sectionTotalCount++;
                    readStat.sectionDailyCount++;
                } else {
                    readStat.itemTotalCount++;
                    readStat.itemDailyCount++;
                }

                saveReadStatAsync(isSection);
            }

            return true;
        }

        return false;
    }

    private void saveReadStatAsync(final boolean isSection) {
        MyApplication.instance.executorService.execute(() -> saveReadStat(isSection));
    }

    /**
     * Runs on the executor. The stat is saved under the current bookId and bookIdf, with isSection
     * choosing which counters are written.
     */
    private void saveReadStat(boolean isSection) {
        if (readStat != null) {
            ReadStatStore.getInstance().save(bookId, bookIdf, readStat, isSection);
        }
    }

    // 新的一天: 当日计数重置为1
    private void countReadEvent(boolean isSection, int currentTime, boolean isBlocking) {
        // Non-blocking calls leave the counters untouched. The total still grows by one, while the
        // daily count restarts at 1 and the window starts at currentTime.
        if (isBlocking) {
            if (isSection) {
                readStat.sectionTotalCount++;
                readStat.sectionDailyCount = 1;
                readStat.sectionDailyTime = currentTime;
            } else {
                readStat.itemTotalCount++;
                readStat.itemDailyCount = 1;
                readStat.itemDailyTime = currentTime;
            }

            saveReadStatAsync(isSection);
        }
    }

    @Override
    public int getPageThemeColor() {
        return themeColor;
    }

    /**
     * With no group detail open, the menu is enabled; otherwise it follows the detail's loadMore
     * flag.
     */
    @Override
    public boolean isMenuEnabled() {
        MicroLibGroupDetailFragment groupDetailFragment = findGroupDetail(fragmentManager());
        return groupDetailFragment == null ? true : groupDetailFragment.loadMore;
    }

    public void setGroupDetailMenu(GroupDetailMenuFragment menu) {
        groupDetailMenu = menu;
    }

    /**
     * Stores the interaction response off the main thread, then reloads the local book on the main
     * thread whether or not the save succeeded.
     */
    @SuppressLint("CheckResult")
    public void loadCachedReadData(
            final String requestData, final int isbnDiff, final boolean isEventBus) {
        disposables.add(
                io.reactivex.Completable.create(emitter -> searchInDb(requestData, isbnDiff, emitter))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(() -> onInteractionSaved(isEventBus), e -> onInteractionError(isEventBus, e))
        );
    }

    /**
     * Opens a session for the save and closes it in finally. A failed save is only logged and the
     * emitter still completes, so loading continues.
     */
    private static void searchInDb(String response, int libId, io.reactivex.CompletableEmitter emitter) {
        DbSession session = DbSessionManager.getInstance().openSession();
        try {
            ResponseParser.saveInteraction(session, response, libId);
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            DbSessionManager.getInstance().closeSession();
        }

        emitter.onComplete();
    }

    private void onInteractionSaved(boolean isEventBus) {
        loadLocalBook(isEventBus);
    }

    private void onInteractionError(boolean isEventBus, Throwable e1) {
        ErrorLogger.log(e1);
        loadLocalBook(isEventBus);
    }

    public MicroLibComponent getCurrentSearch() {
        return component;
    }

    public void setCurrentSearch(MicroLibComponent currentSearch) {
        component = currentSearch;
    }

    /**
     * Each call stacks a new search fragment under a random tag, so repeated searches pile up on
     * the back stack and each back press removes one.
     */
    private void openSearch(MicroLibComponent current, String keyword) {
        FragmentManager fm = fragmentManager();
        FragmentTransaction ft = FragmentHelper2.beginTransaction(fm);
        MicroLibSearchFragment searchFragment = MicroLibSearchFragment.newInstance(current, keyword);
        ft.add(containerId, searchFragment, UUID.randomUUID().toString());
        ft.addToBackStack(null);
        ft.show(searchFragment).commit();
    }

    /**
     * favorite 1 stores the item for the current book and member, and any other value deletes it;
     * the call runs on the caller's thread.
     */
    @Override
    public void onFavoriteChanged(BookItem item) {
        if (item.favorite == 1) {
            FavoriteDao.getInstance().saveFavorite(item, bookId, bookIdf, MyApplication.instance.member.id);
        } else {
            FavoriteDao.getInstance().deleteFavorite(item, bookId, bookIdf, MyApplication.instance.member.id);
        }
    }

    private void saveBrowseAsync(BookItem item) {
        MyApplication.instance.executorService.execute(() -> saveBrowse(item));
    }

    /**
     * Runs on the executor. After the browse record is saved, the item list is requeried by force
     * so it reflects the new history.
     */
    private void saveBrowse(BookItem item) {
        BrowseHistoryDao.getInstance().save(item, bookId, bookIdf, MyApplication.instance.member.id);

        refreshLibList(true);
    }

    /** Items per page of a group or search list. */
    public int pageLimit = 20;
    /** The library's page settings, read by the home page. */
    public PageConfig bookExtend;
    /**
     * Kept across configuration changes through onRetainCustomNonConfigurationInstance and picked
     * up again in onCreate.
     */
    private FragmentStateStore stateStore;

    public FragmentStateStore getStateStore() {
        return stateStore;
    }

    /** The pages' kept lists outlive a recreation of the screen. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return stateStore;
    }

    /** A list or detail could not be loaded. */
    public void onLoadFailed() {
        showNetworkError();
    }

    /**
     * Closing a fragment pops the top back-stack entry.
     */
    @Override
    public void onFragmentClose() {
        popCurrentFragment();
    }

    /** The detail's favourite button: the item becomes a favourite, or stops being one (the open lists are told). */
    @Override
    public void showItem(MicroLibItem item) {
        // The member id is captured on the calling thread. On the executor, favStatus 1 removes
        // the favourite and any other value adds it.
        final int userId = MyApplication.instance.member.id;
        MyApplication.instance.executorService.execute(() -> {
            if (item.favStatus == 1) FavoriteManager.getInstance().removeFavorite(item, bookId, bookIdf, userId);
            else FavoriteManager.getInstance().addFavorite(item, bookId, bookIdf, userId);
        });
    }

    /** The first item of the first page names the title while the library has no name of its own. */
    public void showItem(BookItem item) {
        // Once a name is set, later items no longer change the title.
        if (bookName == null || bookName.isEmpty()) {
            bookName = item.title;
            TextViewUtils.setText(tvTitle, bookName);
        }
    }
}
