/*
 * Two values, NoFocus and Focused, with no state between them.
 */
package com.welreren.jan.app;

public enum FocusState
{
	NoFocus,
	Focused
}
