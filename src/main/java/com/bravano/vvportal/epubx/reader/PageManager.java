package com.bravano.vvportal.epubx.reader;

import android.content.Context;
import android.webkit.WebView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.activity.model.PageInfo;
import com.bravano.vvportal.epubx.event.ComputeEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The book's chapters (the OPF spine's documents, pages 1..getPageCount()) and their layout in
 * sub-pages: a chapter's text set in lines of the view's width at the text size, line height and
 * font, lines filling pages of the view's height (two pages side by side in landscape).
 */
public class PageManager {

	private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*\"([^\"]*)\"");

	static class Chapter {
		String file, title = "", html = "", text = "";
		/** Character offset in text where each sub-page starts. */
		int[] pageStarts = new int[0];
	}

	private final Context context;
	private final List<Chapter> chapters = new ArrayList<>();
	private int viewWidth, viewHeight;
	private String contentPath, pageStyle, pageMode, pageTheme, bookPath;
	private boolean fixedLayout, landscape, computing;
	private int textSize = 18;
	private float lineHeight = 1.5f;
	private String font = "";
	private WebView contentView;
	private Future<?> task;

	public PageManager(Context context) {
		this.context = context;
	}

	public void setViewSize(int widthDp, int heightDp) {
		viewWidth = widthDp;
		viewHeight = heightDp;
	}

	/** Reads the package document: its spine in order and whether its layout is fixed. */
	public void setPageLayout(String contentPath, String pageStyle, String pageMode, String pageTheme) {
		cancelTasks();
		this.contentPath = contentPath;
		this.pageStyle = pageStyle;
		this.pageMode = pageMode;
		this.pageTheme = pageTheme;
		List<Chapter> list = new ArrayList<>();
		File opf = new File(contentPath);
		String xml = read(opf);
		fixedLayout = xml.contains("pre-paginated");
		Map<String, String> hrefs = new HashMap<>();
		Matcher m = Pattern.compile("<item\\s[^>]*>").matcher(xml);
		while (m.find()) {
			Map<String, String> a = attrs(m.group());
			hrefs.put(a.get("id"), a.get("href"));
		}
		m = Pattern.compile("<itemref\\s[^>]*>").matcher(xml);
		while (m.find()) {
			String href = hrefs.get(attrs(m.group()).get("idref"));
			if (href == null) continue;
			Chapter c = new Chapter();
			c.file = new File(opf.getParentFile(), href).getAbsolutePath();
			c.html = read(new File(c.file));
			Matcher t = Pattern.compile("<(title|h1|h2)[^>]*>(.*?)</\\1>", Pattern.DOTALL).matcher(c.html);
			if (t.find()) c.title = strip(t.group(2)).trim();
			c.text = textOf(c.html);
			list.add(c);
		}
		synchronized (this) {
			chapters.clear();
			chapters.addAll(list);
		}
	}

	private static Map<String, String> attrs(String tag) {
		Map<String, String> a = new HashMap<>();
		Matcher m = ATTR.matcher(tag);
		while (m.find()) a.put(m.group(1), m.group(2));
		return a;
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	private static final Pattern CHAR_REF = Pattern.compile("&#(\\d+);|&#[xX]([0-9a-fA-F]+);");

	/** The text without its tags, its character references read: one character each, as the page shows them. */
	private static String strip(String html) {
		Matcher m = CHAR_REF.matcher(html.replaceAll("<[^>]*>", ""));
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int code = m.group(1) != null ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2), 16);
			m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(code))));
		}
		return m.appendTail(sb).toString().replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/** The body's text, one paragraph (block element) a line. */
	public static String textOf(String html) {
		int b = html.indexOf("<body");
		String body = b < 0 ? html : html.substring(html.indexOf('>', b) + 1);
		body = body.replaceAll("\\s+", " ").replaceAll("(?i)</(p|h\\d|li|div)>|<br\\s*/?>", "\n");
		StringBuilder sb = new StringBuilder();
		for (String line : strip(body).split("\n")) {
			if (!line.trim().isEmpty()) sb.append(line.trim()).append('\n');
		}
		return sb.toString();
	}

	/** A fixed-layout book: its pages keep their own size, so text settings and landscape don't apply. */
	public boolean isLocalFile() {
		return fixedLayout;
	}

	public boolean hasVideo() {
		for (Chapter c : chapters) if (c.html.contains("<video")) return true;
		return false;
	}

	public boolean hasAudio() {
		for (Chapter c : chapters) if (c.html.contains("<audio")) return true;
		return false;
	}

	public void init(String bookPath, String contentPath, boolean landscape, boolean landscapeDisabled, WebView contentView, int bookId, int textSize,
			float lineHeight, String font, boolean flowLayout, int lastPage, boolean pagingFlag, int w, int h) {
		this.bookPath = bookPath;
		this.landscape = landscape && !landscapeDisabled;
		this.contentView = contentView;
		this.textSize = textSize;
		this.lineHeight = lineHeight;
		this.font = font;
		setViewSize(w, h);
		if (!chapters.isEmpty()) contentView.loadDataWithBaseURL("file://" + chapters.get(0).file, buildHtml(1, false, "", null), "text/html", "utf-8", null);
	}

	/** Lays every chapter out; returns the book's sub-page count (0 while the view has no size). */
	public synchronized int computePages(int bookId, int textSize, float lineHeight, String font, boolean landscape, int lastPage) {
		this.textSize = textSize;
		this.lineHeight = lineHeight;
		this.font = font;
		this.landscape = landscape && !fixedLayout;
		float density = context.getResources().getDisplayMetrics().density;
		int width = (int) (viewWidth * density) - 2 * context.getResources().getDimensionPixelSize(R.dimen.epubx_wv_margin_h);
		int height = (int) (viewHeight * density) - 2 * context.getResources().getDimensionPixelSize(R.dimen.epubx_tv_top_margin_v)
				- 2 * context.getResources().getDimensionPixelSize(R.dimen.epubx_tv_bot_margin_v);
		if (this.landscape) width /= 2;
		if (width <= 0 || height <= 0 || textSize <= 0) return 0;
		// A downloaded (CJK) font sets Latin text wider than the system font.
		int charsPerLine = Math.max(1, (int) (width / (textSize * (font == null || font.isEmpty() ? 0.5f : 0.6f))));
		int linesPerPage = Math.max(1, (int) (height / (textSize * lineHeight)));
		int total = 0;
		for (Chapter c : chapters) {
			if (Thread.currentThread().isInterrupted()) return 0;
			ArrayList<Integer> starts = new ArrayList<>();
			starts.add(0);
			int lines = 0, offset = 0;
			for (String para : c.text.split("\n", -1)) {
				for (int i = 0; i < Math.max(1, (para.length() + charsPerLine - 1) / charsPerLine); i++) {
					if (lines == linesPerPage) {
						starts.add(offset + i * charsPerLine);
						lines = 0;
					}
					lines++;
				}
				offset += para.length() + 1;
			}
			c.pageStarts = new int[starts.size()];
			for (int i = 0; i < starts.size(); i++) c.pageStarts[i] = starts.get(i);
			total += c.pageStarts.length;
		}
		return total;
	}

	public int getPageCount() {
		return chapters.size();
	}

	private Chapter chapter(int page) {
		return page >= 1 && page <= chapters.size() ? chapters.get(page - 1) : null;
	}

	/** The chapter's sub-pages as book page numbers: start..end. */
	public PageInfo getPageInfo(int page) {
		Chapter c = chapter(page);
		if (c == null || c.pageStarts.length == 0) return null;
		int start = 1;
		for (int i = 1; i < page; i++) start += chapters.get(i - 1).pageStarts.length;
		return new PageInfo(page, start, start + c.pageStarts.length - 1);
	}

	/** The sub-page at progress (0..1) of a chapter. */
	public PageInfo findPageInfo(int page, float progress) {
		int count = getPageEnd(page);
		if (count == 0) return null;
		return new PageInfo(page, Math.min(count, 1 + (int) (progress * count)));
	}

	/** The chapter and sub-page of a book page number. */
	public PageInfo findPage(int bookPage) {
		int page = 1;
		for (Chapter c : chapters) {
			if (bookPage <= c.pageStarts.length) return new PageInfo(page, Math.max(1, bookPage));
			bookPage -= c.pageStarts.length;
			page++;
		}
		return new PageInfo(chapters.size(), getPageEnd(chapters.size()));
	}

	/** The chapter's sub-page count. */
	public int getPageEnd(int page) {
		Chapter c = chapter(page);
		return c == null ? 0 : c.pageStarts.length;
	}

	/** The sub-page of a chapter holding the text offset. */
	public int subPageOf(int page, int offset) {
		Chapter c = chapter(page);
		int sub = 1;
		for (int i = 1; c != null && i < c.pageStarts.length; i++) if (c.pageStarts[i] <= offset) sub = i + 1;
		return sub;
	}

	public String getPageText(int page) {
		Chapter c = chapter(page);
		return c == null ? "" : c.text;
	}

	public String getChapterTitle(int page) {
		Chapter c = chapter(page);
		return c == null ? "" : c.title;
	}

	public String getChapterFile(int page) {
		Chapter c = chapter(page);
		return c == null ? "" : c.file;
	}

	/** The chapter's document with the reader's text settings, theme, search highlight and marked places ({start, end} in the chapter's text, each mark naming its start). */
	public String buildHtml(int page, boolean night, String highlight, List<int[]> marked) {
		Chapter c = chapter(page);
		if (c == null) return "";
		StringBuilder css = new StringBuilder("<style>");
		if (font != null && !font.isEmpty()) {
			css.append("@font-face{font-family:epubx;src:url('file://").append(new File(fontDir(), font).getAbsolutePath()).append("');}body{font-family:epubx;}");
		}
		css.append("body{font-size:").append(textSize).append("px;line-height:").append(lineHeight).append(";column-width:").append(landscape ? viewWidth / 2 : viewWidth).append("px;height:")
				.append(viewHeight).append("px;color:").append(night ? "#CCCCCC" : "#000000").append(";}mark{background:#FFE066;}</style>");
		// The page's script: taps, marked text, links, images (alt text) and text selections go to the reader's "epubx" interface (PageController).
		css.append("<script>document.addEventListener('click',function(e){var t=e.target,r=t.getBoundingClientRect();")
				.append("if(t.tagName=='IMG'){if(t.alt)epubx.onAlt(t.alt,r.top,r.left,r.width,r.height);else epubx.onImage(t.getAttribute('src'));}")
				.append("else if(t.closest('a[href]')){e.preventDefault();epubx.onLink(t.closest('a[href]').href);}")
				.append("else if(t.closest('mark'))epubx.onMark(t.closest('mark').dataset.at||'',e.clientX*devicePixelRatio);else epubx.onTap(e.clientX*devicePixelRatio);});")
				.append("var st;document.addEventListener('selectionchange',function(){clearTimeout(st);st=setTimeout(function(){var s=getSelection();if(s.isCollapsed||!s.rangeCount)return;")
				.append("var g=s.getRangeAt(0),p=document.createRange(),r=g.getBoundingClientRect(),n=function(x){return x.toString().replace(/\\s/g,'').length;};")
				.append("p.setStart(document.body,0);p.setEnd(g.startContainer,g.startOffset);epubx.onSelection(n(p),n(p)+n(g),r.top*devicePixelRatio,r.left*devicePixelRatio);},300);});</script>");
		String html = c.html;
		if (highlight != null && !highlight.isEmpty()) html = mark(html, highlight);
		if (marked != null) for (int[] m : marked) html = mark(html, nonBlanks(c.text, m[0]), nonBlanks(c.text, m[1]), m[0]);
		return html.contains("</head>") ? html.replace("</head>", css + "</head>") : css + html;
	}

	/** The non-blank characters of text before offset, as the page's selection script counts them. */
	private static int nonBlanks(String text, int offset) {
		int n = 0;
		for (int i = 0; i < Math.min(offset, text.length()); i++) if (!blank(text.charAt(i))) n++;
		return n;
	}

	public static boolean blank(char c) {
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	/** Marks the body's text from its start-th to its end-th non-blank character, piece by piece between tags, each piece with data-at; an entity is one character. */
	private static String mark(String html, int start, int end, int at) {
		int b = html.indexOf("<body");
		int from = b < 0 ? 0 : html.indexOf('>', b) + 1;
		StringBuilder sb = new StringBuilder(html.substring(0, from));
		int n = 0;
		for (String part : html.substring(from).split("(?=<)|(?<=>)")) {
			if (part.startsWith("<")) {
				sb.append(part);
				continue;
			}
			boolean open = false;
			for (int i = 0; i < part.length(); ) {
				int semi = part.charAt(i) == '&' ? part.indexOf(';', i) : -1;
				String unit = part.substring(i, semi > 0 ? semi + 1 : i + 1);
				i += unit.length();
				if (blank(unit.charAt(0)) || unit.equals("&nbsp;")) {
					sb.append(unit);
					continue;
				}
				if (!open && n >= start && n < end) {
					sb.append("<mark data-at=\"").append(at).append("\">");
					open = true;
				}
				sb.append(unit);
				if (++n == end && open) {
					sb.append("</mark>");
					open = false;
				}
			}
			if (open) sb.append("</mark>");
		}
		return sb.toString();
	}

	/** Marks text where it stands outside tags, with or without the blanks between its characters. */
	private static String mark(String html, String text) {
		StringBuilder regex = new StringBuilder();
		for (char ch : text.replaceAll("\\s", "").toCharArray()) regex.append(regex.length() == 0 ? "" : "\\s*").append(Pattern.quote(String.valueOf(ch)));
		if (regex.length() == 0) return html;
		StringBuilder sb = new StringBuilder();
		for (String part : html.split("(?=<)|(?<=>)")) {
			sb.append(part.startsWith("<") ? part : part.replaceAll(regex.toString(), "<mark>$0</mark>"));
		}
		return sb.toString();
	}

	public static File fontDir() {
		return new File(MyApplication.instance.getFilesDir(), "epubx_fonts");
	}

	public int getTextSize() {
		return textSize;
	}

	public float getLineHeight() {
		return lineHeight;
	}

	public String getFont() {
		return font;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public void setTextSize(int textSize, float lineHeight) {
		this.textSize = textSize;
		this.lineHeight = lineHeight;
	}

	public void setLineHeight(int textSize, float lineHeight) {
		setTextSize(textSize, lineHeight);
	}

	/** true: lays the book out again in the background and posts ComputeEvent; false: stops that. */
	public void setComputing(boolean computing) {
		this.computing = computing;
		cancelTasks();
		if (computing) {
			final int size = textSize;
			final float lh = lineHeight;
			final String f = font;
			task = MyApplication.instance.executorService.submit(() -> {
				int count = computePages(0, size, lh, f, landscape, chapters.size());
				if (count > 0 && PageManager.this.computing && !Thread.currentThread().isInterrupted()) EventBus.getDefault().post(new ComputeEvent(count));
			});
		}
	}

	public void cancelTasks() {
		if (task != null) task.cancel(true);
		task = null;
	}

	/** Fills an empty outline with the chapters' titles. */
	public void setOutlines(int bookId, ArrayList outlines) {
		if (outlines.isEmpty()) for (Chapter c : chapters) outlines.add(c.title);
	}

	public void release() {
		cancelTasks();
		synchronized (this) {
			chapters.clear();
		}
		if (contentView != null) contentView.destroy();
		contentView = null;
	}
}
