/*
 * Builds a session key from the request's host name and port as prefix, the given object, and the
 * sid cookie's value as suffix.
 */
package com.norvinix.redis.key;

import com.norvinix.redis.SessionConstants;
import com.norvinix.redis.util.CookieUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 使用cookie中的某个名字为norvinix-sid的值
 *
 */
public class CookieSessionKey extends SessionKey {

	private HttpServletRequest request;
	
	public CookieSessionKey(HttpServletRequest request,Object obj) {
		super(obj);
		this.request = request;
	}

	/**请求中包含norvinix-sid的值,直接使用*/
	@Override
	protected String generateSuffix() {
		String result = CookieUtil.getCookie(request, SessionConstants.COOKIE_SESSION_NAME);
		
		// The value is null when the cookie is absent, and SessionKey then appends the text
		// "null".
		return result;
	}
	
	/**
	 * There is no separator between the parts, so host "localhost" with port 8080 gives
	 * "localhost8080".
	 */
	@Override
	protected String generatePrefix(){
		//同域名下的tomcat可以生成相同前缀的key
		String result = new StringBuilder(String.valueOf(request.getServerName()))
			.append(request.getServerPort()).toString();//主机名、端口号
		return result;
	}
}
