/*
 * Part of the portal server stand-in (see PortalServer): the book download requests. Books come
 * from the catalogue data/books/catalogue.json. At registration the files the app downloads are
 * made from it under data/files/<company>/{pdf|epub}/<book>/: for a PDF book the big PDF (one
 * small single-page PDF per page, one after another), the keya zip (the big PDF's page map and
 * each page's search text), the first-page zip and the media data zip (link settings, page
 * music, menu, links, media) with the media's picture files; for an EPUB book a plain EPUB
 * split in two, the auth part (its first bytes) and the EPUB part (the rest), which the app joins
 * again.
 */
package com.bravano.vvportal.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every book file is built once, in register, before any API is added; both APIs then read the
 * catalogue again on each request and report what is on disk. viewInfo takes its sizes from the
 * files' lengths, and File.length gives 0 for a file that does not exist, so a book added to the
 * catalogue later shows size 0 until the server registers again.
 */
public final class BookApi {

	/** The answer for a book the portal doesn't (or no longer) serve. */
	public static final int STATUS_BOOK_INVALID = 4012;

	static final String CATALOGUE = "books/catalogue.json";

	static final String PDF_NAME = "book.pdf";
	/**
	 * Unlike the other names, this is not a file in the book folder. It is the first entry inside
	 * the keya zip. viewInfo still reports it under pdf_mapping_nm.
	 */
	static final String PDF_MAP_NAME = "pdf_map.json";
	static final String KEYA_NAME = "keya.zip";
	static final String FIRST_NAME = "first.zip";
	static final String MEDIA_NAME = "media.zip";
	static final String EPUB_NAME = "book.epub";
	static final String EPUB_AUTH_NAME = "book.auth";
	/** How many bytes of the EPUB go into its auth part. */
	static final int EPUB_AUTH_BYTES = 64;

	/**
	 * A fixed entry time makes the zips come out byte for byte the same each time they are built
	 * from the same catalogue.
	 */
	private static final long ZIP_TIME = 1700000000000L;

	private BookApi() {
	}

	/** Makes the catalogue's book files and adds the book info and update check APIs. */
	public static void register(final PortalServer server) {
		// Any read or JSON failure here stops register before the server.api calls, so neither API
		// is added. Books handled before the failing one keep the files already written.
		try {
			JSONArray books = server.readJson(CATALOGUE).getJSONArray("books");
			for (int i = 0; i < books.length(); i++) {
				JSONObject book = books.getJSONObject(i);
				// A book_type of 1 means EPUB. Any other value, or a missing one (optInt gives 0),
				// makes a PDF book. bookDir and viewInfo use the same test, so folder, files and
				// reported names stay in step.
				if (book.optInt("book_type") == 1) {
					makeEpubFiles(server, book);
				} else {
					makePdfFiles(server, book);
				}
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("can't make the book files from " + CATALOGUE, e);
		}

		// The book's sizes, display settings and the names of its files (DownloadConst.API_BOOK_VIEW_INFO).
		server.api("getBookInfoById", form -> {
			if (!server.knowsApp(form)) return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app token");
			JSONObject book = findBook(server, form);
			// findBook gives null both for an unknown id and for a known id whose given
			// identifiers do not match. Both cases get the same answer.
			if (book == null) return PortalServer.fail(STATUS_BOOK_INVALID, "book invalid");
			return PortalServer.ok(new JSONObject().put("book", viewInfo(server, book)));
		});

		// Whether the book changed since the app downloaded it: its id, or -1.
		server.api("getUpdateList", form -> {
			if (!server.knowsApp(form)) return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app token");
			JSONObject book = findBook(server, form);
			// A missing or unreadable downloadTime becomes 0, so any positive book_update_time
			// counts as changed.
			long downloadTime = parseLong(form.get("downloadTime"));
			// Example: book_update_time 1000 and downloadTime "900" report the book's id, while
			// downloadTime "1000" reports -1. An unknown book also gives -1 rather than an error
			// status.
			int updateId = book != null && book.optLong("book_update_time") > downloadTime ? book.getInt("book_id") : -1;
			return PortalServer.ok(new JSONObject().put("update_book_id", updateId));
		});
	}

	/**
	 * Blanks around the digits are trimmed. A null or non-numeric value gives 0, so it only
	 * matches a catalogue book whose id is 0.
	 */
	private static long parseLong(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The catalogue's book with the form's bookId (and identifiers, when given), or null. */
	static JSONObject findBook(PortalServer server, Map<String, String> form) throws IOException, JSONException {
		long bookId = parseLong(form.get("bookId"));
		String identifier = form.get("bookIdentifier");
		String company = form.get("companyIdentifier");
		JSONArray books = server.readJson(CATALOGUE).getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			JSONObject book = books.getJSONObject(i);
			// The first book with the asked id decides the outcome. If its identifiers don't
			// match, the method returns null without looking at later books that have the same id.
			if (book.getInt("book_id") != bookId) continue;
			if (!isEmpty(identifier) && !identifier.equals(book.optString("book_identifier"))) return null;
			if (!isEmpty(company) && !company.equals(book.optString("company_identifier"))) return null;
			return book;
		}
		return null;
	}

	private static boolean isEmpty(String s) {
		// The literal text "null" counts as absent, so a form that sends it skips that
		// identifier's check.
		return s == null || s.isEmpty() || "null".equals(s);
	}

	/**
	 * This resolves to <dataDir>/files/<company_identifier>/<epub|pdf>/<book_identifier>.
	 * getString throws JSONException when either identifier is missing from the catalogue entry.
	 */
	private static File bookDir(PortalServer server, JSONObject book) throws JSONException {
		String kind = book.optInt("book_type") == 1 ? "epub" : "pdf";
		return new File(new File(server.dataDir(), "files"),
				book.getString("company_identifier") + "/" + kind + "/" + book.getString("book_identifier"));
	}

	private static JSONObject viewInfo(PortalServer server, JSONObject book) throws JSONException {
		boolean epub = book.optInt("book_type") == 1;
		File dir = bookDir(server, book);
		JSONObject files = new JSONObject();
		long size;
		int pages;
		if (epub) {
			files.put("epub_nm", EPUB_NAME).put("auth_nm", EPUB_AUTH_NAME);
			// The two parts are the whole EPUB cut in two, so their sum is the full EPUB's length.
			size = new File(dir, EPUB_NAME).length() + new File(dir, EPUB_AUTH_NAME).length();
			// An EPUB book reports one page per section, which matches the spine items
			// makeEpubFiles writes.
			pages = book.getJSONArray("sections").length();
		} else {
			// Names for files this server never makes are sent as empty strings rather than left
			// out.
			files.put("keya_nm", KEYA_NAME).put("auth_mapping_nm", "").put("pdf_mapping_nm", PDF_MAP_NAME)
					.put("auth_nm", "").put("pdf_nm", PDF_NAME).put("font_nm", "").put("media_nm", MEDIA_NAME)
					.put("first_pdf_nm", FIRST_NAME);
			// For a PDF book only the big PDF counts toward book_size. The keya, first-page and
			// media zips are not included.
			size = new File(dir, PDF_NAME).length();
			pages = book.getJSONArray("pages").length();
		}
		return new JSONObject()
				.put("book_id", book.getInt("book_id"))
				.put("book_page", pages)
				.put("book_trial", book.optInt("book_trial"))
				.put("book_size", size)
				.put("book_width", book.optInt("book_width"))
				.put("book_height", book.optInt("book_height"))
				.put("book_bgm", book.optInt("book_bgm"))
				.put("book_bgm_start", book.optString("book_bgm_start"))
				.put("book_bgm_end", book.optString("book_bgm_end"))
				.put("book_bgm_loop", book.optInt("book_bgm_loop"))
				.put("book_page_bgm_loop", book.optInt("book_page_bgm_loop"))
				.put("book_display", book.optInt("book_display"))
				.put("book_menu_visible", book.optInt("book_menu_visible"))
				.put("company_identifier", book.getString("company_identifier"))
				.put("book_identifier", book.getString("book_identifier"))
				.put("book_type", book.optInt("book_type"))
				// the app reads the files' update time under this name
				.put("book_bgm_update_time", book.optLong("book_update_time"))
				.put("book_parse_file_name", files);
	}

	// ------------------------------------------------------------------ PDF book files

	private static void makePdfFiles(PortalServer server, JSONObject book) throws IOException, JSONException {
		File dir = bookDir(server, book);
		dir.mkdirs();
		int bookId = book.getInt("book_id");
		// Without a catalogue size, pages default to 595 by 842 points. The search text uses the
		// same numbers.
		int width = book.optInt("book_width", 595);
		int height = book.optInt("book_height", 842);
		JSONArray pages = book.getJSONArray("pages");

		ByteArrayOutputStream big = new ByteArrayOutputStream();
		JSONArray mapPages = new JSONArray();
		List<String[]> keyaEntries = new ArrayList<>();
		byte[] firstPage = null;
		// Each page is a complete one-page PDF, and the big PDF is simply these joined end to end.
		// The map records where each page lies.
		for (int i = 0; i < pages.length(); i++) {
			String text = pages.getString(i);
			byte[] pdf = pagePdf(text, width, height);
			if (i == 0) firstPage = pdf;
			long start = big.size();
			big.write(pdf);
			// start is the offset before the page is written and end is its last byte, inclusive.
			// Example: pages of 500 and 480 bytes give 0..499 and 500..979. The md5 fields are
			// left empty.
			mapPages.put(new JSONObject().put("page", i + 1).put("start", start).put("end", big.size() - 1).put("md5", ""));
			keyaEntries.add(new String[]{"search/" + (i + 1) + ".xml", searchXml(i + 1, text, width, height)});
		}
		JSONObject map = new JSONObject().put("md5", "").put("filesize", big.size()).put("pagenumber", pages.length())
				.put("pages", mapPages);
		// Index 0 puts the page map ahead of search/1.xml, search/2.xml and so on in the keya zip.
		keyaEntries.add(0, new String[]{PDF_MAP_NAME, map.toString()});

		write(new File(dir, PDF_NAME), big.toByteArray());
		write(new File(dir, KEYA_NAME), zip(keyaEntries, null));
		// The first-page zip holds only one entry, "1.pdf", stored uncompressed. It is the same
		// bytes as the first page inside the big PDF.
		write(new File(dir, FIRST_NAME), zip(new ArrayList<String[]>(), new Object[]{"1.pdf", firstPage}));

		JSONArray linkSetting = new JSONArray();
		JSONArray settings = book.optJSONArray("link_setting");
		for (int i = 0; settings != null && i < settings.length(); i++) {
			// Going through toString makes a separate copy, so the catalogue object is not
			// changed. A link_book_id already present in the catalogue is overwritten with the
			// book's id.
			linkSetting.put(new JSONObject(settings.getJSONObject(i).toString()).put("link_book_id", bookId));
		}
		JSONArray menu = new JSONArray();
		JSONArray menus = book.optJSONArray("menu");
		for (int i = 0; menus != null && i < menus.length(); i++) {
			JSONObject m = menus.getJSONObject(i);
			// menu_order comes from the entry's place in the catalogue, starting at 1. A missing
			// level becomes 1.
			menu.put(new JSONObject().put("menu_book_id", bookId).put("menu_level", m.optInt("level", 1))
					.put("menu_page", m.getInt("page")).put("menu_order", i + 1).put("menu_value", m.getString("value")));
		}
		// links grouped by link type "1".."6"
		JSONObject link = new JSONObject();
		JSONArray links = book.optJSONArray("links");
		for (int i = 0; links != null && i < links.length(); i++) {
			JSONObject l = new JSONObject(links.getJSONObject(i).toString()).put("link_book_id", bookId);
			// A link without a link_type falls into group "1". Group keys are the type's integer
			// written as text.
			String type = String.valueOf(l.optInt("link_type", 1));
			if (!link.has(type)) link.put(type, new JSONArray());
			link.getJSONArray(type).put(l);
		}
		JSONArray pageBgm = new JSONArray();
		JSONArray bgms = book.optJSONArray("page_bgm");
		for (int i = 0; bgms != null && i < bgms.length(); i++) {
			pageBgm.put(new JSONObject(bgms.getJSONObject(i).toString()).put("bgm_book_id", bookId));
		}
		// The media zip always has these five text entries in this order, even when the catalogue
		// lists none of them; an absent list is written as an empty array.
		List<String[]> media = Arrays.asList(
				new String[]{"linkSetting.txt", linkSetting.toString()},
				new String[]{"pageBgm.txt", pageBgm.toString()},
				new String[]{"menu.txt", menu.toString()},
				new String[]{"link.txt", link.toString()},
				new String[]{"media.txt", mediaList(server, dir, bookId, book.optJSONArray("media")).toString()});
		write(new File(dir, MEDIA_NAME), zip(media, null));
	}

	/**
	 * The book's media rows; each picture (type 3) is made as a small solid PNG, and a media file with
	 * a "source" is copied from the data folder, stored under the name the app fetches pictures and
	 * audio by (its file plus ".crypt").
	 */
	private static JSONArray mediaList(PortalServer server, File dir, int bookId, JSONArray media) throws IOException, JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; media != null && i < media.length(); i++) {
			JSONObject m = media.getJSONObject(i);
			long size = 0;
			// A picture row always gets an 8 by 6 PNG filled with one colour, even when it has a
			// "source". Its media_size is the PNG's byte count.
			if (m.getInt("media_type") == 3) {
				java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 8; x++) for (int y = 0; y < 6; y++) image.setRGB(x, y, 0x3366CC);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				javax.imageio.ImageIO.write(image, "png", png);
				// media_file may name a subfolder, which is why the parent folder is created
				// first.
				File file = new File(dir, m.getString("media_file") + ".crypt");
				file.getParentFile().mkdirs();
				write(file, png.toByteArray());
				size = png.size();
			} else if (m.has("source")) {
				File file = new File(dir, m.getString("media_file") + ".crypt");
				file.getParentFile().mkdirs();
				Files.copy(new File(server.dataDir(), m.getString("source")).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				size = file.length();
			}
			list.put(new JSONObject(m.toString()).put("media_book_id", bookId).put("media_size", size));
		}
		return list;
	}

	/** A one-page PDF showing the text in Helvetica. */
	static byte[] pagePdf(String text, int width, int height) {
		// The text is set in 24-point type starting 72 points from the left, with its baseline 100
		// points below the top. In PDF coordinates that is y = height - 100, measured from the
		// bottom.
		String content = "BT /F1 24 Tf 72 " + (height - 100) + " Td (" + pdfEscape(text) + ") Tj ET\n";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Contents 4 0 R "
						+ "/Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "endstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		// Every character written is ASCII, because pdfEscape replaces everything else. So the
		// StringBuilder's length equals the byte offset that the xref table needs.
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		long[] offsets = new long[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		// Entry 0 is the required free entry. Then one 20-byte line follows per object, in
		// object-number order 1 to 5, which is why Size is the object count plus one.
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (long offset : offsets) {
			// The offset is zero-padded to ten digits so that each xref line keeps its fixed
			// 20-byte length.
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String pdfEscape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Parentheses and backslashes would end or break the PDF string, so each gets a
			// backslash. Characters from 128 up are drawn as '?', while searchXml still lists the
			// original character.
			if (c == '(' || c == ')' || c == '\\') sb.append('\\');
			sb.append(c < 128 ? c : '?');
		}
		return sb.toString();
	}

	/**
	 * The page's search text: each character with its box in page coordinates (from the top),
	 * Helvetica 24 at the place pagePdf draws it, widths approximated.
	 */
	static String searchXml(int pageNo, String text, int width, int height) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<page no=\"" + pageNo
				+ "\" width=\"" + width + "\" height=\"" + height + "\">\n");
		float x = 72;
		// The box top is the baseline's distance from the page top (100) minus an ascent of 0.8
		// times the 24-point size, giving 80.8.
		float top = 100 - 24 * 0.8f;
		for (char c : text.toCharArray()) {
			// Spaces count as 6.7 points and every other character as 13.3. For "Hi", H starts at
			// x 72 and i at about 85.3.
			float w = c == ' ' ? 6.7f : 13.3f;
			xml.append("  <c x=\"").append(x).append("\" y=\"").append(top).append("\" w=\"").append(w)
					.append("\" h=\"24\">").append(xmlEscape(c)).append("</c>\n");
			x += w;
		}
		return xml.append("</page>\n").toString();
	}

	private static String xmlEscape(char c) {
		// Only these four characters are escaped. That is enough for element text and for the
		// double-quoted attributes written here.
		switch (c) {
			case '<': return "&lt;";
			case '>': return "&gt;";
			case '&': return "&amp;";
			case '"': return "&quot;";
			default: return String.valueOf(c);
		}
	}

	// ------------------------------------------------------------------ EPUB book files

	private static void makeEpubFiles(PortalServer server, JSONObject book) throws IOException, JSONException {
		File dir = bookDir(server, book);
		dir.mkdirs();
		JSONArray sections = book.getJSONArray("sections");
		// optString gives an empty string for a book without a name, so the title is then empty.
		String title = xmlText(book.optString("name"));
		String id = book.getString("book_identifier");

		StringBuilder manifest = new StringBuilder();
		StringBuilder spine = new StringBuilder();
		StringBuilder nav = new StringBuilder();
		List<String[]> entries = new ArrayList<>();
		entries.add(new String[]{"META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
				+ "  <rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
				+ "</container>\n"});
		for (int i = 0; i < sections.length(); i++) {
			JSONObject s = sections.getJSONObject(i);
			// Section i+1 becomes file sectionN.xhtml, manifest item sN, spine item N and navPoint
			// N with playOrder N. Each table-of-contents entry therefore opens the spine item of
			// the same number, all at one level.
			String file = "section" + (i + 1) + ".xhtml";
			String sTitle = xmlText(s.optString("title"));
			entries.add(new String[]{"OEBPS/" + file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + sTitle + "</title></head>\n"
					+ "<body><h1>" + sTitle + "</h1><p>" + xmlText(s.optString("text")) + "</p></body></html>\n"});
			manifest.append("    <item id=\"s").append(i + 1).append("\" href=\"").append(file)
					.append("\" media-type=\"application/xhtml+xml\"/>\n");
			spine.append("    <itemref idref=\"s").append(i + 1).append("\"/>\n");
			nav.append("    <navPoint id=\"n").append(i + 1).append("\" playOrder=\"").append(i + 1).append("\">")
					.append("<navLabel><text>").append(sTitle).append("</text></navLabel><content src=\"").append(file)
					.append("\"/></navPoint>\n");
		}
		entries.add(new String[]{"OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">\n"
				+ "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title>"
				+ "<dc:identifier id=\"bookid\">" + xmlText(id) + "</dc:identifier><dc:language>en</dc:language></metadata>\n"
				+ "  <manifest>\n    <item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
				+ manifest + "  </manifest>\n  <spine toc=\"ncx\">\n" + spine + "  </spine>\n</package>\n"});
		entries.add(new String[]{"OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
				+ "  <head><meta name=\"dtb:uid\" content=\"" + xmlText(id) + "\"/></head>\n"
				+ "  <docTitle><text>" + title + "</text></docTitle>\n  <navMap>\n" + nav + "  </navMap>\n</ncx>\n"});

		// "mimetype" first and stored, as EPUB asks.
		byte[] epub = zip(entries, new Object[]{"mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII)});
		// The cut is taken at most at the EPUB's length, so a very short EPUB goes wholly into the
		// auth part. Putting the auth part before the rest gives back the exact zip.
		int head = Math.min(EPUB_AUTH_BYTES, epub.length);
		write(new File(dir, EPUB_AUTH_NAME), Arrays.copyOfRange(epub, 0, head));
		write(new File(dir, EPUB_NAME), Arrays.copyOfRange(epub, head, epub.length));
	}

	private static String xmlText(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			sb.append(xmlEscape(c));
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ files

	/** A zip of text entries; first, when given, is {name, bytes} stored uncompressed ahead of them. */
	private static byte[] zip(List<String[]> entries, Object[] first) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the stream writes the zip's central directory, so the bytes are taken only after
		// the try block ends.
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			if (first != null) {
				byte[] data = (byte[]) first[1];
				ZipEntry e = new ZipEntry((String) first[0]);
				e.setTime(ZIP_TIME);
				// For a STORED entry, ZipOutputStream needs the size, compressed size and CRC set
				// before putNextEntry, or it throws ZipException.
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				e.setCompressedSize(data.length);
				java.util.zip.CRC32 crc = new java.util.zip.CRC32();
				crc.update(data);
				e.setCrc(crc.getValue());
				zos.putNextEntry(e);
				zos.write(data);
				zos.closeEntry();
			}
			for (String[] entry : entries) {
				ZipEntry e = new ZipEntry(entry[0]);
				e.setTime(ZIP_TIME);
				zos.putNextEntry(e);
				// Text entries are written in UTF-8 and use the stream's default, which is
				// deflate.
				zos.write(entry[1].getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	/** Writes the file whole (through a temporary file, so a reader never sees half of it). */
	private static void write(File file, byte[] data) throws IOException {
		// The temporary file sits in the target's own folder, so the move stays on one file
		// system. ATOMIC_MOVE throws AtomicMoveNotSupportedException where that is not possible.
		File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
		Files.write(tmp.toPath(), data);
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
