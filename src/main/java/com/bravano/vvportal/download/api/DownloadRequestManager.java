/*
 * Fetches a book's view metadata from the server, turns the JSON into a BookInfo row and related
 * link, BGM, menu and media rows, and stores them through ViewerDAO before handing the item back
 * to DownloadManager. A request starts at getBookViewInfo, whose callback hands the response to
 * the application executor, where parseBookViewInfo runs; for a PDF book that names a media
 * archive it chains into getBookJsonZip, whose callback runs five parsers in a fixed order and
 * then calls requestFinish. Every failure path ends in requestError, which broadcasts and stops
 * the book's download. getUpdateInfo is a separate flow that reports to DownloadManager whether a
 * downloaded book needs an update. The class is a lazily created singleton.
 */
package com.bravano.vvportal.download.api;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.interfaces.ITypeRequestListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.pdfviewer.entity.BookMenu;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookLink;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookMedia;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.DownloadInfo;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.PageBGM;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.entity.LinkSetting;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRequestManager {

    /**
     * volatile is required by the double-checked locking in getInstance: without it another thread
     * could see a non-null reference to an object whose construction is not yet visible.
     */
    private volatile static DownloadRequestManager instance;

    private DownloadRequestManager() {
    }

    public static DownloadRequestManager getInstance() {
        // The first unsynchronized check skips locking once the instance exists; the second,
        // inside the lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (DownloadRequestManager.class) {
                if (instance == null) {
                    instance = new DownloadRequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns DownloadManager's isLastItem result for the item. When it is false the two request
     * methods that use it do nothing at all, so neither requestFinish nor requestError is reached
     * for that item.
     */
    private boolean whetherSendRequest(DownloadInfo item) {
        return DownloadManager.getInstance().isLastItem(item);
    }

    /**
     * Entry point for fetching one book's view info, keyed by bookId, bookIdentifier and
     * bookCompanyIdentifier from the DownloadInfo.
     */
    public void getBookViewInfo(final DownloadInfo item) {
        if (whetherSendRequest(item)) {
            DownloadRequestModel.getInstance().getBookViewInfo(
                    item.bookId,
                    item.bookIdentifier,
                    item.bookCompanyIdentifier,
                    new VVPRequestCallback() {
                        @Override
                        public void onResponse(final String response) {
                            // Parsing and database writes are moved onto MyApplication's
                            // executorService instead of running inside the network callback.
                            MyApplication.instance.executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        parseBookViewInfo(response, item);
                                    } catch (Exception e) {
                                        requestError(item.bookId, item.memberId);
                                        LogTool.error(e);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            // A transport-level failure takes the same exit as a parse failure:
                            // broadcast, then stop the download for this book and member.
                            requestError(item.bookId, item.memberId);
                        }
                    }
            );
        }
    }

    private void parseBookViewInfo(String response, DownloadInfo item) throws JSONException, SQLException {
        JSONObject json = new JSONObject(response);
        // optInt yields 0 when "status" is absent, so a response without it falls through to the
        // error branch.
        int status = json.optInt("status");
        // Only status 1 counts as success; every other value ends in requestError.
        if (status == 1) {
            JSONObject jsonObj = json.optJSONObject("book");
            // A successful status without a "book" object is also treated as an error.
            if (jsonObj != null) {
                //'书籍id'
                int bookId = jsonObj.optInt("book_id");
                //'页数',
                int bookPage = jsonObj.optInt("book_page");
                //'试读',
                int bookTrial = jsonObj.optInt("book_trial");
                //'书籍大小',
                long bookSize = jsonObj.optLong("book_size");
                //'书籍宽',
                int bookWidth = jsonObj.optInt("book_width");
                //'书籍高',
                int bookHeight = jsonObj.optInt("book_height");
                //'整书bgm',
                int bookBgm = jsonObj.optInt("book_bgm");
                //'整书bgm起始页码',
                String bookBgmStart = jsonObj.optString("book_bgm_start");
                //'整书bgm结束页码',
                String bookBgmEnd = jsonObj.optString("book_bgm_end");
                //'整书bgm是否循环',
                int bookBgmLoop = jsonObj.optInt("book_bgm_loop");
                //'页bgm是否循环',
                int bookPageBgmLoop = jsonObj.optInt("book_page_bgm_loop");
                //'书籍显示',
                int bookDisplay = jsonObj.optInt("book_display");
                //'书籍菜单是否需要显示',
                int bookMenuVisible = jsonObj.optInt("book_menu_visible");
                //公司identifier
                String companyIdentifier = jsonObj.optString("company_identifier");
                //书籍identifier
                String bookIdentifier = jsonObj.optString("book_identifier");
                //书籍类型
                int bookType = jsonObj.optInt("book_type");
                //书籍更新时间
                long bookUpdateTime = jsonObj.optLong("book_bgm_update_time");
                //书籍文件路径
                String fileUrl;
                //书籍压缩包名
                JSONObject bookParseFiles = jsonObj.optJSONObject("book_parse_file_name");
                // The folder is chosen from the local item's bookType, not from the bookType read
                // from the response. Example: company_identifier "c1" and book_identifier "b1"
                // with item.bookType 1 give "files/c1/epub/b1", otherwise "files/c1/pdf/b1".
                // optString returns "" for missing keys, which would give "files//pdf/".
                if (item.bookType == 1) {
                    // epub路径 files/company_identifier/epub/book_identifier
                    fileUrl = String.format("files/%s/epub/%s", companyIdentifier, bookIdentifier);
                } else {
                    // pdf路径 files/company_identifier/pdf/book_identifier
                    fileUrl = String.format("files/%s/pdf/%s", companyIdentifier, bookIdentifier);
                }

                // Without book_parse_file_name the book is rejected even though fileUrl was
                // already built.
                if (bookParseFiles != null) {
                    if (item.bookType == 1) {
                        // epub解析
                        // epub压缩包名
                        String epubNm = bookParseFiles.optString("epub_nm");
                        //epub加密压缩包名
                        String epubAuthNm = bookParseFiles.optString("auth_nm");

                        // The epub row keeps only id, trial, size, display, menu visibility, type
                        // and update time from the response; page count, size, BGM and font fields
                        // are zeroed or empty, and the auth archive and epub archive paths fill
                        // the positions the PDF branch uses for the keya zip and PDF URLs.
                        BookInfo bookInfo = new BookInfo(bookId, 0, bookTrial, bookSize, 0, 0, 0, "", "", 0, 0, bookDisplay, bookMenuVisible, "", fileUrl, bookType, bookUpdateTime, fileUrl + "/" + epubAuthNm, fileUrl + "/" + epubNm, "", "", "", "");

                        // resetBookInfo stores the row before requestFinish, so the book's info is
                        // in the database when DownloadManager continues.
                        ViewerDAO.getInstance().resetBookInfo(bookInfo);

                        // The epub branch never fetches the media archive and finishes right away.
                        requestFinish(item);
                    } else {
                        // pdf版解析
                        // keya压缩包名
                        String keyaNm = bookParseFiles.optString("keya_nm");
                        //加密映射文件
                        String authMappingNm = bookParseFiles.optString("auth_mapping_nm");
                        //pdf映射文件名
                        String pdfMappingNm = bookParseFiles.optString("pdf_mapping_nm");
                        //加密pdf名
                        String authNm = bookParseFiles.optString("auth_nm");
                        //pdf名
                        String pdfNm = bookParseFiles.optString("pdf_nm");
                        //字体名
                        String fontNm = bookParseFiles.optString("font_nm");
                        // media压缩包名
                        String mediaNm = bookParseFiles.optString("media_nm");
                        // 首页pdf包名
                        String firstPdfNm = bookParseFiles.optString("first_pdf_nm");
                        // 字体文件地址
                        String fontUrl = fileUrl + "/" + fontNm;
                        // keya压缩包
                        String bigZipUrl = fileUrl + "/" + keyaNm;
                        // media压缩包
                        String mediaDataUrl = fileUrl + "/" + mediaNm;
                        // pdf大包
                        String bigPdfUrl = fileUrl + "/" + pdfNm;
                        // 首页包
                        String firstPdfUrl = fileUrl + "/" + firstPdfNm;

                        // Each archive URL is fileUrl plus "/" plus its name, e.g. keya_nm "k.zip"
                        // under "files/c1/pdf/b1" gives "files/c1/pdf/b1/k.zip"; the mapping and
                        // auth names are stored bare, without the folder prefix.
                        BookInfo bookInfo = new BookInfo(bookId, bookPage, bookTrial, bookSize, bookWidth, bookHeight, bookBgm, bookBgmStart, bookBgmEnd, bookBgmLoop, bookPageBgmLoop, bookDisplay, bookMenuVisible, fontUrl, fileUrl, bookType, bookUpdateTime, bigZipUrl, bigPdfUrl, firstPdfUrl, pdfMappingNm, authNm, authMappingNm);

                        // This write must precede getBookJsonZip, because mediaListParseFromZip
                        // later reads bookFileUrl back from this stored row.
                        ViewerDAO.getInstance().resetBookInfo(bookInfo);

                        // When media_nm is present, requestFinish is deferred until the media
                        // archive has been fetched and parsed; otherwise the item finishes now.
                        if (!TextUtils.isEmpty(mediaNm)) {
                            getBookJsonZip(item, bookInfo, mediaDataUrl);
                        } else {
                            requestFinish(item);
                        }
                    }
                } else {
                    requestError(item.bookId, item.memberId);
                }
            } else {
                requestError(item.bookId, item.memberId);
            }
        } else {
            // Status 4012 additionally sends a local "book_invalid" broadcast before the usual
            // error handling.
            if (status == 4012) {
                BroadcastTool.sendLocalBroadcast(new Intent("book_invalid"));
            }
            requestError(item.bookId, item.memberId);
        }
    }

    /**
     * Second stage for PDF books: downloads the media archive at mediaDataUrl and fills the
     * per-book tables from the JSON strings it yields. It is gated by whetherSendRequest again, so
     * a false result here also ends the item with no finish or error.
     */
    private void getBookJsonZip(final DownloadInfo item, BookInfo bookInfo, String mediaDataUrl) {
        if (whetherSendRequest(item)) {
            DownloadRequestModel.getInstance().getBookJsonZip(
                    bookInfo,
                    item.bookId,
                    mediaDataUrl,
                    new ITypeRequestListener() {
                        @Override
                        public void onResponse(final String[] responseArr) {
                            MyApplication.instance.executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // responseArr is read by fixed position, 0 to 4: link
                                        // settings, page BGM, menu, links, media. Fewer than five
                                        // entries throws ArrayIndexOutOfBoundsException, which the
                                        // catch turns into requestError. If one parser throws, the
                                        // tables handled before it keep their new rows and the
                                        // later ones are left as they were.
                                        linkSettingParseFromZip(responseArr[0], item);
                                        bookPageBgmParseFromZip(responseArr[1], item);
                                        bookMenuParseFromZip(responseArr[2], item);
                                        linkListParseFromZip(responseArr[3], item);
                                        mediaListParseFromZip(responseArr[4], item);

                                        // Reached only after all five parsers have returned
                                        // without throwing.
                                        requestFinish(item);
                                    } catch (Exception e) {
                                        requestError(item.bookId, item.memberId);
                                        LogTool.error(e);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            requestError(item.bookId, item.memberId);
                        }
                    }
            );
        }
    }

    /**
     * Replaces this book's link settings with those from the archive.
     */
    private void linkSettingParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {
        // 删除掉之前的 zip包里 linkSetting
        ViewerDAO.getInstance().deleteLinkSettingById(item.bookId);

        // The delete above runs before this check, so an empty or null response leaves the book
        // with no link settings rather than the old ones.
        if (!TextUtils.isEmpty(response)) {
            JSONArray jsonArray = new JSONArray(response);

            ArrayList<LinkSetting> settingArr = new ArrayList<>();
            // optJSONObject returns null for non-object entries, and those entries are skipped
            // without error.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    //link_book_id
                    int linkBookId = jsonObj.optInt("link_book_id");
                    //link_type
                    int linkType = jsonObj.optInt("link_type");
                    //link_display
                    int linkDisplay = jsonObj.optInt("link_display");
                    //link_blink
                    int linkBlink = jsonObj.optInt("link_blink");
                    //link_border_color
                    String linkBorderColor = jsonObj.optString("link_border_color");
                    //link_fill_color
                    String linkFillColor = jsonObj.optString("link_fill_color");
                    //link_border_opacity
                    int linkBorderOpacity = jsonObj.optInt("link_border_opacity");
                    //link_fill_opacity
                    int linkFillOpacity = jsonObj.optInt("link_fill_opacity");

                    LinkSetting ls = new LinkSetting(
                            linkBookId,
                            linkType,
                            linkDisplay,
                            linkBorderColor,
                            linkFillColor,
                            linkBorderOpacity,
                            linkFillOpacity,
                            linkBlink);

                    settingArr.add(ls);
                }
            }
            // All settings are written in one insertLinkSetting call after the loop, so a
            // JSONException while parsing means nothing is inserted.
            ViewerDAO.getInstance().insertLinkSetting(settingArr);
        }
    }

    /**
     * Same delete-then-insert pattern as linkSettingParseFromZip, for page background music rows.
     */
    private void bookPageBgmParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {
        // 删除掉之前的 zip包里pageBgm
        ViewerDAO.getInstance().deletePageBGMById(item.bookId);

        if (!TextUtils.isEmpty(response)) {
            JSONArray jsonArray = new JSONArray(response);

            ArrayList<PageBGM> pageBgmArr = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    // 'id'
                    int bgmId = jsonObj.optInt("bgm_id");
                    // 'bgm绑定的书籍id'
                    int bgmBookId = jsonObj.optInt("bgm_book_id");
                    // '媒体表id'
                    int bgmMediaId = jsonObj.optInt("bgm_media_id");
                    // '页bgm起始页码'
                    String bgmStart = jsonObj.optString("bgm_start");
                    // '页bgm结束页码'
                    String bgmEnd = jsonObj.optString("bgm_end");
                    // "页bgm"
                    int bgmBookPage = jsonObj.optInt("bgm_book_page");

                    PageBGM pb = new PageBGM(bgmId, bgmBookId, bgmMediaId, bgmStart, bgmEnd, bgmBookPage);
                    pageBgmArr.add(pb);
                }
            }
            // 插入数据库 pageBgm
            ViewerDAO.getInstance().insertPageBGM(pageBgmArr);
        }
    }

    /**
     * Same delete-then-insert pattern, for table-of-contents menu rows; the stored order comes
     * from menu_order, not from array position.
     */
    private void bookMenuParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {
        // 删除掉之前的 zip包里 bookMenu
        ViewerDAO.getInstance().deleteBookMenuById(item.bookId);

        if (!TextUtils.isEmpty(response)) {
            ArrayList<BookMenu> menuArr = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(response);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);

                if (jsonObj != null) {
                    // 书籍id
                    int menuBookId = jsonObj.optInt("menu_book_id");
                    // 等级
                    int menuLevel = jsonObj.optInt("menu_level");
                    // 目标页码
                    int menuPage = jsonObj.optInt("menu_page");
                    // menu的序号
                    int menuOrder = jsonObj.optInt("menu_order");
                    // menu名
                    String menuValue = jsonObj.optString("menu_value");

                    BookMenu bm = new BookMenu(menuBookId, menuLevel, menuPage, menuOrder, menuValue);
                    menuArr.add(bm);
                }
            }
            // 插入数据库 menu数据
            ViewerDAO.getInstance().insertBookMenu(menuArr);
        }
    }

    /**
     * The link JSON is an object of arrays rather than a flat array, and only the keys "1" to "6"
     * are read; other keys are ignored and a missing key is skipped.
     */
    private void linkListParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {
        // 删除掉之前的 zip包里 linkList
        ViewerDAO.getInstance().deleteBookLinkById(item.bookId);

        if (!TextUtils.isEmpty(response)) {
            JSONObject json = new JSONObject(response);

            ArrayList<BookLink> linkArr = new ArrayList<>();
            // link按键 "1" 到 "6" 分组
            for (int i = 1; i <= 6; i++) {
                JSONArray jsonArray = json.optJSONArray(String.valueOf(i));
                if (jsonArray != null) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        // Unlike the other parsers, getJSONObject throws on a non-object entry,
                        // which aborts the whole archive stage through requestError.
                        JSONObject jsonObj = jsonArray.getJSONObject(j);

                        //link表id
                        int linkId = jsonObj.optInt("link_id");
                        //link_book_id
                        int linkBookId = jsonObj.optInt("link_book_id");
                        //link_page
                        int linkPage = jsonObj.optInt("link_page");
                        //link_position_x
                        int linkPositionX = jsonObj.optInt("link_position_x");
                        //link_position_y
                        int linkPositionY = jsonObj.optInt("link_position_y");
                        //link_position_w
                        int linkPositionW = jsonObj.optInt("link_position_w");
                        //link_position_h
                        int linkPositionH = jsonObj.optInt("link_position_h");
                        //link_show_type
                        int linkShowType = jsonObj.optInt("link_show_type");
                        //link_show_value
                        String linkShowValue = jsonObj.optString("link_show_value");
                        //link_event_type
                        int linkEventType = jsonObj.optInt("link_event_type");
                        //link_font_color
                        String linkFontColor = jsonObj.optString("link_font_color");
                        //link_font_size
                        int linkFontSize = jsonObj.optInt("link_font_size");
                        //link_order
                        int linkOrder = jsonObj.optInt("link_order");

                        // link_event_value
                        String eventValueStr = getEventValue(jsonObj.optString("link_event_value"), linkEventType);

                        // eventValueStr, already flattened by getEventValue, is stored in place of
                        // the raw link_event_value string.
                        BookLink bookLink = new BookLink(linkId, linkBookId, linkPage, linkPositionX, linkPositionY, linkPositionW, linkPositionH, linkShowType, linkEventType, linkShowValue, eventValueStr, linkFontColor, linkFontSize, linkFontColor, linkFontSize, linkOrder);
                        linkArr.add(bookLink);
                    }
                }
            }
            // 插入数据库 link数据
            ViewerDAO.getInstance().insertBookLink(linkArr);
        }
    }

    /**
     * Replaces this book's media rows; each media_file name is turned into a path under the book's
     * stored folder.
     */
    private void mediaListParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {
        // 删除 zip包中存在的 video音频数据
        ViewerDAO.getInstance().deleteMediaListById(item.bookId);

        if (!TextUtils.isEmpty(response)) {
            JSONArray jsonArray = new JSONArray(response);

            ArrayList<BookMedia> mediaArr = new ArrayList<>();

            // If no BookInfo is stored for the book, bookFileUrl stays "" and every media URL
            // becomes "/" plus the file name.
            String bookFileUrl = "";
            // 从数据库获取bookFileUrl
            BookInfo bkInfo = ViewerDAO.getInstance().getBookInfoById(item.bookId);
            // Reads the row written by resetBookInfo in parseBookViewInfo, which is why that write
            // happens before the archive is requested.
            if (bkInfo != null) {
                bookFileUrl = bkInfo.bookFileUrl;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    //books表中的id
                    int mediaBookId = jsonObj.optInt("media_book_id");
                    //media表中的id
                    int mediaId = jsonObj.optInt("media_id");
                    //媒体类型
                    int mediaType = jsonObj.optInt("media_type");
                    //文件大小
                    long mediaSize = jsonObj.optLong("media_size");
                    //音频/媒体文件
                    String mediaFile = jsonObj.optString("media_file");
                    //根据文件名拼接文件地址
                    String mediaUrl = bookFileUrl + "/" + mediaFile;

                    BookMedia bm = new BookMedia(mediaId, mediaType, mediaUrl, mediaSize, mediaBookId);
                    mediaArr.add(bm);
                }
            }
            // 插入数据库 video音频数据
            ViewerDAO.getInstance().insertMediaList(mediaArr);
        }
    }

    // 事件类型2时拼接为 media_id_start_end，多项以 | 分隔
    private String getEventValue(String valueJson, int eventType) throws JSONException {
        // Example for eventType 2:
        // [{"media_id":"5","start":"0","end":"10"},{"media_id":"7","start":"3","end":"8"}] becomes
        // "5_0_10|7_3_8"; an empty array gives "".
        String eventValueStr = "";
        if (eventType == 2) {
            // For type 2 the value must parse as a JSON array; any other string throws
            // JSONException, which aborts the archive stage.
            JSONArray jsonArr = new JSONArray(valueJson);
            int arrCount = jsonArr.length();
            for (int k = 0; k < arrCount; k++) {
                JSONObject obj = jsonArr.getJSONObject(k);
                String mediaIdStr = obj.optString("media_id");
                String startStr = obj.optString("start");
                String endStr = obj.optString("end");
                eventValueStr += mediaIdStr + "_" + startStr + "_" + endStr;
                // The separator is added only between entries, so there is no trailing "|".
                if (k < arrCount - 1) {
                    eventValueStr += "|";
                }
            }
        } else {
            // For every other event type the raw string is returned unchanged, including "" when
            // the key was missing.
            eventValueStr = valueJson;
        }
        return eventValueStr;
    }

    /**
     * userId receives the item's memberId. The loading-finished broadcast is sent first, then
     * DownloadManager is told to stop this book's download.
     */
    private void requestError(int bookId, int userId) {
        BroadcastTool.finishLoadingNotOpenBook(bookId);
        DownloadManager.getInstance().stopDownloadBookById(bookId, userId);
    }

    /**
     * Passes the item back to DownloadManager once its metadata is stored; this is the success
     * exit of both getBookViewInfo and getBookJsonZip.
     */
    private void requestFinish(DownloadInfo item) {
        DownloadManager.getInstance().requestFinish(item);
    }

    /**
     * Asks the server whether a downloaded book has an update since downloadTime. Unlike
     * getBookViewInfo it is not gated by whetherSendRequest, so the request is always sent.
     */
    public void getUpdateInfo(final DownloadInfo downloadInfo) {
        DownloadRequestModel.getInstance().getUpdateList(
                downloadInfo.bookId,
                downloadInfo.bookIdentifier,
                downloadInfo.bookCompanyId,
                downloadInfo.bookCompanyIdentifier,
                downloadInfo.downloadTime,
                new VVPRequestCallback() {
                    @Override
                    public void onResponse(final String response) {
                        MyApplication.instance.executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int updateId = ResponseWorker.parseUpdateInfo(response);
                                    // An update is reported only when the id parsed from the
                                    // response equals this book's id; any other value means no
                                    // update.
                                    if (updateId == downloadInfo.bookId) {
                                        DownloadManager.getInstance().needUpdate(downloadInfo);
                                    } else {
                                        DownloadManager.getInstance().doNotNeedUpdate(downloadInfo);
                                    }
                                } catch (Exception e) {
                                    LogTool.error(e);
                                    // doNotNeedUpdate declares SQLException, so it needs its own
                                    // try even inside the catch; parse failures are therefore
                                    // reported as "no update needed".
                                    try {
                                        DownloadManager.getInstance().doNotNeedUpdate(downloadInfo);
                                    } catch (SQLException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // On a request error doNotNeedUpdate runs directly in the callback rather
                        // than on the executor, and a failed request is also treated as "no update
                        // needed".
                        try {
                            DownloadManager.getInstance().doNotNeedUpdate(downloadInfo);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }
}
