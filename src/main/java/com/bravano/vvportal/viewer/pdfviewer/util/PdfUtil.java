package com.bravano.vvportal.viewer.pdfviewer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;

import java.io.File;
import java.io.IOException;

/**
 * Page numbering of the PDF viewer, and the page images.
 * <p>
 * Positions: in portrait each pager position shows one page, position p showing page p + 1. In
 * landscape a position shows a spread of two pages. A book with a cover shows the cover alone on
 * the right of the first spread, so position p shows pages 2p and 2p + 1 (0 is no page); a book
 * without a cover shows pages 2p + 1 and 2p + 2.
 * <p>
 * Page images: a rendered image &lt;book&gt;/img/&lt;page&gt;.jpg (FileTool.getJpgFilePathFormatSD)
 * is used when present. Otherwise the page is rendered from the book's PDF with PdfRenderer: from
 * the page's own file (the download saves page n of the big PDF as
 * FileTool.getDownloadFileName(bigPdfUrl + "_" + n), see DownloadTool.getPdfAuthSaveFileMap).
 */
public class PdfUtil {

	private static final Object RENDER_LOCK = new Object();

	// ------------------------------------------------------------------
	// 页码与位置
	// ------------------------------------------------------------------

	/**
	 * The pair {left, right} that shows pageNo, with pageNo first kept inside 1..pageCounts. In
	 * portrait right is left + 1.
	 */
	public static int[] getLeftRightPageNoByPageNo(boolean isLand, boolean haveCover, int pageCounts, int pageNo) {
		int position = getPositionByPageNo(isLand, haveCover, pageCounts, pageNo);
		return getLeftRightPageNoByPosition(isLand, haveCover, position);
	}

	/**
	 * The pager position showing pageNo. pageNo is first kept inside 1..pageCounts, so passing
	 * pageCounts gives the last position.
	 */
	public static int getPositionByPageNo(boolean isLand, boolean haveCover, int pageCounts, int pageNo) {
		if (pageNo > pageCounts) pageNo = pageCounts;
		if (pageNo < 1) pageNo = 1;

		int position;
		if (isLand) {
			if (haveCover) {
				position = pageNo / 2;
			} else {
				position = (pageNo - 1) / 2;
			}
		} else {
			position = pageNo - 1;
		}
		return Math.max(position, 0);
	}

	/**
	 * Inverse of getPositionByPageNo, with no range check: a spread at the end of the book may
	 * name a right page past pageCounts.
	 */
	public static int[] getLeftRightPageNoByPosition(boolean isLand, boolean haveCover, int position) {
		int leftPageNo;
		int rightPageNo;
		if (isLand) {
			if (haveCover) {
				leftPageNo = position * 2;
			} else {
				leftPageNo = position * 2 + 1;
			}
			rightPageNo = leftPageNo + 1;
		} else {
			leftPageNo = position + 1;
			rightPageNo = leftPageNo + 1;
		}
		return new int[]{leftPageNo, rightPageNo};
	}

	/**
	 * A page of the book: 1..pageCounts.
	 */
	public static boolean checkValidPageNo(boolean isLand, boolean haveCover, int pageCounts, int pageNo) {
		return pageNo >= 1 && pageNo <= pageCounts;
	}

	/**
	 * A page number the pager can turn to. Besides the pages of the book, page 0 is the empty left
	 * half of the cover spread of a landscape book with a cover.
	 */
	public static boolean checkValidTurnPageNo(boolean isLand, boolean haveCover, int pageCounts, int pageNo) {
		if (isLand && haveCover) {
			return pageNo >= 0 && pageNo <= pageCounts;
		}
		return checkValidPageNo(isLand, haveCover, pageCounts, pageNo);
	}

	/**
	 * A page with readable content, the kind that can carry a bookmark. In trial reading the last
	 * free page (pageCounts) is the page that asks to log in or buy, so it does not count.
	 */
	public static boolean checkContentValidPage(boolean isLand, boolean haveCover, int pageCounts, int pageNo, boolean shidu) {
		if (!checkValidPageNo(isLand, haveCover, pageCounts, pageNo)) return false;
		return !(shidu && pageNo == pageCounts);
	}

	/**
	 * Whether pageNo is on screen: the left page, or in landscape also the right one.
	 */
	public static boolean checkShowPage(boolean isLand, int leftPageNo, int rightPageNo, int pageNo) {
		if (pageNo < 0) return false;
		if (isLand) {
			return pageNo == leftPageNo || pageNo == rightPageNo;
		}
		return pageNo == leftPageNo;
	}

	/**
	 * Whether the book can turn from the spread or page starting at leftPageNo, forward (next) or
	 * back.
	 */
	public static boolean checkTurnPage(boolean next, boolean isLand, boolean haveCover, int pageCounts, int leftPageNo) {
		int willLeftPageNo = getWillLeftPageNo(next, isLand, leftPageNo);
		return checkValidTurnPageNo(isLand, haveCover, pageCounts, willLeftPageNo);
	}

	/**
	 * The left page after one turn: two pages in landscape, one in portrait.
	 */
	public static int getWillLeftPageNo(boolean next, boolean isLand, int leftPageNo) {
		int step = isLand ? 2 : 1;
		return next ? leftPageNo + step : leftPageNo - step;
	}

	/**
	 * The page area on the screen, {x, y, width, height}: the page (two pages side by side in
	 * landscape) scaled to fit the screen and centred. A page of 600 x 800 on a 1080 x 1920
	 * portrait screen gives {0, 240, 1080, 1440}.
	 */
	public static float[] getDisplayRect(float w, float h) {
		ViewerBookState bookState = ViewerBookState.getInstance();
		float screenW = bookState.screenWidth;
		float screenH = bookState.screenHeight;
		boolean isLand = screenW > screenH;

		float contentW = isLand ? w * 2 : w;
		float contentH = h;
		if (contentW <= 0 || contentH <= 0) {
			return new float[]{0, 0, screenW, screenH};
		}

		float scale = Math.min(screenW / contentW, screenH / contentH);
		float pageW = contentW * scale;
		float pageH = contentH * scale;
		float pageX = (screenW - pageW) / 2;
		float pageY = (screenH - pageH) / 2;
		return new float[]{pageX, pageY, pageW, pageH};
	}

	// ------------------------------------------------------------------
	// 页面图片
	// ------------------------------------------------------------------

	/**
	 * Whether page pageNo of the book can be shown: its rendered image, or a PDF to render it
	 * from, is on the device.
	 */
	public static boolean imageExists(int bookId, int pageNo) {
		String jpgPath = String.format(FileTool.getJpgFilePathFormatSD(bookId), pageNo);
		if (new File(jpgPath).isFile()) return true;

		try {
			BookInfo bookInfo = ViewerDAO.getInstance().getBookInfoById(bookId);
			if (bookInfo == null) return false;
			return findPdfSource(bookId, bookInfo.bookBigPdfUrl, pageNo) != null;
		} catch (Exception e) {
			LogTool.error(e);
			return false;
		}
	}

	/**
	 * Like imageExists, for the open book whose big PDF address is already known.
	 */
	public static boolean pageExists(int bookId, String bigPdfUrl, int pageNo) {
		String jpgPath = String.format(FileTool.getJpgFilePathFormatSD(bookId), pageNo);
		return new File(jpgPath).isFile() || findPdfSource(bookId, bigPdfUrl, pageNo) != null;
	}

	/**
	 * The page's image scaled to width x height, or null when the page is not on the device yet.
	 */
	public static Bitmap getPageBitmap(int bookId, String bigPdfUrl, int pageNo, int width, int height) {
		if (width <= 0 || height <= 0) return null;
		Bitmap jpg = decodePageJpg(bookId, pageNo, width, height);
		if (jpg != null) {
			return jpg;
		}
		return renderPageRegion(bookId, bigPdfUrl, pageNo, width, height, 0, 0, width, height);
	}

	/**
	 * A part of the page drawn at a large size: the page is scaled to fullWidth x fullHeight and
	 * the width x height part starting at (x, y) is returned. Used for the sharp image of a zoomed
	 * page.
	 */
	public static Bitmap renderPageRegion(int bookId, String bigPdfUrl, int pageNo, int fullWidth, int fullHeight,
										  int x, int y, int width, int height) {
		if (width <= 0 || height <= 0 || fullWidth <= 0 || fullHeight <= 0) return null;

		Object[] source = findPdfSource(bookId, bigPdfUrl, pageNo);
		if (source == null) {
			// 没有PDF时，从已渲染的图片中截取
			Bitmap jpg = decodePageJpg(bookId, pageNo, fullWidth, fullHeight);
			if (jpg == null) return null;
			Bitmap region = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(region);
			canvas.drawColor(Color.WHITE);
			Matrix matrix = new Matrix();
			matrix.setScale((float) fullWidth / jpg.getWidth(), (float) fullHeight / jpg.getHeight());
			matrix.postTranslate(-x, -y);
			canvas.drawBitmap(jpg, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
			jpg.recycle();
			return region;
		}

		File pdfFile = (File) source[0];
		int pageIndex = (Integer) source[1];
		synchronized (RENDER_LOCK) {
			ParcelFileDescriptor fd = null;
			PdfRenderer renderer = null;
			PdfRenderer.Page page = null;
			try {
				fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
				renderer = new PdfRenderer(fd);
				if (pageIndex >= renderer.getPageCount()) return null;
				page = renderer.openPage(pageIndex);

				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				// PDF pages are transparent where nothing is printed
				bitmap.eraseColor(Color.WHITE);
				Matrix matrix = new Matrix();
				matrix.setScale((float) fullWidth / page.getWidth(), (float) fullHeight / page.getHeight());
				matrix.postTranslate(-x, -y);
				page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				return bitmap;
			} catch (IOException | RuntimeException e) {
				LogTool.error(e);
				return null;
			} finally {
				if (page != null) page.close();
				if (renderer != null) renderer.close();
				if (fd != null) {
					try {
						fd.close();
					} catch (IOException e) {
						LogTool.error(e);
					}
				}
			}
		}
	}

	private static Bitmap decodePageJpg(int bookId, int pageNo, int width, int height) {
		ViewerBookState bookState = ViewerBookState.getInstance();
		String format = bookState.bookId == bookId && !TextUtils.isEmpty(bookState.imgPath)
				? bookState.imgPath : FileTool.getJpgFilePathFormatSD(bookId);
		File jpgFile = new File(String.format(format, pageNo));
		if (!jpgFile.isFile()) return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpgFile.getAbsolutePath(), options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap decoded = BitmapFactory.decodeFile(jpgFile.getAbsolutePath(), options);
		if (decoded == null) return null;
		if (decoded.getWidth() == width && decoded.getHeight() == height) return decoded;
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
		if (scaled != decoded) decoded.recycle();
		return scaled;
	}

	/**
	 * {file, page index in that file}: the page's own PDF, as the download saves it, or null when
	 * it is not on the device.
	 */
	private static Object[] findPdfSource(int bookId, String bigPdfUrl, int pageNo) {
		if (TextUtils.isEmpty(bigPdfUrl) || pageNo < 1) return null;
		try {
			File pageFile = FileTool.getBookDirFileByFileName(bookId, FileTool.getDownloadFileName(bigPdfUrl + "_" + pageNo));
			if (pageFile.isFile() && pageFile.length() > 0) {
				return new Object[]{pageFile, 0};
			}
		} catch (SdCardNotMountException e) {
			LogTool.error(e);
		}
		return null;
	}
}
