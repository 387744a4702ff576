/*
 * Static helpers that add, read and delete cookies, with added cookies scoped to path "/".
 */
package com.norvinix.redis.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * cookie 工具
 *
 */
public class CookieUtil {

	private CookieUtil(){}
	/**
	 * 写cookie
	 * @param response
	 * @param name
	 * @param value
	 * @param maxAge 过期时间秒
	 */
	@SuppressWarnings("deprecation")
	public static final void setCookie(HttpServletResponse response,
			String name,String value,int maxAge){
		// maxAge is in seconds. Under the Servlet API, 0 deletes the cookie and a negative value
		// keeps it only until the browser closes.
		Cookie c = generateCookie(name,value,maxAge);
		response.addCookie(c);
	}
	
	/**
	 * 读取cookie
	 * @param request
	 * @param name
	 * @return
	 */
	public static final String getCookie(HttpServletRequest request,
			String name)
	{
		String result = null;
		if(name != null){
			Cookie[] cookies = request.getCookies();
			if(cookies != null && cookies.length > 0){
				// The loop does not stop at a match, so when names repeat the last cookie's value
				// wins; a null name or no cookies gives null.
				for(Cookie cookie:cookies){
					if(name.equals(cookie.getName())){
						result = cookie.getValue();
					}
				}
			}
		}
			
		return result;
	}
	
	private static final Cookie generateCookie(String name,String value,int exp){
		Cookie result = new Cookie(name,value);
		result.setMaxAge(exp);
		result.setPath("/");//根目录下的都能访问此cookie
		
		return result;
	}
	
	/** 删除cookie */
	public static final void deleteCookie(HttpServletResponse response,String name){
		// The path must match the "/" that setCookie uses, or the browser treats this as a
		// different cookie and keeps the original.
		Cookie deleteCookie = new Cookie(name, null);
		deleteCookie.setMaxAge(0);// 立即删除型
        deleteCookie.setPath("/");// 项目所有目录均有效
        response.addCookie(deleteCookie);
	}
}
