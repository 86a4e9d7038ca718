/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, 3.x), a sign-in and share service that can't be had here: a message of text and image.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;

	public ImageObject imageObject;
}
