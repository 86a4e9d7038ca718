package com.bravano.vvportal.microlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.WelcomeActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.server.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicroLibTest {

	private PortalServer server;
	private MicroLibActivity activity;

	/** The start chain (token, member, app info), then the shelf knows the library book the store opens. */
	@Before
	public void start() throws Exception {
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(PortalTestSupport.runUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null));
	}

	@After
	public void stop() throws Exception {
		server.stop();
		PortalTestSupport.endProcess();
	}

	private void open(int id, String identifier, int charge) throws Exception {
		Book book = new Book();
		book.id = id;
		book.identifier = identifier;
		book.name = identifier;
		book.type = 11;
		book.charge = charge;
		book.companyId = 1449227997;
		BookStoreAndSetDAO.getInstance().saveBook(book);
		Intent intent = new Intent().putExtra("KEY_MICRO_LIB_BOOK_ID", id).putExtra("KEY_MICRO_LIB_BOOK_IDF", identifier)
				.putExtra("KEY_MICRO_LIB_BV", 1L);
		activity = Robolectric.buildActivity(MicroLibActivity.class, intent).setup().get();
	}

	private static RecyclerView list(View root, int id) {
		return root.findViewById(id);
	}

	@Test
	public void loadsTheLibraryAndItsHomePage() throws Exception {
		open(9001, "trees", 0);
		RecyclerView page = list(activity.getWindow().getDecorView(), R.id.rv_micro_lib_page);
		assertTrue(PortalTestSupport.runUntil(() -> page.getAdapter() != null && page.getAdapter().getItemCount() == 2
				&& page.findViewHolderForAdapterPosition(0) != null));
		TextView hint = page.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_search_img_hint);
		assertEquals("Search the trees", hint.getText().toString());
		// A free library has nothing to buy.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_micro_lib_buy).getVisibility());
	}
}
