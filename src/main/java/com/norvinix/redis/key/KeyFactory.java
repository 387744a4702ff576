/*
 * Maps a KeyType to a new UKey: cookie builds a CookieSessionKey from SessionContext's current
 * request, and random builds a RandomSessionKey; a null type throws NullPointerException at the
 * switch.
 */
package com.norvinix.redis.key;

import com.norvinix.redis.SessionContext;
import com.norvinix.redis.UKey;

/**
 * NorvinixKey的生成工厂
 * 
 *
 */
public class KeyFactory {

	public UKey getUKey(KeyType type,Object obj)
	{
		UKey result = null;
		switch(type){
		case cookie:
			result = new CookieSessionKey(SessionContext.getHttpServletRequest(),obj);
			break;
		case random:
			result = new RandomSessionKey(obj);
			break;
		default:
			break;
		}
		return result;
	}
	
	public enum KeyType{cookie, random};
}
