// Stand-in for the platform's RequestContext: the current HTTP request. Here a request built by the
// start command: its parameters are the current bus's values, its session is SessUtil's session and
// its servlet context's real path is the web root.
package com.meltavan.platform.view.servlet;

import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.DataMsgBus;

public class RequestContext {
	public static HttpServletRequest getRequest() {
		final ServletContext context = (ServletContext) Proxy.newProxyInstance(RequestContext.class.getClassLoader(),
				new Class[] { ServletContext.class }, (p, m, a) -> "getRealPath".equals(m.getName()) ? ProductInfo.getWebRealPath() : null);
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(RequestContext.class.getClassLoader(),
				new Class[] { HttpSession.class }, (p, m, a) -> "getServletContext".equals(m.getName()) ? context : m.invoke(SessUtil.getSession(), a));
		return (HttpServletRequest) Proxy.newProxyInstance(RequestContext.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> {
					DataMsgBus bus = DataMsgBus.getCurrBus();
					switch (m.getName()) {
					case "getSession":
						return session;
					case "getParameter":
						return bus == null ? null : bus.getString((String) a[0]);
					case "getRemoteAddr":
						return "127.0.0.1";
					default:
						return null;
					}
				});
	}
}
