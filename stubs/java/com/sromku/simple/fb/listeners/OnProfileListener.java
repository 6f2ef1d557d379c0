package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

/**
 * Stand-in for the Facebook sign-in library's profile callback.
 */
public abstract class OnProfileListener {
	public abstract void onComplete(Profile profile);

	public abstract void onFail(String reason);

	public abstract void onException(Throwable throwable);
}
