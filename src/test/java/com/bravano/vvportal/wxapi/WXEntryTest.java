/*
 * Checks the two WeChat answer screens against an EventBus listener. Each test builds an intent
 * shaped like one WeChat sends, creates a screen with it and counts the events the listener heard.
 * A sign-in answer becomes a WXAuthEvent carrying success, code and state; a pay answer becomes a
 * PaySuccessEvent or a PayFailEvent. An intent without WeChat's fields, or an answer of the wrong
 * kind, posts nothing. The listener is registered before each test and unregistered after it, so
 * events never carry over from one test to the next.
 */
package com.bravano.vvportal.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravano.vvportal.event.PaySuccessEvent;
import com.bravano.vvportal.event.WXAuthEvent;
import com.bravano.vvportal.pay.PayFailEvent;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The screens WeChat starts with its answers: each hands the answer on as an event and closes. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryTest {

	/**
	 * Records every event of the three types in the order it arrives; EventBus by default calls
	 * subscribers on the posting thread, so each event is in the list once the screen's create
	 * returns.
	 */
	public static class Heard {
		final List<Object> events = new ArrayList<>();

		@Subscribe
		public void on(WXAuthEvent e) {
			events.add(e);
		}

		@Subscribe
		public void on(PaySuccessEvent e) {
			events.add(e);
		}

		@Subscribe
		public void on(PayFailEvent e) {
			events.add(e);
		}
	}

	private final Heard heard = new Heard();

	@Before
	public void listen() {
		EventBus.getDefault().register(heard);
	}

	@After
	public void done() throws Exception {
		EventBus.getDefault().unregister(heard);
		com.bravano.vvportal.PortalTestSupport.endProcess();
	}

	/** The intent WeChat sends back: the answer's fields, its message, and the SDK's checksum over them. */
	private static Intent fromWeChat(BaseResp resp) {
		Bundle fields = new Bundle();
		// The answer writes its own fields into the bundle, which the screen reads back into an
		// answer object.
		resp.toBundle(fields);
		String content = "weixin://sendresp?appid=-1";
		int sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT;
		// The checksum extra is computed from the same content, SDK version and package name that
		// are put into the other extras, so the values agree with one another.
		return new Intent().putExtras(fields).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", sdk)
				.putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdk, "com.tencent.mm"));
	}

	private static <T extends Activity> T answer(Class<T> screen, Intent intent) {
		// Only create runs, with no start or resume; that is enough for the screen to read its
		// intent and finish.
		return Robolectric.buildActivity(screen, intent).create().get();
	}

	@Test
	public void signInAnswersGoToTheWaitingPageAndTheScreenCloses() {
		SendAuth.Resp ok = new SendAuth.Resp();
		ok.errCode = BaseResp.ErrCode.ERR_OK;
		ok.code = "wx-code";
		// The state is passed through unchanged and is checked on the event.
		ok.state = "3";
		assertTrue(answer(WXEntryActivity.class, fromWeChat(ok)).isFinishing());
		SendAuth.Resp denied = new SendAuth.Resp();
		denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		denied.state = "3";
		answer(WXEntryActivity.class, fromWeChat(denied));
		// Both answers post one event each, the denied one with success false.
		assertEquals(2, heard.events.size());
		WXAuthEvent first = (WXAuthEvent) heard.events.get(0);
		WXAuthEvent second = (WXAuthEvent) heard.events.get(1);
		assertTrue(first.success);
		assertEquals("wx-code", first.code);
		assertEquals("3", first.state);
		assertFalse(second.success);
		// An intent not from WeChat tells no one.
		assertTrue(answer(WXEntryActivity.class, new Intent()).isFinishing());
		assertEquals(2, heard.events.size());
	}

	@Test
	public void payAnswersAreAPaymentMadeOrFailedAndTheScreenCloses() {
		PayResp paid = new PayResp();
		paid.errCode = BaseResp.ErrCode.ERR_OK;
		assertTrue(answer(WXPayEntryActivity.class, fromWeChat(paid)).isFinishing());
		PayResp cancelled = new PayResp();
		cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		answer(WXPayEntryActivity.class, fromWeChat(cancelled));
		assertEquals(2, heard.events.size());
		assertTrue(heard.events.get(0) instanceof PaySuccessEvent);
		assertTrue(heard.events.get(1) instanceof PayFailEvent);
		// A sign-in answer reaching the pay screen is no payment.
		SendAuth.Resp auth = new SendAuth.Resp();
		// A sign-in answer sent to the pay screen closes it and posts no event, so the count stays
		// at 2.
		answer(WXPayEntryActivity.class, fromWeChat(auth));
		assertEquals(2, heard.events.size());
	}
}
