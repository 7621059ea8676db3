/*
 * Resolves default voucher and business types from their codes with named queries, and sets a
 * voucher date from the session login date. An unknown voucher type code gives an empty string,
 * while an unknown business type code raises CodeException.
 */
package com.meltavan.u3Voucher.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class VouchUtil {

	/**
	 * 取得一张默认的通用凭单类型
	 * 
	 * @return 返回获取的通用凭单类型
	 */
	public static String getVoucherType(String vouchertypecode) {
		DbSvr dbservice = (DbSvr) Context.getBean("dbsvr");
		List list = dbservice.queryForList("u3_voucher.voucher_type", new Object[] { vouchertypecode });
		if (list == null || list.isEmpty())
			return "";
		Map map = (Map) list.get(0);
		return (String) ApUtil.getValue(map.get("cGUID"));
	}

	/**
	 * 取得一张默认的通用业务类型
	 * 
	 * @return 返回获取的通用业务类型
	 */
	public static String getTranType(String trantypecode) {
		String tmp = null;
		DbSvr dbservice = (DbSvr) Context.getBean("dbsvr");
		List list = dbservice.queryForList("u3_voucher.tran_type", new Object[] { trantypecode });
		if (list == null || list.isEmpty())
			throw new CodeException("voucher.tran_type", new String[] { trantypecode });
		Map map = (Map) list.get(0);
		tmp = map.get("cCode").toString();
		return tmp;
	}
	
	
	/**
	 * <p>Description: 设置凭单日期</p>
	 * 
	 * @param map 来源记录
	 * @param vouchDate 来源记录的凭单日期
	 * @return 输出的凭单记录
	 */
	public static Map<String, Object> setVouDate(Map<String, Object> map,Date vouchDate) {
		// The date is the later of the login date and vouchDate, raised to the start of the
		// current GL period if it falls before it. With no login date in the session, the map is
		// returned without dVouDate.
		Date logindate = (Date)DataMsgBus.getCurrBus().getInSession("logindate");
		if (logindate == null)
			return map;
		if (vouchDate != null && logindate.compareTo(vouchDate) < 0) {
			logindate = vouchDate;
		}
		
		Map result = null;
		try {
			// A missing GL period is reported as the voucher.NoGl message, whether the lookup
			// throws or returns no Date begin value.
			result = ApUtil.getCurPeriodDate("GL");
		}catch(CodeException e){
			throw new CodeException("voucher.NoGl",new String[]{ });
		}
		
		if (result == null || result.get("begin") == null ||  !(result.get("begin")instanceof Date) ){
				throw new CodeException("voucher.NoGl",new String[]{ });
		}
		Date glBegin = (Date)result.get("begin");
		if(logindate.compareTo(glBegin) < 0)
			logindate = glBegin;
		map.put("dVouDate", logindate);
		return map;
	}

}
