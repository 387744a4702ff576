/*
 * Shared names; the cookie name equals the one that SessionFilter and RedisSession read.
 */
package com.norvinix.redis;

public class SessionConstants {
	public static final String COOKIE_SESSION_NAME = "norvinix-sid";
	
	public static final String ROLE_LIST = "roleList";
}
