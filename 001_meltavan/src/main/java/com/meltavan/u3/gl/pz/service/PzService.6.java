package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.finance.gl.pz.service.VouQueryService;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class PzService implements U3GeneralLedge {

	private VouQueryService vouQueryService;
	private PzManager PzManager;

	private boolean isVouCheck(String cGUID) {

		boolean isCheck = false;

		List lines = PzManager.getVoucherLineByGUID(cGUID, false);
		if( lines == null )
			return isCheck;

		for (int i = 0; i < lines.size(); i++) {
			Map line = (Map)lines.get(i);
			if(     (line.get("iCheckAMT") != null && Double.parseDouble(line.get("iCheckAMT").toString()) !=0)||
					(line.get("iCheckAMT_F") != null && Double.parseDouble(line.get("iCheckAMT_F").toString())!= 0)
			){
				isCheck = true;
				break;
			}
		}
		return isCheck;
    }

    private String checkAuditVoucher(Map voucher ,String userId ,boolean isFull){
    	String ret1 = null;

    	if( voucher == null)
    		return "凭证已经被删除";

    	if(!voucher.get("iStatus").toString().equals("1"))
			return "只能审核有效凭证";

    	String vouNO = voucher.get("cVouTypeCode").toString() +
    				     "-" + voucher.get("cCode").toString();
    	String iYear = voucher.get("iYear").toString();
    	String iMonth = voucher.get("iMonth").toString();

    	if(isFull){ //是否检查凭证断号
    		String IsFVoucherBreakNumber = getCS("GL_IsFVoucherBreakNumber");
			if( (IsFVoucherBreakNumber.equals("n")||IsFVoucherBreakNumber.equals("false")) && ifVoucherTypeBreak(iYear, iMonth, voucher.get("cVouTypeGUID").toString()) ){
				return "【"+vouNO+"】:该类型凭证断号,请先进行凭证整理后,再进行审核!";
			}
    	}

		//检查是否结账
		if( PzManager.getAccCloseState(iYear, iMonth, "GL")  != null)
			ret1 = "【"+vouNO+"】:本期已经结账,不能进行审核!";
		else if( voucher.get("iStatus").toString().equals("0"))
			ret1 = "【"+vouNO+"】:没有保存，不能进行审核";
		else if( voucher.get("iStatus").toString().equals("2") )
			ret1 = "【"+vouNO+"】:已经禁用，不能进行审核!";
		else if( voucher.get("cAuditorGUID") != null &&
				voucher.get("cAuditorGUID").toString().length() > 0)
			ret1 = "【"+vouNO+"】:已经审核,不能再次审核!";
		else if( voucher.get("cPosterGUID") != null &&
				voucher.get("cPosterGUID").toString().length() > 0)
			ret1 = "【"+vouNO+"】:已经记账，不能进行审核!";
		else if (voucher.get("cCreatorGUID").toString().equals(userId))
				ret1 = "【"+vouNO+"】:制单和审核需要不同的用户进行!";

		voucher.put("saveWhat", "check");

		// 标准凭证检查
		Map vouTypeMap = vouQueryService.getVouTypeMap();
		Map acctAssistMap = vouQueryService.getAcctAssistMap();
		Map acctMap = vouQueryService.getAcctMap();
		Map csMap = vouQueryService.getCSMapForVouCheck();
		String res = simpleCheckVou(voucher, vouTypeMap, acctAssistMap,
				acctMap , csMap);

		if (res != null) {
			ret1 = "【" + vouNO + "】:" + res;
		}

		return ret1;
	}
	private void auditOneVoucher(String cGUID , String auditCont , int auditPass , String userId ,boolean needLog ,int qmRate)
	{
		String isPost = getCS("GL_IsVoucherAutoPost");
		String ChaqueControl = getCS("GL_ChaqueControl");
		String TimeControl = getCS("GL_IsTimeCheck");
		//审核
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("",java.util.Locale.SIMPLIFIED_CHINESE);
		sdf.applyPattern("yyyy-MM-dd");
		String opDate = sdf.format(new java.util.Date());
		PzManager.auditVoucher(userId, opDate, cGUID,auditCont, auditPass ,ChaqueControl ,TimeControl ,isPost ,qmRate);

		if(needLog)
			Util.log("凭证管理", "audit", "审核凭证"+cGUID);
	}
 //审核凭证
	public Map auditVoucherPre(Map conditions) {

		Map result = new HashMap();

		String cGUID = conditions.get("cGUID").toString();
		String userId = conditions.get("userId").toString();

		//检验是否可以审核凭证
		Map voucherByGUID = importPZ(cGUID, true);
		String msg = checkAuditVoucher(voucherByGUID , userId , true);
		if(msg != null){
			result.put("msg", msg);
			return result;
		}else{
			String iYear = voucherByGUID.get("iYear").toString();
			String iMonth = voucherByGUID.get("iMonth").toString();
			String IsFVoucherBreakNumber = getCS("GL_IsFVoucherBreakNumber");
			boolean b = ifVoucherTypeBreak(iYear, iMonth, voucherByGUID.get("cVouTypeGUID").toString());
			result.put("GL_IsFVoucherBreakNumber", IsFVoucherBreakNumber);
			result.put("breakFlag", b);
			return result;
		}
	}

	public Map auditVoucher(Map conditions) {

		Map result = new HashMap();

		String cGUID = conditions.get("cGUID").toString();
		String auditCont = conditions.get("cAuditMemo")==null?"":conditions.get("cAuditMemo").toString();
		int auditPass = Integer.parseInt(conditions.get("auditPass").toString());
		String userId = conditions.get("userId").toString();

		//检验是否可以审核凭证
		Map voucherByGUID = importPZ(cGUID, false);
		String msg =checkAuditVoucher(voucherByGUID,userId, true);
		if(msg != null){
			result.put("msg", msg);
			return result;
		}

		auditOneVoucher(cGUID, auditCont, auditPass, userId,true ,-1);
		voucherByGUID = importPZ(cGUID, false);
		result.put("voucher", voucherByGUID);

		return result;
	}
 //批量得到批量审核前的信息
	public Map batchVoucherBreakPre(Map conditions) {
		// 返回给前台的结果
		HashMap result = new HashMap();

		List vouGUIDArr = (List) conditions.get("cGUIDArr");//需要审核的凭证GUID

		List vouList = PzManager.getVouList(vouGUIDArr);//要审核的凭证List

		Map tempMap = new HashMap();// 临时Map
		// 将凭证中的年月和凭证字放入Map中
		for (Object tempV : vouList) {
			Map tempMap2 = (Map) tempV;
			String iYear = tempMap2.get("iYear").toString();
			String iMonth = tempMap2.get("iMonth").toString();
			String cVouTypeGUID = tempMap2.get("cVouTypeGUID").toString();

			if (tempMap.get(iYear + "_" + iMonth + "_" + cVouTypeGUID) == null) {
				tempMap.put(iYear + "_" + iMonth + "_" + cVouTypeGUID,
						new String[] { iYear, iMonth, cVouTypeGUID });
			}
		}
		// 检查断号
		Boolean flag = false;

		for (Object key : tempMap.keySet()) {
			Boolean ifVoucherTypeBreak = ifVoucherTypeBreak(((String[]) tempMap
					.get(key))[0], ((String[]) tempMap.get(key))[1],
					((String[]) tempMap.get(key))[2]);
			if (ifVoucherTypeBreak) {
				flag = true;
				break;
			}
		}

		if (flag) {
			String IsFVoucherBreakNumber = getCS("GL_IsFVoucherBreakNumber");
			if( (IsFVoucherBreakNumber.equals("y")||IsFVoucherBreakNumber.equals("true")) ) {
				result.put("remainMsg", "凭证断号，是否继续？");
			} else {
				result.put("msg", "凭证断号，请先进行整理！");
			}
		}

		return result;
	}
	public Map queryVouBySQL(Map conditions) {
		Map result = new HashMap();
		String sql = MapUtils.getString(conditions, "sql", "");
		if ("".equals(sql)) {
			return null;
		}
		List vouList = PzManager.getVouBySQL(sql);// 查询到的凭证List
		List cguids=new ArrayList();
		if (vouList!=null&&vouList.size()>0) {
			for (Map vou : (List<Map>) vouList) {
				if(!"".equals(MapUtils.getString(vou, "cGUID", ""))){
					cguids.add(MapUtils.getString(vou, "cGUID"));
				}
			}
		}
		result.put("cguids", cguids);
		return result;
	}
	public Map batchAuditVoucher(Map conditions) {
		// 返回给前台的结果
		HashMap result = new HashMap();

		String msg = "";
		int canNotAuditNum = 0;
		int showNum2 = 9;
		List vouGUIDArr = (List) conditions.get("cGUIDArr");//需要审核的凭证GUID
		String userId = conditions.get("userId").toString();

		List vouList = PzManager.getVouList(vouGUIDArr);//要审核的凭证List
		List vouLineList = PzManager.getVouLineList(vouGUIDArr);//要审核的凭证分录List
		if( vouList == null || vouList.size() == 0){ //要审核的凭证已经都不存在了
			result.put("vouNum", 0);
			result.put("doVouNum", 0);
			result.put("msg", "凭证已经被删除");
			return result;
		}

		getCanDoList(vouList, vouLineList);
		List canDoAudit = new ArrayList();
		for (Object temp : vouList) {
			Map tempV = (Map) temp;
			String msg1 = checkAuditVoucher(tempV ,userId , false);//检验是否可以审核
			if (msg1 != null) {
				if (canNotAuditNum <= showNum2)
					msg += msg1 + "\n";
				else if (canNotAuditNum == showNum2 + 1)
					msg += "．．．．．．\n";
				canNotAuditNum++;
				continue;
			} else {//是否合格？
				canDoAudit.add(tempV.get("cGUID").toString());
			}
		}
		for(String cGUID : (List<String>)canDoAudit){
			auditOneVoucher(cGUID , "审核通过", 1, userId ,true ,-1);//审核凭证
		}

		result.put("vouNum", vouList.size());
		result.put("doVouNum", canDoAudit.size());
		result.put("msg", msg);

		return result;

	}

	private String checkUnAuditVoucher(String cGUID){

		String retValue = "";
		Map voucherByGUID = PzManager.getVoucherByGUID(cGUID);
		if( voucherByGUID == null)
			return "凭证已经被删除";

		String vouNo = voucherByGUID.get("cVouTypeCode").toString() +
				     "-" + voucherByGUID.get("cCode").toString();
		String iYear = voucherByGUID.get("iYear").toString();
		String iMonth = voucherByGUID.get("iMonth").toString();

		Map accCloseState = PzManager.getAccCloseState(iYear,iMonth,"GL"); //本期的判断
		boolean isVouCheck = isVouCheck(cGUID);
		List vouCAImport = PzManager.getVouCaImport(cGUID);
		if( accCloseState != null)
			retValue = "【"+vouNo+"】:本期已经结账,不能进行反审核!";
		else if( voucherByGUID.get("cAuditorGUID") == null ||
				 voucherByGUID.get("cAuditorGUID").toString().length() == 0 )
			retValue = "【"+vouNo+"】:没有审核,不能进行反审核!";
		else if( voucherByGUID.get("cPosterGUID") != null &&
			voucherByGUID.get("cPosterGUID").toString().length() > 0)
					retValue = "【"+vouNo+"】:已经记账，不能进行反审核!";
		else if( isVouCheck )
			retValue = "【"+vouNo+"】:已经核销，请先进行反核销后再进行反审核!";
		else if( vouCAImport != null && vouCAImport.size() > 0 )
			retValue = "【" + vouNo + "】:被日记账引入，不能进行反审核！";

		return retValue;

	}

	private void unAuditOneVoucher(String cGUID){
		PzManager.unAuditVoucher(cGUID);
		Util.log("凭证管理", "unaudit", "反审核凭证"+cGUID);
	}

	public Map unAuditVoucherPre(Map conditions) {

		Map result = new HashMap();
		String msg =checkUnAuditVoucher(conditions.get("cGUID").toString());
		result.put("msg", msg);
		return result;
	}

	public Map unAuditVoucher(Map conditions) {

		Map result = new HashMap();

		String cGUID = conditions.get("cGUID").toString();
		String msg =checkUnAuditVoucher(cGUID);
		if(!msg.equals("")){
			result.put("msg", msg);
			return result;
		}

		unAuditOneVoucher(cGUID);
		Map voucherByGUID = importPZ(cGUID, false);
		result.put("voucher", voucherByGUID);

		return result;

	}

	public Map batchUnAuditVoucher(Map conditions) {

		HashMap result = new HashMap();

		String msg = "";
		int succNum = 0;
		int showNum = 0;
		int showNum2 = 9;

		List vouGUIDArr = (List) conditions.get("cGUIDArr");

		for(int i=0 ;i<vouGUIDArr.size() ; i++){

			String msg1 = checkUnAuditVoucher(vouGUIDArr.get(i).toString());

			if (msg1 == null || msg1.equals("")) {
				unAuditOneVoucher(vouGUIDArr.get(i).toString());//反审凭证
				succNum++;
			} else {
				if (showNum <= showNum2)
					msg += msg1 + "\n";
				else if (showNum == showNum2 + 1)
					msg += "．．．．．．\n";

				showNum++;
			}

		}

		result.put("msg", msg);//不能反审的提示信息
		result.put("sucNum", succNum);//总共反审数

		return result;
	}

	public Map allVoucherBreakPre(Map conditions) {
		HashMap result = new HashMap();

		String userId = conditions.get("userId").toString();

		Map accState = PzManager.getAccState("GL");
		String iYear = accState.get("iYear").toString();
		String iMonth = accState.get("iMonth").toString();

		//登录用户能使用的凭证类型
		List relaPzlx = PzManager.getRelaPzlx(userId, iYear, iMonth);

		// 检查断号
		Boolean flag = false;

		for (Object tempMap : relaPzlx) {
			Map tempMap2 = (Map) tempMap;
			Boolean ifVoucherTypeBreak = ifVoucherTypeBreak(iYear, iMonth,
					tempMap2.get("cGUID").toString());
			if (ifVoucherTypeBreak) {
				flag = true;
				break;
			}
		}

		if (flag) {
			String IsFVoucherBreakNumber = getCS("GL_IsFVoucherBreakNumber");
			if( (IsFVoucherBreakNumber.equals("y")||IsFVoucherBreakNumber.equals("true")) ) {
				result.put("remainMsg", "凭证断号，是否继续？");
			} else {
				result.put("msg", "凭证断号，请先进行整理！");
			}
		}

		return result;
	}

	public Map auditorAllVoucher(Map conditions) {
		String ly = conditions.get("ly")==null?"":conditions.get("ly").toString();
		Map result = new HashMap();
		String userId = conditions.get("userId").toString();

		Map accState = PzManager.getAccState("GL");
		String iYear = accState.get("iYear").toString();
		String iMonth = accState.get("iMonth").toString();
		int canAuditNum = 0;
		String msg = "";
		String vouNum = "";
		List vouList = new ArrayList();
		List vouLineList = new ArrayList();

		if("".equals(ly)){
			vouNum = PzManager.getAllYxVouNumOfThisPeriod(iYear,iMonth).get("vouNum").toString();
			vouList = PzManager.getAllAudit(userId,iYear,iMonth);
			vouLineList = PzManager.getAllAuditVouLine(userId,iYear,iMonth);
		}else{//按 ly 审核
			vouNum = PzManager.getAllYxVouNumOfTPTM(iYear,iMonth,ly).get("vouNum").toString();
			vouList = PzManager.getAllAuditOfTPTM(userId,iYear,iMonth,ly);
			vouLineList = PzManager.getAllAuditVouLineOfTPTM(userId,iYear,iMonth,ly);
		}

		getCanDoList(vouList, vouLineList);
		List canDoList = new ArrayList();
		for (Object temp : vouList) {
			Map tempV = (Map) temp;
			String msg2 = checkAuditVoucher(tempV , userId , false);//检验是否可以审核
			if (msg2 != null) {//是否合格？
				continue;
			} else {//是否合格？
				canDoList.add(tempV.get("cGUID").toString());//合格
			}
		}
		String allPzGUIDSbyUserGUID = PzManager.getAllPzGUIDSbyUserGUID(SecurityService.getUserId(),iYear,iMonth);
		List ary_vou_no_valid = new ArrayList();
		List ary_vou_no_valid_temp = PzManager.getAllPzGUIDSWithNoR(allPzGUIDSbyUserGUID);
		canDoList.removeAll(ary_vou_no_valid_temp);	// 去掉 getAllPzGUIDSWithNoR 返回的凭证

		for (String cGUID : (List<String>) canDoList) {
			auditOneVoucher(cGUID , "审核通过", 1, userId ,false ,-1);//审核凭证
			canAuditNum++;
		}

		if( canAuditNum > 0)
			Util.log("凭证管理", "audit", "凭证全审核，共审核"+canAuditNum+"张");

		result.put("vouNum", vouNum);
		result.put("doVouNum", canDoList.size());

		return result;
	}

	private void getCanDoList(List<Map> vouList, List<Map> vouLineList) {

		Map vouLineMap = new HashMap();
		for (Object temp : vouLineList) {
			Map tempMap = (Map) temp;
			String cVouGUID = tempMap.get("cVouGUID").toString();
			if (vouLineMap.get(cVouGUID) != null) {
				((List)vouLineMap.get(cVouGUID)).add(tempMap);
			} else {
				List tempList = new ArrayList();
				tempList.add(tempMap);
				vouLineMap.put(cVouGUID, tempList);
			}
		}
		List allPzlx = PzManager.getAllPzlx();
		Map vouTypeMap = new HashMap();
		for (Object temp : allPzlx) {
			Map temp1 = (Map) temp;
			vouTypeMap.put(temp1.get("cGUID").toString(), temp1);
		}
		for (Object temp : vouList) {
			Map tempMap = (Map) temp;
			tempMap.put("voucherLine", vouLineMap.get(tempMap.get("cGUID").toString()));
			tempMap.put("vouType", vouTypeMap.get(tempMap.get("cVouTypeGUID").toString()));
		}
	}

	public Map unAuditorAllVoucher(Map conditions) {
		String ly = conditions.get("ly")==null?"":conditions.get("ly").toString();
		Map result = new HashMap();

		Map accState = PzManager.getAccState("GL");
		String iYear = accState.get("iYear").toString();
		String iMonth = accState.get("iMonth").toString();
		String vouNum = "";
		int canUnAuditNum = 0;
		String msg2 = "";
		List ary_vou_no_valid = new ArrayList();
		List<Map> getCanUnAuditVou = new ArrayList();
		if("".equals(ly)){
			vouNum = PzManager.getAllYxVouNumOfThisPeriod(iYear, iMonth).get("vouNum").toString();
			getCanUnAuditVou = PzManager.getCanUnAuditVouNumOfThisPeriod(iYear, iMonth);
		}else{//按 ly 反审核
			vouNum = PzManager.getAllYxVouNumOfTPTM(iYear,iMonth,ly).get("vouNum").toString();
			getCanUnAuditVou = PzManager.getCanUnAuditVouNumOfTPTM(iYear, iMonth ,ly);
		}
		if (getCanUnAuditVou!=null&&getCanUnAuditVou.size()>0) {
			for (Map canAuditVou : getCanUnAuditVou) {
				if(canAuditVou.get("cguid") != null && !"".equals(canAuditVou.get("cguid").toString().trim())){
					ary_vou_no_valid.add(canAuditVou.get("cguid").toString());
				}
			}
		}
		String allPzGUIDSbyUserGUID = PzManager.getAllPzGUIDSbyUserGUID(SecurityService.getUserId(),iYear,iMonth);
		List ary_for_vou_temp = new ArrayList();
		List ary_for_vou_no_valid = PzManager.getAllPzGUIDSWithNoR(allPzGUIDSbyUserGUID);
		if (ary_for_vou_no_valid!=null&&ary_for_vou_no_valid.size()>0) {
			ary_vou_no_valid.removeAll(ary_for_vou_no_valid);
		}
		canUnAuditNum = ary_vou_no_valid.size();
		PzManager.unAuditVouOfThisPeriod(iYear, iMonth, ly);

		result.put("nowPeriodVouNum", vouNum);
		result.put("nowPeriodCanUnAuditVouNum", canUnAuditNum);
		Util.log("凭证管理", "unauditall", "全部反审核凭证，共反审核" + canUnAuditNum + "张");

		return result;
	}

}
