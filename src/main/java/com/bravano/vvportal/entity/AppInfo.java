package com.bravano.vvportal.entity;

/**
 * The app's identity on the portal: set at start by MyApplication, then filled by TokenWorker
 * (tokens, app type, scan state and the rest of the app's settings).
 */
public class AppInfo {

	public String packageName;

	public int osId;

	public String osVersion;

	public String oldVersionName;

	public String curVersionName;

	public String lastSrcVersion;

	public String deviceToken;

	public String appToken;

	//0书架 3,5书城
	public int appType;

	public int scanShowState;

	public int companyId;

	public String companyIdentifier;

	public String appIdentifier;

	public String coinName;

	// The unit real prices show in (the pay panel, the lesson picker).
	public String currencyUnit;

	public String speedUrl;

	public String shareUrl;

	// The portal account and data the study statistics' header names (from the app info answer).
	public String accountId;
	public String domain;
	public String accountRandom;
	public String dataVersion;
	public String dataType;
}
