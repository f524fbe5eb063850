/*
 * Lists player features, of which seeking to a position is the only one.
 */
package com.welreren.jan.app;

public enum PlayerFeature
{
	SEEK_TO
}
