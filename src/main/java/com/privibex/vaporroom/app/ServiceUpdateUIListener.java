package com.privibex.vaporroom.app;

public interface ServiceUpdateUIListener {
	/**
	 * Perform UI updates
	 */
	public abstract void updateUI();

	/**
	 * Return flag indicating we can perform updates
	 */
	public abstract boolean getDidResume();

	/**
	 * Return flag indicating whether loading is in progress.
	 */
	public abstract boolean isLoading();
}
