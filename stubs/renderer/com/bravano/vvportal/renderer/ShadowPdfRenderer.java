/*
 * Stand-in for Android's PdfRenderer, which is native platform code that Robolectric (the app's host
 * here) lacks: a Robolectric shadow of PdfRenderer and PdfRenderer.Page, registered in
 * robolectric.properties. It reads the PDF file it is given for its pages (page count and MediaBox
 * size) and draws each page's text runs, the "(...) Tj" strings at their "Td" place in their "Tf"
 * size, black through the given matrix, as the portal stand-in's plain PDFs hold them. No other PDF
 * features.
 */
package com.bravano.vvportal.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lets PdfRenderer and its pages run under Robolectric: page sizes and text runs are read from the
 * PDF when the renderer is constructed, and only that text is drawn later.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
	private static final Pattern CONTENTS = Pattern.compile("/Contents\\s+(\\d+)\\s+\\d+\\s+R");
	private static final Pattern STREAM = Pattern.compile("stream\\r?\\n(.*?)endstream", Pattern.DOTALL);
	private static final Pattern OPERATION = Pattern.compile(
			"\\(((?:\\\\.|[^\\\\)])*)\\)\\s*Tj|([-\\d.]+)\\s+([-\\d.]+)\\s+Td|/\\S+\\s+([-\\d.]+)\\s+Tf|\\bBT\\b", Pattern.DOTALL);

	/** A text run: its text, its place in page points (from the bottom left) and its font size. */
	private static final class Run {
		final String text;
		final float x, y, size;

		Run(String text, float x, float y, float size) {
			this.text = text;
			this.x = x;
			this.y = y;
			this.size = size;
		}
	}

	private static final class PageData {
		int width, height;
		final List<Run> runs = new ArrayList<>();
	}

	@RealObject
	private PdfRenderer realRenderer;
	private ParcelFileDescriptor input;
	private final List<PageData> pages = new ArrayList<>();

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		this.input = input;
		// The descriptor stays open: the renderer owns it until close().
		InputStream in = new FileInputStream(input.getFileDescriptor());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		String pdf = bytes.toString(StandardCharsets.ISO_8859_1.name());
		if (!pdf.startsWith("%PDF-")) throw new IOException("file not in PDF format");
		Map<String, String> objects = new HashMap<>();
		List<String> pageObjects = new ArrayList<>();
		for (Matcher m = OBJECT.matcher(pdf); m.find(); ) {
			objects.put(m.group(1), m.group(2));
			if (PAGE.matcher(m.group(2)).find()) pageObjects.add(m.group(2));
		}
		for (String page : pageObjects) {
			PageData data = new PageData();
			Matcher box = MEDIA_BOX.matcher(page);
			if (box.find()) {
				data.width = Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
				data.height = Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
			}
			Matcher contents = CONTENTS.matcher(page);
			String object = contents.find() ? objects.get(contents.group(1)) : null;
			Matcher stream = object == null ? null : STREAM.matcher(object);
			if (stream != null && stream.find()) readRuns(stream.group(1), data.runs);
			pages.add(data);
		}
	}

	private static void readRuns(String content, List<Run> runs) {
		float x = 0, y = 0, size = 12;
		for (Matcher m = OPERATION.matcher(content); m.find(); ) {
			if (m.group(1) != null) {
				runs.add(new Run(m.group(1).replaceAll("\\\\(.)", "$1"), x, y, size));
			} else if (m.group(2) != null) {
				x += Float.parseFloat(m.group(2));
				y += Float.parseFloat(m.group(3));
			} else if (m.group(4) != null) {
				size = Float.parseFloat(m.group(4));
			} else {
				x = 0;
				y = 0;
			}
		}
	}

	@Implementation
	protected int getPageCount() {
		// This answers even after close(), whereas Android's PdfRenderer throws
		// IllegalStateException once closed.
		return pages.size();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		if (input == null) throw new IllegalStateException("Already closed");
		if (index < 0 || index >= pages.size()) throw new IllegalArgumentException("Invalid page index");
		// Several pages may be open at once here, whereas Android's PdfRenderer throws
		// IllegalStateException while another page is still open.
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() {
		if (input == null) return;
		try {
			input.close();
		} catch (IOException ignored) {
			// closed already
		}
		input = null;
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {
		private PageData page;
		private int index;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
			this.page = ((ShadowPdfRenderer) Shadow.extract(renderer)).pages.get(index);
			this.index = index;
		}

		@Implementation
		protected int getIndex() {
			return index;
		}

		@Implementation
		protected int getWidth() {
			return page.width;
		}

		@Implementation
		protected int getHeight() {
			return page.height;
		}

		/** Draws the text runs; with no matrix the page fills the clip, or the whole bitmap. */
		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
			// Any bitmap config and any renderMode are accepted here, whereas Android throws
			// IllegalArgumentException for a bitmap that is not ARGB_8888 or for an unknown render
			// mode.
			Canvas canvas = new Canvas(destination);
			Rect target = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
			canvas.clipRect(target);
			if (transform != null) {
				canvas.concat(transform);
			} else if (page.width > 0 && page.height > 0) {
				canvas.translate(target.left, target.top);
				canvas.scale((float) target.width() / page.width, (float) target.height() / page.height);
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			for (Run run : page.runs) {
				paint.setTextSize(run.size);
				canvas.drawText(run.text, run.x, page.height - run.y, paint);
			}
		}

		@Implementation
		protected void close() {
			page = null;
		}
	}
}
