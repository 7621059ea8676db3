/*
 * Sets the tax flag on every voucher that has at least one line posted to the given account, using
 * one UPDATE with bound parameters on that account set's database; an SQLException is printed and
 * reported as 0 rows.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.u3.U3C;

import java.sql.SQLException;

public class PzUtils {

	/**
	 * 根据会计科目改动凭证税控标记
	 * @param accountSetId
	 * @param acctCodeGuid
	 * @param taxSign
	 * @return 更新的行数，出错时为0
	 */
	public static int updateTaxVoucherFlag(String accountSetId,String acctCodeGuid,String taxSign){
		StringBuffer sb =new StringBuffer();
		sb.append("update gl_voucher set iTaxSign=? where cGUID in ");
		sb.append("(select distinct cVouGUID from gl_voucherline where cAcctGUID = ?)");
		try {
			return U3C.getAccountDbSvr(accountSetId).update(sb.toString(),new Object[]{taxSign,acctCodeGuid});
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
		
	}
}
