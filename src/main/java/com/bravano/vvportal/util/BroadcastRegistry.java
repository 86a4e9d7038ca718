package com.bravano.vvportal.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.bravano.vvportal.tools.BroadcastTool;

/**
 * The app's in-process broadcasts (the local broadcast manager, as BroadcastTool sends them):
 * screens and services register their receivers here and send their own broadcasts.
 */
public class BroadcastRegistry {

	public static void register(BroadcastReceiver receiver, IntentFilter filter) {
		BroadcastTool.registerLocalReceiver(receiver, filter);
	}

	/** A receiver never registered (null) is passed over. */
	public static void unregister(BroadcastReceiver receiver) {
		BroadcastTool.unregisterLocalReceiver(receiver);
	}

	public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		register(receiver, filter);
	}

	public static void unregisterReceiver(BroadcastReceiver receiver) {
		unregister(receiver);
	}

	public static void send(Intent intent) {
		BroadcastTool.sendLocalBroadcast(intent);
	}

	public static void sendLocalBroadcast(Intent intent) {
		send(intent);
	}
}
