package com.tuita.sdk.im.db.module;

// Stand-in for the IM SDK's service-account recent model.
public class ServiceMessageRecent {
	private long service_id, cate_id;
	private String service_name, service_avatar, by3;

	public long getService_id() { return service_id; }
	public long getCate_id() { return cate_id; }
	public String getService_name() { return service_name; }
	public String getService_avatar() { return service_avatar; }
	public String getBy3() { return by3; }
}
