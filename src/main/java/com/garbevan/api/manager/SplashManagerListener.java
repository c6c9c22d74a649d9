package com.garbevan.api.manager;

/**
 * Events of a shown splash dialog.
 */
public interface SplashManagerListener {

	public void onShowDialog();

	public void onTouchSplash();

	public void onTouchDismissSplash();
}
