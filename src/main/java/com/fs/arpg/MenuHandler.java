package com.fs.arpg;

/**
 * Menu handler callback interface.
 */
public interface MenuHandler {

	/**
	 * Handler callback.
	 */
	void tick2();
}
