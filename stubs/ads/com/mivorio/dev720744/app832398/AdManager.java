/*
 * Both calls return at once and load nothing.
 */
package com.mivorio.dev720744.app832398;

/**
 * Stand-in for the ad service the screens load content ads from: no ad SDK is part of this
 * build, so loading and refreshing show nothing.
 */
final class AdManager {

    static void loadAd() {
    }

    static void refreshAd() {
    }
}
