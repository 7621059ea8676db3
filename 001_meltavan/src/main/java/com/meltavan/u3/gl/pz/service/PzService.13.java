package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.collections.MapUtils;

public class PzService implements U3GeneralLedge{

	private PzManager PzManager;
	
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
	
}
