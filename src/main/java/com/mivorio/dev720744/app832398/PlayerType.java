/*
 * An enum of the ways the player reaches tracks; STREAM is its only value.
 */
package com.mivorio.dev720744.app832398;

/**
 * How the player reaches its tracks.
 */
public enum PlayerType {
    STREAM
}
