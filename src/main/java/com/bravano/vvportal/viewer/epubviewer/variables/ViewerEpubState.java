/*
 * Holds the EPUB viewer's reading state as a lazily created, process-wide singleton: contents,
 * bookmarks, layout area, progress and display settings, alongside fields inherited from
 * ViewerBaseState. Other classes read and write its public fields directly; for example, the pager
 * checks disablePager on every touch. release drops the instance, so the next getInstance builds
 * fresh defaults.
 */
package com.bravano.vvportal.viewer.epubviewer.variables;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubBookmarkData;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubMenu;
import com.bravano.vvportal.viewer.variables.ViewerBaseState;

import java.util.ArrayList;

public class ViewerEpubState extends ViewerBaseState {
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed object.
     */
    private static volatile ViewerEpubState instance;

    /** 目录数组 */
    public ArrayList<EpubMenu> epubMenuArray;

    /** 书签数组 */
    public ArrayList<EpubBookmarkData> epubBookmarks;

    /** 试读章节数 */
    public int shiduSectionNum;

    /** 奇数页是否在左侧 */
    public boolean isOddLeft;
    /** 是否横屏 */
    public boolean isLand;
    /** 是否显示设置条 */
    public boolean settingBarVisible;
    /** 定格渲染区域X轴起始坐标 */
    public int epubPageX;
    /** 定格渲染区域y轴起始坐标 */
    public int epubPageY;
    /** 定格渲染区域宽 */
    public int epubPageWidth;
    /** 定格渲染区域高 */
    public int epubPageHeight;
    /** 页面上下边框 */
    public int pageBorderTopBottom;
    /** 页面左右边框 */
    public int pageBorderLeftRight;

    /** 阅读章节 */
    public int readSection;
    /** 总章节数 */
    public int totalSection;
    /** 在当前章节整体进度百分比 */
    public float readProgressInSection;

    /** 亮度 */
    public int pageBrightness;
    /** 字体大小 */
    public int fontSize;
    /** 字体类型 */
    public String fontName;
    /** 背景颜色 */
    public String pageColor;
    /** 字体颜色 */
    public String fontColor;
    /** epub字体路径 */
    public String epubFontPath;
    /** epub文件路径 */
    public String epubFilePath;

    public static ViewerEpubState getInstance() {
        // The unlocked check serves the common case. The second check inside the lock stops two
        // threads from each constructing an instance.
        if (instance == null) {
            synchronized (ViewerEpubState.class) {
                if (instance == null) {
                    instance = new ViewerEpubState();
                }
            }
        }
        return instance;
    }

    private ViewerEpubState() {
        super();
        book = new Book();
        isBuy = false;
        bookId = -1;
        // userId is taken from the logged-in member at construction, or -1 if there is none. It is
        // not refreshed until release and a new getInstance.
        userId = MyApplication.instance.member != null ? MyApplication.instance.member.id : -1;
        isOffLineRead = false;
        shidu = true;
        shiduSectionNum = 0;
        isShowMenu = false;
        haveCover = false;
        isOddLeft = false;
        isLand = false;

        toolBarVisible = false;
        settingBarVisible = false;
        searchBarVisible = false;

        epubPageX = 0;
        epubPageY = 0;
        epubPageWidth = 0;
        epubPageHeight = 0;
        pageBorderTopBottom = 0;
        pageBorderLeftRight = 0;
        disablePager = false;

        readSection = 0;
        totalSection = 0;
        readProgressInSection = 0;

        // These defaults differ from the stored defaults in EpubUtil (brightness 125, page color
        // #ffffff). Only fontSize matches, at 24.
        pageBrightness = 50;
        fontSize = 24;
        fontName = "DroidSansFallback.ttf";
        pageColor = "#f6f5f1";
        fontColor = "#333333";//黑色
        epubFontPath = "";
        epubFilePath = "";

        // epubBookmarks is not set here and stays null until assigned.
        epubMenuArray = new ArrayList<>();
        deviceDensity = 0.0f;
    }

    public void initOddLeft() {
        // With a cover, spreads pair 0–1, 2–3; without one, 1–2, 3–4, matching EpubUtil's
        // isOddLeft branches.
        isOddLeft = !haveCover;
    }

    public void switchOddLeft() {
        isOddLeft = !isOddLeft;
    }

    public void release() {
        // Holders of the old reference keep using it; only later getInstance calls create a new
        // one.
        instance = null;
    }

}
