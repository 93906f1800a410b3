package com.tuita.sdk.im.db.module;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the IM SDK's service-account message: details of type 1 (image urls) or 2 (articles).
public class ServiceMessage {
	private String exra, image_url;
	private int detail_type;
	private final List<ServiceMessageChild> children = new ArrayList<ServiceMessageChild>();
	private final List<String> imageUrls = new ArrayList<String>();

	public int getDetail_type() { return detail_type; }
	public String getExra() { return exra; }
	public String getImage_url() { return image_url; }
	public void appendmServiceMessageChilds(List<ServiceMessageChild> list) { children.addAll(list); }
	public void appendImageUrls(List<String> list) { imageUrls.addAll(list); }
}
