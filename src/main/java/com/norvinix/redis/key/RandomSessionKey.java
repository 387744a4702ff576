/*
 * Session key whose suffix is 16 SecureRandom bytes written as 32 lowercase hex characters, drawn
 * fresh on each call.
 */
package com.norvinix.redis.key;

import java.security.SecureRandom;

/**
 * 每次都产生随机的后缀，即每次都会产生新的sid
 *
 */
public class RandomSessionKey extends SessionKey {

	private static final SecureRandom RANDOM = new SecureRandom();

	public RandomSessionKey(Object obj) {
		super(obj);
	}

	@Override
	protected String generateSuffix() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte b : bytes){
			// The mask turns a negative byte such as -1 into 255, printed as "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

}
