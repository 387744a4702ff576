/*
 * Drives the session library end to end against a Redis on localhost. Each test sends mock
 * requests through a freshly initialised SessionFilter with the given cluster and multiIp
 * settings, and the session calls run inside the filter chain, where SessionContext holds the
 * bound key. A direct Jedis client reads TTLs and deletes every key that starts with the test's
 * sid afterwards. The tests pin down the key layout, expiry and the one-login-per-client-IP rule.
 */
package com.norvinix.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvinix.redis.key.KeyFactory;
import com.norvinix.redis.util.CookieUtil;
import com.norvinix.redis.util.NetUtil;

import java.util.Date;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import redis.clients.jedis.Jedis;

/**
 * Uses the library as a web app joins it: the factory bean against the real Redis on
 * localhost:6379, and requests through SessionFilter.
 */
public class NorvinixSessionTest {

	/**
	 * Talks to Redis directly, bypassing the library, to check TTLs and clean up.
	 */
	private static final Jedis JEDIS = new Jedis("localhost");

	/**
	 * Shared by all tests and built with a timeout of 30.
	 */
	private static NorvinixSession session;

	/** Every key a test makes starts with its own sid. */
	private final String sid = "test" + System.nanoTime();

	@BeforeClass
	public static void connect() throws Exception {
		session = newSession(30);
	}

	/**
	 * Deletes by prefix with KEYS, so every session key a test creates must begin with the sid.
	 */
	@After
	public void removeKeys() {
		for (String key : JEDIS.keys(sid + "*")) {
			JEDIS.del(key);
		}
	}

	/**
	 * afterPropertiesSet must run before getObject, because it is where the Redis connection is
	 * set up and checked.
	 */
	private static NorvinixSession newSession(int sessionTimeout) throws Exception {
		NorvinixSessionFactoryBean bean = new NorvinixSessionFactoryBean();
		bean.setSessionTimeout(sessionTimeout);
		bean.afterPropertiesSet();
		return bean.getObject();
	}

	/** A request from clientIp carrying the sid cookie, passed through a filter with these init params. */
	private void request(String cluster, String multiIp, String clientIp, FilterChain chain) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr(clientIp);
		request.setCookies(new Cookie(SessionConstants.COOKIE_SESSION_NAME, sid));
		filter(cluster, multiIp, request, chain);
	}

	/**
	 * A new filter per call, so each request sees only the init parameters passed here.
	 */
	private static void filter(String cluster, String multiIp, MockHttpServletRequest request, FilterChain chain)
			throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("cluster", cluster);
		config.addInitParameter("multiIp", multiIp);
		SessionFilter filter = new SessionFilter();
		filter.init(config);
		filter.doFilter(request, new MockHttpServletResponse(), chain);
	}

	@Test
	public void connectsAndFailsOnWrongPort() throws Exception {
		request("false", "false", "10.0.0.1", (req, res) -> {
			assertTrue(session.createSession());
			assertTrue(session.existSession());
		});
		NorvinixSessionFactoryBean bean = new NorvinixSessionFactoryBean();
		// Nothing listens on port 1, so setup must throw.
		bean.setPort(1);
		try {
			bean.afterPropertiesSet();
			fail("port 1 has no Redis");
		} catch (Exception expected) {
		}
	}

	@Test
	public void bindsSessionKeyFromCookieOrParameter() throws Exception {
		List<String> local = NetUtil.getAllLocalAddress();
		// Falls back to the server name when the host has no IPv4 address, matching what the key
		// then contains.
		String localIp = local.isEmpty() ? "example.org" : local.get(0);
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("example.org");
		request.setServerPort(8080);
		request.setRemoteAddr("10.0.0.1");
		// The cookie wins over the parameter of the same name: the first key starts with sid, not
		// "other".
		request.setCookies(new Cookie("norvinix-sid", sid));
		request.setParameter("norvinix-sid", "other");
		filter("false", "false", request, (req, res) ->
				assertEquals(sid + ":" + localIp + ":8080//10.0.0.1", SessionContext.getSessionKey()));
		// The filter unbinds the key and the request once the chain returns.
		assertNull(SessionContext.getSessionKey());
		assertNull(SessionContext.getHttpServletRequest());

		request.setCookies(new Cookie[0]);
		// cluster=true drops the server part, leaving parameter//clientIp.
		filter("true", "false", request, (req, res) ->
				assertEquals("other//10.0.0.1", SessionContext.getSessionKey()));
		// multiIp=true drops the client part, leaving parameter:localIp:port.
		filter("false", "true", request, (req, res) ->
				assertEquals("other:" + localIp + ":8080", SessionContext.getSessionKey()));

		request.removeAllParameters();
		// With neither cookie nor parameter, no key is bound and no session is found.
		filter("false", "false", request, (req, res) -> {
			assertNull(SessionContext.getSessionKey());
			assertFalse(session.existSession());
		});
	}

	@Test
	public void createsFillsAndRemovesSession() throws Exception {
		request("false", "false", "10.0.0.1", (req, res) -> {
			session.setAttribute("user", "alice");
			// Setting an attribute before createSession does not create the session.
			assertFalse(session.existSession());
			assertTrue(session.createSession());
			assertTrue(session.existSession());
			// createSession stores a createTime attribute as a Date.
			assertNotNull(session.getAttribute(Date.class, "createTime"));
			session.setAttribute("user", "alice");
			session.setAttribute("age", 42);
			assertEquals("alice", session.getAttribute(String.class, "user"));
			assertEquals(Integer.valueOf(42), session.getAttribute(Integer.class, "age"));
			session.removeAttribute("user");
			assertNull(session.getAttribute(String.class, "user"));
			assertEquals(Integer.valueOf(42), session.getAttribute(Integer.class, "age"));
			try {
				// A null attribute name is rejected with IllegalArgumentException.
				session.setAttribute(null, "x");
				fail("a null name is refused");
			} catch (IllegalArgumentException expected) {
			}
			session.removeSession();
			assertFalse(session.existSession());
		});
	}

	@Test
	public void requestEndSetsExpiry() throws Exception {
		NorvinixSession shortSession = newSession(1);
		// A one-element array lets the lambda hand the key out to the test body.
		String[] key = new String[1];
		request("false", "false", "10.0.0.1", (req, res) -> {
			assertTrue(shortSession.createSession());
			key[0] = SessionContext.getSessionKey();
			// Inside the chain the key has no expiry (TTL -1); the expiry is applied when the
			// request ends.
			assertEquals(-1L, JEDIS.ttl(key[0]).longValue());
		});
		long ttl = JEDIS.ttl(key[0]);
		// A timeout of 1 must give a TTL between 1 and 60 seconds once the filter returns.
		assertTrue("ttl " + ttl, ttl > 0 && ttl <= 60);
	}

	@Test
	public void secondClientIpReplacesFirstLogin() throws Exception {
		request("false", "false", "10.0.0.1", (req, res) -> assertTrue(session.createSession()));
		// Same sid from another client IP: creating here makes the first IP's session disappear,
		// as the next line asserts.
		request("false", "false", "10.0.0.2", (req, res) -> assertTrue(session.createSession()));
		request("false", "false", "10.0.0.1", (req, res) -> assertFalse(session.existSession()));
		request("false", "false", "10.0.0.2", (req, res) -> assertTrue(session.existSession()));
	}

	@Test
	public void keyFactoryMakesCookieAndRandomKeys() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("example.org");
		request.setServerPort(8080);
		request.setCookies(new Cookie("norvinix-sid", "abc"));
		filter("false", "false", request, (req, res) -> {
			KeyFactory factory = new KeyFactory();
			// A cookie key concatenates server name, port, the user value and the cookie:
			// example.org + 8080 + 42 + abc.
			assertEquals("example.org808042abc", factory.getUKey(KeyFactory.KeyType.cookie, 42).getKey());
			String random = factory.getUKey(KeyFactory.KeyType.random, 42).getKey();
			// A random key is the user value followed by 32 lowercase hex digits, and two calls
			// differ.
			assertTrue(random, random.matches("42[0-9a-f]{32}"));
			assertNotEquals(random, factory.getUKey(KeyFactory.KeyType.random, 42).getKey());
		});
	}

	@Test
	public void cookieUtilSetsReadsAndDeletes() {
		MockHttpServletResponse response = new MockHttpServletResponse();
		CookieUtil.setCookie(response, "norvinix-sid", "abc", 3600);
		Cookie set = response.getCookie("norvinix-sid");
		assertEquals("abc", set.getValue());
		assertEquals(3600, set.getMaxAge());
		// setCookie scopes the cookie to path "/".
		assertEquals("/", set.getPath());

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setCookies(new Cookie("other", "x"), set);
		assertEquals("abc", CookieUtil.getCookie(request, "norvinix-sid"));
		assertNull(CookieUtil.getCookie(request, "missing"));

		response = new MockHttpServletResponse();
		CookieUtil.deleteCookie(response, "norvinix-sid");
		// Deleting sends the same cookie with max age 0 and path "/", so the browser drops it.
		assertEquals(0, response.getCookie("norvinix-sid").getMaxAge());
		assertEquals("/", response.getCookie("norvinix-sid").getPath());
	}
}
