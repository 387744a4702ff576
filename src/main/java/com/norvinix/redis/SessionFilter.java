/*
 * For each request, stores the request and response in SessionContext and reads the session id
 * from the norvinix-sid cookie, or else from a request parameter of that name. It stores the
 * converted key when that id is non-blank, runs the chain, and clears the context in finally, even
 * when the chain throws. init copies the cluster and multiIp flags into SessionContext before any
 * request arrives.
 */
package com.norvinix.redis;

import com.norvinix.redis.util.CookieUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionFilter implements Filter {
	public static final String NORVINIX_SESSION_COOKIE_NAME = "norvinix-sid";

	private boolean isCluster = false;
	private boolean isMultiIp = false;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		String clusterStr = filterConfig.getInitParameter("cluster");
		String multiIpStr = filterConfig.getInitParameter("multiIp");
		// Only "true" or "yes", in any case, enable a flag; a missing or other value leaves it
		// false.
		if ("true".equalsIgnoreCase(clusterStr) || "yes".equalsIgnoreCase(clusterStr)) {
			isCluster = true;
		}
		if ("true".equalsIgnoreCase(multiIpStr) || "yes".equalsIgnoreCase(multiIpStr)) {
			isMultiIp = true;
		}
		SessionContext.isCluster = isCluster;
		SessionContext.isMultiIp = isMultiIp;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {
			// 设置请求和返回
			SessionContext.setHttpServletRequest((HttpServletRequest) request);
			SessionContext.setHttpServletResponse((HttpServletResponse) response);
			// 获取sessionKEy
			String sessionKey = getSessionKey((HttpServletRequest) request);
			if (sessionKey != null && sessionKey.trim().length() > 0) {
				// 设置session key
				SessionContext.setSessionKey(sessionKey);
			}
			chain.doFilter(request, response);
		} finally {
			SessionContext.clean();
		}
	}

	protected String getSessionKey(HttpServletRequest request) {
		String sessionKey = CookieUtil.getCookie(request, NORVINIX_SESSION_COOKIE_NAME);// cookie
		// The parameter is checked only when the cookie is absent. An empty cookie is not null, so
		// it wins, and doFilter then skips setSessionKey because the value is blank.
		if (sessionKey == null) {// 参数
			sessionKey = request.getParameter(NORVINIX_SESSION_COOKIE_NAME);
		}
		return sessionKey;
	}

	@Override
	public void destroy() {

	}

	public boolean isCluster() {
		return isCluster;
	}

	/**
	 * Changes only this filter's field; SessionContext receives the value only during init.
	 */
	public void setCluster(boolean cluster) {
		isCluster = cluster;
	}

	public boolean isMultiIp() {
		return isMultiIp;
	}

	public void setMultiIp(boolean multiIp) {
		isMultiIp = multiIp;
	}
}
