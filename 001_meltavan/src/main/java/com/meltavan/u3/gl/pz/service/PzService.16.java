package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.codehaus.xfire.transport.http.XFireServletController;

public class PzService implements U3GeneralLedge{
	private PzManager PzManager;

	/*==============================辅助方法========================*/
	//辅助方法：新增，保存,冲销,删除凭证时设置凭证编码(先生成后赋值)，出错时返回提示信息
	private String setVouCode(Map map){
		Object cGUID = map.get("cGUID");
		String cVouTypeGUID = map.get("cVouTypeGUID").toString();
		String iYear = map.get("iYear").toString();
		String iMonth = map.get("iMonth").toString();
		String autoMark = getCS("U3_GL_AutoMark"); //凭证自动断号[Y/N](系统选项)
		if((map.get("cCode") != null) && (map.get("cCode").toString().length()>0)){
			String cCode = map.get("cCode").toString();
			// Length is counted in bytes of the platform default charset, so a multi-byte
			// character uses more than one of the 10 allowed.
			if(cCode.getBytes().length>10){
				return  "凭证号不能超长10位";
			}else{
				//校验凭证号是否重复：设置自动断号时重新生成凭证号，否则提示"重复"
				if((map.get("cGUID") != null) && (map.get("cGUID").toString().length()>0) && (map.get("act") == null)){	
					Map cVoucheryByCGUID = PzManager.getVoucherByGUID(map.get("cGUID").toString()); //根据凭证ID获取凭证记录
					Map cVoucheryByCCode = PzManager.getVoucherCode(cVouTypeGUID,iYear,iMonth,cCode); //根据凭证号获取凭证记录
					// An unknown GUID is handled like a new voucher.
					if (cVoucheryByCGUID == null) {
						// Only the exact lowercase "y" turns on auto numbering here, while the
						// fill-up options below ignore case.
						if (autoMark.equals("y")) {
							cCode = getPzCode(cVouTypeGUID, iYear, iMonth);
						} else {
							if (cVoucheryByCCode != null) {
								return "凭证号重复";
							}
						}						
					} else {
						// Same type and period as stored: the code conflicts only when another
						// voucher holds it.
						if (cVoucheryByCGUID.get("cVouTypeGUID").toString().equals(cVouTypeGUID)
								&& cVoucheryByCGUID.get("iYear").toString().equals(iYear)
								&& cVoucheryByCGUID.get("iMonth").toString().equals(iMonth)) {
							if ((cVoucheryByCGUID.get("cCode") == null) || (cVoucheryByCGUID.get("cCode").toString().length() == 0)) {
								if (autoMark.equals("y")) {
									cCode = getPzCode(cVouTypeGUID, iYear, iMonth);
								} else {
									if (cVoucheryByCCode != null) {
										return "凭证号重复";
									}
								}
							} else {
								if (cVoucheryByCCode != null) {
									if (!cVoucheryByCCode.get("cGUID").equals(cGUID)) {
										if (autoMark.equals("y")) {
											cCode = getPzCode(cVouTypeGUID, iYear, iMonth);
										} else {
											if (cVoucheryByCCode != null) {
												return "凭证号重复";
											}
										}
									}									
								} else {
									// No conflict, but auto numbering still regenerates the code.
									if (autoMark.equals("y")) {
										cCode = getPzCode(cVouTypeGUID, iYear, iMonth);
									}
								}
								
							}
						} else {
							// Type or period changed, so the stored code does not count.
							if (autoMark.equals("y")) {
								cCode = getPzCode(cVouTypeGUID, iYear, iMonth);
							} else {
								if (cVoucheryByCCode != null) {
									return "凭证号重复";
								}
							}
						}
					}
				}else{//新增
					if((map.get("insertVouFlag")!= null) && (map.get("insertVouFlag").toString().equals("true"))){
						//插入凭证时不校验凭证号
					}else{
						// With noSetCode the submitted code must be an integer and unused. It is
						// never regenerated.
						if (map.get("noSetCode") != null)   //校验是否数字和重复
						{
							if( !Util.isInt(cCode) ){
								return "凭证号"+cCode+"必须是数字";
							}
							Map co = PzManager.getVoucherCode(cVouTypeGUID,iYear,iMonth,cCode);
							if( co != null ){
								return "凭证号"+cCode+"重复";
							}
						}else {
							//凭证号重复时：设置自动断号则重新生成，否则提示凭证重复
							Map co = PzManager.getVoucherCode(cVouTypeGUID,iYear,iMonth,cCode);
							if( co != null ){
								if(!autoMark.equals("y")){
									return "凭证号重复";
								}else{
									cCode = getPzCode(cVouTypeGUID, iYear, iMonth);
								}
							}else{
								// Auto numbering without "act" regenerates the code even when the
								// submitted one is free.
								if(autoMark.equals("y") && map.get("act") == null) {
									cCode = getPzCode(cVouTypeGUID, iYear, iMonth);
								}
							}
						}
						
					}
				}
				
				//GL_BreakNumAutoFillUp [Y/N] 业务单据引入自动补号(数据字典)
				if(getCS("GL_BreakNumAutoFillUp")!= null && "y".equalsIgnoreCase( getCS("GL_BreakNumAutoFillUp"))
				   && getCS("GL_VCVoucherControl")!= null && "n".equalsIgnoreCase( getCS("GL_VCVoucherControl"))){
					//原凭证号已存在时才使用新的凭证号
					if(map.get("cCode") != null) {
						Map cVoucheryByCCode = PzManager.getVoucherCode(cVouTypeGUID,iYear,iMonth,map.get("cCode").toString());
						if (cVoucheryByCCode != null){
							map.put("cCode", cCode);
						}
					}
				}else{
					map.put("cCode", cCode);
				}
			}
		}else{
			if((map.get("insertVouFlag")!= null) && (map.get("insertVouFlag").toString().equals("true"))){
				return "凭证号不能为空！";
			}
			if (autoMark.equals("y")) {
				String cCode;
				//编辑已有凭证：iStatus为0或凭证类型/期间变动时重新生成凭证号，否则沿用原凭证号
				if((map.get("cGUID") != null) && (map.get("cGUID").toString().length()>0)){
					Map cVouchery = PzManager.getVoucherByGUID(map.get("cGUID").toString()); //根据凭证ID获取凭证记录
					if(cVouchery!=null){
						String iStatus = cVouchery.get("iStatus").toString();
						if(iStatus.equals("0")){
							cCode = getPzCode(cVouTypeGUID, iYear, iMonth);				
						}else{
							if(cVouchery.get("cVouTypeGUID").toString().equals(cVouTypeGUID)
								&& cVouchery.get("iYear").toString().equals(iYear)
								&& cVouchery.get("iMonth").toString().equals(iMonth)
								){
								cCode = cVouchery.get("cCode").toString();
							}else{
								cCode = getPzCode(cVouTypeGUID, iYear, iMonth);	
							}
						}
					}else{
						cCode = getPzCode(cVouTypeGUID, iYear, iMonth);
					}
				}else{
					cCode = getPzCode(cVouTypeGUID, iYear, iMonth);
				}
				map.put("cCode",cCode);
			}else{
				//凭证号不能为空，交易类型104的12期凭证除外
				if(map.get("iTranType") != null && "104".equals( map.get("iTranType").toString()) && map.get("iMonth") != null && "12".equals( map.get("iMonth").toString())){
					//未输入凭证号时取当前凭证号，没有则为1
					Map data = new HashMap();
					if( map.get("iYear") != null && map.get("cVouTypeGUID") != null ){						
						data = PzManager.getCurrPzCode(map.get("iYear").toString(), map.get("iMonth").toString(), map.get("cVouTypeGUID").toString());
						String cCode2 = null;
						if( data != null && data.get("cCode")!=null){
							cCode2 = data.get("cCode").toString();
						}else{
							cCode2 = "1";
						}
						map.put("cCode",cCode2);
					}else{
						return "凭证号不能为空！";
					}
				}else{
					return "凭证号不能为空！";
				}
			}
		}
		return null;
	}
	//辅助方法：新增凭证时，判断凭证是否符合凭证类型的科目限制
	private String checkPzlxLimit(int pzlx,String kmGuids,List<Map> pzAcctList,Map kmMap){
		List<Map> actCodeList = new ArrayList<Map>();
		List<String> actCodeStrList = new ArrayList<String>();
		// A kmGuids value of length 1 or less leaves the restriction list empty.
		if(kmGuids != null && kmGuids.trim().length() > 1){
			if(kmMap != null){
				String[] kmguidarr =  kmGuids.split(",");
				
				for(int i=0;i< kmguidarr.length ;i++){
					// Every GUID in kmGuids must be a key in kmMap.
					actCodeStrList.add(((Map)kmMap.get(kmguidarr[i])).get("cCode").toString());
				}
			}else{
				actCodeList = PzManager.getKmCodeByGUIDList(kmGuids);
				actCodeStrList = Util.getListStrFromListMap(actCodeList,"cCode");
			}
		}
		switch(pzlx){
			case 1:{//必有借方
				boolean flag = false;
				for(Map pzacct:pzAcctList){
					String ckmCode = pzacct.get("cAcctCode").toString();
					Double iDebitAMT = 0.0d;
					// A missing or blank amount counts as 0, and a zero-amount line is skipped.
					if((pzacct.get("iDebitAMT") != null) && (pzacct.get("iDebitAMT").toString().length()>0)){
						iDebitAMT = Double.parseDouble(pzacct.get("iDebitAMT").toString());
					}
					
					if(iDebitAMT == 0.0){
						continue;
					}
					
					boolean bFlag = false;
					// Matching is by substring, so a restricted code "1002" also matches line code
					// "100201". With an empty restriction list nothing ever matches: types 1 to 3
					// then always fail and types 4 to 6 always pass.
					for(String codestr:actCodeStrList){
						if(ckmCode.indexOf(codestr) >= 0){
							bFlag = true;
							break;
						}
					}
					
					if(bFlag){
						flag = true;
						break;
					}
				}
				
				if(!flag){
					return "借方必有：此类凭证借方至少有一个限制科目有发生";
				}
				
			}break;
			case 2:{//必有贷方
				boolean flag = false;
				for(Map pzacct:pzAcctList){
					String ckmCode = pzacct.get("cAcctCode").toString();
					Double iCreditAMT = 0.0d;
					if((pzacct.get("iCreditAMT") != null) && (pzacct.get("iCreditAMT").toString().length()>0)){
						iCreditAMT = Double.parseDouble(pzacct.get("iCreditAMT").toString());
					}
					
					if(iCreditAMT == 0.0){
						continue;
					}
					
					boolean bFlag = false;
					for(String codestr:actCodeStrList){
						if(ckmCode.indexOf(codestr) >= 0){
							bFlag = true;
							break;
						}
					}
					
					if(bFlag){
						flag = true;
						break;
					}
				}
				
				if(!flag){
					return "贷方必有：此类凭证贷方至少有一个限制科目有发生";
				}
			}break;
			case 3:{//借或贷必有
				boolean flag = false;
				boolean flag1 = false;
				boolean flag2 = false;
				for(Map pzacct:pzAcctList){
					String ckmCode = pzacct.get("cAcctCode").toString();
					Double iDebitAMT = 0.0d;
					if((pzacct.get("iDebitAMT") != null) && (pzacct.get("iDebitAMT").toString().length()>0)){
						iDebitAMT = Double.parseDouble(pzacct.get("iDebitAMT").toString());
					}
					
					Double iCreditAMT = 0.0d;
					if((pzacct.get("iCreditAMT") != null) && (pzacct.get("iCreditAMT").toString().length()>0)){
						iCreditAMT = Double.parseDouble(pzacct.get("iCreditAMT").toString());
					}
					
					if(iDebitAMT == 0.0){
						
					}else{
						// A debit match ends this line with continue, so its credit side is not
						// checked.
						boolean bFlag1 = false;
						for(String codestr:actCodeStrList){
							if(ckmCode.indexOf(codestr) >= 0){
								bFlag1 = true;
								break;
							}
						}
						
						if(bFlag1){
							flag1 = true;
							continue;
						}
					}
					
					if(iCreditAMT == 0.0){
					}else{
						boolean bFlag2 = false;
						for(String codestr:actCodeStrList){
							if(ckmCode.indexOf(codestr) >= 0){
								bFlag2 = true;
								break;
							}
						}
						
						if(bFlag2){
							flag2 = true;
						}
					}
					
				}
				flag = flag1||flag2?true:false;
				if(!flag){
					return "借贷必有：此类凭证无论借方还是贷方至少有一个限制科目有发生";
				}
			}break;
			case 4:{//借方必无
				boolean flag = true;
				for(Map pzacct:pzAcctList){
					String ckmCode = pzacct.get("cAcctCode").toString();
					Double iDebitAMT = 0.0d;
					if((pzacct.get("iDebitAMT") != null) && (pzacct.get("iDebitAMT").toString().length()>0)){
						iDebitAMT = Double.parseDouble(pzacct.get("iDebitAMT").toString());
					}
					
					if(iDebitAMT == 0.0){
						continue;
					}
					
					boolean bFlag = false;
					for(String codestr:actCodeStrList){
						if(ckmCode.indexOf(codestr) >= 0){
							bFlag = true;
							break;
						}
					}
					
					if(bFlag){
						flag = false;
						break;
					}
				}
				
				if(!flag){
					return "借方必无：此类凭证借方不可有限制科目有发生";
				}
			}break;
			case 5:{//贷方必无
				boolean flag = true;
				for(Map pzacct:pzAcctList){
					String ckmCode = pzacct.get("cAcctCode").toString();
					Double iCreditAMT = 0.0d;
					if((pzacct.get("iCreditAMT") != null) && (pzacct.get("iCreditAMT").toString().length()>0)){
						iCreditAMT = Double.parseDouble(pzacct.get("iCreditAMT").toString());
					}
					
					if(iCreditAMT == 0.0){
						continue;
					}
					
					boolean bFlag = false;
					for(String codestr:actCodeStrList){
						if(ckmCode.indexOf(codestr) >= 0){
							bFlag = true;
							break;
						}
					}
					
					if(bFlag){
						flag = false;
						break;
					}
				}
				
				if(!flag){
					return "贷方必无：此类凭证贷方不可有限制科目有发生";
				}
			}break;
			case 6:{//借或贷都必无
				boolean flag1 = true;
				boolean flag2 = true;
				boolean flag = false;
				for(Map pzacct:pzAcctList){
					String ckmCode = pzacct.get("cAcctCode").toString();
					Double iDebitAMT = 0.0d;
					if((pzacct.get("iDebitAMT") != null) && (pzacct.get("iDebitAMT").toString().length()>0)){
						iDebitAMT = Double.parseDouble(pzacct.get("iDebitAMT").toString());
					}
					
					Double iCreditAMT = 0.0d;
					if((pzacct.get("iCreditAMT") != null) && (pzacct.get("iCreditAMT").toString().length()>0)){
						iCreditAMT = Double.parseDouble(pzacct.get("iCreditAMT").toString());
					}
					
					if(iDebitAMT == 0.0){
						
					}else{
						// As in type 3, a debit match skips the credit check for the same line.
						boolean bFlag3 = false;
						for(String codestr:actCodeStrList){
							if(ckmCode.indexOf(codestr) >= 0){
								bFlag3 = true;
								break;
							}
						}
						
						if(bFlag3){
							flag1 = false;
							continue;
						}
					}
					
					if(iCreditAMT == 0.0){
					}else{
						boolean bFlag4 = false;
						for(String codestr:actCodeStrList){
							if(ckmCode.indexOf(codestr) >= 0){
								bFlag4 = true;
								break;
							}
						}
						
						if(bFlag4){
							flag2 = false;
						}
					}
					
				}
				flag = flag1&&flag2?true:false;
				if(!flag){
					return "借贷必无：此类凭证无论借方还是贷方 都不可有限制科目发生";
				}
			}break;
			default:break;
		}
		return null;
	}
	
	private String getCS(String cCode) {
		String v = null;
		HttpServletRequest request = XFireServletController.getRequest();
		HttpSession session = null;
		if(request != null){
			session = request.getSession();
		}
		if(session != null && session.getAttribute("accountID") != null){   
			v =  PzManager.getCS(cCode);
		}else{
			v =  PzManager.getCS(cCode);
		}
		return v;
	}
	public Map getPzHzPrint(Map map){

		Map retMap = new HashMap();

		StringBuffer strXml = new StringBuffer();
		strXml.append("<?xml version='1.0' encoding='UTF-8'?><tree id=\"0\">");
		List acctTypeList = PzManager.getAcctTypeRootList();
		for(int i=0;i<acctTypeList.size();i++){
			String guid = ((Map)acctTypeList.get(i)).get("cGUID").toString();
			String cCode = ((Map)acctTypeList.get(i)).get("cCode").toString();
			String cName = ((Map)acctTypeList.get(i)).get("cName").toString();
			// Type nodes get a "_" prefix on their id to keep them apart from the account GUIDs
			// used as item ids below.
			strXml.append("<item id=\"_").append(guid).append("\" text=\"").append("[").append(cCode).append("]").append(cName).append("\">");
			strXml.append(getAcctXml(PzManager.getAcctRootList(guid)));
			strXml.append("</item>");
		}
		strXml.append("</tree> ");
		
		StringBuffer gridXml = new StringBuffer();
		List printgatherList = PzManager.getPrintGatherList();
			gridXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
			for(int i=0;i<printgatherList.size();i++){
				Map map2 = (Map)printgatherList.get(i);
				String guid = map2.get("cGUID").toString();
				String code = map2.get("cCode").toString();
				String name = map2.get("cName").toString();
				String printGatherGUID = map2.get("cPrintGatherGUID").toString();
				String printGatherCode = map2.get("cPrintGatherCode").toString();
				String printGatherName = map2.get("cPrintGatherName").toString();
				gridXml.append("<row id=\"").append(guid).append("\"><userdata name='gatherGUID'>").append(printGatherGUID).append("</userdata>").append("<cell>[").append(code).append("]").append(name).append("</cell>");
				gridXml.append("<cell>[").append(printGatherCode).append("]").append(printGatherName).append("</cell>");
				gridXml.append("</row>");
			}
			gridXml.append("</rows>");
		
		retMap.put("treexml", strXml.toString());
		retMap.put("gridxml", gridXml.toString());
		return retMap;
	}
	/**
	 * Recurses into non-leaf accounts (iLeaf "0"), with one query per non-leaf account, so the
	 * nesting follows the account hierarchy.
	 */
	private String getAcctXml(List list1){
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<list1.size();i++){
			String guid = ((Map)list1.get(i)).get("cGUID").toString();
			String cCode = ((Map)list1.get(i)).get("cCode").toString();
			String cName = ((Map)list1.get(i)).get("cName").toString();
			String iLeaf = ((Map)list1.get(i)).get("iLeaf").toString();
			sb.append("<item id=\"").append(guid).append("\" text=\"").append("[").append(cCode).append("]").append(cName).append("\">");
			if(iLeaf.equals("0")){
				sb.append(getAcctXml(PzManager.getAcctList(guid)));
			}
			sb.append("</item>");
		}
		return sb.toString();
	}
	
	//获取祖先科目
	public Map getAncestor(Map map){
		Map retMap = new HashMap();
		
		String guid = map.get("cGUID").toString();
		List list = new ArrayList();
		
		Map ancestor = PzManager.getParentAcct(guid);
		// Walks upward until getParentAcct returns null. The list runs from the nearest parent to
		// the root and is empty for a top-level account.
		while(ancestor != null){
			list.add(ancestor);
			ancestor = PzManager.getParentAcct(ancestor.get("cGUID").toString());
		}
		retMap.put("list", list);
		return retMap;
	}
	
	//	保存打印汇总
	public Map savePrintGather(Map map){
		HashMap retMap = new HashMap();
		
		List list = (List)map.get("gridData");
		PzManager.savePrintGather(list);
	
		// The reply is always an empty map.
		return retMap;
	}
	
	//联查凭证对应的业务单据
	public Map getPzRelation(Map map){
		Map retMap = new HashMap();
		// A missing pzGUID is queried as "".
		String insGUID = map.get("pzGUID")==null?"":map.get("pzGUID").toString();
		List list = PzManager.getPzRelation(insGUID);
		System.out.println(list);
		// In edition "G", form ids starting with "finance_fa_" get "_gov" added, e.g.
		// "finance_fa_x" becomes "finance_fa_x_gov".
		if(EditionService.getCode().equals("G")){
			for(Map relationmap:(List<Map>)list){
				if(relationmap.get("formid") != null && relationmap.get("formid").toString().indexOf("finance_fa_") == 0){
					relationmap.put("formid", relationmap.get("formid").toString()+"_gov");
				}
			}
		}
		if(list == null || list.size() <= 0){//没有对应的业务单据
			retMap.put("msg", "没有联查到任何业务单据");
		}else{
			retMap.put("list", list);
		}
		return retMap;
	}
}
