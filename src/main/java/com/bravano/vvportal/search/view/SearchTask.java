/*
 * Runs a case-insensitive text search over a book's pages off the main thread and hands the
 * outcome to a listener on the main thread. doInBackground builds the page order, then decrypts
 * and parses each page's search XML. For each match it records the hit range in that page's
 * PageHits and adds a SearchResult row whose content comes from buildContent. The listener gets
 * the row list, the per-page hit map, the page range and the query.
 */
package com.bravano.vvportal.search.view;

import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;

import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.search.model.SearchResult;
import com.bravano.vvportal.search.PageHits;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.pdfviewer.search.parser.TextXMLParser;
import com.bravano.vvportal.viewer.pdfviewer.util.FileUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Searches the book's page texts (the per-page search XML) for the query, ignoring case. Pages are
 * searched from startPage to maxPage and then from page 1 up to startPage, so the results begin at
 * the page being read. Pages without a search file are skipped.
 */
public class SearchTask extends AsyncTask<Void, Void, Pair<List<SearchResult>, Map<Integer, PageHits>>> {

    public interface SearchTaskListener {
        void onSearchResult(int startPageIndex, int endPageIndex, String query,
                            Pair<List<SearchResult>, Map<Integer, PageHits>> pair);
    }

    /**
     * Characters of context shown before and after a hit in its result row.
     */
    private static final int CONTEXT_BEFORE = 10;
    private static final int CONTEXT_AFTER = 24;

    private final int bookId;
    private final int startPage;
    private final int maxPage;
    private final String query;
    private final int highlightColor;
    /**
     * A listener set or cleared through setListener is seen by onPostExecute; null stops delivery.
     */
    private volatile SearchTaskListener listener;

    public SearchTask(int bookId, int startPage, int maxPage, String query, int highlightColor,
                      SearchTaskListener listener) {
        this.bookId = bookId;
        this.startPage = startPage;
        this.maxPage = maxPage;
        this.query = query;
        this.highlightColor = highlightColor;
        this.listener = listener;
    }

    public void setListener(SearchTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Pair<List<SearchResult>, Map<Integer, PageHits>> doInBackground(Void... voids) {
        List<SearchResult> results = new ArrayList<>();
        Map<Integer, PageHits> hits = new HashMap<>();
        String lowerQuery = query.toLowerCase(Locale.getDefault());

        ArrayList<Integer> pages = new ArrayList<>();
        for (int page = Math.max(startPage, 1); page <= maxPage; page++) pages.add(page);
        // The order wraps round: startPage 5 and maxPage 8 give 5, 6, 7, 8, 1, 2, 3, 4. A
        // startPage below 1 searches 1 to maxPage once, because this second loop then adds
        // nothing.
        for (int page = 1; page < startPage && page <= maxPage; page++) pages.add(page);

        TextXMLParser parser = new TextXMLParser();
        for (int pageNo : pages) {
            if (isCancelled()) return null;

            String text;
            try {
                InputStream is = FileUtil.decryptXml(FileTool.getSearchXmlFile(bookId, pageNo));
                text = parser.getPageText(is);
            } catch (SdCardNotMountException e) {
                LogTool.error(e);
                // With the storage gone the whole search ends with null, so onPostExecute calls no
                // listener.
                return null;
            }
            if (text == null) continue;

            String lowerText = text.toLowerCase(Locale.getDefault());
            int from = 0;
            int found;
            PageHits pageHits = null;
            // Searching on from the previous hit's end keeps hits from overlapping: in "aaaa" the
            // query "aa" is found at 0 and 2, not at 1.
            while ((found = lowerText.indexOf(lowerQuery, from)) >= 0) {
                if (pageHits == null) {
                    pageHits = new PageHits(pageNo);
                    hits.put(pageNo, pageHits);
                }
                int end = found + query.length();
                pageHits.sites.add(new int[]{found, end});
                // hitIndex is the hit's place in this page's sites, so the row can later find its
                // range there.
                results.add(new SearchResult(pageNo, pageHits.sites.size() - 1, buildContent(text, found, end)));
                from = end;
            }
        }
        return new Pair<>(results, hits);
    }

    /**
     * "...text before QUERY text after..." with the hit coloured.
     */
    private CharSequence buildContent(String text, int start, int end) {
        int from = Math.max(0, start - CONTEXT_BEFORE);
        int to = Math.min(text.length(), end + CONTEXT_AFTER);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (from > 0) builder.append("...");
        // This is computed before the text is appended: it is the hit's offset inside the snippet,
        // plus 3 when "..." leads. A hit at 25 to 29 gives from 15 and hitStart 3 + 10 = 13, so
        // characters 13 to 17 are coloured.
        int hitStart = builder.length() + (start - from);
        // Replacing newlines with spaces keeps the length, so the span offsets still hold.
        builder.append(text.substring(from, to).replace('\n', ' '));
        if (to < text.length()) builder.append("...");
        builder.setSpan(new ForegroundColorSpan(highlightColor), hitStart, hitStart + (end - start),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    @Override
    protected void onPostExecute(Pair<List<SearchResult>, Map<Integer, PageHits>> pair) {
        // The listener is read once, so the null check and the call use the same listener even if
        // setListener runs in between.
        SearchTaskListener l = listener;
        if (pair != null && l != null) {
            l.onSearchResult(startPage, maxPage, query, pair);
        }
    }
}
