package com.meltavan.u3.gl.pz.service;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.servlet.FileServlet;
import com.meltavan.u3.finance.gl.pz.service.VouQueryService;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.MapUtils;

public class PzService  implements U3GeneralLedge{

	private PzManager PzManager;

	private VouQueryService vouQueryService;

	private String product_num;

	private String module_type;

	private String cSubSysType;

	public void setManager(PzManager Manager) {
		this.PzManager = Manager;
	}
	public void setVouQueryService(VouQueryService vouQueryService) {
		this.vouQueryService = vouQueryService;
	}
	/**
	 * Returns year and month joined by a dot, or an empty string when there is no GL state.
	 */
	public String getCurrentPeriod(){
		String period="";
		Map accState = this.PzManager.getAccState("GL");
		if (accState != null) {
			period = accState.get("iYear").toString() + "."
					+ accState.get("iMonth").toString();
		}
		return period;
	}
	/**
	 * All lookup maps are loaded before parsing, so the check runs against current settings.
	 */
	public String checkVoucher(String xmlPzs) {
		/**
		 * 第一步：获取校验录入凭证的数据 1、凭证类型 2、辅助核算：供应商、客户、职员、部门、存货、项目、自定义核算项目
		 * 3、科目信息 4、现金流量的配置信息
		 */
		Map vouTypeMap = vouQueryService.getVouTypeMap();
		Map acctAssistMap = vouQueryService.getAcctAssistMap();
		Map acctMap = vouQueryService.getAcctMap();
		Map csMap = vouQueryService.getCSMapForVouCheck();

		/** 第二步：解析工作 */
		Map pzMap = importPZ(xmlPzs, true);

		/** 第三步：校验工作 */
		return simpleCheckVou(pzMap, vouTypeMap, acctAssistMap, acctMap, csMap);
	}
	/**
	 * Sets "hasXJLL" to "true" when any line has a non-empty XJLL list. It never sets "false", so
	 * an absent key means no line has one.
	 */
	private void addXJLLFlagToVou(Map vouMap) {
		List<Map> vouDetailList = (List<Map>) vouMap.get("voucherLine");
		for(Map vouCell : vouDetailList) {
			if(vouCell.get("XJLL")!=null && vouCell.get("XJLL") instanceof List && ((List)vouCell.get("XJLL")).size()>0) {
				vouMap.put("hasXJLL", "true");
				break;
			}
		}
	}
	/**
	 * The varargs are optional. obj[0] is the old GUID, obj[1] the new GUID, obj[2] maps voucher
	 * cGUID to affix folder id, and obj[3] (optional) holds affix associations. With fewer than
	 * three, attachments are not copied. Returns an empty list on success.
	 */
	public List<String> saveVoucher(List<Map> listPzMap, DbSvr dbsvr,Object... obj) {
		String oldGUID = "";
		String newGUID = "";
		String oldAffixFilePath = "";
		String uploadPath = "";
		String affixPath = "";
		String affixFilePath = "";
		Map newAffixIDMap = new HashMap();
		Map affixToVouAssos = new HashMap();
		if(obj != null && obj.length>=3){
			oldGUID = (String)obj[0];
			newGUID = (String)obj[1];
			newAffixIDMap = (Map) obj[2];
			affixToVouAssos = obj.length > 3 ? (Map) obj[3] : null;
			oldAffixFilePath = FileServlet.getWebRootAbsolutePath()+ "gl\\pz\\affixUploaded\\"+oldGUID;
			uploadPath = FileServlet.getWebRootAbsolutePath()+ "gl\\pz\\affixUploaded\\"+newGUID;
		}
		System.out.println("导入凭证开始，共"+listPzMap.size()+"张凭证"+Util.getNowTime());
		HttpSession session = SessUtil.getSession();
		// The connection stays in the session under "dbSvr_pz" for the whole import and is removed
		// just before the normal return.
		session.setAttribute("dbSvr_pz", dbsvr);
		List<String> pzCheckRet = new ArrayList<String>();

		// Read once for the whole batch.
		String cs = getCS("GL_IsFVoucherBreakNumber");
		for (int i = 0; i < listPzMap.size(); i++) {
			Map pzMap = listPzMap.get(i);
			pzMap.put("act", "import");
			//如果启用凭证断号功能，使用导入的凭证号
			if(cs != null && "y".equalsIgnoreCase(cs) && pzMap.get("ino_id")!=null && pzMap.get("ino_id").toString().trim().length()>0){
				pzMap.remove("cCode");
				pzMap.put("cCode", pzMap.get("ino_id").toString().trim());
			}
			
			String checkRet = checkVoucher(pzMap);
			if(checkRet!=null && checkRet.length()>0){
				// Each message is prefixed with year, period and sign-number so the user can find
				// the failing voucher.
				pzCheckRet.add(pzMap.get("iYear")+"年"+pzMap.get("iMonth")+"期 凭证 【"+pzMap.get("csign")+"-"+pzMap.get("ino_id")+"】"+checkRet+"\n");
			}
		}

		// Saving starts only when every voucher in the batch passed its check. A single failure
		// returns all messages and nothing is saved.
		if (!pzCheckRet.isEmpty()) {
			return pzCheckRet;
		}
		System.out.println("导入U3校验完成"+Util.getNowTime());
		for (int i = 0; i < listPzMap.size(); i++) {
			
			Map pzMap = listPzMap.get(i);
			// Codes are set only after the whole batch passed its checks, one voucher at a time in
			// list order.
			setVouCode(pzMap);
			PzManager.savePz(pzMap);
		}
		// Attachments are copied only when both the old and the new GUID are non-empty.
		if(oldGUID != null && !"".equals(oldGUID) && newGUID != null&& !"".equals(newGUID)){
			File oldAffixFile = null;
			File newAffixFile = null; 
			if(affixToVouAssos != null){
				PzManager.saveVouAffixs(affixToVouAssos, newGUID);
			}
			String name = "";
			File[] files = null;
			for(int j=0;j<listPzMap.size();j++){
				Map pz = listPzMap.get(j);
				String pzGUID = pz.get("cGUID").toString();
				// The source folder is named by the affix id mapped from the voucher's cGUID, and
				// the target folder by the voucher's cGUID. For example, cGUID "A" mapped to "7"
				// copies affixUploaded\<old GUID>\7\x.jpg to affixUploaded\<new GUID>\A\x.jpg.
				affixPath =  oldAffixFilePath+"\\"+newAffixIDMap.get(pzGUID)+"\\";
				File oldFile  = new File(affixPath);
				if(oldFile != null){
					files = oldFile.listFiles();
					// A missing or empty folder gives null or no files, and that voucher is
					// skipped.
					if(files != null && files.length >0){
						for(File f:files){
							String oldFullPathName = oldAffixFilePath+"\\"+newAffixIDMap.get(pz.get("cGUID"))+"\\"+f.getName();
							String newFullPathName = uploadPath+"\\"+pzGUID+"\\"+f.getName();
							oldAffixFile = new File(oldFullPathName);
							newAffixFile = new File(newFullPathName);
							if(!newAffixFile.getParentFile().exists()){
								newAffixFile.getParentFile().mkdirs();
							}
							if(!newAffixFile.exists()){
								try {
									newAffixFile.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							FileInputStream fis;
							try {
								fis = new FileInputStream(oldAffixFile);
								FileOutputStream fos = new FileOutputStream(newAffixFile);
								if(oldAffixFile.canRead()){
									try {
										// Copies in 10200-byte chunks until read returns no more
										// bytes. Copy errors are printed and skipped, and the
										// vouchers saved above stay saved.
										byte[] content = new byte[10200];
										int len;
										while((len = fis.read(content)) >0){
											fos.write(content, 0, len);
										}
										fis.close();
										fos.close();
										
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
						
					}
				}
			}
		}
		
	    
		System.out.println("导入U3保存完成"+Util.getNowTime());
		session.removeAttribute("dbSvr_pz");
		return pzCheckRet;
	}

	/**
	 * Checks only the first voucher. Failure is raised as a BusinessException carrying the check
	 * message, and an empty result does nothing.
	 */
	public void checkVoucherXML(String xml) {
		List<Map> listPzMap = importXML(xml, SecurityService.getId(), SecurityService.getName(),
				new SimpleDateFormat("yyyy-MM-dd").format(SecurityService.getLoginDate()),1);

		if (listPzMap.size() > 0) {
			Map pzMap = listPzMap.get(0);
			pzMap.put("iStatus", 1);
			pzMap.put("saveWhat", "check");

			String checkRet = checkVoucher(pzMap);
			if(checkRet!=null && checkRet.length()>0){
				throw new BusinessException(checkRet);
			}
		}
	}

	/**
	 * Only the first voucher in the XML is saved. Returns its new GUID, or null when the XML
	 * yields no voucher.
	 */
	public String saveVoucher(String xml) {
		
		List<Map> listPzMap = importXML(xml, SecurityService.getId(), SecurityService.getName(),
				new SimpleDateFormat("yyyy-MM-dd").format(SecurityService.getLoginDate()),1);

		if (listPzMap.size() > 0) {
			Map pzMap = listPzMap.get(0);
			pzMap.put("iStatus", 1);
			pzMap.put("saveWhat", "save");
			pzMap.put("iReverse",0);

			String checkRet = checkVoucher(pzMap);
			if(checkRet!=null && checkRet.length()>0){
				throw new BusinessException(checkRet);
			}

			// Keys are generated only after the check passed. Every line gets its own cGUID and
			// points back to the voucher through cVouGUID.
			String GUID = SimpleKey.getInstance().genKey();
			pzMap.put("cGUID", GUID);
			pzMap.put("DbAct", "insert");
			List<Map> vouLines = (List<Map>) pzMap.get("voucherLine");

			for (Map Filed : vouLines) {
				Filed.put("iStatus", 1);
				Filed.put("DbAct", "insert");
				Filed.put("cGUID", SimpleKey.getInstance().genKey());
				Filed.put("cVouGUID", GUID);
				Filed.put("cSysType", pzMap.get("cSysType"));
			}
			PzManager.savePzWithoutTran(pzMap);
			return GUID;
		}
		return null;
	}


	private Map getPzParaMap(){
		Map csMap = new HashMap();
		// 是否显示物品规格
		csMap.put("GL_ShowVouMatSpec", getCS("GL_ShowVouMatSpec"));
		csMap.put("GL_VoucherInputAssistDisp", getCS("GL_VoucherInputAssistDisp"));
		csMap.put("GL_IsVoucherAutoPost", getCS("GL_IsVoucherAutoPost"));
		csMap.put("GL_IsAutoPos", getCS("GL_IsAutoPos"));
		csMap.put("GL_OppAcctAutoFillUp", getCS("GL_OppAcctAutoFillUp"));
		csMap.put("GL_AutoOpenNewPzAfterSave", getCS("GL_AutoOpenNewPzAfterSave"));
		csMap.put("GL_UsingDefaultPrintTpl", getCS("GL_UsingDefaultPrintTpl"));
		csMap.put("GL_VCVoucherControl", getCS("GL_VCVoucherControl"));
		csMap.put("GL_VoucherAutoSave", getCS("GL_VoucherAutoSave"));
		csMap.put("GL_BreakNumAutoFillUp", getCS("GL_BreakNumAutoFillUp"));
		csMap.put("GL_ShowXJLLWhenKeyEnter", getCS("GL_ShowXJLLWhenKeyEnter"));
		csMap.put("GL_PrintShowWbBzSlDw", getCS("GL_PrintShowWbBzSlDw"));
		csMap.put("U3_GL_AutoCheck", getCS("U3_GL_AutoCheck"));

		csMap.put("GL_CanPrintDisabledVou", getCS("GL_CanPrintDisabledVou"));
		csMap.put("GL_AsMoneyDiffValueExcess", getCS("GL_AsMoneyDiffValueExcess"));

		csMap.put("GL_Param_UseCussent", getCS("GL_Param_UseCussent"));
		
		csMap.put("GL_ChaqueControl",getCS("GL_ChaqueControl"));
		csMap.put("GL_IsAutoCheckCode",getCS("GL_IsAutoCheckCode"));
		csMap.put("GL_IsCheckCodeNotNull",getCS("GL_IsCheckCodeNotNull"));
		csMap.put("GL_IsSettleTypeNotNull",getCS("GL_IsSettleTypeNotNull"));
		csMap.put("GL_IsTimeCheck",getCS("GL_IsAutoCheckCode"));
		
		csMap.put("GL_ShowFAcItem", getCS("GL_ShowFAcItem"));
		csMap.put("GL_IsCashFItemNotNull", getCS("GL_IsCashFItemNotNull"));
		csMap.put("GL_IsCashFAtItemNotNull", getCS("GL_IsCashFAtItemNotNull"));
		
		csMap.put("U3_GL_AltSelfVoucher", getCS("U3_GL_AltSelfVoucher"));
		csMap.put("U3_GL_AutoMark", getCS("U3_GL_AutoMark"));
		// 金额、外币、单价、数量的小数位数
		csMap.put("GL_Param_CurrDecLen", getCS("GL_Param_CurrDecLen"));
		csMap.put("GL_Param_ForCurrDecLen", PzManager.getCS("GL_Param_ForCurrDecLen"));
		System.out.println(csMap.get("GL_Param_ForCurrDecLen"));
		csMap.put("GL_Param_PriceDecLen", getCS("GL_Param_PriceDecLen"));
		csMap.put("GL_Param_QtyDecLen", getCS("GL_Param_QtyDecLen"));
		
		csMap.put("GL_ShowSettleType", getCS("GL_ShowSettleType"));
		
		// 凭证日期生成规则
		csMap.put("GL_VVoucherDateRegule", getCS("GL_VVoucherDateRegule"));
		
		csMap.put("GL_VoucherInputAcctypeDef", getCS("GL_VoucherInputAcctypeDef"));
		csMap.put("GL_VoucherInputAccountDisp", getCS("GL_VoucherInputAccountDisp"));
		csMap.put("A6_TX_VoucherControl", getCS("A6_TX_VoucherControl"));
		csMap.put("splitChar","-");
		csMap.put("A6_BM_Voucher",getCS("A6_BM_Voucher"));
		csMap.put("GL_AutoCacuWb", getCS("GL_AutoCacuWb"));
		csMap.put("GL_VoucherInputShowMatUnit", getCS("GL_VoucherInputShowMatUnit"));
		return csMap;
	}

	/**
	 * Setup is checked in order: period, period state, exactly one base currency, company info,
	 * trade finance code, voucher types. The first gap returns a map holding "msg" plus only the
	 * keys set so far.
	 */
	public Map getPzInitData(Map vouMap) throws Exception {
		Map retMap = new HashMap();

		// 获取当前期间
		Map period = getPeriod();
		if(period == null){
			retMap.put("msg", "总账尚未启用");
			return retMap;
		}
		String iYear = (String) period.get("iYear");
		String iMonth = (String) period.get("iMonth");

		retMap.put("iYear", iYear);
		retMap.put("iMonth", iMonth);
		
		if(this.PzManager.getPeriodState(iYear, iMonth)==null){//首先判断会计期间有没有建立
			retMap.put("msg", "会计期间没有建立");
			return retMap;
		}
		// 获取本位币
		List bwbList = PzManager.getBwb();
		if (bwbList == null || bwbList.size() == 0) {
			retMap.put("msg", "没有建立本位币,请先维护本位币");
			return retMap;
		}else if(bwbList.size()>1){
			retMap.put("msg", "定义了多个本位币,请先维护本位币");
			return retMap;
		}
		// 获取本位币标识和本位币名称
		Map bwb = (Map) bwbList.get(0);
		retMap.put("bwbGUID", bwb.get("cGUID"));
		retMap.put("bwbName", bwb.get("cName"));


		Map corMap = PzManager.getCorporationInfo();
		if(corMap==null) {
			retMap.put("msg", "请先设置企业信息");
			return retMap;
		}
		// 获取单位
		retMap.put("UNIT", corMap.get("cAccName") == null ? "" : corMap.get("cAccName").toString());

		if(corMap.get("cTradeFinCode")==null || corMap.get("cTradeFinCode").toString().trim().length()==0){
			retMap.put("msg", "请先设置企业会计相关数据");
			return retMap;
		}
		retMap.put("BWKM", PzManager.getBwkmFlag(corMap.get("cTradeFinCode").toString()));
		retMap.put("CS", getPzParaMap());
		
		// 获取凭证类别
		List listPzlx = PzManager.getPzlx();
		if (listPzlx == null || listPzlx.size() == 0) {
			retMap.put("msg", "未增加凭证字，不能录入凭证");
			return retMap;
		}
		retMap.put("pzlx", listPzlx);

		// 获取日期并赋值到凭证日期框
		String dateDate = vouMap.get("loginDate")==null?"":vouMap.get("loginDate").toString();
		String strVVoucherDateRegule = getCS("GL_VVoucherDateRegule");
		// The date rules use the first voucher type in the list.
		String cPzlx=MapUtils.getString((Map) listPzlx.get(0), "cGUID", "");
		// "lastDate" takes the last voucher date of the current period, or else the period's first
		// date. "lastDate2" takes the last voucher date in the period of the login date.
		// "lastVDate" takes the last voucher date in the whole system, or else the period's first
		// date. Any other value keeps the login date.
		if("lastDate".equals(strVVoucherDateRegule)){
			String vdate= PzManager.getLastVouDate(iYear, iMonth, cPzlx);
			if(vdate!=null){
				dateDate = vdate;
			}else{
				String vdate2 = PzManager.getFirstDateOfPeriod(iYear, iMonth);
				if(vdate2!=null){
					dateDate = vdate2;
				}
			}
		}else if(getCS("GL_VVoucherDateRegule").equals("lastDate2")){
			//获取日期所在会计期间
			Map pdMap = PzManager.getPeriodM(dateDate);
			String y = pdMap.get("iYear").toString();
			String m = pdMap.get("iMonth").toString();
			String vdate= PzManager.getLastVouDate(y, m, cPzlx);
			if(vdate!=null) dateDate = vdate;
		}else if("lastVDate".equalsIgnoreCase(getCS("GL_VVoucherDateRegule"))){
			String vdate= PzManager.getLastVDateOfSsystem(cPzlx);
			if(vdate!=null){
				dateDate = vdate;
			}else{
				String vdate2 = PzManager.getFirstDateOfPeriod(iYear, iMonth);
				if(vdate2!=null){
					dateDate = vdate2;
				}
			}
		}
		retMap.put("lastDate", dateDate);
		retMap.put("toolbarXML",Util.getToolbarXmlStr("toolbar_pz"));
		
		//从导入模板录入凭证时，返回导入的数据
		if(vouMap.get("SecurityAct").equals("importXML")){
			retMap.putAll(getImportXML(vouMap));
		}else{
			//需要显示的凭证GUID
			String loginID = SecurityService.getUserId();
			List listBrows = PzManager.getBrowseList(iYear, iMonth,vouMap.get("ftc")!=null?vouMap.get("ftc").toString():null,loginID);
			String[] browseArr = new String[listBrows.size()];
			for(int i=0;i<listBrows.size();i++){
				// Voucher GUIDs are kept in browse-list order, and a null GUID becomes an empty
				// string.
				browseArr[i] = ((Map)listBrows.get(i)).get("cGUID")==null?"":((Map)listBrows.get(i)).get("cGUID").toString();
			}
			retMap.put("browseArr", browseArr);
		}
		
		return retMap;
	}

	public Map getPzPara(Map vouMap) {
		Map retMap = new HashMap();
		retMap.put("CS", getPzParaMap());
		
		Map finTxState = PzManager.getAccState("TX");
		// "txSubsystem" is set to "1" only when the TX state exists with a non-empty cGUID.
		// Otherwise the key is absent.
		if(finTxState!=null && !"".equals(MapUtils.getString(finTxState, "cGUID", ""))){
			retMap.put("txSubsystem", "1");
		}
		
		return retMap;
	}
	
	/**
	 * Same date rules as the entry screen, but the base date is the login date and the voucher
	 * type comes from cVouTypeGUID. Returns an empty map when no period is found.
	 */
	public Map getNewVouDate(Map vouMap){//根据配置情况生成一个新的凭证日期
		Map retMap = new HashMap();
		String cPzlx = MapUtils.getString(vouMap,"cVouTypeGUID","");
		Date dtLogin = SecurityService.getLoginDate();
		String strDate = new SimpleDateFormat("yyyy-MM-dd").format(dtLogin);		
		Map period = getPeriod();
		if(period == null) return retMap;			
		String iYear = (String) period.get("iYear");
		String iMonth = (String) period.get("iMonth");
		String vDate = strDate;
		if("lastDate".equals(getCS("GL_VVoucherDateRegule"))){
			String vdate= PzManager.getLastVouDate(iYear, iMonth, cPzlx);
			if(vdate!=null){
				vDate = vdate;
			}else{
				String vdate2 = PzManager.getFirstDateOfPeriod(iYear, iMonth);
				if(vdate2!=null){
					vDate = vdate2;
				}
			}
		}else if(getCS("GL_VVoucherDateRegule").equals("lastDate2")){
			//获取日期所在会计期间
			Map pdMap = PzManager.getPeriodM(strDate);
			String y = pdMap.get("iYear").toString();
			String m = pdMap.get("iMonth").toString();
			String vdate= PzManager.getLastVouDate(y, m, cPzlx);
			if(vdate!=null) vDate = vdate;
		}else if("lastVDate".equalsIgnoreCase(getCS("GL_VVoucherDateRegule"))){
			String vdate= PzManager.getLastVDateOfSsystem(cPzlx);
			if(vdate!=null){
				vDate = vdate;
			}else{
				String vdate2 = PzManager.getFirstDateOfPeriod(iYear, iMonth);
				if(vdate2!=null){
					vDate = vdate2;
				}
			}
		}
		retMap.put("newVouDate", vDate);
		return retMap;
	}
	/**
	 * The period comes from the voucher date, and "msg" is set when that date falls outside every
	 * period.
	 */
	public Map getPzInitCode(Map vouMap) {
		Map retMap = new HashMap();
		String cVouTypeGUID = vouMap.get("pzlx")==null?"":vouMap.get("pzlx").toString();
		String dVouDate = vouMap.get("dVouDate")==null?"":vouMap.get("dVouDate").toString();
		Map pdMap = PzManager.getPeriodM(dVouDate);
		if(pdMap==null){
			retMap.put("msg", "日期已经超出了会计期间");
			return retMap;
		}
		String iYear = pdMap.get("iYear").toString();
		String iMonth = pdMap.get("iMonth").toString();
		int nowpzcode = getNowCode(iYear,iMonth,cVouTypeGUID);
		Map codeMap1 = PzManager.getNextMinVouCode(iYear,iMonth,cVouTypeGUID,String.valueOf(nowpzcode));
		// A next minimum code found after the current one replaces nowpzcode.
		if(codeMap1!=null && codeMap1.get("cCode") != null)
			nowpzcode = Integer.parseInt(codeMap1.get("cCode").toString());
		//获取最小断号
		int iMinBreakNum = 1;
		List listId = PzManager.getAllVouCode(iYear,iMonth,cVouTypeGUID);
		if(listId != null){
			for(Object obj : listId){
				Map map_cCode = (Map)obj;
				// A code that is not numeric throws NumberFormatException here.
				int cCode = Integer.parseInt(map_cCode.get("cCode").toString());
				// Finds the smallest positive number not yet used. It relies on the codes arriving
				// in ascending order, because it stops at the first code above the candidate. For
				// example, codes 0, 1, 1, 2, 4 give 3: the 0 and the repeated 1 are skipped, and 4
				// stops the loop.
				if(cCode == 0)
					continue;
				else if(cCode > iMinBreakNum)
					break;
				else if(cCode < iMinBreakNum){
					continue;
				}
				iMinBreakNum++;
			}
		}

		retMap.put("iYear", iYear);
		retMap.put("iMonth", iMonth);
		retMap.put("nowpzcode", nowpzcode);
		retMap.put("iMinBreakNum", iMinBreakNum);
		return retMap;
	}
	public Map initPzlb(Map vouMap) throws Exception {
		Map retMap = new HashMap();

		String userID = vouMap.get("userId") == null ? "" : vouMap.get("userId").toString();
		Map accStateMap = this.PzManager.getAccState("GL");

		Map corMap = null;

		if (accStateMap == null) {
			retMap.put("msg", "总账尚未启用");
			return retMap;
		}
		corMap = PzManager.getCorporationInfo();
		if(corMap==null) {
			retMap.put("msg", "请先设置企业信息");
			return retMap;
		}

		// 获取单位
		retMap.put("UNIT", corMap.get("cAccName") == null ? "" : corMap.get("cAccName").toString());
		String iYear = accStateMap.get("iYear").toString();
		String iMonth = accStateMap.get("iMonth").toString();
		retMap.put("iYear", iYear);
		retMap.put("iMonth", iMonth);
		retMap.put("periodYearList",PzManager.getPeriodYearList());
		retMap.put("periodMonthList", PzManager.getPeriod(iYear));
		retMap.put("pzlx", PzManager.getPzlx());
		retMap.put("systemType", PzManager.getSystemType(EditionService.getCode()));
		retMap.put("period", PzManager.getPeriod(iYear));
		retMap.put("creator", PzManager.getUserList("creator"));
		retMap.put("cashier", PzManager.getUserList("Cashier"));
		List listAuditor = PzManager.getUserList("auditor");
		Map AutoCheck = new HashMap();
		AutoCheck.put("cDESCP", "自动审核");
		AutoCheck.put("cPKID", "system");
		// Adds a "system" entry so automatically audited vouchers can be picked in the auditor
		// filter.
		listAuditor.add(AutoCheck);
		retMap.put("auditor", listAuditor);
		retMap.put("jsfs", PzManager.getJsfsList());
		String sscld = EditionService.getCode();
		retMap.put("zdyxm", PzManager.getZdyxmList(sscld));
		retMap.put("xm", PzManager.getAllZdyxmList(sscld));
		retMap.put("project",PzManager.getProjectList("finance_gl_pz_filter",userID));
		retMap.put("toolbarXML", Util.getToolbarXmlStr("toolbar_pzlb"));
		return retMap;
	}
	
}
