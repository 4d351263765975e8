package com.selsadex.stclassifieds.gui;

/**
 * Callback for click on drawable of a button
 */
public interface DrawableClickListener {
	
	/**
	 * Callback for click on drawable of a button
	 * @param target target position in button has clicked
	 */
	public void onClick(DrawablePosition target);
	
	/**
	 * Define target of user touch
	 */
	public static enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT};
	
}
