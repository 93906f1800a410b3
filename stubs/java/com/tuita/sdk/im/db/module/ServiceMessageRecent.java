package com.tuita.sdk.im.db.module;

/** Stand-in for the IM SDK's service-account recent model. */
public class ServiceMessageRecent {
	private long service_id, cate_id;
	private String service_name, service_avatar, by3;

	public long getService_id() { return service_id; }
	public void setService_id(long service_id) { this.service_id = service_id; }
	public long getCate_id() { return cate_id; }
	public void setCate_id(long cate_id) { this.cate_id = cate_id; }
	public String getService_name() { return service_name; }
	public void setService_name(String service_name) { this.service_name = service_name; }
	public String getService_avatar() { return service_avatar; }
	public void setService_avatar(String service_avatar) { this.service_avatar = service_avatar; }
	public String getBy3() { return by3; }
	public void setBy3(String by3) { this.by3 = by3; }
}
