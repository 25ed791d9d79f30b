package com.galrotia.laguanakmuslimoffline;

/**
 * How the audio is played: STREAM plays each track from its source.
 */
enum PlayerType {
    STREAM
}
