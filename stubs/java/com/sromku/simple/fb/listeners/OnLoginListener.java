package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

/**
 * Stand-in for the Facebook sign-in library's login callback.
 */
public interface OnLoginListener {
	void onLogin();

	void onFail(String reason);

	void onThinking();

	void onException(Throwable throwable);

	void onNotAcceptingPermissions(Permission.Type type);
}
