package com.cyvinia.nissasabyan;

/**
 * How the screens' tracks are played; sent to AudioService by ordinal in the PLAYER_TYPE extra.
 */
public enum PlayerType
{
	STREAM
}
