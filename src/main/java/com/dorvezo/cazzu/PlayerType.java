/*
 * Only STREAM exists, so the ordinal sent in extras is always 0.
 */
package com.dorvezo.cazzu;

/**
 * How the app plays its tracks. Its ordinal is the PLAYER_TYPE extra of the audio service's
 * intents and broadcasts.
 */
public enum PlayerType {
    STREAM
}
