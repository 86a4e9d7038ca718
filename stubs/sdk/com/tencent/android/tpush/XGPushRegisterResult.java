/*
 * Stand-in for the Tencent XG push SDK's XGPushRegisterResult: the result of registering the device with the push service (the app reads none of it).
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
