package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class PzService implements U3GeneralLedge {

	private PzManager PzManager;
	/**
	 * "A3", compared in any case, selects the A3 relation lookups in checkVoucher.
	 */
	private String product_num;
	/**
	 * Any value other than "ET", in any case, adds the modified-or-deleted check for bills.
	 */
	private String module_type;
	
	/**
	 * 生成凭证时，校验凭证各项。
	 * 
	 * @param mainMap
	 * @return 校验不通过时的提示信息，通过时为 null
	 */
	private String checkVoucher(Map mainMap) {
		// mainMap is both input and output. Besides returning null on success or the first failing
		// message, this method writes iYear, iMonth, dTranDate, iForeignCur and, for save or
		// tempSave, a time-stamped dVouDate. On each line it fills or clears currency, unit,
		// auxiliary and display fields. The code tells apart "save", "tempSave" and the default
		// "check"; tempSave skips most required-field checks.
		String method = "check";
		if (mainMap.get("saveWhat") != null)
			method = mainMap.get("saveWhat").toString();
		int tranType = Integer.parseInt(mainMap.get("iTranType").toString());
		String systemtype = mainMap.get("cSysType").toString();
		
		String IsSettleTypeNotNull = getCS("GL_IsSettleTypeNotNull");
		String IsCheckCodeNotNull = getCS("GL_IsCheckCodeNotNull");
		String IsCashFItemNotNull = getCS("GL_IsCashFItemNotNull");
		String IsCashFAtItemNotNull = getCS("GL_IsCashFAtItemNotNull");
		String VCVoucherControl = getCS("GL_VCVoucherControl");
		//本位币
		String bwbguid = PzManager.getOneBwb().get("cGUID").toString();
		
		String cGUID = "";
		if (mainMap.get("cGUID") != null)
			cGUID = mainMap.get("cGUID").toString();
		
		//非总账生成，并且有对应业务数据，不能生成
		if(method.equals("save") || method.equals("tempSave")){
			if(mainMap.get("billList")!=null){
				List billList = (List)mainMap.get("billList");
				if(billList!=null && billList.size()>0){
					List tempList = null;
					// For product A3 the non-sales relations are checked first, and sales
					// relations only when none are found.
					if("A3".equalsIgnoreCase(product_num)){
						tempList = PzManager.inRelationMainExceptSaleA3(billList); //除销售外
						if(tempList == null || tempList.size() == 0)
							tempList = PzManager.inRelationMainSaleA3(billList);  //销售
					}
					else{
						tempList = PzManager.inRelationMain(billList);;
					}
					
					if(tempList!=null && tempList.size()>0){
						return "业务凭证已经生成，不能再次生成";
					}else if(("".equals(module_type) || module_type == null) 
						|| ( !"".equals(module_type)  && module_type != null && !"ET".equalsIgnoreCase(module_type))){
						//被修改或删除
						int isAllModifyOrDelete = PzManager.isYwModifyOrDelete(billList);
						// The condition above is true for any module_type other than "ET" in any
						// case, including null or empty. The check passes only when the returned
						// count equals the number of bills.
						if(isAllModifyOrDelete != billList.size()){
							//存在，被修改或删除的
							return "业务数据被删除或修改，请重新生成";
						}
					}
				}
			}
		}
		
		// 第1步：检查日期，以便于得到期间
		String strYear = "";
		String strMonth = "";
		String voudate = "";
		if (mainMap.get("dVouDate") == null || mainMap.get("dVouDate").toString().length() == 0){
			return "凭证日期为空";
		}
		voudate = mainMap.get("dVouDate").toString();
		// A value with a time part, such as "yyyy-MM-dd HH:mm:ss", keeps only the text before the
		// first space.
		int dateLen = voudate.split(" ").length;
		if(dateLen>1)
			voudate = voudate.split(" ")[0];
		
		if (Util.isDate(voudate, "yyyy-MM-dd") == false){
			return "凭证日期格式不正确";
		}
		String cBgnDate = "";
		String cEndDate = "";
		// getPeriod only shows whether the ledger is started. Its result is then replaced by the
		// period found for the voucher date, whose year and month overwrite any iYear and iMonth
		// sent by the caller.
		Map period_m = this.getPeriod();
		if (period_m == null) {
			return "总账尚未启用";
		} else {
			// 第2步：检查日期在哪个期间。
			period_m = PzManager.getPeriodM(voudate);
			if (period_m == null) {
				return "凭证日期对应的期间没有初始化，请先维护会计期间！";
			} else {
				mainMap.put("iYear", period_m.get("iYear"));
				mainMap.put("iMonth", period_m.get("iMonth"));
			}
		}

		// 第3步：检查期间，年和月是否合格。
		String year_end = "";
		if (method.equals("save") || method.equals("tempSave")
				|| method.equals("check")) {
			if (mainMap.get("iYear") == null
					|| mainMap.get("iYear").toString().length() == 0)
				return "会计期间-年为空";
			if (mainMap.get("iMonth") == null
					|| mainMap.get("iMonth").toString().length() == 0)
				return "会计期间-月为空";
			strYear = mainMap.get("iYear").toString();
			strMonth = mainMap.get("iMonth").toString();
			// 检查期间是否结账
			boolean yesClose = false;//true已经月结
			Map acccloseMap = PzManager.getAccCloseState(strYear, strMonth,"GL");
			if (acccloseMap != null)
				yesClose = true;
			// A closed period blocks only save; tempSave and check go on.
			if (yesClose && method.equals("save")) {
				return strYear + "." + strMonth + " 期间已经月结";
			}

			// 第4步：检查日期是否早于建账日期
			Map stateMap = PzManager.getAccState("GL");
			if (stateMap != null) {
				int initYear = Integer.parseInt(stateMap.get("iInitYear").toString());
				int initMonth = Integer.parseInt(stateMap.get("iInitMonth").toString());
				// 如果录入凭证期间，早于建账期间，则不能录入凭证
				if ((Integer.parseInt(strYear) < initYear)
						|| ((Integer.parseInt(strYear) == initYear) && (Integer.parseInt(strMonth) < initMonth))) {
					// Same year with an earlier month, or any earlier year, is before the initial
					// period; only save is blocked.
					if(method.equals("save")){
						return "凭证日期不能小于建账日期 " + initYear + "." + initMonth;
					}
				}
			}

			// 第5步：序时控制，新增凭证日期不能早于该凭证字最后一张凭证的日期
			if(method.equals("save") && (cGUID==null||cGUID.equals(""))&&VCVoucherControl != null&& (VCVoucherControl.equals("y") || VCVoucherControl.equals("true"))){
				// Sequence control applies only when saving a new voucher (empty cGUID) with
				// GL_VCVoucherControl "y" or "true". maxvoudate must hold at least 10 characters
				// for the message.
				if (mainMap.get("cVouTypeGUID") == null || mainMap.get("cVouTypeGUID").toString().length() == 0){
					return "凭证字为空";
				}
				String voutypeguid = mainMap.get("cVouTypeGUID").toString();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String maxvoudate = PzManager.getLastDateOfVoucher(strYear, strMonth, voutypeguid);
				try {
					if(maxvoudate != null && sdf.parse(voudate).compareTo(sdf.parse(maxvoudate)) < 0){
						return "设置了序时控制," + "新增凭证日期不能早于凭证的" + "最后一张日期" + maxvoudate.substring(0, 10);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		// 第6步：检查凭证字
		int limitNum = 0;
		String acctlimit = null;
		if (method.equals("save") || method.equals("check")) {
			
			if (mainMap.get("cVouTypeGUID") == null
					|| mainMap.get("cVouTypeGUID").toString().length() == 0){
				return "凭证字为空";
			}
			String voutypeguid = mainMap.get("cVouTypeGUID").toString();
			Map voutypeMap = PzManager.getVouTypeByGUID(voutypeguid);
			if (voutypeMap == null) {
				return "凭证字不存在";
			} else {
				if (voutypeMap.get("iStatus").toString().equals("1") == false){
					return "凭证字已经禁用";
				}
			}
			// limitNum and acctlimit are set only for save and check. The account limit check
			// after the line loop runs only when cAcctLimit is not null.
			limitNum = Integer.parseInt(voutypeMap.get("iVoucherLimit") .toString());
			acctlimit = voutypeMap.get("cAcctLimit") == null ? null : voutypeMap.get("cAcctLimit").toString();
		}

		// 第7步：暂存时清空凭证号
		if (method.equals("tempSave")) {
			mainMap.put("cCode", "");
		}

		// 第８步：检查业务日期
		if (mainMap.get("dTranDate") != null&& mainMap.get("dTranDate").toString().length() > 0) {
			if (Util.isDate(mainMap.get("dTranDate").toString(),"yyyy-MM-dd") == false){
				return "凭证业务日期格式不正确";
			}
		} else {
			// Without a business date, the raw dVouDate value is copied, including any time part,
			// since only the local voudate was trimmed.
			mainMap.put("dTranDate", mainMap.get("dVouDate"));
		}

		// 第９步：检查备注
		if (mainMap.get("cRemark") != null && mainMap.get("cRemark").toString().getBytes().length > 200){
			return "备注超长";
		}

		// 第10步：检查附件数
		if (mainMap.get("iAffix") != null && mainMap.get("iAffix").toString().length()>0 ) {
			if(Util.isInt(mainMap.get("iAffix").toString())==false){
				return "附件数不合法";
			}
			int affix =Integer.parseInt(mainMap.get("iAffix").toString());
			// Attachment count must be a whole number from 0 to 9999.
			if (affix > 9999 || affix < 0)
				return "附件数不合法";
		}

		// 第11步：检查借贷合计数
		if (mainMap.get("iDebitTotal") == null
				|| mainMap.get("iCreditTotal") == null) {
			return "合计数为空";
		}	else {
			if (Util.checkNum(mainMap.get("iDebitTotal").toString()) == false
					|| Util.checkNum(mainMap.get("iCreditTotal").toString()) == false)
				return "借贷方金额合计数不合法或过大";
			// 第24步：检查合计数是否相等
			if (method.equals("save") || method.equals("check")) {
				// compareTo ignores scale, so "100" and "100.00" are equal; equals would treat
				// them as different.
				BigDecimal debitTotal = new BigDecimal(mainMap.get("iDebitTotal").toString());
				BigDecimal creditTotal = new BigDecimal(mainMap.get("iCreditTotal").toString());
				if(debitTotal.compareTo(creditTotal)!=0)
					return "借贷方金额合计数不等";
			}
		}
		if (mainMap.get("iDebitTotal_F") != null){
			if(Util.checkNum(mainMap.get("iDebitTotal_F").toString())==false)
				return "借方外币金额合计数不合法或过大";
		}
		if (mainMap.get("iCreditTotal_F") != null){
			if(Util.checkNum(mainMap.get("iCreditTotal_F").toString())==false)
				return "贷方外币金额合计数不合法或过大";
		}

		// 第12步：检查制单人
		if (mainMap.get("cCreatorGUID") == null)
			return "制单人为空";
		Map userMap = PzManager.getUserByGUID(mainMap.get("cCreatorGUID").toString());
		if (userMap == null) {
			return "制单人不存在";
		} else {
			// Only "N" disables; any other cENABLE value passes.
			if (userMap.get("cENABLE").toString().equals("N") == true)
				return "制单人被禁用";
		}
		
		// 第13步:检查凭证行
		if (mainMap.get("voucherLine") == null)
			return "没有凭证行数据";
		List voucherLine = (List) mainMap.get("voucherLine");

		if (voucherLine.size() == 0){
			return "没有凭证行数据";
		}
		Map line_m = null;
		boolean isForeignCur = false;
		for(int i=0;i<voucherLine.size();i++){
			line_m = (Map)voucherLine.get(i);			
			if (line_m.get("iRows") == null)
				return "凭证行号为空";
			if (Util.isInt(line_m.get("iRows").toString()) == false)
				return "凭证行号不合法";
			String prefix = "凭证行 " + line_m.get("iRows") + " ";
			// 第16步：检查科目和辅助核算
			if (method.equals("save") || method.equals("check")) {
				if (line_m.get("cAcctGUID") == null)
					return prefix + "科目 为空";
			}
			// 第14步：检查摘要
			if ((method.equals("save") || method.equals("check")) == true
					&& (line_m.get("cSummary") == null
					|| line_m.get("cSummary").toString().length() == 0))
				return prefix + "摘要 为空";
			// 摘要超长时截断，为空时置为空串
			if (line_m.get("cSummary") != null) {
				String cSummary = line_m.get("cSummary").toString();
				// Summaries over 200 bytes are cut with Util.dochar, whereas cRemark over 200
				// bytes is rejected. Both count getBytes() in the platform default charset, so one
				// Chinese character counts as more than one byte.
				if (cSummary.getBytes().length > 200) {
					line_m.put("cSummary", Util.dochar(cSummary, 200));
				}
			} else {
				line_m.put("cSummary", "");
			}
			
			Map acctMap = null;
			// 组装到摘要中的信息
			String summarys = line_m.get("cSummary") == null ? "" : line_m.get(
					"cSummary").toString();
			String cAcctDispName = "";
			if (line_m.get("cAcctGUID") != null
					&& line_m.get("cAcctGUID").toString().trim().length() > 0) {
				acctMap = PzManager.getKmByGUID_Map(line_m.get("cAcctGUID").toString());
				if (acctMap == null)
					return prefix + "科目 不存在";
				if (acctMap.get("iStatus").toString().equals("1") == false)
					return prefix + "科目" + acctMap.get("cCode") + "【"+ acctMap.get("cName") + "】"+ " 已经禁用";
				if (acctMap.get("iLeaf").toString().equals("1") == false)
					return prefix + "科目" + acctMap.get("cCode") + "【"+ acctMap.get("cName") + "】"+  " 不是明细节点";
				// 第17步，检查受控系统
				line_m.put("cAcctCode", acctMap.get("cCode").toString());
				cAcctDispName = acctMap.get("cCode").toString() + "-" + acctMap.get("cFullName").toString();
				// 检查受控系统
				if ((acctMap.get("cCtrlAcct") != null)&& (acctMap.get("cCtrlAcct").toString().length() > 0)) {
					String cSystemType = acctMap.get("cCtrlAcct").toString().trim();// 从数据库中取到的受控系统
					// 录入时指定了系统性质，且与科目的受控系统不同，则不允许使用该科目
					if (systemtype != null&& systemtype.length() > 0&& systemtype.equals(cSystemType) == false) {
						return prefix + "科目" + acctMap.get("cCode") + "【"+ acctMap.get("cName") + "】"+ " 是受控科目";
					}
				}

				// 第18步，检查辅助核算
				List fzhsList = PzManager.getFzhsByKmGUID(acctMap.get("cGUID") .toString());
				
				// iBankR keeps the account's own iBank flag before iBank is forced to 1 below when
				// a 职员 auxiliary item exists. Both kinds of line later get the settlement summary
				// and date. Only iBankR 1 lines must carry settle type, settle number and date
				// under GL_IsSettleTypeNotNull "2". Both flags are written into the map returned
				// by getKmByGUID_Map.
				Object sbtj = acctMap.get("iBank");
				if(sbtj!=null&&"1".equals(sbtj.toString())){
					acctMap.put("iBankR", 1);
				}else{
					acctMap.put("iBankR", 0);
				}
				// 辅助核算中含职员时，按银行科目处理
				int ck = 0;
				Map fzhsMap;
				for (int i1 = 0; i1 < fzhsList.size(); i1++) {
					fzhsMap = (Map) fzhsList.get(i1);
					if(fzhsMap.get("cAcctItemTypeName")!=null&&"职员".equals(fzhsMap.get("cAcctItemTypeName"))){
						ck=1;
					}
				}
				if(ck==1){
					acctMap.put("iBank", 1);
				}
			}
			// 第15步：检查币种和汇率
			if ((method.equals("save") || method.equals("check")) == true
					&& line_m.get("cCurGUID") == null)
				return prefix + "外币 为空";
			// Reached only when cAcctGUID is null or blank. The line then keeps no currency, unit,
			// settlement, date or contact values.
			if(acctMap==null){
				line_m.put("cCurGUID",null);
				line_m.put("iCurRate",null);
				line_m.put("cUOMGUID",null);
				line_m.put("iUnitPrice",null);
				line_m.put("cSettleTypeGUID",null);
				line_m.put("cSettleNo",null);
				line_m.put("dTranDate",null);
				line_m.put("iContact",null);
			}
			if(acctMap!=null){
				// An account without its own currency takes the local currency at rate 1. The
				// local amounts are copied into the foreign amount fields, overwriting anything
				// entered. A non-blank account currency on any line marks the whole voucher as
				// foreign (iForeignCur 1).
				line_m.put("cCurGUID", acctMap.get("cCurGUID") == null ? bwbguid : acctMap.get("cCurGUID"));
				if (acctMap.get("cCurGUID") == null) {
					line_m.put("iCurRate", 1);
					line_m.put("iDebitAMT_F", line_m.get("iDebitAMT"));
					line_m.put("iCreditAMT_F", line_m.get("iCreditAMT"));
				} else {
					// 科目上设置了外币核算
					if (acctMap.get("cCurGUID").toString().trim().length() > 0) {
						isForeignCur = true;
					}
				}
			}
			// 第19步：检查借贷金额
			Double debitamount = new Double(0.0);
			if (line_m.get("iDebitAMT") != null ){
				if(Util.checkNum(line_m.get("iDebitAMT").toString())==false)
					return prefix + "借方金额 不合法或过大";
				debitamount = Double.parseDouble(line_m.get("iDebitAMT").toString());
				// 借方金额有值时，外币金额也要有值（iTranType 为 102 时除外）
				if (tranType != 102 && line_m.get("iDebitAMT_F") == null)
					return prefix + "外币金额 为空";
				if (Util.checkNum(line_m.get("iDebitAMT_F").toString()) == false)
					return prefix + "外币金额 不合法或过大";
			}
			Double creditamount = new Double(0.0);
			if (line_m.get("iCreditAMT") == null){
			}else {
				if (Util.checkNum(line_m.get("iCreditAMT").toString()) == false)
					return prefix + "贷方金额 不合法或过大";
				creditamount = Double.parseDouble(line_m.get("iCreditAMT").toString());
				if (tranType != 102 && line_m.get("iCreditAMT_F") == null)
					return prefix + "外币金额 为空";
				if (Util.checkNum(line_m.get("iCreditAMT_F").toString()) == false)
					return prefix + "外币金额 不合法或过大";
			}
			// 第20步，检查借贷金额不能同时为空
			if (((method.equals("save") || method.equals("check")) == true)
					&& debitamount == 0 && creditamount == 0){
				return prefix + "借贷方金额 不能同时为空";
			}
			
			// 第21步，检查数量数
			if (line_m.get("iDebitQTY")!=null && Util.checkNum(line_m.get("iDebitQTY").toString()) == false){
				return prefix + "借方数量 不合法或过大";
			}
			if (line_m.get("iCreditQTY")!=null && Util.checkNum(line_m.get("iCreditQTY").toString()) == false){
				return prefix + "贷方数量 不合法或过大";
			}
			// Without a unit on the account, unit price and both quantities are forced to 0 after
			// their format checks, so entered quantities are dropped.
			if(acctMap!=null){
				line_m.put("cUOMGUID", acctMap.get("cUOMGUID"));				
				if (acctMap.get("cUOMGUID") == null) {
					line_m.put("iUnitPrice",0);
					line_m.put("iDebitQTY",0);
					line_m.put("iCreditQTY",0);
				}
			}
			
			// 第22步，检查单价
			if (line_m.get("cUOMGUID") != null
					&& line_m.get("cUOMGUID").toString().length()> 0) {
				if ((method.equals("save") || method.equals("check")) == true && 
						((line_m.get("iUnitPrice")==null || line_m.get("iUnitPrice").toString().length()==0)))
					return prefix + "单价 为空";
				if (line_m.get("iUnitPrice") != null
						&& line_m.get("iUnitPrice").toString().length() > 0) {
					if (Util.checkNum(line_m.get("iUnitPrice").toString()) == false)
						return prefix + "单价 不合法或过大";
				}
			}
			// 第23步，检查结算方式
			String dTranDate = "";
			Map SettleTypeVO = null;
			String strAbstr = summarys;
			int need = 0;
			if(acctMap!=null && acctMap.get("iBank").toString().equals("1")){
				need = 1;
				if (method.equals("save") || method.equals("check")) {
					if(IsSettleTypeNotNull.equals("2")
							&& acctMap.get("iBankR")!=null 
							&& "1".equals(acctMap.get("iBankR").toString())){
						if (line_m.get("cSettleTypeGUID") == null || line_m.get("cSettleTypeGUID").toString().length() == 0)
							return prefix + "结算方式 为空";
						if (line_m.get("cSettleNo") == null || line_m.get("cSettleNo").toString().length() == 0)
							return prefix + "结算号 为空";
						if (line_m.get("dTranDate") == null || line_m.get("dTranDate").toString().length() == 0)
				    		return prefix + "业务日期 为空";
					}
					if(line_m.get("dTranDate")!=null && line_m.get("dTranDate").toString().length() > 0){
						// Dates are compared as strings, which orders correctly only when both are
						// in yyyy-MM-dd form; voudate already is.
						if(line_m.get("dTranDate").toString().compareTo(voudate)>0)
							return prefix + "结算业务日期不能大于凭证日期";
					}
				}
				if (line_m.get("cSettleTypeGUID") != null&&line_m.get("cSettleTypeGUID").toString().length()>0) {
					SettleTypeVO = PzManager.getJsfsByGUID(line_m.get("cSettleTypeGUID").toString());
			    	if (SettleTypeVO == null)
			    		return prefix + "结算方式 不存在";
			    	if (SettleTypeVO.get("iStatus").toString().equals("1") == false)
			    		return prefix + "结算方式 已经禁用";
			    	strAbstr += "-" + SettleTypeVO.get("cName");
			    	// 加入结算号
			    	String cSettleNo = MapUtils.getString(line_m, "cSettleNo", "");
			    	if(!"".equals(cSettleNo)){
				    	if (line_m.get("dTranDate") == null
				    			|| line_m.get("dTranDate").toString().length() == 0)
				    		return prefix + "业务日期 为空";
			    		strAbstr = strAbstr + "-" +  line_m.get("cSettleNo");
			    	}
					
				}
				if (line_m.get("dTranDate")!=null&&!"".equals(line_m.get("dTranDate").toString())) {
					dTranDate = line_m.get("dTranDate").toString();
				}
			}
			// The 50-byte limit applies to every line, bank account or not; cTranNo below is
			// limited the same way.
			if (line_m.get("cSettleNo") != null
						&& line_m.get("cSettleNo").toString().getBytes().length > 50){
				return prefix + "结算号 长度超长";
			}
			
			// 第25步，检查往来
			if((method.equals("save") || method.equals("check")) && acctMap.get("iContact").toString().equals("1")){
				need = 1;
				if(IsCheckCodeNotNull.equals("y")||IsCheckCodeNotNull.equals("true")){
					if (line_m.get("cTranNo") == null
							|| line_m.get("cTranNo").toString().length() == 0)
						return prefix + "往来业务号 为空";
					if (line_m.get("dTranDate") == null
							|| line_m.get("dTranDate").toString().length() == 0)
						return prefix + "业务日期 为空";
				}
				if (line_m.get("cTranNo") != null
						&& line_m.get("cTranNo").toString().length() > 0) {
					if (line_m.get("dTranDate") == null
							|| line_m.get("dTranDate").toString().length() == 0)
						return prefix + "业务日期 为空";
					if(line_m.get("dTranDate").toString().compareTo(voudate)>0)
						return prefix + "往来业务日期不能大于凭证日期";
					strAbstr = strAbstr + "-" + line_m.get("cTranNo").toString();
				}
				if(!"".equals(MapUtils.getString(line_m, "dTranDate", ""))){
					dTranDate = MapUtils.getString(line_m, "dTranDate");
				}
			}
			if (line_m.get("cTranNo") != null
					&& line_m.get("cTranNo").toString().getBytes().length > 50)
				return prefix + "往来业务号 长度超长";
			// 第26/27步，检查辅助核算各项项目
			if (acctMap != null) {
				List fzhsList = PzManager.getFzhsByKmGUID(acctMap.get("cGUID").toString());
				for (int i1 = 0; i1 < fzhsList.size(); i1++) {
					Map fzhsMap = (Map) fzhsList.get(i1);
					String idFieldName = fzhsMap.get("cIDFieldName").toString();// 凭证行中的字段名称
					String itemTypeName = fzhsMap.get("cAcctItemTypeName").toString();
					String sqlTableName = fzhsMap.get("cSQLTableName").toString();
					// 检查是否必须录入辅助核算项目
					if (method.equals("save") || method.equals("check")) {
						if (line_m.get(idFieldName) == null
								|| line_m.get(idFieldName).toString().length() == 0) {
							return prefix + itemTypeName + " 为空";
						}
					}
					if (line_m.get(idFieldName) != null&& line_m.get(idFieldName).toString().length() > 0) {
						Map oneFzhsItemMap = PzManager.getOneFzhsItemByGUID(sqlTableName, line_m.get(idFieldName).toString());
						if (oneFzhsItemMap == null) {
							return prefix + itemTypeName + " 不存在";
						} else {
							if (oneFzhsItemMap.get("iStatus").toString().equals("1") == false) {
								return prefix + itemTypeName + " 已禁用";
							}
							// 第27步，检查辅助核算明细节点
							if (oneFzhsItemMap.get("iLeaf") != null) {
								if (oneFzhsItemMap.get("iLeaf").toString().equals("1") == false) {
									return prefix + itemTypeName + " 不是明细节点";
								}
							}
							// The display suffix depends on GL_ShowFAcItem. "short" and "full"
							// match case-sensitively and add "-code-name". "cname" and "ccode"
							// match in any case and add one part. With "short" and no cSName
							// nothing is added, since the later branches test other values.
							if(getCS("GL_ShowFAcItem").equals("short") && oneFzhsItemMap.get("cSName")!=null){
							    cAcctDispName +="-"+ oneFzhsItemMap.get("cCode") + "-" + oneFzhsItemMap.get("cSName");
							}else if(getCS("GL_ShowFAcItem").equals("full")){
							    cAcctDispName +="-"+ oneFzhsItemMap.get("cCode") + "-" + oneFzhsItemMap.get("cName");
							}else if("cname".equalsIgnoreCase(getCS("GL_ShowFAcItem"))){
								 cAcctDispName +="-"+oneFzhsItemMap.get("cName");
							}else if("ccode".equalsIgnoreCase(getCS("GL_ShowFAcItem"))){
								 cAcctDispName +="-"+ oneFzhsItemMap.get("cCode");
							}							

						}
					}

				}
				// 剔除凭证行中录入了、但科目没有设置的辅助核算项目
				List allFzhsList = PzManager.getAllFzhs();
				// Auxiliary fields filled on the line but not defined on this account are set to
				// null for save and check. tempSave keeps them while an account is present.
				for (int i1 = 0; i1 < allFzhsList.size(); i1++) {
					Map fzhsMap = (Map) allFzhsList.get(i1);
					String itemTypeGUID = fzhsMap.get("cGUID").toString();
					String idFieldName = fzhsMap.get("cIDFieldName").toString();
					boolean yes = false;
					for (int j1 = 0; j1 < fzhsList.size(); j1++) {
						Map fzhsMap2 = (Map) fzhsList.get(j1);
						if (fzhsMap2.get("cAcctItemTypeGUID").toString().equals(itemTypeGUID) == true) {
							yes = true;
							break;
						}
					}
					if (yes == false && (method.equals("save") || method.equals("check"))) {
						if(line_m.get(idFieldName) != null && line_m.get(idFieldName).toString().trim().length() > 0){
							line_m.put(idFieldName, null);
						}
					}
				}
			} else {
				// With no account, tempSave clears every auxiliary field, whereas save and check
				// leave them as given.
				if (method.equals("tempSave")) {
					// 暂存且没有科目时，清空全部辅助核算
					List allFzhsList2 = PzManager.getAllFzhs();
					for (int i1 = 0; i1 < allFzhsList2.size(); i1++) {
						Map fzhsMap = (Map) allFzhsList2.get(i1);
						line_m.put(fzhsMap.get("cIDFieldName").toString(), null);
					}
				}
			}
			
			// 第28步，检查现金流量
			if(!(method.equals("save") || method.equals("check")) || (!IsCashFItemNotNull.equals("y") && !IsCashFItemNotNull.equals("true")
						&& !IsCashFAtItemNotNull.equals("y") && !IsCashFAtItemNotNull.equals("true"))
					|| (!acctMap.get("iCash").equals("1") && !acctMap.get("iCashFlow").equals("1"))||line_m.get("XJLL")!=null){	
				// A line fails with the cash-flow-empty message at the else below only when all of
				// these hold: the mode is save or check, one of the two cash-flow parameters is
				// "y" or "true", the account has iCash or iCashFlow "1", and the line has no XJLL
				// list. Otherwise this block runs.
				if (line_m.get("XJLL") != null) {
					List cashflowlist = (List) line_m.get("XJLL");
					for (int ii = 0; ii < cashflowlist.size(); ii++) {
						Map cashflowMap = (Map) cashflowlist.get(ii);
						String cCashItemGUID = (cashflowMap.get("cCashItemGUID") == null ? "": cashflowMap.get("cCashItemGUID").toString().trim());						
						if(IsCashFItemNotNull.equals("y") || IsCashFItemNotNull.equals("true") ||
								IsCashFAtItemNotNull.equals("y") ||IsCashFAtItemNotNull.equals("true") )							
							// 第28步，检查现金流量主表是否为空
							if (cCashItemGUID.length() == 0) {
								return prefix + "现金流量中，" + "第" + (ii + 1) + "条"+ "对方科目的主表项目 不能为空";
							}
						if (cCashItemGUID.length() > 0) {
							Map xjllMap = PzManager.getXjllXm(cCashItemGUID);
							if (xjllMap == null) {
								return prefix + "现金流量中，" + "第" + (ii + 1)	+ "条"+ "对方科目的主表项目 不存在";
							}
							if (xjllMap.get("iStatus").toString().equals("1") == false) {
								return prefix + "现金流量中，" + "第" + (ii + 1) + "条"+ "对方科目的主表项目 已经禁用";
							}
							if (xjllMap.get("iAppend").toString().equals("0") == false) {
								return prefix + "现金流量中，" + "第" + (ii + 1)	+ "条"+ "对方科目的主表项目 不属于主表项目";
							}
							if (xjllMap.get("iLeaf").toString().equals("1") == false) {
								return prefix + "现金流量中，" + "第" + (ii + 1)	+ "条"+ "对方科目的主表项目 不是明细节点";
							}
						}
						String cCashSubItemGUID = null;
						// Without this parameter cCashSubItemGUID stays null, so a supplied sub
						// item is neither required nor looked up. Main items must have iAppend 0
						// and sub items iAppend 1.
						if (IsCashFAtItemNotNull.equals("y") || IsCashFAtItemNotNull.equals("true")) {// 如果在参数中设置了'现金流量子表项不能为空'
							// 第29步，检查现金流量子表
							if (cashflowMap.get("cCashSubItemGUID") == null
									|| cashflowMap.get("cCashSubItemGUID").toString().trim().toString().length() == 0)
								return prefix + "现金流量中，" + "第"
										+ (ii + 1) + "条"+ "对方科目的附表项目"
										+ " 不能为空";

							cCashSubItemGUID = cashflowMap.get("cCashSubItemGUID").toString().trim();
						}
						if (cCashSubItemGUID != null&& cCashSubItemGUID.length() > 0) {
							Map xjllMap2 = PzManager.getXjllXm(cCashSubItemGUID);
							if (xjllMap2 == null) {
								return prefix + "现金流量中，" + "第" + (ii + 1)	+ "条"+ "对方科目的附表项目"+ " 不存在";
							}
							if (xjllMap2.get("iStatus").toString().equals("1") == false) {
								return prefix + "现金流量中，" + "第"
										+ (ii + 1) + "条"+ "对方科目的附表项目"
										+ " 已经禁用";
							}
							if (xjllMap2.get("iAppend").toString().equals("1") == false) {
								return prefix + "现金流量中，" + "第"
										+ (ii + 1) + "条"+ "对方科目的附表项目"
										+ " 不属于附表项目";
							}
							if (xjllMap2.get("iLeaf").toString().equals("1") == false) {
								return prefix + "现金流量中，" + "第"
										+ (ii + 1) + "条"+ "对方科目的附表项目"
										+ " 不是明细节点";
							}
						}
					}
				}
				
				//银行或往来科目在摘要后面加上业务日期
				if(need == 1 && dTranDate!=null&&!"".equals(dTranDate))
					strAbstr = strAbstr + "-" + dTranDate;
				
				// cSummDispName is the summary followed by "-"-joined parts: settle type name,
				// settle number, contact number and, for bank or contact lines, the business date,
				// e.g. "Pay-Cheque-001-<date>". It is cut to 400 bytes, while cAcctDispName is cut
				// to 200.
				if(strAbstr.getBytes().length>400){
					strAbstr = Util.dochar(strAbstr, 400);
				}
				line_m.put("cSummDispName", strAbstr);
				if(cAcctDispName.getBytes().length>200){
					cAcctDispName = Util.dochar(cAcctDispName,200);
				}
				line_m.put("cAcctDispName", cAcctDispName);
			}else{
				return prefix + "现金流量 为空";
			}
		}
		if ((method.equals("save") || method.equals("check")) && acctlimit != null){
			String msg = checkPzlxLimit(limitNum,acctlimit,voucherLine,null);
			if(msg != null){
				return msg;
			}
		}
			
		mainMap.put("iForeignCur", isForeignCur == true ? 1 : 0);
		// 时间再次转换
		if (method.equals("save") || method.equals("tempSave")) {
			// The stored voucher date keeps the checked day and takes the current clock time. The
			// pattern " HH:mm:ss.SSSS" starts with a space and pads milliseconds to four digits,
			// e.g. 42 ms gives ".0042".
			SimpleDateFormat sdf = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE); //转换成中文
			sdf.applyPattern(" HH:mm:ss.SSSS");
			mainMap.put("dVouDate",voudate + sdf.format(new Date()));
		}

		// 计算对方科目和对方正负号
		if (method.equals("save") && mainMap.get("cOrignalVouGUID") != null	&& mainMap.get("cOrignalVouGUID").toString().length() == 0) {
			// An empty cOrignalVouGUID is stored as null on save.
			mainMap.put("cOrignalVouGUID", null);		
		}
		// For each line, this collects the accounts of all other lines on the opposite side (this
		// line debit and the other credit, or the reverse). It also counts how many other lines
		// carry a credit (j1) or a debit (j2). Every line must hold non-null iDebitAMT and
		// iCreditAMT here, since each is parsed without a null check.
		if(method.equals("save")){
			for (int m = 0; m < voucherLine.size(); m++) {
				Map line_m1 = (Map) voucherLine.get(m);
				Map map = new HashMap();
				int j1 = 0;
				int j2 = 0;				
				
				for (int n = 0; n < voucherLine.size(); n++) {
					if (n == m)
						continue;
					Map line_m2 = (Map) voucherLine.get(n);
					Double dJdg = Double.parseDouble(line_m1.get("iDebitAMT").toString());
					Double dJdh = Double.parseDouble(line_m1.get("iCreditAMT").toString());
					Double dDdg = Double.parseDouble(line_m2.get("iDebitAMT").toString());
					Double dDdh = Double.parseDouble(line_m2.get("iCreditAMT").toString());
					if ((dJdg != 0 && dDdh != 0)|| (dJdh != 0 && dDdg != 0) ) {
						String cAcctGuid_DE = line_m2.get("cAcctGUID").toString();
						if(!map.containsKey(cAcctGuid_DE)){
							map.put(cAcctGuid_DE, cAcctGuid_DE);
						}
					}
	
					if (dDdh != 0){
						j1 = j1 + 1;
					}
					if (dDdg != 0){
						j2 = j2 + 1;
					}
				}
				
				// 对方科目
				StringBuffer cOppAcctGUID2 = new StringBuffer();
				for(Object obj : map.keySet()){
					cOppAcctGUID2.append(obj).append(",");
				}
				String cOppAcctGUID = cOppAcctGUID2.toString();
				if(cOppAcctGUID.length() > 0)
					cOppAcctGUID = cOppAcctGUID.substring(0, cOppAcctGUID.length()-1);
				// Each account appears once because the map keys remove duplicates. The joined
				// list drops its trailing comma and is cut to 2000 characters, which may split a
				// GUID.
				if(cOppAcctGUID.length() > 2000)
					cOppAcctGUID = cOppAcctGUID.substring(0, 2000);
				
				line_m1.put("cOppAcctGUID", cOppAcctGUID);
				// 对方正负号
				int oppsign = -1;
				// iOppSign is 1 only for a one-to-many entry seen from the single side. Example: A
				// debit 100, B credit 60, C credit 40. For A, j1 is 2 and j2 is 0, so A gets 1 and
				// cOppAcctGUID "B,C" (in map key order, not line order). For B, j1 is 1 (C) and j2
				// is 1 (A), so B gets -1.
				if (Double.parseDouble(line_m1.get("iDebitAMT").toString()) != 0	&& j1 > 1 && j2 == 0) {
					oppsign = 1;
				} else if (Double.parseDouble(line_m1.get("iCreditAMT").toString()) != 0 && j2 > 1 && j1 == 0) {
					oppsign = 1;
				}
				
				line_m1.put("iOppSign", oppsign);
			}
		}
		
		//带 kp_redvoucher 标记时不生成凭证号
		if (mainMap.get("kp_redvoucher") != null) {
			// Any non-null value counts, and the fields filled above stay in mainMap.
			return null;
		}
		// 第X步：生成凭证号
		if (method.equals("save")) {
			// Code generation runs last, after every check, and its non-null message is returned
			// as the failure.
			String information=setVouCode(mainMap);
			if(information!=null){
				return information;
			}
		}
		return null;
	}
	
}
