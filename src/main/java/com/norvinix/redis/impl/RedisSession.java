/*
 * Keeps a per-request session in Redis as a hash, keyed by whatever SessionContext.getSessionKey()
 * returns at each call; no key is held between calls. createSession writes a hash holding only the
 * creation Date, after first deleting keys that share the key's prefix when multi-IP login is off.
 * expire applies the configured TTL, and the attribute methods read and write single hash fields.
 * afterPropertiesSet must run first: it installs a string key serializer, initialises the
 * template, does a test read and registers this instance with SessionContext.
 */
package com.norvinix.redis.impl;

import com.norvinix.redis.SessionContext;
import com.norvinix.redis.NorvinixSession;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

public class RedisSession implements NorvinixSession {

	private static final Logger LOG = LoggerFactory
			.getLogger(RedisSession.class);
	
	private static final String CREATE_TIME = "createTime";//会话创建时间
	
	private RedisTemplate<String, Serializable> template;
	/** session过期时间 */
	private int second;

	public RedisSession(RedisTemplate<String, Serializable> template, int second) {
		super();
		this.template = template;
		this.second = second;
	}

	@Override
	public boolean createSession() {
		boolean result = false;
		String key = SessionContext.getSessionKey();
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("createSession:key=").append(String.valueOf(key)).toString());
		}
		if(key != null){
			try{
				// Old keys are deleted before the new hash is written; in the other order, the
				// prefix pattern would also match the new key and delete it.
				prepareCreateSession();
				Map<String,Serializable> map = new HashMap<>();
				map.put(CREATE_TIME, new Date());
				// No TTL is set here, so the hash stays until expire() or removeSession runs.
				template.opsForHash().putAll(key,map);
				result = true;
			}catch(Exception ex){
				LOG.error("create RedisSession fail,",ex);
			}
		}
		return result;
	}
	/**
	 * 创建RedisSession前处理，若没有开启多IP支持（即同一用户多地登录）
	 * 则将先删除已经存在的RedisSession
	 *
	 */
	private void prepareCreateSession(){
		//若没有开启多IP支持（即同一用户多地登录）
		if(!SessionContext.isMultiIp()){
			//取出SessionKey
			String key = SessionContext.getSessionKey();
			if(key != null && key.trim().length() > 0)
			{
				//不带sid的SessionKey前缀
				String sessionKeyPrefix = key.substring(0,key.lastIndexOf("//")+2);
				Set<String> existsSessionKey = template.keys(sessionKeyPrefix+"*");
				if(existsSessionKey != null && !existsSessionKey.isEmpty()){//清除已创建的类似Session
					template.delete(existsSessionKey);
				}
				if(LOG.isDebugEnabled()){
					LOG.debug("delete key pattern["+sessionKeyPrefix+"*],values["+
							(existsSessionKey == null?"":existsSessionKey)+"]");
				}
			}
		}
	}
	@Override
	public boolean expire() {
		boolean result = false;
		String key = SessionContext.getSessionKey();
		if(key != null){
			result = expire(key);
		}
		return result;
	}
	
	private boolean expire(String key){
		boolean result = false;
		if(key != null){
			// Redis reports false when the key does not exist, so an expire call made before
			// createSession returns false.
			result = template.expire(key, second,TimeUnit.SECONDS);
		}
		return result;
	}

	@Override
	public boolean existSession() {
		boolean result = false;
		//session id
		String sessionKey = SessionContext.getSessionKey();
		if(sessionKey != null){
			result = template.hasKey(sessionKey);
		}
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("sessionKey=").append(String.valueOf(sessionKey))
					.append(",result=").append(result).toString());
		}
		return result;
	}

	@Override
	public void setAttribute(String name, Serializable value) {
		if(name == null){
			throw new IllegalArgumentException("RedisSession setAttribute's name is null");
		}
		
		// The write happens only when the hash already exists, so a value set before createSession
		// or after expiry is dropped without error.
		boolean existSession = existSession();//check session existed
		if(existSession){
			//session id
			String sessionKey = SessionContext.getSessionKey();
			// Redis keeps a key's TTL when one of its hash fields is written, so this call does
			// not extend the session.
			template.opsForHash().put(sessionKey, name, value);
		}
	}

	@Override
	public <T> T getAttribute(Class<T> cls,String name) {
		T result = null;
		if(name != null){
			//session id
			String sessionKey = SessionContext.getSessionKey();
			if(sessionKey != null){
				// The result is null when the key or field is missing. The cast is unchecked, so a
				// mismatched cls fails with a ClassCastException where the caller uses the result.
				result = (T) template.opsForHash().get(sessionKey, name);
			}
		}
		return result;
	}

	@Override
	public void removeAttribute(String name) {
		if(name != null){
			//session id
			String sessionKey = SessionContext.getSessionKey();
			if(sessionKey != null){
				template.opsForHash().delete(sessionKey, name);
			}
		}
	}

	public void afterPropertiesSet() throws Exception {
		if(template == null){
			throw new IllegalArgumentException("RedisSession's RedisTemplate is null");
		}
		//*** 加这一行很重要，防止redis-cli客户端keys * 时得到的key为乱码  **
		template.setKeySerializer(new StringRedisSerializer());
		// This runs after setKeySerializer so that the template initialises with the string
		// serializer already in place.
		template.afterPropertiesSet();
		//测试，防远程服务端出现问题时候不能报告或及时发现错误
		template.opsForValue().get("redisTest");
		//注册NorvinixSession
		SessionContext.setNorvinixSession(this);
	}

	@Override
	public void removeSession() {
		String sessionKey = SessionContext.getSessionKey();
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("remove session[").append(String.valueOf(sessionKey))
					.append("]").toString());
		}
		if(sessionKey != null){
			// Deleting the key removes the whole hash, so createTime and every attribute go at
			// once.
			template.delete(sessionKey);
		}
	}

}
