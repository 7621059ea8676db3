/*
 * Saves the month-end transfer settings posted from the form. plmonthSave validates the store,
 * profit and cost accounts and throws a CodeException at the first failure, before any write. It
 * then rebuilds the header and line of transfer voucher "40", storing the form choices as a
 * comma-joined definition on the line. Finally it moves special flags 2, 3 and 4 onto the chosen
 * accounts.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

public class PlmonthSavePlugin extends SqlPlugin implements SubmitListener{
	/**
	 * Set through setValue; when false, no success message is sent whatever the bus says.
	 */
	private boolean isShowMsg = true;

	public void setValue(String key, String value) {
		if ("isShowMsg".equalsIgnoreCase(key)) {
			isShowMsg = Boolean.parseBoolean(value);
		}
	}
	 
	/**
	 * Each posted field passes through IsNull, so plmonthSave gets an empty string or trimmed
	 * text, never null.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		
		//处理存货期间的数据
		
		plmonthSave(DbSvr.getDbService(null),
					IsNull(bus.getString("vouchtype")),
					IsNull(bus.getString("storeacct")),
					IsNull(bus.getString("profitacct")),
					IsNull(bus.getString("costacct")),
					IsNull(bus.getString("check_plss")),
					IsNull(bus.getString("radio1")),
					IsNull(bus.getString("radio2")),
					IsNull(bus.getString("check_plst")),
					IsNull(bus.getString("check_plmonth")));
		
		
		if (isShowMsg) {
			// The bus flag defaults to false, so the message appears only when both the caller and
			// this plugin allow it.
			boolean msg = bus.getBoolean("isShowMsg", false);
			if (msg) {
				form.sendMessage("保存成功！");
			}
		}      
        
	}
	
	
	/**
	 * 存货期末结转设置保存
	 */
	public void plmonthSave(DbSvr dbService,
							String vouchType,
							String storeAcct,
							String profitAcct,
							String costAcct,
							String checkPlss,
							String radio1,
							String radio2,
							String checkPlst,
							String checkPlmonth) {

		// The profit account's balance text must be exactly "-1". Anything else, including an
		// empty result, stops the save and names that account.
		String acctBalanceIsDC = IsNull(AcctUtil.getBalance(dbService, profitAcct));
		if (!acctBalanceIsDC.equals("-1")) {
			throw new CodeException("finance_gl_autotrans_plmonth.acctBalance", new String[] {profitAcct});
		}

		String cFlag = null;
		
		// 去重账户
		if (storeAcct.equals(profitAcct)){
			throw new CodeException("finance_gl_autotrans_plmonth.checkStoreAndProfit", new String[] {});
		}
		if (storeAcct.equals(costAcct)){
			throw new CodeException("finance_gl_autotrans_plmonth.checkStoreAndCost", new String[] {});
		}
		if (profitAcct.equals(costAcct)){
			throw new CodeException("finance_gl_autotrans_plmonth.checkProfitAndCost", new String[] {});
		}





		String structure1,structure2,structure3;

		structure1 = AcctUtil.getAcctStructure(dbService,storeAcct);
		structure2 = AcctUtil.getAcctStructure(dbService,profitAcct);
		structure3 = AcctUtil.getAcctStructure(dbService,costAcct);

		if (structure1.equals(structure2) && structure1.equals(structure3) && structure2.equals(structure3)){
		}else{
			throw new CodeException("finance_gl_autotrans_plmonth.acctCheckStructure", new String[] {storeAcct,profitAcct,costAcct});
		}

		//检查科目的单位设置
		String freeCode1=null,freeCode2=null,freeCode3=null;

		freeCode1 = AcctUtil.getAcctLeafUnit(dbService, storeAcct);
		freeCode2 = AcctUtil.getAcctLeafUnit(dbService, profitAcct);

		if (!freeCode1.equals("")){
			throw new CodeException("finance_gl_autotrans_plmonth.checkStoreUnit", new String[] {freeCode1});
		}
		if (!freeCode2.equals("")){
			throw new CodeException("finance_gl_autotrans_plmonth.checkProfitUnit", new String[] {freeCode2});
		}

		//判断是否设置科目的往来信息
		String bContact1=null,bContact2=null,bContact3=null;

		bContact1 = AcctUtil.getAcctLeafContact(dbService, storeAcct);
		bContact2 = AcctUtil.getAcctLeafContact(dbService, profitAcct);
		bContact3 = AcctUtil.getAcctLeafContact(dbService, costAcct);

		// Contact, then currency, are checked in store, profit, cost order, so the first offending
		// account in that order is reported.
		if (!bContact1.equals("")){
			throw new CodeException("finance_gl_autotrans_plmonth.checkStoreContact", new String[] {bContact1});
		}
		if (!bContact2.equals("")){
			throw new CodeException("finance_gl_autotrans_plmonth.checkProfitContact", new String[] {bContact2});
		}
		if (!bContact3.equals("")){
			throw new CodeException("finance_gl_autotrans_plmonth.checkCostContact", new String[] {bContact3});
		}
		
		//判断是否设置科目的币种
		String bCur1=null,bCur2=null,bCur3=null;

		bCur1 = AcctUtil.getAcctLeafCur(dbService, storeAcct);
		bCur2 = AcctUtil.getAcctLeafCur(dbService, profitAcct);
		bCur3 = AcctUtil.getAcctLeafCur(dbService, costAcct);

		if (!bCur1.equals("")){
			throw new CodeException("finance_gl_autotrans_plmonth.checkStoreCur", new String[] {bCur1});
		}
		if (!bCur2.equals("")){
			throw new CodeException("finance_gl_autotrans_plmonth.checkProfitCur", new String[] {bCur2});
		}
		if (!bCur3.equals("")){
			throw new CodeException("finance_gl_autotrans_plmonth.checkCostCur", new String[] {bCur3});
		}
		
		//三个科目的辅助核算项必须一致
		String cFree1=null,cFree2=null,cFree3=null;

		cFree1 = AcctUtil.getAcctLeafFuzhu(dbService, storeAcct);
		cFree2 = AcctUtil.getAcctLeafFuzhu(dbService, profitAcct);
		cFree3 = AcctUtil.getAcctLeafFuzhu(dbService, costAcct);

		// The three auxiliary-item strings must match as text; all three account codes go into the
		// message.
		if (cFree1.equals(cFree2) && cFree1.equals(cFree3) && cFree2.equals(cFree3)) {
		}else{
			throw new CodeException("finance_gl_autotrans_plmonth.acctCheckFuzhu", new String[] {storeAcct,profitAcct,costAcct});
		}




		String vouchCode                          = "";
		String dDate                              = "";
		String vouchLineDefine                    = "";
		String transferVoucherId = "40";
		String vouchName                          = Constants.STR_TRANDFER_VOUCHER_MONTH;
		String vouchRange                         = "1-12";
		String vouchSysCode   = "4000"  ;
		vouchCode						= Constants.STR_TRANDFER_VOUCHER_MONTH;

		// This delete runs only after every check has passed, so a rejected save leaves the stored
		// settings unchanged.
		dbService.update(DbSvr.getPureSQL("finance_gl_autotrans_plmonth.deleteTransferVoucher"),
				new Object[]{ transferVoucherId});

		String voucherKey =  SimpleKey.getInstance().genKey();

		//插入TransferVoucher 表
		AcctUtil.insertTranferVoucher(dbService,
				voucherKey,
				transferVoucherId,
				vouchName ,
				vouchRange,
				vouchSysCode,
				vouchType);

		// Old lines for id "40" are removed before the new line is inserted against the fresh
		// header key.
		dbService.update(DbSvr.getPureSQL("finance_gl_autotrans_plmonth.deleteTransferVoucherLine"),
				new Object[]{transferVoucherId});

		vouchLineDefine = "";
		String lineId =SimpleKey.getInstance().genKey();
		// cDefine joins fields with commas, and a radio is written only when non-empty. checkPlst
		// follows checkPlmonth after a comma when non-empty. For example, "true","sale","","true",""
		// gives "true,sale,true", and the forms read the first true/false after the radios as the
		// month flag.
		StringBuffer cDefine = new StringBuffer();
		// Suppose checkPlss is "false", radio1 is "", radio2 is "store", checkPlmonth is "false"
		// and checkPlst is "true". The buffer then becomes "false,store,false,true".
		cDefine.append(checkPlss).append(",");
		if(!radio1.equals("")){
			cDefine.append(radio1).append(",");
		}
		if(!radio2.equals("")){
			cDefine.append(radio2).append(",");
		}
		cDefine.append(checkPlmonth);
		if(!checkPlst.equals("")){
			cDefine.append(",").append(checkPlst);
		}

		//插入TransferVoucherLine 表：pky, transferVoucherId(关联TransferVoucher表的pky)
		AcctUtil.insertTranferVoucherLine(
				dbService,
				lineId,
				voucherKey,          //TransferVoucher中的pky
				vouchSysCode,
				transferVoucherId,
				vouchType,
				vouchName,
				vouchLineDefine,
				vouchCode,
				cDefine.toString() );

		String gl_Store,gl_Profit,gl_Cost;
		gl_Store = "2";
		gl_Profit = "3";
		gl_Cost ="4";
		
		// Flags 2, 3 and 4 are first cleared from every account holding them, then set on the
		// chosen accounts. This way a previously flagged account does not keep its flag.
		StringBuffer sb = new StringBuffer();
		sb.append("update gl_account set iSpecFlag=null where iSpecFlag in ('").append(gl_Store).append("','").append(gl_Profit).append("','").append(gl_Cost).append("')");
		dbService.update(sb.toString(), new Object[]{});

		AcctUtil.updateAcct(dbService,gl_Store,storeAcct);
		AcctUtil.updateAcct(dbService,gl_Profit,profitAcct);
		AcctUtil.updateAcct(dbService,gl_Cost,costAcct);

	}
	
	/**
	 * Null, or text that trims to "null" in any letter case, becomes ""; other values are returned
	 * trimmed.
	 */
	public static String IsNull(Object que){
		if(que==null){
			return "";
		}else{
			if(que.toString().trim().equalsIgnoreCase("null")){
				return "";
			}
			return que.toString().trim();
		}
	}
}
