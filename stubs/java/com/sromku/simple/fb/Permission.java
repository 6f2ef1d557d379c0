package com.sromku.simple.fb;

/**
 * Stand-in for the Facebook sign-in library's Permission: the kinds of permission a login asks for.
 */
public class Permission {

	public enum Type {
		READ, PUBLISH
	}
}
