package com.pelrezo.common;

/**
 * Fixed values shared by the screens and the API calls.
 */
public class Constants {
	/**
	 * The action= value of the middle-layer call that hands out a guest account.
	 */
	public static final String GET_NON_REGISTERED_USER = "getNonRegisteredUser";
	/**
	 * Currency prefix written before a price.
	 */
	public static final String UNIT = "S$";
	/**
	 * Pull-up label once every ad of the list is loaded.
	 */
	public static final String NO_MORE_RESULT = "No more results";
	/**
	 * Asked before a guest publishes an ad without an account.
	 */
	public static final String NON_REGISTER_MESSAGE = "You are not signed in. Your ad will be posted as a guest and you will not be able to edit or manage it later. Do you want to continue?";
	/**
	 * Shown after a guest's ad was submitted.
	 */
	public static final String NON_REGISTER_MESSAGE_DLG = "Your ad has been submitted for approval. Register an account to manage your ads in future.";
}
