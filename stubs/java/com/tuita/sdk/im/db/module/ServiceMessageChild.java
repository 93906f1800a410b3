package com.tuita.sdk.im.db.module;

// Stand-in for the IM SDK's service-account article (read by Gson from a message's details).
public class ServiceMessageChild {
	private String title, url;
}
