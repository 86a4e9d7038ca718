/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, 3.x), a sign-in and share service that can't be had here: the text of a message.
 */
package com.sina.weibo.sdk.api;

public class TextObject {

	public String text;
}
