package com.bravano.vvportal.fragment.data;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.bravano.vvportal.entity.Channel;

import java.util.ArrayList;

/**
 * Headless fragment kept across activity recreation (retained instance). It holds data of the
 * bookshelf screens that is not written to the saved state: the last handled launch intent and the
 * store's recommend and popular channels.
 */
public class DataFragment extends Fragment {

	private Intent qrIntent;

	private ArrayList<Channel> recChannels;

	private ArrayList<Channel> popChannels;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public void putQRIntent(Intent intent) {
		this.qrIntent = intent;
	}

	public Intent getQRIntent() {
		return qrIntent;
	}

	public void putRecChannels(ArrayList<Channel> channels) {
		this.recChannels = channels;
	}

	public ArrayList<Channel> getRecChannels() {
		return recChannels;
	}

	public void putPopChannels(ArrayList<Channel> channels) {
		this.popChannels = channels;
	}

	public ArrayList<Channel> getPopChannels() {
		return popChannels;
	}
}
