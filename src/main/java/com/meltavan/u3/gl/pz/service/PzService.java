package com.meltavan.u3.gl.pz.service;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.BusinessKeyMgr;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.u3.U3C;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.servlet.FileServlet;
import com.meltavan.u3.finance.gl.pz.service.VouQueryService;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import com.meltavan.u3.gl.pz.util.PzBudgetUtil;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.xfire.transport.http.XFireServletController;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 凭证服务
 *
 * Cashier review ("复核") of general-ledger vouchers, and its reversal. Each check method returns ""
 * when the action is allowed and a display message otherwise, and callers test with equals(""). So
 * a check must never return null for an allowed voucher.
 *
 * Service for posting, unposting and voiding general-ledger vouchers. Each public method takes a
 * parameter map and returns a result map. A non-empty "msg" means the request was refused or
 * partly refused.
 *
 * 处理凭证相关事宜，为控制器提供凭证保存，修改，删除，审核，复核，复制，过滤，搜索等功能。
 *
 * Ledger service that computes subject balances for the voucher entry grid, returns a voucher's
 * current code, and stages vouchers imported as XML as temporary vouchers.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PzService  implements U3GeneralLedge{

  // The field shares its name with its type, so calls written as PzManager.x(...) resolve to this
  // instance field, not to a static method on the class.
	/**
	 * The field has the same name as its type, so every PzManager.x(...) call below goes through
	 * this instance field, not through a static method.
	 */
	private PzManager PzManager;

	private VouQueryService vouQueryService;

	/**
	 * "A3", compared in any case, selects the A3 relation lookups in checkVoucher.
	 */
	private String product_num;// 产品号

	/**
	 * Any value other than "ET", in any case, adds the modified-or-deleted check for bills.
	 */
	private String module_type;

	/**
	 * Only the value CA, in any case, enables the data-source scan in checkCheque.
	 */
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
			oldAffixFilePath = FileServlet.getWebRootAbsolutePath()+ "gl/pz/affixUploaded/"+oldGUID;
			uploadPath = FileServlet.getWebRootAbsolutePath()+ "gl/pz/affixUploaded/"+newGUID;
		}
		System.out.println("导入凭证开始，共"+listPzMap.size()+"张凭证"+Util.getNowTime());
		HttpSession session = SessUtil.getSession();
		// The connection stays in the session under "dbSvr_pz" for the whole import and is removed
		// just before each return.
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
			session.removeAttribute("dbSvr_pz");
			return pzCheckRet;
		}
		System.out.println("导入U3校验完成"+Util.getNowTime());
		for (int i = 0; i < listPzMap.size(); i++) {
			
			Map pzMap = listPzMap.get(i);
			// Codes are set only after the whole batch passed its checks, one voucher at a time in
			// list order.
			String codeRet = setVouCode(pzMap);
			if (codeRet != null) {
				pzCheckRet.add(pzMap.get("iYear")+"年"+pzMap.get("iMonth")+"期 凭证 【"+pzMap.get("csign")+"-"+pzMap.get("ino_id")+"】"+codeRet+"\n");
				continue;
			}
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
				affixPath =  oldAffixFilePath+"/"+newAffixIDMap.get(pzGUID)+"/";
				File oldFile  = new File(affixPath);
				if(oldFile != null){
					files = oldFile.listFiles();
					// A missing or empty folder gives null or no files, and that voucher is
					// skipped.
					if(files != null && files.length >0){
						for(File f:files){
							String oldFullPathName = oldAffixFilePath+"/"+newAffixIDMap.get(pz.get("cGUID"))+"/"+f.getName();
							String newFullPathName = uploadPath+"/"+pzGUID+"/"+f.getName();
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
							FileInputStream fis = null;
							FileOutputStream fos = null;
							try {
								fis = new FileInputStream(oldAffixFile);
								fos = new FileOutputStream(newAffixFile);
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
							} finally {
								try {
									if (fis != null) fis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								try {
									if (fos != null) fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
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
		csMap.put("GL_IsTimeCheck",getCS("GL_IsTimeCheck"));
		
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

	public Map getZyByCodeOrHelpCode(Map params) {
		String cVoutype = params.get("Code") == null ? "" : params.get("Code").toString();
		return PzManager.getZyByCodeOrHelpCode(cVoutype);
	}

	public Map getKmById(Map params) {
		String cGUID = (params.get("cGUID") == null ? "" : params.get("cGUID").toString());
		String kmCode = params.get("kmCode").toString();
		String dVouDate = params.get("dVouDate").toString();
		String thisYearFlag = params.get("ftc") == null ? "false" : params.get("ftc").toString();
		List temp = new ArrayList();
		if (cGUID != null && cGUID.trim().length() > 0)
			temp = PzManager.getKmByGUID(cGUID);
		else if ("false".equals(thisYearFlag))
			temp = PzManager.getKmById(kmCode);
		else
			temp = PzManager.getSsKmById(kmCode);
		return doKmOper(temp, dVouDate, thisYearFlag);
	}

	private Map doKmOper(List temp, String dVouDate, String thisYearFlag) {
		Map result = new HashMap();
		result.put("msg", "");
		if (temp == null)
			result.put("msg", "无此科目");
		else {
			if (temp.size() == 0) {
				if ("true".equals(thisYearFlag)) {
					result.put("msg", "无此涉税科目");
				} else {
					result.put("msg", "无此科目");
				}
				return result;
			} else {
				if (temp.size() > 1) {
					Map pl = PzManager.getAccState("TX");
					if (pl == null || "".equals(MapUtils.getString(pl, "cGUID", ""))) {
						// 允许多个科目对应同一代码
					} else {
						result.put("msg", "该代码对应了多个科目,请先进行维护");
						return result;
					}
				}
				Map km = (Map) temp.get(0);
				int iLeaf = Integer.parseInt(km.get("iLeaf").toString());
				if (iLeaf != 1) {
					result.put("msg", "该科目不是明细科目，不能引用");
					return result;
				}
				int iStatus = Integer.parseInt(km.get("iStatus").toString());
				if (iStatus != 1) {
					result.put("msg", km.get("cName") + " 是禁用科目，不能引用");
					return result;
				}

				if (dVouDate == null)
					km.put("iCurRate", 1);
				else {
					if (km.get("cCurGUID") != null && km.get("cCurGUID").toString().length() > 0) {
						String cCurGUID = km.get("cCurGUID").toString();
						int iFix = -1;
						if (km.get("Cur_iFix") != null)
							iFix = Integer.parseInt(km.get("Cur_iFix").toString());
						Double iCurRate = PzManager.getDqhl(cCurGUID, iFix, dVouDate);
						if (iCurRate == null || iCurRate.equals("")) {
							result.put("msg", "该科目有外币核算,目前没有汇率,请先进行维护");
							return result;
						}
						km.put("iCurRate", iCurRate);
						String cCurName = "";
						Map curmap = PzManager.getCurMapByGUID(cCurGUID);
						if (curmap != null && curmap.get("cName") != null)
							cCurName = curmap.get("cName").toString().trim();
						km.put("cCurName", cCurName);
					}
				}
				List fzhs = PzManager.getFzhsByKmGUID((String) km.get("cGUID"));
				km.put("FZHS", fzhs);

				if (km.get("iBank") != null && "1".equals(km.get("iBank").toString())) {
					km.put("iBankR", 1);
				} else {
					km.put("iBankR", 0);
				}

				// 该科目是否包含了职员,包含时标记 iBank
				int staffFlag = 0;
				for (Object obj : fzhs) {
					if (((Map) obj).get("cAcctItemTypeName") != null
							&& "职员".equals(((Map) obj).get("cAcctItemTypeName"))) {
						staffFlag = 1;
					}
				}
				if (staffFlag == 1) {
					km.put("iBank", 1);
				}
				result.put("KM", km);
			}
		}
		return result;
	}

	public Map getOneFzhsItemByGUID(Map params) {
		String fzhsTableName = params.get("fzhsTableName").toString();
		String fzhsGUID = params.get("fzhsGUID").toString();
		return PzManager.getOneFzhsItemByGUID(fzhsTableName, fzhsGUID);
	}

	public Map getOneFzhsItemByCode(Map params) {
		String cGUID = params.get("cGUID").toString();
		String value = params.get("value") != null ? params.get("value").toString() : "";
		String SQLTableName = null;
		Map map = PzManager.getFzhsType(cGUID);
		if (map != null)
			SQLTableName = map.get("cSQLTableName").toString();
		return PzManager.getOneFzhsItemByCode(SQLTableName, value);
	}

	public Map getACFzhsItem(Map params) {
		String cGUID = params.get("cGUID").toString();
		String value = params.get("value").toString();
		String SQLTableName = null;
		String cRemark = null;
		Map map = PzManager.getFzhsType(cGUID);
		if (map != null) {
			SQLTableName = map.get("cSQLTableName").toString();
			cRemark = map.get("cRemark") == null ? null : map.get("cRemark").toString();
		}
		List list = PzManager.getACFzhsItem(SQLTableName, cRemark, value);
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACKmItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACKmItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACCustItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACCustItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACSupItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACSupItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACDeptItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACDeptItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACEmpItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACEmpItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACMateItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACMateItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACStorItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACStorItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map xjllInit(Map params) {
		Map result = new HashMap();
		result.put("GL_IsCashFItemNotNull", getCS("GL_IsCashFItemNotNull"));
		result.put("GL_IsCashFAtItemNotNull", getCS("GL_IsCashFAtItemNotNull"));
		return result;
	}

	public Map getZbList(Map params) {
		Map result = new HashMap();
		int iPeriod = Integer.parseInt(params.get("flowDir").toString());
		int year = Integer.parseInt(params.get("yxFlag").toString());
		List list = PzManager.getZbList(iPeriod, year);
		result.put("zbList", list);
		return result;
	}

	public Map getFbList(Map params) {
		Map result = new HashMap();
		int year = Integer.parseInt(params.get("yxFlag").toString());
		List list = PzManager.getFbList(year);
		result.put("fbList", list);
		return result;
	}

	public Map getPeriod(Map params) {
		String dVouDate = params.get("dVouDate").toString();
		return this.getPeriod(dVouDate);
	}

	private Map getPeriod(String dVouDate) {
		Map result = new HashMap();
		Map d = PzManager.getPeriodM(dVouDate);
		String msg = "";
		if (d == null)
			msg = "凭证日期对应的期间没有初始化，请先维护会计期间！";
		else {
			result.put("iYear", d.get("iYear").toString());
			result.put("iMonth", d.get("iMonth").toString());
		}
		result.put("msg", msg);
		return result;
	}

	public Map savePz(Map params) {
		Map result = new HashMap();
		Map voucher = (Map) params.get("voucher");
		String saveWhat = voucher.get("saveWhat").toString();
		String cCreatorGUID = params.get("userId").toString();
		if (saveWhat.equals("save") || saveWhat.equals("tempSave")) {
			// 获取单据信息
			if (voucher.get("pzTempGUID") != null && voucher.get("pzTempGUID").toString().length() > 0) {
				Map tempbill = PzManager.getTempVoucherByGUID(voucher.get("pzTempGUID").toString());
				if (tempbill != null && tempbill.get("cBills") != null && tempbill.get("cBills").toString().length() > 0) {
					Document document = null;
					try {
						SAXReader reader = new SAXReader();
						reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						document = reader.read(new StringReader(tempbill.get("cBills").toString()));
					} catch (DocumentException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					}
					List nodes = document.selectNodes("bills/bill");
					List list = new ArrayList();
					for (int i = 0; i < nodes.size(); i++) {
						Element e = (Element) nodes.get(i);
						Map m = new HashMap();
						m.put("billGUID", e.getText());
						m.put("billStamp", e.attribute("timeStamp").getValue());
						if ("A3".equalsIgnoreCase(product_num)) {
							m.put("billTypeCode", e.attribute("type").getValue());
						}
						m.put("iTranType", tempbill.get("iTranType"));
						list.add(m);
					}
					if (list.size() > 0) {
						voucher.put("billList", list);
					}

				}
			}
			for (Map map : (List<Map>) voucher.get("voucherLine")) {
				if (map.get("cTempGUID") != null && map.get("cTempGUID").toString().length() > 0) {
					Map temp = PzManager.getTempVoucherLine(map.get("cTempGUID").toString());
					if (temp != null && temp.get("cBillLines") != null
							&& temp.get("cBillLines").toString().length() > 0) {
						Document doc = null;
						try {
							SAXReader reader = new SAXReader();
							reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							doc = reader.read(new StringReader(temp.get("cBillLines").toString()));
						} catch (DocumentException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						}
						List nodes = doc.selectNodes("bill_lines/bill_line");
						List list = new ArrayList();
						for (int i = 0; i < nodes.size(); i++) {
							Node n = (Node) nodes.get(i);
							Map m = new HashMap();
							Node n1 = n.selectSingleNode("bill_guid");
							m.put("bill_guid", n1.getText());
							n1 = n.selectSingleNode("bill_line_guid");
							m.put("bill_line_guid", n1.getText());
							list.add(m);
						}
						if (list.size() > 0) {
							map.put("bill_line", list);
						}
					}
				}
			}
		}
		String msg = checkVoucher(voucher);
		if (msg != null && msg.length() > 0) {
			result.put("msg", msg);
			return result;
		}
		if (saveWhat.equals("save") || saveWhat.equals("tempSave")) {
			String DBACT = "update";
			String cGUID = voucher.get("cGUID") == null ? "" : voucher.get("cGUID").toString();
			if (cGUID.trim().length() == 0) {
				cGUID = SimpleKey.getInstance().genKey();
				voucher.put("cGUID", cGUID);
				DBACT = "insert";
			}
			voucher.put("DbAct", DBACT);
			List voucherLine = (List) voucher.get("voucherLine");
			List nGUID_List = new ArrayList();
			boolean isHasXjll = false;
			for (Object obj : voucherLine) {
				Map item = (Map) obj;
				String nGUID = item.get("cGUID") == null ? "" : item.get("cGUID").toString();
				String nDBACT = "update";
				if (nGUID.length() == 0) {
					nGUID = SimpleKey.getInstance().genKey();
					item.put("cGUID", nGUID);
					nDBACT = "insert";
				}
				item.put("DbAct", nDBACT);
				item.put("cVouGUID", cGUID);
				nGUID_List.add(nGUID);

				if (!isHasXjll && item.get("XJLL") != null && item.get("XJLL") instanceof List
						&& ((List) item.get("XJLL")).size() > 0)
					isHasXjll = true;
			}

			result.put("hasXJLL", isHasXjll);

			voucher.put("cCreatorGUID", cCreatorGUID);

			String sAuto = this.getCS("U3_GL_AutoMark");
			if (sAuto != null && ("n".equalsIgnoreCase(sAuto) || "false".equalsIgnoreCase(sAuto))) {// 不自动编号
				String strCode = "";
				String strVouType = "";
				String strYear = "";
				String strMonth = "";
				if (voucher.get("cCode") != null)
					strCode = voucher.get("cCode").toString();
				if (voucher.get("cVouTypeGUID") != null)
					strVouType = voucher.get("cVouTypeGUID").toString();
				if (voucher.get("iYear") != null && voucher.get("iMonth") != null) {
					strYear = voucher.get("iYear").toString();
					strMonth = voucher.get("iMonth").toString();
				}
				if (!"".equals(strCode) && !"".equals(strVouType) && !"".equals(strYear) && !"".equals(strMonth)) {
					Map cMap = PzManager.getVoucherCode(strVouType, strYear, strMonth, strCode);
					if (cMap != null) {
						if (params.get("DbAct") != null && "insert".equalsIgnoreCase(params.get("DbAct").toString())) {
							msg = "凭证号" + strCode + "重复";
							result.put("msg", msg);
							return result;
						}
					}
				}
			}
			PzManager.savePz(voucher);
			if (saveWhat.equals("save")) {
				// 若需要自动审核或自动记账,则进行处理
				try {
					String sAutoCHK = this.getCS("U3_GL_AutoCheck");
					String sAutoPOS = this.getCS("GL_IsAutoPos");
					int iTranType = Integer.parseInt(voucher.get("iTranType").toString());
					if (sAutoCHK.equals("y") || sAutoCHK.equals("true")) {// 自动审核
						Map map = importPZ(cGUID, true);
						msg = checkAuditVoucher(map, "system", true);
						if (msg != null) {
							result.put("othermsg_autoaudit", msg);
						} else {
							auditOneVoucher(cGUID, "审核通过", 1, "system", true, iTranType);
						}
					} else if (sAutoPOS.equals("y") || sAutoPOS.equals("true")) {
						if ((iTranType == 101 || iTranType == 102 || iTranType == 103 || iTranType == 105
								|| iTranType == 106)) {// 自动记账

							msg = checkPostVoucher(PzManager.getVoucherByGUID(cGUID));
							if (!msg.equals("")) {
								result.put("othermsg", msg);
							} else {
								postOneVoucher(cGUID, "system");
							}
						}
					}
				} catch (Exception e) {
					if (e instanceof CodeException)
						result.put("othermsg", e.getMessage());
					else if (e instanceof BusinessException)
						result.put("othermsg", e.getMessage());
					else
						try {
							throw e;
						} catch (Exception e1) {
							e1.printStackTrace();
							result.put("othermsg", e1.getMessage() != null ? e1.getMessage() : e1.toString());
						}
				}
			}
			Map map = importPZ(cGUID, true);
			fillVouMap(map.get("cGUID").toString(), map);
			result.put("voucher", map);
			result.put("vlGUIDList", nGUID_List);
		} else if (saveWhat.equals("saveTpl")) {
			String cGUID = SimpleKey.getInstance().genKey();
			voucher.put("cGUID", cGUID);
			List voucherLine = (List) voucher.get("voucherLine");
			for (Object obj : voucherLine) {
				Map item = (Map) obj;
				item.put("cGUID", SimpleKey.getInstance().genKey());
				item.put("cVouGUID", cGUID);
			}
			PzManager.savePzTpl(voucher);
		}
		return result;
	}

	private void fillVouMap(String cGUID, Map map) {
		for (Object obj : (List) map.get("voucherLine")) {
			Map item = (Map) obj;
			if (item.get("cAcctGUID") == null || item.get("cAcctGUID").toString().trim().length() <= 0)
				continue;
			Map km = PzManager.getKmByGUID_Map(item.get("cAcctGUID").toString());
			if (km == null) {
				continue;
			}
			List fzhs = PzManager.getFzhsByKmGUID(km.get("cGUID").toString());
			km.put("FZHS", fzhs);

			if (km.get("iBank") != null && "1".equals(km.get("iBank").toString())) {
				km.put("iBankR", 1);
			} else {
				km.put("iBankR", 0);
			}

			// 该科目是否包含了职员,包含时标记 iBank
			int staffFlag = 0;
			for (Object obj2 : fzhs) {
				if (((Map) obj2).get("cAcctItemTypeName") != null
						&& "职员".equals(((Map) obj2).get("cAcctItemTypeName"))) {
					staffFlag = 1;
				}
			}
			if (staffFlag == 1) {
				km.put("iBank", 1);
			}

			item.put("KM", km);
			Map fm = new HashMap();
			boolean flag1 = false;
			if (km.get("iBank").toString().equals("1")) {
				flag1 = true;
				fm.put("cSettleTypeGUID", item.get("cSettleTypeGUID"));
				fm.put("cSettleTypeName", item.get("cSettleTypeName"));
				fm.put("cSettleNo", item.get("cSettleNo"));
			}
			boolean flag2 = false;
			if (km.get("iContact").toString().equals("1")) {
				flag2 = true;
				fm.put("cTranNo", item.get("cTranNo"));
			}
			if (km.get("iBank").toString().equals("1") || km.get("iContact").toString().equals("1")) {
				fm.put("dTranDate_Tran", item.get("dTranDate"));
			}
			boolean flag3 = false;
			List fzhs_fk_list = new ArrayList();
			fzhs = (List) km.get("FZHS");
			for (Object obj2 : fzhs) {
				Map tMap = (Map) obj2;
				Map m = new HashMap();
				String col = tMap.get("cIDFieldName").toString();
				String tbl = tMap.get("cSQLTableName").toString();
				if (item.get(col) != null && item.get(col).toString().trim().length() > 0) {
					Map h = PzManager.getOneFzhsItemByGUID(tbl, item.get(col).toString());
					m.put("cGUID", tMap.get("cAcctItemTypeGUID"));
					m.put("fk_cGUID", h.get("cGUID"));
					m.put("fk_cCode", h.get("cCode"));
					String sShowMatSpec = this.getCS("GL_ShowVouMatSpec");
					String sSname = h.get("cSName") == null ? "" : h.get("cSName").toString();
					String sName = h.get("cName") == null ? "" : h.get("cName").toString();
					if (sShowMatSpec != null && "y".equalsIgnoreCase(sShowMatSpec)) {
						if ("".equals(sSname)) {
							sSname = sName;
						}
						sSname = sSname
								+ ((h.get("cSpec") != null && !"".equals(h.get("cSpec"))) ? ("(" + h.get("cSpec").toString()
								+ ")") : "");
						sName = sName
								+ ((h.get("cSpec") != null && !"".equals(h.get("cSpec"))) ? ("(" + h.get("cSpec").toString()
								+ ")") : "");
					}
					m.put("fk_cSName", sSname);
					m.put("fk_cName", sName);
					m.put("cIDFieldName", col);
					fzhs_fk_list.add(m);
					flag3 = true;
				}
			}
			if (fzhs_fk_list != null && fzhs_fk_list.size() > 0) {
				fm.put("fzhs_fk", fzhs_fk_list);
			}
			if (flag1 || flag2 || flag3) {
				item.put("FZHS", fm);
			}

		}
		// 凭证状态为1且启用了凭证日期控制时,标识到前台
		if (map.get("iStatus").toString().equals("1")
				&& getCS("GL_VCVoucherControl").equalsIgnoreCase("y")) {
			map.put("control_dVouDate", true);
		}
	}

	public Map importPZ(Map params) {
		String cGuid = params.get("cGUID").toString();
		Map voucher = this.importPZ(cGuid, true);
		if (voucher == null) {// 判断是否该凭证已被删除
			Map msg = new HashMap();
			msg.put("msg", "凭证已经被删除！");
			return msg;
		}
		fillVouMap(cGuid, voucher);
		return voucher;
	}

  /**
   * 导入凭证
   */
public Map importPZpage(Map paraMap) {
    // cGUID is required; a missing key throws NullPointerException.
    String cGUID = paraMap.get("cGUID").toString();

    // A missing fromFlag means 1, a formal voucher; any other number loads a draft. A non-numeric
    // value throws NumberFormatException.
    int fromFlag = paraMap.get("fromFlag") ==null ? 1 : Integer.parseInt(paraMap.get("fromFlag").toString()) ;

    Map centerMap = new HashMap();
    if (fromFlag == 1)
      // 是我们原来的凭证
      centerMap = importPZ(cGUID, true);
    else {
      // 草稿状态的凭证
      centerMap = importTempPZ(cGUID);
    }


    // Both import paths return null when the header row is not found. In that case the caller gets
    // a deleteFlag map and fillVouMap is not called.
    if (centerMap == null) {
      HashMap temp = new HashMap();
      temp.put("msg", "凭证已经被删除！");
      temp.put("deleteFlag", 1);
      return temp;
    } else {
      fillVouMap(cGUID, centerMap);
      return centerMap;
    }
  }

  private Map importPZ(String cGUID, boolean hasLine) {
    // 顶部标题中间部分
    Map centerHeader = PzManager.getVoucherByGUID(cGUID);
    if (centerHeader == null) {
      return null;
    }
    // 分录部分
    List voucherMxs2 = PzManager.getVoucherLineByGUID(cGUID, hasLine);
    centerHeader.put("voucherLine", voucherMxs2);

    // 判断是否含有现金流量分摊
    boolean hasXJLL = false;
    for (Iterator it = voucherMxs2.iterator(); it.hasNext(); ) {
      Map tMap = (Map) it.next();
      // A line counts only when XJLL is a non-empty List; any other type is ignored.
      if ((tMap.get("XJLL") != null) && ((tMap.get("XJLL") instanceof List)) && (((List) tMap.get("XJLL")).size() > 0)) {
        hasXJLL = true;
        break;
      }
    }

    // The key is set only when true. When there is no cash-flow split it is absent, not "false".
    if (hasXJLL) {
      centerHeader.put("hasXJLL", "true");
    }
    return centerHeader;
  }

private Map importTempPZ(String cGUID) {
    // 顶部标题中间部分
    Map centerHeader = PzManager.getTempVoucherByGUID(cGUID);
    if (centerHeader == null) {
      return null;
    }
    // 分录部分
    List voucherMxs2 = PzManager.getTempVoucherLineByGUID(cGUID);
    centerHeader.put("voucherLine", voucherMxs2);
    return centerHeader;
  }
  

  
public Map queryPz(Map paraMap) {
    Map retMap = new HashMap();
    // This overwrites userGUID in the caller's map with the current user before querying.
    paraMap.put("userGUID", SecurityService.getUserId());
    Map pageMap = PzManager.getVoucherList(paraMap, 0);
    List list = (List) pageMap.get("list");
    // With no results only msg is returned, with no browseArr or voucher keys.
    if (list.size() == 0) {
      retMap.put("msg", "没有查到一张凭证！");
      return retMap;
    }
    String[] browseArr = new String[list.size()];
    for (int a = 0; a < list.size(); a++) {
      Map t = (Map) list.get(a);
      String guid = t.get("cGUID").toString();
      browseArr[a] = guid;

    }
    retMap.put("browseArr", browseArr);
    // Only the first voucher is loaded in full. browseArr keeps every GUID in list order so the
    // others can be opened later.
    Map centerMap = importPZ(browseArr[0], true);
    fillVouMap(browseArr[0], centerMap);

    retMap.put("voucher", centerMap);
    return retMap;
  }
  
  
// Replaces the five XML special characters, e.g. "a<b" becomes "a&lt;b". A null argument throws
// NullPointerException.
private static String escapeXml(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '\'': sb.append("&apos;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

public Map getPzlb(Map paraMap) {
    Map retMap = new HashMap();
    String xmlStr = "";
    String txtStr = "";
    // 是第几页
    int current = 1;
    String methodForCall = "";

    if (paraMap.get("pageFlag") != null) {
      current = Integer.parseInt(paraMap.get("pageFlag").toString());
    }
    // These settings must parse as integers; they set the decimal places for price and quantity.
    int pricelen= Integer.parseInt(this.getCS("GL_Param_PriceDecLen"));
    int qtylen=Integer.parseInt(this.getCS("GL_Param_QtyDecLen"));
    String settleShow = this.getCS("GL_ShowSettleType");
    String FacItemShow= this.getCS("GL_ShowFAcItem");
    


    paraMap.put("userGUID", SecurityService.getUserId());
    
    if (paraMap.get("methodForCall") != null)//是由一级页面的哪部分触发的函数
      methodForCall = paraMap.get("methodForCall").toString();
    Map pageMap = null;
    // Matching "coQuery" ignores case; every other value, or none, uses the plain list query.
    if ((methodForCall != null) && ("coQuery".equalsIgnoreCase(methodForCall)))//是否是综合查询
    {
      pageMap = PzManager.getVoucherListByCoQqury(paraMap, current);
    } else {
      pageMap = PzManager.getVoucherList(paraMap, current);
    }
    List list = (List) pageMap.get("list");
    List mxlist = (List) pageMap.get("mxlist");

    // Only page 1 builds the grid XML with nested detail rows. Any other pageFlag builds a flat
    // table from the caller's column titles, alignments and widths.
    if (current == 1) {
      xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>";
      Map voucherMxs = new HashMap();
      // Groups detail lines by their voucher GUID. Lines keep their mxlist order within each
      // voucher.
      for (int i = 0; i < mxlist.size(); i++) {
        Map tMap = (Map) mxlist.get(i);
        String cGUID = tMap.get("cVouGUID").toString();
        if (voucherMxs.get(cGUID) == null) {
          List temp = new ArrayList();
          temp.add(tMap);
          voucherMxs.put(cGUID, temp);
        } else {
          List  temp = (List) voucherMxs.get(cGUID);
          temp.add(tMap);
          voucherMxs.put(cGUID, temp);
        }
      }
      
      for (int a = 0; a < list.size(); a++) {
        Map voucher = (Map) list.get(a);
        // 根据用户列表补全审核人、出纳、记账人名称
        List<Map> userlist = PzManager.getUserList(null);
        Map  userinfo=new HashMap();
        if(userlist != null && userlist.size() > 0){
        	for (Map user : userlist) {
				// Keyed by cPKID; the lookups below use the string form of each GUID.
				userinfo.put(user.get("cPKID"), user.get("cDESCP"));
			}
        }
        // A name is filled in only when it is missing and the GUID maps to a known user.
        if((voucher.get("cAuditorName")==null)&&(voucher.get("cAuditorGUID")!=null)&& (!"".equals(voucher.get("cAuditorGUID")))&&(userinfo!=null)&&(userinfo.get(voucher.get("cAuditorGUID").toString())!=null))
        {
        	voucher.put("cAuditorName", userinfo.get(voucher.get("cAuditorGUID").toString()));
        }
        if((voucher.get("cCashierName")==null)&&(voucher.get("cCashierGUID")!=null)&& (!"".equals(voucher.get("cCashierGUID")))&&(userinfo!=null)&&(userinfo.get(voucher.get("cCashierGUID").toString())!=null))
        {
        	voucher.put("cCashierName", userinfo.get(voucher.get("cCashierGUID").toString()));
        }
        if((voucher.get("cPosterName")==null)&&(voucher.get("cPosterGUID")!=null)&& (!"".equals(voucher.get("cPosterGUID")))&&(userinfo!=null)&&(userinfo.get(voucher.get("cPosterGUID").toString())!=null))
        {
        	voucher.put("cPosterName", userinfo.get(voucher.get("cPosterGUID").toString()));
        }
        // Detail rows are nested inside this row and it is closed after them. A status of "2"
        // gives the row a highlighted background.
        xmlStr = xmlStr + "<row id='" + voucher.get("cGUID").toString() + 
          "' style='color:#0031E4' " + 
          (voucher.get("iStatus").toString().equals("2") ? " bgColor='#FEEFEE'" : "") + 
          " >";
        xmlStr = xmlStr + "<userdata name='iStatus'>" + 
          voucher.get("iStatus").toString() + "</userdata>";

        xmlStr = xmlStr + Util.getXML("cell", voucher.get("cAuditorName"));
        xmlStr = xmlStr + Util.getXML("cell", voucher.get("cCashierName"));
        xmlStr = xmlStr + Util.getXML("cell", voucher.get("cPosterName"));
        xmlStr = xmlStr + 
          Util.getXML("cell", 
          (voucher.get("cVouTypeCode") == null ? "" : 
          voucher.get("cVouTypeCode").toString()) + 
          "-" + 
          voucher.get("cCode"));
        // Only the text before the first space is kept, which drops any time part.
        xmlStr = xmlStr + 
          Util.getXML("cell", 
          voucher.get("dVouDate").toString().split(" ")[0]);
        xmlStr = xmlStr + Util.getXML("cell", voucher.get("cCreatorName"));
        List  details = (List) voucherMxs.get(voucher.get("cGUID").toString());
        String summary = "";
        if ((details != null) && (details.size() > 0)) {
          for (int i = 0; i < details.size(); i++) {
            // The summary comes from the detail whose iRows is "1". If there is none, the cell
            // stays empty.
            if ("1".equals(((Map) details.get(i)).get("iRows").toString())) {
              summary = ((Map) details.get(i)).get("cSummary").toString();
              break;
            }
          }
        }
        xmlStr = xmlStr + Util.getXML("cell", summary);
        // Empty cells are placeholders that keep the voucher row's columns aligned with its detail
        // rows. This one sits under the account, and the four further below sit under currency,
        // foreign amount, price and quantity.
        xmlStr = xmlStr + "<cell></cell>";
        xmlStr = xmlStr + Util.getNumXML("cell", voucher.get("iDebitTotal"), 2);
        xmlStr = xmlStr + Util.getNumXML("cell", voucher.get("iCreditTotal"), 2);
        
        xmlStr = xmlStr + "<cell></cell>";
        xmlStr = xmlStr + "<cell></cell>";
        xmlStr = xmlStr + "<cell></cell>";
        xmlStr = xmlStr + "<cell></cell>";
        xmlStr = xmlStr + 
          Util.getXML("cell", voucher.get("iStatusName"));
        xmlStr = xmlStr + 
          Util.getXML("cell", 
          voucher.get("cSysName"));

        for (int l = 0; details != null && l < details.size(); l++) {
          Map tMap = (Map) details.get(l);
          // The detail row id combines the voucher and detail GUIDs so that it is unique across
          // all vouchers in the grid.
          xmlStr = 
            xmlStr + 
            "<row id='" + 
            voucher.get("cGUID").toString() + 
            "_" + 
            tMap.get("cGUID").toString() + 
            "'" + 
            (tMap.get("iStatus").toString().equals("2") ? 
            " bgColor='#FEEFEE'" : "") + 
            ">";

          // Six empty cells line the summary up under the voucher row's summary column. The
          // voucher row has six cells before its summary. Changing either row's cell count shifts
          // every column after it.
          xmlStr = xmlStr + "<cell></cell>";
          xmlStr = xmlStr + "<cell></cell>";
          xmlStr = xmlStr + "<cell></cell>";
          xmlStr = xmlStr + "<cell></cell>";
          xmlStr = xmlStr + "<cell></cell>";
          xmlStr = xmlStr + "<cell></cell>";
          // GL_ShowSettleType "y" shows the display summary instead of the plain one.
          if ("y".equalsIgnoreCase(settleShow)) {
            xmlStr = xmlStr + 
              Util.getXML("cell", tMap.get("cSummDispName"));
          } else {
            xmlStr = xmlStr + 
              Util.getXML("cell", tMap.get("cSummary"));
          }
          
          // If iLevel is absent, the level defaults to 1.
          int level = 1;
          if(tMap.get("iLevel")!=null){
          	level = Integer.parseInt(tMap.get("iLevel").toString());
          }
          String acct = "";
          // The account is built only when the display name has a '-' after its first character.
          // If it doesn't, acct stays empty and none of the auxiliary items below are appended
          // either.
          if ((tMap.get("cAcctDispName").toString().length() > 0) && 
            (tMap.get("cAcctDispName").toString().indexOf("-") > 0)) {
            String[] tArr = tMap.get("cAcctDispName")
              .toString().split("-");
            // This keeps the first segment plus iLevel further segments. For example, "1001-A-B"
            // with level 1 gives "1001-A". If there are fewer than level+1 segments, the account
            // part is left empty, but the auxiliary items are still appended.
            if(tArr.length>=(level+1)){
            	 acct = acct + tArr[0];
                 for (int i = 1; i <= level; i++) {
                   acct = acct + "-" + tArr[i];
                 }
            }
             if ((tMap.get("cDeptCode") != null) && (tMap.get("cDeptName") != null)) {
            	 // GL_ShowFAcItem "cname" shows only the name, "ccode" shows only the code, and
            	 // any other value shows "code-name". Each item is added only when both its code
            	 // and name are present, always in this order: department, employee, customer,
            	 // supplier, material, store, then custom items 1 to 10.
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cDeptName") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cDeptCode") : tMap.get("cDeptCode") + "-" + tMap.get("cDeptName"))));
             }
             if ((tMap.get("cEmpCode") != null) && (tMap.get("cEmpName") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cEmpName") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cEmpCode") : tMap.get("cEmpCode") + "-" + tMap.get("cEmpName"))));
         	} 
             if ((tMap.get("cCustCode") != null) && (tMap.get("cCustName") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cCustName") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cCustCode") : tMap.get("cCustCode") + "-" + tMap.get("cCustName"))));
         
         	} 
             if ((tMap.get("cSupCode") != null) && (tMap.get("cSupName") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cSupName") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cSupCode") : tMap.get("cSupCode") + "-" + tMap.get("cSupName"))));
         	} 
             if ((tMap.get("cMateCode") != null) && (tMap.get("cMateName") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cMateName") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cMateCode") : tMap.get("cMateCode") + "-" + tMap.get("cMateName"))));
             	// The spec is appended in parentheses only when GL_ShowVouMatSpec is "y". The
             	// setting is read again for each material line.
             	if(tMap.get("cSpec")!=null){
             		String cVouMatSpec = this.getCS("GL_ShowVouMatSpec");
                    if (cVouMatSpec != null && "y".equalsIgnoreCase(cVouMatSpec)) {  
                        acct += "("+tMap.get("cSpec").toString()+")";
                    }         		 	
             	}
         	} 
             if ((tMap.get("cStorCode") != null) && (tMap.get("cStorName") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cStorName") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cStorCode") : tMap.get("cStorCode") + "-" + tMap.get("cStorName"))));
         	} 
             // 自定义辅助项1-10
             if ((tMap.get("cAccItemCode1") != null) && 
               (tMap.get("cAccItemName1") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName1") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode1") : tMap.get("cAccItemCode1") + "-" + tMap.get("cAccItemName1"))));
                
             }
             if ((tMap.get("cAccItemCode2") != null) && 
               (tMap.get("cAccItemName2") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName2") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode2") : tMap.get("cAccItemCode2") + "-" + tMap.get("cAccItemName2"))));
            
            }
             if ((tMap.get("cAccItemCode3") != null) && 
               (tMap.get("cAccItemName3") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName3") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode3") : tMap.get("cAccItemCode3") + "-" + tMap.get("cAccItemName3"))));
             
             }
            
             if ((tMap.get("cAccItemCode4") != null) && 
               (tMap.get("cAccItemName4") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName4") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode4") : tMap.get("cAccItemCode4") + "-" + tMap.get("cAccItemName4"))));
         
             }
             if ((tMap.get("cAccItemCode5") != null) && 
               (tMap.get("cAccItemName5") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName5") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode5") : tMap.get("cAccItemCode5") + "-" + tMap.get("cAccItemName5"))));
          
             }
             if ((tMap.get("cAccItemCode6") != null) && 
               (tMap.get("cAccItemName6") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName6") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode6") : tMap.get("cAccItemCode6") + "-" + tMap.get("cAccItemName6"))));
      
             }
             if ((tMap.get("cAccItemCode7") != null) && 
               (tMap.get("cAccItemName7") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName7") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode7") : tMap.get("cAccItemCode7") + "-" + tMap.get("cAccItemName7"))));
            
             }
             if ((tMap.get("cAccItemCode8") != null) && 
               (tMap.get("cAccItemName8") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName8") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode8") : tMap.get("cAccItemCode8") + "-" + tMap.get("cAccItemName8"))));
            
             }
             if ((tMap.get("cAccItemCode9") != null) && 
               (tMap.get("cAccItemName9") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName9") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode9") : tMap.get("cAccItemCode9") + "-" + tMap.get("cAccItemName9"))));
             
             }
             if ((tMap.get("cAccItemCode10") != null) && 
               (tMap.get("cAccItemName10") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName10") : (("ccode".equalsIgnoreCase(FacItemShow)  ? tMap.get("cAccItemCode10") : tMap.get("cAccItemCode10") + "-" + tMap.get("cAccItemName10"))));
         
             }
             
          }
          xmlStr = xmlStr + 
            Util.getXML("cell", acct);
          xmlStr = xmlStr + 
            Util.getNumXML("cell", tMap.get("iDebitAMT"), 2);
          xmlStr = xmlStr + 
            Util.getNumXML("cell", tMap.get("iCreditAMT"), 2);
          xmlStr = xmlStr + 
            Util.getXML("cell", tMap.get("cCurName"));
          BigDecimal tempD = new BigDecimal("0.0");
          BigDecimal tempC = new BigDecimal("0.0");
          if (tMap.get("iCreditAMT_F") != null) {
            tempC = new BigDecimal(tMap.get("iCreditAMT_F").toString());
          }
          if (tMap.get("iDebitAMT_F") != null) {
            tempD = new BigDecimal(tMap.get("iDebitAMT_F").toString());
          }
          Double dou = tempD.add(tempC).doubleValue();
          // The foreign amount is debit plus credit, e.g. 0 + 12.5 gives 12.5. It is shown only
          // when iNative is "0"; otherwise the cell shows 0.
          if ((tMap.get("iNative") != null) && "0".equals(tMap.get("iNative").toString()))
          {
        	  xmlStr = xmlStr + Util.getNumXML("cell", dou, 2);
          }else xmlStr = xmlStr + Util.getNumXML("cell", "0", 2);
          // An absent or zero price leaves the cell empty; otherwise it is rounded to
          // GL_Param_PriceDecLen places.
          Double priceD = 0.0;
          if (tMap.get("iUnitPrice") != null) {
        	  priceD = Double.parseDouble(tMap.get("iUnitPrice").toString());
          }
          xmlStr = xmlStr + 
              Util.getXML("cell", 
                priceD == 0.0 ? "" : Util.round(priceD, pricelen));
        
          tempD = new BigDecimal("0.0");
          tempC = new BigDecimal("0.0");
          if (tMap.get("iCreditQTY") != null) {
            tempC = new BigDecimal(tMap.get("iCreditQTY").toString());
          }
          if (tMap.get("iDebitQTY") != null) {
            tempD = new BigDecimal(tMap.get("iDebitQTY").toString());
          }
          // The quantity is debit plus credit. Zero leaves the cell empty; otherwise it is rounded
          // to GL_Param_QtyDecLen places.
          Double qtyD = tempD.add(tempC).doubleValue();
         
          xmlStr = xmlStr + 
            Util.getXML("cell", 
            qtyD == 0.0 ? "" : Util.round(qtyD, qtylen));
          xmlStr = xmlStr + "</row>";
        }
        xmlStr = xmlStr + "</row>";
      }

      

      xmlStr = xmlStr + "</rows>";
      // The page count and current page from the manager must parse as integers.
      retMap
        .put("pagenum", Integer.valueOf(Integer.parseInt(pageMap.get("pagenum").toString())));
      retMap
        .put("current", Integer.valueOf(Integer.parseInt(pageMap.get("current").toString())));
      retMap.put("SQL", pageMap.get("SQL"));
      retMap.put("browseArr", pageMap.get("browseArr"));
      retMap.put("SQL", pageMap.get("SQL"));
      retMap.put("XML", xmlStr);
    } else {
      // The three parameters are comma-separated and used by position. widthStr needs at least as
      // many entries as titleStr, and alignStr needs at least 16, otherwise indexing throws
      // ArrayIndexOutOfBoundsException. Each entry is escaped because it is placed inside an
      // attribute or element text.
      String[] titleArr = paraMap.get("titleStr").toString().split(",");
      String[] alignArr = paraMap.get("alignStr").toString().split(",");
      String[] lenArr = paraMap.get("widthStr").toString().split(",");
      for (int i = 0; i < titleArr.length; i++) {
        titleArr[i] = escapeXml(titleArr[i]);
      }
      for (int i = 0; i < alignArr.length; i++) {
        alignArr[i] = escapeXml(alignArr[i]);
      }
      for (int i = 0; i < lenArr.length; i++) {
        lenArr[i] = escapeXml(lenArr[i]);
      }
      // This branch declares GBK encoding, while page 1 declares UTF-8.
      xmlStr = xmlStr + "<?xml version='1.0' encoding='GBK' ?><table>";
      
      xmlStr = xmlStr + "<tr height='26'>";
      for (int i = 0; i < titleArr.length; i++) {
        xmlStr = xmlStr + "<td width='" + lenArr[i] + "' align='center' color='' rowspan='1' colspan='1'>" + titleArr[i] + "</td>";
      }
      xmlStr = xmlStr + "</tr>";

      for (int i = 0; i < list.size(); i++) {
        Map ts = (Map) list.get(i);
        xmlStr = xmlStr + "<tr id='" + ts.get("cGUID") + "' height='28'>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[0] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "cAuditorName") + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[1] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "cCashierName") + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[2] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "cPosterName") + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[3] + "'><![CDATA[" + ts
          .get("cVouTypeCode") + 
          "-" + 
          ts.get("cCode") + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[4] + "'><![CDATA[" + ts.get("dVouDate")
          .toString().split(" ")[0] + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[5] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "cCreatorName") + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[6] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "cSummary") + "]]></td>";
      
        xmlStr =  xmlStr + 
          "<td align='" + alignArr[7] + "'><![CDATA[" + " " + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[8] + "'><![CDATA[" + 
          Util.round(ts.get("iDebitTotal"),2)  + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[9] + "'><![CDATA[" + 
          Util.round(ts.get("iCreditTotal"),2) + "]]></td>";
        xmlStr = xmlStr + 
            "<td align='" + alignArr[10] + "'><![CDATA["  + " " + "]]></td>";
          xmlStr = xmlStr + 
            "<td align='" + alignArr[11] + "'><![CDATA["  + " " + "]]></td>";
          xmlStr = xmlStr + 
            "<td align='" + alignArr[12] + "'><![CDATA["  + " " + "]]></td>";
          xmlStr = xmlStr + 
            "<td align='" + alignArr[13] + "'><![CDATA["  + " " + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[14] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "iStatusName") + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[15] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "cSysName") + "]]></td>";
        xmlStr = xmlStr + "</tr>";
      }
      xmlStr = xmlStr + "</table>";
      retMap.put("XML", xmlStr);
    }

    // txtStr is never changed in this method, so msg is always empty here.
    retMap.put("msg", txtStr);
    retMap.put("CS_pzlb", getPzParaMap());
    return retMap;
  }

	

	@Override
	/**
	 * 按操作类型分派到对应的凭证操作前校验。
	 * **/
	@SuppressWarnings("unchecked")
	public Map checkOnePzlbVoucher(Map checkParams) {
		// The act key must be present, because toString is called on it.
		String act = checkParams.get("act").toString();
		Map checkResult = null;
		if (act.equals("auditor")){// 审核
			checkResult = auditVoucherPre(checkParams);
		}else if (act.equals("un_auditor")) {// 反审核
			checkResult = unAuditVoucherPre(checkParams);
		} else if (act.equals("cashier")) {// 出纳签字
			checkResult = cashierVoucherPre(checkParams);
		} else if (act.equals("un_cashier")) {// 弃出纳签字
			checkResult = unCashierVoucherPre(checkParams);
		} else if (act.equals("poster")) {// 过账
			checkResult = postVoucherPre(checkParams);
		} else if (act.equals("un_poster")) {// 弃过账
			checkResult = unPostVoucherPre(checkParams);
		} else if (act.equals("zuofei")) {// 凭证作废
			checkResult = zuofeiVoucherPre(checkParams);
		} else if (act.equals("un_zuofei")) {// 取消作废
			checkResult = unZuofeiVoucherPre(checkParams);
		} else if (act.equals("red")) {// 红冲
			checkResult = redVoucherPre(checkParams);
		} else if (act.equals("modify")) { // 改单
			// This modifies the caller's map before it is validated.
			checkParams.put("flag", 1);// 修改凭证标识
			checkResult = modifyVoucherPre(checkParams);
		}
		// An unrecognised act returns null. A missing act throws.
		return checkResult;
	}
	
	/**
	 * 检验结算号的借贷方向及开票金额
	 * **/
	@SuppressWarnings({ "static-access", "unchecked" })
	@Override
	public Map checkCheque(Map checkParams) {	
    	Map checkResult = new HashMap();
    	Map checkArr = new HashMap();
    	List jshArr=(List) checkParams.get("jshArr");
    	String cPZGUID = checkParams.get("pzGUID") == null ? "" : checkParams.get("pzGUID").toString();
    	String cPzTempGUID = checkParams.get("pzTempGUID") == null ? "" : checkParams.get("pzTempGUID").toString();
    	Map credit = new HashMap();
    	Map debit = new HashMap();
    	
    	Iterator<Map> it = jshArr.iterator();
    	while (it.hasNext()) {
    		Map row = it.next();
    		String acctGuid = row.get("acctGUID").toString();// 借/贷方科目ID
    		String settleNo = row.get("cSettleNo").toString();// 结算号
    		// jfje and dfje must be present in every row, or toString throws. An empty string
    		// counts as zero.
    		String jfje = row.get("jfje").toString();// 借方金额
    		String dfje = row.get("dfje").toString();// 贷方金额
    		
    		//----------凭证保存之分录行的判断信息-----------
    		Map kmM = PzManager.getKmByGUID_Map(acctGuid);
    		if (kmM == null) {
    			checkResult.put("msg", "凭证行 " + row.get("iRows") + " 科目 不存在");
    			return checkResult;
    		}
    		
    		
    		
    		BigDecimal jf = new BigDecimal("0.0");
    		if (jfje != null && jfje.length() > 0) {
    			jf = new BigDecimal(jfje);
    		}
    		
    		BigDecimal df = new BigDecimal("0.0");
    		if (dfje != null && dfje.length() > 0) {
    			df = new BigDecimal(dfje);
    		}
    		
    		BigDecimal zero = new BigDecimal("0.0");
    		
    		// 借贷金额合计
    		BigDecimal sum = jf.add(df);
    		
    		// Debit and credit amounts are added together for each settlement number. For example,
    		// rows for S1 with debit 100 and debit 50 give 150, which is later compared with the
    		// invoiced amount.
    		if (checkArr.containsKey(settleNo)) {
    			checkArr.put(settleNo, ((BigDecimal) checkArr.get(settleNo)).add(sum));
    		} else {
    			checkArr.put(settleNo, sum);
    		}

    		// 同一结算号不能同时出现在借贷方
    		if (jf.doubleValue()!=zero.doubleValue() ) {
    			if (credit.get(settleNo) != null) {
    				checkResult.put("msg", "结算号 " + settleNo + " 不能同时出现在借贷方");
    				return checkResult;
    			} else {
    			    // 已保存的凭证中该结算号也不能出现在贷方
    			    debit.put(settleNo, true);
				  	// Saved voucher data is looked up with the current voucher's GUID. A non-zero
				  	// amount on the opposite side also rejects the row.
				  	Map vouderM = PzManager.getVoucherBySettleNo(settleNo, cPZGUID);
					if (vouderM != null && vouderM.get("iCreditAMT") != null
							&& Double.parseDouble(vouderM.get("iCreditAMT")
									.toString()) != 0) {
						checkResult.put("msg", "结算号 " + settleNo + " 不能同时出现在借贷方");
						return checkResult;
					}
    			}
    		}

    		if (df.doubleValue()!=zero.doubleValue() ) {
    			
    			
    			if (debit.get(settleNo) != null) {
    				checkResult.put("msg", "结算号 " + settleNo + " 不能同时出现在借贷方");
    				return checkResult;
    			} else {
    				// 已保存的凭证中该结算号也不能出现在借方
        				credit.put(settleNo, true);
					  	Map vouderM = PzManager.getVoucherBySettleNo(settleNo, cPZGUID);
						if (vouderM != null && vouderM.get("iDebitAMT") != null
								&& Double.parseDouble(vouderM.get("iDebitAMT")
										.toString()) != 0) {
							checkResult.put("msg", "结算号 " + settleNo + " 不能同时出现在借贷方");
							return checkResult;
						}
    			}
    		}
		}

    	
    	//核查原始凭证的数据来源，来源不是5的不做开票控制
    	if (cPzTempGUID != null &&	!"".equals(cPzTempGUID)&&cSubSysType!=""&&"CA".equalsIgnoreCase(cSubSysType))
    	{
    		Map tempVoucher=PzManager.getTempVoucherByGUID(cPzTempGUID);	//获取临时凭证
    		// Remarks ending in 汇总生成凭证 skip the data-source scan.
    		String accState = tempVoucher.get("cRemark") != null ? tempVoucher.get("cRemark").toString() : "";
    		 if(accState != ""&&!"".equals(accState)&&!accState.endsWith("汇总生成凭证"))
    		 {
    			 String bills=tempVoucher.get("cBills")!=null?tempVoucher.get("cBills").toString():"";	//原始凭证附件
    			 if(!"".equals(bills))
    			 {
    				 StringBuffer sBill=new StringBuffer(bills);
    				 int flag=0;
    				 int pos1=0;
    				 int pos2=0;
    				 while(sBill.length()>0)
    				 {
    					 //取出最后一个bill的内容
    					 pos1= sBill.lastIndexOf("bill timeStamp");
    					 if(pos1<0)
    					 {
    						 break;
    					 }
    					 int billStart=pos1;
    					 String sBill2=sBill.substring(pos1);
    					 StringBuffer sBuffer2=new StringBuffer(sBill2);
    					 pos1= sBuffer2.indexOf(">")+pos1+1;
    					 pos2=sBill.lastIndexOf("</bill>");
    					 
    					if(pos1<=0||pos2<=0)
    					{
    						break;
    					}
    					
					    					
					    // The text between the '>' that ends the last "bill timeStamp" tag and the
					    // last "</bill>" is taken as a voucher GUID. For example, ...<bill
					    // timeStamp="t">G7</bill> gives G7. Bills are read from the end and
					    // removed one at a time.
					    String pzGUID=sBill.substring(pos1, pos2);
					    Map IDataSourceM=PzManager.getIDataSourceByGUID(pzGUID);
					    if(IDataSourceM==null)
					    {
					    	// A bill with no data-source record stops the scan, and the
					    	// invoice-amount check still runs.
					    	break;
					    }
					    Object iDataSource = IDataSourceM.get("iDataSource");
					    String isDataSource = iDataSource == null ? "" : iDataSource.toString();
					    if(!"".equals(isDataSource)&&!"5".equals(isDataSource))
					    {
					    	// Any referenced bill with a non-empty data source other than "5" ends
					    	// the method here. This skips the invoice-amount check below, so the
					    	// result may be empty.
					    	return checkResult;
					    }
					    
					    // 去掉已处理的最后一个bill
					    sBill=new StringBuffer(sBill.substring(0,billStart));
    				 }
    			 }
    		}
    		
    	}
    	
    	// Messages here do not return early. A later settlement number overwrites msg or
    	// remainMsg, and HashMap order decides which one remains.
    	Set<String> keyList = checkArr.keySet();
    	Iterator<String> iter = keyList.iterator();
    	while(iter.hasNext()){
    		String settleNo = iter.next();
    		BigDecimal sum = (BigDecimal) checkArr.get(settleNo);
    		Map cheque = PzManager.checkCheque(settleNo);
    		if (cheque != null) {
    			if (cheque.get("iWriteOffAmount") == null) {
    				checkResult.put("msg", "没有开票金额，不能生成凭证!");
    			}else if (sum.compareTo(new BigDecimal(cheque.get("iWriteOffAmount").toString())) > 0) {
    				checkResult.put("remainMsg", "结算号" + settleNo + "的金额超过了该结算票号的金额");
    			}
    		}
    	}

    	return checkResult;
    }
	
	/**
	 * 检验预算控制，待报销的分录（科目）
	 * **/
	@SuppressWarnings({ "unchecked", "static-access" })
	@Override
	public Map checkBudget(Map checkParams) {
    	Map result = new HashMap();
    	
    	
    	// 控制开关
    	Map accOpen = PzManager.getAccState("BM");
    	// When there is no BM state record, budget control is off and an empty map is returned.
    	if (accOpen == null) {
    		return result;
    	}
    	
    	List checkArr=(List) checkParams.get("checkArr");
    	String cPZGUID = checkParams.get("pzGUID") == null ? "" : checkParams.get("pzGUID").toString();
    	String dVouDate = checkParams.get("dVouDate").toString();
    	
    	// 当前期间
    	Map currentPeriod = this.getPeriod();
		String cur_year = (String) currentPeriod.get("iYear");
		String cur_month = (String) currentPeriod.get("iMonth");
		
		// 凭证日期所在期间
		Map dvp = this.getPeriod(dVouDate);
    	String vp_year = dvp.get("iYear").toString();// 凭证期间年
    	String vp_month = dvp.get("iMonth").toString();// 凭证期间月
		
		
		//------1、按科目及辅助核算汇总分录金额---------
		Map checkMap = new HashMap();
		Iterator<Map> it = checkArr.iterator();
		while (it.hasNext()) {
			Map row = it.next();
			String acctGuid = row.get("acctGUID").toString();// 借/贷方科目ID
			String groupID = acctGuid;
			String jfje = row.get("jfje").toString();// 借方金额
			String dfje = row.get("dfje").toString();// 贷方金额
			Map fzhs = null;// 分录辅助核算
			if (!(row.get("FZHS") == null)) {
				fzhs = (Map) row.get("FZHS");
			}
			// ----------凭证保存之分录行的判断信息-----------
			Map kmM = PzManager.getKmByGUID_Map(acctGuid);
			if (kmM == null) {
				result.put("msg", "凭证行 " + row.get("iRows") + " 科目 不存在");
				return result;
			}
			String acctOrient = kmM.get("iBalanceDir").toString();
			String acctName = kmM.get("cName").toString();
			BigDecimal jf = new BigDecimal("0.0");
			if (jfje != null && jfje.length() > 0) {
				jf = new BigDecimal(jfje);
			}
			BigDecimal df = new BigDecimal("0.0");
			if (dfje != null && dfje.length() > 0) {
				df = new BigDecimal(dfje);
			}
			
			// 按科目余额方向计算的净额
			BigDecimal amount = new BigDecimal(acctOrient).multiply(jf.subtract(df));
			Map itemMap = new HashMap();
			itemMap.put("acctName", acctName);
			itemMap.put("acctGUID", kmM.get("cGUID"));
			itemMap.put("acctOrient", acctOrient);
			Map cashItemM = new HashMap();
			if (fzhs != null && !fzhs.isEmpty()) {
				Map fzhs_ceil = fzhs;
				if ((fzhs_ceil != null) && (fzhs_ceil.get("fzhs_fk") != null)) {
					List fzhs_ceid = (List) fzhs_ceil.get("fzhs_fk");
					Iterator it2 = fzhs_ceid.iterator();
					while (it2.hasNext()) {
						Map row2 = (Map) it2.next();
						cashItemM.put(row2.get("cIDFieldName"), row2.get("fk_cGUID"));
						itemMap.put(row2.get("cIDFieldName").toString().replace("GUID", "Code"), row2.get("fk_cCode"));
						itemMap.put(row2.get("cIDFieldName").toString().replace("GUID", "Name"), row2.get("fk_cName"));
						// The group key is the account GUID followed by ",field:guid" for each
						// auxiliary item, such as A1,cDeptGUID:D9. The same items in another order
						// form a separate group. The key is split back apart below.
						groupID += ("," + row2.get("cIDFieldName") + ":" + row2.get("fk_cGUID"));
					}
				}
			}


			// -------按凭证日期取预算----------
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date vou = new Date();
			// If the voucher date does not parse, the stack trace is printed and the current date
			// is used to look up the budget.
			try {
				vou = sdf.parse(dVouDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			Map budgetM = PzBudgetUtil.getAcctBudget(acctGuid, vou, cashItemM);
			if (budgetM == null) {
				continue;
			}

			// As the inline note says, ctrlType i013 means the row is not checked and is left out
			// of every group.
			if ("i013".equals(budgetM.get("ctrlType"))) {
				// 不控制跳过
				continue;
			}
			// Auxiliary items narrow the amount-control lookup only when the budget is per item
			// (isItemBudget "1").
			budgetM.putAll(PzBudgetUtil.getBudAmtCtrlType(Integer.parseInt(vp_year),Integer.parseInt(vp_month), acctGuid,
					"1".equals(budgetM.get("isItemBudget")) ? cashItemM : null));
			itemMap.put("budgetM", budgetM);
			itemMap.put("fzhsM", cashItemM);
			// Rows in the same group add their net, debit and credit amounts to the earlier
			// totals. The group entry is then replaced, so its budget data comes from the latest
			// row.
			if (checkMap.containsKey(groupID)) {
	    	   	Map checkMapM = (Map) checkMap.get(groupID);
	    	   	BigDecimal checkJe = new BigDecimal(checkMapM.get("je").toString()).add(amount);
	    	    BigDecimal checkJf = new BigDecimal(checkMapM.get("jf").toString()).add(jf);	
	    	    BigDecimal checkDf = new BigDecimal(checkMapM.get("df").toString()).add(df);	
	    	    itemMap.put("je", checkJe);
	    	    itemMap.put("jf", checkJf);
	    	    itemMap.put("df", checkDf);
			} else {
				itemMap.put("je", amount);
				itemMap.put("jf", jf);
				itemMap.put("df", df);
			}
			checkMap.put(groupID, itemMap);
		}

		String msg = "";
		String remainMsg = "";
		
		
		// -------假如金额超过预算，进行管控---------
		int num = 2;// 默认小数点精确到2位
		// The decimal places come from the GL_Param_CurrDecLen preference and default to 2. The
		// rounding mode 4 passed to setScale is half-up, so 12.345 becomes 12.35.
		String noDigits = Prefer.get("GL_Param_CurrDecLen");
		if (noDigits != null && !"".equals(noDigits)) {
			num = Integer.parseInt(noDigits);
		}

		// 逐个分组校验是否超预算
		Set<String> itemsetNew = checkMap.keySet();
		Iterator<String> itNew = itemsetNew.iterator();
		while (itNew.hasNext()) {
			String groupID = itNew.next();
			String[] itemNew = groupID.split(",");
			String acctGUID = itemNew[0];
			Map content = new HashMap();
			List cashItem = new ArrayList();
			Map budgetMNew = (Map) checkMap.get(groupID);
			Map budgetM = (Map) budgetMNew.get("budgetM");
			if (budgetM == null) {
				continue;
			}
			String budgetType = budgetM.get("budgetType").toString();
			String mounth = "";
			// This builds the period label used in messages, and i004 uses the voucher month. An
			// unknown budget type leaves the label empty.
			if ("i001".equals(budgetType)) {
				mounth = "年";
			} else if ("i002".equals(budgetType)) {
				mounth = "半年";
			} else if ("i003".equals(budgetType)) {
				mounth = "季度";
			} else if ("i004".equals(budgetType)) {
				mounth = vp_month + "月";
			}

			String isItemBudget = budgetM.get("isItemBudget").toString();
			BigDecimal budgetAmt = new BigDecimal(budgetM.get("budgetAmt").toString());
			
	   	   	// A group without an amount-control type is not checked.
	   	   	if (budgetM.get("amtCtrlType") == null) {
        		continue;
        	}
	   	   	
			String amtCtrlType = budgetM.get("amtCtrlType").toString();
			String ctrlType = budgetM.get("ctrlType").toString();
			String tbFs_month = PzBudgetUtil.getMonthStr(budgetType,
					Integer.parseInt(vp_month));
			String acctName = budgetMNew.get("acctName").toString();
			for (int i = 1; i < itemNew.length; i++) {
				String[] temp = itemNew[i].split(":");
				// Only well-formed "field:guid" parts become auxiliary filters. Per-item budgets
				// also append the item's code and name to the account label.
				if (temp.length == 2) {
					Map itemM = new HashMap();
					itemM.put("cAssistFieldName", temp[0]);
					itemM.put("cAssistDataGUID", temp[1]);
					cashItem.add(itemM);
					if ("1".equals(isItemBudget)) {
						acctName += ("-【" + budgetMNew.get(temp[0].replace("GUID", "Code")) + "】" + budgetMNew
								.get(temp[0].replace("GUID", "Name")));
					}
				}
			}
			BigDecimal je = new BigDecimal(budgetMNew.get("je").toString());
			BigDecimal jf = new BigDecimal(budgetMNew.get("jf").toString());
			BigDecimal df = new BigDecimal(budgetMNew.get("df").toString());
			// -----期初余额及发生额
			Map KmYE = null;
			Map tb_FsM = null;

			if ("1".equals(isItemBudget) && cashItem != null
					&& cashItem.size() > 0) {
				KmYE = PzManager.getAssistYe(acctGUID, cashItem, cur_year, cur_month);
				tb_FsM = PzManager.getFs(acctGUID, cashItem, vp_year, tbFs_month,
						2, cPZGUID);
			} else {
				KmYE = PzManager.getKmYe(acctGUID, cur_year, cur_month);
				tb_FsM = PzManager.getFs(acctGUID, null, vp_year, tbFs_month,
						2, cPZGUID);
			}
			// The opening balance is taken for the current period, while the movements are taken
			// for the voucher's period. This voucher's totals are then added to both.
			BigDecimal je_qc = KmYE != null ? new BigDecimal(KmYE.get("balance")
					.toString()) : new BigDecimal("0.0");
			BigDecimal sqzf = tb_FsM == null || tb_FsM.get("iDebitAMT") == null ? new BigDecimal(
					"0.0") : new BigDecimal(tb_FsM.get("iDebitAMT").toString());
			BigDecimal sqhd = tb_FsM == null || tb_FsM.get("iCreditAMT") == null ? new BigDecimal(
					"0.0") : new BigDecimal(tb_FsM.get("iCreditAMT").toString());
			je_qc = je_qc.add(je);

			sqzf = sqzf.add(jf);
			sqhd = sqhd.add(df);
			// -----未记账金额，取到期间的最后一个月
			String tbWjzFsArr[] = tbFs_month.replace("(", "").replace(")", "").split(",");
			String tbWjzFs_month=tbWjzFsArr[tbWjzFsArr.length-1].replace("'", "");
			
			Map wjzJeM = PzManager.getWjzJe(acctGUID, cashItem, vp_year,
					tbWjzFs_month, cPZGUID);
			BigDecimal wjzzf = wjzJeM == null ? new BigDecimal("0.0") : new BigDecimal(
					wjzJeM.get("debit").toString());
			BigDecimal wjzhd = wjzJeM == null ? new BigDecimal("0.0") : new BigDecimal(
					wjzJeM.get("credit").toString());

			// 余额 = 期初余额 + 未记账净额
			BigDecimal je_qc_qm = je_qc.add(new BigDecimal(budgetMNew.get(
					"acctOrient").toString()).multiply(wjzzf.subtract(wjzhd)));

			if ("i009".equals(amtCtrlType) && sqzf.compareTo(budgetAmt) > 0) {
				// Within each control type, i015 writes to msg and i014 writes to remainMsg. Any
				// other ctrlType adds nothing.
				if ("i015".equals(ctrlType)) {
					msg += acctName + mounth + " 的借方发生额:" + sqzf.setScale(num, BigDecimal.ROUND_HALF_UP) + ",超过预算:"
							+ budgetAmt.setScale(num, BigDecimal.ROUND_HALF_UP) + "\n";
				} else if ("i014".equals(ctrlType)) {
					remainMsg += acctName + mounth + " 的借方发生额:"
							+ sqzf.setScale(num, BigDecimal.ROUND_HALF_UP) + ",超过预算:"
							+ budgetAmt.setScale(num, BigDecimal.ROUND_HALF_UP) + "\n";
				}
			} else if ("i010".equals(amtCtrlType)
					&& sqhd.compareTo(budgetAmt) > 0) {
				if ("i015".equals(ctrlType)) {
					msg += acctName + mounth + " 的贷方发生额:" + sqhd.setScale(num, BigDecimal.ROUND_HALF_UP) + ",超过预算:"
							+ budgetAmt.setScale(num, BigDecimal.ROUND_HALF_UP) + "\n";
				} else if ("i014".equals(ctrlType)) {
					remainMsg += acctName + mounth + " 的贷方发生额:"
							+ sqhd.setScale(num, BigDecimal.ROUND_HALF_UP) + ",超过预算:"
							+ budgetAmt.setScale(num, BigDecimal.ROUND_HALF_UP) + "\n";
				}
			} else if ("i011".equals(amtCtrlType)) {
				if (new BigDecimal(budgetMNew.get("acctOrient").toString())
						.multiply(sqzf.subtract(sqhd)).compareTo(budgetAmt) > 0) {
					if ("i015".equals(ctrlType)) {
						msg += acctName
								+ mounth
								+ " 的发生净额:"
								+ new BigDecimal(budgetMNew.get("acctOrient")
										.toString()).multiply(
										sqzf.subtract(sqhd)).setScale(num, BigDecimal.ROUND_HALF_UP)
								+ ",超过预算:" + budgetAmt.setScale(num, BigDecimal.ROUND_HALF_UP) + "\n";
					} else if ("i014".equals(ctrlType)) {
						remainMsg += acctName
								+ mounth
								+ " 的发生净额:"
								+ new BigDecimal(budgetMNew.get("acctOrient")
										.toString()).multiply(
										sqzf.subtract(sqhd)).setScale(num, BigDecimal.ROUND_HALF_UP)
								+ ",超过预算:" + budgetAmt.setScale(num, BigDecimal.ROUND_HALF_UP) + "\n";
					}
				}
			} else if ("i012".equals(amtCtrlType)) {
				if (je_qc_qm.compareTo(budgetAmt) > 0) {
					if ("i015".equals(ctrlType)
							&& je_qc_qm.compareTo(budgetAmt) > 0) {
						msg += acctName + mounth + " 的余额:"
								+ je_qc_qm.setScale(num, BigDecimal.ROUND_HALF_UP) + ",超过预算:"
								+ budgetAmt.setScale(num, BigDecimal.ROUND_HALF_UP) + "\n";
					} else if ("i014".equals(ctrlType)
							&& je_qc_qm.compareTo(budgetAmt) > 0) {
						remainMsg += acctName + mounth + " 的余额:"
								+ je_qc_qm.setScale(num, BigDecimal.ROUND_HALF_UP) + ",超过预算:"
								+ budgetAmt.setScale(num, BigDecimal.ROUND_HALF_UP) + "\n";
					}
				}
			}
		}
		// Both keys are always set, and they are empty strings when nothing is over budget.
		result.put("msg", msg);
		result.put("remainMsg", remainMsg);
		return result;
    }
	

	
	
	
	/**
	 * 校验父级科目预算控制
	 * ***/
	@SuppressWarnings({ "unchecked", "static-access" })
	public  Map checkParentAcctBudget(Map checkParmas)
	{
		List checkArr=(List) checkParmas.get("checkArr");
		Map result = new HashMap();
				
		
    	// 控制开关
    	Map accOpen = PzManager.getAccState("BM");
    	if (accOpen == null) {
    		return result;
    	}
		
		
		String mesg = "";
		String remainMesg = "";

		Iterator it = checkArr.iterator();

		while (it.hasNext()) {
			Map row = (Map) it.next();
			String acctGuid = row.get("acctGUID").toString();// 借/贷方科目ID
			Map acctM = PzManager.getParentAcct(acctGuid);
			// Each row's account chain is walked upward until getParentAcct returns null. The
			// first parent with a non-empty msg, and then remainMsg, ends the whole check.
			while (acctM != null) {
				String pacctGuid = acctM.get("cParentID") == null ? "" : acctM
						.get("cParentID").toString();
				if (pacctGuid != null && !"".equals(pacctGuid)) {
					//检验
					Map parentAcctResult = new HashMap();
					parentAcctResult = checkParentAcctBudget(pacctGuid, checkParmas);
					//写入信息
					if (parentAcctResult == null) {
						// 逐级向上取父级科目
						acctM = PzManager.getParentAcct(pacctGuid);
						continue;
					}
					
					String parentRet_msg = parentAcctResult.get("msg") == null ? ""
							: parentAcctResult.get("msg").toString();
					if (parentRet_msg != null && !"".equals(parentRet_msg)) {
						result.put("msg", parentRet_msg);
						return result;
					}

					String parentRet_remainMsg = parentAcctResult.get("remainMsg") == null ? ""
							: parentAcctResult.get("remainMsg").toString();
					if (parentRet_remainMsg != null
							&& !"".equals(parentRet_remainMsg)) {
						result.put("remainMsg", parentRet_remainMsg);
						return result;
					}
				} else {
					String mesgT = "凭证行 " + row.get("iRows") + " 的父级科目不存在";
				}

				// 逐级向上取父级科目
				acctM = PzManager.getParentAcct(pacctGuid);
			}
		}

		return result;
	}

	/**
	 * 检查父科目预算
	 * 
	 * @param String
	 * @param Map
	 * @return Map
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public Map checkParentAcctBudget(String cParentAcctGUID,Map m){
		
		Map result = new HashMap();
		List<Map> checkArr = new ArrayList<Map>();
		getAllSubLeafAcctsLM(cParentAcctGUID, checkArr);
		
		String pzGUID = m.get("pzGUID") == null ? "":m.get("pzGUID").toString();
		// dVouDate is required; a missing value throws NullPointerException. A missing pzGUID
		// becomes "".
		String dVouDate = m.get("dVouDate").toString();
		Map<String, String> vouCurPeriod = getPeriod(dVouDate);
		String year = vouCurPeriod.get("iYear").toString();
		String month = vouCurPeriod.get("iMonth").toString();
		
		Map mm = new HashMap();
		BigDecimal jfs_t = new BigDecimal("0.0");
		BigDecimal dfs_t = new BigDecimal("0.0");
		BigDecimal je_t = new BigDecimal("0.0");
		BigDecimal ye_t = new BigDecimal("0.0");
		
		List<Map> arr = new ArrayList<Map>();
		for(Map map:checkArr){
			String acctGUID = map.get("cGUID").toString();
			String iBalanceDir = map.get("iBalanceDir").toString();
			Map m1 = new HashMap();
			m1.put("acctGUID", acctGUID);
			m1.put("iBalanceDir", iBalanceDir);
			arr.add(m1);
			
		}
		
		mm.put("checkArr",arr);
		mm.put("pzGUID", pzGUID);
		mm.put("dVouDate", dVouDate);
		mm.put("cParentAcctGUID", cParentAcctGUID);
		
		Map<String,String> budgetM = new HashMap();
		// A null result means the parent has no budget or its ctrlType is i013, and then no budget
		// check is made.
		Map r = checkBudgetForReOrg(mm);
		if(r == null){
			return null;
		}else{
			jfs_t = new BigDecimal(r.get("jfs_total").toString());
			dfs_t = new BigDecimal(r.get("dfs_total").toString());
			je_t = new BigDecimal(r.get("je_total").toString());
			ye_t = new BigDecimal(r.get("ye_total").toString());
		}
		List<Map> list = (ArrayList<Map>) m.get("checkArr");
		Map currentInput1 = new HashMap();	
		for(Map rr:arr){
			currentInput1.put(rr.get("acctGUID"), rr.get("iBalanceDir"));
		}
		// 叠加本次录入中属于该父科目下级科目的金额
		for(Map map:list){
			if(currentInput1.containsKey(map.get("acctGUID"))){
				String acctguid = map.get("acctGUID").toString();
				BigDecimal jfje = map.get("jfje")==null?new BigDecimal("0.0"):new BigDecimal(map.get("jfje").toString());
				BigDecimal dfje = map.get("dfje")==null?new BigDecimal("0.0"):new BigDecimal(map.get("dfje").toString());
				String iBalanceDir = currentInput1.get(acctguid).toString();
				jfs_t = jfs_t.add(jfje);
				dfs_t = dfs_t.add(dfje);
				// je_t and ye_t move in the same direction for this entry. With iBalanceDir 1,
				// jfje 100 and dfje 30, je_t and ye_t both rise by 70.
				je_t = je_t.add(new BigDecimal(iBalanceDir).multiply(jfje.subtract(dfje)));
				ye_t = ye_t.add(new BigDecimal(iBalanceDir).multiply(jfje.subtract(dfje)));
			}
		}

		Map curAcctMap = new HashMap();
		String key = cParentAcctGUID;
		Map curAcctParentMsg = PzManager.getKmByGUID_Map(cParentAcctGUID);
		String iBalanceDir = curAcctParentMsg.get("iBalanceDir").toString();
		String cName = curAcctParentMsg.get("cName").toString();
		Map curAcct = new HashMap();
		curAcct.put("acctName", cName);
		curAcct.put("acctGUID", curAcctParentMsg.get("cGUID"));
		curAcct.put("acctOrient", iBalanceDir);
		
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		
		// If dVouDate does not parse as yyyy-MM-dd, the budget lookup falls back to the current
		// date.
		try {
			date = format.parse(dVouDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Map budgetM_ = PzBudgetUtil.getAcctBudget(cParentAcctGUID, date, null);
		Map amtCtrlM = null;
		
		if(budgetM_ == null){
			return null;
		}
		else if("i013".equals(budgetM_.get("ctrlType"))){
			return null;
		}else{
			
			amtCtrlM = PzBudgetUtil.getBudAmtCtrlType(Integer.parseInt(year), Integer.parseInt(month), cParentAcctGUID, null);
			budgetM_.putAll(amtCtrlM);
			curAcct.put("budgetM", budgetM_);
			curAcct.put("fzhsM", null);
		}
		
		if(curAcctMap.containsKey(key)){
			Map te = (Map) curAcctMap.get(key);
			BigDecimal aa = new BigDecimal(te.get("je").toString());
			BigDecimal bb = new BigDecimal(te.get("jf").toString());
			BigDecimal cc = new BigDecimal(te.get("df").toString());
			
			curAcct.put("je", aa);
			curAcct.put("jf", bb);
			curAcct.put("df", cc);
		}else{
			curAcct.put("je", "0.0");
			curAcct.put("jf", "0.0");
			curAcct.put("df", "0.0");
		}
		
		curAcctMap.put(key, curAcct);
	        
		String msg = "";
		String remainMsg = "";
		Map row = (Map) curAcctMap.get(key);
		Map budget = (Map)row.get("budgetM");

		if(budget == null || budget.get("amtCtrlType") == null){
			return null;
		}
		else {
			String amtCtrlType = budget.get("amtCtrlType").toString();
			BigDecimal budgetAmt = new BigDecimal(budget.get("budgetAmt").toString());
			String ctrlType = budget.get("ctrlType").toString();
			String budgetType = budget.get("budgetType").toString();
			String budgetTypeStr = "";
			
			// An unknown budgetType leaves the period label empty.
			if("i001".equals(budgetType)){
				budgetTypeStr = "年";
		    }else if("i002".equals(budgetType)){
		    	budgetTypeStr = "半年";
		    }else if("i003".equals(budgetType)){
		    	budgetTypeStr = "季度";
		    }else if("i004".equals(budgetType)){
		    	budgetTypeStr = month+"月";
		    }
			int DecLen = 2;
		    // An unset or empty preference gives 2 decimals; a non-numeric value throws
		    // NumberFormatException.
		    String GL_Param_CurrDecLen = Prefer.get("GL_Param_CurrDecLen");
		    if(GL_Param_CurrDecLen == null || "".equals(GL_Param_CurrDecLen)){
		    	DecLen = 2;
		    }else{
		    	DecLen = Integer.parseInt(GL_Param_CurrDecLen);
		    }
		 
		   if("i009".equals(amtCtrlType)){
		        // Only an amount strictly above the budget is reported; an equal amount passes.
		        // Rounding applies to the message text, not to the comparison: 1000.004 against
		        // 1000 is reported as 1000.00.
		        if(jfs_t.compareTo(budgetAmt)>0){
		        	// ctrlType i015 writes to msg and i014 to remainMsg. Any other ctrlType
		        	// produces no message even when the budget is exceeded.
		        	if("i015".equals(ctrlType)){
		        		msg += curAcct.get("acctName")+budgetTypeStr+" 的借方发生额:"+ jfs_t.setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        } else if("i014".equals(ctrlType)){
			        	remainMsg += curAcct.get("acctName")+budgetTypeStr+" 的借方发生额:"+ jfs_t.setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        }
		        }
		   }else if("i010".equals(amtCtrlType)){
		        if(dfs_t.compareTo(budgetAmt)>0){
		        	if("i015".equals(ctrlType)){
		        		msg += curAcct.get("acctName")+budgetTypeStr+" 的贷方发生额:"+ dfs_t.setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        } else if("i014".equals(ctrlType)){
			        	remainMsg += curAcct.get("acctName")+budgetTypeStr+" 的贷方发生额:"+ dfs_t.setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        }
		        }
		   }else if("i011".equals(amtCtrlType)){
		        // The net amount is signed by the parent account's balance direction, not by each
		        // leaf's.
		        if((new BigDecimal(iBalanceDir).multiply(jfs_t.subtract(dfs_t))).compareTo(budgetAmt)>0){
		        	if("i015".equals(ctrlType)){
		        		msg += curAcct.get("acctName")+budgetTypeStr+" 的发生净额:"+ (new BigDecimal(iBalanceDir).multiply(jfs_t.subtract(dfs_t))).setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        } else if("i014".equals(ctrlType)){
			        	remainMsg += curAcct.get("acctName")+budgetTypeStr+" 的发生净额:"+ (new BigDecimal(iBalanceDir).multiply(jfs_t.subtract(dfs_t))).setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        }
		        }
		   }else if("i012".equals(amtCtrlType)){
		        if(ye_t.compareTo(budgetAmt)>0){
		        	if("i015".equals(ctrlType) && ye_t.compareTo(budgetAmt)>0){
		        		msg += curAcct.get("acctName")+budgetTypeStr+" 的余额:"+ ye_t.setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        } else if("i014".equals(ctrlType) && ye_t.compareTo(budgetAmt)>0){
			        	remainMsg += curAcct.get("acctName")+budgetTypeStr+" 的余额:"+ (ye_t.setScale(DecLen, BigDecimal.ROUND_HALF_UP)) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        }
		        }
		   }
		}
	        
		result.put("msg", msg);
		result.put("remainMsg", remainMsg);
		
		return result;
	}
	
	/**
	 * 汇总父科目下各子科目的发生额和余额
	 * 
	 * @param Map
	 * @return Map
	 */
	@SuppressWarnings("unchecked")
	public Map checkBudgetForReOrg(Map m){
		BigDecimal jfs_t = new BigDecimal("0.0");
		BigDecimal dfs_t = new BigDecimal("0.0");
		BigDecimal je_t = new BigDecimal("0.0");
		BigDecimal ye_t = new BigDecimal("0.0");
		
		Map result = new HashMap();
		List<Map> checkArr = (List<Map>) m.get("checkArr");
		
		// 当前凭证信息
		String pzGUID = m.get("pzGUID") == null ? "":m.get("pzGUID").toString();
		String dVouDate = m.get("dVouDate").toString();
		// Balances are read for the current period, while amounts are read for the voucher date's
		// control period.
		Map<String, String> currentPeriod = getPeriod();
		String currentYear = currentPeriod.get("iYear");
		String currentMonth = currentPeriod.get("iMonth");
		
		// 凭证日期对应的期间
		Map<String, String> vouCurPeriod = getPeriod(dVouDate);
		String year = vouCurPeriod.get("iYear").toString();
		String month = vouCurPeriod.get("iMonth").toString();
		
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		
		try {
			date = format.parse(dVouDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Map budgetM_ = new HashMap();
		Map amtCtrlM = new HashMap();
		Map curAcct = null;
		Map budgetM = null;
		Map fs = null;
		Map wjz = null;
		String[] msArr = null;
		String monthStr = null;
		String useCtrlMonth = "";
		String budgetTypeStr = null;
		String cParentAcctGUID = m.get("cParentAcctGUID").toString();
		
		// 获取传入的子科目的父科目的预算控制方式（半年，月等）和控制方式（预算内控制等）
		budgetM_ = PzBudgetUtil.getAcctBudget(cParentAcctGUID, date, null);
		if(budgetM_ == null){
			return null;
		}else if("i013".equals(budgetM_.get("ctrlType"))){
			return null;
		}else{
			amtCtrlM = PzBudgetUtil.getBudAmtCtrlType(Integer.parseInt(year), Integer.parseInt(month), cParentAcctGUID, null);
			budgetM_.putAll(amtCtrlM);
			budgetTypeStr = budgetM_.get("budgetType").toString();
			useCtrlMonth = PzBudgetUtil.getMonthStr(budgetTypeStr, Integer.parseInt(month));
			monthStr = useCtrlMonth;
		}
		
		Map curAcctMap = new HashMap();

		for(Map m1:checkArr){
			String cAcctGUID = m1.get("acctGUID").toString();
			String key = cAcctGUID;
			BigDecimal jf = new BigDecimal("0.0");
			BigDecimal df = new BigDecimal("0.0");
			
			// 科目信息
			Map KmMap = PzManager.getKmByGUID_Map(cAcctGUID);

			// Stops at the first unknown account and returns a map that holds only msg, without
			// the total entries.
			if(KmMap == null){
		        result.put("msg", "科目 " + cAcctGUID + " 不存在");
		        return(result);
			}else{
				fs = PzManager.getFs(cAcctGUID, null, year, monthStr, 2, pzGUID);
				BigDecimal jfs = null;
				BigDecimal dfs = null;
				if(fs == null || fs.get("iDebitAMT") == null){
					jfs = new BigDecimal("0.0");
				}else{
					jfs = new BigDecimal(fs.get("iDebitAMT").toString());
				}
				
				if(fs == null || fs.get("iCreditAMT") == null){
					dfs = new BigDecimal("0.0");
				}
				else{
					dfs = new BigDecimal(fs.get("iCreditAMT").toString());
				}
				
				jf = jf.add(jfs);
				df = df.add(dfs);
				
				String iBalanceDir = KmMap.get("iBalanceDir").toString();
				String cName = KmMap.get("cName").toString();
				
				jfs = jf != null ? jf : new BigDecimal("0.0");
				dfs = df != null ? df : new BigDecimal("0.0");
				BigDecimal je = new BigDecimal(iBalanceDir).multiply(jfs.subtract(dfs));

				curAcct = new HashMap();
				curAcct.put("acctName", cName);
				curAcct.put("acctGUID", KmMap.get("cGUID"));
				curAcct.put("acctOrient", iBalanceDir);
				budgetM = budgetM_;
				if(budgetM!=null){
					if(!"i013".equals(budgetM.get("ctrlType"))){

					   curAcct.put("budgetM", budgetM);
					   // A repeated account adds its amounts to the entry already stored under the
					   // same GUID.
					   if(curAcctMap.containsKey(key)){
						   Map temp = (Map) curAcctMap.get(key);
						   BigDecimal temp_je = new BigDecimal(temp.get("je").toString());
						   BigDecimal temp_jfs = new BigDecimal(temp.get("jf").toString());
						   BigDecimal temp_dfs = new BigDecimal(temp.get("df").toString());
						   								   
						   curAcct.put("je", temp_je.add(je));
						   curAcct.put("jf", temp_jfs.add(jfs));
						   curAcct.put("df", temp_dfs.add(dfs));
					   }else{
						   curAcct.put("je", je);
						   curAcct.put("jf", jfs);
						   curAcct.put("df", dfs);
					   }
					   curAcctMap.put(key, curAcct);
					   
					}
				}
			}
		}

		String monthName = "";
		Map currentMonthFs = null;
		// Keys are distinct account GUIDs, so an account listed twice in checkArr is still counted
		// only once in the totals.
		for(String k:(Set<String>)curAcctMap.keySet()){
			String cAcctGUID = k.split(",")[0];
			
			Map row = (Map)curAcctMap.get(k);
			Map budget = budgetM_;
			if("i001".equals(budgetTypeStr)){
				monthName = "年";
		    }else if("i002".equals(budgetTypeStr)){
		    	monthName = "半年";
		    }else if("i003".equals(budgetTypeStr)){
		    	monthName = "季度";
		    }else if("i004".equals(budgetTypeStr)){
		    	monthName = month+"月";
		    }
			// An account without amtCtrlType adds nothing to the totals.
			if(budget.get("amtCtrlType") == null){
		    }
			else{	        
				Map acctYE = PzManager.getKmYe(cAcctGUID, currentYear, currentMonth);
				currentMonthFs = PzManager.getFs(cAcctGUID, null, year, monthStr, 2, pzGUID);
				BigDecimal acc_temp_jfs = null;
				BigDecimal acc_temp_dfs = null;

				BigDecimal ye = acctYE != null ? new BigDecimal(acctYE.get("balance").toString()) : new BigDecimal("0.0");
		        
		        // 凭证日期所在控制期间的借贷发生额
				acc_temp_jfs = currentMonthFs == null || currentMonthFs.get("iDebitAMT")==null?new BigDecimal("0.0"):new BigDecimal(currentMonthFs.get("iDebitAMT").toString());
				acc_temp_dfs = currentMonthFs == null || currentMonthFs.get("iCreditAMT")==null?new BigDecimal("0.0"):new BigDecimal(currentMonthFs.get("iCreditAMT").toString());
								
				// 取控制期间的最后一个月
				msArr = useCtrlMonth.replace("(", "").replace(")", "").split(",");
				// Takes the last month of the control period. The month string is a parenthesised,
				// quoted, comma-separated list, so "('4','5','6')" gives "6".
				String lastMonth = msArr[msArr.length - 1].replace("'", "");
				
				// 未记账凭证的借贷金额
				wjz = PzManager.getWjzJe(cAcctGUID, null, year, lastMonth, pzGUID);
				BigDecimal wjz_je = wjz != null ? new BigDecimal(wjz.get("debit").toString()) : new BigDecimal("0.0");
				BigDecimal wjz_df = wjz != null ? new BigDecimal(wjz.get("credit").toString()) : new BigDecimal("0.0");
											
				String iBalanceDir = row.get("acctOrient").toString();

				// Unposted debit minus credit, signed by the balance direction, is added to the
				// current-period balance. With direction 1, balance 500, unposted debit 80 and
				// credit 20, ye becomes 560.
				ye = ye.add((new BigDecimal(iBalanceDir)).multiply(wjz_je.subtract(wjz_df)));

				jfs_t = jfs_t.add(acc_temp_jfs);
				dfs_t = dfs_t.add(acc_temp_dfs);
				je_t = je_t.add((new BigDecimal(iBalanceDir)).multiply(acc_temp_jfs.subtract(acc_temp_dfs)));
				ye_t = ye_t.add(ye);
			}
		}
		result.put("jfs_total", jfs_t);
		result.put("dfs_total", dfs_t);
		result.put("je_total", je_t);
		result.put("ye_total", ye_t);
		
		return result;
	}
	
	/**
	 * 递归获取所有的叶子科目，结果追加到result中
	 * 
	 * @param String
	 * @param List<Map>
	 */
	@SuppressWarnings("unchecked")
	public void getAllSubLeafAcctsLM(String acctGUID,List<Map> result){
		// Leaves of this account are appended before descending into its non-leaf children. The
		// leaf query must return a list, because addAll throws on null. A null non-leaf list is
		// treated as having no children.
		List<Map> leaves = PzManager.getAllSubLeafAcctsLM(acctGUID);
		result.addAll(leaves);
		
		List<Map> nLeaves = PzManager.getAllSubNoLeafAcctsLM(acctGUID);
		
		if(nLeaves != null){
			for(Map nL:nLeaves){
				getAllSubLeafAcctsLM(nL.get("cGUID").toString(), result);
			}
		}
	}
	
	/**
	 * 检查余额控制
	 * 
	 * @param Map
	 * @return Map
	 */
	@SuppressWarnings("unchecked")
	public Map checkYe(Map m){
		Map result = new HashMap();
		List<Map> checkArr = (List<Map>) m.get("checkArr");// 凭证明细
		String pzGUID = m.get("pzGUID") == null ? "":m.get("pzGUID").toString();
		
		String dVouDate = m.get("dVouDate").toString();
		
		Map<String, String> currentPeriod = getPeriod();
		String currentYear = currentPeriod.get("iYear");
		String currentMonth = currentPeriod.get("iMonth");
		
		// 现金、往来、银行科目余额为负时的控制参数
		String asCtrl = getCS("GL_AsFABalenceNeg");
		// 其他科目余额为负时的控制参数
		String otCtrl = getCS("GL_OtFABalenceNe");
		
		Map groupMap = new HashMap();

		for(Map cur:checkArr){
			String cAcctCode = cur.get("acctGUID").toString();
			String key = cAcctCode;
			String jf = cur.get("jfje").toString();
			String df = cur.get("dfje").toString();
			Map fzhsM = cur.get("FZHS") == null ? null : (Map)cur.get("FZHS");

			// 获取科目
			Map KmMap = PzManager.getKmByGUID_Map(cAcctCode);

	        if(KmMap == null){
	        	result.put("msg", "凭证行 " + cur.get("iRows") + " 科目 不存在");
	        	return (result);
	        }else{
	        	String iBalanceDir = KmMap.get("iBalanceDir").toString();		// 科目方向
	        	int iCash = Integer.parseInt(KmMap.get("iCash").toString());
	        	int iContact = Integer.parseInt(KmMap.get("iContact").toString());
	        	int iBank = Integer.parseInt(KmMap.get("iBank").toString());
	        	String cAcctName = KmMap.get("cName").toString();
	
	        	// An empty amount string counts as zero, but a missing jfje or dfje throws at
	        	// toString above. With iBalanceDir 1, debit 200 and credit 50, je is 150.
	        	BigDecimal JF = jf != null && jf.length() > 0 ? new BigDecimal(jf) : new BigDecimal("0.0");
	        	BigDecimal DF = df != null && df.length() > 0 ? new BigDecimal(df) : new BigDecimal("0.0");
	
	        	BigDecimal je = new BigDecimal(iBalanceDir).multiply(JF.subtract(DF));
	        	
	        	Map curAcct = new HashMap();
	        	curAcct.put("iCash", iCash);
	        	curAcct.put("iContact", iContact);
	        	curAcct.put("iBank", iBank);
	        	curAcct.put("acctName", cAcctName);
	        	curAcct.put("acctOrient", iBalanceDir);
	
	        	if(fzhsM == null || fzhsM.isEmpty() || fzhsM.get("fzhs_fk")==null){
	        	}else{
	        		List kFzhs = (List)fzhsM.get("fzhs_fk");
	
	        		Map kFM = null;
	        		for(int i=0;i<kFzhs.size();i++){
	        			kFM = (Map) kFzhs.get(i);
	
	        			curAcct.put(kFM.get("cIDFieldName"), kFM.get("fk_cGUID"));
	        			curAcct.put(kFM.get("cIDFieldName").toString().replace("GUID", "Code"), kFM.get("fk_cCode"));
	        			curAcct.put(kFM.get("cIDFieldName").toString().replace("GUID", "Name"), kFM.get("fk_cName"));
	
	        			// The group key is the account GUID followed by ",field:guid" for each
	        			// assist item, in list order. The same assist values given in a different
	        			// order form a separate group.
	        			key += "," + kFM.get("cIDFieldName") + ":" + kFM.get("fk_cGUID");
	        		}
	        	}
	
	        	// Only je accumulates across rows of a group; the other fields come from the
	        	// latest row.
	        	if(groupMap.containsKey(key)){
	        		Map temp = (Map) groupMap.get(key);
	        		BigDecimal temp_je = new BigDecimal(temp.get("je").toString());
	        		temp_je = temp_je.add(je);
	
	        		curAcct.put("je", temp_je);
	        	}else{
	        		curAcct.put("je", je);
	        	}
	
	        	groupMap.put(key, curAcct);
			}
		}
		
		// When neither parameter is "control" or "remain", the result has no msg or remainMsg
		// entries.
		if(otCtrl.equals("control") || otCtrl.equals("remain") || asCtrl.equals("control") || asCtrl.equals("remain")){
			String msg = "";
			String remainMsg = "";
			for(String k:(Set<String>)groupMap.keySet()){
				String cAcctCode = k.split(",")[0];
				Map fzhsI = new HashMap();
				List<Map> fzhsL = new ArrayList<Map>();
				Map rowM = (Map)groupMap.get(k);
				int iCash = Integer.parseInt(rowM.get("iCash").toString());
				int iContact = Integer.parseInt(rowM.get("iContact").toString());
				int iBank = Integer.parseInt(rowM.get("iBank").toString());
				String cAcctName = rowM.get("acctName").toString();
				// Rebuilds the assist filter from the key. Parts that do not split into exactly
				// two pieces on ":" are skipped.
				for(int i=1;i<k.split(",").length;i++){
					String[] orisherStr = k.split(",")[i].split(":");
					if(orisherStr.length==2){
						fzhsI = new HashMap();
						fzhsI.put("cAssistFieldName", orisherStr[0]);
						fzhsI.put("cAssistDataGUID", orisherStr[1]);
						fzhsL.add(fzhsI);
						// Each assist item is appended to the account name as "-【code】name" for
						// the message.
						cAcctName += "-【"+rowM.get(orisherStr[0].replace("GUID", "Code"))+"】"+ rowM.get(orisherStr[0].replace("GUID", "Name"));
					}
				}
				BigDecimal atempje = new BigDecimal(rowM.get("je").toString());

				Map kmSubYeMap2 = null;
				if(fzhsL != null && fzhsL.size() > 0){
					kmSubYeMap2 = PzManager.getAssistYe(cAcctCode, fzhsL, currentYear, currentMonth);
				}else{
					kmSubYeMap2 = PzManager.getKmYe(cAcctCode, currentYear, currentMonth);
				}
				
				BigDecimal ye = kmSubYeMap2 != null ? new BigDecimal(kmSubYeMap2.get("balance").toString()) : new BigDecimal("0.0");
				ye = ye.add(atempje);
				// 凭证日期对应的期间
				Map<String, String> vouCurPeriod = getPeriod(dVouDate);
				String curYear = vouCurPeriod.get("iYear").toString();
				String curMonth = vouCurPeriod.get("iMonth").toString();
				
				Map wjzMap = PzManager.getWjzJe(cAcctCode, fzhsL, curYear, curMonth, pzGUID);
				BigDecimal wjz_je = wjzMap!=null && wjzMap.get("debit")!=null?new BigDecimal(wjzMap.get("debit").toString()) :new BigDecimal("0.0");
				BigDecimal wjz_df = wjzMap!=null && wjzMap.get("credit")!=null?(new BigDecimal(wjzMap.get("credit").toString())) :new BigDecimal("0.0");

				String acctOrient = rowM.get("acctOrient").toString();
				
				// In this method unposted amounts are added to the balance, together with this
				// voucher's grouped net amount. With direction 1, balance 100, je -150, unposted
				// debit 20 and credit 0, ye is -30.
				ye = ye.add(new BigDecimal(acctOrient).multiply(wjz_je.subtract(wjz_df)));
				// Zero passes; only a strictly negative balance is reported.
				if(ye.doubleValue() < 0){
					// An account flagged as cash, contact or bank uses the GL_AsFABalenceNeg
					// setting; all other accounts use GL_OtFABalenceNe.
					if(iCash==1 || iContact==1 || iBank==1){
						if(asCtrl.equals("control")){
							msg += cAcctName + " 的余额出现负数\n";
						}else if(asCtrl.equals("remain")){
							remainMsg += cAcctName + " 的余额出现负数\n";
						}
					}else{
						if(otCtrl.equals("control")){
							msg += cAcctName + " 的余额出现负数\n";
						}else if(otCtrl.equals("remain")){
							remainMsg += cAcctName + " 的余额出现负数\n";
						}
					}
				}
			}
				result.put("msg", msg);
				result.put("remainMsg", remainMsg);
		}
		
		return result;
	}
 /**
  * 判断凭证是否检查
  * 
  * @param Map
  * @return Map
  */
	public Map isCheck(Map m){
		// cGUID is required; a missing value throws NullPointerException.
		String cGUID = m.get("cGUID").toString();
		Map result = new HashMap();
		result.put("checkFlag", isVouCheck(cGUID));
		return result;
	}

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

	/**
	 * Null means the voucher could not be loaded. Any status other than "1" is refused before the
	 * code is built.
	 */
	private String checkCashierVoucher(Map pz) {
		String result = "";

		if (pz == null) {
			return "凭证已经被删除";
		}

		if (!(pz.get("iStatus").toString().equals("1"))) {
			return "只能复核有效凭证";
		}

		String code = pz.get("cVouTypeCode").toString() + "-"
				+ pz.get("cCode").toString();

		// Year and month are compared as strings, so both sides must use the same formatting: "3"
		// and "03" do not match.
		Map period = getPeriod();
		String y_curr = (String) period.get("iYear");
		String m_curr = (String) period.get("iMonth");

		String y_vou = pz.get("iYear").toString();
		String m_vou = pz.get("iMonth").toString();

		// Only the first matching state condition sets the message.
		if (PzManager.getAccCloseState(y_vou, m_vou, "GL") != null) {
			result = "【" + code + "】:本期已经结账,不能进行复核!";
		} else if (pz.get("iStatus").toString().equals("0")) {
			result = "【" + code + "】:没有保存，不能进行复核";
		} else if (pz.get("iStatus").toString().equals("2")) {
			result = "【" + code + "】:已经禁用，不能进行复核!";
		} else if ((pz.get("cCashierGUID") != null)
				&& pz.get("cCashierGUID").toString().length() > 0) {
			result = "【" + code + "】:已经复核,不能再次复核!";
		} else if ((pz.get("cPosterGUID") != null)
				&& pz.get("cPosterGUID").toString().length() > 0) {
			result = "【" + code + "】:已经记账，不能进行复核!";
		} else if (!((y_vou.equals(y_curr)) && m_vou.equals(m_curr))) {
			result = "【" + code + "】:不是当前凭证期间的凭证,不能进行复核!";
		}

		// A failed content check replaces any state message set above.
		String check = simpleCheckVou(pz, vouQueryService.getVouTypeMap(),
				vouQueryService.getAcctAssistMap(),
				vouQueryService.getAcctMap(),
				vouQueryService.getCSMapForVouCheck());
		if (check != null) {
			result = "【" + code + "】:" + check + ",请先修改凭证";
		}

		if (!result.equals("")) {
			return result;
		}

		// This is reached only when every other check passed. A voucher with no cash line and no
		// bank line is refused.
		List vouLines = (List) pz.get("voucherLine");
		boolean hasCashAndBank = false;
		for (int i = 0; i < vouLines.size(); i++) {
			Map vouLine = (Map) vouLines.get(i);
			// && binds tighter than ||: a line qualifies if iCash is "1" or iBank is "1".
			if ((vouLine.get("iCash") != null)
					&& vouLine.get("iCash").toString().equals("1")
					|| (vouLine.get("iBank") != null
							&& vouLine.get("iBank").toString().equals("1"))) {
				hasCashAndBank = true;
				break;
			}
		}

		if (!hasCashAndBank) {
			return "【" + code + "】:" + "没有现金银行科目,无需复核";
		}
		return result;
	}

	/**
	 * A dry run of the cashier check that writes nothing. msg is "" when the review may proceed.
	 */
	public Map cashierVoucherPre(Map params) {
		HashMap map = new HashMap();
		String vouGUID = params.get("cGUID").toString();
		Map vouMap = importPZ(vouGUID, false);

		// The state is checked on the stored voucher, while the settlement checks below use the
		// lines sent in params.
		String result = checkCashierVoucher(vouMap);

		map.put("msg", result);

		return map;
	}

	public Map cashierVoucher(Map params) {
		HashMap map = new HashMap();
		String vouGUID = params.get("cGUID").toString();

		String userGUID = SecurityService.getUserId();
		Map vouMap = importPZ(vouGUID, false);

		String result = checkCashierVoucher(vouMap);

		if (!result.equals("")) {
			map.put("msg", result);
			return map;
		}

		// These client-supplied lines are the ones passed to the write. The first failing line
		// returns, and nothing is saved.
		List vouLines = (List) params.get("voucherLine");

		String dVouDate = params.get("dVouDate").toString();

		String pm_is_settletime_must_not_null = getCS("GL_IsSettleTypeNotNull");

		for (int i = 0; i < vouLines.size(); i++) {
			Map vouLine = (Map) vouLines.get(i);
			String s = "凭证行 " + vouLine.get("iRows") + " ";
			// This is a byte limit in the platform default charset, not a character limit. In
			// UTF-8 a CJK character takes 3 bytes, so 134 of them (402 bytes) fail.
			if (vouLine.get("cSummDispName").toString().getBytes().length > 400) {
				map.put("msg", s + "摘要 过长");

				return map;
			}

			Map acc = null;
			if ((vouLine.get("cAcctGUID") != null)
					&& (vouLine.get("cAcctGUID").toString().trim().length() > 0)) {
				acc = PzManager.getKmByGUID_Map(vouLine.get("cAcctGUID")
						.toString());
				List acctAssists = PzManager.getFzhsByKmGUID(acc.get("cGUID")
						.toString());

				if (acc.get("iBank") != null
						&& "1".equals(acc.get("iBank").toString())) {
					// iBankR keeps the account's own bank flag before an employee item can force
					// iBank to 1.
					acc.put("iBankR", Integer.valueOf(1));
				} else {
					acc.put("iBankR", Integer.valueOf(0));
				}

				boolean hasEmpItem = false;

				for (Object acctAssist : acctAssists) {
					if ((((Map) acctAssist).get("cAcctItemTypeName") != null)
							&& "职员".equals(((Map) acctAssist)
									.get("cAcctItemTypeName"))) {
						hasEmpItem = true;
					}
				}

				// an employee assist item makes the account count as a bank account
				if (hasEmpItem) {
					acc.put("iBank", Integer.valueOf(1));
				}
			}
			if ((acc != null) && (acc.get("iBank").toString().equals("1"))) {
				// Settlement type, number and date are required only when GL_IsSettleTypeNotNull
				// is "2" and the account itself is a bank account. Accounts made bank-like by an
				// employee item skip this.
				if (pm_is_settletime_must_not_null.equals("2")) {
					if ((acc.get("iBankR") != null)
							&& "1".equals(acc.get("iBankR").toString())) {
						if ((vouLine.get("cSettleTypeGUID") == null)
								|| (vouLine.get("cSettleTypeGUID").toString()
										.length() == 0)) {
							map.put("msg", s + "结算方式 为空");
							return map;
						}
						if ((vouLine.get("cSettleNo") == null)
								|| (vouLine.get("cSettleNo").toString()
										.length() == 0)) {
							map.put("msg", s + "结算号 为空");
							return map;
						}
						if ((vouLine.get("dTranDate") == null)
								|| (vouLine.get("dTranDate").toString()
										.length() == 0)) {
							map.put("msg", s + "业务日期 为空");
							return map;
						}
					}
				}
				// This is a string comparison. It follows date order only when both dates use the
				// same zero-padded layout.
				if ((vouLine.get("dTranDate") != null)
						&& (vouLine.get("dTranDate").toString().length() > 0)
						&& (vouLine.get("dTranDate").toString()
								.compareTo(dVouDate) > 0)) {
					map.put("msg", s + "结算业务日期不能大于凭证日期");
					return map;
				}

				if ((vouLine.get("cSettleTypeGUID") != null)
						&& (vouLine.get("cSettleTypeGUID").toString().length() > 0)) {
					Map jsfs = PzManager.getJsfsByGUID(vouLine.get(
							"cSettleTypeGUID").toString());
					if (jsfs == null) {
						map.put("msg", s + "结算方式 不存在");
						return map;
					}
					if (!jsfs.get("iStatus").toString().equals("1")) {
						map.put("msg", s + "结算方式 已经禁用");
						return map;
					}
				}
			}
		}

		PzManager.cashierVoucher(userGUID, vouGUID, vouLines);
		Util.log("凭证管理", "cashier", "复核凭证" + vouGUID);
		// The voucher is reloaded so the response shows the state after the write.
		vouMap = importPZ(vouGUID, false);
		map.put("voucher", vouMap);

		return map;
	}

	public Map batchCashierVoucher(Map params) {
		HashMap map = new HashMap();

		String message = "";

		// errorNum 0 to 9 add their messages, so up to 10 lines. The 11th error adds one ellipsis
		// line. Later errors are only counted.
		int limit = 9;

		int errorNum = 0;

		List vouGUIDs = (List) params.get("cGUIDArr");

		String userGUID = SecurityService.getUserId();

		List vouList = PzManager.getVouList(vouGUIDs);

		List vouLineList = PzManager.getVouLineList(vouGUIDs);

		if ((vouList == null) || (vouList.size() == 0)) {
			map.put("vouNum", Integer.valueOf(0));
			map.put("doVouNum", Integer.valueOf(0));
			map.put("msg", "凭证已经被删除");
			return map;
		}

		// This runs before the check loop, which reads each voucher's "voucherLine" list.
		getCanDoList(vouList, vouLineList);

		List canDoList = new ArrayList();
		for (int i = 0; i < vouList.size(); i++) {
			Map vouMap = (Map) vouList.get(i);
			String result = checkCashierVoucher(vouMap);
			if (!result.equals("")) {
				if (errorNum <= limit) {
					message = message + result + "\n";
				} else if (errorNum == limit + 1) {
					message = message + "．．．．．．\n";
				}

				errorNum++;
			} else {
				canDoList.add(vouMap.get("cGUID").toString());
			}
		}

		// The batch path passes null lines and skips the per-line settlement checks done in
		// cashierVoucher.
		for (int i = 0; i < canDoList.size(); i++) {
			String vouGUID = (String) canDoList.get(i);
			PzManager.cashierVoucher(userGUID, vouGUID, null);
			Util.log("凭证管理", "cashier", "复核凭证" + vouGUID);
		}
		// vouNum counts every loaded voucher. doVouNum counts only those written.
		map.put("vouNum", Integer.valueOf(vouList.size()));
		map.put("doVouNum", Integer.valueOf(canDoList.size()));
		map.put("msg", message);

		return map;
	}

	public Map allCashierVoucher(Map params) {
		String ly = "";
		if (params.get("ly") != null) {
			ly = params.get("ly").toString();
		}

		HashMap map = new HashMap();

		String message = "";

		int limit = 9;

		List vouGUIDs = null;
		String totalNum = "";

		String userGUID = SecurityService.getUserId();

		Map accYearMonth = PzManager.getAccState("GL");
		String iYear = accYearMonth.get("iYear").toString();

		String iMonth = accYearMonth.get("iMonth").toString();

		// An empty ly covers the whole current GL period. Otherwise the ly-filtered queries are
		// used.
		if ("".equalsIgnoreCase(ly)) {
			totalNum = PzManager.getAllYxVouNumOfThisPeriod(iYear, iMonth)
					.get("vouNum").toString();
		} else {
			totalNum = PzManager.getAllYxVouNumOfTPTM(iYear, iMonth, ly).get(
					"vouNum").toString();
		}

		vouGUIDs = new ArrayList();

		if ("".equalsIgnoreCase(ly)) {
			vouGUIDs = PzManager.getAllAuditedVoucher(userGUID, iYear, iMonth);
		} else {
			vouGUIDs = PzManager.getAllAuditedVoucherOfTPTM(userGUID, iYear,
					iMonth, ly);
		}

		if (vouGUIDs.size() == 0) {
			map.put("vouNum", Integer.valueOf(0));
			map.put("doVouNum", Integer.valueOf(0));
			map.put("msg", "");
			return map;
		}

		List vouList = PzManager.getVouList(vouGUIDs);

		List vouLineList = PzManager.getVouLineList(vouGUIDs);

		if ((vouList == null) || (vouList.size() == 0)) {
			map.put("vouNum", Integer.valueOf(0));
			map.put("doVouNum", Integer.valueOf(0));
			map.put("msg", "凭证已经被删除");
			return map;
		}

		getCanDoList(vouList, vouLineList);

		int errorNum = 0;

		List canDoList = new ArrayList();
		for (int i = 0; i < vouList.size(); i++) {
			Map vouMap = (Map) vouList.get(i);
			String result = checkCashierVoucher(vouMap);
			if (!result.equals("")) {
				if (errorNum <= limit) {
					message = message + result + "\n";
				} else if (errorNum == limit + 1) {
					message = message + "．．．．．．\n";
				}

				errorNum++;
			} else {
				canDoList.add(vouMap.get("cGUID").toString());
			}
		}

		String userId = SecurityService.getUserId();
		String pzsbyUserGUID = PzManager.getAllPzGUIDSbyUserGUID(userId, iYear,
				iMonth);

		List pzsWithNoRs = new ArrayList();
		pzsWithNoRs = PzManager.getAllPzGUIDSWithNoR(pzsbyUserGUID);
		// This removal happens after the checks. These vouchers produce no error message and are
		// left out of doVouNum, but they are still counted in vouNum.
		canDoList.removeAll(pzsWithNoRs);
		for (int i = 0; i < canDoList.size(); i++) {
			String vouGUID = (String) canDoList.get(i);
			PzManager.cashierVoucher(userGUID, vouGUID, null);
			Util.log("凭证管理", "cashier", "复核凭证" + vouGUID);
		}
		map.put("vouNum", Integer.valueOf(vouList.size()));
		map.put("doVouNum", Integer.valueOf(canDoList.size()));
		map.put("msg", message);

		return map;
	}

	public Map batchUnCashierVoucher(Map params) {
		HashMap map = new HashMap();

		String message = "";

		int sucNum = 0;
		int errorNum = 0;

		int limit = 9;
		List vouGUIDs = (List) params.get("cGUIDArr");
		// Each voucher is checked and reversed at once, so earlier successes stay in place if a
		// later one fails.
		for (int i = 0; i < vouGUIDs.size(); i++) {
			String result = checkUnCashierVoucher(vouGUIDs.get(i).toString());
			if ((result != null) && !result.equals("")) {
				if (errorNum <= limit) {
					message = message + result + "\n";
				} else if (errorNum == limit + 1) {
					message = message + "．．．．．．\n";
				}

				errorNum++;
			} else {
				PzManager.unCashierVoucher(vouGUIDs.get(i).toString());
				sucNum++;
			}
		}
		map.put("msg", message);
		map.put("sucNum", Integer.valueOf(sucNum));

		return map;
	}

	public Map allUnCashierVoucher(Map params) {
		String ly = params.get("ly") == null ? "" : params.get("ly").toString();

		HashMap map = new HashMap();

		String message = "";

		int sucNum = 0;
		int errorNum = 0;

		int limit = 9;

		String userGUID = SecurityService.getUserId();

		Map accYearMonth = PzManager.getAccState("GL");
		String iYear = accYearMonth.get("iYear").toString();

		String iMonth = accYearMonth.get("iMonth").toString();

		String totalNum = "";
		List vouList = new ArrayList();

		if ("".equals(ly)) {
			totalNum = PzManager.getAllYxVouNumOfThisPeriod(iYear, iMonth)
					.get("vouNum").toString();

			vouList = PzManager.getAllCashieredVoucher(userGUID, iYear, iMonth);
		} else {
			totalNum = PzManager.getAllYxVouNumOfTPTM(iYear, iMonth, ly).get(
					"vouNum").toString();

			vouList = PzManager.getAllCashieredVoucherOfTPTM(userGUID, iYear,
					iMonth, ly);
		}

		String userId = SecurityService.getUserId();
		String pzsbyUserGUID = PzManager.getAllPzGUIDSbyUserGUID(userId, iYear,
				iMonth);

		List pzsWithNoRs = new ArrayList();
		pzsWithNoRs = PzManager.getAllPzGUIDSWithNoR(pzsbyUserGUID);
		// Unlike allCashierVoucher, the exclusion here happens before the checks, so removed
		// vouchers produce no message.
		vouList.removeAll(pzsWithNoRs);
		for (int i = 0; i < vouList.size(); i++) {
			String result = checkUnCashierVoucher(vouList.get(i).toString());
			if ((result != null) && !result.equals("")) {
				if (errorNum <= limit) {
					message = message + result + "\n";
				} else if (errorNum == limit + 1) {
					message = message + "．．．．．．\n";
				}

				errorNum++;
			} else {
				PzManager.unCashierVoucher(vouList.get(i).toString());
				sucNum++;
			}
		}
		map.put("msg", message);
		map.put("sucNum", Integer.valueOf(sucNum));

		return map;
	}

	/**
	 * The reversal check. Closed period, not yet reviewed and already posted are mutually
	 * exclusive. The journal checks run only when none of them applies.
	 */
	private String checkUnCashierVoucher(String vouGUID) {
		String result = "";

		Map vouMap = PzManager.getVoucherByGUID(vouGUID);
		if (vouMap == null) {
			return "凭证已经被删除";
		}

		String code = vouMap.get("cVouTypeCode").toString() + "-"
				+ vouMap.get("cCode").toString();

		String y_vou = vouMap.get("iYear").toString();
		String m_vou = vouMap.get("iMonth").toString();

		if (PzManager.getAccCloseState(y_vou, m_vou, "GL") != null) {
			result = "【" + code + "】:本期已经结账,不能进行反复核!";
		} else if ((vouMap.get("cCashierGUID") == null)
				|| (vouMap.get("cCashierGUID").toString().length() == 0)) {
			result = "【" + code + "】:没有复核,不能进行反复核!";
		} else if ((vouMap.get("cPosterGUID") != null)
				&& (vouMap.get("cPosterGUID").toString().length() > 0)) {
			result = "【" + code + "】:已经记账，不能进行反复核!";
		} else {
			List corpStatementDZ = PzManager.getCorpStatementDZ(vouMap.get(
					"cGUID").toString());
			if ((corpStatementDZ != null) && (corpStatementDZ.size() > 0)) {
				result = "【" + code + "】:日记账已经对账，不能进行反复核!";
			}

			// When the voucher was imported into the cashier journal, the CA period must equal the
			// GL period. This message replaces the reconciliation message when both apply.
			List vouCaImport = PzManager.getVouCaImport(vouMap.get("cGUID")
					.toString());
			if ((vouCaImport != null) && (vouCaImport.size() > 0)) {
				Map curr_gl = PzManager.getAccState("GL");
				Map curr_ca = PzManager.getAccState("CA");

				String y_gl = curr_gl.get("iYear").toString();
				String m_gl = curr_gl.get("iMonth").toString();

				String y_ca = curr_ca.get("iYear").toString();
				String m_ca = curr_ca.get("iMonth").toString();

				if ((!y_gl.equals(y_ca)) || (!m_gl.equals(m_ca))) {
					result = "【"
							+ code
							+ "】:出纳系统的期间与总账不一致，已登过日记账，不能进行反复核";
				}
			}
		}

		if (!result.equals("")) {
			return result;
		}
		return result;
	}

	/**
	 * A dry run of the reversal check. msg is "" when the reversal may proceed.
	 */
	public Map unCashierVoucherPre(Map params) {
		Map map = new HashMap();
		String vouGUID = params.get("cGUID").toString();

		String result = checkUnCashierVoucher(vouGUID);

		map.put("msg", result);

		return map;
	}

	public Map unCashierVoucher(Map params) {
		Map map = new HashMap();
		String vouGUID = params.get("cGUID").toString();

		String result = checkUnCashierVoucher(vouGUID);

		if (!result.equals("")) {
			map.put("msg", result);
			return map;
		}

		PzManager.unCashierVoucher(vouGUID);
		Util.log("凭证管理", "uncashier", "反复核凭证" + vouGUID);

		Map vouMap = importPZ(vouGUID, false);
		map.put("voucher", vouMap);

		return map;
	}

	/**
	 * 记账的校验
	 * 
	 * @param voucher
	 *            凭证
	 * @return 校验不通过时的提示信息，通过时为空串
	 */
	private String checkPostVoucher(final Map voucher) {
		String msg = "";
		if (voucher == null) {
			return "凭证已经被删除";
		}
		// Any status other than "1" returns here. The later "0" and "2" branches never see those
		// values, so their messages only matter if this guard changes.
		if (!voucher.get("iStatus").toString().equals("1")) {
			return "只能记账有效凭证";
		}
		String voustr = voucher.get("cVouTypeCode").toString() + "-"
				+ voucher.get("cCode").toString();
		// 获得当前账套年月
		Map period = getPeriod();
		String iYear = (String) period.get("iYear");
		String iMonth = (String) period.get("iMonth");

		// 判断是否该期结帐
		String iYear1 = voucher.get("iYear").toString();
		String iMonth1 = voucher.get("iMonth").toString();

		// A closed GL period is checked before the current period, so a voucher in a closed past
		// period gets the "closed" message, not the "not current period" one.
		if (PzManager.getAccCloseState(iYear1, iMonth1, "GL") != null) {
			msg = "【" + voustr + "】" + ":本期已经结账,不能进行记账!";
		} else {
			// 不是当前凭证期间的凭证不能记账

			if (!iYear1.equals(iYear) || !iMonth1.equals(iMonth)) {
				msg = "【" + voustr + "】:不是当前凭证期间的凭证,不能进行记账!";
			} else {
				String statue = voucher.get("iStatus").toString();
				if (statue.equals("0")) {
					msg = "【" + voustr + "】:没有保存生效，不能进行记账!";
				} else if (statue.equals("2")) {
					msg = "【" + voustr + "】:已经禁用，不能进行记账!";
				} else if (voucher.get("cPosterGUID") != null
						&& voucher.get("cPosterGUID").toString().length() > 0) {
					msg = "【" + voustr + "】:已经记账，不能再次进行记账!";
				}
			}
		}

		if (!msg.equals("")) {
			return msg;
		}
		// 检查系统选项：出纳复核

		String cashierSign = getCS("GL_IsCasherSign");
		// 检查系统选项：记账前审核
		String isPreAudit = getCS("GL_IsFVAuditPrePost");

		String cShutPrv = getCS("GL_IsFVoucherBreakNumber");
		// 出纳签字
		if ((cashierSign.equals("y") || cashierSign.equals("true"))
				&& (voucher.get("cCashierGUID") == null || voucher
						.get("cCashierGUID").toString().length() == 0)) {
			boolean isCasherApprove = false;
			List posterAGUIDList = PzManager.getVoucherLineByGUID(
					voucher.get("cGUID").toString(), false);

			for (int i = 0; i < posterAGUIDList.size(); i++) {
				Map voucherLine = (Map) posterAGUIDList.get(i);

				if ((voucherLine.get("iCash") != null && voucherLine
						.get("iCash").toString().equals("1"))
						|| (voucherLine.get("iBank") != null && voucherLine
								.get("iBank").toString().equals("1"))) {
					isCasherApprove = true;
					break;
				}
			}
			if (isCasherApprove) {
				return "【" + voustr + "】:凭证没有复核,不能进行记账";
			}

		}
		if (isPreAudit.equals("y") || isPreAudit.equals("true")) {
			if (voucher.get("cAuditorGUID") == null
					|| voucher.get("cAuditorGUID").toString().length() == 0) {
				return "【" + voustr + "】:凭证没有审核,不能进行记账";
			}
		}
		// The gap check runs only when gaps are not allowed ("n" or "false"). Any other value
		// skips it.
		if (cShutPrv.equals("n") || cShutPrv.equals("false")) {
			if (ifVoucherTypeBreak(iYear1, iMonth1, voucher.get(
					"cVouTypeGUID").toString()))
				return "【" + voustr + "】:该类型凭证断号,请先进行凭证整理后,再进行记账!";
		}
		
		return msg;

	}

	/**
	 * 记账前的弹出窗口信息
	 * 
	 * @param pars
	 *            参数列表 String cGUID 凭证的id值
	 * @return 操作结果
	 */
	@SuppressWarnings("unchecked")
	public Map postVoucherPre(final Map pars) {
		Map result = new HashMap();

		String cGUID = pars.get("cGUID").toString();

		Map voucher = PzManager.getVoucherByGUID(cGUID);

		String msg = checkPostVoucher(voucher);
		if (!msg.equals("")) {
			result.put("msg", msg);
			return result;
		}

		String iYear1 = voucher.get("iYear").toString();
		String iMonth1 = voucher.get("iMonth").toString();
		String cShutPrev = getCS("GL_IsFVoucherBreakNumber");
		// The gap flag is computed whatever the option says. The caller gets both the option and
		// the flag, so it can decide whether to warn.
		boolean isShutPrev = ifVoucherTypeBreak(iYear1, iMonth1, voucher.get(
				"cVouTypeGUID").toString());
		result.put("GL_IsFVoucherBreakNumber", cShutPrev);
		result.put("breakFlag", isShutPrev);

		return result;
	}

	/**
	 * 记一张凭证的方法
	 * 
	 * @param cGUID
	 *            凭证的id值
	 * @param userId
	 *            当前用户的id值
	 */
	private void postOneVoucher(final String cGUID, final String userId) {
		PzManager.postVoucher(cGUID, userId);
		Util.log("凭证管理", "post", "凭证记账" + cGUID);
	}

	/**
	 * 记账
	 * 
	 * @param pars
	 *            参数列表 String cGUID 凭证的id值
	 * @return 操作结果
	 */
	@SuppressWarnings("unchecked")
	public Map postVoucher(final Map pars) {
		Map result = new HashMap();

		String cGUID = pars.get("cGUID").toString();
		String userId = SecurityService.getUserId();

		// 校验出错
		String msg = checkPostVoucher(PzManager.getVoucherByGUID(cGUID));
		if (!msg.equals("")) {
			result.put("msg", msg);
			return result;
		}

		// 记账
		postOneVoucher(cGUID, userId);

		// 查询结果
		result.put("voucher", importPZ(cGUID, true));
		return result;
	}

	/**
	 * 批量的记账
	 * 
	 * @param pars
	 *            参数列表 List cGUIDArr 凭证的id值的列表
	 * @return 操作结果
	 */
	@SuppressWarnings("unchecked")
	public Map batchPostVoucher(final Map pars) {
		Map result = new HashMap();

		List cGUIDArr = (List) pars.get("cGUIDArr");
		String userId = SecurityService.getUserId();

		int sucNum = 0;
		int vouNum = 0;
		String mesg = "";

		List cCheckedGUID = new ArrayList();

		// 校验
		int maxMesgNum = 9;
		for (int i = 0; i < cGUIDArr.size(); i++) {
			String msg = checkPostVoucher(PzManager
					.getVoucherByGUID((String) cGUIDArr.get(i)));
			if (msg == null || msg.equals("")) {
				cCheckedGUID.add(cGUIDArr.get(i));
				sucNum = sucNum + 1;
			} else {
				// Only the first ten failure messages are kept (vouNum 0 to 9). The eleventh
				// failure adds one ellipsis line and later failures add nothing. For example, 15
				// failures give 10 lines plus the ellipsis, while sucNum still counts every
				// voucher that passed.
				if (vouNum <= maxMesgNum) {
					mesg = mesg + msg + "\n";
				} else if (vouNum == maxMesgNum + 1) {
					mesg += "．．．．．．\n";
				}
				vouNum++;
			}

		}

		// 记账
		if (cCheckedGUID != null && cCheckedGUID.size() > 0) {
			PzManager.batchPostVoucher(cCheckedGUID, userId);
		}
		result.put("msg", mesg);
		result.put("sucNum", sucNum);

		return result;
	}

	/**
	 * 反记账的检查
	 * 
	 * @param cGUID
	 *            凭证ID
	 * @return 校验不通过时的提示信息，通过时为空串
	 */
	private String checkUnPostVoucher(final String cGUID) {
		String msg = "";
		// 检查记账状态

		Map voucher = PzManager.getVoucherByGUID(cGUID);

		// 凭证被删除
		if (voucher == null) {
			return "凭证已经被删除";
		}

		String voustr = voucher.get("cVouTypeCode").toString() + "-"
				+ voucher.get("cCode").toString();

		String iYear = voucher.get("iYear").toString();
		String iMonth = voucher.get("iMonth").toString();

		Map acc = PzManager.getAccCloseState(iYear, iMonth, "GL");
		// The write-off lookup runs before the checks below, even when an earlier check already
		// fails.
		boolean isVouCheckFlag = isVouCheck(voucher.get("cGUID").toString());
		// 判断本期是否已经结账
		if (acc != null) {
			msg = "【" + voustr + "】:本期已经结账,不能进行反记账!";
		} else if (voucher.get("iStatus").toString().equals("2")) {
			msg = "【" + voustr + "】:已经禁用，不能进行反记账!";
		} else if (voucher.get("cPosterGUID") == null
				|| voucher.get("cPosterGUID").toString().length() == 0) {
			msg = "【" + voustr + "】:没有记账，不能进行反记账!";
		} else if (isVouCheckFlag == true) {
			msg = "【" + voustr + "】:已经核销，请先进行反核销后再进行反记账!";
		}

		return msg;
	}

	/**
	 * 反记账的执行
	 * 
	 * @param cGUID
	 *            凭证ID
	 */
	private void unPostOneVoucher(final String cGUID) {
		PzManager.unPostVoucher(cGUID);
		Util.log("凭证管理", "unpost", "凭证反记账" + cGUID);
	}

	/**
	 * 反记账前的弹出窗口
	 * 
	 * @param pars
	 *            参数列表 String cGUID 凭证的id值
	 * @return 校验结果
	 */
	@SuppressWarnings("unchecked")
	public Map unPostVoucherPre(final Map pars) {
		Map result = new HashMap();
		result.put("msg", checkUnPostVoucher(pars.get("cGUID").toString()));
		return result;
	}

	/**
	 * 反记账
	 * 
	 * @param pars
	 *            参数列表 String cGUID 凭证的id值
	 * @return 操作结果
	 */

	@SuppressWarnings("unchecked")
	public Map unPostVoucher(final Map pars) {
		Map result = new HashMap();

		String cGUID = pars.get("cGUID").toString();

		// 校验
		String msg = checkUnPostVoucher(cGUID);
		if (!msg.equals("")) {
			result.put("msg", msg);
			return result;
		}

		// 反记账
		unPostOneVoucher(cGUID);

		// 查询结果
		result.put("voucher", importPZ(cGUID, false));
		return result;
	}

	/**
	 * 批量的反记账
	 * 
	 * @param pars
	 *            参数列表 List cGUIDArr 凭证的id值的列表
	 * @return 操作结果
	 */
	@SuppressWarnings("unchecked")
	public Map batchUnPostVoucher(final Map pars) {
		Map result = new HashMap();
		List cCheckedGuids = null;

		List cGUIDArr = (List) pars.get("cGUIDArr");
		StringBuffer cGUIDBuffer = new StringBuffer("");
		// 检查
		int sucNum = 0;
		int vouNum = 0;
		String mesg = "";
		int maxMesgNum = 9;

		for (int i = 0; i < cGUIDArr.size(); i++) {
			String msg = checkUnPostVoucher(cGUIDArr.get(i).toString());
			if (msg == null || msg.equals("")) {
				// GUIDs that passed are joined with commas and split again below. Empty pieces,
				// such as the one after the trailing comma, are dropped.
				cGUIDBuffer = cGUIDBuffer.append(
						cGUIDArr.get(i).toString()).append(",");
				sucNum = sucNum + 1;
			} else {
				if (vouNum <= maxMesgNum) {
					mesg = mesg + msg + "\n";
				} else if (vouNum == maxMesgNum + 1) {
					mesg += "．．．．．．\n";
				}
				vouNum++;
			}
		}
		result.put("msg", mesg);
		result.put("sucNum", sucNum);
		// If nothing passed, the result already holds the messages and sucNum = 0, and no
		// unposting is done.
		if (cGUIDBuffer == null || "".equals(cGUIDBuffer.toString().trim())) {
			return result;
		}
		if (cGUIDBuffer.toString().trim().length() > 0) {

			String[] aa = cGUIDBuffer.toString().split(",");
			cCheckedGuids = new ArrayList();
			for (int i = 0; i < aa.length; i++) {
				if (aa[i] != null && aa[i].trim().length() > 0) {
					cCheckedGuids.add(aa[i]);
				}
			}

			// 反记账
			if (cCheckedGuids != null && cCheckedGuids.size() > 0) {
				PzManager.batchUnPostVoucher(cCheckedGuids);
			}
		}

		return result;
	}

	/**
	 * 全部记账
	 * 
	 * @param pars
	 *            参数列表 String ly 数据来源
	 * @return 操作结果
	 */
	@SuppressWarnings("unchecked")
	public Map postAllVoucher(final Map pars) throws Exception {
		String ly = pars.get("ly") == null ? "" : pars.get("ly").toString();
		Map result = new HashMap();
		String vouNum = null;
		String sucNum = null;
		// 获得当前期
		String iYear = "";
		String iMonth = "";

		Map acc = PzManager.getAccState("GL");
		iYear = acc.get("iYear").toString();
		iMonth = acc.get("iMonth").toString();
		// 检查凭证是否断号
		String cShutPrv = getCS("GL_IsFVoucherBreakNumber");
		// When gaps are not allowed, a gap in any voucher type of the current period blocks the
		// whole post-all with one message. No voucher is posted.
		if (cShutPrv.equals("n") || cShutPrv.equals("false")) {
			List voucherType = PzManager.getPzlx();
			boolean isShutPrev = false;
			for (int i = 0; i < voucherType.size(); i++) {
				if (ifVoucherTypeBreak(iYear, iMonth, ((Map) voucherType
						.get(i)).get("cGUID").toString())) {
					isShutPrev = true;
				}
			}
			if (isShutPrev) {
				result.put("msg", "凭证断号,请先整理凭证号！");
				return result;
			}
		}

		// 当前操作者

		String userId = SecurityService.getUserId();

		// 检查系统选项：记账前审核
		String isPreAudit = getCS("GL_IsFVAuditPrePost");
		// An empty "ly" uses the normal period queries. Any other value uses the matching
		// special-ledger queries, and both paths keep the same steps.
		if ("".equals(ly)) {
			// 获管理的实时数据本期所有有效凭证总数

			vouNum = PzManager
					.getAllYxVouNumOfThisPeriod(iYear, iMonth).get(
							"vouNum").toString();

			// In this method the pre-audit option is matched case-insensitively against "y"/"yes"
			// and "n"/"no". If the value matches neither, goodGUID stays empty and nothing is
			// posted.
			if ("n".equalsIgnoreCase(isPreAudit)
					|| "no".equalsIgnoreCase(isPreAudit)) {
				// 获取当前期未记账的凭证总数
				PzManager.getUnPostedVouNumOfThisPeriod(iYear, iMonth);
			} else if ("y".equalsIgnoreCase(isPreAudit)
					|| "yes".equalsIgnoreCase(isPreAudit)) {
				// 获管理的实时数据本期未记账的凭证总数
				PzManager.getUnPostedVouNumOfThisPeriodAudit(iYear, iMonth);
			}

			List goodGUID = new ArrayList();

			if ("n".equalsIgnoreCase(isPreAudit)
					|| "no".equalsIgnoreCase(isPreAudit)) {
				// 获取本期所有未记账凭证列表
				goodGUID = PzManager.postAllVoucherGUID(userId, iYear, iMonth);
			} else if ("y".equalsIgnoreCase(isPreAudit)
					|| "yes".equalsIgnoreCase(isPreAudit)) {
				// 获取本期所有未记账凭证列表（已审核）
				goodGUID = PzManager.postAllVoucherGUIDAudit(userId, iYear,
						iMonth);
			}

			String yhdm = SecurityService.getUserId();

			String cGUIDS = PzManager.getAllPzGUIDSbyUserGUID(yhdm, iYear,
					iMonth);
			List cGUIDList = new ArrayList();
			cGUIDList.addAll(PzManager.getAllPzGUIDSWithNoR(cGUIDS));
			// Vouchers the current user has no data right to are removed before counting and
			// posting. sucNum is therefore the number actually passed to posting.
			goodGUID.removeAll(cGUIDList);

			// sucNum is a String in this method and an int in the batch methods.
			if (goodGUID == null || goodGUID.size() <= 0) {
				sucNum = "0";
			} else {
				sucNum = goodGUID.size() + "";
			}

			if (goodGUID != null && goodGUID.size() > 0) {
				PzManager.postAllVoucher(userId, goodGUID);
			}

		} else {
			// 获取特殊版账套标识的实时数据本期所有有效凭证总数

			vouNum = PzManager.getAllYxVouNumOfTPTM(iYear, iMonth, ly)
					.get("vouNum").toString();

			if ("n".equalsIgnoreCase(isPreAudit)
					|| "no".equalsIgnoreCase(isPreAudit)) {
				// 获取特殊版账套标识的实时数据本期未记账的凭证总数
				PzManager.getUnPostedVouNumOfTPTM(iYear, iMonth, ly);
			} else if ("y".equalsIgnoreCase(isPreAudit)
					|| "yes".equalsIgnoreCase(isPreAudit)) {
				// 获取特殊版账套标识的实时数据本期已审核的未记账的凭证总数
				PzManager.getUnPostedVouNumOfTPTMAudit(iYear, iMonth, ly);
			}

			List goodGUID = new ArrayList();

			if ("n".equalsIgnoreCase(isPreAudit)
					|| "no".equalsIgnoreCase(isPreAudit)) {
				// 获取本期所有未记账凭证列表
				goodGUID = PzManager.postAllVoucherGUIDTPTM(userId, iYear,
						iMonth, ly);
			} else if ("y".equalsIgnoreCase(isPreAudit)
					|| "yes".equalsIgnoreCase(isPreAudit)) {
				// 根据特殊版账套标识获取本期所有未记账凭证列表
				goodGUID = PzManager.postAllVoucherGUIDTPTMAudit(userId,
						iYear, iMonth, ly);
			}
			// 获取授权的凭证
			String yhdm = SecurityService.getUserId();

			String cGUIDS = PzManager.getAllPzGUIDSbyUserGUID(yhdm, iYear,
					iMonth);
			List cGUIDList = new ArrayList();
			cGUIDList.addAll(PzManager.getAllPzGUIDSWithNoR(cGUIDS));
			goodGUID.removeAll(cGUIDList);
			if (goodGUID == null || goodGUID.size() <= 0) {
				sucNum = "0";
			} else {
				sucNum = goodGUID.size() + "";
			}
			// 记账
			if (goodGUID != null && goodGUID.size() > 0) {
				PzManager.postAllVoucherOfTPTM(userId, goodGUID);
			}

		}
		result.put("vouNum", vouNum);
		result.put("sucNum", sucNum);
		return result;
	}

	/**
	 * 去掉没有数据权限的凭证
	 * 
	 * @param list
	 *            凭证ID列表
	 * @return 有数据权限的凭证ID列表
	 */
	public List<String> checkDataRightOfVou(final List<String> list) {
		// The given list is changed in place and the same object is returned. A null or empty list
		// is returned unchanged, without a rights lookup.
		if (list != null && list.size() > 0) {
			list.removeAll(PzManager.getVouByNoRight());
		}

		return list;

	}

	/**
	 * 全部反记账
	 * 
	 * @param pars
	 *            参数列表 String ly 数据来源
	 * @return 操作结果
	 */
	@SuppressWarnings("unchecked")
	public Map unPostAllVoucher(final Map pars) {
		// A missing "ly" is treated as "", which means the normal ledger.
		String ly = pars.get("ly") == null ? "" : pars.get("ly").toString();

		// 获得当前期
		String iYear = "";

		String iMonth = "";
		Map result = new HashMap();
		Map acc = PzManager.getAccState("GL");
		iYear = acc.get("iYear").toString();
		iMonth = acc.get("iMonth").toString();

		// 检查
		int sucNum = 0;
		int vouNum = 0;
		String mesg = "";
		int maxMesgNum = 9;
		// vfNum becomes the result "vouNum", the count of all valid vouchers in the period. The
		// local vouNum only counts failures for the message cap.
		String vfNum = "";
		List cGUIDList = new ArrayList();
		List cGUIDS = new ArrayList();
		if ("".equals(ly)) {
			// 获取当前期所有有效凭证总数
			vfNum = PzManager.getAllYxVouNumOfThisPeriod(iYear, iMonth).get(
					"vouNum").toString();
			// 选择当前期已经记账的凭证

			List posted = PzManager.getAllPosted(iYear, iMonth);
			if (posted != null && posted.size() > 0) {
				for (Iterator i = posted.iterator(); i.hasNext();) {
					Map m = (Map) i.next();
					if (m.get("cGUID") != null
							&& !"".equals(m.get("cGUID").toString().trim())) {
						cGUIDS.add(m.get("cGUID").toString());
					}
				}
			}

		} else {
			// 获取某特殊版账套的所有有效凭证总数
			vfNum = PzManager.getAllYxVouNumOfTPTM(iYear, iMonth, ly)
					.get("vouNum").toString();
			// 选择某特殊版账套的已经记账的凭证
			List posted = PzManager.getAllPostedOfTPTM(iYear, iMonth, ly);
			if (posted != null && posted.size() > 0) {
				for (Iterator i = posted.iterator(); i.hasNext();) {
					Map m = (Map) i.next();
					if (m.get("cGUID") != null
							&& !"".equals(m.get("cGUID").toString().trim())) {
						cGUIDS.add(m.get("cGUID").toString());
					}
				}
			}
		}

		String userId = SecurityService.getUserId();

		String cGUIDStr = PzManager.getAllPzGUIDSbyUserGUID(userId, iYear,
				iMonth);

		cGUIDList.addAll(PzManager.getAllPzGUIDSWithNoR(cGUIDStr));
		// Vouchers without data rights are dropped before the per-voucher check, so they produce
		// neither a message nor a count.
		cGUIDS.removeAll(cGUIDList);
		List cGUIDArr = new ArrayList();
		// 反记账
		for (int i = 0; i < cGUIDS.size(); i++) {
			String msg = checkUnPostVoucher(cGUIDS.get(i).toString());
			if (msg == null || msg.equals("")) {
				if (cGUIDS.get(i).toString().trim().length() > 0) {
					cGUIDArr.add(cGUIDS.get(i).toString());
					sucNum = sucNum + 1;
				}
			} else {
				if (vouNum <= maxMesgNum) {
					mesg = mesg + msg + "\n";
				} else if (vouNum == maxMesgNum + 1) {
					mesg += "．．．．．．\n";
				}
				vouNum++;
			}
		}
		result.put("msg", mesg);
		result.put("vouNum", vfNum);
		result.put("sucNum", sucNum);

		// Called even when cGUIDArr is empty.
		PzManager.batchUnPostVoucher(cGUIDArr);

		return result;
	}

	/**
	 * 是否可以作废的校验
	 * 
	 * @param cGUID
	 *            凭证ID
	 * @param userId
	 *            当前操作员的ID
	 * @return 校验不通过时的提示信息，通过时为空串
	 */
	private String checkZuofeiVoucher(final String cGUID, final String userId) {
		String msg = "";

		Map voucher = PzManager.getVoucherByGUID(cGUID);

		// 凭证被删除
		if (voucher == null) {
			return "凭证已经被删除";
		}

		if (!voucher.get("iStatus").toString().equals("1")) {
			return "只能作废有效凭证";
		}

		String voustr = voucher.get("cVouTypeCode").toString() + "-"
				+ voucher.get("cCode").toString();

		String iYear = voucher.get("iYear").toString();
		String iMonth = voucher.get("iMonth").toString();
		// iTranType must be numeric. Integer.parseInt throws NumberFormatException otherwise.
		int iTranType = Integer.parseInt(voucher.get("iTranType").toString());

		Map acc = PzManager.getAccCloseState(iYear, iMonth, "GL");

		// Looked up before the period check so the last branch can test whether the journal
		// imported this voucher.
		List v = PzManager.getVouCaImport(cGUID);

		// 判断本期是否已经结账
		if (acc != null) {
			msg = "【" + voustr + "】:本期已经结账,不能禁用凭证!";
		} else {
			String status = voucher.get("iStatus").toString();
			if (status.equals("0")) {
				msg = "【" + voustr + "】:没有保存生效，不能禁用凭证!";
			} else if (status.equals("2")) {
				msg = "【" + voustr + "】:已经禁用，不能再次禁用!";
			} else if (voucher.get("cPosterGUID") != null
					&& voucher.get("cPosterGUID").toString().length() > 0) {
				msg = "【" + voustr + "】:已经记账，不能禁用凭证!";
			} else if (voucher.get("cAuditorGUID") != null
					&& voucher.get("cAuditorGUID").toString().length() > 0) {
				msg = "【" + voustr + "】:已经审核,不能禁用凭证!";
			} else if (voucher.get("cCashierGUID") != null
					&& voucher.get("cCashierGUID").toString().length() > 0) {
				msg = "【" + voustr + "】:已经复核,不能禁用凭证!";
			} else if (voucher.get("iReverse") != null
					&& voucher.get("iReverse").toString().equals("1")) {
				msg = "冲销的凭证不能禁用！";
			}

			else if (iTranType == 102) {
				msg = "【" + voustr + "】:汇兑损益凭证不能禁用";
			} else if (iTranType == 103) {
				msg = "【" + voustr + "】:期间损益凭证不能禁用";
			}

			else if (v != null && v.size() > 0) {
				msg = "【" + voustr + "】:被日记账引入，不能禁用凭证！";
			}

			if (!msg.equals("")) {
				return msg;
			}

			// Only after all status checks pass does the option, when "y" or "true", limit voiding
			// to the voucher's creator.
			String cAuthOhter = getCS("U3_GL_AltSelfVoucher");
			if ((cAuthOhter.equals("y") || cAuthOhter.equals("true"))
					&& !voucher.get("cCreatorGUID").toString().equals(userId)) {

				msg = "【" + voustr + "】:不能禁用他人的凭证";
			}
		}

		return msg;
	}

	/**
	 * 禁用前的校验
	 * 
	 * @param pars
	 *            cGUID 凭证ID
	 * @return 校验结果
	 */

	@SuppressWarnings("unchecked")
	public Map zuofeiVoucherPre(final Map pars) {
		Map result = new HashMap();
		result.put("msg", checkZuofeiVoucher(pars.get("cGUID").toString(),
				SecurityService.getUserId()));
		return result;
	}

    /**
     * 作废凭证，将凭证状态改为禁用
     * 
     * @param para
     * @return
     */
    public Map zuofeiVoucher(Map para) {
        Map returnMap = new HashMap();
        String cGUID = para.get("cGUID").toString();
        String userId = para.get("userId").toString();
        String msg = checkZuofeiVoucher(cGUID, userId);
        if (!msg.equals("")) {
            returnMap.put("msg", msg);
            return returnMap;
        }

        PzManager.zuofeiVoucher(cGUID, 2);
        Util.log("凭证管理", "zuofei", "凭证禁用" + cGUID);
        // The voucher is reloaded after the status change, so the caller receives the new state.
        returnMap.put("voucher", importPZ(cGUID, false));

        return returnMap;
    }

    /**
     * 批量作废凭证
     * 
     * @param para
     * @return
     */
    public Map batchZuofeiVoucher(Map para) {
        HashMap returnMap = new HashMap();
        String msg = "";
        int sucNum = 0;
        int num = 0;
        int nummax = 9;
        List cGUIDArr = (List) para.get("cGUIDArr");
        String userId = para.get("userId").toString();
        for (int i = 0; i < cGUIDArr.size(); i++) {
            String cGUID = cGUIDArr.get(i).toString();
            String uMsg = checkZuofeiVoucher(cGUID, userId);
            if (uMsg != null && !uMsg.equals("")) {
                // Only the first 10 failure messages (num 0 to 9) are kept. The 11th failure adds
                // one "．．．．．．" line, and later failures are only counted. So 15 failures give 10
                // messages plus that line.
                if (num <= nummax) {
                    msg = msg + uMsg + "\n";
                } else if (num == nummax + 1) {
                    msg = msg + "．．．．．．\n";
                }
                num++;
            } else {
                PzManager.zuofeiVoucher(cGUID, 2);
                sucNum++;
            }
        }
        returnMap.put("msg", msg);
        returnMap.put("sucNum", sucNum);
        return returnMap;
    }

    /**
     * 批量启用凭证
     * 
     * @param para
     * @return
     */
    public Map batchUnZuofeiVoucher(Map para) {
        HashMap returnMap = new HashMap();
        String msg = "";
        int sucNum = 0;
        int num = 0;
        int nummax = 9;
        List cGUIDArr = (List) para.get("cGUIDArr");
        String userId = para.get("userId").toString();
        for (int i = 0; i < cGUIDArr.size(); i++) {
            String cGUID = cGUIDArr.get(i).toString();
            String uMsg = checkUnZuofeiVoucher(cGUID, userId);
            if (uMsg != null && !uMsg.equals("")) {
                if (num <= nummax) {
                    msg = msg + uMsg + "\n";
                } else if (num == nummax + 1) {
                    msg = msg + "．．．．．．\n";
                }
                num++;
            } else {
                PzManager.zuofeiVoucher(cGUID, 1);
                sucNum++;
            }
        }
        returnMap.put("msg", msg);
        returnMap.put("sucNum", sucNum);
        return returnMap;
    }

    private String checkUnZuofeiVoucher(String cGUID, String userId) {
        String msg = "";
        Map pzMap = PzManager.getVoucherByGUID(cGUID);
        // The first failing check decides the message. The closed-period check comes first, and
        // the creator check runs only when no status check has failed.
        if (pzMap == null) {
            return "凭证已经被删除";
        }
        String cPzCode = pzMap.get("cVouTypeCode").toString() + "-"
                + pzMap.get("cCode").toString();
        String iYear = pzMap.get("iYear").toString();
        String iMonth = pzMap.get("iMonth").toString();
        Map account = PzManager.getAccCloseState(iYear, iMonth, "GL");
        if (account != null) {
            msg = "【" + cPzCode + "】" + ":本期已经结账,不能启用凭证!";
        } else if (!pzMap.get("iStatus").toString().equals("2")) {
            msg = "【" + cPzCode + "】" + ":没有禁用，不能进行启用!";
        } else if (pzMap.get("cPosterGUID") != null
                && pzMap.get("cPosterGUID").toString().length() > 0) {
            msg = "【" + cPzCode + "】" + ":已经记账，不能进行启用!";
        } else if (pzMap.get("cAuditorGUID") != null
                && pzMap.get("cAuditorGUID").toString().length() > 0) {
            msg = "【" + cPzCode + "】" + ":已经审核,不能进行启用!";
        } else if (pzMap.get("cCashierGUID") != null
                && pzMap.get("cCashierGUID").toString().length() > 0) {
            msg = "【" + cPzCode + "】" + ":已经复核,不能进行启用!";
        }
        if (!msg.equals("")) {
            return msg;
        }
        String AltSelfVoucher = getCS("U3_GL_AltSelfVoucher");
        // When this parameter is "y" or "true", only the creator may re-enable a voucher.
        if (AltSelfVoucher.equals("y") || AltSelfVoucher.equals("true")) {
            if (!pzMap.get("cCreatorGUID").toString().equals(userId)) {
                return "【" + cPzCode + "】" + ":不能启用别人的凭证";
            }
        }
        return msg;
    }

    /**
     * 启用凭证前的检查
     * 
     * @param para
     * @return
     */
    public Map unZuofeiVoucherPre(Map para) {
        Map returnMap = new HashMap();
        String cGUID = para.get("cGUID").toString();
        String userId = para.get("userId").toString();
        String msg = checkUnZuofeiVoucher(cGUID, userId);
        returnMap.put("msg", msg);
        return returnMap;
    }

    /**
     * 启用凭证
     * 
     * @param para
     * @return
     */
    public Map unZuofeiVoucher(Map para) {
        Map returnMap = new HashMap();
        String cGUID = para.get("cGUID").toString();
        String userId = para.get("userId").toString();
        String msg = checkUnZuofeiVoucher(cGUID, userId);
        if (!msg.equals("")) {
            returnMap.put("msg", msg);
            return returnMap;
        }

        PzManager.zuofeiVoucher(cGUID, 1);
        Util.log("凭证管理", "unzuofei", "凭证启用" + cGUID);
        returnMap.put("voucher", importPZ(cGUID, false));

        return returnMap;
    }

    /**
     * 删除凭证
     * 
     * @param para
     *            包含要删除的凭证ID列表 cGUIDArr
     * @return
     * @throws SQLException
     */
    public Map deleteVoucher(Map para) throws SQLException {
        Map returnMap = new HashMap();
        List cGUIDArr = (List) para.get("cGUIDArr");
        String userId = para.get("userId").toString();
        String ly = para.get("ly").toString();
        String msg = "";
        int sucNum = 0;
        int num = 0;
        int nummax = 9;
        Map pzMap = null;
        List nycodeList = new ArrayList();

        for (int i = 0; i < cGUIDArr.size(); i++) {
            // The voucher is read before deleteVoucherPre. If it is gone, deleteVoucherPre returns
            // a message, so the null map never reaches the else branch.
            pzMap = PzManager.getVoucherByGUID(cGUIDArr.get(i).toString());
            String uMsg = deleteVoucherPre(null, userId, cGUIDArr.get(i)
                    .toString(), ly);
            if (uMsg != null && !uMsg.equals("")) {
                if (num <= nummax) {
                    msg = msg + uMsg + "\n";
                } else if (num == nummax + 1) {
                    msg = msg + "．．．．．．\n";
                }
                num++;
            } else {
                String cOrignalVouGUID = null;
                // iReverse "1" with an original GUID marks a reversing voucher, and the original
                // GUID goes to deleteVoucher. iReverse "1" without one marks a voucher that has
                // itself been reversed, so it is refused and counted as a failure.
                if (pzMap.get("iReverse") != null
                        && pzMap.get("iReverse").toString().equals("1")) {
                    if (pzMap.get("cOrignalVouGUID") == null) {
                        if (num <= nummax) {
                            msg = msg + "凭证已被冲销，不能删除!" + "\n";
                        } else if (num == nummax + 1) {
                            msg = msg + "．．．．．．\n";
                        }
                        num++;
                        continue;
                    }
                    cOrignalVouGUID = pzMap.get("cOrignalVouGUID").toString();
                }
                Object itrantype = pzMap.get("iTranType");
                PzManager.deleteVoucher(cGUIDArr.get(i).toString(),
                        cOrignalVouGUID, itrantype);
                sucNum++;
                Util.log("凭证管理", "delete", "删除凭证" + cGUIDArr.get(i).toString());
                // Only vouchers that had a code queue a renumbering. The same period and type can
                // be queued more than once.
                if (pzMap.get("cCode") != null
                        && pzMap.get("cCode").toString().length() > 0) {
                    Map codemap = new HashMap();
                    codemap.put("iYear", pzMap.get("iYear"));
                    codemap.put("iMonth", pzMap.get("iMonth"));
                    codemap.put("cVouTypeGUID", pzMap.get("cVouTypeGUID"));
                    nycodeList.add(codemap);
                }

            }
        }
        returnMap.put("msg", msg);
        returnMap.put("sucNum", sucNum);

        // Numbering gaps are tidied only after every deletion in the batch, and only when the
        // parameter is "y" or "true".
        String GLVVoucherCoderegule = getCS("GL_VVoucherCodeRegule");
        if (GLVVoucherCoderegule.equals("y")
                || GLVVoucherCoderegule.equals(true + "")) { // 整理凭证断号
            for (int i = 0; i < nycodeList.size(); i++) {
                Map nycode = (Map) nycodeList.get(i);
                String iYear = nycode.get("iYear").toString();
                String iMonth = nycode.get("iMonth").toString();
                String cVouTypeGUID = nycode.get("cVouTypeGUID").toString();
                PzManager.tidyPzCode(iYear, iMonth, cVouTypeGUID);
            }
        }
        return returnMap;
    }

	public String deleteVoucherPre(String dbsvr/* 暂时无用 */,String userId, String cGUID,String ly) {
		Map pzMap = PzManager.getVoucherByGUID(cGUID);

		String msg = "";
		if (pzMap == null) {
			return "凭证已经被删除";
		}

		String iYear = pzMap.get("iYear").toString();
		String iMonth = pzMap.get("iMonth").toString();
		Object cVouTypeCodeText = null == pzMap.get("cVouTypeCode") ? ""
				: (pzMap.get("cVouTypeCode"));
		String cVouTypeCode = cVouTypeCodeText + "-"
				+ pzMap.get("cCode").toString();

		String AltSelfVoucher = getCS("U3_GL_AltSelfVoucher");
		String GLGenVoucherDel = getCS("GL_GenVoucherDel");

		// 启用了参数限制时，不能删除别人的凭证
		if (!AltSelfVoucher.equals("y") && !AltSelfVoucher.equals("true")
				|| pzMap.get("cCreatorGUID").toString().equals(userId)) {

			// Status 0 returns an empty message right after the other-system check. That skips the
			// close, posting, audit, review, journal, binding and gap checks.
			int iStatus = Integer.parseInt(pzMap.get("iStatus").toString());
			// 参数 GL_GenVoucherDel 为“n”时，在总账界面不允许删除其他系统生成的凭证
			if (null != pzMap.get("cSysType") && iStatus == 1
					&& (GLGenVoucherDel.equals("n") || GLGenVoucherDel
							.equals("false"))) {
				// Source "WS" may delete vouchers from any system. Any other source may delete
				// only vouchers whose cSysType matches it.
				if (!ly.equals("WS")
						&& !pzMap.get("cSysType").toString().equals(ly)) {
					return "【" + cVouTypeCode + "】" + ":其他业务系统生成的凭证不能在此删除！";
				}
			}
			if (iStatus == 0) {
				return msg;
			}
			Map account = PzManager.getAccCloseState(iYear, iMonth, "GL");
			Map sysAccount = null;

			// Vouchers from another system also need that system's period to be open.
			if (!pzMap.get("cSysType").toString().equals("GL")) {
				sysAccount = PzManager.getAccCloseState(iYear, iMonth, pzMap
						.get("cSysType").toString());
			}
			List catchlist = PzManager.getVouCaImport(cGUID);

			if (account != null) {
				msg = "【" + cVouTypeCode + "】" + ":本期已经结账,不能删除凭证!";
			}

			else if (sysAccount != null) {
				msg = "【" + cVouTypeCode + "】" + ":"
						+ sysAccount.get("cTranName") + "已经结账,不能删除凭证!";
			} else if (pzMap.get("cPosterGUID") != null
					&& pzMap.get("cPosterGUID").toString().length() > 0) {
				msg = "【" + cVouTypeCode + "】" + ":已经记账，若删除数据请先反记账";
			} else if (pzMap.get("cAuditorGUID") != null
					&& pzMap.get("cAuditorGUID").toString().length() > 0) {
				msg = "【" + cVouTypeCode + "】" + ":已经审核，若删除数据请先反审核";
			} else if (pzMap.get("cCashierGUID") != null
					&& pzMap.get("cCashierGUID").toString().length() > 0) {
				msg = "【" + cVouTypeCode + "】" + ":已经复核，若删除数据请先反复核";
			} else if (catchlist != null && catchlist.size() > 0) {
				msg = "【" + cVouTypeCode + "】" + ":被日记账引入，不能删除凭证！";
			}
			// The binding lookup runs only when every earlier check has passed.
			if (msg.equals("")) {
				List vouBookInList = PzManager.vouBookIn(cGUID);
				if (vouBookInList != null && vouBookInList.size() > 0) {
					msg = "【" + cVouTypeCode + "】" + ":已经被装订，不能被删除";
				}
			}
			if (!msg.equals("")) {
				return msg;
			}
			// Only the value "n" forbids gaps. Statuses 1 and 2 are refused when a later voucher
			// in the number sequence is already audited or posted.
			if (getCS("GL_IsFVoucherBreakNumber").equals("n")
					&& (iStatus == 1 || iStatus == 2)) {
				List haveDoList = PzManager.getBackVou_HaveDo(cGUID);
				if (haveDoList.size() > 0) {
					return "【" + cVouTypeCode + "】"
							+ ":参数定义不允许凭证断号，且该凭证号后存在审核或记账凭证，不能删除！";

				}
			}

			return msg;
		} else {
			return "【" + cVouTypeCode + "】" + ":不能删除他人录入的总账凭证";
		}
	}

	/**
	 * 凭证冲销类型验证
	 * 
	 * @param para
	 *            包含凭证GUID cGUID
	 * @return
	 */
	public Map redVoucherPre(Map para) {
		Map returnMap = new HashMap();
		String cGUID = para.get("cGUID").toString();
		String msg = checkRedVoucher(cGUID, null);
		returnMap.put("msg", msg);
		return returnMap;
	}

	/**
	 * 凭证冲销类型验证
	 * 
	 * @param bu_pzguid
	 *            凭证GUID
	 * @return
	 */
	private String checkRedVoucher(String bu_pzguid, String SysType) {
		// Checks run in a fixed order and the first failing one supplies the message: deleted, not
		// posted, already reversed or itself a reversal, written off, then the invoicing or
		// certification origin.
		Map pzMap = PzManager.getVoucherByGUID(bu_pzguid);

		String msg = "";
		if (pzMap == null) {
			msg = "凭证已经被删除";
		} else if (pzMap.get("cPosterGUID") == null
				|| pzMap.get("cPosterGUID").toString().length() == 0) {
			msg = "凭证未记账，不需要红冲！";
		} else if (pzMap.get("iReverse") != null
				&& pzMap.get("iReverse").toString().equals("1")) {
			if (pzMap.get("cOrignalVouGUID") != null
					&& !pzMap.get("cOrignalVouGUID").toString().equals("")) {
				msg = "凭证是冲销凭证,不能进行红冲！";
			} else {
				msg = "凭证已经被冲销过,不能重复冲销！";
			}

		} else if (isVouCheck(bu_pzguid)) {
			msg = "凭证已经核销，不允许冲销！";
		}

		else if (null != pzMap.get("cSysType")) {
			if (null == SysType) {
				if (pzMap.get("cSysType").toString().equals("TI")) {
					msg = "开票生成的凭证只能从开票系统冲销";
				} else if (pzMap.get("cSysType").toString().equals("RZ")) {
					msg = "网上认证生成的凭证只能从认证系统冲销";
				}
			}
		}
		return msg;
	}

	/**
	 * 凭证红冲
	 * 
	 * @param dbsvr
	 * @param userId
	 * @param cGUID
	 *            原凭证GUID
	 * @return 红冲凭证的GUID
	 */
	public String redVoucher(String dbsvr, String userId, String cGUID) {
		if (cGUID == null) {
			cGUID = "";
		}
		// dbsvr is passed as the system type. This means the TI/RZ rule in checkRedVoucher applies
		// only when dbsvr is null.
		String msg = this.checkRedVoucher(cGUID,dbsvr);
		if (msg != null && msg.length() > 0) {
			throw new BusinessException(msg);
		}

		boolean lb_red = true; // 红冲

		Map pzMap = importPZ(cGUID, lb_red);
		if (pzMap == null) {
			return null;
		}
		String cVouTypeGUID = pzMap.get("cVouTypeGUID").toString();
		String cVouTypeCode = pzMap.get("cVouTypeCode").toString();
		String cCode = pzMap.get("cCode").toString();

		Date date = new Date();
		SimpleDateFormat formatB = new SimpleDateFormat("",
				Locale.SIMPLIFIED_CHINESE);
		formatB.applyPattern("yyyy-MM-dd");
		// The reversing voucher is dated today and placed in the period of today's date, not the
		// original's period. A message from getPeriod aborts the reversal.
		Map periodMap = getPeriod(formatB.format(date));

		if (periodMap.get("msg") != null
				&& periodMap.get("msg").toString().length() > 0) {
			throw new BusinessException(periodMap.get("msg").toString());
		}
		String iyear = periodMap.get("iYear").toString();
		String imonth = periodMap.get("iMonth").toString();
		formatB.applyPattern("yyyy-MM-dd HH:mm:ss.SSSS");
		String vouchedateString = formatB.format(date); // 有时间

		BusinessKeyMgr codeKeyMgr = new BusinessKeyMgr();
		try {
			codeKeyMgr.setDbsvr(U3C.getAccountDbSvr(dbsvr));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// cCode stays empty during checkVoucher and is filled only after the new GUIDs and the
		// period number have been generated.
		pzMap.put("cCode", null); // 暂时设置为空，生成编号后再设置值
		pzMap.put("iYear", iyear);
		pzMap.put("iMonth", imonth);
		pzMap.put("dVouDate", vouchedateString);// 冲销当前日期
		pzMap.put("cCreatorGUID", userId);
		pzMap.put("cOrignalVouGUID", cGUID);
		pzMap.put("iReverse", 1);
		// Totals are negated, so an original total of 100 becomes -100.0 on the reversing voucher.
		pzMap.put("iDebitTotal",
				0.0 - Double.parseDouble(pzMap.get("iDebitTotal").toString()));
		pzMap.put("iCreditTotal",
				0.0 - Double.parseDouble(pzMap.get("iCreditTotal").toString()));
		pzMap.put("saveWhat", "save");
		pzMap.put("DbAct", "insert");

		List voucherLine = (List) pzMap.get("voucherLine");
		Map fentry;
		for (int i = 0; i < voucherLine.size(); i++) {
			fentry = (Map) voucherLine.get(i);
			// Each line summary is prefixed with "冲_", the voucher type code and the original
			// code, so the reversal can be traced back to its source.
			fentry.put("cSummary", "冲_" + cVouTypeCode + "_" + cCode + "_"
					+ fentry.get("cSummary"));
			fentry.put("cSummDispName", "冲_" + cVouTypeCode + "_" + cCode + "_"
					+ fentry.get("cSummDispName"));
			// Amounts, foreign amounts and quantities on both sides are all negated, so each line
			// cancels the matching original line.
			fentry.put("iDebitAMT",
					0.0 - Double.parseDouble(fentry.get("iDebitAMT").toString()));
			fentry.put(
					"iCreditAMT",
					0.0 - Double.parseDouble(fentry.get("iCreditAMT")
							.toString()));
			fentry.put(
					"iDebitAMT_F",
					0.0 - Double.parseDouble(fentry.get("iDebitAMT_F")
							.toString()));
			fentry.put(
					"iCreditAMT_F",
					0.0 - Double.parseDouble(fentry.get("iCreditAMT_F")
							.toString()));
			fentry.put("iDebitQTY",
					0.0 - Double.parseDouble(fentry.get("iDebitQTY").toString()));
			fentry.put(
					"iCreditQTY",
					0.0 - Double.parseDouble(fentry.get("iCreditQTY")
							.toString()));
			fentry.put("DbAct", "insert");
		}

		// 开票冲销凭证专用 的字段
		pzMap.put("kp_redvoucher", 1);
		// 验证凭证
		msg = this.checkVoucher(pzMap);
		if (msg != null && msg.length() > 0) { // 验证不成功
			throw new BusinessException(msg);
		}

		// 凭证编号，编码规则生成
		String skey1 = SimpleKey.getInstance().genKey();
		// New GUIDs are assigned after validation, and each line's cVouGUID is pointed at the new
		// voucher.
		pzMap.put("cGUID", skey1);

		for (int i = 0; i < voucherLine.size(); i++) {
			fentry = (Map) voucherLine.get(i);
			fentry.put("cGUID", SimpleKey.getInstance().genKey());
			fentry.put("cVouGUID", skey1);
		}
		BusinessKey t_key = new BusinessKey(codeKeyMgr.createSimpleKey("pzcode_" + cVouTypeGUID
				+ "_" + iyear + imonth, 9)); // 生成一个实例
		String s_key = t_key.genKey(null);
		// Keep only the last 9 characters of the generated key, matching the width of 9 passed to
		// createSimpleKey, then parse and print back as an int to drop leading zeros. For example,
		// a key ending in "000000042" gives cCode "42". The key name includes the voucher type and
		// year plus month, so numbering runs per type per period.
		s_key = String
				.valueOf(Integer.parseInt(s_key.substring(s_key.length() - 9,
						s_key.length())));
		pzMap.put("cCode", s_key);

		PzManager.savePz(pzMap);
		return skey1;
	}

	/**
	 * 凭证修改前的检查
	 * 
	 * @param para
	 * @return
	 */
	public Map modifyTempVoucherPre(Map para) {
		Map returnMap = new HashMap();
		String msg = "";
		String cGUID = para.get("cGUID").toString();
		String userId = para.get("userId").toString();
		Map pzMap = PzManager.getVoucherByGUID(cGUID);
		if (pzMap == null) {
			returnMap.put("msg", "凭证已经被删除！");
			return returnMap;
		}
		String iYear = pzMap.get("iYear").toString();
		String iMonth = pzMap.get("iMonth").toString();
		String istatus = MapUtils.getString(pzMap, "iStatus", "1");
		Map account = PzManager.getAccCloseState(iYear, iMonth, "GL");
		String AltSelfVoucher = getCS("U3_GL_AltSelfVoucher");
		// A closed period blocks changes unless the status is "0". A missing iStatus is treated as
		// "1", so it is blocked too.
		if (account != null && !"0".equals(istatus)) { // 结账
			msg = "本期已经结账,不能进行修改!";
		} else if (AltSelfVoucher.equals("y") || AltSelfVoucher.equals("true")) { // 是否修改别人
			if (!pzMap.get("cCreatorGUID").equals(userId)) {
				msg = "不能修改他人录入的总账凭证！";
			}
		}
		returnMap.put("msg", msg);
		return returnMap;
	}

    public Map modifyVoucherPre(Map params) {
        Map returnMap = new HashMap();

        String returnMsg = "";

        String cGUID = params.get("cGUID").toString();
        String userId = params.get("userId").toString();

        Map vou = PzManager.getVoucherByGUID(cGUID);

        //没找到(被删除了)
        if (vou == null) {
            returnMsg = "凭证已经被删除！";
            returnMap.put("msg", returnMsg);
            return returnMap;
        }

        String year = vou.get("iYear").toString();
        String month = vou.get("iMonth").toString();
        String iStatus = MapUtils.getString(vou, "iStatus", "1");

        //参数：是否只允许修改本人录入的凭证
        String altSelfCs = getCS("U3_GL_AltSelfVoucher");

        Map accClose = PzManager.getAccCloseState(year, month, "GL");
        List vouCaImportList = PzManager.getVouCaImport(cGUID);
        if (accClose != null && !"0".equals(iStatus)) {
            returnMsg = "本期已经结账,不能进行修改!";
        } else if (vou.get("cPosterGUID") != null && vou.get("cPosterGUID").toString().length() > 0) {
            returnMsg = "凭证已经记账，不能进行修改！";
        } else if (vou.get("cAuditorGUID") != null && vou.get("cAuditorGUID").toString().length() > 0) {
            returnMsg = "凭证已经审核，不能进行修改！";
        } else if (vou.get("cCashierGUID") != null && vou.get("cCashierGUID").toString().length() > 0) {
            returnMsg = "凭证已经复核，不能进行修改！";
        } else if ("2".equals(vou.get("iStatus").toString())) {
            returnMsg = "凭证已经禁用，不能进行修改！";
        } else if (vou.get("iReverse") != null && vou.get("iReverse").toString().equals("1")) {
            returnMsg = "冲销的凭证不能修改！";
        } else if ((altSelfCs.equals("y") || altSelfCs.equals("true")) && !vou.get("cCreatorGUID").equals(userId)) {
            returnMsg = "不能修改他人录入的总账凭证！";
        } else if (vouCaImportList != null && vouCaImportList.size() > 0) {
            returnMsg = "凭证被日记账引入，不能进行修改！";
        }

        returnMap.put("msg", returnMsg);
        return returnMap;
    }

    public Map getFzhsInit(Map params) {
        Map returnMap = new HashMap();
        List typeList = PzManager.getJsfsList();
        returnMap.put("jsfsList", typeList);

        //参数配置
        Map csConfig = new HashMap();
        csConfig.put("GL_IsAutoCheckCode", getCS("GL_IsAutoCheckCode"));
        csConfig.put("GL_IsCheckCodeNotNull", getCS("GL_IsCheckCodeNotNull"));
        csConfig.put("GL_IsSettleTypeNotNull", getCS("GL_IsSettleTypeNotNull"));
        csConfig.put("GL_VoucherInputAssistDisp", getCS("GL_VoucherInputAssistDisp"));
        csConfig.put("GL_ShowVouMatSpec", getCS("GL_ShowVouMatSpec"));

        returnMap.put("CS", csConfig);

        String ywh = SimpleKey.getInstance().genKey();
        returnMap.put("ywh", ywh);

        String cGUID = params.get("cGUID").toString();
        Map km = PzManager.getKmByGUID_Map(cGUID);
        List fzhs = PzManager.getFzhsByKmGUID(cGUID);
        //记录是否为银行科目
        if (km.get("iBank") != null && "1".equals(km.get("iBank").toString())) {
            km.put("iBankR", 1);
        } else {
            km.put("iBankR", 0);
        }
        int iStaff = 0;
        for (Object obj : fzhs) {
            Map map = (Map) obj;
            if (map.get("cAcctItemTypeName") != null) {
                if ("职员".equals(map.get("cAcctItemTypeName"))) {
                    iStaff = 1;
                }
            }
        }
        if (iStaff == 1) {
            km.put("iBank", 1);
        }
        km.put("FZHS", fzhs);

        returnMap.put("KM", km);
        return returnMap;
    }

    public Map getFzhsInitCS(Map params) {
        Map returnMap = new HashMap();
        //参数配置
        Map csConfig = new HashMap();
        csConfig.put("GL_IsAutoCheckCode", getCS("GL_IsAutoCheckCode"));
        csConfig.put("GL_IsCheckCodeNotNull", getCS("GL_IsCheckCodeNotNull"));
        csConfig.put("GL_IsSettleTypeNotNull", getCS("GL_IsSettleTypeNotNull"));
        csConfig.put("GL_VoucherInputAssistDisp", getCS("GL_VoucherInputAssistDisp"));
        csConfig.put("GL_ShowVouMatSpec", getCS("GL_ShowVouMatSpec"));
        returnMap.put("CS", csConfig);

        return returnMap;
    }

    public Map getCSInit(Map params) {
        Map returnMap = new HashMap();
        //参数配置
        Map csConfig = new HashMap();
        csConfig.put("GL_VoucherInputAssistDisp", getCS("GL_VoucherInputAssistDisp"));

        returnMap.put("CS", csConfig);

        return returnMap;
    }


    public Map getMatUnitById(Map params) {
        String cGUID = (String) params.get("cGUID");
        Map result = PzManager.getMatUnitById(cGUID);
        return result;
    }

    /**
     * 凭证号整理-界面
     */
    public Map getTidyInit(Map params) {
        Map result = new HashMap();
        Map map = PzManager.getAccState("GL");
        String year = map.get("iYear").toString();
        String month = map.get("iMonth").toString();
        result.put("iYear", year);
        result.put("iMonth", month);

        //只取经过记账的会计期间
        List period = PzManager.getPeriod_PassJZ(year);
        List pzlx = PzManager.getPzlx();
        result.put("period", period);
        result.put("pzlx", pzlx);
        return result;
    }

    /**
     * 整理凭证号
     */
    public Map tidyPzCode(Map param) throws SQLException {
        Map result = new HashMap();

        String year = param.get("iYear").toString();
        String month = param.get("iMonth").toString();
        String pzlx = param.get("pzlx") == null ? "" : param.get("pzlx").toString();
        int status = 0;
        //凭证类型不为空
        if (pzlx != null && !pzlx.equals("")) {
            boolean ifExistKey = ifVoucherTypeBreakIncludeKeyTable(year, month, pzlx);
            if (ifExistKey) {
                PzManager.tidyPzCode(year, month, pzlx);
            } else {
                result.put("msg", "系统不存在凭证断号！");
                return result;
            }
        } else//为空 循环取出所有凭证类型 整理
        {
            List types = PzManager.getPzlx();
            for (int i = 0; i < types.size(); i++) {
                Map type = (Map) types.get(i);
                String cGUID = type.get("cGUID").toString();
                boolean ifExistKey = ifVoucherTypeBreakIncludeKeyTable(year, month, cGUID);
                if (ifExistKey) {
                    PzManager.tidyPzCode(year, month, cGUID);
                    status = 1;
                }
            }
            if (status == 0) {
                result.put("msg", "系统不存在凭证断号！");
                return result;
            }
        }
        //日志：凭证管理 tidy 整理凭证号 年.月
        Util.log("凭证管理", "tidy", "整理凭证号" + year + "." + month);

        return result;
    }

    public Map getKmYe_old(Map param) {
        int qtyLen = Integer.parseInt(getCS("GL_Param_QtyDecLen"));
        //单价小数位数
        int priceLen = Integer.parseInt(getCS("GL_Param_PriceDecLen"));
        String cGUID = param.get("cGUID").toString();
        List fzhs = (List) param.get("fzhsList");
        String dVouDate = param.get("dVouDate").toString();
        String bhwjzpz = param.get("bhwjzpz").toString();
        String zpzGUID = param.get("pzGUID") == null ? null : param.get("pzGUID").toString();
        boolean bQryWjz = bhwjzpz.equals("true") ? true : false;
        Map result = this.getPeriod();
        String iYear = (String) result.get("iYear");
        String iMonth = (String) result.get("iMonth");
        Map km = PzManager.getKmByGUID_Map(cGUID);
        int balanceDir = 0;
        if (km != null) {
            balanceDir = Integer.parseInt(km.get("iBalanceDir").toString());
        }
        Map yeMap = new HashMap();
        //是否有辅助核算
        if (fzhs != null && fzhs.size() > 0) {
            yeMap = PzManager.getAssistYe_old(cGUID, fzhs, iYear, iMonth);
        } else {
            yeMap = PzManager.getKmYe_old(cGUID, iYear, iMonth);
        }
        BigDecimal iInitAMT = new BigDecimal("0.0");//期初外币折本位币
        BigDecimal iInitAMT_F = new BigDecimal("0.0");//期初外币
        BigDecimal iInitQTY = new BigDecimal("0.0");//期初数量
        BigDecimal iDebitAMT = new BigDecimal("0.0");//本期借方折本位币
        BigDecimal iDebitAMT_F = new BigDecimal("0.0");
        BigDecimal iDebitQTY = new BigDecimal("0.0");
        BigDecimal iCreditAMT = new BigDecimal("0.0");//本期贷方折本位币
        BigDecimal iCreditAMT_F = new BigDecimal("0.0");
        BigDecimal iCreditQTY = new BigDecimal("0.0");
        BigDecimal iYearDebitAMT = new BigDecimal("0.0");//借方累计折本位币
        BigDecimal iYearDebitAMT_F = new BigDecimal("0.0");
        BigDecimal iYearDebitQTY = new BigDecimal("0.0");
        BigDecimal iYearCreditAMT = new BigDecimal("0.0");//贷方累计折本位币
        BigDecimal iYearCreditAMT_F = new BigDecimal("0.0");
        BigDecimal iYearCreditQTY = new BigDecimal("0.0");
        BigDecimal balance = new BigDecimal("0.0");//余额折本位币
        BigDecimal balance_F = new BigDecimal("0.0");
        BigDecimal balanceQTY = new BigDecimal("0.0");
        String sInitDir = "平";//期初方向
        String sBalDir = "平"; //期末方向

        if (yeMap != null) {
            sInitDir = yeMap.get("initDir").toString();
            yeMap.get("balDir").toString();
            iInitAMT = iInitAMT.add(new BigDecimal(yeMap.get("iInitAMT").toString()));
            iInitAMT_F = iInitAMT_F.add(new BigDecimal(yeMap.get("iInitAMT_F").toString()));
            iInitQTY = iInitQTY.add(new BigDecimal(yeMap.get("iInitQTY").toString()));
            iDebitAMT = iDebitAMT.add(new BigDecimal(yeMap.get("iDebitAMT").toString()));
            iDebitAMT_F = iDebitAMT_F.add(new BigDecimal(yeMap.get("iDebitAMT_F").toString()));
            iDebitQTY = iDebitQTY.add(new BigDecimal(yeMap.get("iDebitQTY").toString()));
            iCreditAMT = iCreditAMT.add(new BigDecimal(yeMap.get("iCreditAMT").toString()));
            iCreditAMT_F = iCreditAMT_F.add(new BigDecimal(yeMap.get("iCreditAMT_F").toString()));
            iCreditQTY = iCreditQTY.add(new BigDecimal(yeMap.get("iCreditQTY").toString()));
            iYearDebitAMT = iYearDebitAMT.add(new BigDecimal(yeMap.get("iYearDebitAMT").toString()));
            iYearDebitAMT_F = iYearDebitAMT_F.add(new BigDecimal(yeMap.get("iYearDebitAMT_F").toString()));
            iYearDebitQTY = iYearDebitQTY.add(new BigDecimal(yeMap.get("iYearDebitQTY").toString()));
            iYearCreditAMT = iYearCreditAMT.add(new BigDecimal(yeMap.get("iYearCreditAMT").toString()));
            iYearCreditAMT_F = iYearCreditAMT_F.add(new BigDecimal(yeMap.get("iYearCreditAMT_F").toString()));
            iYearCreditQTY = iYearCreditQTY.add(new BigDecimal(yeMap.get("iYearCreditQTY").toString()));
            //余额为负时数量取反
            boolean balFlag = false;
            if (yeMap.get("balance") != null && yeMap.get("balance").toString().length() > 0) {
                balance = balance.add(new BigDecimal(yeMap.get("balance").toString()));
                if (balance.doubleValue() < 0) {
                    balFlag = true;
                } else {
                    balFlag = false;
                }
            } else {
                balance = null;
            }
            if (yeMap.get("balance_F") != null && yeMap.get("balance_F").toString().length() > 0) {
                balance_F = balance_F.add(new BigDecimal(yeMap.get("balance_F").toString()));
            } else {
                balance_F = null;
            }
            if (yeMap.get("balanceQTY") != null && yeMap.get("balanceQTY").toString().length() > 0) {
                balanceQTY = balanceQTY.add(new BigDecimal(yeMap.get("balanceQTY").toString()));
                if (balFlag) {
                    balanceQTY = new BigDecimal("0.0").subtract(balanceQTY);
                }
            } else {
                balanceQTY = null;
            }
        }

        if (bQryWjz) {//加上未记账凭证数据
            Map wjz = PzManager.getWjzJeBfVouDate_old(cGUID, fzhs, dVouDate, zpzGUID);
            BigDecimal iDebitAMT_2 = new BigDecimal("0.0");//借方连带未记账凭证折本位币
            BigDecimal iDebitAMT_F_2 = new BigDecimal("0.0");
            BigDecimal iDebitQTY_2 = new BigDecimal("0.0");
            BigDecimal iCreditAMT_2 = new BigDecimal("0.0");//贷方连带未记账凭证折本位币
            BigDecimal iCreditAMT_F_2 = new BigDecimal("0.0");
            BigDecimal iCreditQTY_2 = new BigDecimal("0.0");
            if (wjz != null) {
                if (wjz.get("iDebitAMT") != null) {
                    iDebitAMT_2 = new BigDecimal(wjz.get("iDebitAMT").toString());
                }
                if (wjz.get("iDebitAMT_F") != null) {
                    iDebitAMT_F_2 = new BigDecimal(wjz.get("iDebitAMT_F").toString());
                }
                if (wjz.get("iDebitQTY") != null) {
                    iDebitQTY_2 = new BigDecimal(wjz.get("iDebitQTY").toString());
                }
                if (wjz.get("iCreditAMT") != null) {
                    iCreditAMT_2 = new BigDecimal(wjz.get("iCreditAMT").toString());
                }
                if (wjz.get("iCreditAMT_F") != null) {
                    iCreditAMT_F_2 = new BigDecimal(wjz.get("iCreditAMT_F").toString());
                }
                if (wjz.get("iCreditQTY") != null) {
                    iCreditQTY_2 = new BigDecimal(wjz.get("iCreditQTY").toString());
                }
            }
            iDebitAMT = iDebitAMT.add(iDebitAMT_2);
            iDebitAMT_F = iDebitAMT_F.add(iDebitAMT_F_2);
            iDebitQTY = iDebitQTY.add(iDebitQTY_2);
            iCreditAMT = iCreditAMT.add(iCreditAMT_2);
            iCreditAMT_F = iCreditAMT_F.add(iCreditAMT_F_2);
            iCreditQTY = iCreditQTY.add(iCreditQTY_2);
            iYearDebitAMT = iYearDebitAMT.add(iDebitAMT_2);
            iYearDebitAMT_F = iYearDebitAMT_F.add(iDebitAMT_F_2);
            iYearDebitQTY = iYearDebitQTY.add(iDebitQTY_2);
            iYearCreditAMT = iYearCreditAMT.add(iCreditAMT_2);
            iYearCreditAMT_F = iYearCreditAMT_F.add(iCreditAMT_F_2);
            iYearCreditQTY = iYearCreditQTY.add(iCreditQTY_2);
            BigDecimal dir = new BigDecimal(balanceDir);
            balance = balance.add(dir.multiply(iDebitAMT_2.subtract(iCreditAMT_2)));
            balance_F = balance_F.add(dir.multiply(iDebitAMT_F_2.subtract(iCreditAMT_F_2)));
            balanceQTY = balanceQTY.add(dir.multiply(iDebitQTY_2.subtract(iCreditQTY_2)));
        }

        if (balance.doubleValue() * balanceDir > 0) {
            sBalDir = "借";
        } else if (balance.doubleValue() * balanceDir < 0) {
            sBalDir = "贷";
        }
        balance = balance.abs();
        balance_F = balance_F.abs();

        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
        xml.append("<row id=\"1\">");
        xml.append("<cell>期初余额</cell>");
        xml.append(Util.getXML("cell", sInitDir));
        xml.append(Util.getNumXML("cell", iInitAMT, 2));
        xml.append(Util.getNumXML("cell", iInitAMT_F, 2));
        xml.append(Util.getNumXML("cell", iInitQTY, qtyLen));
        xml.append("</row>");
        xml.append("<row id=\"2\">");
        xml.append("<cell>本期借方发生</cell><cell></cell>");
        xml.append(Util.getNumXML("cell", iDebitAMT, 2));
        xml.append(Util.getNumXML("cell", iDebitAMT_F, 2));
        xml.append(Util.getNumXML("cell", iDebitQTY, qtyLen));
        xml.append("</row>");
        xml.append("<row id=\"3\">");
        xml.append("<cell>本期贷方发生</cell><cell></cell>");
        xml.append(Util.getNumXML("cell", iCreditAMT, 2));
        xml.append(Util.getNumXML("cell", iCreditAMT_F, 2));
        xml.append(Util.getNumXML("cell", iCreditQTY, qtyLen));
        xml.append("</row>");
        xml.append("<row id=\"4\">");
        xml.append("<cell>借方累计</cell><cell></cell>");
        xml.append(Util.getNumXML("cell", iYearDebitAMT, 2));
        xml.append(Util.getNumXML("cell", iYearDebitAMT_F, 2));
        xml.append(Util.getNumXML("cell", iYearDebitQTY, qtyLen));
        xml.append("</row>");
        xml.append("<row id=\"5\">");
        xml.append("<cell>贷方累计</cell><cell></cell>");
        xml.append(Util.getNumXML("cell", iYearCreditAMT, 2));
        xml.append(Util.getNumXML("cell", iYearCreditAMT_F, 2));
        xml.append(Util.getNumXML("cell", iYearCreditQTY, qtyLen));
        xml.append("</row>");
        xml.append("<row id=\"6\">");
        xml.append("<cell>期末余额</cell>");
        xml.append(Util.getXML("cell", sBalDir));
        xml.append(Util.getNumXML("cell", balance, 2));
        xml.append(Util.getNumXML("cell", balance_F, 2));
        xml.append(Util.getNumXML("cell", balanceQTY, qtyLen));
        xml.append("</row>");
        xml.append("</rows>");

        Map returnMap = new HashMap();
        returnMap.put("xml", xml.toString());
        returnMap.put("iYear", iYear);
        returnMap.put("iMonth", iMonth);
        returnMap.put("balDir_old", sBalDir);
        returnMap.put("balance_old", Util.round(balance, 2));
        returnMap.put("balance_F_old", Util.round(balance_F, 2));
        returnMap.put("balanceQTY_old", Util.round(balanceQTY, qtyLen));
        BigDecimal nowPrice = new BigDecimal("0");
        if (balanceQTY.compareTo(BigDecimal.ZERO) != 0) {
            if (balance_F.compareTo(BigDecimal.ZERO) == 0) {
                nowPrice = balance.divide(balanceQTY, 15, BigDecimal.ROUND_HALF_EVEN);
            } else {
                nowPrice = balance_F.divide(balanceQTY, 15, BigDecimal.ROUND_HALF_EVEN);
            }
        }
        returnMap.put("balancePrice_old", Util.round(nowPrice, priceLen));
        return returnMap;
    }

	/**
	 * 获取科目的余额
	 * @param map
	 * 		   cGUID：科目GUID
	 *  	   dVouDate：查询日期
	 * @return
	 */
	public Map getKmYe(Map map){

		// The old-style values are only passed through unchanged under the *_old keys of the
		// result.
		Map oldMap = getKmYe_old(map);
		String balDir_old = oldMap.get("balDir_old").toString();
		String balance_old = oldMap.get("balance_old").toString();
		String balance_F_old = oldMap.get("balance_F_old").toString();
		String balanceQTY_old = oldMap.get("balanceQTY_old").toString();
		String balancePrice_old = oldMap.get("balancePrice_old").toString();

		// Both parameters must parse as integers, or NumberFormatException is thrown.
		int qtyDecLen = Integer.parseInt(this.getCS("GL_Param_QtyDecLen"));//数量小数位数
		int priceDecLen = Integer.parseInt(this.getCS("GL_Param_PriceDecLen"));//单价小数位数

		String cGUID = map.get("cGUID").toString();
		List fzhsList = (List)map.get("fzhsList");
		String dVouDate = map.get("dVouDate").toString();
		String bhwjzpz = map.get("bhwjzpz").toString();
		// pzGUID may be null. It is passed as is to both unposted-amount queries.
		String pzGUID = map.get("pzGUID") == null?null:map.get("pzGUID").toString();
		// Only the exact string "true" includes unposted vouchers.
		boolean ifIncludeWJZ = bhwjzpz.equals("true")?true:false;

		Map nkjMap = this.getPeriod();
		String nYear = (String)nkjMap.get("iYear");
		String nTerm = (String)nkjMap.get("iMonth");

		Map dVouDateMap = this.getPeriod(dVouDate);
		String dVouDateN = dVouDateMap.get("iYear").toString();
		String dVouDateY = dVouDateMap.get("iMonth").toString();

		boolean isOldYear = false;
		// True when the query date's period is later than the current accounting period, e.g.
		// month 7 against current month 5 of the same year, or any month of a later year.
		// Current-period debit and credit from the stored balance are then skipped, and the
		// opening balance is worked back from the closing one further down.
		if(Integer.parseInt(dVouDateN)>Integer.parseInt(nYear)||
				(Integer.parseInt(dVouDateN)==Integer.parseInt(nYear)&&
				Integer.parseInt(dVouDateY)>Integer.parseInt(nTerm))){
			isOldYear = true;
		}

		Map kmMap = PzManager.getKmByGUID_Map(cGUID);
		// balDir stays 0 when the subject is not found. That zeroes the unposted change to the
		// balance and the balance term of the back-calculation.
		int balDir=0;
		if(kmMap!=null){
			balDir = Integer.parseInt(kmMap.get("iBalanceDir").toString());
		}
		Map kmye = new HashMap();
		// When assist items are given, their balance is used instead of the subject balance.
		// Either way the figures are for the current period, not the query date's period.
		if(fzhsList!=null&&fzhsList.size()>0){
			kmye = PzManager.getAssistYe(cGUID,fzhsList,nYear,nTerm);
		}else{
			kmye = PzManager.getKmYe(cGUID,nYear,nTerm);
		}
		//科目期初余额合计
		BigDecimal iInitAMT = new BigDecimal("0.0");
		BigDecimal iInitAMT_NF = new BigDecimal("0.0");
		BigDecimal initQTY = new BigDecimal("0.0");
		BigDecimal iDebitAMT = new BigDecimal("0.0");
		BigDecimal iDebitAMT_NF = new BigDecimal("0.0");
		BigDecimal iDebitQTY = new BigDecimal("0.0");
		BigDecimal iCreditAMT = new BigDecimal("0.0");
		BigDecimal iCreditAMT_NF = new BigDecimal("0.0");
		BigDecimal iCreditQTY = new BigDecimal("0.0");
		//科目本年累计借方发生合计
		BigDecimal iYearDebitAMT = new BigDecimal("0.0");
		BigDecimal iYearDebitAMT_NF = new BigDecimal("0.0");
		BigDecimal iYearDebitQTY = new BigDecimal("0.0");
		//科目本年累计贷方发生合计
		BigDecimal iYearCreditAMT = new BigDecimal("0.0");
		BigDecimal iYearCreditAMT_NF = new BigDecimal("0.0");
		BigDecimal iYearCreditQTY = new BigDecimal("0.0");
		BigDecimal balance = new BigDecimal("0.0");
		BigDecimal balanceNF = new BigDecimal("0.0");
		BigDecimal balanceQTY = new BigDecimal("0.0");

		BigDecimal wjz_debitAMT_all = new BigDecimal("0.0");
		BigDecimal wjz_debitAMT_all_NF = new BigDecimal("0.0");
		BigDecimal wjz_debitQTY_all = new BigDecimal("0.0");
		BigDecimal wjz_creditAMT_all = new BigDecimal("0.0");
		BigDecimal wjz_creditAMT_all_NF = new BigDecimal("0.0");
		BigDecimal wjz_creditQTY_all = new BigDecimal("0.0");

		BigDecimal wjz_debitAMT = new BigDecimal("0.0");
		BigDecimal wjz_debitAMT_NF = new BigDecimal("0.0");
		BigDecimal wjz_debitQTY = new BigDecimal("0.0");
		BigDecimal wjz_creditAMT = new BigDecimal("0.0");
		BigDecimal wjz_creditAMT_NF = new BigDecimal("0.0");
		BigDecimal wjz_creditQTY = new BigDecimal("0.0");

		String initDir = "平";
		String balDir_new = "平";

		if(kmye!=null){
			initDir = kmye.get("initDir").toString();
			balDir_new = kmye.get("balDir").toString();
			iInitAMT = iInitAMT.add((new BigDecimal(kmye.get("iInitAMT").toString())));//期初余额
			iInitAMT_NF = iInitAMT_NF.add((new BigDecimal(kmye.get("iInitAMT_NF").toString())));//期初余额原币
			initQTY = initQTY.add((new BigDecimal(kmye.get("iInitQTY").toString())));//期初数量
			if(!isOldYear){
				iDebitAMT = iDebitAMT.add((new BigDecimal(kmye.get("iDebitAMT").toString())));//借方发生额
				iDebitAMT_NF = iDebitAMT_NF.add((new BigDecimal(kmye.get("iDebitAMT_NF").toString())));//借方发生额原币
				iDebitQTY = iDebitQTY.add((new BigDecimal(kmye.get("iDebitQTY").toString())));//借方数量
				iCreditAMT = iCreditAMT.add((new BigDecimal(kmye.get("iCreditAMT").toString())));//贷方发生额
				iCreditAMT_NF = iCreditAMT_NF.add((new BigDecimal(kmye.get("iCreditAMT_NF").toString())));//贷方发生额原币
				iCreditQTY = iCreditQTY.add((new BigDecimal(kmye.get("iCreditQTY").toString())));//贷方数量
			}

			iYearDebitAMT = iYearDebitAMT.add((new BigDecimal(kmye.get("iYearDebitAMT").toString())));//本年累计借方发生额
			iYearDebitAMT_NF = iYearDebitAMT_NF.add((new BigDecimal(kmye.get("iYearDebitAMT_NF").toString())));//本年累计借方发生额原币
			iYearDebitQTY = iYearDebitQTY.add((new BigDecimal(kmye.get("iYearDebitQTY").toString())));//本年累计借方数量
			iYearCreditAMT = iYearCreditAMT.add((new BigDecimal(kmye.get("iYearCreditAMT").toString())));//本年累计贷方发生额
			iYearCreditAMT_NF = iYearCreditAMT_NF.add((new BigDecimal(kmye.get("iYearCreditAMT_NF").toString())));//本年累计贷方发生额原币
			iYearCreditQTY = iYearCreditQTY.add((new BigDecimal(kmye.get("iYearCreditQTY").toString())));//本年累计贷方数量
			boolean ifToZero = false;
			//获取本期余额
			if(kmye.get("balance")!=null&&kmye.get("balance").toString().length()>0){
				balance = balance.add((new BigDecimal(kmye.get("balance").toString())));//余额
				double d = balance.doubleValue();
				if(d<0){
					ifToZero = true;
				}
			}else{
				balance = null;
			}
			if(kmye.get("balance_NF")!=null&&kmye.get("balance_NF").toString().length()>0){
				balanceNF = balanceNF.add((new BigDecimal(kmye.get("balance_NF").toString())));//余额原币
			}
			if(kmye.get("balanceQTY")!=null&&kmye.get("balanceQTY").toString().length()>0){
				balanceQTY = balanceQTY.add((new BigDecimal(kmye.get("balanceQTY").toString())));//余额数量
				if(ifToZero){
					balanceQTY = (new BigDecimal("0.0")).subtract(balanceQTY);
				}
			}else{
				balanceQTY = null;
			}
		}

		// Current-period totals add unposted amounts before the voucher date plus the amounts
		// still on the entry page. Year totals and the balance add all unposted amounts from the
		// second query instead.
		if(ifIncludeWJZ){//包含未记账凭证
			Map wjz_je_map = PzManager.getWjzJeBfVouDate(cGUID,fzhsList,dVouDate,pzGUID);
			Map wjz_je_map_all = PzManager.getAllWjzJeBfVouDate(cGUID,fzhsList,dVouDate,pzGUID);
			BigDecimal i_debitAMT = new BigDecimal(map.get("iDebitAMTOnPage").toString());//凭证录入界面待保存的借金额
			BigDecimal i_creditAMT = new BigDecimal(map.get("iCreditAMTOnPage").toString());//凭证录入界面待保存的贷金额
			BigDecimal i_debitAMT_NF = new BigDecimal(map.get("iDebitAMT_FOnPage").toString());//凭证录入界面待保存的借原币
			BigDecimal i_creditAMT_NF = new BigDecimal(map.get("iCreditAMT_FOnPage").toString());//凭证录入界面待保存的贷原币
			BigDecimal i_debitQTY = new BigDecimal(map.get("iDebitQTYOnPage").toString());//凭证录入界面待保存的借数量
			BigDecimal i_creditQTY = new BigDecimal(map.get("iCreditQTYOnPage").toString());//凭证录入界面待保存的贷数量
			if(wjz_je_map!=null){
				if(wjz_je_map.get("iDebitAMT")!=null){wjz_debitAMT = new BigDecimal(wjz_je_map.get("iDebitAMT").toString());}
				if(wjz_je_map.get("iDebitAMT_F")!=null){wjz_debitAMT_NF = new BigDecimal(wjz_je_map.get("iDebitAMT_F").toString());}
				if(wjz_je_map.get("iDebitQTY")!=null){wjz_debitQTY = new BigDecimal(wjz_je_map.get("iDebitQTY").toString());}
				if(wjz_je_map.get("iCreditAMT")!=null){wjz_creditAMT = new BigDecimal(wjz_je_map.get("iCreditAMT").toString());}
				if(wjz_je_map.get("iCreditAMT_F")!=null){wjz_creditAMT_NF = new BigDecimal(wjz_je_map.get("iCreditAMT_F").toString());}
				if(wjz_je_map.get("iCreditQTY")!=null){wjz_creditQTY = new BigDecimal(wjz_je_map.get("iCreditQTY").toString());}
			}
			if(wjz_je_map_all!=null){
				if(wjz_je_map_all.get("iDebitAMT")!=null){wjz_debitAMT_all = new BigDecimal(wjz_je_map_all.get("iDebitAMT").toString());}
				if(wjz_je_map_all.get("iDebitAMT_F")!=null){wjz_debitAMT_all_NF = new BigDecimal(wjz_je_map_all.get("iDebitAMT_F").toString());}
				if(wjz_je_map_all.get("iDebitQTY")!=null){wjz_debitQTY_all = new BigDecimal(wjz_je_map_all.get("iDebitQTY").toString());}
				if(wjz_je_map_all.get("iCreditAMT")!=null){wjz_creditAMT_all = new BigDecimal(wjz_je_map_all.get("iCreditAMT").toString());}
				if(wjz_je_map_all.get("iCreditAMT_F")!=null){wjz_creditAMT_all_NF = new BigDecimal(wjz_je_map_all.get("iCreditAMT_F").toString());}
				if(wjz_je_map_all.get("iCreditQTY")!=null){wjz_creditQTY_all = new BigDecimal(wjz_je_map_all.get("iCreditQTY").toString());}
			}

			iDebitAMT = iDebitAMT.add(wjz_debitAMT).add(i_debitAMT);//借方发生额
			iDebitAMT_NF = iDebitAMT_NF.add(wjz_debitAMT_NF).add(i_debitAMT_NF);//借方发生额原币
			iDebitQTY = iDebitQTY.add(wjz_debitQTY).add(i_debitQTY);//借方数量
			iCreditAMT = iCreditAMT.add(wjz_creditAMT).add(i_creditAMT);//贷方发生额
			iCreditAMT_NF = iCreditAMT_NF.add(wjz_creditAMT_NF).add(i_creditAMT_NF);//贷方发生额原币
			iCreditQTY = iCreditQTY.add(wjz_creditQTY).add(i_creditQTY);//贷方数量

			iYearDebitAMT = iYearDebitAMT.add(wjz_debitAMT_all).add(i_debitAMT);//本年累计借方发生额
			iYearDebitAMT_NF = iYearDebitAMT_NF.add(wjz_debitAMT_all_NF).add(i_debitAMT_NF);//本年累计借方发生额原币
			iYearDebitQTY = iYearDebitQTY.add(wjz_debitQTY_all).add(i_debitQTY);//本年累计借方数量
			iYearCreditAMT = iYearCreditAMT.add(wjz_creditAMT_all).add(i_creditAMT);//本年累计贷方发生额
			iYearCreditAMT_NF = iYearCreditAMT_NF.add(wjz_creditAMT_all_NF).add(i_creditAMT_NF);//本年累计贷方发生额原币
			iYearCreditQTY = iYearCreditQTY.add(wjz_creditQTY_all).add(i_creditQTY);//本年累计贷方数量

			BigDecimal bz = new BigDecimal(balDir);
			// The balance is kept in the subject's own direction, so the debit-minus-credit change
			// is multiplied by balDir. Example: balance 100, unposted debit 30 and credit 10,
			// on-page debit 5 gives 100 + 1*(20+5) = 125 for balDir 1, and 100 - 25 = 75 for
			// balDir -1.
			balance = balance.add(bz.multiply((wjz_debitAMT_all.subtract(wjz_creditAMT_all)).add(i_debitAMT).subtract(i_creditAMT)));
			balanceNF = balanceNF.add(bz.multiply((wjz_debitAMT_all_NF.subtract(wjz_creditAMT_all_NF)).add(i_debitAMT_NF).subtract(i_creditAMT_NF)));
			// Only the foreign-currency balance is made non-negative here, so its sign is already
			// lost when the opening foreign amount is worked back.
			if(balanceNF.compareTo(new BigDecimal("0.0"))<0){
				balanceNF = balanceNF.multiply(new BigDecimal("-1"));
			}
			balanceQTY = balanceQTY.add(bz.multiply((wjz_debitQTY_all.subtract(wjz_creditQTY_all)).add(i_debitQTY).subtract(i_creditQTY)));
		}
		//计算期末余额方向
		String endDir;
		// Multiplying by balDir turns the balance into a debit-positive figure. For example,
		// balDir -1 with balance 50 gives -50 and shows 贷. If balDir stayed 0 because the subject
		// was not found, the result is always 平.
		if(balance.doubleValue()*balDir>0){
			endDir = "借";
		}else if(balance.doubleValue()*balDir<0){
			endDir = "贷";
		}else{
			endDir = "平";
		}
		// The signed values are kept because the back-calculation below needs the direction that
		// abs() removes.
		BigDecimal balance_new = balance;//取绝对值前的余额
		BigDecimal balanceNF_new = balanceNF;//取绝对值前的余额原币
		BigDecimal balanceQTY_new = balanceQTY;//取绝对值前的余额数量

		balance = balance.abs();
		balanceNF = balanceNF.abs();
		if(balanceQTY!=null){
			balanceQTY = balanceQTY.abs();
		}

		if(isOldYear){//查询日期在当前期间之后，由期末余额倒推期初余额
			// Opening = signed closing * balDir - debit + credit, giving a debit-positive figure.
			// Example: balDir 1, balance 125, debit 40, credit 15 gives 100, so the direction is
			// 借.
			iInitAMT = balance_new.multiply(new BigDecimal(balDir)).subtract(iDebitAMT).add(iCreditAMT);//期初余额
			iInitAMT_NF = balanceNF_new.subtract(iDebitAMT_NF).add(iCreditAMT_NF);//期初余额外币
			initQTY = balanceQTY_new.subtract(iDebitQTY).add(iCreditQTY);//期初数量

			if(iInitAMT.doubleValue()>0){
				initDir = "借";
			}else if(iInitAMT.doubleValue()<0){
				initDir = "贷";
			}else{
				initDir = "平";
			}
		}

		// A negative opening amount swaps 借 and 贷 before the absolute value is taken. 平 is left
		// unchanged.
		if(iInitAMT.doubleValue()<0){
			if("借".equals(initDir)){
				initDir = "贷";
			}else if("贷".equals(initDir)){
				initDir = "借";
			}
		}

		iInitAMT = iInitAMT.abs();
		iInitAMT_NF = iInitAMT_NF.abs();
		initQTY = initQTY.abs();

		// The grid has six rows. Each row holds a label, a direction (blank for rows 2-5), the
		// amount and the foreign amount at 2 decimals, the quantity at qtyDecLen, and a unit
		// price. The price is the foreign amount, or the local amount when the foreign one is
		// zero, divided by quantity at scale 15 half-even and passed on with priceDecLen. Zero
		// quantity gives 0 and avoids a division error. Example: amount 100, foreign 0, quantity 3
		// gives 33.333333333333333 before formatting.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
		.append("<rows>".replaceAll("\n", ""));
		sb.append("<row id=\"1\">".replaceAll("\n", ""));
		sb.append("<cell>期初余额</cell>").append(Util.getXML("cell", initDir))
		.append(Util.getNumXML("cell", iInitAMT, 2))
		.append(Util.getNumXML("cell", iInitAMT_NF, 2))
		.append(Util.getNumXML("cell", initQTY, qtyDecLen))
		.append(Util.getNumXML("cell", initQTY.compareTo(BigDecimal.ZERO)==0?0:
			((iInitAMT_NF.compareTo(BigDecimal.ZERO)==0?iInitAMT:iInitAMT_NF).divide(initQTY,15,BigDecimal.ROUND_HALF_EVEN)),priceDecLen))
		.append("</row>".replaceAll("\n", ""));
		sb.append("<row id=\"2\">".replaceAll("\n", ""));
		sb.append("<cell>本期借方发生</cell><cell></cell>".replaceAll("\n", ""))
		.append(Util.getNumXML("cell", iDebitAMT, 2))
		.append(Util.getNumXML("cell", iDebitAMT_NF, 2))
		.append(Util.getNumXML("cell", iDebitQTY, qtyDecLen))
		.append(Util.getNumXML("cell", iDebitQTY.compareTo(BigDecimal.ZERO)==0?0:
			((iDebitAMT_NF.compareTo(BigDecimal.ZERO)==0?iDebitAMT:iDebitAMT_NF).divide(iDebitQTY,15,BigDecimal.ROUND_HALF_EVEN)),priceDecLen))
		.append("</row>".replaceAll("\n", ""));
		sb.append("<row id=\"3\">".replaceAll("\n", ""));
		sb.append("<cell>本期贷方发生</cell><cell></cell>".replaceAll("\n", ""))
		.append(Util.getNumXML("cell", iCreditAMT, 2))
		.append(Util.getNumXML("cell", iCreditAMT_NF, 2))
		.append(Util.getNumXML("cell", iCreditQTY, qtyDecLen))
		.append(Util.getNumXML("cell", iCreditQTY.compareTo(BigDecimal.ZERO)==0?0:
			((iCreditAMT_NF.compareTo(BigDecimal.ZERO)==0?iCreditAMT:iCreditAMT_NF).divide(iCreditQTY,15,BigDecimal.ROUND_HALF_EVEN)),priceDecLen))
		.append("</row>".replaceAll("\n", ""));
		sb.append("<row id=\"4\">".replaceAll("\n", ""));
		sb.append("<cell>借方累计</cell><cell></cell>".replaceAll("\n", ""))
		.append(Util.getNumXML("cell", iYearDebitAMT, 2))
		.append(Util.getNumXML("cell", iYearDebitAMT_NF, 2))
		.append(Util.getNumXML("cell", iYearDebitQTY, qtyDecLen))
		.append(Util.getNumXML("cell", iYearDebitQTY.compareTo(BigDecimal.ZERO)==0?0:
			((iYearDebitAMT_NF.compareTo(BigDecimal.ZERO)==0?iYearDebitAMT:iYearDebitAMT_NF).divide(iYearDebitQTY,15,BigDecimal.ROUND_HALF_EVEN)),priceDecLen))
		.append("</row>".replaceAll("\n", ""));
		sb.append("<row id=\"5\">".replaceAll("\n", ""));
		sb.append("<cell>贷方累计</cell><cell></cell>".replaceAll("\n", ""))
		.append(Util.getNumXML("cell", iYearCreditAMT, 2))
		.append(Util.getNumXML("cell", iYearCreditAMT_NF, 2))
		.append(Util.getNumXML("cell", iYearCreditQTY, qtyDecLen))
		.append(Util.getNumXML("cell", iYearCreditQTY.compareTo(BigDecimal.ZERO)==0?0:
			((iYearCreditAMT_NF.compareTo(BigDecimal.ZERO)==0?iYearCreditAMT:iYearCreditAMT_NF).divide(iYearCreditQTY,15,BigDecimal.ROUND_HALF_EVEN)),priceDecLen))
		.append("</row>".replaceAll("\n", ""));
		sb.append("<row id=\"6\">".replaceAll("\n", ""));
		sb.append("<cell>期末余额</cell>".replaceAll("\n", "")).append(Util.getXML("cell", endDir))
		.append(Util.getNumXML("cell", balance, 2))
		.append(Util.getNumXML("cell", balanceNF, 2))
		.append(Util.getNumXML("cell", balanceQTY, qtyDecLen))
		.append(Util.getNumXML("cell", balanceQTY.compareTo(BigDecimal.ZERO)==0?0:
			((balanceNF.compareTo(BigDecimal.ZERO)==0?balance:balanceNF).divide(balanceQTY,15,BigDecimal.ROUND_HALF_EVEN)),priceDecLen))
		.append("</row>".replaceAll("\n", ""));
		sb.append("</rows>".replaceAll("\n", ""));
		Map result = new HashMap();
		result.put("xml",sb.toString());
		result.put("iYear",nYear);
		result.put("iMonth",nTerm);
		result.put("balDir_old", balDir_old);
		result.put("balance_old", balance_old);
		result.put("balance_F_old", balance_F_old);
		result.put("balanceQTY_old", balanceQTY_old);
		result.put("balancePrice_old", balancePrice_old);
		return result;
	}

	/**
	 * 取得凭证编号
	 * @param map
	 * @return cCode：凭证编号;msg：提示，msg不为空表示失败
	 */
	public Map getPzNowCode(Map map){
		// A non-empty msg means the voucher no longer exists. Otherwise cCode is returned.
		Map m = new HashMap();
		String cGUID = map.get("cGUID").toString();
		Map voumap = PzManager.getVoucherByGUID(cGUID);
		if(voumap==null){
			m.put("msg", "当前凭证已经被删除");
		}else{
			m.put("cCode", voumap.get("cCode"));
		}

		return m;
	}
	/**
	 * 导入其他系统生成的凭证
	 * @param map
	 * @return
	 */
	public Map getImportXML(Map map){
		Map m = new HashMap();
		HttpSession session = SessUtil.getSession();
		Object obj = session.getAttribute("importPZXML");
		if(obj==null){
			m.put("msg", "生成凭证出错！");
			return m;
		}
		String xml = obj.toString();
		System.out.println("导入凭证XML："+xml);
		// The XML is removed from the session once read, so a second call for the same import
		// returns the error message.
		session.removeAttribute("importPZXML");
		String userId = map.get("userId").toString();
		String userName = map.get("userName").toString();
		String dBusiDate = map.get("loginDate").toString();
		// An & that does not begin a character or entity reference is replaced by its numeric
		// reference before parsing; references already escaped and CDATA sections are kept as given.
		List pzList = importXML(Pattern.compile("<!\\[CDATA\\[[\\s\\S]*?]]>|&(?!(#[0-9]+|#x[0-9a-fA-F]+|[A-Za-z]+);)").matcher(xml)
				.replaceAll(r -> r.group().equals("&") ? "&#38;" : Matcher.quoteReplacement(r.group())),userId,userName,dBusiDate,1);
		if(pzList.size()==1){
			Map voumap = (Map)pzList.get(0);
			// A single voucher of type 102 or 103 is returned directly with qimoFlag true and is
			// not stored as a temporary voucher.
			if(voumap.get("iTranType").toString().equals("102")||voumap.get("iTranType").toString().equals("103")){//此两类凭证直接返回，不存临时凭证
				m.put("voucher", voumap);
				m.put("qimoFlag", true);
				return m;
			}
		}
		// Vouchers are checked one by one, and the first error is returned before anything is
		// saved, since saving happens after the loop.
		String[] browseArr = new String[pzList.size()];
		for(int i=0;i<pzList.size();i++){
			Map voumap = (Map)pzList.get(i);
			voumap.put("iStatus", 0);
			voumap.put("saveWhat", "tempSave");
			String err = this.checkVoucher(voumap);
			if(err!=null&&err.length()>0){
				m.put("msg", err);
				return m;
			}
			// Each voucher gets a fresh GUID and an empty code. Its lines get their own GUIDs and
			// point back to the voucher through cVouGUID.
			String cGUID = SimpleKey.getInstance().genKey();
			voumap.put("cGUID", cGUID);
			voumap.put("cCode", "");
			voumap.put("DbAct", "insert");
			//分录
			List lineList = (List)voumap.get("voucherLine");
			for(Map linemap:(List<Map>)lineList){
				linemap.put("iStatus", 0);
				linemap.put("DbAct", "insert");
				linemap.put("cGUID", SimpleKey.getInstance().genKey());
				linemap.put("cVouGUID", cGUID);
			}
			browseArr[i]=cGUID;
		}
		Map importPZ;
		HashMap params = new HashMap();
		PzManager.saveTempPz(pzList);
		// Only the first voucher is loaded for display. The rest are reached through browseArr.
		importPZ = this.importTempPZ(browseArr[0]);
		int[] fromFlagArr = getFromFlagArr(browseArr,0);//每张凭证的来源标识均为0
		fillVouMap(browseArr[0],importPZ);
		m.put("voucher", importPZ);
		m.put("browseArr", browseArr);
		m.put("fromFlagArr", fromFlagArr);
		m.put("qimoFlag", false);
		return m;
	}

	/**
	 * Returns an array as long as browseArr2 with every element set to i.
	 */
	private int[] getFromFlagArr(String[] browseArr2, int i) {
		int[] reArr = new int[browseArr2.length];
		for(int j=0;j<browseArr2.length;j++){
			reArr[j]=i;
		}
		return reArr;
	}

    private List<Map> importXML(String xmlStr,String userGUID,String userName ,String loginDate,int beFrom){
        Map baseCurData = PzManager.getOneBwb();
        String baseCurGUID = baseCurData.get("cGUID").toString();
        String baseCurName = baseCurData.get("cName").toString();
        Document doc = null;
        try {
            //禁止DOCTYPE，防止外部实体注入
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = reader.read(new StringReader(xmlStr));
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        Element root = doc.getRootElement();
        product_num=root.attribute("product_num")==null?"":root.attribute("product_num").getText();

        List<Node> vouNodes = doc.selectNodes("//PzInfo/voucher");
        List<Map> vouList = new ArrayList<Map>();
        //获取系统当前启用期间
        Map period = this.getPeriod();
        String iYear = (String)period.get("iYear");
        String iMonth = (String)period.get("iMonth");
        //循环各凭证
        for(Node vouNode : vouNodes) {
            Node vouHeader = vouNode.selectSingleNode("voucher_header");
            List<Node> bodyList = vouNode.selectNodes("voucher_body/entry");
            Map vouDataMap = new HashMap();
            this.module_type=vouHeader.selectSingleNode("module_type")==null?"":vouHeader.selectSingleNode("module_type").getText();
            this.cSubSysType=vouHeader.selectSingleNode("systype")==null?"":vouHeader.selectSingleNode("systype").getText();
            String voucher_type=vouHeader.selectSingleNode("voucher_type").getText();	//凭证字
            vouDataMap.put("cVouTypeGUID", voucher_type);

            vouDataMap.put("product_num", product_num);
            String dVouDate = vouHeader.selectSingleNode("date").getText();
            if(dVouDate.trim().length()==0){
                String dateRule = this.getCS("GL_VVoucherDateRegule");
                String lastVouDate = PzManager.getLastVouDate(iYear, iMonth, voucher_type);
                if("lastDate".equals(dateRule)){
                    if(lastVouDate != null){
                        dVouDate = lastVouDate;
                    }else{
                        String sjq = PzManager.getFirstDateOfPeriod(iYear, iMonth);
                        if(sjq != null){
                            dVouDate = sjq;
                        }
                    }
                }else if("logindate".equalsIgnoreCase(dateRule)){
                    dVouDate = loginDate;
                }else if("lastVDate".equalsIgnoreCase(dateRule)){
                    lastVouDate = PzManager.getLastVDateOfSsystem(voucher_type);
                    if(lastVouDate != null){
                        dVouDate = lastVouDate;
                    }else{
                        String sjq = PzManager.getFirstDateOfPeriod(iYear, iMonth);
                        if(sjq != null){
                            dVouDate = sjq;
                        }
                    }
                }
            }
            vouDataMap.put("dVouDate", dVouDate);
            Node systemNode=vouHeader.selectSingleNode("systype");
            String cSysType = "";
            if(systemNode!=null && systemNode.getText().trim().length()>0){
                cSysType=systemNode.getText();
            }else{
                if(beFrom == 2){
                    cSysType = "TI";
                }else{
                    cSysType = "GL";
                }
            }
            vouDataMap.put("cSysType",cSysType);		//所属系统类别 默认是gl
            String iTranType = vouHeader.selectSingleNode("tran_type").getText().trim();
            if(iTranType.length()==0){
                if(beFrom == 2){
                    iTranType = "307";
                }else{
                    iTranType = "10";
                }
            }
            vouDataMap.put("iTranType",iTranType);
            vouDataMap.put("iAffix", vouHeader.selectSingleNode("attachment_number").getText());	//附件张数
            vouDataMap.put("cRemark", vouHeader.selectSingleNode("remark").getText());				//摘要

            vouDataMap.put("genTranfVoucher", vouHeader.selectSingleNode("genTranfVoucher").getText());		//是否生成调配凭证
            if(vouHeader.selectSingleNode("bills")!=null){
                vouDataMap.put("bills", vouHeader.selectSingleNode("bills").asXML());
            }
            //录入员要特殊处理
            String enter = vouHeader.selectSingleNode("enter").getText();
            String[] creatorArray = enter.split("\\^");
            if(creatorArray.length < 2 || creatorArray[0].trim().length()==0){
                vouDataMap.put("cCreatorGUID", userGUID);//录入员id
                vouDataMap.put("cCreatorName", userName);//录入员名称
            }else if(creatorArray.length == 2){
                vouDataMap.put("cCreatorGUID", creatorArray[0]);//录入员id
                vouDataMap.put("cCreatorName", creatorArray[1]);//录入员名称
            }
            //出纳
            String cashier = vouHeader.selectSingleNode("cashier").getText();
            String[] cashierArray = cashier.split("\\^");
            if(cashierArray.length==1){
                vouDataMap.put("cCashierGUID", cashier);
                vouDataMap.put("cCashierName", "");
            }else if(cashierArray.length==2){
                vouDataMap.put("cCashierGUID", cashierArray[0]);
                vouDataMap.put("cCashierName", cashierArray[1]);
            }
            vouDataMap.put("iReverse", 0);
            //获取明细数据
            List<Map> lineList= new ArrayList<Map>();
            BigDecimal iDebitTotal = new BigDecimal("0.0");
            BigDecimal iCreditTotal = new BigDecimal("0.0");
            for(int i=0;i<bodyList.size(); i++){
                Node bodyNode = bodyList.get(i);
                Map vouLineMap = new HashMap();

                String iRows = bodyNode.selectSingleNode("entry_id").getText();
                if(iRows.trim().length()==0){
                    iRows = (i+1)+"";
                }
                vouLineMap.put("iRows", iRows);		//分录号
                String cSummary = bodyNode.selectSingleNode("abstract").getText();
                vouLineMap.put("cSummary", cSummary);
                vouLineMap.put("cSummDispName", cSummary);
                String cAcctGUID="";
                if(beFrom == 1){
                    cAcctGUID = bodyNode.selectSingleNode("account_code").getText(); //科目Id
                }else{
                    String cAcctCode = bodyNode.selectSingleNode("account_code").getText().trim();//科目编码
                    if(cAcctCode.length()>0){
                        Map kmMap = PzManager.getKmByCode_Map_simple(cAcctCode);
                        if(kmMap==null){
                            throw new BusinessException("科目"+cAcctCode+"不存在，请重新设定科目");
                        }else{
                            if(!kmMap.get("iStatus").toString().equals("1")){
                                throw new BusinessException("科目"+cAcctCode+"已禁用，请重新设定科目");
                            }
                            cAcctGUID = kmMap.get("cGUID").toString();
                        }
                    }
                }
                vouLineMap.put("cAcctGUID", cAcctGUID);	//科目
                vouLineMap.put("cCurGUID", bodyNode.selectSingleNode("currency").getText());
                vouLineMap.put("iCurRate", Util.getBigDecimal(bodyNode.selectSingleNode("exchange_rate2").getText()));
                //原币借方金额
                BigDecimal DebitAMT = Util.getBigDecimal(bodyNode.selectSingleNode("natural_debit_currency").getText());
                vouLineMap.put("iDebitAMT", DebitAMT);
                //原币贷方金额
                BigDecimal CreditAMT = Util.getBigDecimal(bodyNode.selectSingleNode("natural_credit_currency").getText());
                vouLineMap.put("iCreditAMT", CreditAMT);
                //借方总额
                iDebitTotal =iDebitTotal.add(DebitAMT);
                //贷方总额
                iCreditTotal =iCreditTotal.add(CreditAMT);
                //本位币借方金额
                BigDecimal DebitAMT_F = DebitAMT;
                if(bodyNode.selectSingleNode("primary_debit_amount")!=null && bodyNode.selectSingleNode("primary_debit_amount").getText().trim().length()>0){
                    DebitAMT_F = Util.getBigDecimal(bodyNode.selectSingleNode("primary_debit_amount").getText());
                }
                vouLineMap.put("iDebitAMT_F", DebitAMT_F);
                //本位币贷方金额
                BigDecimal CreditAMT_F = CreditAMT;
                if(bodyNode.selectSingleNode("primary_credit_amount")!=null && bodyNode.selectSingleNode("primary_credit_amount").getText().trim().length()>0){
                    CreditAMT_F = Util.getBigDecimal(bodyNode.selectSingleNode("primary_credit_amount").getText());
                }
                vouLineMap.put("iCreditAMT_F", CreditAMT_F);
                BigDecimal iDebitQTY = new BigDecimal("0"); //借方数量
                if(bodyNode.selectSingleNode("debit_quantity")!=null && bodyNode.selectSingleNode("debit_quantity").getText().trim().length()>0){
                    iDebitQTY = Util.getBigDecimal(bodyNode.selectSingleNode("debit_quantity").getText());
                }
                vouLineMap.put("iDebitQTY", iDebitQTY);
                BigDecimal iCreditQTY = new BigDecimal("0"); //贷方数量
                if(bodyNode.selectSingleNode("credit_quantity")!=null && bodyNode.selectSingleNode("credit_quantity").getText().trim().length()>0){
                    iCreditQTY = Util.getBigDecimal(bodyNode.selectSingleNode("credit_quantity").getText());
                }
                vouLineMap.put("iCreditQTY", iCreditQTY);
                BigDecimal iUnitPrice = new BigDecimal("0");//单价
                if(bodyNode.selectSingleNode("price")!=null && bodyNode.selectSingleNode("price").getText().trim().length()>0){
                    iUnitPrice = Util.getBigDecimal(bodyNode.selectSingleNode("price").getText());
                }
                vouLineMap.put("iUnitPrice", iUnitPrice);//单价

                String cSettleTypeGUID = bodyNode.selectSingleNode("settlement")==null?"":bodyNode.selectSingleNode("settlement").getText();//结算方式
                String cSettleNo = bodyNode.selectSingleNode("document_id")==null?"":bodyNode.selectSingleNode("document_id").getText();//结算号
                vouLineMap.put("cSettleNo", cSettleNo==null?null:(cSettleNo.trim().length()==0?null:cSettleNo.trim()));
                cSettleTypeGUID = (cSettleTypeGUID==null?null:(cSettleTypeGUID.trim().length()==0?null:cSettleTypeGUID.trim()));
                vouLineMap.put("cSettleTypeGUID", cSettleTypeGUID);
                String dTranDate = bodyNode.selectSingleNode("document_date")!=null?bodyNode.selectSingleNode("document_date").getText():null; //业务日期
                vouLineMap.put("dTranDate",dTranDate==null?null:(dTranDate.trim().length()==0?null:dTranDate.trim()));  //业务日期
                String cTranNo =  bodyNode.selectSingleNode("acctcheck_ywh")==null?"":bodyNode.selectSingleNode("acctcheck_ywh").getText();//业务号
                vouLineMap.put("cTranNo",cTranNo==null?null:(cTranNo.trim().length()==0?null:cTranNo.trim()));  //业务号
                //业务日期给该业务日期，覆盖上面的业务日期
                String acctcheck_ywrq = bodyNode.selectSingleNode("acctcheck_ywrq")==null?"":bodyNode.selectSingleNode("acctcheck_ywrq").getText();//业务日期
                if (StringUtils.isNotBlank(acctcheck_ywrq)) {
                    vouLineMap.put("dTranDate", acctcheck_ywrq.trim());
                }
                //先将明细分录辅助核算赋值
                if(bodyNode.selectSingleNode("auxiliary_accounting")!=null){
                    List<Node> auxItems = bodyNode.selectNodes("auxiliary_accounting/item");
                    for(Node node : auxItems){
                        Element aux = (Element)node;
                        String key = aux.getText();
                        String value = aux.attribute("name").getValue();
                        if(key.trim().length()>0 && value.trim().length()>0){
                            //客户名称
                            if(value.equals("cCustCode")){
                                value = "cCustGUID";
                                Map custMap = PzManager.getCustomer(key);
                                if(custMap!=null){
                                    key = custMap.get("cGUID").toString();
                                }else{
                                    //找不到客户信息，分录上赋值为空
                                    value = "";
                                    System.out.println("传入的客户"+key+"不存在！");
                                }
                            }else if(value.equals("cMatCode")){	//物品名称
                                value = "cMateGUID";
                                Map materialMap = PzManager.getMate(key);
                                if(materialMap!=null){
                                    key = materialMap.get("cGUID").toString();
                                }else{
                                    //找不到物品信息，分录上赋值为空
                                    value = "";
                                    System.out.println("传入的物品"+key+"不存在！");
                                }
                            }
                            if(value.trim().length()>0){
                                vouLineMap.put(value, key);
                            }
                        }
                    }
                }
                //凭证行附带的票据行原样带入
                if(bodyNode.selectSingleNode("bill_lines")!=null){
                    vouLineMap.put("bill_lines", bodyNode.selectSingleNode("bill_lines").asXML());
                }

                if((vouLineMap.get("cAcctGUID")!=null) && vouLineMap.get("cAcctGUID").toString().trim().length()>0){

                    Map kmMap = PzManager.getKmByGUID_Map(vouLineMap.get("cAcctGUID").toString());//科目
                    if(kmMap!=null){
                        vouLineMap.put("cUOMGUID", kmMap.get("cUOMGUID"));
                        vouLineMap.put("cAcctDispName", kmMap.get("cCode").toString()+"-"+kmMap.get("cFullName").toString());
                        //结算方式、币种名称
                        String typeName="";
                        if(vouLineMap.get("cSettleTypeGUID")!=null && vouLineMap.get("cSettleTypeGUID").toString().trim().length()>0){
                            Map jsfsMap = PzManager.getJsfsByGUID(vouLineMap.get("cSettleTypeGUID").toString().trim());
                            if(jsfsMap!=null && jsfsMap.get("cName")!=null){
                                typeName= jsfsMap.get("cName").toString();
                            }
                        }
                        vouLineMap.put("cSettleTypeName", typeName);
                        //币种信息获取
                        if(vouLineMap.get("cCurGUID")!=null && vouLineMap.get("cCurGUID").toString().trim().length()>0){
                            String curnName="";
                            Map curMap = PzManager.getCurMapByGUID(vouLineMap.get("cCurGUID").toString().trim());
                            if(curMap!=null && curMap.get("cName")!=null){
                                curnName=curMap.get("cName").toString();
                            }
                            vouLineMap.put("cCurName", curnName);
                        }else{
                            if(kmMap.get("cCurGUID")!=null && !kmMap.get("cCurGUID").toString().equals(baseCurGUID)){
                                vouLineMap.put("cCurGUID", kmMap.get("cCurGUID"));
                                vouLineMap.put("cCurName", kmMap.get("Cur_cName"));
                            }else{
                                vouLineMap.put("cCurGUID", baseCurGUID);
                                vouLineMap.put("cCurName", baseCurName);
                            }
                        }
                        if(vouLineMap.get("cCurGUID").toString().trim().equals(baseCurGUID)){
                            vouLineMap.put("iCurRate", 1);
                        }
                        List<Map> fzhsTypes = PzManager.getFzhsByKmGUID(kmMap.get("cGUID").toString());
                        if(kmMap.get("iBank")!=null && "1".equals(kmMap.get("iBank").toString())){
                            kmMap.put("iBankR", 1);
                        }else{
                            kmMap.put("iBankR", 0);
                        }
                        //含职员辅助核算的科目按银行科目处理
                        boolean isGetGZInfo = false;
                        for(Map fzhsType :fzhsTypes){
                            if(fzhsType.get("cAcctItemTypeName")==null)
                                continue;
                            if("职员".equals(fzhsType.get("cAcctItemTypeName"))){
                                isGetGZInfo=true;
                            }
                        }
                        if(isGetGZInfo==true){
                            kmMap.put("iBank", 1);
                        }

                        vouLineMap.put("KM", kmMap);
                        Map fzhsInfo = new HashMap();
                        boolean hashBank = false;
                        if(kmMap.get("iBank").toString().equals("1")){
                            hashBank = true;
                            fzhsInfo.put("cSettleTypeGUID", vouLineMap.get("cSettleTypeGUID"));
                            fzhsInfo.put("cSettleTypeName", vouLineMap.get("cSettleTypeName"));
                            fzhsInfo.put("cSettleNo",vouLineMap.get("cSettleNo"));
                        }
                        boolean hashContact = false;
                        if(kmMap.get("iContact").toString().equals("1")){
                            hashContact = true;
                            fzhsInfo.put("cTranNo", vouLineMap.get("cTranNo"));
                        }
                        boolean hashDTran = false;
                        if(kmMap.get("iBank").toString().equals("1")|| kmMap.get("iContact").toString().equals("1")  ){
                            fzhsInfo.put("dTranDate_Tran", vouLineMap.get("dTranDate")); //业务日期
                        }

                        List<Map> fzhsFkList =new ArrayList<Map>();
                        for(Map fzhsType :fzhsTypes){
                            Map fzhsFK =new HashMap();
                            String keyName = fzhsType.get("cIDFieldName").toString();
                            String tableName = fzhsType.get("cSQLTableName").toString();
                            if(vouLineMap.get(keyName)!=null && vouLineMap.get(keyName).toString().trim().length()>0){
                                Map fzhsSInfo = PzManager.getOneFzhsItemByGUID(tableName, vouLineMap.get(keyName).toString());
                                fzhsFK.put("cGUID", fzhsType.get("cAcctItemTypeGUID"));
                                fzhsFK.put("fk_cGUID", fzhsSInfo.get("cGUID"));
                                fzhsFK.put("fk_cCode", fzhsSInfo.get("cCode"));
                                fzhsFK.put("fk_cSName", fzhsSInfo.get("cSName"));
                                fzhsFK.put("fk_cName", fzhsSInfo.get("cName"));
                                fzhsFK.put("cIDFieldName", keyName);
                                fzhsFkList.add(fzhsFK);
                                hashDTran = true;
                            }
                        }
                        if(fzhsFkList!=null && fzhsFkList.size()>0){
                            fzhsInfo.put("fzhs_fk", fzhsFkList);
                        }
                        if(hashBank || hashContact || hashDTran){
                            vouLineMap.put("FZHS", fzhsInfo);
                        }

                    }
                }
                lineList.add(vouLineMap);
            }
            vouDataMap.put("voucherLine", lineList);
            vouDataMap.put("iDebitTotal", iDebitTotal);
            vouDataMap.put("iCreditTotal", iCreditTotal);

            vouList.add(vouDataMap);
        }
        return vouList;
    }

    public Map saveWbVoucher(String user_guid, String dLoginDate, String xml) {
        Map returnMap = new HashMap();
        List<Map> vouList=new ArrayList<Map>();
        try{
            vouList = this.importXML(xml, user_guid,"", dLoginDate, 2);
        }catch(BusinessException e){
            returnMap.put("xml", "<?xml version='1.0' encoding='gb2312' ?><Doc><ReturnValue></ReturnValue>"
                    +"<msg>"+StringEscapeUtils.escapeXml(e.getMessage())+"</msg></Doc>");
            return returnMap;
        }
        //先进行校验凭证
        String[] ids = new String[vouList.size()];
        for(int i=0;i<vouList.size();i++){
            Map vou = vouList.get(i);
            vou.put("iStatus", 0);
            vou.put("saveWhat", "tempSave");

            String checkResult = checkVoucher(vou);
            if(checkResult!=null && checkResult.length()>0){
                returnMap.put("xml", "<?xml version='1.0' encoding='gb2312' ?><Doc><ReturnValue></ReturnValue>"
                        +"<msg>"+StringEscapeUtils.escapeXml(checkResult)+"</msg></Doc>");
                return returnMap;
            }
            String voucherGuid =  SimpleKey.getInstance().genKey();
            ids[i]=voucherGuid;
            vou.put("cGUID", voucherGuid);
            vou.put("cCode", "");
            vou.put("DbAct", "insert");
            List<Map> lineList= (List<Map>)vou.get("voucherLine");
            for(Map line : lineList){
                line.put("DbAct", "insert");
                line.put("cGUID", SimpleKey.getInstance().genKey());
                line.put("cVouGUID",voucherGuid);
                line.put("iStatus", 0);
            }
        }
        //储存凭证
        PzManager.savePz(vouList);

        returnMap.put("msg", null);
        Document doc=null;
        try {
            //禁止DOCTYPE，防止外部实体注入
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = reader.read(new StringReader(xml));
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        List<Node> vouNodes = doc.selectNodes("//PzInfo/voucher");

        List invIds= new ArrayList();
        for(Node vouNode : vouNodes) {
            Node vouHeader = vouNode.selectSingleNode("voucher_header/InvInfo");
            invIds.add(vouHeader.getText());
        }

        StringBuffer sb= new StringBuffer();
        sb.append("<?xml version='1.0' encoding='gb2312' ?><Doc><ReturnValue>");
        for(int i=0;i<invIds.size();i++){
            sb.append("<Records>").append("<OutBillInfo>").append(StringEscapeUtils.escapeXml((String)invIds.get(i)))
                    .append("</OutBillInfo>").append("<coutno_id>").append(ids[i]).append("</coutno_id>")
                    .append("</Records>");
        }
        sb.append("</ReturnValue></Doc>");

        returnMap.put("xml",sb.toString() );
        return returnMap;
    }

    public void exportExcelPzlb(Map paramMap) throws Exception {

        OutputStream os = (OutputStream)paramMap.get("os");
        String ids = unescape((paramMap.get("p").toString()));	//id列表

        //创建excel(jxl)
        WritableWorkbook wwb = Workbook.createWorkbook(os);

        WritableSheet ws = wwb.createSheet("凭证",0);

        //开始绘制ws
        List<Map> vouData = PzManager.getVouBySQL(ids);
        if(vouData!=null && vouData.size()>0){
            String cGUID = "";
            for(Map mp:vouData){
                if(mp!=null && mp.get("cRemark")!=null){
                    if("undefined".equalsIgnoreCase(mp.get("cRemark").toString())){
                        mp.put("cRemark", null);
                    }
                }
            }
        }
        List<Map> vouLineData = PzManager.getVouLineBySQL(ids);

        Map<String,List> vouLineMap = new HashMap<String, List>();
        String vouGUID="";
        for(Map mp:vouLineData){
            vouGUID = mp.get("cVouGUID").toString();
            if(vouLineMap.get(vouGUID)==null){
                List<Map> vouL = new ArrayList<Map>();
                vouL.add(mp);
                vouLineMap.put(vouGUID, vouL);
            }else{
                vouLineMap.get(vouGUID).add(mp);
            }
        }
        exportExcelPzlb(ws, vouData, vouLineMap);

        wwb.write();
        wwb.close();
        os.close();
    }

    //解码 %XX 与 %uXXXX 形式的转义字符串
    public static String unescape(String src){
        StringBuffer tmp = new StringBuffer();
        tmp.ensureCapacity(src.length());
        int lastPos = 0;
        int pos = 0;
        while(lastPos < src.length()){
            pos = src.indexOf("%", lastPos);
            if(pos == lastPos){
                if(src.charAt(pos+1)=='u'){
                    tmp.append((char)Integer.parseInt(src.substring(pos+2, pos+6), 16));
                    lastPos = pos+6;
                }else{
                    tmp.append((char)Integer.parseInt(src.substring(pos+1, pos+3), 16));
                    lastPos = pos+3;
                }
            }else if(pos == -1){
                tmp.append(src.substring(lastPos));
                lastPos = src.length();
            }else{
                tmp.append(src.substring(lastPos, pos));
                lastPos = pos;
            }
        }
        return tmp.toString();
    }
	
	/**
	 * 导出凭证到Excel，map中os为输出流，p为查询条件，为"all"时导出当前会计期间的凭证
	 */
	public void exportExcel(Map map) throws Exception {
		OutputStream os =  (OutputStream) map.get("os");
		String cond =  unescape(map.get("p").toString());
		WritableWorkbook wb = Workbook.createWorkbook(os);
		WritableSheet sheet = wb.createSheet("凭证", 0);
		
		List pzList1 = new ArrayList();
		List pzLineList1 = new ArrayList();
		
		if(cond.equals("all")){
			Map oPeriod = getPeriod();//会计期间
			if (oPeriod == null) {
				throw new BusinessException("总账尚未启用");
			}
			String iYear = (String) oPeriod.get("iYear");
			String iMonth = (String) oPeriod.get("iMonth");
			pzList1 = PzManager.getVouByPeriod(iYear,iMonth);
			pzLineList1 = PzManager.getVouLineByPeriod(iYear,iMonth);
		}else{
			pzList1 = PzManager.getVouBySQL(cond);
			pzLineList1 = PzManager.getVouLineBySQL(cond);
		}
		
		Map pzLineListMap = new HashMap();
		for (Iterator iterator = pzLineList1.iterator(); iterator.hasNext();) {
			Map pzLineM = (Map) iterator.next();
			String cVouGUID = pzLineM.get("cVouGUID").toString();
			if(pzLineListMap.get(cVouGUID) == null){
				List listLine =  new ArrayList();
				listLine.add(pzLineM);
				pzLineListMap.put(cVouGUID, listLine);
			}else{
				((List)pzLineListMap.get(cVouGUID)).add(pzLineM);
			}
		}
		
			if(pzList1!=null && pzList1.size()>0){
				String cAdvanceGUID="";
				for (Iterator iterator = pzList1.iterator(); iterator.hasNext();) {
					Map oNoteV = (Map) iterator.next();
					if(oNoteV!=null&&oNoteV.get("cRemark")!=null){
						if("undefined".equalsIgnoreCase(oNoteV.get("cRemark").toString()))
							oNoteV.put("cRemark", null);
					}
				}
		    }
		
		exportExcelPz(sheet, pzList1, pzLineListMap);
		wb.write();
		wb.close();
		os.close();

	}

	private Map getAcctFullNameMap(){
		Map myMap = new HashMap();
		List acctL = PzManager.getAccountListM();
		if(acctL != null && acctL.size()>0){
			for (Iterator iterator = acctL.iterator(); iterator.hasNext();) {
				Map acctM = (Map) iterator.next();
				myMap.put(acctM.get("cguid"), acctM.get("cfullname"));
			}
		}
		return myMap;
	}
	
	
	/**
	 * 导出凭证列表（凭证行及其分录行）
	 * @param sheet
	 * @param pzList
	 * @param pzLineListMap
	 * @throws Exception
	 */
	private void exportExcelPzlb(WritableSheet sheet, List<Map> pzList,
			Map<String ,List> pzLineListMap) throws Exception {

		//表头内容
		String[] headerTitle = new String[]{"审核","复核","记账","凭证字号","制单日期","制单人","摘要","科目",
							                  "借方","贷方","币种","外币金额","单价","数量","状态","来源"};

		int columnCount = 0;
		for (int i = 0; i < headerTitle.length; i++) {
			sheet.addCell(new Label(columnCount++, 0,headerTitle[i]));
		}
		
		int  rowCount = 1;
		
		//辅助核算名称的显示方式
		String cXmlValue = getCS("GL_ShowFAcItem");
		String showMatSpec = getCS("GL_ShowVouMatSpec");
		Map acctFullNameM = getAcctFullNameMap();
		
		for (int i = 0; i < pzList.size(); i++) {
			Map pzM = pzList.get(i);
			int c = 0;
			writeSheet(sheet, c++, rowCount, pzM.get("cAuditorName"));
			writeSheet(sheet, c++, rowCount, pzM.get("cCashierName"));
			writeSheet(sheet, c++, rowCount, pzM.get("cPosterName"));
			
			String cNo = (pzM.get("cVouTypeCode")!=null?pzM.get("cVouTypeCode").toString():"")+"-"+
						 (pzM.get("cCode") != null ? pzM.get("cCode").toString() : "") ;
			writeSheet(sheet, c++, rowCount, cNo);
			
			String dVouDate = pzM.get("dVouDate") != null ? pzM.get("dVouDate").toString().subSequence(0, 10).toString() : "";
			writeSheet(sheet, c++, rowCount, dVouDate);
			
			writeSheet(sheet, c++, rowCount, pzM.get("cCreatorName"));
			
			writeSheet(sheet, c++, rowCount, "");	//摘要
			writeSheet(sheet, c++, rowCount, "");	
			

			writeSheet(sheet, c++, rowCount, Util.deleteNumStrZero(pzM.get("iDebitTotal").toString(), true));
			writeSheet(sheet, c++, rowCount, Util.deleteNumStrZero(pzM.get("iCreditTotal").toString(), true));
			//币种
			writeSheet(sheet, c++, rowCount, "");
			//外币金额
			writeSheet(sheet, c++, rowCount, "");
			//单价
			writeSheet(sheet, c++, rowCount, "");
			//数量
			writeSheet(sheet, c++, rowCount, "");
			
			writeSheet(sheet, c++, rowCount, pzM.get("iStatusName"));
			writeSheet(sheet, c++, rowCount, pzM.get("cSysName"));
			
			
			rowCount++;
			List pzLineList = pzLineListMap.get(pzM.get("cGUID").toString());
			int pzLineResNo = 0;
			for (Iterator iterator = pzLineList.iterator(); iterator.hasNext();) {
				Map pzLineM = (Map) iterator.next();
				pzLineResNo++;
				c = 0;
				writeSheet(sheet, c++, rowCount, pzM.get("cAuditorName"));
				writeSheet(sheet, c++, rowCount, pzM.get("cCashierName"));
				writeSheet(sheet, c++, rowCount, pzM.get("cPosterName"));
				String cNo2 = (pzM.get("cVouTypeCode")!=null?pzM.get("cVouTypeCode").toString():"")+"-"+
				 (pzM.get("cCode") != null ? pzM.get("cCode").toString() : "") ;
				writeSheet(sheet, c++, rowCount, cNo2);
				String dVouDate2 = pzM.get("dVouDate") != null ? pzM.get("dVouDate").toString().subSequence(0, 10).toString() : "";
				writeSheet(sheet, c++, rowCount, dVouDate2);
				writeSheet(sheet, c++, rowCount, pzM.get("cCreatorName"));
				
				writeSheet(sheet, c++, rowCount, pzLineM.get("cSummDispName"));	//摘要
				
				String kmStr = pzLineM.get("cAcctCode") + "-"+MapUtils.getString(acctFullNameM, pzLineM.get("cAcctGUID"),"");

				List fzhsList = PzManager.getFzhsByKmGUID(pzLineM.get("cAcctGUID").toString());
				for (Iterator it = fzhsList.iterator(); it.hasNext();) {
					Map fzhsM = (Map) it.next();
					String cIDFieldName = fzhsM.get("cIDFieldName").toString();
					String cAcctItemTypeName = fzhsM.get("cAcctItemTypeName").toString();
					String cSQLTableName = fzhsM.get("cSQLTableName").toString();
					if(pzLineM.get(cIDFieldName)!=null && pzLineM.get(cIDFieldName).toString().length()!=0){
						if(pzLineM.get(cIDFieldName)!=null && pzLineM.get(cIDFieldName).toString().length()>0){
							Map fzhsItemM = PzManager.getOneFzhsItemByGUID(cSQLTableName,pzLineM.get(cIDFieldName).toString());
							if(fzhsItemM==null){
								throw new BusinessException("凭证"+pzM.get("cVouTypeCode")+"-"+pzM.get("cCode")+"第"+pzLineResNo+"行 "+cAcctItemTypeName+" 为空");
							}else{
								if(!"1".equals(fzhsItemM.get("iStatus").toString())){
									throw new BusinessException("凭证"+pzM.get("cVouTypeCode")+"-"+pzM.get("cCode")+"第"+pzLineResNo+"行 "+cAcctItemTypeName+" 已禁用");
								}
								if(fzhsItemM.get("iLeaf")!=null && !"1".equals(fzhsItemM.get("iLeaf").toString())){
									throw new BusinessException("凭证"+pzM.get("cVouTypeCode")+"-"+pzM.get("cCode")+"第"+pzLineResNo+"行 "+cAcctItemTypeName+" 不是明细节点");
								}
								
								if(getCS("GL_ShowFAcItem").equals("short") && fzhsItemM.get("cSName") != null){
									kmStr += "-"+ fzhsItemM.get("cCode") + "-" + (fzhsItemM.get("cSName")!=null ? fzhsItemM.get("cSName") : fzhsItemM.get("cName"));
									if("cMateGUID".equalsIgnoreCase(cIDFieldName) && "y".equalsIgnoreCase(showMatSpec)){
										if(fzhsItemM.get("cSpec") != null && !"".equals(fzhsItemM.get("cSpec").toString())){
											kmStr += "("+fzhsItemM.get("cSpec").toString()+")";
										}
									}
								}else if(getCS("GL_ShowFAcItem").equals("full")){
									kmStr += "-"+  fzhsItemM.get("cCode") + "-" + fzhsItemM.get("cName");
									if("cMateGUID".equalsIgnoreCase(cIDFieldName) && "y".equalsIgnoreCase(showMatSpec)){
										if(fzhsItemM.get("cSpec") != null && !"".equals(fzhsItemM.get("cSpec").toString())){
											kmStr += "("+fzhsItemM.get("cSpec").toString()+")";
										}
									}
								}else if("cname".equalsIgnoreCase(getCS("GL_ShowFAcItem"))){
									kmStr += "-"+  fzhsItemM.get("cName");
									if("y".equalsIgnoreCase(showMatSpec)){
										if("cMateGUID".equalsIgnoreCase(cIDFieldName)){
											if(fzhsItemM.get("cSpec") != null && !"".equals(fzhsItemM.get("cSpec").toString())){
												kmStr += "("+fzhsItemM.get("cSpec").toString()+")";
											}
										}
									}
								}else if("ccode".equalsIgnoreCase(getCS("GL_ShowFAcItem"))){
									kmStr += "-"+  fzhsItemM.get("cCode") ;
								}
								
								
							}
						}
					}else{
						throw new BusinessException("凭证"+pzM.get("cVouTypeCode")+"-"+pzM.get("cCode")+"第"+pzLineResNo+"行 "+cAcctItemTypeName+" 为空");
					}
				}
				writeSheet(sheet, c++, rowCount, kmStr);	//科目
				
				writeSheet(sheet, c++, rowCount, Util.deleteNumStrZero(pzLineM.get("iDebitAMT").toString(), true));
				writeSheet(sheet, c++, rowCount, Util.deleteNumStrZero(pzLineM.get("iCreditAMT").toString(), true));
				
				writeSheet(sheet, c++, rowCount, pzLineM.get("cCurName"));
				
				//外币金额
				//本币外币相等，外币金额不显示；外币金额 = 外币借方 + 外币贷方
				if(pzLineM.get("iNative") != null && "0".equals(pzLineM.get("iNative").toString())){
					BigDecimal bigWB = new BigDecimal(pzLineM.get("iDebitAMT_F").toString()).add(new BigDecimal(pzLineM.get("iCreditAMT_F").toString()));
					writeSheet(sheet, c, rowCount, Util.getDecimalStrNoZero(bigWB,true));
				}
				c++;
				
				//单价
				writeSheet(sheet, c++, rowCount, Util.deleteNumStrZero(pzLineM.get("iUnitPrice").toString(), true));
				//数量
				BigDecimal bigQTY = new BigDecimal(pzLineM.get("iDebitQTY").toString()).add(new BigDecimal(pzLineM.get("iCreditQTY").toString()));
				writeSheet(sheet, c++, rowCount, Util.getDecimalStrNoZero(bigQTY,true));
				
				writeSheet(sheet, c++, rowCount, pzM.get("iStatusName"));
				writeSheet(sheet, c++, rowCount, pzM.get("cSysName"));
				
				
				rowCount++;
			}

			
		}

	}
	
	
	/**
	 * 导出凭证明细，只导出iStatus为1的凭证
	 * @param sheet
	 * @param pzList
	 * @param pzLineListMap
	 * @throws Exception
	 */
	private void exportExcelPz(WritableSheet sheet, List<Map> pzList,
			Map<String ,List> pzLineListMap) throws Exception {

		//表头内容
		String[] headerTitle = new String[]{"凭证字","凭证号","会计期间","日期","备注","附件数","制单","摘要","科目代码","科目名称",
								             "币别","汇率","外币","借方","贷方","计量单位","数量","单价","结算方式","结算号","业务日期",
								             "往来业务号","客户","部门","职员","供应商","自定义1","自定义2","自定义3","自定义4","自定义5",
								             "自定义6","自定义7","自定义8","自定义9","自定义10","物品","仓库","收入","支出功能类","支出经济类"};

		int columnCount = 0;
		for (int i = 0; i < headerTitle.length; i++) {
			sheet.addCell(new Label(columnCount++, 0,headerTitle[i]));
		}
		
		int  rowCount = 1;
		
		for (int i = 0; i < pzList.size(); i++) {
			Map pzM = pzList.get(i);
			if(pzM!=null && (pzM.get("iStatus").toString()).equals("1")){
			List pzLine = pzLineListMap.get(pzM.get("cGUID").toString());
				for (Iterator iterator = pzLine.iterator(); iterator.hasNext();) {
					Map pzLineM = (Map) iterator.next();
		
					int c = 0;
					writeSheet(sheet, c++, rowCount, pzM.get("cVouTypeCode")); 			// 凭证字
					writeSheet(sheet, c++, rowCount, pzM.get("cCode")); 		//凭证号                                       
					writeSheet(sheet, c++, rowCount, pzM.get("iMonth")); 		//会计期间                                       
					writeSheet(sheet, c++, rowCount, pzM.get("dVouDate")); 	//日期                   
					writeSheet(sheet, c++, rowCount, pzM.get("cRemark")); 		//备注                      
					writeSheet(sheet, c++, rowCount, pzM.get("iAffix"));		//附件数                
					writeSheet(sheet, c++, rowCount, pzM.get("cCreatorName")); 	//制单                
					writeSheet(sheet, c++, rowCount, pzLineM.get("cSummary")); 		//摘要                 
					writeSheet(sheet, c++, rowCount, pzLineM.get("cAcctCode")); 		//科目代码                   
					writeSheet(sheet, c++, rowCount, pzLineM.get("cAcctName")); 				//科目名称                     
					writeSheet(sheet, c++, rowCount, pzLineM.get("cCurCode")); 		//币别     
					
					Double iCurRate = 0.0;
					if(pzLineM.get("iCurRate")!=null && pzLineM.get("iCurRate").toString().length()>0){
						iCurRate = Double.parseDouble(pzLineM.get("iCurRate").toString());
					}
					writeSheet(sheet, c++, rowCount, iCurRate);		//汇率     
					
					BigDecimal WB = new BigDecimal("0.0");
					if(pzLineM.get("iDebitAMT_F")!=null && pzLineM.get("iDebitAMT_F").toString().length()>0){
						WB = WB.add(new BigDecimal(pzLineM.get("iDebitAMT_F").toString()));
					}
					if(pzLineM.get("iCreditAMT_F")!=null && pzLineM.get("iCreditAMT_F").toString().length()>0){
						WB = WB.add(new BigDecimal(pzLineM.get("iCreditAMT_F").toString()));
					}
					//本币外币相等，外币金额不显示
					if(pzLineM.get("iNative") != null && "0".equals(pzLineM.get("iNative").toString())){
						writeSheet(sheet, c, rowCount, Util.round(WB.doubleValue(),2));					//外币
					}
					c++;

					
					Double iDebitAMT = 0.0;
					if(pzLineM.get("iDebitAMT")!=null && pzLineM.get("iDebitAMT").toString().length()>0){
						iDebitAMT = Double.parseDouble(pzLineM.get("iDebitAMT").toString());
					}
					writeSheet(sheet, c++, rowCount, Util.round(iDebitAMT,2));		//借方             
					
					Double iCreditAMT = 0.0;
					if(pzLineM.get("iCreditAMT")!=null && pzLineM.get("iCreditAMT").toString().length()>0){
						iCreditAMT = Double.parseDouble(pzLineM.get("iCreditAMT").toString());
					}
					writeSheet(sheet, c++, rowCount, Util.round(iCreditAMT,2));		//贷方          
				
			        writeSheet(sheet, c++, rowCount, pzLineM.get("cUomName")); 		//计量单位                     
					
					BigDecimal iQTY = new BigDecimal("0.0");
					if(pzLineM.get("iDebitQTY")!=null && pzLineM.get("iDebitQTY").toString().length()>0){
						iQTY = iQTY.add(new BigDecimal(pzLineM.get("iDebitQTY").toString()));
					}
					if(pzLineM.get("iCreditQTY")!=null && pzLineM.get("iCreditQTY").toString().length()>0){
						iQTY = iQTY.add(new BigDecimal(pzLineM.get("iCreditQTY").toString()));
					}
					writeSheet(sheet, c++, rowCount, Util.getDecimalStrNoZero(iQTY,true));	//数量 
					
					
					String iUnitPrice = "";
					if(pzLineM.get("iUnitPrice")!=null && pzLineM.get("iUnitPrice").toString().length()>0){
						iUnitPrice = Util.deleteNumStrZero(pzLineM.get("iUnitPrice").toString(), true);
					}
					writeSheet(sheet, c++, rowCount, iUnitPrice); //单价      	
		           
					writeSheet(sheet, c++, rowCount, pzLineM.get("cSettleTypeCode")); 		//结算方式                  
					writeSheet(sheet, c++, rowCount, pzLineM.get("cSettleNo")); 		//结算号                  
					writeSheet(sheet, c++, rowCount, pzLineM.get("dTranDate")); 		//业务日期           
					writeSheet(sheet, c++, rowCount, pzLineM.get("cTranNo")); 			//往来业务号        
					writeSheet(sheet, c++, rowCount, pzLineM.get("cCustCode")); 		//客户       
					writeSheet(sheet, c++, rowCount, pzLineM.get("cDeptCode")); 		//部门       
					writeSheet(sheet, c++, rowCount, pzLineM.get("cEmpCode")); 			//职员       
					writeSheet(sheet, c++, rowCount, pzLineM.get("cSupCode")); 			//供应商       	
					
					writeSheet(sheet, c++, rowCount, pzLineM.get("cAccItemCode1")); 			//自定义1       			 
					writeSheet(sheet, c++, rowCount, pzLineM.get("cAccItemCode2")); 			//自定义2       			 
					writeSheet(sheet, c++, rowCount, pzLineM.get("cAccItemCode3")); 			//自定义3       			 
					writeSheet(sheet, c++, rowCount, pzLineM.get("cAccItemCode4")); 			//自定义4       			 
					writeSheet(sheet, c++, rowCount, pzLineM.get("cAccItemCode5")); 			//自定义5       			 
					writeSheet(sheet, c++, rowCount, pzLineM.get("cAccItemCode6")); 			//自定义6        			 
					writeSheet(sheet, c++, rowCount, pzLineM.get("cAccItemCode7")); 			//自定义7       			 
					writeSheet(sheet, c++, rowCount, pzLineM.get("cAccItemCode8")); 			//自定义8       			 
					writeSheet(sheet, c++, rowCount, pzLineM.get("cAccItemCode9")); 			//自定义9       			 
					writeSheet(sheet, c++, rowCount, pzLineM.get("cAccItemCode10")); 			//自定义10       	
					
					writeSheet(sheet, c++, rowCount, pzLineM.get("cMateCode")); 			//物品
					writeSheet(sheet, c++, rowCount, pzLineM.get("cStorCode")); 			//仓库
					
					writeSheet(sheet, c++, rowCount, pzLineM.get("CRevenueCode")); 			//收入
					writeSheet(sheet, c++, rowCount, pzLineM.get("CFuntionOutCode")); 			//支出功能类
					writeSheet(sheet, c++, rowCount, pzLineM.get("CEcomomicOutCode")); 			//支出经济类
		            
					rowCount++;
				}
			}
		}

	}
	
	

	private void writeSheet(WritableSheet sheet,int col,int row,Object value) throws Exception{
		String value2 = "";
		if(value != null){
			value2 = value.toString();
		}
		sheet.addCell(new Label(col, row,value2));
	}
	
	public Map importExcel(Map map) {
		String ly="GL";
		if(map.get("ly")!=null) ly=map.get("ly").toString(); 
		HashMap rtn=new HashMap();
		String fileName=map.get("fileName").toString();
		InputStream in=(InputStream)map.get("in");
		MultipartRequest mr=(MultipartRequest)map.get("mr");
		String saveType=mr.getParameter("saveType");
		Workbook rwb = null; 
		try{
			rwb = Workbook.getWorkbook(in);
		}catch(Exception e){
			try {
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			throw new BusinessException("解析EXCEL出错，请确认传入的是EXCEL，并且能正确打开");
		}
		List pzlist=new ArrayList();
		int currRow=1;
		try{
			Sheet sm = rwb.getSheet(0);
			int rows = sm.getRows();
			System.out.println("解析："+fileName+"，行数："+rows);
			Map pz=new HashMap();
			String busiCode="";
			String lastCode="";
			String lastVouType="";
			String lastPeriodY="";
			String lastPeriodM="";
			Map bwb=PzManager.getOneBwb();
			String bwbGuid=bwb.get("cGUID").toString();
			for (currRow = 1; currRow < rows; currRow++) {//从第二行开始，因Excel第一行是表头
				Cell[] cells =sm.getRow(currRow);
				if(cells.length<4){
					throw new BusinessException("第"+(currRow+1)+"行数据不全");
				}
	            //凭证字，必须
	            busiCode=cells[0].getContents(); //凭证字
	            if(busiCode.trim().length()==0){
	            	throw new BusinessException("第"+(currRow+1)+"行凭证字为空");
	            }
	            //凭证号
	            String docNum=cells[1].getContents();
	            if(docNum.trim().length()==0){
	            	throw new BusinessException("第"+(currRow+1)+"行凭证号为空");
	            }
	            String docDate=Util.getCell(cells,3);
	            if(docDate.trim().length()==0) throw new BusinessException("第"+(currRow+1)+"行凭证日期为空");
	            if(docDate.split("-").length!=3){
	            	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");  
					Date d1 = null; 
	            	try {    
	                     d1 = simpleDateFormat.parse(docDate);  
	                     docDate=new SimpleDateFormat("yyyy-MM-dd").format(d1);
	                }catch(Exception e){
	                	throw new BusinessException("第"+(currRow+1)+"行凭证日期非法");
	                }
	            }
	            Map period=getPeriod(docDate);
				if(period.get("msg")!=null&&period.get("msg").toString().length()>0)
					throw new BusinessException("第"+(currRow+1)+"行凭证:"+period.get("msg").toString());
				String iYear=period.get("iYear").toString();
				String iMonth=period.get("iMonth").toString();
	            if(busiCode==null 
	            		||!busiCode.equals(lastVouType)
	            		||docNum==null 
	            		||!docNum.equals(lastCode)
	            		
	            		||iYear==null
	            		||!iYear.equals(lastPeriodY)
	            		||iMonth==null
	            		||!iMonth.equals(lastPeriodM)
	            		){
	            	//已经读到了新凭证
	            	lastVouType=busiCode;
	            	lastCode=docNum;
	            	lastPeriodY=iYear;
	            	lastPeriodM=iMonth;
	            	if(currRow==1){
	            		//是第一行
		            	setVouMainFromExcel(cells,pz,bwbGuid);
	            	}else{
	            		//先把上一张凭证save起来
	            		pzlist.add(addExcelPz(pz,saveType,ly));
		            	pz=new HashMap();
		            	//设置本行分录
		            	setVouMainFromExcel(cells,pz,bwbGuid);
		            	if(currRow==rows-1){
		            		//最后一行是单独一张凭证
		            		pzlist.add(addExcelPz(pz,saveType,ly));
		            	}
	            	}
	            }else{
	            	//同一张凭证的另一个科目
	            	if(isRowNull(cells)){
	            		if(currRow==rows-1){
	            			pzlist.add(addExcelPz(pz,saveType,ly));
		            		break;//最后一个，是空
	            		}else continue;//中间的空行
		            }else{
		            	if(currRow==rows-1){
		            		//最后一行
		            		setVouItemFromExcel(cells,pz,bwbGuid);
		            		pzlist.add(addExcelPz(pz,saveType,ly));
		            	}else
		            		setVouItemFromExcel(cells,pz,bwbGuid);
		            }
	            }
	            if(rows==2){
	            	//只有一条数据，没有最后一行，所以要特殊保存
	            	pzlist.add(addExcelPz(pz,saveType,ly));
	            }
			}
			if(saveType.equals("save")){
				//直接入账时，检查凭证号是否重复
				Map busiCodeMap=new HashMap();
				for(Iterator it=pzlist.iterator();it.hasNext();){
					Map onePz=(Map)it.next();
					if(onePz.get("cCode")!=null){
						String allPzCode=onePz.get("cCode").toString();
						String busicode=onePz.get("cVouTypeGUID").toString()+"_"+onePz.get("iYear").toString()+onePz.get("iMonth").toString()+"_"+allPzCode;
						if(busiCodeMap.get(busicode)==null){
							busiCodeMap.put(busicode,1);
						}else{
							throw new BusinessException("导入文件里有重复号码"+allPzCode);
						}
					}
				}
				
			}
			PzManager.savePz(pzlist);
			return rtn;
		}catch(Exception e){
			e.printStackTrace();
			if(e instanceof BusinessException){
				throw new BusinessException("文件 "+fileName+" "+e.getMessage());
			}else
				throw new BusinessException("文件 "+fileName+" 第 "+(currRow+1)+" 行数据有问题，请先确认无误后再导入");
		}finally{
			rwb.close();
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean isRowNull(Cell[] cells){
		boolean rtn=true;
		if(cells==null) return rtn;
		else{
			for(int i=0;i<cells.length;i++){
				if(cells[i]==null) continue;
				if(cells[i].getContents()!=null&&cells[i].getContents().trim().length()>0){
					rtn=false;
					break;
				}
			}
		}
		return rtn;
	}
	
	private Map addExcelPz(Map pz,String saveType,String ly){
		String cGUID="";
		cGUID=SimpleKey.getInstance().genKey();
		BigDecimal dTotalDebit = new BigDecimal("0.0");
		BigDecimal dTotalCredit = new BigDecimal("0.0");
		
		List pzItemDArray=new ArrayList();
		List pzItemCArray=new ArrayList();
		List pItems = (List) pz.get("voucherLine");
		for (int i = 0; i < pItems.size(); i++) {
			Map pItem = (Map) pItems.get(i);
			String cPKID = SimpleKey.getInstance().genKey();
			pItem.put("cGUID", cPKID);
			pItem.put("cVouGUID", cGUID);
			pItem.put("iRows", i + 1);
			pItem.put("cSysType", ly);
			pItem.put("iStatus", saveType.equals("save")?1:0);
			pItem.put("DbAct", "insert");			
			// 因为是new的，所以此处应该原状存进去就ok了
			if (null != pItem.get("iDebitAMT")) {
				dTotalDebit = dTotalDebit.add(new BigDecimal(
						String.valueOf(pItem.get("iDebitAMT"))));
				
				if (!pzItemDArray.contains(cPKID)) {
					pzItemDArray.add(cPKID);
				}
			}
			if (null != pItem.get("iCreditAMT")) {
				dTotalCredit = dTotalCredit.add(new BigDecimal(
						String.valueOf(pItem.get("iCreditAMT"))));
				if (!pzItemCArray.contains(cPKID)) {
					pzItemCArray.add(cPKID);
				}
			}						
		}
		pz.put("iDebitTotal", String.valueOf(dTotalDebit));
		pz.put("iCreditTotal", String.valueOf(dTotalCredit));
		pz.put("cSysType",ly);
		if("TX".equalsIgnoreCase(ly)){
			pz.put("iTranType",90);
		}else
			pz.put("iTranType",10);
		pz.put("iReverse",0);
		pz.put("iStatus", saveType.equals("save")?1:0);
		pz.put("saveWhat",saveType);
		pz.put("act","new");
		pz.put("noSetCode","1");
		
		String msg=checkVoucher(pz);
		if(msg!=null&&msg.length()>0)
			throw new BusinessException("期间："+pz.get("iYear").toString()+"."+pz.get("iMonth").toString()+" 凭证号 "+pz.get("cCode").toString()+" :"+msg);
		
		pz.put("cGUID",cGUID);
		pz.put("DbAct","insert");
		if(!saveType.equals("save"))
			pz.put("cCode","");
		return pz;
	}
	
	
	private void setVouMainFromExcel(Cell[] cells,Map pz,String bwbGuid){
        //凭证字，必须
        Map vT=PzManager.getVouTypeByCode(Util.getCell(cells,0)); //凭证字
        if(vT==null) 
        	throw new BusinessException("凭证类型不存在");
        pz.put("cVouTypeGUID",vT.get("cGUID").toString());
        //凭证号
        pz.put("cCode",Util.getCell(cells,1));
        //凭证日期，必须
        pz.put("dVouDate",Util.getCell(cells,3)); 
        pz.put("cRemark",Util.getCell(cells,4));
        pz.put("iAffix",Util.getCell(cells,5)); 
        //导入的创建人
        String creatorGuid=null;
        if(Util.getCell(cells,6).length()>0){
        	Map createPerson=PzManager.getUserByCode(Util.getCell(cells,6));
        	if(createPerson!=null)
        		creatorGuid=createPerson.get("cPKID").toString();
        }
        if(creatorGuid==null){
        	creatorGuid=SecurityService.getId();
        }
        pz.put("cCreatorGUID",creatorGuid);
        setVouItemFromExcel(cells,pz,bwbGuid);
	}
	private void setVouItemFromExcel(Cell[] cells,Map pz,String bwbGuid){
		Map pzItem =new HashMap();
		int pricePrec = Integer.parseInt(Prefer.get("GL_Param_PriceDecLen"));
		int qtyPrec =  Integer.parseInt(Prefer.get("GL_Param_QtyDecLen"));
		

		
		pzItem.put("cSummary",Util.getCell(cells,7));
        pzItem.put("cSummDispName",Util.getCell(cells,7));
        Map acc=PzManager.getAcctByCode(Util.getCell(cells,8));
        pzItem.put("cAcctGUID",acc==null?null:acc.get("cGUID").toString());
        //显示名称
        String accDispName=Util.getCell(cells,9);
        if(accDispName.length()==0){
        	if(acc!=null)
        		accDispName=acc.get("cCode").toString()+"-"+acc.get("cFullName").toString();
        }
        pzItem.put("cAcctDispName",accDispName);
        String curGuid=null;
        if(acc!=null)
        	curGuid=(acc.get("cCurGUID")==null||acc.get("cCurGUID").toString().trim().length()==0)?bwbGuid:acc.get("cCurGUID").toString();
        pzItem.put("cCurGUID",curGuid);//这个意思是：如果是null，就默认是bwbGuid
        String curRate= null;
        if(acc!=null)
        	curRate=acc.get("cCurGUID")==null||acc.get("cCurGUID").toString().trim().length()==0?"1":Util.getCell(cells,11);
        pzItem.put("iCurRate",curRate);
        pzItem.put("cUOMGUID",acc!=null&&acc.get("cUOMGUID")!=null?acc.get("cUOMGUID").toString():null);
        //单价
        String curAmt="0";
	   	if (cells.length>17&&Util.getCell(cells,17).trim().length()>0) {
	   		curAmt=Util.getCell(cells,17).trim();
	   	}
	   	pzItem.put("iUnitPrice",String.valueOf(Util.round(Double.valueOf(Double.parseDouble(curAmt)),pricePrec)));
        Double dv=0.0;
        if(cells.length>13){
        	String v=Util.getCell(cells,13);
        	if(v.length()>0)
        		dv=Double.parseDouble(v);
        }
         pzItem.put("iDebitAMT",dv);
         
         Double vv=0.0;
         if(cells.length>14){
         	String v=Util.getCell(cells,14);
         	if(v.length()>0)
         		vv=Double.parseDouble(v);
         }
         pzItem.put("iCreditAMT",vv);
        
         //外币金额
         String debitFC=Util.getCell(cells,12);
         if(debitFC.length()==0) debitFC="0";
         
         
         //外币是随着本位币一起的
         pzItem.put("iDebitAMT_F",dv==0?0:debitFC);
         pzItem.put("iCreditAMT_F",vv==0?0:debitFC);
         //数量-由于数量实际上没有外币，直接另外计算
         String qtyStr=Util.getCell(cells,16);
	     Double qty=Double.parseDouble(qtyStr.length()==0?"0":qtyStr);
	     String dQuantity=String.valueOf(Util.round(qty,qtyPrec));
	     pzItem.put("iDebitQTY",dv==0?0:dQuantity);
	     pzItem.put("iCreditQTY",vv==0?0:dQuantity);
	    
	     if(cells.length>18){
	    	 Map jis=PzManager.getJsfsByCode(Util.getCell(cells,18));
	    	 String jisGuid=null;
	    	 if(jis!=null)
	    		 jisGuid=jis.get("cGUID").toString();
	    	 pzItem.put("cSettleTypeGUID",jisGuid);
	     }
         
	     if(cells.length>19) pzItem.put("cSettleNo",Util.getCell(cells,19));
	     if(cells.length>20) pzItem.put("dTranDate",Util.getCell(cells,20));
	     if(cells.length>21) pzItem.put("cTranNo",Util.getCell(cells,21));
	     if(cells.length>22){
	    	 String gd=Util.getCell(cells,22);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("cCustGUID",PzManager.getGUIDfromCode("CM_Customer",gd));
	    	 
	     }
	     if(cells.length>23){
	    	 String gd=Util.getCell(cells,23);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("cDeptGUID",PzManager.getGUIDfromCode("CM_Department",gd));
	     }
	     if(cells.length>24){
	    	 String gd=Util.getCell(cells,24);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("cEmpGUID",PzManager.getGUIDfromCode("CM_Employee",gd));
	     }
         
	     if(cells.length>25){
	    	 String gd=Util.getCell(cells,25);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("cSupGUID",PzManager.getGUIDfromCode("CM_Supplier",gd));
	     }
	   	
	   	if(cells.length>26){
	    	 String gd1=Util.getCell(cells,26);
	    	 if(gd1.trim().length()>0)
	    		 pzItem.put("cAccItemGUID1",PzManager.getGUIDfromCode("GL_AcctIItemType00001",gd1));
	     }
		if (cells.length > 27) {
			String gd2 = Util.getCell(cells, 27);
			if (gd2.trim().length() > 0) {
				pzItem.put("cAccItemGUID2", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00002", gd2));
			}
		}
		if (cells.length > 28) {
			String gd3 = Util.getCell(cells, 28);
			if (gd3.trim().length() > 0) {
				pzItem.put("cAccItemGUID3", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00003", gd3));
			}
		}
		if (cells.length > 29) {
			String gd4 = Util.getCell(cells, 29);
			if (gd4.trim().length() > 0) {
				pzItem.put("cAccItemGUID4", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00004", gd4));
			}
		}
		if (cells.length > 30) {
			String gd5 = Util.getCell(cells, 30);
			if (gd5.trim().length() > 0) {
				pzItem.put("cAccItemGUID5", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00005", gd5));
			}
		}
		if (cells.length > 31) {
			String gd6 = Util.getCell(cells, 31);
			if (gd6.trim().length() > 0) {
				pzItem.put("cAccItemGUID6", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00006", gd6));
			}
		}
		if (cells.length > 32) {
			String gd7 = Util.getCell(cells, 32);
			if (gd7.trim().length() > 0) {
				pzItem.put("cAccItemGUID7", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00007", gd7));
			}
		}
		if (cells.length > 33) {
			String gd8 = Util.getCell(cells, 33);
			if (gd8.trim().length() > 0) {
				pzItem.put("cAccItemGUID8", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00008", gd8));
			}
		}
		if (cells.length > 34) {
			String gd9 = Util.getCell(cells, 34);
			if (gd9.trim().length() > 0) {
				pzItem.put("cAccItemGUID9", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00009", gd9));
			}
		}
		if (cells.length > 35) {
			String gd10 = Util.getCell(cells, 35);
			if (gd10.trim().length() > 0) {
				pzItem.put("cAccItemGUID10", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00010", gd10));
			}
		}
	   	if(cells.length>36){
	    	 String gd=Util.getCell(cells,36);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("cMateGUID",PzManager.getGUIDfromCode("CM_Material",gd));
	     }
	   	if(cells.length>37){
	    	 String gd=Util.getCell(cells,37);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("cStorGUID",PzManager.getGUIDfromCode("CM_Storehouse",gd));
	     }
	   	if(cells.length>38){
	    	 String gd=Util.getCell(cells,38);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("CRevenueGUID",PzManager.getGUIDfromCode("GL_ReveOutAcctType",gd));
	     }
	   	
	   	if(cells.length>39){
	    	 String gd=Util.getCell(cells,39);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("CFuntionOutGUID",PzManager.getGUIDfromCode("GL_ReveOutAcctType",gd));
	     }
	   	
	   	if(cells.length>40){
	    	 String gd=Util.getCell(cells,40);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("CEcomomicOutGUID",PzManager.getGUIDfromCode("GL_ReveOutAcctType",gd));
	     }
		List pItems=null;
		if(pz.get("voucherLine")==null) pItems=new ArrayList();
		else pItems=(List)pz.get("voucherLine");
		pItems.add(pzItem);
		pz.put("voucherLine",pItems);
	}
	
	/**
	 * 判断凭证字是否中断，即凭证字+会计期间，其最大凭证号是否和已经录入的总数相等
	 */
	public boolean ifVoucherTypeBreak(String cVouTypeGUID,String glyear,String glmonth){
		boolean rtn=false;
		Map tm=PzManager.ifVoucherBreak(cVouTypeGUID,glyear,glmonth);
		int voucount=(Integer)tm.get("voucount");
		int maxcode=0;
		if(tm.get("maxcode")!=null)
			maxcode=(Integer)tm.get("maxcode");
		if(voucount!=maxcode) rtn=true;
		return rtn;
	}
	public boolean ifVoucherTypeBreakIncludeKeyTable(String cVouTypeGUID,String glyear,String glmonth){
		boolean rtn=false;
		Map tm=PzManager.ifVoucherBreak(cVouTypeGUID,glyear,glmonth);
		int voucount=(Integer)tm.get("voucount");
		int maxcode=0;
		if(tm.get("maxcode")!=null)
			maxcode=(Integer)tm.get("maxcode");
		
		Map tm2=PzManager.getNowVouCode(cVouTypeGUID,glyear,glmonth);
		int currvalue=0;
		if(tm2!=null&&tm2.get("currvalue")!=null)
			currvalue=Integer.parseInt(tm2.get("currvalue").toString());
		if((voucount!=maxcode)||(voucount!=currvalue)) rtn=true;
		return rtn;
	}
	
	/**
	 * 取凭证字+会计期间的当前凭证号，返回其下一个号
	 */
	private int getNowCode(String cVouTypeGUID,String glyear,String glmonth){
		Map tm=PzManager.getNowVouCode(cVouTypeGUID,glyear,glmonth);
		int currvalue=0;
		if(tm!=null&&tm.get("currvalue")!=null)
			currvalue=Integer.parseInt(tm.get("currvalue").toString());
		return currvalue+1;
	}

	//生成凭证号
	private String getPzCode(String cVouTypeGUID,String glyear,String glmonth){
		//要先看有没有session,如果没有session直接走这里
		String  pzcode = "";
		HttpSession session=SessUtil.getSession();
		if(null!=session&&session.getAttribute("dbSvr_pz")!=null){
			BusinessKeyMgr bkm = new BusinessKeyMgr();
			DbSvr dbsvr=(DbSvr)session.getAttribute("dbSvr_pz");
			bkm.setDbsvr(dbsvr);

			String	key = "pzcode_"+cVouTypeGUID+"_"+glyear+glmonth;
			SimpleKey simpleKey = bkm.createSimpleKey(key,9);
			BusinessKey pk = new BusinessKey(simpleKey);

			pzcode = pk.genKey(null);
			pzcode = pzcode.substring(pzcode.length()-9,pzcode.length());
			pzcode = String.valueOf(Integer.parseInt(pzcode));
		}else{
			String	key = "pzcode_"+cVouTypeGUID+"_"+glyear+glmonth;
			BusinessKey bk1 = BusinessKey.initAsStaticPrefixKey(key, 9);
			pzcode=bk1.genKey(null);
			pzcode = pzcode.substring(pzcode.length()-9,pzcode.length());
			pzcode = String.valueOf(Integer.parseInt(pzcode));
		}
		String U3_GL_AutoMark=getCS("U3_GL_AutoMark");
		String GL_BreakNumAutoFillUp=getCS("GL_BreakNumAutoFillUp");

		if(U3_GL_AutoMark.equals("y")) {
            String code = "1";
            //从表里取最小的空缺，没有就是null
            Map miniVouCode = PzManager.getNextMinVouCode(glyear, glmonth, cVouTypeGUID, pzcode);
            if (miniVouCode != null && miniVouCode.get("cCode") != null) {
                pzcode = miniVouCode.get("cCode").toString();
                PzManager.setVouCode(glyear, glmonth, cVouTypeGUID, pzcode);
            }
            //自动补断号时，一次性取所有凭证字号最大的，改为目前表里没有凭证字号对应的最大号
            if (GL_BreakNumAutoFillUp != null && !"".equals("GL_BreakNumAutoFillUp") && "y".equalsIgnoreCase(GL_BreakNumAutoFillUp)) {
                int maxc = 0;
                Map mc = PzManager.getCurrPzCode(glyear, glmonth, cVouTypeGUID);
                if (mc != null && mc.get("cCode") != null && mc.get("cCode").toString().trim().length() != 0)
                    maxc = Integer.parseInt(mc.get("cCode").toString());
                else
                    maxc = 1;
                if (maxc > 0) {
                    PzManager.setVouCode(glyear, glmonth, cVouTypeGUID, maxc + "");
                }
            }
        }
		return pzcode;
	}
 
	private Map getPeriod() {
		String sysGuid="GL";
		Map tmp=PzManager.getAccState(sysGuid);
		if(tmp!=null){
			Map rtn=new HashMap();
			rtn.put("iYear",tmp.get("iYear").toString());
			rtn.put("iMonth",tmp.get("iMonth").toString());
			return rtn;
		}
		return null;
	}
	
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

	private String simpleCheckVou(Map vouMap, Map vouTypeMap, Map cashItemMap, Map accMap,
			Map xtReqConfigMap) {
		String IsSettleTypeNotNull = xtReqConfigMap.get("GL_IsSettleTypeNotNull")
				.toString();
		String IsCheckCodeNotNull = xtReqConfigMap.get("GL_IsCheckCodeNotNull")
				.toString();
		String IsCashFItemNotNull = xtReqConfigMap.get("GL_IsCashFItemNotNull")
				.toString();
		String IsCashFAtItemNotNull = xtReqConfigMap.get("GL_IsCashFAtItemNotNull")
				.toString();
		List voucherLine = (List) vouMap.get("voucherLine");

		if (voucherLine == null) {
			System.out.println(vouMap);
		}

		Map acctLineMap = new HashMap();
		Map vouTypeMap1 = null;

		if (vouMap.get("vouTypeMap") != null)
			vouTypeMap1 = (Map) vouMap.get("vouTypeMap");
		else
			vouTypeMap1 = (Map) vouTypeMap.get(vouMap.get("cVouTypeGUID").toString());

		for (Iterator it = voucherLine.iterator(); it
				.hasNext();) {
			Map voucherLine1 = (Map) it.next();
			String msg = voucherLine1.get("cAcctName") == null ? " " : voucherLine1
					.get("cAcctName").toString() + " ";

			if ((voucherLine1.get("assist") != null)
					&& (voucherLine1.get("assist").toString().length() > 0)) {
				List acctAssistCol = (List) cashItemMap.get(voucherLine1
						.get("cAcctGUID").toString());
				if ((acctAssistCol != null) && (acctAssistCol.size() > 0)) {
					for (Iterator it2 = acctAssistCol.iterator(); it2
							.hasNext();) {
						Map acctAssist = (Map) it2.next();
						String cidFieldName = acctAssist.get("cIDFieldName")
								.toString();
						if ((voucherLine1.get(cidFieldName) != null)
								&& (voucherLine1.get(cidFieldName).toString().length() != 0)) {
							continue;
						}
						return msg
								+ acctAssist.get("cAcctItemTypeName").toString()
								+ " 为空";
					}
				}

			}

			boolean cashAcct = false;
			if ((voucherLine1.get("iBank").toString().equals("1"))
					&& (voucherLine1.get("cAcctGUID") != null)
					&& (accMap.get(voucherLine1.get("cAcctGUID")) != null)
					&& (((Map) accMap.get(voucherLine1.get("cAcctGUID")))
							.get("cGUID") != null)
					&& (((Map) accMap.get(voucherLine1.get("cAcctGUID")))
							.get("iBank") != null))

				if ("1".equals(((Map) accMap.get(voucherLine1.get("cAcctGUID")))
						.get("iBank").toString()))
					cashAcct = true;

			if ((IsSettleTypeNotNull.equals("2")) && (cashAcct)
					&& ((voucherLine1.get("cSettleNo") == null) || (voucherLine1
							.get("cSettleNo").toString().length() == 0)))
				return msg + " 结算号为空";

			if (voucherLine1.get("iContact").toString().equals("1"))
				if (((IsCheckCodeNotNull.equals("y")) || (IsCheckCodeNotNull
						.equals("true")))
						&& ((voucherLine1.get("cTranNo") == null) || (voucherLine1
								.get("cTranNo").toString().length() == 0))) {
					return msg + " 往来业务号为空";
				}
			if (((IsCashFItemNotNull.equals("y")) || (IsCashFItemNotNull
					.equals("true")))
					|| ((IsCashFAtItemNotNull.equals("y")) || (IsCashFAtItemNotNull
							.equals("true")))) {
				if ((voucherLine1.get("iCash").equals("1"))
						|| (voucherLine1.get("iCashFlow").equals("1"))) {
					List XJLL = (List) voucherLine1.get("XJLL");
					if (XJLL == null)
						return msg + " 现金流量为空";

					for (int i = 0; i < XJLL.size(); i++) {
						Map xjll = (Map) XJLL.get(i);

						String cCashItemGUID = xjll.get("cCashItemGUID").toString()
								.trim();

						if ((((IsCashFItemNotNull.equals("y")) || (IsCashFItemNotNull
								.equals("true")))
								|| ((IsCashFAtItemNotNull.equals("y")) || (IsCashFAtItemNotNull
								.equals("true")))) && (cCashItemGUID.length() == 0))
							return msg + " 现金流量 主表项目 为空";

						String cCashSubItemGUID = xjll.get("cCashSubItemGUID")
								.toString().trim();

						if (((IsCashFAtItemNotNull.equals("y")) || (IsCashFAtItemNotNull
								.equals("true"))) && (cCashSubItemGUID.length() == 0))
							return msg + " 现金流量 附表项目 为空";
					}
				}
			}
		}
		int iVoucherLimit = Integer.parseInt(vouTypeMap1.get("iVoucherLimit")
				.toString());
		String cAcctLimit = vouTypeMap1.get("cAcctLimit") == null ? null : vouTypeMap1
				.get("cAcctLimit").toString();
		if (cAcctLimit != null) {
			String cAcctLimitMsg = checkPzlxLimit(iVoucherLimit, cAcctLimit,
					voucherLine, accMap);
			if (cAcctLimitMsg != null) {
				return cAcctLimitMsg;
			}
		}

		return null;
	}



	public void djrjz(String cAcct, String cVoucherGUID, List<Map> cashLineids,
			int iType) {
		if (cVoucherGUID == null)
			cVoucherGUID = "";
		Map setttleCashParam = djrjzCheck(cVoucherGUID, cashLineids);

		this.PzManager.djrjz(cAcct, cVoucherGUID, setttleCashParam, cashLineids,
				iType);
	}

	public void unDjrjz(String cVoucherGUID) {
		if (cVoucherGUID == null)
			cVoucherGUID = "";
		this.PzManager.unDjrjz(cVoucherGUID);
	}

	public Map djrjzCheck(String cVoucherGUID, List<Map> cashLineids)
			throws BusinessException {
		if (cVoucherGUID == null)
			cVoucherGUID = "";

		Map glAccState = this.PzManager.getAccState("GL");
		Map caAccState = this.PzManager.getAccState("CA");

		if (glAccState == null) {
			throw new BusinessException("出纳日记账失败，总账系统未启用");
		}

		if (caAccState == null) {
			throw new BusinessException("出纳日记账失败，出纳系统未启用");
		}
		String glYear = glAccState.get("iYear").toString();
		String glMonth = glAccState.get("iMonth").toString();
		String caYear = caAccState.get("iYear").toString();
		String caMonth = caAccState.get("iMonth").toString();

		Map voucherParam = importPZ(cVoucherGUID, false);
		if (cashLineids == null)
			cashLineids = (List) voucherParam.get("voucherLine");
		else {
			voucherParam.put("voucherLine", cashLineids);
		}

		int xjOrYh = 0;

		for (Iterator it = cashLineids.iterator(); it
				.hasNext();) {
			Map voucherLine = (Map) it.next();
			if (voucherLine.get("iCash").toString().equals("1")) {
				xjOrYh = 1;
				break;
			}

			if (voucherLine.get("iBank").toString().equals("1")) {
				xjOrYh = 2;
				break;
			}
		}

		if ((xjOrYh != 0)
				&& ((!glYear.equals(caYear)) || (!glMonth.equals(caMonth)))) {
			throw new BusinessException(
					"出纳系统的期间与总账不一致，不能进行"
							+ (xjOrYh == 1 ? "现金" : "银行存款")
							+ "日记账的复核登帐！");
		}

		String voucherYear = voucherParam.get("iYear").toString();
		String voucherMonth = voucherParam.get("iMonth").toString();

		if ((!glYear.equals(voucherYear)) || (!glMonth.equals(voucherMonth))) {
			throw new BusinessException("该凭证不是当前期间凭证，不能进行日记账的复核登帐！");
		}

		if ((voucherParam.get("cPosterGUID") != null)
				&& (voucherParam.get("cPosterGUID").toString().length() > 0)) {
			throw new BusinessException("凭证已经记账，不能进行日记账的复核登帐！");
		}

		return voucherParam;
	}

	public Map doTest(Map params) {
		Map m = new HashMap();
		this.PzManager.doTest(params);
		return m;
	}

	public Map getAMTControlFromTranType(Map m) {
		Map resultMap = new HashMap();
		String iTranType = m.get("iTranType") == null ? null : m.get("iTranType")
				.toString();
		if ((iTranType == null) || (iTranType.length() <= 0))
			return resultMap;
		// escape quotes so the code value cannot break out of the SQL literal
		String sql = "select amtControl from GL_TranType where cCode='"
				+ iTranType.replace("'", "''") + "'";
		Map tmpMap = this.PzManager.getMap(sql);
		if (tmpMap != null) {
			String amtControl = tmpMap.get("amtControl") == null ? null : tmpMap
					.get("amtControl").toString();
			System.out.println(amtControl);
			resultMap.put("amtControl", amtControl);
		}

		return resultMap;
	}

	public void checkResource(Map param) {
	}

	public void checkResource() {
	}

	public Map getVoucherPostStatus(Map param) {
		Map resultMap = new HashMap();
		String pzGUID = param.get("pzGUID").toString();

		Map voucher = this.PzManager.getVoucherByGUID(pzGUID);
		String eMsg = "";
		if ((voucher.get("cPosterGUID") != null)
				&& (voucher.get("cPosterGUID").toString().length() != 0)) {
			eMsg = "凭证已记账！";
		}

		resultMap.put("msg", eMsg);
		String eMsg_White = "";
		String eMsg_Coin = "";
		String kmCGUID = param.get("kmCGUID").toString();
		Map kmMap = this.PzManager.getKmByGUID_Map(kmCGUID);

		String cCurGUID = kmMap.get("cCurGUID") == null ? null : kmMap.get(
				"cCurGUID").toString();
		if ((cCurGUID != null) && (!"".equals(cCurGUID))) {
			eMsg_White = "该科目有外币辅助核算";
		}

		String cUOMGUID = kmMap.get("cUOMGUID") == null ? null : kmMap.get(
				"cUOMGUID").toString();
		if ((cUOMGUID != null) && (!"".equals(cUOMGUID))) {
			eMsg_Coin = "该科目有物品数量辅助核算";
		}

		resultMap.put("msg2", eMsg_White);
		resultMap.put("msg3", eMsg_Coin);
		return resultMap;
	}

	public Map getKMAssitStatus(Map param) {
		Map resultMap = new HashMap();

		String eMsg_White = "";
		String eMsg_Coin = "";
		String kmCGUID = param.get("kmCGUID").toString();
		Map kmMap = this.PzManager.getKmByGUID_Map(kmCGUID);

		String cCurGUID = kmMap.get("cCurGUID") == null ? null : kmMap.get(
				"cCurGUID").toString();
		if ((cCurGUID != null) && (!"".equals(cCurGUID))) {
			eMsg_White = "该科目有外币辅助核算";
		}

		String cUOMGUID = kmMap.get("cUOMGUID") == null ? null : kmMap.get(
				"cUOMGUID").toString();
		if ((cUOMGUID != null) && (!"".equals(cUOMGUID))) {
			eMsg_Coin = "该科目有物品数量辅助核算";
		}

		resultMap.put("msg2", eMsg_White);
		resultMap.put("msg3", eMsg_Coin);
		return resultMap;
	}

	public Map getDetailAcct(Map param) {
		Map resultMap = new HashMap();
		String vouGUID_temp = "";
		String vouDetailGUID_temp = "";

		String cAcctCode_temp = "";
		String date_temp = "";

		String TABLE_VOUCHER_temp = "gl_voucher";
		String TABLE_VOUCHERLINE_temp = "gl_voucherline";

		String ly = param.get("ly") == null ? "" : param.get("ly").toString();

		if ((!"".equals(ly)) && (!"GL".equalsIgnoreCase(ly))
				&& (param.get("pzTempGUID") != null)) {
			TABLE_VOUCHER_temp = "gl_voucher_temp";
			TABLE_VOUCHERLINE_temp = "gl_voucherline_temp";
		}

		vouGUID_temp = param.get("pzGUID") == null ? "" : param.get("pzGUID")
				.toString();

		vouDetailGUID_temp = param.get("pzLineGUID") == null ? "" : param.get(
				"pzLineGUID").toString();

		Map pzMap = this.PzManager.getVoucherInfoForDetailAcctByGUID(
				vouGUID_temp, vouDetailGUID_temp, TABLE_VOUCHER_temp,
				TABLE_VOUCHERLINE_temp);

		cAcctCode_temp = pzMap.get("cAcctCode").toString();

		date_temp = pzMap.get("dVouDate").toString().trim().substring(0, 10);

		Map periodMap = this.PzManager.getPeriodM(date_temp);

		String iYear_temp = periodMap.get("iYear").toString();
		String iMonth_temp = periodMap.get("iMonth").toString();

		resultMap.put("msg", "选择的凭证行GUID为" + vouDetailGUID_temp);
		resultMap.put("iYear", iYear_temp);
		resultMap.put("iMonth", iMonth_temp);
		resultMap.put("cAcctCode", cAcctCode_temp);

		return resultMap;
	}

	public Map getPeriodM(Map m) {
		Map periodMap = null;
		String dVouDate = m.get("dVouDate_temp") == null ? "" : m
				.get("dVouDate_temp").toString().trim();
		if (!"".equals(dVouDate))
			periodMap = this.PzManager.getPeriodM(dVouDate);
		return periodMap;
	}

	public Map getAssistAcct(Map param) {
		Map resultMap = new HashMap();
		String sysID = EditionService.getCode();
		List<Map> result = this.PzManager.getAssistAcctListMap(sysID);

		// every assist account starts as disabled; those of this edition map to their GUID
		List<Map> result2 = this.PzManager.getAllAssistAcctListMap();
		for (Map ele : result2) {
			resultMap.put(ele.get("cSearchUIName"), "禁用");
		}

		for (Map ele : result) {
			resultMap.remove(ele.get("cSearchUIName"));
			resultMap.put(ele.get("cSearchUIName"), ele.get("cGUID"));
		}

		return resultMap;
	}

	public Map getZdyAcctDetail(Map param) {
		String sysID = EditionService.getCode();
		Map resultMap = new HashMap();
		Map result = new HashMap();
		String zdyxm_selected = "";
		List zdyAcctDetailLmList = new ArrayList();

		zdyxm_selected = param.get("zdyxm_selected") == null ? "" : param.get(
				"zdyxm_selected").toString();

		result = this.PzManager.getCSQLTableNameForZdyAcct(zdyxm_selected,
				sysID);

		String tableName = "";
		tableName = (result == null) || (result.get("cSQLTableName") == null) ? ""
				: result.get("cSQLTableName").toString();

		if (("".equals(tableName)) || (tableName.length() == 0)) {
			return null;
		}

		zdyAcctDetailLmList = this.PzManager.getZdyAcctDetailLm(tableName);

		resultMap.put("zdyAcctDetaiLm", zdyAcctDetailLmList);

		return resultMap;
	}

	public Map getAllZdyxmList(Map param) {
		String sysID = EditionService.getCode();
		Map resultMap = new HashMap();
		List zdyxmList = this.PzManager.getAllZdyxmList(sysID);

		resultMap.put("zdyAcctDetaiLm", zdyxmList);
		return resultMap;
	}

	public Map getProductVersion(Map param) {
		Map result = new HashMap();
		result = this.PzManager.getProductVerInfo(param);

		return result;
	}

	public Map getXjllItems(Map param) {
		Map resultMap = new HashMap();

		resultMap = this.PzManager.getXjllItems();

		return resultMap;
	}

	public Map updateVouAffixNum(Map param) {
		Map resultMap = new HashMap();
		if ((param.get("cVouGUID") == null)
				|| (param.get("cVouGUID").toString().trim().length() == 0)) {
			return null;
		}
		if ((param.get("affixNum") == null)
				|| (param.get("affixNum").toString().trim().length() == 0)) {
			return null;
		}

		String vouGUID = param.get("cVouGUID").toString().trim();
		long affixNum = Long.parseLong(param.get("affixNum").toString());

		this.PzManager.updateVouAffixNum(vouGUID, affixNum);
		resultMap.put("affixNum", this.PzManager.getVouAffixDbNum(vouGUID));

		return resultMap;
	}

	public Map<String, Long> getVouAffixRealNum(Map param) {
		if ((param == null) || (param.get("cVouGUID") == null)
				|| ("".equals(param.get("cVouGUID").toString().trim()))) {
			return null;
		}
		Map resultMap = new HashMap();
		long cnt = 0L;
		String vouGUID = param.get("cVouGUID").toString();

		String account_id = U3C.getCurrentAccountId();
		String baseDir = FileServlet.getWebRootAbsolutePath()
				+ "gl/pz/affixUploaded/" + account_id + "/";

		if (isPlainFileName(vouGUID)) {
			String realPath = baseDir + vouGUID;
			File realDir = new File(realPath);
			if (realDir.isDirectory()) {
				cnt = realDir.listFiles().length;
			}
		}

		resultMap.put("affixRealNum", Long.valueOf(cnt));

		return resultMap;
	}

	private static boolean isPlainFileName(String name) {
		return (name.length() > 0) && (!".".equals(name))
				&& (!"..".equals(name)) && (name.indexOf('/') < 0)
				&& (name.indexOf('\\') < 0)
				&& new File(name).getName().equals(name);
	}

	public Map<String, Long> getVouAffixDbNum(Map param) {
		Map resultMap = new HashMap();
		long cnt = -1L;
		if ((param == null) || (param.get("cVouGUID") == null)) {
			resultMap.put("affixNum", Long.valueOf(cnt));
			return resultMap;
		}

		String vouGUID = param.get("cVouGUID").toString();
		resultMap.put("affixNum", this.PzManager.getVouAffixDbNum(vouGUID));
		return resultMap;
	}

	public Map<String, String> isPeriodChecked(Map param) {
		Map res = new HashMap();
		if (param.get("cVouGUID") == null) {
			res.put("msg", "原始凭证不存在，请检查相关数据。");
			return res;
		}
		String vouGUID = param.get("cVouGUID").toString();
		Map vouMap = this.PzManager.getVoucherByGUID(vouGUID);
		if ((vouMap == null) || (vouMap.get("cGUID") == null)) {
			res.put("msg", "原始凭证已删除，不能在它之前插入凭证。请检查相关数据。");
			return res;
		}
		String iYear = vouMap.get("iYear").toString();
		String iMonth = vouMap.get("iMonth").toString();
		Map acc_state = this.PzManager.getAccCloseState(iYear, iMonth, "GL");
		if (acc_state != null) {
			res.put("msg", iYear + "." + iMonth + " 期间已经月结，不能插入凭证。");
			return res;
		}
		return null;
	}

	public Map<String, Map<String, String>> getAllAssistTypeInfo(Map param) {
		Map all = new HashMap();
		List<Map> allFzhs = this.PzManager.getAllFzhs();
		if ((allFzhs != null) && (allFzhs.size() > 0)) {
			for (Map fzhs : allFzhs) {
				if (!"".equals(MapUtils.getString(fzhs, "cGUID", ""))) {
					all.put("a" + MapUtils.getString(fzhs, "cGUID"), fzhs);
				}
			}
		}
		return all;
	}
	
}
