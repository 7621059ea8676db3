package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 单张单据制作凭证，该插件主要发生在单据界面的单据式生成凭证
 */
public class SingleVoucherPlugin extends AbstractRecordVoucherPlugin {

	public void doSubmitAction(AbstractForm view, DataMsgBus in) {
		// The base submit runs before this bill's voucher is prepared.
		super.doSubmitAction(view, in);
		DbSvr db = (DbSvr) Context.getBean("dbsvr");
		String cGUID = in.getString("cGUID");
		Map cVoucherData = DbSvr.getDbService(null).queryFirstRow(
					"u3_arap_voucher.getBillInfoAR", new Object[] { cGUID });
		// Without bill info an empty map is used, so the three bus values below are still passed
		// on.
		if (cVoucherData == null) {
			cVoucherData = new HashMap();
		}
		cVoucherData.put("SYSNAME",  in.getString("SYSNAME"));
		cVoucherData.put("cGUID", in.getString("cGUID"));
		cVoucherData.put("cVouTypeName", in.getString("cVouTypeName"));
		Map voucher = prepareOneVoucher(cVoucherData, 0, in);
		// A null voucher records nothing and raises no error.
		if (voucher == null)
			return;
		List<Map> list = new ArrayList<Map>();
		list.add(voucher);
	
		recordVouchers(list, view, in);
		
	}
}
