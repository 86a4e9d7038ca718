package com.bravano.vvportal.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import android.app.Activity;

import com.bravano.vvportal.tools.UITool;

/**
 * Click and input helpers of the newer screens. A click counts as fast by the app's one rule
 * (UITool.quickClick: within the clickable time of the last one), shared with the older screens.
 */
public class ClickUtils {

    public static boolean isFastClick() {
        return UITool.quickClick();
    }

    public static void hideSoftInput(Activity activity) {
        UITool.hideInput(activity);
    }

    public static void hideKeyboard(Activity activity) {
        UITool.hideInput(activity);
    }

	/** Lines and height of text at textSize px set in width px: {height, lines}. */
	public static int[] measureText(Context context, String text, int textSize, int width, float lineSpacingExtra, float lineSpacingMultiplier) {
		TextPaint paint = new TextPaint();
		paint.setTextSize(textSize);
		StaticLayout layout = new StaticLayout(text, paint, Math.max(1, width), Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
		return new int[]{layout.getHeight(), layout.getLineCount()};
	}

	/** As above in a box between left and right px; singleLine measures one line. */
	public static int[] measureText(Context context, String text, int textSize, int left, int right, boolean singleLine) {
		int width = right - left;
		if (singleLine) {
			text = text.replace('\n', ' ');
			TextPaint paint = new TextPaint();
			paint.setTextSize(textSize);
			width = Math.max(width, (int) Math.ceil(Layout.getDesiredWidth(text, paint)) + 1);
		}
		return measureText(context, text, textSize, width, 0f, 1f);
	}

	/** Height and lines of text at textSp sp set in width px: {height, lines}. */
	public static int[] measureText(Context context, String text, int textSp, int width) {
		float px = textSp * context.getResources().getDisplayMetrics().scaledDensity;
		return measureText(context, text, Math.round(px), width, 0f, 1f);
	}

	/** Width in px of the box that holds text at textSp sp in the lines that fit in height px. */
	public static int measureTextWidth(Context context, String text, int textSp, int height) {
		TextPaint paint = new TextPaint();
		paint.setTextSize(textSp * context.getResources().getDisplayMetrics().scaledDensity);
		int lines = Math.max(1, (int) (height / paint.getFontSpacing()));
		return (int) Math.ceil(paint.measureText(text) / lines);
	}

	/** Full screen: the status and navigation bars hide until the user swipes them in. */
	public static void enterImmersive(android.view.View decorView) {
		decorView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
				| android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public static void exitImmersive(android.view.View decorView) {
		decorView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_VISIBLE);
	}

	/** Full screen: hides the status and navigation bars until the user swipes them in. */
	public static void hideSystemUi(android.view.View decor) {
		decor.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	public static void setLandscape(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	public static void setPortrait(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static void resetOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
