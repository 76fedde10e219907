/*
 * Called once, in DashboardAdapter's constructor, which requires its provider to implement
 * ClassNamesProvider as well.
 */
package com.fennolor.kidsunited;

/**
 * Gives a DashboardAdapter the helper that inflates and fills its cards.
 */
public interface ItemBindingProvider {

	ItemBindingUtils getItemBindingUtils();
}
