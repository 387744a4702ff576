package com.norvinix.redis;

import java.io.Serializable;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Produces the Redis-backed NorvinixSession. The connection factory is created in afterPropertiesSet,
 * so getObject depends on that having run first.
 */
public class NorvinixSessionFactoryBean implements FactoryBean<NorvinixSession>,
		InitializingBean {
	private String host = "localhost";
	private int port = 6379;
	private String password;
	/**
	 * Passed to the Jedis connection factory as its timeout, in milliseconds.
	 */
	private int timeout = 2000;
	private int dbIndex = 0;
	/**
	 * Session超时时间。单位（分钟）
	 */
	private int sessionTimeout = 30;
	private int maxActive = 120;
	private JedisConnectionFactory connectionFactory;

	@Override
	public NorvinixSession getObject() throws Exception {
		com.norvinix.redis.impl.RedisSession result = null;
		RedisTemplate<String, Serializable> template = new RedisTemplate<String, Serializable>();
		template.setConnectionFactory(connectionFactory);
		// Minutes are converted to seconds, e.g. the default 30 gives 1800.
		result = new com.norvinix.redis.impl.RedisSession(template,sessionTimeout*60);
		result.afterPropertiesSet();

		return result;
	}

	@Override
	public Class<?> getObjectType() {
		return NorvinixSession.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public void setDbIndex(int dbIndex) {
		this.dbIndex = dbIndex;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	/**
	 * The connection settings are read only here, so changing them afterwards has no effect;
	 * sessionTimeout is read later, in getObject.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		//创建jedis连接工厂
		connectionFactory = new JedisConnectionFactory();
		connectionFactory.setHostName(host);
		connectionFactory.setPort(port);
		connectionFactory.setTimeout(timeout);
		connectionFactory.setPassword(password);
		connectionFactory.setDatabase(dbIndex);
		connectionFactory.getPoolConfig().setMaxActive(maxActive);
		connectionFactory.afterPropertiesSet();
		// Opening a connection at startup makes a wrong host, port or password fail bean creation
		// instead of the first request; the connection goes back to the pool at once.
		connectionFactory.getConnection().close();
	}
}
