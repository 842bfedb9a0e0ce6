/*
 * PlayerType has a single value, so the ordinal sent as PLAYER_TYPE is always 0.
 */
package com.EvleVex;

/**
 * The kind of player a screen asks AudioService for; sent as the int extra PLAYER_TYPE (its ordinal).
 */
public enum PlayerType {
	STREAM
}
