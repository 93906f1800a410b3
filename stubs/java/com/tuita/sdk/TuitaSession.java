package com.tuita.sdk;

// Stand-in for the IM SDK's session: holds the IM session token.
public class TuitaSession {
	public static String token = "";
}
