/*
 * Process-wide mutable statics shared by every screen. They start as false and 0 in each new
 * process, and nothing synchronizes them.
 */
package com.fennolor.kidsunited;

/**
 * Navigation between the app's screens.
 */
public final class NavigationState {

	/**
	 * Whether a started activity still has a shared-element transition to run.
	 */
	public static boolean transitionPending;

	/**
	 * How many screens below the root dashboard the user is.
	 */
	public static int navigationDepth;

	private NavigationState() {
	}
}
