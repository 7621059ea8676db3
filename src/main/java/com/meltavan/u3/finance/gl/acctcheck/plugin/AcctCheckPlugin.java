/*
 * Writes off one open item from dhxGrid against counter items from hxGrid, in one of two modes
 * chosen by the configured flag. With flag "0" it compares the configured fields and business
 * numbers of the two sides and returns a confirmation question when they differ. With flag "1" it
 * splits the amount across the counter rows, queues paired GL_AcctCheck inserts, updates the
 * source rows under a timestamp check and sends grid-edit script commands. The statements set
 * through setValue must be configured before a "1" submit, and the grid rows must carry the
 * cTimeStamp values they were loaded with.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcctCheckPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * Selects the submit mode: "0" runs the pre-check comparison and "1" posts the write-off.
	 */
	private String flag;
	private SqlInfo siVL, siACI, siGetSeq;


	/**
	 * Maps configuration keys to the mode flag and to SQL statements looked up by id; any other
	 * key is ignored.
	 */
	public void setValue(String key, String value) {
		if ("flag".equals(key)) {
			this.flag = value;
		} else if ("updtVL".equals(key)) {
			siVL = createSqlWithId(value);
		} else if ("updtACI".equals(key)) {
			siACI = createSqlWithId(value);
		} else if ("getSeq".equals(key)) {
			siGetSeq = createSqlWithId(value);
		}

	}

	/**
	 * The form return value stays null when nothing needs confirming. Otherwise it is the question
	 * text or the result of doAcctCheck.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus dataBus) {
		String retVal = null;
		if (flag != null && flag.equals("0")) {
			boolean infoSame = true,seqSame = true;
			if (dataBus.getValue("mDhx") != null&& dataBus.getValue("hxGrid") != null) {
				String diffMsg = "",diffName = "",diffIdx="";
				List<Map> hxData = (List<Map>)dataBus.getValue("hxGrid");
				Map dhxData = (Map)dataBus.getValue("mDhx");
				String fieldList = (String)dataBus.getValue("cFieldList");
				String nameList = (String)dataBus.getValue("cFieldNList");
				// Field names arrive as GUID columns, but the comparison uses the matching Name
				// columns, so cDeptGUID is compared as cDeptName; names must list the labels in
				// the same order.
				String[] fields = fieldList.replaceAll("GUID", "Name").split(",");
				String[] names = nameList.split(",");
				String tranNo = dhxData.get("cTranNo")!= null?dhxData.get("cTranNo").toString():"";
				// This is the main item's amount as an absolute value at currency scale. It is
				// used only to decide how many counter rows take part in the comparison.
				BigDecimal totalCheckF =  new BigDecimal( dhxData.get("iCheckAMT_F").toString()).abs().setScale(OutputFormatPlugin.getScale("curr"), BigDecimal.ROUND_HALF_UP);
				for(Map item : hxData){
                    BigDecimal itemCheckF = new BigDecimal(item.get("iCheckAMT_F").toString()).abs().setScale(OutputFormatPlugin.getScale("curr"), BigDecimal.ROUND_HALF_UP);
					for (int i=0;i<fields.length;i++) {
					    // diffIdx holds the indexes already reported, such as "0,2,", so a
					    // differing field is named once even if several rows differ.
					    if (diffIdx.indexOf(i+",")<0){
					    	String dhxVal = dhxData.get(fields[i])== null?"":(String)dhxData.get(fields[i]);
					    	String hxVal = item.get(fields[i])== null?"":(String)item.get(fields[i]);
					    	if (!dhxVal.equals(hxVal)){
					    		diffIdx = diffIdx + i + ",";
					    		infoSame = false;
					    		diffName = diffName + names[i] + "不同，";
					    	}
					    }
					}
					String tranNo2 = item.get("cTranNo")!= null?item.get("cTranNo").toString():"";
					if (!tranNo.equals(tranNo2)){
						seqSame = false;
					}
					// Stops once the counter rows cover the main amount. With 100 to check and
					// rows of 60, 50 and 30, the remainder goes to 40 and then -10, so the third
					// row is not compared.
					totalCheckF = totalCheckF.subtract(itemCheckF);
					if ( OutputFormatPlugin.compare(totalCheckF, 0, "curr")<=0) {
						break;
					}
				}
				
				if (!seqSame){
					diffMsg = "往来业务号不同，";
				}
				// The question lists each differing field label, followed by the business-number
				// note when that differs.
				if ((!seqSame) || (!infoSame )) {
					retVal = "核销双方" + diffName  + diffMsg + "是否继续进行核销？";
				}
			}
		}else if(flag.equals("1")){
			retVal = doAcctCheck(form,dataBus);
		}
		form.setReturn(retVal);
	}
	
	/**
	 * Spreads the main item's remaining amount over the counter rows in grid order and records
	 * each allocation. Returns "1" when the main item is fully written off, and null otherwise.
	 */
	private String doAcctCheck(AbstractForm form, DataMsgBus dataBus) {
		System.out.println("------------------doAcctCheck");
		String retVal = null;
		if (dataBus.getValue("mDhx") == null|| dataBus.getValue("hxGrid") == null) {
			return retVal;
		}
		Map dhxData = (Map)dataBus.getValue("mDhx");
		List<Map> hxData = (List<Map>)dataBus.getValue("hxGrid");
		JsCommand cmd = new JsCommand();
		// dCheckDate, cOperator and iPrecision must be on the bus; iPrecision is the key passed to
		// OutputFormatPlugin.getScale for foreign-currency amounts.
		String dCheckDate = dataBus.getValue("dCheckDate").toString();
		String cOperator = dataBus.getValue("cOperator").toString();
		String precision = dataBus.getString("iPrecision");
  
		BigDecimal dhxAmtF = new BigDecimal(dhxData.get("iAMT_F").toString());
		BigDecimal dhxCheckAmtF = new BigDecimal(dhxData.get("iCheckAMT_F").toString()).abs();
		BigDecimal dhxCheckAmt = new BigDecimal(dhxData.get("iCheckAMT").toString()).abs();
		BigDecimal amtHxDiff = new BigDecimal(0);
		BigDecimal amtDhxDiff = new BigDecimal(0);
		BigDecimal amtHxDiffPos = new BigDecimal(0);
		BigDecimal amtHxDiffNeg = new BigDecimal(0);
		BigDecimal hxRate = new BigDecimal(0);
		BigDecimal hxAmtF = new BigDecimal(0);
		BigDecimal hxCheckAmtF = new BigDecimal(0);
		BigDecimal hxAmt = new BigDecimal(0);
		BigDecimal orgCheckAmtF = new BigDecimal("1");
		BigDecimal orgCheckAmt = new BigDecimal(0);
		BigDecimal orgHxCheckAmtF = new BigDecimal(0);
		BigDecimal orgHxCheckAmt = new BigDecimal(0);
		BigDecimal diffCheckAmtF = new BigDecimal(0);
		BigDecimal diffCheckAmt = new BigDecimal(0);
		DbSvr db = getDbService();

		dataBus.log("核销[" + dhxData.get("cVouName") + "]");
		System.out.println(siGetSeq.getEso(dataBus).getSql());
		// One sequence number is drawn per submit and shared by every record written in it, which
		// ties both sides of all allocations together.
		Number checkNo = db.exeEsoForNumber(siGetSeq.getEso(dataBus));
		// amtDhxDiff and amtDhxAmtDiff track the main item's remaining foreign and local amounts
		// as absolute values, and they shrink with each counter row.
		amtDhxDiff = dhxCheckAmtF.setScale(OutputFormatPlugin.getScale(precision), BigDecimal.ROUND_HALF_UP);
		amtHxDiff = amtDhxDiff;
		BigDecimal amtDhxAmtDiff = dhxCheckAmt.setScale(OutputFormatPlugin.getScale("curr"), BigDecimal.ROUND_HALF_UP);
		boolean dhxEnd = false;
		for (Map hxItem : hxData) {
			if (dhxEnd) {
				break;
			}
			List sqlList = new ArrayList();
			hxRate = new BigDecimal(hxItem.get("iCurRate").toString());
			hxAmtF = new BigDecimal(hxItem.get("iAMT_F").toString());
			hxCheckAmtF = new BigDecimal(hxItem.get("iCheckAMT_F").toString()).abs();
			hxAmt = new BigDecimal(hxItem.get("iCheckAMT").toString()).abs();
			
			orgHxCheckAmtF = hxCheckAmtF.setScale(OutputFormatPlugin.getScale(precision), BigDecimal.ROUND_HALF_UP);
			orgHxCheckAmt = hxAmt.setScale(OutputFormatPlugin.getScale("curr"), BigDecimal.ROUND_HALF_UP);
			// Each row takes the smaller of what the main item still needs and what the row holds.
			// The local amount is also capped by the foreign amount converted at the row's rate.
			// Example: remaining 100/700 and a row of 60/420 at rate 7 with "*" give foreign 60
			// and local min(700, 420, 420) = 420, leaving 40/280 on the main item and zero on the
			// row.
			orgCheckAmtF = amtDhxDiff.min(orgHxCheckAmtF);
			orgCheckAmt = amtDhxAmtDiff.min(orgHxCheckAmt);
			if (cOperator.equals("*")) {
				orgCheckAmt = orgCheckAmt.min(orgCheckAmtF.multiply(hxRate));
			} else {
				// divide with only a rounding mode keeps the scale of orgCheckAmtF, so the
				// converted value carries the foreign precision until it is rescaled below.
				orgCheckAmt = orgCheckAmt.min(orgCheckAmtF.divide(hxRate, BigDecimal.ROUND_HALF_UP));
			}
			orgCheckAmtF = orgCheckAmtF.setScale(OutputFormatPlugin.getScale(precision), BigDecimal.ROUND_HALF_UP);
			orgCheckAmt = orgCheckAmt.setScale(OutputFormatPlugin.getScale("curr"), BigDecimal.ROUND_HALF_UP);

			amtHxDiff = amtDhxDiff.subtract(orgCheckAmtF);
			diffCheckAmtF = orgHxCheckAmtF.subtract(orgCheckAmtF);
			amtDhxAmtDiff = amtDhxAmtDiff.subtract(orgCheckAmt);
			diffCheckAmt = orgHxCheckAmt.subtract(orgCheckAmt);
			
			// When nothing remains on the main item, the current row is still posted and the flag
			// stops the loop before the next row.
			if ( OutputFormatPlugin.compare(amtHxDiff, 0, precision)==0) {
				dhxEnd = true;
			}
			amtDhxDiff = amtHxDiff;

			// 写核销记录
			Crud vclCrud = new Crud("GL_AcctCheck");
			// Seventeen fixed columns, matched position by position by baseParams below, followed
			// by the extra analysis fields from cFieldList.
			String fieldList = "cGUID;iCheckNo;cVouGUID;cEntryGUID;cAcctGUID;cCurGUID;iCurRate;cTranNo;dCheckDate;cCheckerGUID;iCheckAMT_F;iCheckAMT;iInitBalance;iStatus;iCheckAMTDir;cDefine1;cTimeStamp;";
			fieldList = fieldList + ((String)dataBus.getValue("cFieldList")).replaceAll(",", ";");
			String cUpdtFld = "";
			String[] cFields = ((String)dataBus.getValue("cFieldList")).split(",");
			Map<String,Object> m = new HashMap<String,Object>();
			
			DataMsgBus newBus = new DataMsgBus();
			// Runs twice: i = 1 writes the main item's side and i = -1 the counter row's side, and
			// i is stored as iCheckAMTDir.
			for (int i=1;i>-2;i=i-2){
				Map curItem;
				if (i>0) {
					curItem = dhxData;
				}else{
					curItem = hxItem;
				}
				String UUID = SimpleKey.getInstance().genKey();
				Object[] params = new Object[fieldList.split(";").length]; 
				// Amounts are stored with the sign of the item's original amount. They are made
				// positive again at the end of each pass, so the other side starts from absolute
				// values.
				if (new BigDecimal(curItem.get("iAMT_F").toString()).compareTo(BigDecimal.ZERO)<0){
					orgCheckAmtF = orgCheckAmtF.negate();
					orgCheckAmt = orgCheckAmt.negate();
				}
				System.out.println(System.nanoTime());
				Object[] baseParams = { UUID, checkNo, curItem.get("cVouGUID"),
						curItem.get("cEntryGUID"), curItem.get("cAcctGUID"),
						curItem.get("cCurGUID"), hxRate, curItem.get("cTranNo"),
						dCheckDate, SecurityService.getId(), orgCheckAmtF, orgCheckAmt,
						curItem.get("iInitBalance"), 1, i,"10",System.nanoTime() };
				int j=0;
				for (;j<baseParams.length;j++) {
					params[j]=baseParams[j];
				}
				// The remaining positions take the item's extra field values in cFieldList order.
				for (;j<params.length;j++) {
					params[j]=curItem.get(cFields[j-baseParams.length]);
				}
				
				vclCrud.define(fieldList, params);
				int paraLen = fieldList.length();
				paraLen = params.length;
				System.out.println("---------记录核销数据:" + vclCrud.getInsertEso());
				// The insert is only queued here. It runs together with the other side's insert
				// after both source rows have been updated.
				sqlList.add(vclCrud.getInsertEso());
				/**
				 * 回写凭证行表或往来核销初始表的核销金额和时间戳
				 */
				long ll = System.nanoTime();
				String cTimeStampNew = Long.toString(ll);
				int resUpdt = 0;
				newBus.send("iCheckAMT", orgCheckAmt);
				newBus.send("iCheckAMT_F", orgCheckAmtF);
				newBus.send("cEntryGUID", curItem.get("cEntryGUID"));
				newBus.send("cTimeStamp", curItem.get("cTimeStamp"));
				newBus.send("cTimeStampNew", cTimeStampNew);

				// iInitBalance "0" routes the update through updtVL and any other value through
				// updtACI; both get the loaded cTimeStamp and the new one.
				if (curItem.get("iInitBalance").toString().equals("0")) {
					System.out.println("---------回写凭证行表:" + siVL.getEso(newBus));
					resUpdt=db.execute(siVL.getEso(newBus));
				} else {
					System.out.println("---------回写往来核销初始表:" + siACI.getEso(newBus));
					resUpdt=db.execute(siACI.getEso(newBus));
				}
				// When no row is updated, the submit is aborted with the dataNotSync code. The
				// inserts queued in sqlList have not run at that point.
				if (resUpdt==0){
					throw new CodeException("acctCheck.check.dataNotSync", new String[] {});
				}
				// The new timestamp is kept both in the in-memory row and in the client grid. A
				// later allocation against the same row, in this submit or the next one, then
				// sends the current value.
				if (i>0) {
					dhxData.put("cTimeStamp", cTimeStampNew);
					cmd.addCommandSentence("PT.wid('dhxGrid').editRow('"
										+ dhxData.get("_id")
										+ "','cTimeStamp','"
										+ cTimeStampNew
										+ "')");
				}else{
					hxItem.put("cTimeStamp", cTimeStampNew);
					cmd.addCommandSentence("PT.wid('hxGrid').editRow('"
							+ hxItem.get("_id")
							+ "','cTimeStamp','"
							+ cTimeStampNew
							+ "')");
				}
				//翻转，保存对方的核销金额
				orgCheckAmtF = orgCheckAmtF.abs();
				orgCheckAmt = orgCheckAmt.abs();
			} //分单记录结束
			db.executeAllEso(sqlList);
			
			// A fully consumed counter row is removed from its grid. Otherwise its remaining and
			// checked amounts are rewritten with the sign of its original amount.
			if (OutputFormatPlugin.compare(diffCheckAmtF, 0, precision)==0){
				cmd.addCommandSentence("PT.wid('hxGrid').deleteRow('"+ hxItem.get("_id") + "')");
			}else{
				//明细行对方的核销金额
				BigDecimal sign = new BigDecimal(hxAmtF.signum());
				Map<String,String> m1 = new HashMap<String,String>(); 
				m1.put("iCheckAMT_F", diffCheckAmtF.multiply(sign).toString());
				m1.put("iCheckAMT", diffCheckAmt.multiply(sign).toString());
				m1.put("d_iCheckAMT_F", OutputFormatPlugin.doFormat(diffCheckAmtF, precision));
				// iCheckAMT_F_H is the original amount made positive, minus what remains: an
				// original of -60 with 20 left gives 40.
				m1.put("iCheckAMT_F_H", hxAmtF.multiply(sign).subtract(diffCheckAmtF).toString());
				m1.put("d_iCheckAMT_F_H", OutputFormatPlugin.doFormat(hxAmtF.multiply(sign).subtract(diffCheckAmtF), precision));
				for (Object o : m1.keySet()) {
					cmd.addCommandSentence("PT.wid('hxGrid').editRow('"
							+ hxItem.get("_id") + "','" + o + "','"
							+ m1.get(o) + "')");
				}
			}
		}// 分行结束
		// amtHxDiff holds the main item's remainder after the last processed row. Zero removes the
		// main row and reports success with "1".
		if ( OutputFormatPlugin.compare(amtHxDiff, 0, precision)==0) {
			cmd.addCommandSentence("PT.wid('dhxGrid').deleteRow('"+ dhxData.get("_id") + "')");
			retVal = "1";
		}else{
			//明细行自己的核销金额
			BigDecimal sign = new BigDecimal(dhxAmtF.signum());
			Map<String,String> m1 = new HashMap<String,String>(); 
			// A partly written-off main row stays in the grid, with iCheckFlag reset to "0" and
			// its new remaining and checked amounts.
			m1.put("iCheckFlag","0");
			m1.put("iCheckAMT_F", amtDhxDiff.multiply(sign).toString());
			m1.put("iCheckAMT", amtDhxAmtDiff.multiply(sign).toString());
			m1.put("d_iCheckAMT_F", OutputFormatPlugin.doFormat(amtDhxDiff, precision));
			m1.put("iCheckAMT_F_H", dhxAmtF.multiply(sign).subtract(amtDhxDiff).toString());
			m1.put("d_iCheckAMT_F_H", OutputFormatPlugin.doFormat(dhxAmtF.multiply(sign).subtract(amtDhxDiff), precision));
			for (Object o : m1.keySet()) {
					cmd.addCommandSentence("PT.wid('dhxGrid').editRow('" + dhxData.get("_id") + "','" + o + "','" + m1.get(o) + "')");
			}
		}
		// All grid edits collected above are sent in one command, after every database step has
		// run without an exception.
		form.sendCommand(cmd);	
		return retVal;
	}
}
