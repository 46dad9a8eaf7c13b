// Stand-in for Google Fit (play-services-fitness, not usable here): only the members the app calls.
package com.google.android.gms.fitness.result;

/**
 * The answer to a Google Fit data read. The app only passes it on as a type.
 */
public class DataReadResponse {
}
