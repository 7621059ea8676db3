/*
 * Builds view-data maps for a voucher print screen and turns general-ledger vouchers into paged
 * print data. The setup methods gather periods, creators, template types and templates from the
 * injected manager, and pzPrint gathers the GUIDs of the vouchers to print. printVoucherPre reads
 * the chosen template's layout, and printVoucher then merges voucher lines, splits them into pages
 * of the template's line count, and formats accounts, auxiliary items and amounts for each row.
 * Most methods go through the manager field, so setManager must run before any of them is called.
 */
package com.meltavan.u3.gl.pz.service;

import com.meltavan.platform.preference.Prefer;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.codehaus.xfire.transport.http.XFireServletController;

public class PrintService {
	
	/**
	 * The field has the same name as its type, and a variable takes precedence over a type name in
	 * expressions, so every PzManager.xxx(...) call below is an instance call on this field.
	 */
	private PzManager PzManager;
	
	/**
	 * This is the only place the field is assigned, so until it runs every manager call throws
	 * NullPointerException.
	 */
	public void setManager(PzManager manager) {
		PzManager = manager;
	}
	
	/**
	 * 获取指定年份的月份清单
	 *
	 */
	@SuppressWarnings("unchecked")
	public Map getMonthOfYear(Map viewData){
		Map<String,Object> map = new HashMap<String, Object>();
		// viewData must contain iYear, or toString() on the missing value throws
		// NullPointerException.
		String iYear = viewData.get("iYear").toString();
		map.put("periodMonthList", PzManager.getPeriod(iYear));
		return map;
	}
	
	/**
	 * Returns the templates for the given type together with that type's default template GUID,
	 * under the same keys that initPzPrint and pzSingleInit use.
	 */
	@SuppressWarnings("unchecked")
	public Map getTemplateByType(Map viewData){
		Map map = new HashMap();
		String tplType = viewData.get("templateType").toString();
		map.put("templateList", PzManager.getPzPrintTemplate(tplType));
		//取模版类型的默认模版
		map.put("tplDefaultGUID", PzManager.getTplDefaultGUID(tplType));
		return map;
	}
	
	/**
	 * 打印凭证
	 */
	@SuppressWarnings("unchecked")
	public Map initPzPrint(Map viewData){
		Map map = new HashMap();
		List pzPrintTemplateType = null;
		
		map.put("pzlx", PzManager.getPzlx());//凭证类型
		
		// When no account state exists the method returns early with only pzlx and msg filled in,
		// so callers must check msg before reading the period keys.
		Map accState = PzManager.getAccState("GL");//获取总账的 CURYEAR CURMONTH
		if(accState == null) {
			map.put("msg", "账套没有设置");
			return map;
		}
		String iYear = accState.get("iYear").toString();
		String iMonth = accState.get("iMonth").toString();
		map.put("iYear", iYear);
		map.put("iMonth", iMonth);
		
		map.put("periodYearList", PzManager.getPeriodYearList());//获取年份清单至前台
		map.put("periodMonthList", PzManager.getPeriod(iYear));//月份清单
		
		map.put("creator", PzManager.getUserList("creator"));//制单人清单
		
		
		pzPrintTemplateType = PzManager.getPzPrintTemplateType();//模版类型
		map.put("templateTypeList", pzPrintTemplateType);
		
		// The first template type is the initial selection for both the template list and the
		// default template, so an empty type list throws IndexOutOfBoundsException here.
		map.put("templateList", PzManager.getPzPrintTemplate(((Map)pzPrintTemplateType.get(0)).get("cGUID").toString()));//出现默认模版中数据
		
		//取模版类型的默认模版
		map.put("tplDefaultGUID", PzManager.getTplDefaultGUID(((Map)pzPrintTemplateType.get(0)).get("cGUID").toString()));
		return map;
	}
	
	/**
	 * Does the same template setup as the end of initPzPrint, without the period, creator and
	 * voucher-type lists.
	 */
	@SuppressWarnings("unchecked")
	public Map pzSingleInit(Map viewData){
		Map map = new HashMap();
		//模版类型
		List pzPrintTemplateType = PzManager.getPzPrintTemplateType();
		map.put("templateTypeList", pzPrintTemplateType);
		
		//默认模版中数据
		map.put("templateList", PzManager.getPzPrintTemplate(((Map)pzPrintTemplateType.get(0)).get("cGUID").toString()));
		
		//取默认模版
		map.put("tplDefaultGUID", PzManager.getTplDefaultGUID(((Map)pzPrintTemplateType.get(0)).get("cGUID").toString()));
		return map;
	}
	
	@SuppressWarnings("unchecked")
	public Map pzPrint(Map viewData){
		Map map = new HashMap();
		String[] arr = null;
		// The manager picks the vouchers from the criteria in viewData, and only their cGUID
		// values are kept, in list order. A null list leaves cGUIDArr null, and an empty list
		// gives a zero-length array.
		List list = PzManager.getPzPrintList(viewData);
		if(list != null){
			arr = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				arr[i] = ((Map)list.get(i)).get("cGUID").toString();
			}
		}
		map.put("cGUIDArr", arr);
		
		return map;
		
	}
	
	/**
	 * 需要打印单据
	 * @param viewData
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map printVoucherPre(Map viewData){
		Map result = new HashMap();
		
		// template holds the template GUID. The template row read next uses upper-case keys
		// (CPATH, ILINES, CTPLTYPEGUID), unlike the mixed-case keys of the voucher data.
		String cTmplGUID = viewData.get("template").toString();
		String U3_PRINT_NestedFlag = PzManager.getNestFlag();
		
		//获得模版
		Map printTempMap = PzManager.getPrintTemplate(cTmplGUID);
		
		String templateName = printTempMap.get("CPATH").toString();
		// ILINES is the number of detail rows per printed page, and printVoucher paginates with
		// the same value, so both must read the same template.
		int iLines = Integer.parseInt(printTempMap.get("ILINES").toString());
		
		List varPrefix = PzManager.getTplTypeList(printTempMap.get("CTPLTYPEGUID").toString());
		// The cGUID values of the template type list are what the caller receives as varPrefix.
		List tempList = Util.getListStrFromListMap(varPrefix, "cGUID");
		
		result.put("U3_PRINT_NestedFlag",U3_PRINT_NestedFlag);
		result.put("templateGUID",cTmplGUID);
		result.put("cellName",templateName);
		result.put("iLines",iLines);
		result.put("varPrefix",tempList);
		
		return result;
		
		
	}
	
	/**
	 * 需要打印单据
	 * @param viewData
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map printVoucher(Map viewData){
		Map result = new HashMap();
		
		// cGUIDArr is cast to java.util.ArrayList, so a list of any other class throws
		// ClassCastException.
		List vouGUID = (ArrayList)viewData.get("cGUIDArr");
		String cTmplGUID = viewData.get("template").toString();

		// A missing separatorType becomes "", and only the value "2" turns on the
		// thousands-separator step further down.
		String MatSettle = viewData.get("separatorType") == null ? "" : viewData.get("separatorType").toString();
		
		String showFAcItem =Prefer.get("GL_ShowFAcItem");//获取会计辅助项的显示方式参数
		String showFAccount =Prefer.get("GL_ShowFAccount");//获取会计科目的显示方式参数
		String showSettleType =Prefer.get("GL_ShowSettleType");//是否勾选了显示结算方式的选项
		//价格小数位数
		int priPlaces = Integer.parseInt(Prefer.get("GL_Param_PriceDecLen"));
		
		int iLines;
		
		//获得基础打印模版
		Map printTempMap = PzManager.getPrintTemplate(cTmplGUID);
		iLines = Integer.parseInt(printTempMap.get("ILINES").toString());
		
		//根据GUID获得模版
		PzManager.getTplTypeList(printTempMap.get("CTPLTYPEGUID").toString());
		
		List dataList = new ArrayList();
		Map bwb = PzManager.getOneBwb();//获取本位币
		String cBWBGUID = bwb.get("cGUID").toString();
		String cBWBName = bwb.get("cName").toString();
		
		// The same currency unit text is put on every page.
		String CURUNITNAME = "元";
		
		Object ACCName = PzManager.getCorporationInfo().get("cAccName");
		
		// Each voucher GUID yields zero or more page maps in dataList. A null GUID is looked up as
		// "", and a voucher that is not found is skipped.
		for (int v = 0; v < vouGUID.size(); v++) {
			Map voucherInfo = PzManager.getVoucherByGUID(vouGUID.get(v) == null ? "" :vouGUID.get(v).toString());//获取主表
			
			if (voucherInfo == null)
				continue;
			
			List voucherLineBusInfo = PzManager.getVoucherLineByGUID(vouGUID.get(v).toString(),false);
			
			List voucherLineInfo_ = new ArrayList();
			//合并凭证体中按打印汇总科目相同的单据明细
			for(int i = 0;i < voucherLineBusInfo.size(); i++){
				Map voucherLineInfo = (Map) voucherLineBusInfo.get(i);
				if(voucherLineInfo.get("cPrintGatherGUID") != null && voucherLineInfo.get("cPrintGatherGUID").toString().trim().length() > 0){
					boolean haveGUID = false;
					for(int l = 0; l < voucherLineInfo_.size(); l++){
						Map one = (Map) voucherLineInfo_.get(l);
						if(voucherLineInfo.get("cPrintGatherGUID").toString().equals(one.get("cAcctGUID").toString())){
							//同一方向上两行都有金额时才进行合并
							BigDecimal iDebitAMT      = new BigDecimal(one.get("iDebitAMT") == null ? "0" : one.get("iDebitAMT").toString());
							BigDecimal iCreditAMT     = new BigDecimal(one.get("iCreditAMT") == null ? "0" : one.get("iCreditAMT").toString());
							BigDecimal voliDebitAMT   = new BigDecimal(voucherLineInfo.get("iDebitAMT") == null ? "0" : voucherLineInfo.get("iDebitAMT").toString());
							BigDecimal voliCreditAMT  = new BigDecimal(voucherLineInfo.get("iCreditAMT") == null ? "0" : voucherLineInfo.get("iCreditAMT").toString());
							
							// && binds tighter than ||, so the lines merge when both have a
							// non-zero debit or both have a non-zero credit. A debit line and a
							// credit line for the same gather account stay as separate rows.
							if(iDebitAMT.doubleValue() != 0 && voliDebitAMT.doubleValue() != 0 || iCreditAMT.doubleValue() != 0 && voliCreditAMT.doubleValue() != 0){
								one.put("iDebitAMT",iDebitAMT.add(voliDebitAMT));
								one.put("iCreditAMT",iCreditAMT.add(voliCreditAMT));
								
								BigDecimal iDebitQTY      = new BigDecimal(one.get("iDebitQTY") == null ? "0" : one.get("iDebitQTY").toString());
								BigDecimal iCreditQTY     = new BigDecimal(one.get("iCreditQTY") == null ? "0" : one.get("iCreditQTY").toString());
								BigDecimal voliDebitQTY   = new BigDecimal(voucherLineInfo.get("iDebitQTY") == null ? "0" : voucherLineInfo.get("iDebitQTY").toString());
								BigDecimal voliCreditQTY  = new BigDecimal(voucherLineInfo.get("iCreditQTY") == null ? "0" : voucherLineInfo.get("iCreditQTY").toString());
								one.put("iDebitQTY",iDebitQTY.add(voliDebitQTY));
								one.put("iCreditQTY",iCreditQTY.add(voliCreditQTY));
								
								BigDecimal iDebitAMT_F      = new BigDecimal(one.get("iDebitAMT_F") == null ? "0" : one.get("iDebitAMT_F").toString());
								BigDecimal iCreditAMT_F     = new BigDecimal(one.get("iCreditAMT_F") == null ? "0" : one.get("iCreditAMT_F").toString());
								BigDecimal voliDebitAMT_F      = new BigDecimal(voucherLineInfo.get("iDebitAMT_F") == null ? "0" : voucherLineInfo.get("iDebitAMT_F").toString());
								BigDecimal voliCreditAMT_F     = new BigDecimal(voucherLineInfo.get("iCreditAMT_F") == null ? "0" : voucherLineInfo.get("iCreditAMT_F").toString());
								one.put("iDebitAMT_F",iDebitAMT_F.add(voliDebitAMT_F));
								one.put("iCreditAMT_F",iCreditAMT_F.add(voliCreditAMT_F));
								// hzFlag marks merged rows. Later these rows print only the
								// account name, without auxiliary items, and get their exchange
								// rate and unit price recomputed.
								one.put("hzFlag", "true");
								
								haveGUID = true;
								break;
							}
						}
					}
					if(!haveGUID){
						// The first line for a gather account takes over that account's GUID,
						// currency and unit, so later lines with the same gather GUID match it. If
						// the gather account is not found, the line keeps its own account.
						Map temp = PzManager.getKmByGUID_Map(voucherLineInfo.get("cPrintGatherGUID").toString());
						
						if(temp != null){
							voucherLineInfo.put("cAcctGUID", voucherLineInfo.get("cPrintGatherGUID").toString());
							voucherLineInfo.put("cCurGUID",temp.get("cCurGUID"));
							voucherLineInfo.put("cCurName",temp.get("cCurName"));
							voucherLineInfo.put("cUOMGUID",temp.get("cUOMGUID"));
							voucherLineInfo.put("cUOMName",temp.get("cUOMName"));
							voucherLineInfo_.add(voucherLineInfo);
						}else{
							voucherLineInfo_.add(voucherLineInfo);
						}
					}
				}else{
					voucherLineInfo_.add(voucherLineInfo);
				}
			}
			// Pages are counted after merging, so merged rows take one slot each.
			int lineCount = voucherLineInfo_.size();//一共有几行
			// The page count is ceil(lineCount / iLines). Example: 12 lines with iLines 5 gives 3
			// pages covering rows 0-4, 5-9 and 10-11. A voucher with no lines gives 0 pages and
			// adds nothing to dataList.
			int lineTotal = (new Double(Math.ceil(lineCount/Double.parseDouble(String.valueOf(iLines))))).intValue();
			
			// The voucher-level totals feed the amount in words and the final-page totals, while
			// page subtotals are summed separately per page.
			BigDecimal one = new BigDecimal(voucherInfo.get("iDebitTotal").toString());
			BigDecimal two = new BigDecimal(voucherInfo.get("iCreditTotal").toString());
			
			// This is reset for each voucher, so a type name of one character or less prints an
			// empty tag.
			String cFirstLetter = "";
			for (int m = 0; m < lineTotal; m++) {
				int lineChun = m * iLines;
				// Each page ends at the next multiple of iLines, except the last page, which ends
				// at lineCount so a partial page is not over-read.
				int ipRint = m == lineTotal - 1 ? lineCount : (m+1) * iLines;
				
				Map resultMap = new HashMap();
				resultMap.put("VOUTYPE", voucherInfo.get("cVouTypeName"));
				// The date text is cut to its first space-separated token and then to 10
				// characters, which expects a form like 2020-01-31. A shorter value throws
				// StringIndexOutOfBoundsException.
				String voudate = voucherInfo.get("dVouDate").toString().split(" ")[0].substring(0, 10);
								
				//以yyyy-MM-dd 的方式获取凭证日期
				resultMap.put("VOUDATE", voudate);//时间
				resultMap.put("VOUDATE_YEAR", voudate.split("-")[0]);
				resultMap.put("VOUDATE_MONTH", voudate.split("-")[1]);
				resultMap.put("VOUDATE_DAY", voudate.split("-")[2]);
								
				if (voucherInfo.get("cVouTypeName").toString().length() > 1) {
					cFirstLetter = voucherInfo.get("cVouTypeName").toString().substring(0, 1);
				}
				resultMap.put("cVouTypeTag", cFirstLetter);
				
				
				
				
				resultMap.put("CODE", voucherInfo.get("cCode"));
				// The voucher code is left-padded with zeros to four characters; see
				// getCFixNumCode.
				resultMap.put("CFIXNUMCODE", getCFixNumCode(voucherInfo.get("cCode")));
				
				//单位
				resultMap.put("UNIT", ACCName);
				
				resultMap.put("CURNAME", cBWBName);
				resultMap.put("CURUNITNAME", CURUNITNAME);
				
				// An attachment count of "0" prints blank, and any other value, including null, is
				// passed through unchanged.
				resultMap.put("AFFIX",voucherInfo.get("iAffix") != null && "0".equals(voucherInfo.get("iAffix").toString()) ? "" : voucherInfo.get("iAffix"));
				
				
				resultMap.put("CREATOR", voucherInfo.get("cCreatorName"));


				resultMap.put("CASHIER", voucherInfo.get("cCashierName"));

				resultMap.put("POSTER", voucherInfo.get("cPosterName"));
				
				resultMap.put("AUDITOR", voucherInfo.get("cAuditorName"));

				// Page subtotals add up only the rows on this page and start again for each page.
				BigDecimal page_debit = new BigDecimal("0.0");
				BigDecimal page_credit = new BigDecimal("0.0");
				List vouLineList = new ArrayList();
				for (int l = lineChun; l < ipRint; l++) {
					Map lineMap = new HashMap();
					
					Map voucherLine =  (Map) voucherLineInfo_.get(l);
					
					// When settlement type display is on ("true" or "y"), the summary comes from
					// cSummDispName, which the manager is expected to supply; otherwise the plain
					// cSummary is used.
					if("true".equals(showSettleType)||"y".equals(showSettleType)) lineMap.put("SUMMARY", voucherLine.get("cSummDispName"));
					else lineMap.put("SUMMARY", voucherLine.get("cSummary"));
					
					String cAcctGUID = voucherLine.get("cAcctGUID").toString();
					//获取科目信息
					Map kmMaps = PzManager.getKmByGUID_Map(cAcctGUID);
					List fzhsDefs = PzManager.getFzhsByKmGUID(cAcctGUID);
					
					
					//将会计科目字段中的辅助核算进行组合
					String KM_FZHS_value = "";
					String ACCOUNT_NAME = "";//第一列科目
					// The account display mode decides the ACCOUNT text: 2 and 6 give the full
					// name, 3 the code, 1 and 4 code-fullname, and 5 an empty string. Any other
					// value also leaves it empty.
					if(showFAccount.equals("2")){
						//名称
						ACCOUNT_NAME = kmMaps.get("cFullName").toString() ;
					}else if (showFAccount.equals("3")) {
						//编码
						ACCOUNT_NAME = kmMaps.get("cCode").toString() ;
					}else if (showFAccount.equals("6")) {
							
						ACCOUNT_NAME = kmMaps.get("cFullName").toString() ;
					}else if(showFAccount.equals("1")||showFAccount.equals("4")){
						//不是最末级
						ACCOUNT_NAME = kmMaps.get("cCode").toString() + "-" + kmMaps.get("cFullName").toString();
					}else if (showFAccount.equals("5")) {
						ACCOUNT_NAME = "";
					}
					// Each auxiliary definition on the account names a column of the line
					// (cIDFieldName) and a lookup table (cSQLTableName). Values that are set are
					// resolved and appended with a leading "-", in a form chosen by the suffix of
					// GL_ShowFAcItem. Example: code 001, name Foo and the suffix full give
					// "-001-Foo".
					for (Iterator iterator= fzhsDefs.iterator();iterator.hasNext();) {
						Map fzhsDefInfo = (Map) iterator.next();
						String cSQLTableName = fzhsDefInfo.get("cSQLTableName").toString();
						//获得辅助核算的本表字段名
						String cIDFieldName = fzhsDefInfo.get("cIDFieldName").toString();
						
						// A line that leaves this auxiliary column empty adds nothing for it.
						if(voucherLine.get(cIDFieldName) == null){
							continue;
						}
						
						//获得核算项GUID
						String cFzhsGUID =voucherLine.get(cIDFieldName).toString();

						// 通过GUID获得核算项
						Map fzhsInto = PzManager.getOneFzhsItemByGUID(cSQLTableName,cFzhsGUID);
						
						if(fzhsInto != null){
							if(showFAcItem.endsWith("cname")){//只显示核算项的名称
								//每个核算项前加-
								KM_FZHS_value += "-"+fzhsInto.get("cName").toString();
							}else if(showFAcItem.endsWith("full")){
								KM_FZHS_value += "-"+fzhsInto.get("cCode").toString()+"-"+fzhsInto.get("cName").toString();
							}else if(showFAcItem.endsWith("short")){
								if(fzhsInto.get("cSName")==null || fzhsInto.get("cSName").toString().trim().length()==0){//当简称为空的时候取名称
									KM_FZHS_value += "-"+fzhsInto.get("cCode").toString()+"-"+fzhsInto.get("cName").toString();
								}else{
									KM_FZHS_value += "-"+fzhsInto.get("cCode").toString()+"-"+fzhsInto.get("cSName").toString();
								}
							}else if(showFAcItem.endsWith("ccode")){
								KM_FZHS_value += "-"+fzhsInto.get("cCode").toString();
							}
							//显示物料的规格
							String isMatSpct =PzManager.getCS("GL_ShowVouMatSpec");
							if(isMatSpct !=null && "y".equalsIgnoreCase(isMatSpct)){
								if(fzhsInto.get("cSpec")!=null && fzhsInto.get("cSpec").toString().trim().length()>0){
									KM_FZHS_value += "("+fzhsInto.get("cSpec").toString()+")" ;
								}
							}
						}
						
					}
					
					// Merged rows never show auxiliary text. Modes 4 and 6 append it to the
					// account, and mode 5 shows only the auxiliary text with its first "-"
					// removed.
					if(voucherLine.get("hzFlag") != null && voucherLine.get("hzFlag").toString().equals("true")){
						lineMap.put("ACCOUNT",ACCOUNT_NAME);
					}else if("4".equals(showFAccount) || "6".equals(showFAccount)){//科目加辅助
						lineMap.put("ACCOUNT",ACCOUNT_NAME+KM_FZHS_value);
					}else if("5".equals(showFAccount)){
						lineMap.put("ACCOUNT",KM_FZHS_value.replaceFirst("-", ""));
					}else{	
						lineMap.put("ACCOUNT",ACCOUNT_NAME);
					}

					// 根据编码判断是否有上级科目
					String cCode = kmMaps.get("cCode").toString();
					// sCode is the top-level segment of cFullCode, so "1002.01" gives "1002". When
					// it equals the account's own code the account is top-level and names itself;
					// otherwise the top-level account is fetched by that code. This column uses
					// the short cName, not cFullName.
					String sCode = kmMaps.get("cFullCode").toString().split("\\.")[0];
					String isParent = "";
					if(sCode.equals(cCode)){
						if(showFAccount.equals("2")){
							//名称
							isParent = kmMaps.get("cName").toString() ;
						}else if (showFAccount.equals("3")) {
							//编码
							isParent = kmMaps.get("cCode").toString() ;
						}else if (showFAccount.equals("6")) {
							isParent = kmMaps.get("cName").toString() ;
						}else if(showFAccount.equals("1")||showFAccount.equals("4")){
							//不是最末级
							isParent = kmMaps.get("cCode").toString() + "-" + kmMaps.get("cName").toString();
						}else if (showFAccount.equals("5")) {
							isParent ="";
						} 
					}else{
						Map fatherKm = null;
						fatherKm = PzManager.getKmByCode_Map_simple(sCode);
						if(showFAccount.equals("2")){
							//名称
							isParent = fatherKm.get("cName").toString() ;
						}else if (showFAccount.equals("3")) {
							//编码
							isParent = fatherKm.get("cCode").toString() ;
						}else if (showFAccount.equals("6")) {
							isParent = fatherKm.get("cName").toString() ;
						}else if(showFAccount.equals("1")||showFAccount.equals("4")){
							//不是最末级
							isParent = fatherKm.get("cCode").toString() + "-" + fatherKm.get("cName").toString();
						}else if (showFAccount.equals("5")) {
							isParent ="";
						}
					}
					
					// A parent GUID of "000000" is treated as no parent. For such accounts
					// ACCOUNT_SECOND holds only auxiliary text, while accounts with a parent show
					// themselves according to the mode.
					String cKmB_PcGUID = PzManager.getParentAcctBycGUID(kmMaps.get("cGUID").toString());
					
					String ACCOUNT_SECOND = "";
					if(!"000000".equals(cKmB_PcGUID)){//父GUID为非空 
	      			    if(showFAccount.equals("1")){
				      		//不是最末级
				      		ACCOUNT_SECOND = ACCOUNT_SECOND + kmMaps.get("cCode") + "-" + kmMaps.get("cName");
	      			    }else if (showFAccount.equals("2")) {
	      			    	//两级科目都显示全称
				      		ACCOUNT_SECOND += kmMaps.get("cName");
						}else if (showFAccount.equals("3")) {
							//两级科目都显示编码
							ACCOUNT_SECOND += kmMaps.get("cCode");
						}else if (showFAccount.equals("4")) {
							//最末级显示全称
							ACCOUNT_SECOND += kmMaps.get("cCode") + "-" + kmMaps.get("cName");
							if (KM_FZHS_value.length() > 0) {
								ACCOUNT_SECOND += KM_FZHS_value;
							}
						}else if ("6".equals(showFAccount)) {
							ACCOUNT_SECOND += kmMaps.get("cName");
							if (KM_FZHS_value.length() > 0) {
								ACCOUNT_SECOND += KM_FZHS_value;
							}
						}else {
							// In modes other than 1-4 and 6, ACCOUNT_SECOND holds only the
							// auxiliary text, without its leading "-".
							if ( KM_FZHS_value.length() > 0 && KM_FZHS_value.length() > 0) {
								ACCOUNT_SECOND = KM_FZHS_value.replaceFirst("-", "");
							}
						}
					}else{
						if(showFAccount.equals("1")){
							//不是最末级
							ACCOUNT_SECOND = ACCOUNT_SECOND + "";
						}else if (showFAccount.equals("2")) {
							//两级科目都显示全称
							ACCOUNT_SECOND +="";
						}else if (showFAccount.equals("3")) {
							//两级科目都显示编码
							ACCOUNT_SECOND +="";
						}else if (showFAccount.equals("4")) {
							//最末级显示全称
							ACCOUNT_SECOND =ACCOUNT_SECOND+"";
							if (KM_FZHS_value.length() > 0) {
								ACCOUNT_SECOND +=KM_FZHS_value;
							}
						}else if ("6".equals(showFAccount)) {
							ACCOUNT_SECOND =ACCOUNT_SECOND+"";
							if (KM_FZHS_value.length() > 0) {
								ACCOUNT_SECOND +=KM_FZHS_value;
							}
						}else {
							if( KM_FZHS_value.length() > 0 && KM_FZHS_value.length() > 0){
								ACCOUNT_SECOND = KM_FZHS_value.replaceFirst("-", "");
							}
						}
						// Modes 4 and 6 start from an empty prefix, so the auxiliary text's
						// leading "-" would otherwise open the column.
						if (ACCOUNT_SECOND.startsWith("-")) {
							ACCOUNT_SECOND = ACCOUNT_SECOND.substring(1);
						}
					}
					
					//第二列科目
					lineMap.put("ACCOUNT_SECOND", ACCOUNT_SECOND);
					
					//第一列科目
					
					lineMap.put("ACCOUNT_FIRST", isParent);
					
					
					
					//每一单据行对于的值
					BigDecimal debitTemp = new BigDecimal(voucherLine.get("iDebitAMT").toString());
					BigDecimal creditTemp = new BigDecimal(voucherLine.get("iCreditAMT").toString());
					BigDecimal rateTemp = new BigDecimal(voucherLine.get("iCurRate").toString());
					BigDecimal unitPriceTemp = new BigDecimal(voucherLine.get("iUnitPrice").toString());
					BigDecimal qtyDebitTemp = new BigDecimal(voucherLine.get("iDebitQTY").toString());
					BigDecimal qtyCreditTemp = new BigDecimal(voucherLine.get("iCreditQTY").toString());
					BigDecimal amtForDebitTemp = new BigDecimal(voucherLine.get("iDebitAMT_F").toString());
					BigDecimal amtForCreditTemp = new BigDecimal(voucherLine.get("iCreditAMT_F").toString());
					
					page_debit = page_debit.add(debitTemp);
					page_credit = page_credit.add(creditTemp);
				
					//借方 + 贷方所得的金额即为该行金额
					BigDecimal itemAmt = debitTemp.add(creditTemp);
					BigDecimal itemQty = qtyDebitTemp.add(qtyCreditTemp);
					BigDecimal itemAmtFor = amtForDebitTemp.add(amtForCreditTemp);
					// For merged rows the stored rate and unit price no longer fit the summed
					// values, so they are recomputed. Example: amount 700 over foreign amount 100
					// gives a rate of 7.00000000 (8 places). Foreign amount 100 over quantity 4
					// with 2 price places gives 25.00. A zero divisor keeps the stored value.
					if(voucherLine.get("hzFlag") != null){
						if(itemAmtFor.doubleValue() != 0)
							rateTemp = itemAmt.divide(itemAmtFor,8,BigDecimal.ROUND_HALF_UP);//获得折本汇率
						if(itemQty.doubleValue() != 0)
							unitPriceTemp = itemAmtFor.divide(itemQty,priPlaces,BigDecimal.ROUND_HALF_UP);
					}
					
					// Zero values print as blank cells, not as 0.
					String QTY = itemQty.doubleValue()==0 ? "" : Util.getDecimalStrNoZero(itemQty,true);
					String UNITPRICE = unitPriceTemp.doubleValue()==0 ? "" : Util.getDecimalStrNoZero(unitPriceTemp,true);
					String CURRATE = rateTemp.doubleValue()==0 ? "" : Util.getDecimalStrNoZero(rateTemp,true);
					String amt_f = itemAmtFor.doubleValue()==0 ? "" : Util.getDecimalStrNoZero(itemAmtFor,false);
					//数量/外币金额需要加千分位
					if("2".equals(MatSettle)){
						QTY = Util.getNumKbPoint(QTY);
						amt_f = Util.getNumKbPoint(amt_f);
					}
					
					//外币数量、汇率单价
					String WBSL ="";
					String HLDJ = "";
					
					boolean isFCurr = false;
					//外币，币种明细
					if(voucherLine.get("cCurGUID") != null && !voucherLine.get("cCurGUID").toString().equals(cBWBGUID) ){
						WBSL +=amt_f;
						HLDJ +=CURRATE;
						isFCurr = true;
					}else{
						isFCurr = false;
					}
					
					String solidusCurr="";//获取币种/单位，币种单位需要换行则进行存储的字段
					if(kmMaps.get("Cur_cName")!=null){
						solidusCurr=kmMaps.get("Cur_cName").toString();
					}
					//是否显示外币币种、数量单位
					String solidusCurr_Uom=getCS("GL_PrintShowWbBzSlDw");
					if(solidusCurr_Uom !=null && "y".equalsIgnoreCase(solidusCurr_Uom)){
						WBSL +=solidusCurr;
						amt_f +=solidusCurr;
					}
					
					// Quantity and unit price go into the combined columns only for lines that
					// carry a unit GUID.
					if(voucherLine.get("cUOMGUID") != null ){
						WBSL +=(isFCurr ? "JSHH" : "") + QTY;
						HLDJ +=(isFCurr ? "JSHH" : "") + UNITPRICE;
					}
					
					String solidusUom="";//存储单位，币种单位需要换行则进行存储的字段
					if(kmMaps.get("Uom_cName")!=null){
						solidusUom =kmMaps.get("Uom_cName").toString(); 
					}
					//是否显示外币币种、数量单位
					if(solidusCurr_Uom !=null && "y".equalsIgnoreCase(solidusCurr_Uom)){
						QTY +=solidusUom;
						WBSL +=solidusUom;
					}
					
					lineMap.put("QTY", QTY);//数量
					lineMap.put("UNITPRICE", UNITPRICE);//单价
					lineMap.put("CURRATE", CURRATE);//折本汇率
					lineMap.put("AMT_F", amt_f);//外币金额

					String cUOMName = voucherLine.get("cUOMName") == null ? "" : voucherLine.get("cUOMName").toString();
					String cCurName = voucherLine.get("cCurName") == null ? "" : voucherLine.get("cCurName").toString();
					
					lineMap.put("CUOMNAME", cUOMName);//计量单位
					lineMap.put("CCURNAME", cCurName);//币种
					// This always contains JSHH, even when both names are empty.
					lineMap.put("CURNAMEUOMNAME", cCurName + "JSHH" + cUOMName);//币种计量

					// Debit and credit are rounded to 2 places through a double, and zero prints
					// blank.
					lineMap.put("DEBIT", debitTemp.doubleValue() == 0 ? "" : Util.round(Double.valueOf(debitTemp.doubleValue()), 2));//借方
					lineMap.put("CREDIT", creditTemp.doubleValue() == 0 ? "" : Util.round(Double.valueOf(creditTemp.doubleValue()), 2));//贷方

					lineMap.put("WBSL", WBSL);//外币数量
					lineMap.put("HLDJ", HLDJ);//汇率单价
					vouLineList.add(lineMap);
				}
				
				// Gives text like "2/3" for the second of three pages.
				resultMap.put("PAGE", (m + 1) + "/" + lineTotal);//分页
					
				//合计大写
				resultMap.put("CAPAMT",m == lineTotal - 1 ? Util.convertCurrency(one.toString()) : "");
				
				//合计
				//GL_ShowZhj为2时末页显示凭证合计、其余页显示本页小计，为1时每页显示凭证合计，否则仅末页显示合计
				if (getCS("GL_ShowZhj") != null && "2".equals(getCS("GL_ShowZhj").toString())){
					resultMap.put("TOTALDEBIT", Util.round((m == lineTotal - 1 ? one.doubleValue() : page_debit.doubleValue()), 2));
					resultMap.put("TOTALCREDIT", Util.round((m == lineTotal - 1 ? two.doubleValue() : page_credit.doubleValue()), 2));
				}else if(getCS("GL_ShowZhj") != null && "1".equals(getCS("GL_ShowZhj").toString())){
					resultMap.put("TOTALDEBIT",Util.round(one.doubleValue(), 2));
					resultMap.put("TOTALCREDIT",Util.round(two.doubleValue(), 2));
				}else{
					resultMap.put("TOTALDEBIT", m == lineTotal - 1 ? Util.round(Double.valueOf(one.doubleValue()), 2) : null);
					resultMap.put("TOTALCREDIT", m == lineTotal - 1 ? Util.round(Double.valueOf(two.doubleValue()), 2) : null);
				}
					
				// The page's row list is attached only after all its rows are built, and one page
				// map is added to dataList per page, in voucher and page order.
				resultMap.put("list", vouLineList);
				dataList.add(resultMap);
			}
		}
		result.put("vouData", dataList);
		return result;
	}
	
	/**
	 * Trims the code and left-pads it with zeros to at least four characters: "7" gives "0007",
	 * "1234" and "12345" are unchanged, and null or blank gives "".
	 */
	public String getCFixNumCode(Object cCode) {
		String cFixNumCode = "";
		if (cCode!=null && !"".equals(cCode.toString().trim())) {
			int intLen = cCode.toString().trim().length();
			if (intLen > 4) {
				cFixNumCode = cCode.toString().trim();
			} else {
				String tmp = cCode.toString().trim();
				for (int i = 0; i < 4 - intLen; i++) {
					tmp = "0" + tmp;
				}
				cFixNumCode = tmp;
			}
		}
		return cFixNumCode;
	}
	
	/**
	 * Storing is left entirely to the manager, and the caller always gets an empty map back.
	 */
	public Map savePrintSet(Map viewData){
		PzManager.savePrintSet(viewData);
		return new HashMap();
	}
	
	/**
	 * viewData must carry cFullCode. The result is whatever the manager returns for it, which may
	 * be null.
	 */
	public Map getKmByCode_Map_simple(Map viewData){
		String cFullCode = viewData.get("cFullCode").toString();
		return PzManager.getKmByCode_Map_simple(cFullCode);
	}
	
	public Map getPrintParam(Map viewData){
		Map params = new HashMap();
		
		return params;
	}
	
	/**
	 * The manager's list is returned unchanged under the key list.
	 */
	public Map getPrintTypeList(Map viewData){
		List list = PzManager.getPrintTypeList();
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}
	
	
	
	/**
	 * Outside an XFire service call getRequest() can give null, so the request and session are
	 * checked before use and the parameter is still read through the manager.
	 */
	private  String getCS(String code) {
		String param=null;
		HttpServletRequest request =XFireServletController.getRequest();
		HttpSession session =null;
		if(request !=null){
			session =request.getSession();
		}
		
		if (session != null && session.getAttribute("accountID") != null){
			param = PzManager.getCS(code);
		}else{
			param = PzManager.getCS(code);
		}
		
		return param;
	}
	
	
	
}
