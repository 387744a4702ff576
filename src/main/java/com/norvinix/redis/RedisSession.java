/*
 * Keeps the current request and response in a per-thread map and builds session keys as the user
 * id string plus a suffix. The suffix comes from the norvinix-sid cookie or, if that cookie is
 * missing or blank, from random bytes. setContext must run on a thread before any cookie read,
 * since each read fetches the request from that map.
 */
package com.norvinix.redis;

import com.norvinix.redis.util.CookieUtil;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds the current request and response per thread, and builds session keys as the user id
 * followed by a suffix read from the "norvinix-sid" cookie.
 */
public class RedisSession {
	private static final String COOKIE_SESSION_SUFFIX_NAME = "norvinix-sid";
	
	private static final String REDIS_SESSION_CONTEXT_REQUEST = RedisSession.class.getName() + ".request";
	private static final String REDIS_SESSION_CONTEXT_RESPONSE = RedisSession.class.getName() + ".response";
	
	/**
	 * Threads in a servlet container are reused, so without removeContext a later request on this
	 * thread keeps seeing the old request and response until setContext replaces them.
	 */
	private static final ThreadLocal<Map<String,Object>> REDIS_SESSION_CONTEXT = new ThreadLocal<Map<String,Object>>();
	
	private static final SecureRandom SESSION_KEY_RANDOM = new SecureRandom();
	
	/**
	 * Creates the map on first use; later calls overwrite both entries in the existing map.
	 */
	public void setContext(HttpServletRequest request,HttpServletResponse response){
		Map<String,Object> servletMap = REDIS_SESSION_CONTEXT.get();
		if(servletMap == null){
			servletMap = new HashMap<String,Object>();
			servletMap.put(REDIS_SESSION_CONTEXT_REQUEST, request);
			servletMap.put(REDIS_SESSION_CONTEXT_RESPONSE, response);
			REDIS_SESSION_CONTEXT.set(servletMap);
		}else{
			servletMap.put(REDIS_SESSION_CONTEXT_REQUEST, request);
			servletMap.put(REDIS_SESSION_CONTEXT_RESPONSE, response);
		}
	}
	
	public void removeContext(){
		REDIS_SESSION_CONTEXT.remove();
	}
	
	/**
	 * Null when setContext has not run on this thread or removeContext has cleared it.
	 */
	private static final HttpServletRequest getHttpServletRequest(){
		HttpServletRequest result = null;
		Map<String,Object> servletMap = REDIS_SESSION_CONTEXT.get();
		if(servletMap != null){
			result = (HttpServletRequest)servletMap.get(REDIS_SESSION_CONTEXT_REQUEST);
		}
		return result;
	}
	
	private static final HttpServletResponse getHttpServletResponse(){
		HttpServletResponse result = null;
		Map<String,Object> servletMap = REDIS_SESSION_CONTEXT.get();
		if(servletMap != null){
			result = (HttpServletResponse)servletMap.get(REDIS_SESSION_CONTEXT_RESPONSE);
		}
		return result;
	}
	
	/**
	 * 创建Session。
	 * @param userId
	 * @param second 超时时间
	 * @return 是否创建成功。
	 */
	public boolean createSession(Long userId, int second){
		boolean result = true;
		// An existing session, which needs a non-blank cookie suffix, has its timeout refreshed;
		// otherwise a key with a new random suffix is generated. Returns true either way.
		boolean existSession = existSession(userId);
		if(existSession){//如果已经存在，则更新超时时间
			String sessionKey = getSessionKeyFromCookie(userId);
			expire(sessionKey,second);
		}else{
			generateSessionKey(userId);
		}
		
		return result;
	}
	
	private void expire(String sessionKey,int second) {
		
	}

	public boolean existSession(Long userId){
		boolean result = false;
		String sessionKeySuffix = getSessionKeySuffixFromCookie();
		// A blank cookie gives false without building a key; user 42 with cookie "ab12" checks the
		// key "42ab12".
		if(sessionKeySuffix != null && sessionKeySuffix.trim().length()>0){
			String sessionKey = getSessionKey(userId,sessionKeySuffix);
			result = existSessionKey(sessionKey);
		}
		return result;
	}
	
	private boolean existSessionKey(String sessionKey){
		boolean result = false;
		
		return result;
	}
	
	public void deleteSession(Long userId){
		
	}
	
	public void setAttribute(String key,Serializable value){
		
	}
	
	public Serializable getAttribute(String key){
		Serializable result = null;
		
		return result;
	}
	
	public boolean hasAttribute(){
		boolean result = false;
		
		return result;
	}

	
	private static final String getSessionKey(){
		String result = null;
		
		
		return result;
		
	}
	/**
	 * 获取SessionKey的后缀
	 * @return
	 */
	private static final String getSessionKeySuffix(){
		String result = null;
		// Unlike getSessionKeySuffixFromCookie, a missing or blank cookie yields a fresh random
		// suffix, so this never returns null.
		String cookieValue = CookieUtil.getCookie(getHttpServletRequest(), COOKIE_SESSION_SUFFIX_NAME);
		if(cookieValue != null && cookieValue.trim().length() > 0){
			result = cookieValue;
		}else{
			//首次登录需要生成。
			result = generateSessionKeySuffix();
		}
		
		return result;
	}
	
	private static final String getSessionKeySuffixFromCookie(){
		String result = null;
		String cookieValue = CookieUtil.getCookie(getHttpServletRequest(), COOKIE_SESSION_SUFFIX_NAME);
		if(cookieValue != null && cookieValue.trim().length() > 0){
			result = cookieValue;
		}
		
		return result;
	}
	
	private static final String getSessionKeyFromCookie(Object key){
		// The cookie value is trimmed here, unlike in getSessionKey(key, suffix): user 42 with
		// cookie " ab12 " gives "42ab12", no usable cookie gives "42", and a null key gives
		// "null".
		String result = String.valueOf(key);
		String cookieValue = CookieUtil.getCookie(getHttpServletRequest(), COOKIE_SESSION_SUFFIX_NAME);
		if(cookieValue != null && cookieValue.trim().length() > 0){
			result += cookieValue.trim();
		}
		
		return result;
	}
	
	private static final String generateSessionKey(Object key){
		return String.valueOf(key)+generateSessionKeySuffix();
	}
	
	private static final String generateSessionKeySuffix(){
		byte[] bytes = new byte[16];
		SESSION_KEY_RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte b : bytes){
			// Masking turns the signed byte into 0–255, so -1 becomes 255 and prints "ff"; 16
			// bytes yield 32 lowercase hex characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
	
	private static final String getSessionKey(Object key,String suffix){
		return String.valueOf(key)+suffix;
	}
}
