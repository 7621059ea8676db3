/*
 * Prepares print data for an auxiliary-item detail ledger: a HEAD map of labels such as title,
 * account, item, company, user and period, and a DETAIL list of rows. The rows come from running
 * ReveOutDetailFilterPlugin on the same form and bus after the account's full code is sent as both
 * minNum and maxNum, and they are read back from the bus key queryResult. When the rows hold no
 * nonzero amount and the period options ask for it, an empty map is returned instead.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.reveout.ReveOutDetailFilterPlugin;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.print.plugin.AbstractAssistMxzPrintPlugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**辅助项明细账打印插件
 */
public class PrintAssistMxzPlugin extends AbstractAssistMxzPrintPlugin {
	@Override
	public HashMap<String, Object> orgData(AbstractForm form, DataMsgBus bus) {
		HashMap<String,Object> datas=new HashMap<String, Object>();
		Map map = new HashMap();
		bus.send("Print_User", SecurityService.getName());
		String cCode=bus.getString("Account");
		Map cacc=getDbService().getOneRecorder("select cFullCode,cName from gl_account where cCode=?",cCode);
		String cName=cacc.get("cName").toString();
		String cFullCode=cacc.get("cFullCode").toString();
		List<Map> list=bus.getList("hsxm");
	
		//标题
		String title="";
		// The title joins, with no separator, the cHsxmlx of each hsxm entry whose assisttype is
		// not "0", and 明细账 is then appended.
		for(Map i :list)
		{
			if("0".equals((String)i.get("assisttype")))
			{
				continue;
			}
			title+=i.get("cHsxmlx").toString();
		}
		map.put("title",title+"明细账");
		//会计科目
		map.put("account","科目：["+cCode+"]"+cName);
		//核算项目No  核算项目名称
		map.put("item",title+"：["+bus.getString("Print_AcctCode")+"]"+bus.getString("Print_AcctName"));
		//核算 项目name
		map.put("subjectLabel",title);
		//公司名称
		map.put("company", bus.getString("Print_Company"));
		//制单人
		map.put("user", bus.getString("Print_User"));
		//制表日期
		map.put("printdate", bus.getString("Print_Date"));
		map.put("cMemo", "20070202");
		
		//连年结转标识设置
		if("1".equals(bus.getString("NestedFlag")))
			map.put("year", bus.getString("sYear"));
		else
			map.put("year", bus.getString("sYear")+" 年");
		
		//添加公司标识，用于报表展示
		PutLogoPlugin.putLogo(map);
		
		//起始时间
		String startyear=bus.getString("sYear");//年 
		String startmonth=bus.getString("sMonth");//月
		//截止月份
		String endyear=bus.getString("eYear");
		String endmonth=bus.getString("eMonth");
		map.put("period",startyear+"."+startmonth+"-"+endyear+"."+endmonth);
		//添加币种、计量单位表头信息
		Util.addBzUomToPrintHeader(map,cCode);
		datas.put("HEAD", map);
		
		//传递科目起止编号给查询插件
		bus.send("minNum", cFullCode);
		bus.send("maxNum", cFullCode);
		
		//核算项对象查询
		new ReveOutDetailFilterPlugin().doSubmitAction(form, bus);

		 List<Map> rule = (List<Map>) bus.getList("queryResult");
		 
			/** 是否存在不为0的发生额 * */
			boolean hasNonZeroAmt = false;
			/** 发生额列 * */
			String debitCol = "iDebitAMT:iDebitAMT_F:iDebitQTY:iDebitAMTUP:iCreditAMT:iCreditAMT_F:iCreditQTY";
			/** 结存列 * */
			String destCol = "month:day:iEndAMT:iEndAMT_F:iEndQTY:iEndUP:iEndDir";
			/** 余额列 **/
			String sourceCol = "imonth:idate:ye:ye_F:yeQTY:yeUP:yefx";

			//数据遍历，一条凭证明细里有一个数字所有数据输出，否则全部置空
			for (Map temp : rule) {
				

				// Only rows with a voucher GUID are checked, so rows without one never set
				// hasNonZeroAmt; any nonzero value among the seven amount columns sets it.
				if (StringUtil.isNotBlank((String)temp.get("cVouGUID"))) {
					// 判断发生额不为0
					String[] cols = debitCol.split(":");
					for (String col : cols) {
						if (MathUtil.getMapValue(temp, col)
								.compareTo(BigDecimal.ZERO) != 0) {
							hasNonZeroAmt = true;
						}
					}
				}
				// 结存列与余额列之间复制数据
				MapUtil.copy(temp, destCol, temp, sourceCol);

			}
		//判断是否是否显示无发生期间
		String noIni=bus.getString("noIni");
		
		//判断有无期初余额行
		String hasIni=bus.getString("hasIni");
		
		//判断结存有数据的是否只有年初的
		boolean onlyIni=rule.size()==0||rule.get(0).get("iEndAMT")==null||StringUtil.isBlank(rule.get(0).get("iEndAMT").toString())?true:false;
		
		// && binds before ||, so data is dropped when no row has an amount and either noIni is
		// "false", or the first row lacks iEndAMT and hasIni is "false".
		if(!hasNonZeroAmt&&("false".equals(noIni)||onlyIni&&"false".equals(hasIni)))
		{
			return new HashMap<String, Object>();
		}
		 datas.put("DETAIL",rule);
		return datas;
	}
}
