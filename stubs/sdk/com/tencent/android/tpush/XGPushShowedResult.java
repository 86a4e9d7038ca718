/*
 * Stand-in for the Tencent XG push SDK's XGPushShowedResult: a push notification that was shown (the app reads none of it).
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
