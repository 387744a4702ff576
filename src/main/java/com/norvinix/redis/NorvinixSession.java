package com.norvinix.redis;

import java.io.Serializable;

import org.springframework.beans.factory.InitializingBean;

/**
 * Extends InitializingBean. NorvinixSessionFactoryBean calls afterPropertiesSet itself before handing
 * out the session.
 */
public interface NorvinixSession extends InitializingBean {
	/**
	 * 创建默认的session
	 * @return
	 */
	boolean createSession();
	
	/**
	 * 是否存在默认的session
	 * @return
	 */
	boolean existSession();

	void setAttribute(String name, Serializable value);
	
	<T> T getAttribute(Class<T> cls,String name);
	
	void removeAttribute(String name);
	
	void removeSession();
	
	/**
	 * 停用Session，不会删除缓存，只是不再被更新。
	 * @return
	 */
	boolean expire();
}
