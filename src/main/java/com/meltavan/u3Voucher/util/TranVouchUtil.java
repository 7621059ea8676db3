/*
 * Stamps a voucher record with its business type code and voucher type GUID by running a named
 * query on the code and copying a column from the first row. In all four setters, a null record
 * returns null and a null code leaves the record unchanged. The two business type setters throw
 * CodeException when no row matches. The two voucher type setters instead return the record
 * untouched.
 */
package com.meltavan.u3Voucher.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.Context;

import java.util.List;
import java.util.Map;

/**
 * <B>类名</B>：TranVouchUtil<BR>
 * <B>概要说明</B>：业务类型与凭单类型帮助类
 */
public class TranVouchUtil {

	/**
	 * <p>Description: 设置业务类型</p>
	 * 
	 * @param record
	 * @param trantype
	 * @return
	 */
	public static Map<String, Object> setTranType(Map<String, Object> record, String trantype) {
		if (record == null)
			return null;
		if (trantype == null)
			return record;
		DbSvr dbservice = (DbSvr) Context.getBean("dbsvr");
		List list = dbservice.queryForList("u3_voucher.tran_type", new Object[] { trantype });
		if (list == null || list.isEmpty())
			throw new CodeException("voucher.tran_type", new String[] { trantype });
		// Only the first row is used, and its cCode becomes iTranType.
		Map map = (Map) list.get(0);
		record.put("iTranType", map.get("cCode"));
		return record;
	}

	/**
	 * <p>Description: 设置凭单类型</p>
	 * 
	 * @param record
	 * @param vouchertype
	 * @return
	 */
	public static Map<String, Object> setVoucherType(Map<String, Object> record, String vouchertype) {
		if (record == null)
			return null;
		if (vouchertype == null)
			return record;
		DbSvr dbservice = (DbSvr) Context.getBean("dbsvr");
		List list = dbservice.queryForList("u3_voucher.tv_type", new Object[] { vouchertype });
		// Unlike the business type, an unknown voucher type is not an error.
		if (list == null || list.isEmpty())
			return record;
		Map map = (Map) list.get(0);
		record.put("cVouTypeGUID", map.get("cVouTypeGUID"));
		return record;
	}

	/**
	 * <p>Description: 设置业务类型</p>
	 * 
	 * @param record
	 * @param trantype
	 * @return
	 */
	public static Map<String, Object> setSysTranType(Map<String, Object> record, String trantype) {
		if (record == null)
			return null;
		if (trantype == null)
			return record;
		DbSvr dbservice = (DbSvr) Context.getBean("dbsvr");
		// Works like setTranType, but resolves the code through the u3_voucher.sys_tran_type query
		// and reports a failure under its own message key.
		List list = dbservice.queryForList("u3_voucher.sys_tran_type", new Object[] { trantype });
		if (list == null || list.isEmpty())
			throw new CodeException("voucher.sys_tran_type", new String[] { trantype });
		Map map = (Map) list.get(0);
		record.put("iTranType", map.get("cCode"));
		return record;
	}

	/**
	 * <p>Description: 设置凭单类型</p>
	 * 
	 * @param record
	 * @param vouchertype
	 * @return
	 */
	public static Map<String, Object> setSysVoucherType(Map<String, Object> record, String vouchertype) {
		if (record == null)
			return null;
		if (vouchertype == null)
			return record;
		DbSvr dbservice = (DbSvr) Context.getBean("dbsvr");
		// Uses the same u3_voucher.tv_type query as setVoucherType, so both give the same result
		// for the same code.
		List list = dbservice.queryForList("u3_voucher.tv_type", new Object[] { vouchertype });
		if (list == null || list.isEmpty())
			return record;
		Map map = (Map) list.get(0);
		record.put("cVouTypeGUID", map.get("cVouTypeGUID"));
		return record;
	}
}
