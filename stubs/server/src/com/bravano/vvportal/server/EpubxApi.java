/*
 * Part of the portal server stand-in (see PortalServer): the EPUB-X reader's files. GET
 * /epubx/fonts/<file> serves a reader font from data/epubx/fonts; GET /epubx/book/<path> a file of
 * the unpacked sample book in data/epubx/book (its package document is OEBPS/content.opf).
 */
package com.bravano.vvportal.server;

import java.io.File;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;

public final class EpubxApi {

	private EpubxApi() {
	}

	public static void register(PortalServer server) {
		server.context("/epubx/", ex -> {
			String path = URLDecoder.decode(ex.getRequestURI().getPath(), "UTF-8").substring("/epubx/".length());
			File root = new File(server.dataDir(), "epubx").getCanonicalFile();
			File file = new File(root, path).getCanonicalFile();
			if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
	}
}
