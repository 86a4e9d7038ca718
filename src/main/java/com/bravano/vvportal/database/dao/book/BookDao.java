package com.bravano.vvportal.database.dao.book;

import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.database.helper.session.DownloadSession;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.network.CateCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;

/** The micro library books stored from the portal's answers (ResponseParser). */
public class BookDao {

	private static BookDao instance;

	public static synchronized BookDao getInstance() {
		if (instance == null) instance = new BookDao();
		return instance;
	}

	/** The stored library book; else the book as the shelf keeps it; null when neither has it. */
	public Book queryBook(DbSession session, DownloadSession downloadSession, int bookId) throws JSONException, SQLException {
		String json = session.get("ml_book_" + bookId);
		if (json != null) return CateCache.parseBook(new JSONObject(json));
		return BookStoreAndSetDAO.getInstance().findBook(bookId);
	}

	/** The stored origins of the libraries of the type and company; null when none (or none readable) are stored. */
	public ArrayList<CateRequest> queryOrigins(DbSession session, DownloadSession downloadSession, int libType, int companyId) {
		String json = session.get("ml_detail_" + libType + "_" + companyId);
		if (json == null) return null;
		try {
			JSONArray array = new JSONArray(json);
			ArrayList<CateRequest> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) list.add(CateCache.parseCateRequest(array.getJSONObject(i)));
			return list;
		} catch (JSONException e) {
			return null;
		}
	}
}
