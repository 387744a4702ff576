/*
 * Per-thread holder for the current request, response, session key and session time, all kept in
 * one map that SessionFilter fills at the start of each request and clean removes at the end. Two
 * static flags, written by SessionFilter.init, decide whether the stored key gets the local
 * address and port and the client IP appended. On each clean, the static NorvinixSession shared by
 * all threads is told to expire.
 */
package com.norvinix.redis;

import com.norvinix.redis.util.NetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Session的上下文容器，存放当前请求的有效信息。
 * 如请求、返回以及session key。
 * @see com.norvinix.redis.impl.RedisSession
 */
public class SessionContext {
	static boolean isCluster = false;//集群
	static boolean isMultiIp = false;//多Ip

	
	private static final String REDIS_SESSION_CONTEXT_KEY_REQUEST = SessionContext.class.getName()+ ".request";
	private static final String REDIS_SESSION_CONTEXT_KEY_RESPONSE = SessionContext.class.getName()+ ".response";
	private static final String REDIS_SESSION_CONTEXT_KEY_SID = SessionContext.class.getName()+ ".sid";
	private static final String REDIS_SESSION_CONTEXT_KEY_SESSION_TIME = SessionContext.class.getName()+ ".session_time";
	/**
	 * 必须有状态单例
	 */
	private static NorvinixSession norvinixSession;
	/**
	 * All getters return null (or 0 for the session time) while no map exists on this thread.
	 */
	static ThreadLocal<Map<String, Object>> context = new ThreadLocal<Map<String,Object>>();
	
	@SuppressWarnings("unchecked")
	public static <T extends Object> T getObject(Class<T> cls,String key){
		T result = null;
		Map<String,Object> map = context.get();
		if(map != null){
			result = (T) map.get(key);
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	public static final void setSessionKey(String sessionKey){
		Map<String,Object> map = context.get();
		if(map == null){
			map = new HashMap<String,Object>();
			context.set(map);
		}
		//处理最后的Key
		String acturalSessionKey = convertActuralKey(sessionKey);
		map.put(REDIS_SESSION_CONTEXT_KEY_SID, acturalSessionKey);
	}
	
	/**
	 * sid:localIp:port//requestIp
	 * @param sessionKey
	 * @return
	 */
	private static final String convertActuralKey(String sessionKey){
		// A null key stays null. Example: key "abc", first local address L, port 8080, client IP R
		// and both flags false give "abc:L:8080//R"; with only isCluster true the result is
		// "abc//R"; with both flags true the key is unchanged.
		String result = sessionKey;
		if(result != null){
			HttpServletRequest request = getHttpServletRequest();
			
			//是否集群中的一个
			if(!isCluster){
				List<String> localAddresses = NetUtil.getAllLocalAddress();
				String localIp = null;
				if(localAddresses != null && !localAddresses.isEmpty()){
					localIp = localAddresses.get(0);
				}else{
					// Falls back to the host name the request was sent to when NetUtil finds no
					// local address.
					localIp = request.getServerName();
				}
				result += ":"+localIp+":"+request.getServerPort();
			}
			//是否多个IP
			if(!isMultiIp){
				result += "//" +NetUtil.getCurrentRequestIP(request);
			}
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public static final void setHttpServletRequest(HttpServletRequest request){
		Map<String,Object> map = context.get();
		if(map == null){
			map = new HashMap<String,Object>();
			context.set(map);
		}
		map.put(REDIS_SESSION_CONTEXT_KEY_REQUEST, request);
	}
	
	@SuppressWarnings("unchecked")
	public static final void setHttpServletResponse(HttpServletResponse response){
		Map<String,Object> map = context.get();
		if(map == null){
			map = new HashMap<String,Object>();
			context.set(map);
		}
		map.put(REDIS_SESSION_CONTEXT_KEY_RESPONSE, response);
	}
	
	
	public static final HttpServletRequest getHttpServletRequest(){
		HttpServletRequest result = getObject(HttpServletRequest.class,REDIS_SESSION_CONTEXT_KEY_REQUEST);
		return result;
	}
	
	public static final HttpServletResponse getHttpServletResponse(){
		HttpServletResponse result = getObject(HttpServletResponse.class,REDIS_SESSION_CONTEXT_KEY_RESPONSE);
		return result;
	}
	
	public static final String getSessionKey(){
		String result = getObject(String.class,REDIS_SESSION_CONTEXT_KEY_SID);
		return result;
	}
	
	public static final int getSessionExpire(){
		Integer sessionExpireTime = getObject(Integer.class,REDIS_SESSION_CONTEXT_KEY_SESSION_TIME);
		// A result of 0 means no session time is stored on this thread.
		return sessionExpireTime == null?0:sessionExpireTime.intValue();
	}
	
	/**
	 * 清理缓存。
	 * 每次请求结束时调用。
	 */
	public static final void clean(){
		// The shared session is expired first; then this thread's map is dropped, so a pooled
		// thread starts its next request with no request, response or key.
		if(norvinixSession != null){
			norvinixSession.expire();
		}
		context.remove();
	}

	/**
	 * @return the isCluster
	 */
	public static boolean isCluster() {
		return isCluster;
	}

	/**
	 * @return the isMultiIp
	 */
	public static boolean isMultiIp() {
		return isMultiIp;
	}

	/**
	 * @param norvinixSession the norvinixSession to set
	 */
	public static void setNorvinixSession(NorvinixSession norvinixSession) {
		SessionContext.norvinixSession = norvinixSession;
	}
}
