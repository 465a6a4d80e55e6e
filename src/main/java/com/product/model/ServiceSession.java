/*
 * Request context for one caller: enterprise, user, shop, language and time zone, read through
 * plain getters and setters. The session is parsed from JSON in ProductReflect. Its locale feeds
 * message lookups such as ServiceResponse.buildFailureWithErrCode. Its ent_id limits key lookups
 * to one enterprise in JDBCCompomentServiceImpl.
 */
package com.product.model;

/**
 * 请求会话：企业、用户、语言、时区等上下文；JSON 属性名同 getter（ent_id、user_id…）
 */
public class ServiceSession {
	/**
	 * Primitive long, so a session without ent_id holds 0. Queries that filter on entId then match
	 * only rows whose entId is 0.
	 */
	private long ent_id;
	private long user_id;
	private String user_code;
	private String user_name;
	private String erpCode;
	/**
	 * Language code such as zh_CN, passed unchanged as the lang of message lookups.
	 */
	private String locale;
	private String timeZone;
	private String dataRangeId;
	private String shop_code;
	private String entCode;
	private String appCode;

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getUser_code() {
		return user_code;
	}

	public void setUser_code(String user_code) {
		this.user_code = user_code;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getErpCode() {
		return erpCode;
	}

	public void setErpCode(String erpCode) {
		this.erpCode = erpCode;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getDataRangeId() {
		return dataRangeId;
	}

	public void setDataRangeId(String dataRangeId) {
		this.dataRangeId = dataRangeId;
	}

	public String getShop_code() {
		return shop_code;
	}

	public void setShop_code(String shop_code) {
		this.shop_code = shop_code;
	}

	public String getEntCode() {
		return entCode;
	}

	public void setEntCode(String entCode) {
		this.entCode = entCode;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}
}
