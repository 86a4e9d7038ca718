/*
 * Stand-in for the native EPUB engine (com.stsepub.EPUBNativeClass, the JNI face of the libstsepub
 * library, which is not available). Same static API as the app calls. It opens a plain, unencrypted
 * EPUB file (a zip: META-INF/container.xml -> OPF -> spine; its NCX for the table of contents),
 * lists its sections (the spine items, numbered from 1) and lays out the text of a
 * section (HTML tags stripped, block elements as paragraphs) with android.text.StaticLayout at the
 * font, size, spacing and borders set, then draws its pages into bitmaps in the colours set. The
 * safety (DRM) info is kept but not used: the stand-in reads no protected files.
 */
package com.stsepub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps one open EPUB and its reading settings in static fields shared by every call, and each
 * public method is synchronized on the class. openEpubFile closes any earlier book, then follows
 * container.xml to the OPF; spine entries that exist in the zip become sections, and NCX entries
 * that link to a section are kept, sorted by playOrder. Page calls must come in order:
 * setEpubSectionNum picks a section, parseEpubPage lays it out for a page size, and only then do
 * getEpubPageSum, getEpubBitmap and getEpubPageString see it. Laid-out sections are cached by
 * number, at most three, with the least recently used dropped first. The layout setters and a new
 * book empty the cache, while the colour setters take effect at the next draw without a new
 * layout.
 */
public class EPUBNativeClass {
    /** How many laid-out sections are kept besides the current one. */
    private static final int KEPT_SECTIONS = 3;

    private static String safetyKey;
    private static String safetyDeviceToken;
    private static String safetyExtra;

    private static ZipFile zipFile;
    /** Zip entry names of the spine items; section n is index n - 1. */
    private static final ArrayList<String> sectionPaths = new ArrayList<>();
    private static final ArrayList<EpubToc> tocList = new ArrayList<>();

    private static int currentSection;
    private static SectionLayout currentLayout;
    private static final LinkedHashMap<Integer, SectionLayout> keptLayouts = new LinkedHashMap<>(8, 0.75f, true);

    private static String fontFilePath = "";
    private static Typeface typeface;
    private static int fontSize = 24;
    private static int charSpace;
    private static int lineSpace;
    private static int paragraphSpace;
    private static int borderTopBottom;
    private static int borderLeftRight;
    private static boolean parseLink;
    private static int fontColor = Color.BLACK;
    private static int backColor = Color.WHITE;

    private static final Pattern PATTERN_DROP = Pattern.compile(
            "<!--.*?-->|<head[\\s>].*?</head\\s*>|<script[\\s>].*?</script\\s*>|<style[\\s>].*?</style\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PATTERN_BLOCK = Pattern.compile(
            "<\\s*/?\\s*(p|div|h[1-6]|li|br|tr|blockquote|section|article|pre|hr|dt|dd|table|ul|ol|title)\\b[^>]*>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_TAG = Pattern.compile("<[^>]*>");
    private static final Pattern PATTERN_ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    private static final Pattern PATTERN_SPACE = Pattern.compile("[\\s\\u00a0]+");
    private static final Map<String, String> ENTITIES = new HashMap<>();

    static {
        ENTITIES.put("amp", "&");
        ENTITIES.put("lt", "<");
        ENTITIES.put("gt", ">");
        ENTITIES.put("quot", "\"");
        ENTITIES.put("apos", "'");
        ENTITIES.put("nbsp", " ");
    }

    /** One line of a paragraph layout placed on a page at y (from the top of the text area). */
    private static final class PageLine {
        final StaticLayout layout;
        final int line;
        final int y;

        PageLine(StaticLayout layout, int line, int y) {
            this.layout = layout;
            this.line = line;
            this.y = y;
        }
    }

    /** A section laid out for one page size. */
    private static final class SectionLayout {
        final int width;
        final int height;
        final TextPaint paint;
        final ArrayList<ArrayList<PageLine>> pages = new ArrayList<>();

        SectionLayout(int width, int height, TextPaint paint) {
            this.width = width;
            this.height = height;
            this.paint = paint;
        }
    }

    // ---------------------------------------------------------------- document

    public static synchronized void CreateStsEpubDocInstance() {
        closeDocument();
    }

    public static synchronized void setSafetyFileInfo(String key, String deviceToken, String extra) {
        safetyKey = key;
        safetyDeviceToken = deviceToken;
        safetyExtra = extra;
    }

    public static synchronized boolean openEpubFile(String filePath) {
        closeDocument();
        if (TextUtils.isEmpty(filePath) || !new File(filePath).isFile()) {
            return false;
        }
        try {
            zipFile = new ZipFile(filePath);
            String opfPath = readRootFilePath(readEntry("META-INF/container.xml"));
            if (opfPath == null) {
                closeDocument();
                return false;
            }
            readPackage(opfPath);
        } catch (Exception e) {
            e.printStackTrace();
            closeDocument();
            return false;
        }
        if (sectionPaths.isEmpty()) {
            closeDocument();
            return false;
        }
        return true;
    }

    public static synchronized void preClearKeepedEpubPage() {
        keptLayouts.clear();
        currentLayout = null;
    }

    public static synchronized void freeTextInfo() {
        typeface = null;
    }

    public static synchronized void freeEpub() {
        closeDocument();
    }

    private static void closeDocument() {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        zipFile = null;
        sectionPaths.clear();
        tocList.clear();
        keptLayouts.clear();
        currentLayout = null;
        currentSection = 0;
    }

    // ---------------------------------------------------------------- sections and table of contents

    public static synchronized int getEpubSectionSum() {
        return sectionPaths.size();
    }

    public static synchronized ArrayList<EpubToc> getEpubTocList() {
        return new ArrayList<>(tocList);
    }

    public static synchronized void setEpubSectionNum(int sectionNo) {
        if (sectionNo != currentSection) {
            currentSection = sectionNo;
            currentLayout = null;
        }
    }

    public static synchronized int getEpubSectionNum() {
        return currentSection;
    }

    // ---------------------------------------------------------------- layout parameters

    /*
     * Each layout setter drops the laid-out sections: their pages were made with the old values
     * (or, after a new page size, for another size).
     */

    public static synchronized void setFontFilePath(String path) {
        fontFilePath = path == null ? "" : path;
        typeface = null;
        dropLayouts();
    }

    public static synchronized void setEpubFontSize(int px) {
        fontSize = px;
        dropLayouts();
    }

    public static synchronized void setEpubCharSpace(int px) {
        charSpace = px;
        dropLayouts();
    }

    public static synchronized void setEpubLineSpace(int px) {
        lineSpace = px;
        dropLayouts();
    }

    public static synchronized void setEpubParagraphSpace(int px) {
        paragraphSpace = px;
        dropLayouts();
    }

    public static synchronized void setEpubBorder(int topBottom, int leftRight) {
        borderTopBottom = topBottom;
        borderLeftRight = leftRight;
        dropLayouts();
    }

    /**
     * Links are drawn as plain text by this stand-in, whether parsed or not; the flag is kept.
     */
    public static synchronized void setEpubParseLink(boolean parse) {
        parseLink = parse;
    }

    public static synchronized void setEpubFontColor(int r, int g, int b, int a) {
        fontColor = Color.argb(a, r, g, b);
    }

    public static synchronized void setEpubBackColor(int r, int g, int b, int a) {
        backColor = Color.argb(a, r, g, b);
    }

    private static void dropLayouts() {
        keptLayouts.clear();
        currentLayout = null;
    }

    // ---------------------------------------------------------------- pagination and drawing

    /**
     * Lays out a section for pages of width x height pixels and returns its page count. The
     * current section stays as it is.
     */
    public static synchronized int computeEpubPage(int width, int height, int sectionNo) {
        SectionLayout layout = getLayout(sectionNo, width, height);
        return layout == null ? 0 : layout.pages.size();
    }

    /** Lays out the current section (setEpubSectionNum) for pages of width x height pixels. */
    public static synchronized void parseEpubPage(int width, int height) {
        currentLayout = getLayout(currentSection, width, height);
    }

    /** Page count of the current section, 0 until parseEpubPage has laid it out. */
    public static synchronized int getEpubPageSum() {
        return currentLayout == null ? 0 : currentLayout.pages.size();
    }

    /**
     * Draws page pageNo (from 1) of the current section into a new bitmap of the page size, the
     * text moved by offsetX / offsetY pixels. Null when the page does not exist.
     */
    public static synchronized Bitmap getEpubBitmap(int pageNo, int offsetX, int offsetY) {
        SectionLayout layout = currentLayout;
        if (layout == null || pageNo < 1 || pageNo > layout.pages.size()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backColor);
        layout.paint.setColor(fontColor);
        int textWidth = layout.width - 2 * borderLeftRight;
        for (PageLine pageLine : layout.pages.get(pageNo - 1)) {
            int top = pageLine.layout.getLineTop(pageLine.line);
            int bottom = pageLine.layout.getLineBottom(pageLine.line);
            canvas.save();
            canvas.translate(borderLeftRight + offsetX, borderTopBottom + pageLine.y - top + offsetY);
            canvas.clipRect(0, top, textWidth, bottom);
            pageLine.layout.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /**
     * Puts the first maxCount characters of page pageNo (from 1) of the current section into
     * abbreviation.wordlist. False when the page does not exist.
     */
    public static synchronized boolean getEpubPageString(int pageNo, int maxCount, Abbreviation abbreviation) {
        SectionLayout layout = currentLayout;
        if (layout == null || abbreviation == null || pageNo < 1 || pageNo > layout.pages.size()) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        StaticLayout lastLayout = null;
        for (PageLine pageLine : layout.pages.get(pageNo - 1)) {
            if (sb.length() >= maxCount) {
                break;
            }
            if (lastLayout != null && lastLayout != pageLine.layout) {
                sb.append(' ');
            }
            CharSequence text = pageLine.layout.getText();
            sb.append(text, pageLine.layout.getLineStart(pageLine.line), pageLine.layout.getLineEnd(pageLine.line));
            lastLayout = pageLine.layout;
        }
        String pageText = sb.toString().trim();
        if (pageText.length() > maxCount) {
            pageText = pageText.substring(0, maxCount);
        }
        int[] words = new int[pageText.length()];
        for (int i = 0; i < words.length; i++) {
            words[i] = pageText.charAt(i);
        }
        abbreviation.wordlist = words;
        return true;
    }

    private static SectionLayout getLayout(int sectionNo, int width, int height) {
        if (zipFile == null || sectionNo < 1 || sectionNo > sectionPaths.size()) {
            return null;
        }
        if (currentLayout != null && sectionNo == currentSection
                && currentLayout.width == width && currentLayout.height == height) {
            return currentLayout;
        }
        SectionLayout layout = keptLayouts.get(sectionNo);
        if (layout == null || layout.width != width || layout.height != height) {
            try {
                layout = layoutSection(readEntry(sectionPaths.get(sectionNo - 1)), width, height);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            keptLayouts.put(sectionNo, layout);
            Iterator<Integer> it = keptLayouts.keySet().iterator();
            while (keptLayouts.size() > KEPT_SECTIONS && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        return layout;
    }

    private static SectionLayout layoutSection(String html, int width, int height) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        paint.setTypeface(getTypeface());
        if (fontSize > 0) {
            // charSpace is in pixels, letter spacing in ems
            paint.setLetterSpacing(charSpace / (float) fontSize);
        }
        SectionLayout sectionLayout = new SectionLayout(width, height, paint);

        int textWidth = width - 2 * borderLeftRight;
        int textHeight = height - 2 * borderTopBottom;
        if (textWidth <= 0 || textHeight <= 0) {
            return sectionLayout;
        }
        int naturalLineHeight = paint.getFontMetricsInt(null);
        // lineSpace is the distance from line to line, paragraphSpace from a paragraph's last line
        // to the next paragraph's first line
        float spacingAdd = Math.max(0, lineSpace - naturalLineHeight);
        int paragraphGap = Math.max(0, paragraphSpace - Math.max(lineSpace, naturalLineHeight));

        ArrayList<PageLine> page = new ArrayList<>();
        int y = 0;
        for (String paragraph : extractParagraphs(html)) {
            StaticLayout paragraphLayout = new StaticLayout(paragraph, paint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, spacingAdd, false);
            if (!page.isEmpty()) {
                y += paragraphGap;
            }
            for (int line = 0; line < paragraphLayout.getLineCount(); line++) {
                int lineHeight = paragraphLayout.getLineBottom(line) - paragraphLayout.getLineTop(line);
                if (y + lineHeight > textHeight && !page.isEmpty()) {
                    sectionLayout.pages.add(page);
                    page = new ArrayList<>();
                    y = 0;
                }
                page.add(new PageLine(paragraphLayout, line, y));
                y += lineHeight;
            }
        }
        if (!page.isEmpty()) {
            sectionLayout.pages.add(page);
        }
        return sectionLayout;
    }

    private static Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
            if (!TextUtils.isEmpty(fontFilePath) && new File(fontFilePath).isFile()) {
                try {
                    Typeface fileTypeface = Typeface.createFromFile(fontFilePath);
                    if (fileTypeface != null) {
                        typeface = fileTypeface;
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return typeface;
    }

    /** The text of an XHTML document as paragraphs: block elements split, tags and entities gone. */
    static List<String> extractParagraphs(String html) {
        String text = PATTERN_DROP.matcher(html).replaceAll(" ");
        text = PATTERN_BLOCK.matcher(text).replaceAll("\n");
        text = PATTERN_TAG.matcher(text).replaceAll("");
        text = decodeEntities(text);
        ArrayList<String> paragraphs = new ArrayList<>();
        for (String line : text.split("\n")) {
            String paragraph = PATTERN_SPACE.matcher(line).replaceAll(" ").trim();
            if (paragraph.length() > 0) {
                paragraphs.add(paragraph);
            }
        }
        return paragraphs;
    }

    private static String decodeEntities(String text) {
        Matcher m = PATTERN_ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = null;
            if (name.charAt(0) == '#') {
                try {
                    int codePoint = (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                            ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                    value = new String(Character.toChars(codePoint));
                } catch (IllegalArgumentException e) {
                    value = null;
                }
            } else {
                value = ENTITIES.get(name);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---------------------------------------------------------------- package files

    private static String readEntry(String name) throws IOException {
        ZipEntry entry = zipFile.getEntry(name);
        if (entry == null) {
            throw new IOException("EPUB entry not found: " + name);
        }
        InputStream is = zipFile.getInputStream(entry);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        } finally {
            is.close();
        }
    }

    private static XmlPullParser newParser(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        try {
            // XHTML files use HTML entities that no DTD declares here
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (Exception e) {
            // a parser without relaxed mode still reads well-formed files
        }
        parser.setInput(new StringReader(xml));
        return parser;
    }

    /** Element name without its namespace prefix, e.g. "opf:item" -> "item". */
    private static String localName(String name) {
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static String attribute(XmlPullParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(localName(parser.getAttributeName(i)))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    private static String readRootFilePath(String containerXml) throws Exception {
        XmlPullParser parser = newParser(containerXml);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "rootfile".equals(localName(parser.getName()))) {
                String path = attribute(parser, "full-path");
                if (!TextUtils.isEmpty(path)) {
                    return path;
                }
            }
        }
        return null;
    }

    /** Reads the OPF: manifest, spine (the sections) and the table of contents it names. */
    private static void readPackage(String opfPath) throws Exception {
        String opfDir = parentDir(opfPath);
        HashMap<String, String> hrefById = new HashMap<>();
        ArrayList<String> spineIds = new ArrayList<>();
        String ncxId = null;
        String ncxPath = null;

        XmlPullParser parser = newParser(readEntry(opfPath));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = localName(parser.getName());
            if ("item".equals(name)) {
                String id = attribute(parser, "id");
                String href = attribute(parser, "href");
                if (id == null || href == null) {
                    continue;
                }
                String path = resolvePath(opfDir, href);
                hrefById.put(id, path);
                if ("application/x-dtbncx+xml".equals(attribute(parser, "media-type"))) {
                    ncxPath = path;
                }
            } else if ("spine".equals(name)) {
                ncxId = attribute(parser, "toc");
            } else if ("itemref".equals(name)) {
                String idref = attribute(parser, "idref");
                if (idref != null) {
                    spineIds.add(idref);
                }
            }
        }
        for (String id : spineIds) {
            String path = hrefById.get(id);
            if (path != null && zipFile.getEntry(path) != null) {
                sectionPaths.add(path);
            }
        }
        if (ncxId != null && hrefById.get(ncxId) != null) {
            ncxPath = hrefById.get(ncxId);
        }
        if (ncxPath != null && zipFile.getEntry(ncxPath) != null) {
            readNcx(ncxPath);
        }
    }

    /** NCX navMap: each navPoint gives an entry; nesting gives the level. */
    private static void readNcx(String ncxPath) throws Exception {
        String dir = parentDir(ncxPath);
        ArrayList<EpubToc> open = new ArrayList<>();
        ArrayList<String> openSrc = new ArrayList<>();
        boolean inText = false;
        int order = 0;
        XmlPullParser parser = newParser(readEntry(ncxPath));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = localName(parser.getName());
                if ("navPoint".equals(name)) {
                    order++;
                    int playOrder = order;
                    String playOrderValue = attribute(parser, "playOrder");
                    if (playOrderValue != null) {
                        try {
                            playOrder = Integer.parseInt(playOrderValue.trim());
                        } catch (NumberFormatException e) {
                            playOrder = order;
                        }
                    }
                    open.add(new EpubToc(playOrder, 0, "", open.size() + 1));
                    openSrc.add(null);
                } else if ("text".equals(name) && !open.isEmpty()) {
                    inText = true;
                } else if ("content".equals(name) && !open.isEmpty()) {
                    openSrc.set(openSrc.size() - 1, attribute(parser, "src"));
                }
            } else if (event == XmlPullParser.TEXT && inText && !open.isEmpty()) {
                EpubToc toc = open.get(open.size() - 1);
                if (TextUtils.isEmpty(toc.m_text)) {
                    toc.m_text = parser.getText().trim();
                }
            } else if (event == XmlPullParser.END_TAG) {
                String name = localName(parser.getName());
                if ("text".equals(name)) {
                    inText = false;
                } else if ("navPoint".equals(name) && !open.isEmpty()) {
                    EpubToc toc = open.remove(open.size() - 1);
                    String src = openSrc.remove(openSrc.size() - 1);
                    addTocEntry(toc, dir, src);
                }
            }
        }
        sortTocByOrder();
    }

    /**
     * Adds an entry for the section its link opens; a link to no section adds nothing. NCX entries
     * close child-first, so readNcx sorts them by playOrder afterwards.
     */
    private static void addTocEntry(EpubToc toc, String dir, String src) {
        if (src == null) {
            return;
        }
        int hash = src.indexOf('#');
        String path = resolvePath(dir, hash >= 0 ? src.substring(0, hash) : src);
        int index = sectionPaths.indexOf(path);
        if (index < 0) {
            return;
        }
        toc.m_nChapter = index + 1;
        tocList.add(toc);
    }

    /** Orders NCX entries by playOrder (a stable sort, so equal orders keep document order). */
    private static void sortTocByOrder() {
        ArrayList<EpubToc> sorted = new ArrayList<>(tocList);
        java.util.Collections.sort(sorted, new java.util.Comparator<EpubToc>() {
            @Override
            public int compare(EpubToc a, EpubToc b) {
                return a.m_nPlayOrder < b.m_nPlayOrder ? -1 : (a.m_nPlayOrder == b.m_nPlayOrder ? 0 : 1);
            }
        });
        tocList.clear();
        tocList.addAll(sorted);
    }

    private static String parentDir(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash + 1) : "";
    }

    /** Resolves href (relative to dir) to a zip entry name. */
    private static String resolvePath(String dir, String href) {
        String joined = href.startsWith("/") ? href.substring(1) : dir + href;
        ArrayList<String> parts = new ArrayList<>();
        for (String part : joined.split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else {
                parts.add(part);
            }
        }
        return TextUtils.join("/", parts);
    }
}
