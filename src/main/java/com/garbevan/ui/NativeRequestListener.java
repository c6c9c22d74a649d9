package com.garbevan.ui;

/**
 * Told when a pending request is cancelled, for instance because the page that made it has gone.
 */
public interface NativeRequestListener {
	void onCancel();
}
