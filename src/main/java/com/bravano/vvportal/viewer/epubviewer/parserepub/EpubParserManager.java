/*
 * Keeps one EpubParser behind a lazily created singleton and feeds it colors, page size, margins
 * and font taken from the shared ViewerEpubState singleton; most other methods simply forward to
 * the parser. initEpubBook has to run first: it opens the file path held in the state, sets the
 * parse range, then pushes the color and spacing settings. Lookups by absolute book page number
 * are turned into a section number plus a page within that section before an image or text is
 * requested. release frees the parser's library and clears the singleton, so the next getInstance
 * builds a fresh manager and parser.
 */
package com.bravano.vvportal.viewer.epubviewer.parserepub;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravano.vvportal.viewer.epubviewer.entity.EpubMenu;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubPageData;
import com.bravano.vvportal.viewer.epubviewer.variables.ViewerEpubState;
import com.stsepub.EpubToc;

import java.util.ArrayList;

public class EpubParserManager {
    /**
     * Volatile so that, with the double-checked locking in getInstance, another thread never sees
     * a reference to a partly built manager.
     */
    private static volatile EpubParserManager instance = null;
    /**
     * Each manager owns exactly one parser for its whole life; release frees this parser rather
     * than replacing it.
     */
    private EpubParser epubParser = new EpubParser();

    public static EpubParserManager getInstance(){
        // The unlocked check skips synchronization once the manager exists, and the second check
        // inside the lock stops two threads that both saw null from each creating one.
        if(instance == null){
            synchronized (EpubParserManager.class){
                if(instance == null){
                    instance = new EpubParserManager();
                }
            }
        }
        return instance;
    }

    private EpubParserManager(){
    }

    //初始化epub管理器
    public boolean initEpubBook(boolean shidu, int sectionNum) {
        // Stays false if the file does not open or anything throws, and parse range, colors and
        // spacing are applied only after a successful open.
        boolean isSuccess = false;
        try {
            ViewerEpubState epubState = ViewerEpubState.getInstance();
            //打开epub文件
            isSuccess = epubParser.openEpubFile(epubState.epubFilePath);

            if (isSuccess) {
                epubParser.setParseRange(shidu, sectionNum);
                epubColorParamChange();
                epubSpaceParamChange();
            }
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    //颜色参数修改时调用
    public void epubColorParamChange() {
        ViewerEpubState epubState = ViewerEpubState.getInstance();
        // Color.parseColor throws IllegalArgumentException for an unrecognized color string;
        // during initEpubBook that is caught and reported as failure, but a direct call lets it
        // propagate.
        epubParser.setPageColor(Color.parseColor(epubState.pageColor));
        epubParser.setFontColor(Color.parseColor(epubState.fontColor));
        // Both colors are set before changeColorParam is called, so the parser applies them
        // together.
        epubParser.changeColorParam();
    }

    //文字空间参数设置
    public void epubSpaceParamChange() {
        ViewerEpubState epubState = ViewerEpubState.getInstance();

        // In landscape two pages sit side by side, so each gets half the view width, for example
        // 1600 gives 800 per page; integer division drops an odd pixel.
        int onePageWidth = 0;
        if (epubState.isLand) {
            //横屏时
            onePageWidth = epubState.epubPageWidth / 2;
        } else {
            //竖屏时
            onePageWidth = epubState.epubPageWidth;
        }

        boolean isSpaceParamChange = epubParser.checkSpaceParamChange(onePageWidth, epubState.epubPageHeight, epubState.pageBorderTopBottom, epubState.pageBorderLeftRight, epubState.fontSize, epubState.epubFontPath);
        // The setters and changeSpaceParam run only when the parser reports a change, so calling
        // this with unchanged settings skips the relayout step.
        if (isSpaceParamChange) {
            //文字空间参数发生了更改
            epubParser.setViewSizeAndBorder(onePageWidth, epubState.epubPageHeight, epubState.pageBorderTopBottom, epubState.pageBorderLeftRight);
            epubParser.setFontPath(epubState.epubFontPath);
            epubParser.setFontSize(epubState.fontSize);
            epubParser.changeSpaceParam();
        }
    }

    //Switch时调用
    public int parseSwitchSection(int sectionNum) {
        return epubParser.parseSwitchSection(sectionNum);
    }

    public void refreshParseRange(boolean shidu, int sectionNum, EpubPageData prmData, int stepSize) {
        epubParser.refreshParseRange(shidu, sectionNum, prmData, stepSize);
    }

    public int getValidSection(int sectionNum) {
        return epubParser.getValidSection(sectionNum);
    }

    public int getLastPageNo() {
        return epubParser.getLastPageNo();
    }

    //得到epub目录列表
    public void getMenuList() {
        ViewerEpubState epubState = ViewerEpubState.getInstance();

        ArrayList<EpubToc> menuArray = epubParser.getMenuList();
        // Each table of contents entry becomes an EpubMenu tagged with the current bookId and
        // appended to the state's list, which is not cleared here.
        for (int i = 0; i < menuArray.size(); i++) {
            EpubToc epubToc = menuArray.get(i);
            EpubMenu epubMenu = new EpubMenu(epubState.bookId, epubToc.m_nPlayOrder, epubToc.m_nChapter, epubToc.m_text, epubToc.m_nLevel);
            epubState.epubMenuArray.add(epubMenu);
        }
    }

    public boolean checkSectionMappingByPageData(EpubPageData epubPageData, int turnPageRangeLimit) {
        return epubParser.checkSectionMapping(epubPageData, turnPageRangeLimit);
    }

    public EpubPageData getPrevSection(int prmSectionNo) {
        return epubParser.getPrevSection(prmSectionNo);
    }

    public EpubPageData getNextSection(int prmSectionNo) {
        return epubParser.getNextSection(prmSectionNo);
    }

    public EpubPageData getEpubDataBySectionNo(int sectionNo) {
        return epubParser.getEpubDataBySectionNo(sectionNo);
    }

    //获取指定章节的页数
    public void calculatePageSumInSection(int sectionNum) {
        epubParser.getSectionPagesByNo(sectionNum);
    }

    //获取章节总数
    public int getEpubSectionTotalCount() {
        return epubParser.getEpubSectionTotalCount();
    }

    public boolean resetAllSectionInfoList() {
        return epubParser.resetAllSectionInfoList();
    }

    //根据绝对页码得到排好版的页面
    public Bitmap getEpubPageImageByPageNo(int pageNo) {
        // The absolute page number is first mapped to a section and a page inside it, because the
        // parser renders by that pair.
        EpubPageData epubPageData = pageNoToPageData(pageNo);
        return epubParser.getEpubPageImage(epubPageData.sectionNo, epubPageData.pageNo);
    }

    //根据绝对页码得到页面文字
    public String getEpubPageStringByPageNo(int pageNo) {
        EpubPageData epubPageData = pageNoToPageData(pageNo);
        return epubParser.getEpubPageString(epubPageData.sectionNo, epubPageData.pageNo);
    }

    public int getTotalPageInSectionInfoList() {
        return epubParser.getTotalPageInSectionInfoList();
    }

    public int pageDataToBookPageNo(EpubPageData pageData) {
        return epubParser.pageDataToBookPageNo(pageData);
    }

    public EpubPageData pageNoToPageData(int bookPageNo) {
        return epubParser.bookPageNoToPageData(bookPageNo);
    }

    //根据拖动的进度显示对应的页
    public EpubPageData progressToPageData(int sectionNum, float progress) {
        return epubParser.progressToPageData(sectionNum, progress);
    }

    public int getTotalPageInMap() {
        return epubParser.getTotalPageInMap();
    }

    public int pageDataToMapPageNo(EpubPageData pageData) {
        return epubParser.pageDataToMapPageNo(pageData);
    }

    public EpubPageData mapPageNoToPageData(int mapPageNo) {
        return epubParser.mapPageNoToPageData(mapPageNo);
    }

    public boolean isLastPageData(EpubPageData pageData) {
        return epubParser.isLastPageData(pageData);
    }

    //释放epub管理器
    public void release() {
        // The library is freed before the singleton is cleared, so a later getInstance starts from
        // a new parser that must be initialized again.
        epubParser.freeEpubLib();

        //将单例置为空
        instance = null;
    }
}
