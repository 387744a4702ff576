/*
 * Serves three demo paths on a Redis-backed session that the servlet fetches from the Spring
 * context once in init. /login makes a random key from the user parameter, sends it as the session
 * cookie, binds it to the current request, then creates the session and stores the user. /whoami
 * reads the user back only if a session exists, and every other path removes the session and
 * deletes the cookie.
 */
package com.norvinix.redis.example;

import com.norvinix.redis.NorvinixSession;
import com.norvinix.redis.SessionConstants;
import com.norvinix.redis.SessionContext;
import com.norvinix.redis.key.KeyFactory;
import com.norvinix.redis.key.KeyFactory.KeyType;
import com.norvinix.redis.util.CookieUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * /login?user=NAME, /whoami and /logout on the Redis session that Spring builds.
 */
public class ExampleServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private NorvinixSession session;

	@Override
	public void init() throws ServletException {
		// Fails servlet startup if no Spring web context or NorvinixSession bean is present, so
		// doGet never runs with a null session.
		session = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
				.getBean(NorvinixSession.class);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		String path = request.getServletPath();
		if ("/login".equals(path)) {
			String user = request.getParameter("user");
			// The key is the user value followed by random characters, so a null user still yields
			// a key.
			String sid = new KeyFactory().getUKey(KeyType.random, user).getKey();
			// A max age of -1 keeps the cookie only until the browser closes.
			CookieUtil.setCookie(response, SessionConstants.COOKIE_SESSION_NAME, sid, -1);
			// The key must be bound before createSession and setAttribute, because those calls act
			// on the key held in SessionContext for this request.
			SessionContext.setSessionKey(sid);
			session.createSession();
			session.setAttribute("user", user);
			out.println("sid: " + sid);
		} else if ("/whoami".equals(path)) {
			if (session.existSession()) {
				out.println("user: " + session.getAttribute(String.class, "user"));
			} else {
				out.println("no session");
			}
		} else {
			// Any path other than /login and /whoami ends up here, so an unknown path also logs
			// out.
			session.removeSession();
			CookieUtil.deleteCookie(response, SessionConstants.COOKIE_SESSION_NAME);
			out.println("logged out");
		}
	}
}
