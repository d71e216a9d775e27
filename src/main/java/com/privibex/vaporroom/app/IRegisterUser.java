/*
 * Declares one no-argument callback, showEmailDialog, that returns nothing, for implementers to
 * supply.
 */
package com.privibex.vaporroom.app;

public interface IRegisterUser {
	void showEmailDialog();
}
