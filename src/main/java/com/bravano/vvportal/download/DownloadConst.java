/*
 * Holds the numeric codes, file suffixes, string keys, server data file names and progress weights
 * shared by the download code. Several groups share one range of numbers, so a new value has to be
 * checked against its neighbours for collisions.
 */
package com.bravano.vvportal.download;

public class DownloadConst {
	public static final String MEDIA_PASSWORD = "MEDIA_PASSWORD_PLACEHOLDER";
	public static final String MEDIA_CRYPT_SUFFIX = ".crypt";
	public static final String TEXT_DECODE_SUFFIX = ".decode";
	public static final String VIDEO_IMG_FILE_SUFFIX = ".jpg";

	public static final int SERVER_HAVING_COVER = 1;
	public static final int SERVER_MENU_VISIBLE = 2;

	// 檔案類型
	public static final int FILE_TYPE_FONT = 1;
	/**
	 * The server types and the custom types below share one set of values, -1, 1 and 4 through 17,
	 * with no value repeated, so a new custom type must avoid every one of them.
	 */
	public static final int FILE_TYPE_IMAGE = 4;
	public static final int FILE_TYPE_TEXT = 6;
	public static final int FILE_TYPE_AUDIO = 7;
	public static final int FILE_TYPE_VIDEO = 8;
	public static final int FILE_TYPE_BIG_PDF = 12;

	// 檔案類型(自定義)
	public static final int FILE_TYPE_FIRST_ZIP = -1;
	public static final int FILE_TYPE_VIDEO_IMAGE = 5;
	public static final int FILE_TYPE_BIG_PDF_MAP = 9;
	public static final int FILE_TYPE_BIG_AUTH_MAP = 10;
	public static final int FILE_TYPE_BIG_AUTH = 11;
	public static final int FILE_TYPE_BIG_PDF_PARSE = 13;
	public static final int FILE_TYPE_SINGLE_PDF = 14;

	public static final int FILE_TYPE_BIG_ZIP = 15;
	public static final int FILE_TYPE_EPUB_AUTH = 16;
	public static final int FILE_TYPE_EPUB_FILE = 17;

	// 資料類型
	public static final int MEDIA_TYPE_AUDIO = 1;
	/**
	 * Media type codes run from 1 to 4 and differ from the file type codes; audio, for example, is
	 * file type 7 but media type 1, so the two must not be mixed.
	 */
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int MEDIA_TYPE_IMAGE = 3;
	public static final int MEDIA_TYPE_TEXT = 4;

	// 書籍跳轉類型
	public static final int JUMP_TYPE_NONE = 0;
	public static final int JUMP_TYPE_PDF = 1;
	public static final int JUMP_TYPE_MEDIA = 2;

	// 跳轉書籍
	public static final String JUMP_FINISH_KEY_PAGE_NUM = "jumpPageNo";
	public static final String JUMP_FINISH_KEY_LINK_ID = "jumpLinkId";
	public static final String JUMP_FINISH_KEY_EVENT_TYPE = "jumpEventType";
	public static final String JUMP_FINISH_KEY_MEDIA_ID = "jumpMediaId";

	// 直接看視頻
	public static final String JUMP_SINGLE_VIDEO_LINK_ID = "jumpSingleVideoLinkId";
	public static final String JUMP_SINGLE_VIDEO_PROGRESS = "jumpSingleVideoProgress";

	// 檔案下載狀態
	public static final int FILE_DOWNLOAD_NO = 0;
	/**
	 * FILE_DOWNLOAD_NO is 0, the same as the DEFAULT 0 of file_download_status, so a row inserted
	 * without that column counts as not downloaded.
	 */
	public static final int FILE_DOWNLOAD_OK = 1;

	// 書籍下載狀態
	public static final int BOOK_DOWNLOAD_NO = 0;
	public static final int BOOK_DOWNLOAD_START = 1;
	public static final int BOOK_DOWNLOAD_STOP = 2;
	public static final int BOOK_DOWNLOAD_OK = 3;
	/**
	 * WAIT is 4 although it is listed after OK, so the numbers do not follow the order of the
	 * download stages.
	 */
	public static final int BOOK_DOWNLOAD_WAIT = 4;

	// 更新服务器書籍資訊狀態
	public static final int BOOK_INFO_STATUS_NOT_GET_INFO = 0;
	public static final int BOOK_INFO_STATUS_HAS_GET_INFO = 1;

	// 書籍更新狀態
	public static final int BOOK_UPDATE_STATUS_NOT_NEED_UPDATE = 0;
	public static final int BOOK_UPDATE_STATUS_NEED_UPDATE = 1;

	// 檔案順序號自定義
	public static final int FILE_ORDER_BIG_PDF = -1;
	/**
	 * Negative order numbers from -1 to -7, none repeated, mark single special files and stay
	 * apart from the positive plus values and the e-book order numbers 4 and 5.
	 */
	public static final int FILE_ORDER_FIRST_PAGE_VIDEO_IMAGE = -2;
	public static final int FILE_ORDER_FIRST_PAGE_IMAGE = -3;
	public static final int FILE_ORDER_FIRST_PAGE_TEXT = -4;
	public static final int FILE_ORDER_BIG_ZIP_MAP = -5;
	public static final int FILE_ORDER_FONT = -6;
	public static final int FILE_ORDER_FIRST_ZIP = -7;
	public static final int FILE_ORDER_AUDIO_PLUS_VALUE = 1;
	public static final int FILE_ORDER_VIDEO_PLUS_VALUE = 2;
	public static final int FILE_ORDER_BIG_PDF_PARSE_PLUS_VALUE = 3;

	// 電子書解壓認證資訊順序號
	public static final int FILE_ORDER_EPUB_AUTH = 4;
	public static final int FILE_ORDER_EPUB_FILE = 5;

	// API
	public static final String API_BOOK_VIEW_INFO = "getBookInfoById";

	// 和服务器数据-link文件名
	public static final String LINK_DATA_FILE = "link.txt";
	// 和服务器数据-media文件名
	public static final String MEDIA_DATA_FILE = "media.txt";
	// 和服务器数据-menu文件名
	public static final String MENU_DATA_FILE = "menu.txt";
	// 和服务器数据-pageBgm文件名
	public static final String PAGE_BGM_DATA_FILE = "pageBgm.txt";
	// 和服务器数据-linkSetting文件名
	public static final String LINK_SETTING_DATA_FILE = "linkSetting.txt";

	// 默认更新progress
	public static final int DEFAULT_PROGRESS = 3;
	/**
	 * The five int shares add up to 100: 3 + 6 + 36 + 50 + 5.
	 */
	public static final int BIG_ZIP_PROGRESS = 6;
	public static final int PDF_PROGRESS = 36;
	public static final int MEDIA_PROGRESS = 50;
	public static final int FONT_PROGRESS = 5;
	/**
	 * The PDF and media divisors equal their int shares, 36 and 50, written as floats; the e-book
	 * divisor is 99.
	 */
	public static final float PDF_PROGRESS_DIVIDE = 36f;
	public static final float MEDIA_PROGRESS_DIVIDE = 50f;
	public static final float EPUB_PROGRESS_DIVIDE = 99f;

	public static final int REQUEST_SUCCESS = 1;
}
