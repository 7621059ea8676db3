/*
 * Runs a voucher form request against a service bean chosen by name. It first asks PzService for
 * product version data, then works out the current user from an agent login in params, a fixed
 * debug identity, or SecurityService, and writes userId, userName and loginDate into params.
 * Outside debug mode and agent login, a SecurityAct value is turned into a permission key by
 * getSecurityStr and checked before the named method is invoked with params. Every exit returns a
 * map: session=false asks the client to log in again, and errMsg carries failures.
 */
package com.meltavan.u3.gl.pz.manager;

import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.servlet.RequestContext;
import com.meltavan.u3.gl.pz.service.PzService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * 
 * 凭证的服务类 通过buffalo服务调用流程
 */
public class BuffaloService {
	
	/**
	 * 表单提交
	 */
	public Map<String,Object> submit(String className,String funcName,Map params,boolean debug){
		Map<String,Object> result = new HashMap<String, Object>();
		Map productVersion = null;
		//获取产品的类型和版本
		PzService pzService = (PzService)Context.getBean("PzService");
		try {
			// getProductVersion is looked up by reflection with a single Map parameter; on any of
			// the caught reflection failures productVersion stays null and processing continues,
			// so later results may carry a null productVersion.
			productVersion =(Map) pzService.getClass().getMethod("getProductVersion", Map.class).invoke(pzService, params);
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
		} catch (SecurityException e) {
			
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			
			e.printStackTrace();
		}
		HttpSession session = SessUtil.getSession();
		
		//得到session为null的时候,提示session过期，重新登录
		if(session == null){
			// Without a session the request stops here with session=false; productVersion is still
			// returned so the client can show it.
			result.put("productVersion", productVersion);
			result.put("session", false);
			return result;
		}
		if(session == null){
			result.put("productVersion", productVersion);
			result.put("session", false);
			return result;
		}
		
		//个人代理登录
		if(params.get("accountID")!=null && params.get("accountID").toString().length()>0){
			// A non-empty accountID marks an agent login: the account and userID (an empty string
			// when absent) go into the session, and selfDL makes the identity step below read the
			// session and skips the security check.
			session.setAttribute("pt_U3AccountDataSource_account_key",params.get("accountID"));
			session.setAttribute("userID", params.get("userID")==null?"":params.get("userID"));
			session.setAttribute("selfDL", true);
		}
		
		obtainIp(RequestContext.getRequest());
		
		//获取userId
		String userId;
		String userName = "";
		String loginDate = "";
		// Identity comes from one of three sources in priority order: the agent-login session
		// attributes, a fixed debug identity picked from funcName, or SecurityService.
		if(session != null && session.getAttribute("selfDL")!=null){
			// toString needs a non-null attribute; the agent branch above stores an empty string
			// rather than null when userID was missing.
			userId = session.getAttribute("userID").toString();
			userName = "";
			loginDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		} else if (debug) {
			userId = "1";
			// indexOf matches substrings, so any funcName containing one of these words, for
			// example batchAuditAll, also gets this identity.
			if(funcName.indexOf("auditVoucher")>=0 || funcName.indexOf("batchAudit")>=0 || funcName.indexOf("auditorAllVoucher")>=0 ){
				userId = "104239289247651111";
			}else if(funcName.indexOf("checkOnePzlbVoucher")>=0){
				// params must carry act for this function, otherwise toString throws here, outside
				// any try block.
				if(params.get("act").toString().indexOf("auditor")>=0){
					userId = "xjw";
				}
				
			}
			userName = "管理员";
			Calendar cal = new GregorianCalendar();
			// Calendar months are zero-based, hence the +1; the fields are not zero-padded, so
			// month index 2 and day 5 give year-3-5, unlike the yyyy-MM-dd text of the other
			// branches.
			loginDate = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
			
			Object secuActObj=params.get("SecurityAct");
			// In debug mode an importXML action loads gl/pz/importXML.xml under the web root and
			// keeps its text in the session as importPZXML; a parse failure leaves the session
			// unchanged.
			if(secuActObj!=null && secuActObj.toString().equals("importXML")){
				String path=RequestContext.getRequest().getSession().getServletContext().getRealPath("/");
				SAXReader reader=new SAXReader();
				Document doc=null;
				try {
					doc=reader.read(new File(path+"/gl/pz/importXML.xml"));
				} catch (DocumentException e) {
					e.printStackTrace();
				}
				if(doc!=null){
					session.setAttribute("importPZXML",doc.asXML());
				}
			}
		} else {
			try {				
				userId = SecurityService.getId();
				userName = SecurityService.getName();
				loginDate = new SimpleDateFormat("yyyy-MM-dd").format(SecurityService.getLoginDate());
			} catch(Exception e) {
				result.put("productVersion", productVersion);
				result.put("session", false);
				e.printStackTrace();
				return result;
			}
		}
		if(userId==null){
			result.put("productVersion", productVersion);
			result.put("session", false);
			return result;	
		}
		// The identity is written into the caller's own params map, so the invoked service
		// receives it alongside the form data.
		params.put("userId", userId);
		params.put("userName", userName);
		params.put("loginDate", loginDate);
		
		//当debug==false时，表示总服务器和单机处理模式，需要进行安全控制。当debug==true为调试模式直接跳过安全控制.
		//代理登录不需要安全控制
		if(!debug && session.getAttribute("selfDL")==null){
			// Only requests that carry a SecurityAct are checked; without one the call goes
			// straight to the service.
			String secuAction;
			Object secuActObj=params.get("SecurityAct");
			if(secuActObj !=null){
				secuAction=secuActObj.toString();
				String actionStr=null;
				if(params.get("ly") !=null){
					actionStr=params.get("ly").toString();
				}
				String motion=null;
				motion=getSecurityStr(secuAction);
				// ftc=true prefixes the key, so auditor becomes pzlb.auditor and then
				// ftc_va_pzlb.auditor.
				if(params.get("ftc")!=null && "true".equals(params.get("ftc").toString())){
					motion="ftc_va_"+motion;
				}
				if(motion!=null){
				    try {
					   // A CodeException returns its message as errMsg, a BusinessException is
					   // treated as an expired session, and any other failure returns the
					   // trial-expiry message; in every case the service is not called.
					   SecurityService.securityCheck(motion);
				     } catch (Exception e) {
					   if(e instanceof CodeException){
							 result.put("errMsg",e.getMessage());
							 return result;
				       }else if(e instanceof BusinessException){
							 result.put("productVersion", productVersion);
							 result.put("session", false);
							 return result;
						 }else {
						    e.printStackTrace();
						    result.put("errMsg","对不起，软件已过试用期。请购买正版软件，我们将为您提供更多的服务。");
				            return result;
					    }
				    }
				}
			}
		}
		try {
			// The target method must be public, take exactly one Map and return a Map or null; a
			// null return leaves result without the identity fields, while an empty className
			// returns only the identity.
			if(className!=null&&className.length()>0 && funcName.length()>0){
				Object service = Context.getBean(className);
				Object ret = service.getClass().getMethod(funcName, Map.class).invoke(service, params);
				if (ret != null){
					result.putAll((Map)ret);
					result.put("userId", userId);
					result.put("userName", userName);
					result.put("loginDate", loginDate);
				}
			}else{
				result.put("userId", userId);
				result.put("userName", userName);
				result.put("loginDate", loginDate);
			}
			
		} catch (Exception e) {
			// Exceptions thrown inside the service arrive wrapped in InvocationTargetException;
			// CodeException and BusinessException messages go to the client as they are, other
			// causes give the full stack trace in debug mode and a generic message otherwise.
			// Lookup failures such as NoSuchMethodException take the else branch and return
			// e.toString().
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ex = (InvocationTargetException)e;
				Throwable te = ex.getTargetException();
				if(te instanceof CodeException){
					result.put("errMsg",te.getMessage());
				}else if(te instanceof BusinessException){
					result.put("errMsg",te.getMessage());
				}else {
					if (debug) {
						StringWriter errors = new StringWriter();
						te.printStackTrace(new PrintWriter(errors));
						result.put("errMsg", errors.toString());
					} else {
						result.put("errMsg", "系统发生异常，请联系管理员");
						e.printStackTrace();
					}
				}
				te.printStackTrace();
			} else {
				result.put("errMsg", e.toString());
				e.printStackTrace();
			}

			
		}

		return result;
	}

	//安全管控
		private String getSecurityStr(String s) {
			String motion=null;
			if(s.equals("new")||s.equals("copy"))			{
				motion="pz.new";
			}else if(s.equals("red")){
				motion="pzlb.red";
			}else if(s.equals("browser")){
				motion="pzlb.browser";
			}else if(s.equals("pzlb")){
				motion="pzlb";
			}else if(s.equals("modify")){
				motion="pzlb.modify";
			}else if(s.equals("auditor")||s.equals("un_auditor")){
				motion="pzlb.auditor";
			}else if(s.equals("cashflowmodify")){
				motion="pz.cashflowmodify";
			}else if(s.equals("cashier")||s.equals("un_cashier")){
				motion="pzlb.cashier";
			}else if(s.equals("poster")||s.equals("un_poster")){
				motion="pzlb.poster";
			}else if(s.equals("zuofei")||s.equals("un_zuofei")){
				motion="pzlb.zuofei";
			}else if(s.equals("delete")){
				motion="pzlb.delete";
			}else if(s.equals("print")){
				motion="pz.print";
			}else if(s.equals("pzlbprint")){
				motion="pzlb.pzlbprint";
			}else if(s.equals("tidy")){
				motion="pz.tidy";
			}else if(s.equals("pzimport")){
				motion="pz.pzimport";
			}else if(s.equals("auditAll")){
				motion="pzlb.auditAll";
			}else if(s.equals("posterAll")){
				motion="pzlb.posterAll";
			}else{
				motion=s;
			}
			return motion;
		}
	
	protected String obtainIp(HttpServletRequest request) {
		String ipAddress = request.getHeader("x-forwarded-for");
		if ((ipAddress == null) || (ipAddress.length() == 0) || ("unknown".equalsIgnoreCase(ipAddress))) {
			ipAddress = request.getHeader("Proxy-Client-IP");
		}
		if ((ipAddress == null) || (ipAddress.length() == 0) || ("unknown".equalsIgnoreCase(ipAddress))) {
			ipAddress = request.getHeader("WL-Proxy-Client-IP");
		}
		if ((ipAddress == null) || (ipAddress.length() == 0) || ("unknown".equalsIgnoreCase(ipAddress))) {
			ipAddress = request.getRemoteAddr();
		}
		if ("127.0.0.1".equals(ipAddress)) {
			try {
				ipAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				;
			}
		}

		return ipAddress;
	}
	
    public static void main(String args[]){
    	try {
    		String className = "com.meltavan.u3.gl.pz.service.PzService";
    		String funcName = "test";
    		HashMap temp = new HashMap();
    		temp.put("a", "123");
    		// PzService is created directly here, outside the bean context, and test is looked up
    		// with a HashMap parameter rather than Map.
    		Object service = Class.forName(className).newInstance();
    		Map ret = (Map) service.getClass().getMethod(funcName, HashMap.class).invoke(service, temp);
			System.out.println(ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
