/*
 * Builds the data for printing the account summary report: a HEAD map of header texts and a DETAIL
 * list of summary rows. Header values come mostly from the data bus, plus the native currency name
 * from PzManager and a logo added by PutLogoPlugin. The rows come from running QueryAcctSumPlugin
 * on the same form and bus after two flags are set. Each row then gets the amount fields and
 * combined account text that the print template reads.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.print.PutLogoPlugin;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.print.plugin.AbstractBalancePrintPlugin;
import com.meltavan.u3.gl.pz.manager.PzManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 科目汇总表打印
 * 
 */

public class PrintAcctSumPlugin extends AbstractBalancePrintPlugin {

	@SuppressWarnings("unchecked")
	@Override
	public HashMap<String, Object> orgData(AbstractForm f, DataMsgBus ds) {
		HashMap<String, Object> rtn = new HashMap<String, Object>();
		Map<String, Object> head = new HashMap<String, Object>();

		head.put("title", "科目汇总表");

		// The current user's name is written onto the bus first, so the next read of Print_User
		// returns that name.
		ds.send("Print_User", SecurityService.getName());
		head.put("company", ds.getString("Print_Company"));
		head.put("user", ds.getString("Print_User"));

		head.put("printdate", ds.getString("Print_Date"));

		head.put("cMemo", "20070202");

		String sYear = ds.getString("sYear");
		String sMonth = ds.getString("sMonth");
		String eYear = ds.getString("eYear");
		String eMonth = ds.getString("eMonth");

		head.put("period", sYear + "." + sMonth + "-" + eYear + "." + eMonth);

		// 从是否为嵌套打印获取期间值
		if ("1".equals(ds.getString("NestedFlag"))) {
			// Nested printing puts only spaces between year and month. Otherwise the year and
			// month labels are added, e.g. "2007  年   3  月".
			head.put("yearmonth", sYear + "      " + sMonth);
		} else {
			head.put("yearmonth", sYear + "  " + "年" + "   " + sMonth
					+ "  " + "月");
		}
		head.put("periodRange", sYear + "." + sMonth + "-" + eYear + "."
				+ eMonth);
		// 增加打印本位币
		PzManager pzManager = new PzManager();
		// The native currency name comes from the first row's cName. With no rows or no cName,
		// nativeCurName is left out of the header.
		List listResult = pzManager.getBwb();
		Map<String, String> map = new HashMap<String, String>();
		String curName = "";
		if (listResult != null && listResult.size() > 0) {
			map = (Map) listResult.get(0);
			if (map != null && map.get("cName") != null) {
				curName = map.get("cName").toString();
			}
		}
		if (!"".equals(curName)) {
			head.put("nativeCurName", curName);
		}
		String acctLevelInfo = "";
		String vouRange = "";
		// Level range text: no minLevel and no maxLevel gives "所有级次"; only maxLevel 3 gives "1-3";
		// only minLevel 2 gives "2-最高级"; both 2 and 4 give "2-4".
		if (ds.getString("minLevel") != null || ds.getString("maxLevel") != null) {
			if (ds.getString("minLevel") == null) {
				acctLevelInfo = "1-" + ds.getString("maxLevel");
			} else if (ds.getString("maxLevel") == null) {
				acctLevelInfo = ds.getString("minLevel") + "-" + "最高级";
			} else {
				acctLevelInfo = ds.getString("minLevel") + "-"
						+ ds.getString("maxLevel");
			}
		} else {
			acctLevelInfo = "所有级次";
		}
    
		head.put("acctLevelInfo", acctLevelInfo);

		List<Map> grid = (List<Map>) ds.get("grid");
		if (grid != null && grid.size() > 0) {
			for (Map g : grid) {
				if (g.get("cVouTypeName") == null || g.get("iVouMin") == null
						|| g.get("iVouMax") == null) {
					continue;
				}
				// Each grid row that has a type name and both bounds adds the first character of
				// its type name, then min-max and a space, e.g. "记", 1, 20 gives "记1-20 ". Rows
				// missing any of these are skipped, and if nothing was added the range is "所有".
				vouRange = vouRange + g.get("cVouTypeName").toString().substring(0, 1)
						+ g.get("iVouMin").toString() + "-"
						+ g.get("iVouMax") + " ";				
			}
		}
		if ("".equals(vouRange)) {
	    	vouRange="所有";
	    } 
		head.put("vouRange", vouRange);

		PutLogoPlugin.putLogo(head);
		rtn.put("HEAD", head);

		// 查询数据
		ds.send("noShow2", "0");
		ds.send("include", "1");
		QueryAcctSumPlugin b = new QueryAcctSumPlugin();
		b.doSubmitAction(f, ds);
		List<Map<String, Object>> detail = (List<Map<String, Object>>) ds
				.getList("queryResult");

		String fieldName1 = "iDebitInitAMT:iCreditInitAMT:iDebitEndAMT:iCreditEndAMT"; // 源目录
		String fieldName2 = "iDebitInit:iCreditInit:iDebitBal:iCreditBal"; // 目标目录
		for (Map<String, Object> mm : detail) {
			// Copies the amounts from the AMT fields named in fieldName1 into the fields named in
			// fieldName2, which are listed in the same order.
			MapUtil.copy(mm, fieldName1, mm, fieldName2);

			// 由于打印模板问题，手动拼接科目编码和名称
			String code = null;
			if (mm != null && mm.get("cAcctCode") != null)
				code = mm.get("cAcctCode").toString();
			if (code == null) {
				if (mm == null)
					mm = new HashMap<String, Object>();
				code = " ";
			}
			String name = null;
			if (mm != null && mm.get("cAcctName") != null)
				name = mm.get("cAcctName").toString();
			if (name == null)
				name = " ";

			// A missing code or name becomes a single space, e.g. "1001" with no name gives "1001
			// ".
			mm.put("cAccount", code + name);
		}

		rtn.put("DETAIL", detail);
		return rtn;
	}  

}
