/*
 * Stand-in for the Tencent XG push SDK's XGPushClickedResult: the result of the user opening a push notification (the app reads none of it).
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
