/*
 * Builds an Excel workbook of the receivable/payable detail statement for a supplier or customer,
 * and later sends that file to the client for download. On a dbexport action it runs the statement
 * and material queries and reshapes the statement rows through ARPSheetUtilPlugin. It then writes
 * two jxl sheets: a statement sheet with a title, a one-cell summary and detail rows, and a
 * material sheet. Each sheet's columns come from the user's saved column configuration when one
 * exists, otherwise from a fixed layout chosen by checkType. Amounts are rounded half-up to
 * preference-driven decimal places and written as text through dealScale; a download action
 * rebuilds the same per-user path and sends that file.
 */
package com.meltavan.u3.business.ap.report.plugin;

import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.commons.collections.map.LinkedMap;

/**
 * 导出往来明细表EXCEL
 */
public class ExportExcelPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * Database service, obtained once in the constructor and used for every query in
	 * doSubmitAction.
	 */
	private DbSvr db;
	
	/**
	 * Used both as the name of the file written under the user's export folder and, up to its
	 * first dot, as the sheet title, so it must contain a dot.
	 */
	private String fileName;
	
	/**
	 * SQL ID of the material query; unlike the statement SQL ID, it comes from plugin
	 * configuration rather than from the bus.
	 */
	private String matSqlID;
	
	/**
	 * Expected to be AP or AR; any other value leaves the supplier/customer label, the pay/receive
	 * word and both column-configuration form IDs as empty strings.
	 */
	private String arpFlag;
	
	//金额 单价 小数位
	private String amtPrecision;
	/**
	 * Both precision fields stay null until initPrecision fills them; each use converts the string
	 * with MathUtil.getInt.
	 */
	private String pricePrecision;
	
	/**
	 * The field is always null at this point, so the service is fetched on every construction.
	 */
	public ExportExcelPlugin(){
		if (null == this.db) {
			this.db = getDbService();
		}
	}
	
    /**
     * Only the keys fileName, matSqlID and arpFlag are stored; any other key is ignored, and the
     * precision fields cannot be set here.
     */
    public void setValue(String key, String value) {
        if ("fileName".equals(key)) {
        	this.fileName = value;
        }
        if("matSqlID".equals(key)){
        	this.matSqlID = value;
        }
        if("arpFlag".equals(key)){
        	this.arpFlag = value; 
        }
    }

    /**
     * Handles two separate submits: dbexport writes the file and download sends it, so download
     * only finds a file if an earlier dbexport ran with the same fileName and user name.
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
    	// ckFlag below is taken before the pre-query step runs, so it reflects dDateLower as it is
    	// on the bus at that point.
    	if(bus.isAction("dbexport")){
    		//A，查询往来帐数据，判断是否需要导出excel
    		int ckFlag = (null == bus.getString("dDateLower")) ?0:1;
    		//根据往来标识来区分供应商和客户
    		String arpName = "";
    		String payType = "";
    		if("AP".equals(this.arpFlag)){
    			arpName = "供应商";
    			payType = "付";
    		}else if("AR".equals(this.arpFlag)){
    			arpName = "客户";
    			payType = "收";
    		}
    		Map<String,List<LinkedMap>> listMap = new HashMap<String, List<LinkedMap>>();    		
    		List ls = null;
    		String arpSqlID = bus.getString("arpSqlID");
    		String matSqlID = this.matSqlID;
    		// Runs before both queries so any bus values it sets are in place when they execute.
    		new SetBeginningBalanceLowerDate().doBeforeQuery(new SqlInfo(arpSqlID), bus);
    		List arpList = db.queryForList(arpSqlID, bus);
    		List matList = db.queryForList(matSqlID, bus);
    		// With no statement rows, no folder or file is created and the action ends silently.
    		if(null == arpList || 0 >= arpList.size()){
    			return;
    		}
    		// A null material list also ends the export, but an empty list still goes on and
    		// yields a material sheet with headers only.
    		if(null == matList){
    			return;
    		}
    		// Must run before any amount is formatted, because every setScale call below reads
    		// these precision fields.
    		this.initPrecision();
    		//导出excel前处理excel内容
    		ARPSheetUtilPlugin sheetUtil = new ARPSheetUtilPlugin();
    		// Everything after this point reads ls, not arpList, so the statement sheet reflects
    		// the reshaped rows.
    		ls = sheetUtil.doResult(bus, null, arpList);
    		//B，获得导出文件路径
    		String classpath = ProductInfo.getWebRealPath();
    		String UserName=SecurityService.getName();		
    		// Files are grouped in a folder named after the current user, with backslash
    		// separators; the download branch builds the same path.
    		classpath = classpath + "export"+"\\"+UserName;
    		//判断文件夹是否存在，不存在则进行创建
    		File dir = new File(classpath);
    		if(!dir.exists()){dir.mkdirs();}
    		//创建文件
    		File temp = new File(classpath+"\\"+fileName);
    		WritableWorkbook wwb = null;
    		try {	
    			//1，创建往来明细表
    			wwb =CreateExcel(temp);
				WritableSheet ws = wwb.createSheet("往来明细表", 0);
				// The statement sheet's rows start at index 3: row 0 is the title, row 1 the
				// summary and row 2 the column headers.
				int totalCount = ls.size();				
    			//设置excel样式（标题、基础信息、数据明细）
    			//1，标题样式
    			WritableFont wfTitle = new WritableFont(WritableFont.createFont("宋体"), 22);
    			// Title format: 22-point font with no border.
    			WritableCellFormat wcfFTitle = new WritableCellFormat(wfTitle);
    			
    			//2，基础信息样式
    			WritableCellFormat wcfBaseInfo = new WritableCellFormat(); 
    			// Thin border on all sides; used for header cells and plain text cells.
    			wcfBaseInfo.setBorder(Border.ALL, BorderLineStyle.THIN);
    			
    			//3，数据明细字体样式
    			WritableCellFormat wcfBaseDataInfo = new WritableCellFormat(); 
    			wcfBaseDataInfo.setBorder(Border.ALL, BorderLineStyle.THIN);
    			// Amounts are written as text Labels rather than numeric cells, so right alignment
    			// is what makes them read like numbers.
    			wcfBaseDataInfo.setAlignment(Alignment.RIGHT);
    			
    			//生成导出报表标题
    			String bt = fileName.substring(0, fileName.indexOf("."));
    			// For a fileName such as "detail.xls", the title is "detail" and is placed in
    			// column 4 of row 0.
    			ws.addCell(new Label(4, 0, bt, wcfFTitle));
    	        //生成基础信息
    			StringBuffer strBaseInfo = new StringBuffer();
    			// The supplier or customer code, name and address come from the second row, so ls
    			// must hold at least two rows; otherwise the exception is caught below and
    			// reported as an export failure.
    			Map currTowMap = (Map) ls.get(1);
    			Object wlCode = currTowMap.get("code");
    			strBaseInfo.append(arpName+"编码:"+ ((wlCode == null)?"":wlCode.toString()));
    			strBaseInfo.append("  ");    			
    			Object wlName = currTowMap.get("name");
    			strBaseInfo.append(arpName+"名称:"+ ((wlName == null)?"":wlName.toString()));
    			strBaseInfo.append("  ");    			
    			Object cAddTel = currTowMap.get("cAddTel");
    			strBaseInfo.append("地址电话:"+ ((cAddTel == null)?"":cAddTel.toString()));
    			strBaseInfo.append("  ");
    			
    			
    			// Groups thousands and keeps one to nine fraction digits, dropping trailing zeros
    			// beyond the first; dealScale pads them back to the configured precision.
    			DecimalFormat df = new DecimalFormat("#,##0.0########");
    			    			
    			//最后一行记录的借方金额和期初金额要合并
    			Map iDebitAMTMap = (Map) ls.get(totalCount-1);
    			// The due amount in the summary is the last row's iDebitAMT plus the first row's
    			// iBalanceAMT; for example an opening balance of 100 and a debit of 50 give 150.
    			Object iDebitAMT = iDebitAMTMap.get("iDebitAMT");
    			
    			Map iBalanceAMTMap = (Map) ls.get(0);
    			Object iBalanceAMT = iBalanceAMTMap.get("iBalanceAMT");
    			// A null value on either side counts as zero.
    			BigDecimal total = (((iDebitAMT == null)?BigDecimal.ZERO:(BigDecimal)iDebitAMT)
    					.add((iBalanceAMT == null)?BigDecimal.ZERO:(BigDecimal)iBalanceAMT));
    			// With amtPrecision 2, a total of 150 scales to 150.00, formats as "150.0" and
    			// dealScale returns "150.00".
    			strBaseInfo.append("应"+payType+"金额:"+dealScale(df.format(total.setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision)));
    			strBaseInfo.append("  ");
    			
    			Object iCreditAMT = iDebitAMTMap.get("iCreditAMT");
    			// The paid/received amount is the last row's iCreditAMT alone.
    			strBaseInfo.append("实"+payType+"金额:"+dealScale(df.format(((iCreditAMT == null)?BigDecimal.ZERO:(BigDecimal)iCreditAMT).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision)));
    			strBaseInfo.append("  ");
    			
    			// Balance is the due total minus the credit; continuing the example, 150 minus 30
    			// shows 120.00.
    			strBaseInfo.append("余额:"+dealScale(df.format(total.subtract((iCreditAMT == null)?BigDecimal.ZERO:(BigDecimal)iCreditAMT).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision)));
    			strBaseInfo.append("  ");

    			
    			//开始日期
    			if(ckFlag != 0){
    				// Only read when ckFlag showed a lower date; otherwise the start date is left
    				// blank.
    				Object dDateLower = bus.get("dDateLower");
    				strBaseInfo.append("开始日期:"+ ((dDateLower == null)?"":dDateLower.toString()));
    			}else{
    				strBaseInfo.append("开始日期:");
    			}    			
    			strBaseInfo.append("  ");
    			Object dDateUpper = bus.get("dDateUpper");
    			strBaseInfo.append("结束日期:"+ ((dDateUpper == null)?"":dDateUpper.toString()));
    		    			
    			// The whole summary goes into one cell, column 0 of row 1, without a format.
    			ws.addCell(new Label(0, 1, strBaseInfo.toString()));
    			
    			//生成数据标题
    			
    			//判断是否采用用户配置
    			String checkType = bus.getString("checkType");
    			// current names the statement column-configuration form and current1 the material
    			// one; checkType "0" selects the variant that includes the per-bill balance.
    			String current = "";
    			//物品报表
    			String current1 = "";
    			if("AP".equals(this.arpFlag)){
    				if("0".equals(checkType)){
    					current = "business_a3scm_report_new_ap_balance_sheet_config_pay_form";
    				}else{
    					current = "business_a3scm_report_new_ap_balance_sheet_config_form";
    				}
    				current1 = "business_a3scm_report_new_ap_balance_sheet_mat_config_form";
				}else if("AR".equals(this.arpFlag)){
					if("0".equals(checkType)){
						current = "business_a3scm_report_new_ar_balance_sheet_config_pay_form";
					}else{
						current = "business_a3scm_report_new_ar_balance_sheet_config_form";
					}
					current1 = "business_a3scm_report_new_ar_balance_sheet_mat_config_form";
				}
    			// Both keys are written into the shared bus and feed the configuration query;
    			// formatID is overwritten later for the material sheet.
    			bus.put("formatID", current);
    			bus.put("cPKID", SecurityService.getId());
    			List resultList = db.queryForList("new_ar.getFormatInfo",bus);
    			
    			// A non-empty result means the user saved a layout: each entry's cItemVName is a
    			// header and its cItemGUID the key into each row map, and both must be non-null.
    			if(null != resultList && 0 < resultList.size()){
    				ws.addCell(new Label(0, 2, "序号", wcfBaseInfo));
    				int size = resultList.size();
    				for(int i=0;i<size;i++){
    					String dataName = ((Map)resultList.get(i)).get("cItemVName").toString();
    					ws.addCell(new Label(i+1, 2, dataName, wcfBaseInfo));
    				}
    				
    				//设置列宽
    				this.setColWidth(ws);
    				
    				//生成数据
    				Map oneRow = new LinkedMap();
    			
    				// Configured columns start at 1, since column 0 always holds the 1-based row
    				// number.
    				for(int j=0;j<totalCount;j++){
    					oneRow = (Map) ls.get(j);
    					//序号
    					ws.addCell(new Label(0, j+3, String.valueOf(j+1), wcfBaseInfo)); 					
    					//其他数据列	
    					String itemName = "";
    					int dataSize = resultList.size();
    					for(int l=0;l<dataSize;l++){
    						itemName = ((Map)resultList.get(l)).get("cItemGUID").toString();
    						// Amount keys are formatted with amtPrecision; any other key is
    						// written as its toString text.
    						Object dataValue = oneRow.get(itemName);
    						//金额列按金额小数位格式化
    						if("iDebitAMT".equals(itemName)){
    							//单据类型为000时不显示金额
    							if("000".equals(oneRow.get("cBillTypeCode"))){
    								ws.addCell(new Label(l+1, j+3, null, wcfBaseDataInfo));
    							}else{
    								// A null amount is shown as zero at the configured precision.
    								ws.addCell(new Label(l+1, j+3, dealScale(df.format(((dataValue==null)?BigDecimal.ZERO:(BigDecimal)dataValue).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision)), wcfBaseDataInfo));
    							}
    						}else if("iCreditAMT".equals(itemName)){
    							//单据类型为000时不显示金额
    							if("000".equals(oneRow.get("cBillTypeCode"))){
    								ws.addCell(new Label(l+1, j+3, null, wcfBaseDataInfo));
    							}else{
    								ws.addCell(new Label(l+1, j+3, dealScale(df.format(((dataValue==null)?BigDecimal.ZERO:(BigDecimal)dataValue).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision)), wcfBaseDataInfo));
    							}
    						}else if("iBillBalanceAMT".equals(itemName)){
    							if("000".equals(oneRow.get("cBillTypeCode"))){
    								//单据类型为000时不显示金额
    								ws.addCell(new Label(l+1, j+3, null, wcfBaseDataInfo));
    							}else{
    								// The per-bill balance is computed as this row's debit minus
    								// its credit rather than read from the row; for example 80 and
    								// 30 give 50.
    								Object iDebitAMT1 = (oneRow.get("iDebitAMT") == null)? BigDecimal.ZERO: oneRow.get("iDebitAMT");
        							Object iCreditAMT1 = (oneRow.get("iCreditAMT") == null)? BigDecimal.ZERO: oneRow.get("iCreditAMT");
        							BigDecimal bbAmt = ((BigDecimal)iDebitAMT1).subtract((BigDecimal)iCreditAMT1);
        							ws.addCell(new Label(l+1, j+3, dealScale(df.format(((bbAmt==null)?BigDecimal.ZERO:bbAmt).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision)), wcfBaseDataInfo));
    							}
    						}else if("iBalanceAMT".equals(itemName)){
    							// The running balance is shown on every row, including bill type
    							// 000 rows, where the other amounts are left blank.
    							ws.addCell(new Label(l+1, j+3, dealScale(df.format(((dataValue==null)?BigDecimal.ZERO:(BigDecimal)dataValue).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision)), wcfBaseDataInfo));
    						}else{
    							// Non-amount values use the bordered text format without right
    							// alignment.
    							ws.addCell(new Label(l+1, j+3, (dataValue == null)?"":dataValue.toString(), wcfBaseInfo));
    						}
    					}
    				}
    				
    			}else{
    				//无项目配置信息
    				/*** 序号,单据类型,单据号,单据日期,结算方式,应收(付)金额,实收(付)金额,单据余额,余额 ***/
    				if("0".equals(checkType)){
    					// The fixed layout has nine columns when checkType is "0", with the
    					// per-bill balance in column 7 and the running balance in column 8;
    					// otherwise it has eight, with the balance in column 7.
    					ws.addCell(new Label(0, 2, "序号", wcfBaseInfo));
    					ws.addCell(new Label(1, 2, "单据类型", wcfBaseInfo));
        				ws.addCell(new Label(2, 2, "单据号", wcfBaseInfo));
    					ws.addCell(new Label(3, 2, "单据日期", wcfBaseInfo));
    					ws.addCell(new Label(4, 2, "结算方式", wcfBaseInfo));
    					ws.addCell(new Label(5, 2, "应"+payType+"金额", wcfBaseInfo));
    					ws.addCell(new Label(6, 2, "实"+payType+"金额", wcfBaseInfo));
    					ws.addCell(new Label(7, 2, "单据余额", wcfBaseInfo));
    					ws.addCell(new Label(8, 2, "余额", wcfBaseInfo));
    				}else{
    					ws.addCell(new Label(0, 2, "序号", wcfBaseInfo));
    					ws.addCell(new Label(1, 2, "单据类型", wcfBaseInfo));
        				ws.addCell(new Label(2, 2, "单据号", wcfBaseInfo));
    					ws.addCell(new Label(3, 2, "单据日期", wcfBaseInfo));
    					ws.addCell(new Label(4, 2, "结算方式", wcfBaseInfo));
    					ws.addCell(new Label(5, 2, "应"+payType+"金额", wcfBaseInfo));
    					ws.addCell(new Label(6, 2, "实"+payType+"金额", wcfBaseInfo));
    					ws.addCell(new Label(7, 2, "余额", wcfBaseInfo));
    				}
    				
    				//设置列宽
    				this.setColWidth(ws);
    				
    				//生成数据
    				for(int k=0;k<totalCount;k++){
    					// Fields are read by fixed keys; missing values become empty text.
    					Map onedeRow = (Map) ls.get(k);
    					//设置序号					
    					ws.addCell(new Label(0, k+3, String.valueOf(k+1), wcfBaseInfo));
    					//1，单据类型
    					Object cVouTypeName = onedeRow.get("cVouTypeName");
    					ws.addCell(new Label(1, k+3, (cVouTypeName == null)?"":cVouTypeName.toString(), wcfBaseInfo));
    					//2，单号
    					Object cVouCode = onedeRow.get("cVouCode");
    					ws.addCell(new Label(2, k+3, (cVouCode == null)?"":cVouCode.toString(), wcfBaseInfo));
    					//3,单据日期
    					Object dVouDate = onedeRow.get("dVouDate");
    					ws.addCell(new Label(3, k+3, (dVouDate == null)?"":dVouDate.toString(), wcfBaseInfo));
    					//4，结算方式
    					Object cSettleName = onedeRow.get("cSettleName");
    					ws.addCell(new Label(4, k+3, (cSettleName == null)?"":cSettleName.toString(), wcfBaseInfo));
    					//5,借方金额
    					Object iDebitAMT1 =onedeRow.get("iDebitAMT");
    					// cBillTypeCode is converted with toString here, so every row must carry
    					// it; a missing value throws and the export fails.
    					String debitBillTypeCode = onedeRow.get("cBillTypeCode").toString();
    					if("000".equals(debitBillTypeCode)){
    						//单据类型为000时不显示金额
    						ws.addCell(new Label(5, k+3, null, wcfBaseInfo));
    					}else{
    						// Debit amounts fill the due-amount column (5).
    						Object pDebitAMT = dealScale(df.format(((iDebitAMT1==null)?BigDecimal.ZERO:(BigDecimal)iDebitAMT1).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision));
    						ws.addCell(new Label(5, k+3, (pDebitAMT == null)?"":pDebitAMT.toString(), wcfBaseDataInfo));
    					}    					
    					//6,贷方金额
    					Object iCreditAMT1 =onedeRow.get("iCreditAMT");
    					String creditBillTypeCode = onedeRow.get("cBillTypeCode").toString();
    					if("000".equals(creditBillTypeCode)){
    						//单据类型为000时不显示金额
    						ws.addCell(new Label(6, k+3, null, wcfBaseInfo));
    					}else{
    						// Credit amounts fill the paid/received column (6).
    						Object pCreditAMT = dealScale(df.format(((iCreditAMT1==null)?BigDecimal.ZERO:(BigDecimal)iCreditAMT1).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision));
    						ws.addCell(new Label(6, k+3, (pCreditAMT == null)?"":pCreditAMT.toString(), wcfBaseDataInfo));
    					}    					

    					//是否显示单据余额   					
    					if("0".equals(checkType)){
    						// Bill type 000 rows leave the per-bill balance cell blank, as they do
    						// the debit and credit cells.
    						if("000".equals(onedeRow.get("cBillTypeCode").toString())){
    							ws.addCell(new Label(7, k+3, null, wcfBaseInfo));
    						}else{
    							//8,单据余额=借方金额-贷方金额
        						Object iDebitAMT2 = (onedeRow.get("iDebitAMT") == null)? BigDecimal.ZERO: onedeRow.get("iDebitAMT");
        						Object iCreditAMT2 = (onedeRow.get("iCreditAMT") == null)? BigDecimal.ZERO: onedeRow.get("iCreditAMT");
        						// Same debit-minus-credit rule as the configured layout, with
        						// nulls treated as zero.
        						BigDecimal billBalanceAMT = ((BigDecimal)iDebitAMT2).subtract((BigDecimal)iCreditAMT2);
        						Object pBillBalanceAMT = dealScale(df.format(((billBalanceAMT==null)?BigDecimal.ZERO:billBalanceAMT).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision));
        						ws.addCell(new Label(7, k+3, (pBillBalanceAMT == null)?"":pBillBalanceAMT.toString(), wcfBaseDataInfo));
    						}    						
    						
    						//9,余额
    						Object iBalanceAMT1 = onedeRow.get("iBalanceAMT");
    						Object pBalanceAMT = dealScale(df.format(((iBalanceAMT1==null)?BigDecimal.ZERO:(BigDecimal)iBalanceAMT1).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision));
    						// In the nine-column layout the running balance moves to column 8.
    						ws.addCell(new Label(8, k+3, (pBalanceAMT == null)?"":pBalanceAMT.toString(), wcfBaseDataInfo));
    					}else{
    						//7,余额
    						Object iBalanceAMT1 = onedeRow.get("iBalanceAMT");
    						Object pBalanceAMT = dealScale(df.format(((iBalanceAMT1==null)?BigDecimal.ZERO:(BigDecimal)iBalanceAMT1).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision));
    						// In the eight-column layout the running balance sits in column 7,
    						// where the per-bill balance would otherwise go.
    						ws.addCell(new Label(7, k+3, (pBalanceAMT == null)?"":pBalanceAMT.toString(), wcfBaseDataInfo));
    					}    					    					    					   					
    				}
    			}
    			
    			//2，创建物料表
    			WritableSheet ws1 = wwb.createSheet("物品表", 1);
    			//获取物品查询结果，设置标题
    			int matTotalCount = matList.size();
    			
    			//判断是否有采用项目列表
    			bus.put("formatID", current1);
    			// The same query is reused with formatID switched to the material form; cPKID
    			// still holds the user ID set earlier.
    			resultList = db.queryForList("new_ar.getFormatInfo",bus);
    			// The material sheet has no title or summary: headers are on row 0 and data starts
    			// at row 1.
    			if(null != resultList && 0 < resultList.size()){
    				//设置标题
    				ws1.addCell(new Label(0, 0, "序号", wcfBaseInfo));    			
    				int size = resultList.size();
    				for(int i=0;i<size;i++){
    					String dataName = ((Map)resultList.get(i)).get("cItemVName").toString();
    					ws1.addCell(new Label(i+1, 0, dataName, wcfBaseInfo));
    				}
    				//设置列宽
        			this.setColWidth(ws1);
        			//生成数据
        			Map oneMatRow = new LinkedMap();
        		
        			// Column 0 again holds the 1-based row number, and configured columns follow
        			// from column 1.
        			for(int j=0;j<matTotalCount;j++){
        				oneMatRow = (Map) matList.get(j);
        				//序号
        				ws1.addCell(new Label(0, j+1, String.valueOf(j+1), wcfBaseInfo)); 					
        				//其他数据列	
        				String itemName = "";
        				int dataSize = resultList.size();
        				for(int l=0;l<dataSize;l++){
        					itemName = ((Map)resultList.get(l)).get("cItemGUID").toString();
        					Object dataValue = oneMatRow.get(itemName);
        					
        					// Quantity uses each row's own iPrecision, so decimal places can
        					// differ from row to row, while price uses pricePrecision and total
        					// uses amtPrecision.
        					if("iQTY".equals(itemName)){
        						//数量
        						ws1.addCell(new Label(l+1, j+1, dealScale(df.format(((dataValue==null)?BigDecimal.ZERO:(BigDecimal)dataValue).setScale(MathUtil.getInt(oneMatRow.get("iPrecision")),RoundingMode.HALF_UP)),MathUtil.getInt(oneMatRow.get("iPrecision"))), wcfBaseDataInfo));
        					}else if("iTaxPrice".equals(itemName)){
        						//含税单价
        						ws1.addCell(new Label(l+1, j+1, dealScale(df.format(((dataValue==null)?BigDecimal.ZERO:(BigDecimal)dataValue).setScale(MathUtil.getInt(pricePrecision),RoundingMode.HALF_UP)),MathUtil.getInt(pricePrecision)), wcfBaseDataInfo));
        					}else if("iTotal".equals(itemName)){
        						//合计（含税金额）
        						ws1.addCell(new Label(l+1, j+1, dealScale(df.format(((dataValue==null)?BigDecimal.ZERO:(BigDecimal)dataValue).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision)), wcfBaseDataInfo));
        					}else{
        						// Any other configured key is written as plain text.
        						ws1.addCell(new Label(l+1, j+1, (dataValue == null)?"":dataValue.toString(), wcfBaseInfo));  						
        					}
        				}
        			}
        			
    			}else{
    				//1,序号，2，单据类型，3，单据号，4，单据日期，5，单据行号，6，物品编码，7，物品名称，8，规格型号，9，批次，10，计量单位，11，数量，12，单价，13，金额，14，制单人
    				ws1.addCell(new Label(0, 0, "序号", wcfBaseInfo));
    				// Fourteen fixed columns in all, including the row-number column.
    				ws1.addCell(new Label(1, 0, "单据类型", wcfBaseInfo));
    				ws1.addCell(new Label(2, 0, "单据号", wcfBaseInfo));
    				ws1.addCell(new Label(3, 0, "单据日期", wcfBaseInfo));
    				ws1.addCell(new Label(4, 0, "单据行号", wcfBaseInfo));
    				ws1.addCell(new Label(5, 0, "物品编码", wcfBaseInfo));
    				ws1.addCell(new Label(6, 0, "物品名称", wcfBaseInfo));
    				ws1.addCell(new Label(7, 0, "规格型号", wcfBaseInfo));
    				ws1.addCell(new Label(8, 0, "批次", wcfBaseInfo));
    				ws1.addCell(new Label(9, 0, "计量单位", wcfBaseInfo));
    				ws1.addCell(new Label(10, 0, "数量", wcfBaseInfo));
    				ws1.addCell(new Label(11, 0, "单价", wcfBaseInfo));
    				ws1.addCell(new Label(12, 0, "金额", wcfBaseInfo));
    				ws1.addCell(new Label(13, 0, "制单人", wcfBaseInfo));
    				
    				// Set after the fourteen headers so every header column is widened.
    				this.setColWidth(ws1);
    				
    				// Same rounding rules as the configured material layout: per-row iPrecision
    				// for quantity, pricePrecision for unit price and amtPrecision for the amount.
    				for(int k =0;k<matTotalCount;k++){
    					Map mapRow = (Map) matList.get(k);
    					//序号
    					ws1.addCell(new Label(0, k+1, String.valueOf(k+1), wcfBaseInfo));
    					//单据类型
    					Object VouTypeName = mapRow.get("VouTypeName");
    					ws1.addCell(new Label(1, k+1, (VouTypeName == null)?"":VouTypeName.toString(), wcfBaseInfo));
    					//单号
    					Object VouCode = mapRow.get("VouCode");
    					ws1.addCell(new Label(2, k+1, (VouCode == null)?"":VouCode.toString(), wcfBaseInfo));
    					//单据日期
    					Object VouDate = mapRow.get("VouDate");
    					ws1.addCell(new Label(3, k+1, (VouDate == null)?"":VouDate.toString(), wcfBaseInfo));
    					//单据行号
    					Object iNumber = mapRow.get("iNumber");
    					ws1.addCell(new Label(4, k+1, (iNumber == null)?"":iNumber.toString(), wcfBaseInfo));
    					//物品编码
    					Object cMatCode = mapRow.get("cMatCode");
    					ws1.addCell(new Label(5, k+1, (cMatCode == null)?"":cMatCode.toString(), wcfBaseInfo));
    					//物品名称
    					Object cMatName = mapRow.get("cMatName");
    					ws1.addCell(new Label(6, k+1, (cMatName == null)?"":cMatName.toString(), wcfBaseInfo));
    					//规格型号
    					Object cMatSpec = mapRow.get("cMatSpec");
    					ws1.addCell(new Label(7, k+1, (cMatSpec == null)?"":cMatSpec.toString(), wcfBaseInfo));
    					//批次
    					Object cBatchCode = mapRow.get("cBatchCode");
    					ws1.addCell(new Label(8, k+1, (cBatchCode == null)?"":cBatchCode.toString(), wcfBaseInfo));
    					//计量单位
    					Object cUnitName = mapRow.get("cUnitName");
    					ws1.addCell(new Label(9, k+1, (cUnitName == null)?"":cUnitName.toString(), wcfBaseInfo));
    					//数量
    					Object iQTY = mapRow.get("iQTY");
    					// A null quantity shows as zero at the row's precision.
    					ws1.addCell(new Label(10, k+1, dealScale(df.format(((iQTY==null)?BigDecimal.ZERO:(BigDecimal)iQTY).setScale(MathUtil.getInt(mapRow.get("iPrecision")),RoundingMode.HALF_UP)),MathUtil.getInt(mapRow.get("iPrecision"))), wcfBaseDataInfo));
    					//单价
    					Object iTaxPrice = mapRow.get("iTaxPrice");
    					ws1.addCell(new Label(11, k+1, dealScale(df.format(((iTaxPrice==null)?BigDecimal.ZERO:(BigDecimal)iTaxPrice).setScale(MathUtil.getInt(pricePrecision),RoundingMode.HALF_UP)),MathUtil.getInt(pricePrecision)), wcfBaseDataInfo));
    					//金额
    					Object iTotal = mapRow.get("iTotal");
    					ws1.addCell(new Label(12, k+1, dealScale(df.format(((iTotal==null)?BigDecimal.ZERO:(BigDecimal)iTotal).setScale(MathUtil.getInt(amtPrecision),RoundingMode.HALF_UP)),MathUtil.getInt(amtPrecision)), wcfBaseDataInfo));
    					//制单人
    					Object cMakerName = mapRow.get("cMakerName");
    					ws1.addCell(new Label(13, k+1, (cMakerName == null)?"":cMakerName.toString(), wcfBaseInfo));  						
    				}
    				
    			}
    			
    			
			} catch (Exception e) {
				// Any failure in building the sheets, including a short row list or a missing key,
				// is reported as the same BusinessException.
				e.printStackTrace();
				throw new BusinessException("导出文件失败!");
			}finally{
				// The finally block still writes and closes the workbook after a failure, so a
				// partly filled file can remain. Write and close errors are reported as BusinessException.
				try {
					if(wwb != null){
						try {
							// close runs even when write throws; an exception raised in this
							// finally block replaces one already thrown from the catch above.
							wwb.write();
						} finally {
							wwb.close();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					throw new BusinessException("导出文件失败!");
				} catch (WriteException e) {
					e.printStackTrace();
					throw new BusinessException("导出文件失败!");
				}
			}
    		
    	}else if(bus.isAction("download")){
    		//导出excel完成后开始下载excel
        	String classpath = ProductInfo.getWebRealPath();
	    	// Must match the path built in the dbexport branch so the same file is found.
	    	String UserName=SecurityService.getName();		
	    	classpath = classpath + "export"+"\\"+UserName;
	    	File temp = new File(classpath+"\\"+fileName);
	    	// Sends the File object through the bus under the download key.
	    	bus.send("download",temp);
    	}
    }
    
    /**
	 * 创建excel
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private WritableWorkbook CreateExcel(File file)throws IOException{
		// Returns a writable workbook bound to the file; sheets are added by the caller and saved
		// by its write call.
		return Workbook.createWorkbook(file);
	}
	
	/**
	 * 设置列宽
	 * @param ws
	 */
	private void setColWidth(WritableSheet ws){		
		// getColumns counts only columns that already hold cells, so this must run after the
		// header row is written.
		int colNums = ws.getColumns();
		for(int i=0;i<colNums;i++){
			// Every used column gets a fixed width of 17.
			ws.setColumnView(i, 17);
		}
	}
	
	//初始化小数位
	private void initPrecision(){
		// A value is loaded only while the field is still null, so this instance keeps the first
		// preference values it reads.
		if(null == this.amtPrecision){
			this.amtPrecision = Prefer.get("U3_ST_AMTPrecision");
        }
    	if(null == this.pricePrecision){
    		this.pricePrecision = Prefer.get("U3_ST_PricePrecision");
    	}
	}
	
	//处理小数位不够的问题
	private String dealScale(String data,int maxScale){
		// Expects text from the class's DecimalFormat, which always has a fraction part, so index
		// 1 exists.
		String[] dString = data.split("\\.");
		String interger = dString[0];
		StringBuffer dianBuf = new StringBuffer(dString[1]);
		int curScale = dianBuf.length();
		// Example with maxScale 2: "1,234.5" has one fraction digit and is padded to "1,234.50",
		// while "1,234.56" is returned as is.
		if(maxScale == curScale){
			return data;
		}else if(maxScale > curScale){
			int delta = maxScale-curScale;
			for(int i=0;i<delta;i++){
				dianBuf.append("0");
			}
			return interger+"."+dianBuf.toString();
		}else if(0 != maxScale){
			return data;
		}else{
			// With maxScale 0, the DecimalFormat output still carries ".0", for example "1,235.0",
			// so only the integer part "1,235" is returned.
			return interger;
		}
	}
}
