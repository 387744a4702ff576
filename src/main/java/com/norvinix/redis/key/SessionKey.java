/*
 * Composes a key as generatePrefix() followed by obj and then the suffix; subclasses supply the
 * suffix, and the prefix is empty unless overridden.
 */
package com.norvinix.redis.key;

public abstract class SessionKey extends AbstractKey {

	protected String suffix;
	
	protected String prefix;
	
	public SessionKey(Object obj) {
		super(obj);
	}

	@Override
	public String getKey() {
		return new StringBuilder(String.valueOf(generatePrefix())).append(String.valueOf(obj))
				.append(getKeySuffix()).toString();
	}

	/**
	 * A non-null suffix field is reused. When it is null, generateSuffix runs on every call, so
	 * random suffixes make each getKey call return a different key.
	 */
	protected String getKeySuffix(){
		String result = null;
		if(suffix != null){
			result = suffix;
		}else{
			result = generateSuffix();
		}
		return result;
	}
	
	/**生产key中的标示信息*/
	protected abstract String generateSuffix();
	
	/**key的前缀 同域名下的tomcat应生成相同前缀的key*/
	protected String generatePrefix(){
		return "";
	}
}
