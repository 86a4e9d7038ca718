/*
 * Wraps a native EPUB layout engine: it opens a book, pushes layout settings (view size, borders,
 * font, spacing, colours) to the native side, and has it paginate sections on demand. Page counts
 * per section are cached in epubSectionMap. A contiguous window of sections is numbered in
 * sectionInfoList, so (section, page) pairs convert to and from one running page number.
 * firstPageData and lastPageData bound the readable range, which may be cut to a trial limit, and
 * most navigation methods dereference them. The expected order is openEpubFile, then the size and
 * font setters, then changeSpaceParam, then refreshParseRange, then the page and text calls.
 */
package com.bravano.vvportal.viewer.epubviewer.parserepub;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubPageData;
import com.bravano.vvportal.viewer.epubviewer.entity.EpubSectionInfo;
import com.bravano.vvportal.viewer.epubviewer.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.pdfviewer.util.CommonUtil;
import com.stsepub.Abbreviation;
import com.stsepub.EPUBNativeClass;
import com.stsepub.EpubToc;

import java.util.ArrayList;

public class EpubParser {

    //文件分页参数
    private int viewWidth, viewHeight, fontSize, charSpace,
            lineSpace, paragraphSpace, topBottomBorder,
            leftRightBorder;
    /**
     * Sizes are in px once setFontSize has run. Pagination only happens while viewWidth and
     * viewHeight are both at least fontSize (see checkValidViewSize). fontPath is compared with
     * TextUtils.equals, so two nulls count as unchanged.
     */
    private String fontPath;

    /**
     * 翻页参数
     */


    //当前章节信息->epub页码信息
    private EpubPageData firstPageData, lastPageData;

    //当前章节的章节总数
    private int epubSectionTotalCount;

    //每一章的分页信息
    private SparseArray<Integer> epubSectionMap = new SparseArray<>();

    /**
     * 缓存目录参数
     */

    //当前已加载章节的总页数->书籍真页码
    private int totalPageInSectionInfoList;

    //已加载章节信息列表->缓存
    private SparseArray<EpubSectionInfo> sectionInfoList = new SparseArray<>();

    //epub打开文件(首次)
    public boolean openEpubFile(String filePath) {
        // The native document instance is created before the safety info is set and before the
        // file is opened. The safety info includes the device token from the application instance.
        EPUBNativeClass.CreateStsEpubDocInstance();
        EPUBNativeClass.setSafetyFileInfo("EPUB_SAFETY_KEY_PLACEHOLDER", MyApplication.instance.appInfo.deviceToken, "");

        boolean success;
        // 打开Epub文件
        if (EPUBNativeClass.openEpubFile(filePath)) {
            // 获得Epub文档的节数
            epubSectionTotalCount = EPUBNativeClass.getEpubSectionSum();
            success = true;
        } else {
            // On failure the native page, glyph and book data are released, and
            // epubSectionTotalCount keeps whatever value it had before.
            freeEpubLib();
            success = false;
        }

        return success;
    }

    //设置分页范围
    public void setParseRange(boolean isDrm, int prmOpenDrmSection) {
        // The trial limit is compared with the current count, which may already be cut. With 12
        // sections and a limit of 3, the count becomes 3. A later call with a limit of 5 fails 5 <
        // 3 and restores the full native count of 12.
        if (isDrm) {
            // 免费的章节
            if (prmOpenDrmSection < epubSectionTotalCount) {
                epubSectionTotalCount = prmOpenDrmSection;
                return;
            }
        }

        // 否则还是全本
        epubSectionTotalCount = EPUBNativeClass.getEpubSectionSum();
    }

    /**
     * 计算分页
     * @param isDrm 是否限于试读章节
     * @param prmOpenDrmSection 试读章节量
     * @param prmData 分册预设位置
     * @param stepSize 缓存范围页数
     */
    public synchronized void refreshParseRange(boolean isDrm, int prmOpenDrmSection, EpubPageData prmData, int stepSize) {
        // 限制试读范围
        setParseRange(isDrm, prmOpenDrmSection);
        // 重新获取首页数据、尾页数据
        getFirstAndLastPageData();
        // 重新计算sectionInfoList
        checkSectionMapping(prmData, stepSize);
    }

    /**
     * Clamps into [firstPageData.sectionNo, lastPageData.sectionNo], so both must be set first.
     * With a first section of 2 and a last of 9: 0 gives 2, 12 gives 9 and 5 stays 5.
     */
    public int getValidSection(int prmSectionNo) {
        int destSectionNo;
        if (prmSectionNo < firstPageData.sectionNo) {
            destSectionNo = firstPageData.sectionNo;
        } else if (prmSectionNo > lastPageData.sectionNo) {
            destSectionNo = lastPageData.sectionNo;
        } else {
            destSectionNo = prmSectionNo;
        }
        return destSectionNo;
    }

    //检查排版参数变化
    public boolean checkSpaceParamChange(int renderViewWidth, int renderViewHeight, int renderTopBottomBorder, int renderLeftRightBorder, int renderFontSize, String renderFontPath) {
        //文件分页参数(文字参数放于sdk-DrawOnePage())
        return renderViewWidth != viewWidth || renderViewHeight != viewHeight
                || renderTopBottomBorder != topBottomBorder
                || renderLeftRightBorder != leftRightBorder
                || renderFontSize != fontSize
                || !TextUtils.equals(renderFontPath, fontPath);
    }

    /**
     * Only stores the values. Cached page counts keep the old size until changeSpaceParam clears
     * them.
     */
    public void setViewSizeAndBorder(int renderViewWidth, int renderViewHeight, int renderTopBottomBorder, int renderLeftRightBorder) {
        //文件分页参数
        viewWidth = renderViewWidth;
        viewHeight = renderViewHeight;
        topBottomBorder = renderTopBottomBorder;
        leftRightBorder = renderLeftRightBorder;
    }

    public void setFontPath(String renderFontPath) {
        fontPath = renderFontPath;
    }

    // 按字号设置行距与段距
    public void setFontSize(int epubFontSize) {
        // Records whether lineSpace and paragraphSpace were just reassigned. For an unlisted size
        // the previous values, already in px, are kept and are not converted a second time.
        boolean isListedSize = true;
        switch (epubFontSize) {
            case 18:
                lineSpace = 28;
                paragraphSpace = 30;
                break;
            case 20:
                lineSpace = 30;
                paragraphSpace = 40;
                break;
            case 22:
                lineSpace = 34;
                paragraphSpace = 40;
                break;
            case 24:
                lineSpace = 38;
                paragraphSpace = 50;
                break;
            case 26:
                lineSpace = 40;
                paragraphSpace = 50;
                break;
            case 28:
                lineSpace = 44;
                paragraphSpace = 60;
                break;
            case 30:
                lineSpace = 50;
                paragraphSpace = 60;
                break;
            default:
                isListedSize = false;
                break;
        }
        fontSize = epubFontSize;
        // Integer division in pt, before conversion: 18 and 22 give 18/8+1 = 3 and 22/8+1 = 3,
        // while 30 gives 4.
        charSpace = epubFontSize / 8 + 1;

        ViewerEpubState epubState = ViewerEpubState.getInstance();
        // 尺寸变为px
        fontSize = CommonUtil.pt2px(fontSize, epubState.deviceDensity);
        charSpace = CommonUtil.pt2px(charSpace, epubState.deviceDensity);
        if (isListedSize) {
            lineSpace = CommonUtil.pt2px(lineSpace, epubState.deviceDensity);
            paragraphSpace = CommonUtil.pt2px(paragraphSpace, epubState.deviceDensity);
        }
    }

    /**
     * Both colours are ARGB ints. Neither reaches the native side until changeColorParam runs, and
     * pageColor starts at 0 as an int field.
     */
    private int fontColor = 0;
    private int pageColor;

    public void setFontColor(int renderFontColor) {
        fontColor = renderFontColor;
    }

    //设置epub文件背景颜色
    public void setPageColor(int renderPageColor) {
        pageColor = renderPageColor;
    }

    //可分页的章节总数
    public int getEpubSectionTotalCount() {
        return epubSectionTotalCount;
    }

    /**
     * The native settings are pushed before the caches are cleared. The page counts recomputed by
     * getFirstAndLastPageData therefore use the new layout. firstPageData is nulled so that the
     * first page is searched for again. Link parsing is turned off each time.
     */
    public synchronized void changeSpaceParam() {
        EPUBNativeClass.setFontFilePath(fontPath);
        EPUBNativeClass.setEpubFontSize(fontSize);
        EPUBNativeClass.setEpubCharSpace(charSpace);
        EPUBNativeClass.setEpubLineSpace(lineSpace);
        EPUBNativeClass.setEpubParagraphSpace(paragraphSpace);
        EPUBNativeClass.setEpubBorder(topBottomBorder, leftRightBorder);
        EPUBNativeClass.setEpubParseLink(false);

        epubSectionMap.clear();
        sectionInfoList.clear();
        totalPageInSectionInfoList = 0;
        totalPageInMap = 0;
        firstPageData = null;
        getFirstAndLastPageData();
    }

    public void changeColorParam(){
        // Each ARGB colour is split into red, green, blue and alpha components. The cached page
        // counts are left alone, because colour does not affect pagination.
        EPUBNativeClass.setEpubFontColor(Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor), Color.alpha(fontColor));
        EPUBNativeClass.setEpubBackColor(Color.red(pageColor), Color.green(pageColor), Color.blue(pageColor), Color.alpha(pageColor));
    }

    /**
     * 获取首页和尾页页码信息
     */
    private void getFirstAndLastPageData() {
        //首页
        if (firstPageData == null || firstPageData.sectionNo < 1) {
            // The first page is resolved only while firstPageData is null or unfilled. If no
            // section has pages, an unfilled EpubPageData is stored.
            EpubPageData dataObj = new EpubPageData();
            // Scanning forward paginates every section it passes. If sections 1 and 2 give 0 pages
            // and section 3 gives 14, firstPageData becomes (3, 1, 14).
            for (int lp = 1; lp <= epubSectionTotalCount; lp++) {
                int pgSum = getSectionPagesByNo(lp);
                if (pgSum > 0) {
                    dataObj.setData(lp, 1, pgSum);
                    break;
                }
            }
            firstPageData = dataObj;
        }

        //尾页
        EpubPageData dataObj = new EpubPageData();
        // Unlike the first page, the last page is always recomputed, so a changed
        // epubSectionTotalCount takes effect. If the count is 3 and section 3 has 8 pages, the
        // result is (3, 8, 8): page number and page sum are equal.
        for (int lp = epubSectionTotalCount; lp > 0; lp--) {
            int pgSum = getSectionPagesByNo(lp);
            if (pgSum > 0) {
                dataObj.setData(lp, pgSum, pgSum);
                break;
            }
        }
        lastPageData = dataObj;
    }

    /**
     * 获取当前章目录
     */
    public ArrayList<EpubToc> getMenuList() {
        return EPUBNativeClass.getEpubTocList();
    }

    public int getSectionPagesByNo(int prmSectionNo) {
        int pageSum = 0;
        // Section numbers are 1-based. Numbers outside 1..epubSectionTotalCount give 0 without
        // paginating anything. A cached 0 is returned as 0; only sections with no cache entry are
        // paginated.
        if (prmSectionNo > 0 && prmSectionNo <= epubSectionTotalCount) {
            // 各章节的页码信息
            Integer pageSumInteger = epubSectionMap.get(prmSectionNo);
            if (pageSumInteger != null) {
                pageSum = pageSumInteger;
            } else {
                // 计算缓存
                pageSum = switchSection(prmSectionNo);
            }
        }
        return pageSum;
    }

    /**
     * 分页，计算缓存
     */
    private synchronized int switchSection(int prmSection) {
        int pageSumInSection = 0;
        // When the view is smaller than the font, 0 is returned and nothing is cached, so the
        // section is paginated again on the next lookup.
        if (checkValidViewSize()) {
            // 计算缓存（分页）
            pageSumInSection = EPUBNativeClass.computeEpubPage(viewWidth, viewHeight, prmSection);
            // 各个章节的页码数量保存列表（缓存）
            epubSectionMap.put(prmSection, pageSumInSection);
        }

        return pageSumInSection;
    }

    /**
     * 获取某个页码下，上下多少页的可用区域，用以计算缓存范围
     */
    public boolean checkSectionMapping(EpubPageData prmData, int stepSize) {
        // 上多少页
        EpubPageData startData = getSectionNumByStep(prmData, stepSize * -1);
        // 下多少页
        EpubPageData endData = getSectionNumByStep(prmData, stepSize);
        // 重新设置缓存列表
        return resetSectionInfoListByPageData(startData, endData);
    }

    /**
     * 获取某一页数，上下多少页的可用区域页码信息（drm 限制下，可用区域为有限部分）
     */
    private EpubPageData getSectionNumByStep(EpubPageData prmData, int stepValue) {
        // Starts from a copy of the range boundary, so a step that runs past the readable range
        // ends on lastPageData or firstPageData. Sections with 0 pages are skipped and use up no
        // steps.
        EpubPageData destPageData = new EpubPageData();// 要返回的页码信息

        // Forward example: from (4, 7 of 10) with a step of 5, the 3 remaining pages leave 2
        // steps. If section 5 has 6 pages, the result is (5, 2, 6).
        if (stepValue > 0) {// 取尾部页码信息
            destPageData.setDataObj(lastPageData);

            for (int lp = prmData.sectionNo; lp <= lastPageData.sectionNo; lp++) {
                if (lp == prmData.sectionNo) {
                    // 预设章节如果能涵盖缓存就赋值后返回
                    if (stepValue <= prmData.pageSumInSection - prmData.pageNo) {
                        destPageData.setData(prmData.sectionNo, prmData.pageNo + stepValue, prmData.pageSumInSection);
                        return destPageData;
                    }
                    // 扣除预设章节剩余页数
                    stepValue -= prmData.pageSumInSection - prmData.pageNo;
                } else {
                    int pageSum = getSectionPagesByNo(lp);

                    if (pageSum > 0) {
                        // 后续章节是否有一章能涵盖缓存
                        if (stepValue <= pageSum) {
                            destPageData.setData(lp, stepValue, pageSum);
                            return destPageData;
                        }
                        stepValue -= pageSum;
                    }
                }
            }
        } else {// 取首部页码信息
            // A step of 0 also lands here and returns prmData's own position. Backward example:
            // from (4, 3 of 10) with a step of 5, the 2 earlier pages leave 3 steps. If section 3
            // has 4 pages, the result is page 4-3+1 = 2, giving (3, 2, 4).
            stepValue *= -1;
            destPageData.setDataObj(firstPageData);

            for (int lp = prmData.sectionNo; lp >= firstPageData.sectionNo; lp--) {
                if (lp == prmData.sectionNo) {
                    // 预设章节如果能涵盖缓存就赋值后返回
                    if (stepValue <= prmData.pageNo - 1) {
                        destPageData.setData(prmData.sectionNo, prmData.pageNo - stepValue, prmData.pageSumInSection);
                        return destPageData;
                    }
                    // 扣除预设章节之前的页数
                    stepValue -= prmData.pageNo - 1;
                } else {
                    int pageSum = getSectionPagesByNo(lp);

                    if (pageSum > 0) {
                        // 之前章节是否有一章能涵盖缓存
                        if (stepValue <= pageSum) {
                            destPageData.setData(lp, pageSum - stepValue + 1, pageSum);
                            return destPageData;
                        }
                        stepValue -= pageSum;
                    }
                }
            }
        }

        return destPageData;
    }

    /**
     * 重置章节缓存列表
     * （一般用于加载整本电子书）
     */
    public boolean resetAllSectionInfoList() {
        // The window spans the whole readable range, paginating every section in it.
        return resetSectionInfoListByPageData(firstPageData, lastPageData);
    }

    /**
     * 重置章节缓存列表
     */
    private boolean resetSectionInfoListByPageData(EpubPageData startData, EpubPageData endData) {
        // Nothing is rebuilt, and false is returned, when both end sections and every section
        // between them are already in the window. If exactly one end section is missing, the
        // existing window is extended. If the gap is only in the middle, the window is rebuilt as
        // exactly start..end.
        EpubSectionInfo startSectionInfo = sectionInfoList.get(startData.sectionNo);
        EpubSectionInfo endSectionInfo = sectionInfoList.get(endData.sectionNo);
        if (startSectionInfo == null || endSectionInfo == null) {
            return resetSectionInfoList(startData.sectionNo, endData.sectionNo, startSectionInfo, endSectionInfo);
        } else {
            boolean isMissing = false;

            for (int lp = startData.sectionNo + 1; lp < endData.sectionNo; lp++) {
                EpubSectionInfo sectionInfo = sectionInfoList.get(lp);
                if (sectionInfo == null) {
                    isMissing = true;
                    break;
                }
            }

            if (isMissing) {
                return resetSectionInfoList(startData.sectionNo, endData.sectionNo, null, null);
            }
        }
        return false;
    }

    /**
     * 重置章节缓存列表（客户端使用中）
     */
    private synchronized boolean resetSectionInfoList(int startSec, int endSec, EpubSectionInfo startSectionInfo, EpubSectionInfo endSectionInfo) {
        // isCreateTable marks a fresh window. isExpandPrevTable marks a window that grew at the
        // front, which shifts the numbers of pages already in it.
        boolean isCreateTable = false, isExpandPrevTable = false;

        // The previous total is kept so the parity of pages added in front can be checked below.
        int totalPagePrev = totalPageInSectionInfoList;
        int startSection = 0, endSection = 0;

        // 重新计算范围
        if (startSectionInfo == null && endSectionInfo == null) {
            startSection = startSec;
            endSection = endSec;
            isCreateTable = true;
        } else if (startSectionInfo != null && endSectionInfo == null) {
            // The start section is kept while the end is extended. SparseArray keys are in
            // ascending order, so valueAt(0) is the lowest section in the window.
            startSection = sectionInfoList.valueAt(0).sectionNo;
            endSection = endSec;
        } else if (startSectionInfo == null && endSectionInfo != null) {
            startSection = startSec;
            endSection = sectionInfoList.valueAt(sectionInfoList.size() - 1).sectionNo;
            isExpandPrevTable = true;
        }

        // 重新计算页码
        int pageCountSum = 0;
        totalPageInSectionInfoList = 0;
        sectionInfoList.clear();

        // Numbering restarts at 1 at startSection. For sections 3 (5 pages), 4 (0 pages) and 5 (8
        // pages): section 3 spans 1..5, section 4 is (0, 0, 0) and section 5 spans 6..13.
        for (int lp = startSection; lp <= endSection; lp++) {
            EpubSectionInfo sectionInfo;
            int pageSumInSection = getSectionPagesByNo(lp);

            if (pageSumInSection > 0) {
                int startNo = pageCountSum + 1;
                int endNo = startNo + pageSumInSection - 1;

                sectionInfo = new EpubSectionInfo(lp, startNo, endNo, pageSumInSection);

                pageCountSum = pageCountSum + pageSumInSection;
            } else {
                sectionInfo = new EpubSectionInfo(lp, 0, 0, 0);
            }

            sectionInfoList.put(lp, sectionInfo);
        }

        int size = sectionInfoList.size();
        if (size > 0) {
            // Because keys are in ascending order, valueAt(size - 1) is the highest section, and
            // its end page becomes the total.
            EpubSectionInfo secInfo = sectionInfoList.valueAt(size - 1);
            if (secInfo != null) {
                totalPageInSectionInfoList = secInfo.endPageNo;
            }
        }

        ViewerEpubState epubState = ViewerEpubState.getInstance();

        // Prepending an odd number of pages shifts every existing page number by an odd amount, so
        // the state flag is toggled. A total going from 20 to 27 adds 7 pages and toggles it.
        // Appending at the end changes no existing numbers, so it leaves the flag alone.
        if (isCreateTable) {
            epubState.initOddLeft();
        } else {
            if (isExpandPrevTable) {
                if ((totalPageInSectionInfoList - totalPagePrev) % 2 == 1) {
                    epubState.switchOddLeft();
                }
            }
        }

        // This returns true on every path, so callers can tell a rebuild from the false of a
        // window that was already covered.
        return true;
    }

    public int getTotalPageInSectionInfoList() {
        return totalPageInSectionInfoList;
    }

    /**
     * 换算书籍页码
     */
    public int pageDataToBookPageNo(EpubPageData pageData) {
        // The result is relative to the window, and 0 for a section outside it. Section 5 starting
        // at page 6, page 3, gives 6+3-1 = 8.
        int resultPageNo = 0;

        // 获取章节信息
        EpubSectionInfo sectionInfo = sectionInfoList.get(pageData.sectionNo);
        if (sectionInfo != null) {
            // 起始页码加上该章节的预设页码
            resultPageNo = sectionInfo.startPageNo + pageData.pageNo - 1;
        }

        return resultPageNo;
    }

    /**
     * 换算章节页码信息
     */
    public EpubPageData bookPageNoToPageData(int bookPageNo) {
        // Linear search of the window. Page 8 falls in section 5 (pages 6..13) and gives (5, 3,
        // 8). A number outside every section returns an unfilled EpubPageData.
        EpubPageData resultPageData = new EpubPageData();

        int infoListSize = sectionInfoList.size();

        // 遍历已加载部分
        for (int lp = 0; lp < infoListSize; lp++) {
            EpubSectionInfo sectionInfo = sectionInfoList.valueAt(lp);

            if (sectionInfo != null && sectionInfo.startPageNo <= bookPageNo && bookPageNo <= sectionInfo.endPageNo) {
                // 计算页码所在章节页数
                resultPageData.setData(sectionInfo.sectionNo, bookPageNo - sectionInfo.startPageNo + 1, sectionInfo.pageSumInSection);
                break;
            }
        }

        return resultPageData;
    }

    /**
     * 进度条转换
     */
    public EpubPageData progressToPageData(int sectionNo, float rate) {
        EpubPageData resultPageData = new EpubPageData();

        // 计算缓存，获取该章节页数
        int pageSum = getSectionPagesByNo(sectionNo);
        if (pageSum > 0) {
            // 页码与比率相乘
            int pgNo = Math.round(pageSum * rate);
            if (pgNo < 1) {
                pgNo = 1;
            }
            if (pgNo > pageSum) {
                pgNo = pageSum;
            }
            resultPageData.setData(sectionNo, pgNo, pageSum);
        } else {
            // A section with no pages, or one out of range, falls back to a copy of the first
            // readable page.
            resultPageData.setDataObj(firstPageData);
        }
        return resultPageData;
    }

    public int getLastPageNo() {
        // Gives 0 when the last readable section is not in the current window.
        return pageDataToBookPageNo(lastPageData);
    }

    //分册的真实书籍总页数
    private int totalPageInMap;

    public int getTotalPageInMap(){
        int tempSum = 0;
        // Sums every count in the cache, that is, whichever sections have been paginated under the
        // current layout. This includes sections that were cached with 0 pages.
        for(int lp=0; lp<epubSectionMap.size(); lp++){
            tempSum += epubSectionMap.valueAt(lp);
        }
        totalPageInMap = tempSum;
        return totalPageInMap;
    }

    //分册的真实页码
    public int pageDataToMapPageNo(EpubPageData pageData){
        int resultPageNo = 0;

        // Counting starts at the first readable section, not at section 1. With the first section
        // at 3, section 3 at 5 pages and section 4 at 0, (5, page 3) gives 5+0+3 = 8. If a
        // preceding section is not cached, the partial sum is returned without the page number.
        for(int lp=firstPageData.sectionNo; lp<pageData.sectionNo; lp++){
            Integer integerObj = epubSectionMap.get(lp);
            if(integerObj == null){
                return resultPageNo;
            }

            resultPageNo += integerObj;
        }
        resultPageNo += pageData.pageNo;

        return resultPageNo;
    }

    public EpubPageData mapPageNoToPageData(int mapPageNo){
        EpubPageData resultPageData = new EpubPageData();

        int prevSum = 0;
        // The inverse of pageDataToMapPageNo. 8 passes section 3 (sum 5) and section 4 (still 5)
        // and lands on section 5, page 3. An uncached section stops the search and leaves the
        // result unfilled.
        for(int lp=firstPageData.sectionNo; lp<=lastPageData.sectionNo; lp++){
            Integer integerObj = epubSectionMap.get(lp);
            if(integerObj == null){
                break;
            }

            int sumInSection = integerObj;
            if(mapPageNo <= prevSum + sumInSection){
                resultPageData.setData(lp, mapPageNo - prevSum, sumInSection);
                break;
            }

            prevSum += sumInSection;
        }

        return resultPageData;
    }

    public boolean isLastPageData(EpubPageData pageData){
        boolean isLast = false;

        // Only the section and page are compared, not the page sum.
        if(pageData != null && pageData.sectionNo == lastPageData.sectionNo && pageData.pageNo == lastPageData.pageNo){
            isLast = true;
        }

        return isLast;
    }

    public synchronized Bitmap getEpubPageImage(int renderPrmSection, int renderPageNum) {
        Bitmap bmp = null;
        int pageSum = 0;

        pageSum = getSectionPagesByNo(renderPrmSection);
        if (pageSum > 0 && renderPageNum <= pageSum) {
            // If the native side already has this section laid out, the page is drawn directly.
            // Otherwise the native current section is switched first. A page number beyond pageSum
            // returns null.
            if (EPUBNativeClass.getEpubSectionNum() == renderPrmSection && EPUBNativeClass.getEpubPageSum() > 0) {
                // 解码当前页为位图
                bmp = EPUBNativeClass.getEpubBitmap(renderPageNum, 0, 0);
            } else {
                if (checkValidViewSize()) {
                    parseSwitchSection(renderPrmSection);
                    bmp = EPUBNativeClass.getEpubBitmap(renderPageNum, 0, 0);
                }
            }
        }
        return bmp;
    }

    public synchronized String getEpubPageString(int prmSection, int prmPageNum) {
        String pageString = "";

        int pageSum = getSectionPagesByNo(prmSection);
        // Same dispatch as getEpubPageImage. An empty string is returned for a page beyond the
        // section, a section with no pages, or a view too small to paginate.
        if (pageSum > 0 && prmPageNum <= pageSum) {
            if (EPUBNativeClass.getEpubSectionNum() == prmSection && EPUBNativeClass.getEpubPageSum() > 0) {
                // 获取文字
                pageString = parsePageString(prmPageNum);
            } else {
                if (checkValidViewSize()) {
                    // 跳转章节
                    parseSwitchSection(prmSection);
                    // 获取文字
                    pageString = parsePageString(prmPageNum);
                }
            }
        }

        return pageString;
    }

    private String parsePageString(int prmPageNum) {
        String resultString = "";
        Abbreviation abbreviation = new Abbreviation();
        boolean isSuccess = EPUBNativeClass.getEpubPageString(prmPageNum, 30, abbreviation);
        if (isSuccess) {
            StringBuilder sb = new StringBuilder();
            // Each int in wordlist becomes one char through a narrowing cast.
            for (int intValue : abbreviation.wordlist) {
                sb.append((char) intValue);
            }
            resultString = sb.toString();
        }
        return resultString;
    }


    public synchronized int parseSwitchSection(int prmSection) {
        // This changes the native current section, which getEpubPageImage and getEpubPageString
        // check before deciding whether to switch. The section is laid out at the stored view
        // size.
        EPUBNativeClass.setEpubSectionNum(prmSection);
        EPUBNativeClass.parseEpubPage(viewWidth, viewHeight);
        return EPUBNativeClass.getEpubPageSum();
    }

    private boolean checkValidViewSize(){
        boolean isValid;
        // Both view sides must be at least the px font size. While all three fields are still 0,
        // the check passes.
        if(viewWidth >= fontSize && viewHeight >= fontSize){
            isValid = true;
        }else{
            isValid = false;
        }
        return isValid;
    }

    public EpubPageData getPrevSection(int prmSectionNo){
        EpubPageData destData = new EpubPageData();
        // Requests at or before the first readable section get a copy of firstPageData, and
        // requests past the last get lastPageData. Otherwise the result is page 1 of the nearest
        // earlier section with pages. The loop runs toward 1, but it stops at the first readable
        // section at the latest.
        if(prmSectionNo <= firstPageData.sectionNo){
            destData.setDataObj(firstPageData);
        }else if(lastPageData.sectionNo < prmSectionNo){
            destData.setDataObj(lastPageData);
        }else{
            for(int lp=prmSectionNo-1; lp>0; lp--){
                int loopPageSum = getSectionPagesByNo(lp);
                if(loopPageSum > 0){
                    destData.setData(lp, 1, loopPageSum);
                    break;
                }
            }
        }
        return destData;
    }

    public EpubPageData getNextSection(int prmSectionNo){
        EpubPageData destData = new EpubPageData();
        // At or past the last section this returns lastPageData, the final page rather than page
        // 1. Otherwise it returns page 1 of the nearest later section with pages, up to the last
        // section.
        if(lastPageData.sectionNo <= prmSectionNo){
            destData.setDataObj(lastPageData);
        }else if(prmSectionNo < firstPageData.sectionNo){
            destData.setDataObj(firstPageData);
        }else{
            int endSec = lastPageData.sectionNo;
            for(int lp=prmSectionNo+1; lp<=endSec; lp++){
                int loopPageSum = getSectionPagesByNo(lp);
                if(loopPageSum > 0){
                    destData.setData(lp, 1, loopPageSum);
                    break;
                }
            }
        }
        return destData;
    }

    public EpubPageData getEpubDataBySectionNo(int renderCurrSection){
        EpubPageData destData = new EpubPageData();
        int loopPageSum = getSectionPagesByNo(renderCurrSection);
        // The result stays unfilled when the section is out of range or has no pages.
        if(loopPageSum > 0){
            destData.setData(renderCurrSection, 1, loopPageSum);
        }
        return destData;
    }

    /**
     * Releases the kept page, then the glyph data, then the book. openEpubFile also calls it on a
     * failed open.
     */
    public synchronized void freeEpubLib() {
        EPUBNativeClass.preClearKeepedEpubPage();
        EPUBNativeClass.freeTextInfo();// 释放字形
        EPUBNativeClass.freeEpub();// 释放书籍
    }
}
