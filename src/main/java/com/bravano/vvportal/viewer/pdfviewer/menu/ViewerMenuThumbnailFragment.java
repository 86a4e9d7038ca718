/*
 * Shows a scrollable grid of page thumbnails in the PDF viewer menu. onCreateView reads the page
 * size and the current page from ViewerBookState, sizes the cells, and builds an LruCache keyed by
 * page number. ThumbnailAdapter fills each cell from that cache, or starts a ThumbnailTask on the
 * app executor, which renders the page through PdfUtil and stores the result in the cache. Each
 * cell's ImageView tag holds the page it currently shows, so tasks for recycled cells skip
 * rendering or skip drawing. The cache is filled only between onCreateView and onDestroyView.
 */
package com.bravano.vvportal.viewer.pdfviewer.menu;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.pdfviewer.util.PdfUtil;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;

/**
 * Small images of all readable pages. They are rendered off the main thread as the grid shows them
 * and kept in a memory cache while the tab is open; a page not downloaded yet shows its number
 * only. A tap reports the page to the host activity.
 */
public class ViewerMenuThumbnailFragment extends Fragment implements AdapterView.OnItemClickListener {

    public interface OnThumbnailClickListener {
        void onThumbnailClick(int currentPageNo);
    }

    private ViewerBookState bookState;
    private LruCache<Integer, Bitmap> thumbnailCache;
    private int thumbWidth;
    private int thumbHeight;

    public static ViewerMenuThumbnailFragment newInstance() {
        return new ViewerMenuThumbnailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_menu_thumbnail_pdf, container, false);
        GridView gridView = (GridView) v.findViewById(R.id.gv_viewer_menu_thumbnail_pdf);

        bookState = ViewerBookState.getInstance();
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.viewer_menu_thumbnail_width_pdf);
        // Thumbnail height follows the PDF's height-to-width ratio, or 1.4 when the width is not
        // known yet; for example, a 200 px width with the fallback gives a 280 px height.
        float ratio = bookState.pdfWidth > 0 ? bookState.pdfHeight / bookState.pdfWidth : 1.4f;
        thumbHeight = (int) (thumbWidth * ratio);

        // 缓存占可用内存的1/16
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 16);
        // The cache is limited by bytes rather than by entry count, because sizeOf returns each
        // bitmap's byte count. For example, a 256 MB heap limit gives a 16 MB cache, and the least
        // recently used pages are dropped beyond that.
        thumbnailCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getByteCount();
            }
        };

        gridView.setColumnWidth(thumbWidth);
        gridView.setAdapter(new ThumbnailAdapter(inflater));
        gridView.setOnItemClickListener(this);
        // Grid position is the page number minus one, so this scrolls to the current page; page 1
        // already sits at the top and needs no scroll.
        if (bookState.leftPageNo > 1) {
            gridView.setSelection(bookState.leftPageNo - 1);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the bitmaps together with the grid; a task that finishes later sees getView()
        // return null and stores nothing.
        thumbnailCache.evictAll();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored unless the host activity implements the listener; the 0-based position
        // is turned into a 1-based page number.
        if (getActivity() instanceof OnThumbnailClickListener) {
            ((OnThumbnailClickListener) getActivity()).onThumbnailClick(position + 1);
        }
    }

    private class ThumbnailAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        ThumbnailAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // A negative page count gives an empty grid rather than an invalid count.
            return Math.max(bookState.pageCounts, 0);
        }

        @Override
        public Object getItem(int position) {
            return position + 1;
        }

        @Override
        public long getItemId(int position) {
            return position + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView : inflater.inflate(R.layout.viewer_item_menu_thumbnail_pdf, parent, false);
            ImageView iv = (ImageView) v.findViewById(R.id.iv_viewer_menu_thumbnail_pdf);
            TextView tvPage = (TextView) v.findViewById(R.id.tv_viewer_menu_thumbnail_page_pdf);

            int pageNo = position + 1;
            tvPage.setText(String.valueOf(pageNo));
            // && binds tighter than ||, so a cell is highlighted when it is the left page, or when
            // it is the right page in landscape.
            v.setSelected(pageNo == bookState.leftPageNo || pageNo == bookState.rightPageNo && bookState.isLandscape());

            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            lp.width = thumbWidth;
            lp.height = thumbHeight;
            iv.setLayoutParams(lp);

            // The tag records which page this cell now shows; ThumbnailTask compares against it
            // because GridView reuses cells while scrolling.
            iv.setTag(pageNo);
            Bitmap cached = thumbnailCache.get(pageNo);
            if (cached != null) {
                iv.setImageBitmap(cached);
            } else {
                // Clears a reused cell's old page image until the new render arrives.
                iv.setImageDrawable(null);
                new ThumbnailTask(iv, pageNo).executeOnExecutor(MyApplication.instance.executorService);
            }
            return v;
        }
    }

    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView imageView;
        private final int pageNo;
        /**
         * These field initialisers run on the main thread when the task is created, so the
         * background render uses the book that was open at that moment.
         */
        private final int bookId = bookState.bookId;
        private final String bigPdfUrl = bookState.bookBigPdfFileUrl;

        ThumbnailTask(ImageView imageView, int pageNo) {
            this.imageView = imageView;
            this.pageNo = pageNo;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The cell may have been reused for another page by now.
            if (!Integer.valueOf(pageNo).equals(imageView.getTag())) return null;
            return PdfUtil.getPageBitmap(bookId, bigPdfUrl, pageNo, thumbWidth, thumbHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null || getView() == null) return;
            // The bitmap is cached even when its cell has moved on, so scrolling back shows it at
            // once; it is drawn only if the cell still shows this page.
            thumbnailCache.put(pageNo, bitmap);
            if (Integer.valueOf(pageNo).equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
