// Stand-in for the platform's SessUtil: the user's HTTP session; here one in-memory session per process, which
// lasts across the requests that Host serves in one run (its servlet context is the one of RequestContext, whose
// real path is the web root).
package com.meltavan.platform.util;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import com.meltavan.platform.system.security.service.SecurityService;

public class SessUtil {
	private static final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
	private static final HttpSession session = (HttpSession) Proxy.newProxyInstance(SessUtil.class.getClassLoader(),
			new Class[] { HttpSession.class }, (proxy, m, a) -> {
				switch (m.getName()) {
				case "getAttribute":
				case "getValue":
					return attributes.get(a[0]);
				case "setAttribute":
				case "putValue":
					attributes.put((String) a[0], a[1]);
					return null;
				case "removeAttribute":
				case "removeValue":
					attributes.remove(a[0]);
					return null;
				case "getAttributeNames": // a copy, as servlet containers give: attributes may be removed while enumerating
					return Collections.enumeration(new java.util.ArrayList<String>(attributes.keySet()));
				case "getId":
					return "session";
				case "getServletContext":
					return com.meltavan.platform.view.servlet.RequestContext.getRequest().getSession().getServletContext();
				case "invalidate":
					attributes.clear();
					return null;
				default:
					return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType().isPrimitive() ? 0 : null;
				}
			});

	public static HttpSession getSession() {
		return session;
	}

	public static Object getAttribute(String key) {
		Object value = attributes.get(key);
		// the login date, which the platform's login puts into the session
		if (value == null && "logindate".equals(key)) {
			return SecurityService.getLoginDate();
		}
		return value;
	}

	public static void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public static void removeAttribute(String key) {
		attributes.remove(key);
	}
}
