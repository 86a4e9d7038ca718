package com.bravano.vvportal.viewer.pdfviewer.variables;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.pdfviewer.entity.BookMenu;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.entity.LinkSetting;
import com.bravano.vvportal.viewer.variables.ViewerBaseState;

import java.util.ArrayList;

/**
 * State of the open PDF book, shared by the loading screen, the viewer activity and its fragments.
 * ViewerLoadingActivity fills it before BookActivity starts; release() drops it when the book is
 * closed, so the next book starts from a fresh state.
 */
public class ViewerBookState extends ViewerBaseState {

	private static ViewerBookState instance;

	// 书籍PDF页面原始宽高 (BookInfo.bookWidth / bookHeight)
	public float pdfWidth;
	public float pdfHeight;

	// 可阅读页数（试读时为试读页数）
	public int pageCounts;
	// PDF总页数
	public int pdfTotalPages;
	// 试读页数
	public int bookFreePages;
	// 最后阅读页
	public int lastReadPage;
	// 当前显示的左右页码
	public int leftPageNo;
	public int rightPageNo;

	// 页面在屏幕上的显示区域（横屏时为两页合起来的区域）
	public float pageX;
	public float pageY;
	public float pageW;
	public float pageH;

	// 屏幕宽高
	public int screenWidth;
	public int screenHeight;

	// 缩放状态
	public boolean isZoomState;
	public boolean isZoomTurning;
	public float zoomScale = 1.0f;
	public float zoomTranslationX;
	public float zoomTranslationY;
	public float zoomPivotX;
	public float zoomPivotY;
	// 双击时依次切换的缩放比例
	public float[] zoomValues = new float[]{2.0f, 3.0f};

	// 书签页码
	public ArrayList<Integer> bookmarks = new ArrayList<>();
	// 音量调节是否显示
	public boolean isShowAudioControl;
	// 工具条“更多”是否显示
	public boolean moreBarVisible;
	// 当前检索词
	public String searchQuery = "";

	// 书籍文件地址
	public String bookFileBaseUrl;
	public String bookBigPdfFileUrl;
	public String bookFontFileUrl;
	// 页面图片路径格式 (%d = 页码)
	public String imgPath;

	// 超链显示设置
	public ArrayList<LinkSetting> linkSettingArray = new ArrayList<>();
	// 目录
	public ArrayList<BookMenu> bookMenuArray = new ArrayList<>();
	// 页码 -> 目录序号
	public SparseArray<Integer> bookMenuPageIndex = new SparseArray<>();

	private ViewerBookState() {
		refreshScreenSize();
	}

	public static synchronized ViewerBookState getInstance() {
		if (instance == null) {
			instance = new ViewerBookState();
		}
		return instance;
	}

	/**
	 * Drops the state of the closed book. A later getInstance builds a new, empty one.
	 */
	public void release() {
		synchronized (ViewerBookState.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/**
	 * Reads the current screen size, then answers whether the screen is wider than high. A wide
	 * screen shows two pages side by side.
	 */
	public boolean isLandscape() {
		refreshScreenSize();
		int orientation = MyApplication.instance.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			return false;
		}
		return screenWidth > screenHeight;
	}

	private void refreshScreenSize() {
		DisplayMetrics displayMetrics = MyApplication.instance.getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
	}

	/**
	 * @param pageRect {x, y, width, height} of the displayed page area on the screen
	 */
	public void setPageRect(float[] pageRect) {
		pageX = pageRect[0];
		pageY = pageRect[1];
		pageW = pageRect[2];
		pageH = pageRect[3];
	}
}
