/*
 * On submit, collects the cguid of every row in bus list "list" whose "checks" value is "1". It
 * deletes those transfer vouchers' lines and then the vouchers themselves, as two statements run
 * together by executeAllEso. It reports success to the form, and any exception is turned into a
 * BusinessException.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlatDeletePlugin extends SqlPlugin implements SubmitListener{

	public void setValue(String key, String value) {}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		List<Eso> eso = new ArrayList<Eso>();
		String cguid = null;
		StringBuffer strGuids= new StringBuffer();
		StringBuffer strsql= new StringBuffer();
		String check1 = "";
		String value="";
		List<Map> list = (List<Map>)bus.getList("list");
		if(list != null && list.size() > 0){
			for(Map map:list){
				 check1 = IsNull(map.get("checks"));
				 cguid = IsNull(map.get("cguid"));
				if(check1.equals("1")){
					 // Single quotes are doubled and each guid is followed by "','"; for guids a
					 // and b the buffer is "a','b','", and dropping its last 3 characters gives
					 // a','b inside ('...').
					 strGuids.append(cguid.replace("'", "''")).append("','");
				}
			}
		}
		// With no ticked row the buffer is empty, so substring(0, -3) throws and the catch reports
		// the delete as failed.
		try {
			// Line rows are deleted before their header rows, in the same executeAllEso batch.
			strsql.append("delete from GL_TransferVoucherLine where cTranfVouGUID in ('").append(strGuids.substring(0, strGuids.length()-3)).append("')");
			eso.add(new Eso(strsql.toString(), null));
			strsql.delete(0, strsql.length());
			strsql.append("delete from GL_TransferVoucher where cguid in ('").append(strGuids.substring(0, strGuids.length()-3)).append("')");
			eso.add(new Eso(strsql.toString(), null));
			getDbService(null).executeAllEso(eso);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BusinessException("删除不成功！");
		}
		form.sendMessage("删除成功！");
	}
	
	/**
	 * Null or text trimming to "null" in any case becomes "", so an unticked or blank row is
	 * skipped by the "1" test.
	 */
	private String IsNull(Object value) {
		if (null == value) {
			return "";
		}
		if (value.toString().trim().equalsIgnoreCase("null")) {
			return "";
		}
		return value.toString();
	}
}
