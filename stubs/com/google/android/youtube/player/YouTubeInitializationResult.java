/*
 * Stand-in for the embedded video player's initialisation failure result. The stand-in player
 * always initialises, so there is no result to report.
 */
package com.google.android.youtube.player;

/**
 * No constants here, unlike the library's enum of results.
 */
public enum YouTubeInitializationResult {
}
