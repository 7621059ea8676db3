/*
 * Dispatches a client call by name. It checks the session and resolves the current user, then gets
 * a bean from Context.getBean and calls that bean's public method named methodName, which takes
 * one Map, with the request map. The user id, name and login date are written into the request map
 * before the call and into the reply when the method returns a map. Failures in user lookup, the
 * security check or the invoked method come back as a "session" false flag or an "errMsg" entry in
 * the returned map.
 */
package com.meltavan.platform.base.service;

import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * buffalo Service
 * 
 * 
 */
public class BuffaloService {
	/**
	 * 提交数据库处理
	 * 
	 * @param beanName
	 * @param methodName
	 * @param value
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> submit(final String beanName,
			final String methodName, Map value,boolean isOpenSource) {
		Map<String, Object> rtnMap = new HashMap<String, Object>();

		// 0. 判断Session是否已经丢失
		if (SessUtil.getSession() == null) {
			rtnMap.put("session", false);
			return rtnMap;
		}

		String userName = null, id = null, userdate = null;
		// Open-source mode skips SecurityService and uses fixed id and name values with today's
		// date. The date is built by hand without zero padding: July 5 gives year-7-5, while the
		// other branch gives year-07-05.
		if(isOpenSource){
			id="1";
			userName="管理员";
			Calendar cal = new GregorianCalendar();
			userdate=cal.get(Calendar.YEAR) + "-"+ (cal.get(Calendar.MONTH) + 1) + "-"
					+ cal.get(Calendar.DAY_OF_MONTH);
		}else{
			try {
				// 1. 取用户信息
				id = SecurityService.getId();
				userName = SecurityService.getName();
				SimpleDateFormat dfrmat = new SimpleDateFormat("yyyy-MM-dd");
				userdate = dfrmat.format(SecurityService.getLoginDate());
			} catch (Exception ex) {
				rtnMap.put("session", false);
				ex.printStackTrace();
				return rtnMap;
			}
		}

		// 2. 判断用户Id
		if (id == null) {
			// 用户未登录
			rtnMap.put("session", false);
			return rtnMap;
		}

		// The caller's map is changed in place; any userId, userName or loginDate it already held
		// is overwritten.
		value.put("userId", id);
		value.put("userName", userName);
		value.put("loginDate", userdate);

		if(!isOpenSource){
			// 3. 判断安全机制
			Object objActId = value.get("SecurityAct");
			if (objActId != null) {
				String actId = objActId.toString();
				try {
					SecurityService.securityCheck(actId);
				} catch (Exception ex) {
					ex.printStackTrace();
					rtnMap.put("errMsg", "对不起，软件已过试用期。请购买正版软件，我们将为您提供更多的服务。");
					return rtnMap;
				}
			}
		}

		// 4. 设置返回值
		try {
			Object obj = Context.getBean(beanName);

			Class thisClass = obj.getClass();
			Class[] cArg = new Class[1];
			cArg[0] = Map.class;
			// getMethod finds only public methods whose single parameter is declared exactly as
			// Map.
			Method meth = thisClass.getMethod(methodName, cArg);

			Map returns = (Map) meth.invoke(obj, value);
			// A null return leaves rtnMap empty, so the caller gets neither data, user fields nor
			// errMsg.
			if (returns != null) {
				rtnMap.putAll(returns);
				rtnMap.put("userId", id);
				rtnMap.put("userName", userName);
				rtnMap.put("loginDate", userdate);
			}
		} catch (Exception e) {
			// Reflection wraps anything the invoked method throws; CodeException and
			// BusinessException return only their message, while other errors return the full
			// stack trace text.
			if (e instanceof InvocationTargetException) {
				InvocationTargetException it = (InvocationTargetException) e;
				Throwable ex = it.getTargetException();
				if (ex instanceof CodeException) {
					rtnMap.put("errMsg", ex.getMessage());
				} else if (ex instanceof BusinessException) {
					rtnMap.put("errMsg", ex.getMessage());
				} else {
					StringWriter sw = new StringWriter();
					ex.printStackTrace(new PrintWriter(sw));
					rtnMap.put("errMsg", sw.toString());
				}
				ex.printStackTrace();
			} else {
				// Errors outside the invoked method, such as no matching method or a null bean
				// making getClass throw, are reported with toString.
				rtnMap.put("errMsg", e.toString());
				e.printStackTrace();
			}
		}

		return rtnMap;
	}
}
