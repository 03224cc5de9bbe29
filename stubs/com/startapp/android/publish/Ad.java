/*
 * Stand-in for the second ad service's ad, as handed to an AdEventListener. It holds nothing.
 */
package com.startapp.android.publish;

public class Ad {
}
