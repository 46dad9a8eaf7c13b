// Stand-in for the Samsung IAP SDK (not usable here): only the members the app calls.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * One consumed purchase.
 */
public class ConsumeVo {
}
