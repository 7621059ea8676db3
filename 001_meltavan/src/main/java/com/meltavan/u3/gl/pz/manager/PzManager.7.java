package com.meltavan.u3.gl.pz.manager;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.log.LogService;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.codehaus.xfire.transport.http.XFireServletController;

public class PzManager extends AbstractTransactionPlugin{
	/**
	 * 保存凭证
	 */
	private void saveVoucher(Map retMap) {
		// One value per save is written to the header, every written line, every cashflow row and,
		// on reversal, the original voucher and its lines. All rows touched together share it.
		// nanoTime is not wall-clock time.
		String timeStamp = String.valueOf(System.nanoTime());	
		// DbAct must be present. When it is neither "insert" nor "update", no header is written,
		// but the opening-voucher marking, the cashflow rebuild and the line loop still run.
		String dbAct = retMap.get("DbAct").toString();
		// A missing iTaxSign is stored as "0".
		String iTaxSign = retMap.get("iTaxSign")==null ? "0" : retMap.get("iTaxSign").toString();
		if (dbAct.equals("insert")) {
			StringBuffer sql = new StringBuffer();
			sql.append("insert into GL_Voucher (cGUID,cVouTypeGUID,cCode,dVouDate,iYear,iMonth,cRemark,iAffix,iDebitTotal,iCreditTotal,cSysType,iTranType,dTranDate,cCreatorGUID,iStatus,iReverse,iForeignCur,cOrignalVouGUID,cTimeStamp,iTaxSign,cPosterGUID)");
			sql.append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// The literal string "undefined" in cRemark is stored as null.
			if("undefined".equals(retMap.get("cRemark"))){
				retMap.put("cRemark",null);
			}
			// Entries must stay in the same order as the column list and paramsType. dVouDate must
			// be in Timestamp.valueOf form, yyyy-mm-dd hh:mm:ss with optional fraction. Both
			// totals must be non-null numeric strings.
			Object[] params = {
					retMap.get("cGUID"),
					retMap.get("cVouTypeGUID"),
					retMap.get("cCode"),
					Timestamp.valueOf(retMap.get("dVouDate").toString()),//凭证日期
					retMap.get("iYear"),
					retMap.get("iMonth"),
					retMap.get("cRemark"),
					retMap.get("iAffix"),
					new BigDecimal(retMap.get("iDebitTotal").toString()),
					new BigDecimal(retMap.get("iCreditTotal").toString()),
					retMap.get("cSysType"),
					retMap.get("iTranType"),
					Util.getSqlDate(retMap.get("dTranDate").toString()),//日期字段仅保存年月日
					retMap.get("cCreatorGUID"),
					retMap.get("iStatus"),
					retMap.get("iReverse"),
					retMap.get("iForeignCur"),
					retMap.get("cOrignalVouGUID"),
					timeStamp,
					iTaxSign,
					retMap.get("cPosterGUID")
			};
			// 21 types, matched to params by position. Adding a column means adding to the SQL,
			// params and this array together.
			int[] paramsType = {Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
					Types.TIMESTAMP,Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,
					Types.SMALLINT,Types.DECIMAL,Types.DECIMAL,Types.CHAR,
					Types.SMALLINT,Types.DATE,Types.VARCHAR,Types.SMALLINT,
					Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,
					Types.VARCHAR,Types.SMALLINT,Types.VARCHAR
			};
			getAccount().update(sql.toString(), params, paramsType);
			//如果是insert则走蓝变红逻辑
			if (retMap.get("cOrignalVouGUID") != null && retMap.get("cOrignalVouGUID").toString().length() > 0) {
				String oldVouGUID = retMap.get("cOrignalVouGUID").toString();
				sql=new StringBuffer("update GL_Voucher set iReverse=1,cTimeStamp='"+timeStamp+"' where cGUID=?");
				getAccount().update(sql.toString(), new Object[]{oldVouGUID}, new int[]{Types.VARCHAR});
				sql = new StringBuffer("update GL_Voucherline set cTimeStamp='"+timeStamp+"' where cVouGUID=?");
				getAccount().update(sql.toString(), new Object[]{oldVouGUID}, new int[]{Types.VARCHAR});
				
				//关联凭证也要一块反关联				
				int iTranType = Integer.parseInt(retMap.get("iTranType").toString());
				// iTranType must parse as an int. A missing GL_TranType row or a null delVoucher
				// yields -1, and nothing is unlinked. Only delVoucher equal to 1 calls
				// deleteCoRelation.
				String strSql="select * from GL_TranType where cCode='"+iTranType+"'";
				Map tranTypeMap=getAccount().getOneRecorder(strSql,new Object[]{});
				int jsfs = tranTypeMap != null && tranTypeMap.get("delVoucher") != null ? Integer.parseInt(tranTypeMap.get("delVoucher").toString()) : -1;
				if (jsfs==1){//删除关联凭证
					deleteCoRelation(oldVouGUID, iTranType);					
				}
			}
			//保存关联票据
			if (retMap.get("billList") != null) {
				// Each bill needs billGUID. The voucher is the destination and iTranType is stored
				// as the create type. The key comes from SimpleKey per row.
				List billList = (List) retMap.get("billList");
				if (billList != null) {
					Iterator iterator = billList.iterator();
					Map bill = null;
					while (iterator.hasNext()) {
						bill = (Map) iterator.next();
						//写入关联主表
						sql = new StringBuffer();
						sql.append("insert into CO_RelationMain (cGUID,cSMainID,cDMainID,cCreateType) values(?,?,?,?)");
						// Prints every relation insert to standard output.
						System.out.println("insert into co_relationmain:" + sql);
						getAccount().update(sql.toString(),
								new Object[]{SimpleKey.getInstance().genKey(), bill.get("billGUID").toString(),
										retMap.get("cGUID").toString(), retMap.get("iTranType").toString()},
								new int[]{Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR});
					}
				}
			}
			
			//如果用户选中插入凭证，则重新整序凭证号
			if (retMap.get("insertVouFlag") != null && retMap.get("insertVouFlag").toString().equals("true") &&
					retMap.get("cCode") != null && retMap.get("cCode").toString().length() > 0) {
				String iYear = retMap.get("iYear").toString();
				String iMonth = retMap.get("iMonth").toString();				
				String pzZL = retMap.get("cVouTypeGUID").toString();
				String cCode = retMap.get("cCode").toString();				
				//查询当前插入凭证之后的凭证及号码				
				List list = getAfterThisVou(retMap.get("cGUID").toString(), iYear, iMonth, pzZL, cCode);
				
				// cCode must parse as an int. The vouchers after the inserted one are renumbered
				// consecutively in list order. For example, inserting code 5 ahead of three
				// vouchers gives them 6, 7 and 8, and the counter is then expected to be 8.
				int newCode = Integer.parseInt(cCode);//当前插入新凭证号
				for (int i = 0; i < list.size(); i++) {
					sql = new StringBuffer();
					// The new code is concatenated unquoted into the SQL. Only the voucher GUID is
					// bound.
					sql.append("update gl_voucher set cCode=" + (newCode + 1 + i) + " where cGUID=?");
					getAccount().update(sql.toString(), new Object[] {((Map)list.get(i)).get("cGUID").toString()}, new int[] {Types.VARCHAR});
				}
				//当前凭证号与整序后的最大凭证号不一致时重新设置
				Map codeMap = getNowVouCode(iYear, iMonth, pzZL);
				// With no counter record or no currvalue, the current code counts as 0, so
				// setVouCode always runs.
				int iCurrCode = 0;
				if (codeMap != null && codeMap.get("currvalue") != null)
					iCurrCode = Integer.parseInt(codeMap.get("currvalue").toString());
				// Example: newCode 5 with three renumbered vouchers expects currvalue 8. Any other
				// value is overwritten with 8.
				if (iCurrCode != (newCode + list.size())) {
					setVouCode(iYear, iMonth, pzZL, String.valueOf(newCode + list.size()));
				}
			}
		}else if (dbAct.equals("update")) {
			//如果是update则走直接更新逻辑
			StringBuffer sql = new StringBuffer();
			// cOrignalVouGUID, iReverse and cPosterGUID are not in this statement, so an update
			// leaves them as stored.
			sql.append("update GL_Voucher set cVouTypeGUID=?,cCode=?,dVouDate=?,iYear=?,iMonth=?,cRemark=?,iAffix=?,iDebitTotal=?,iCreditTotal=?,cSysType=?,iTranType=?,dTranDate=?,cCreatorGUID=?,iForeignCur=?,iStatus=?,cTimeStamp=?, iTaxSign=? where cGUID=?");
			if("undefined".equals(retMap.get("cRemark"))){
				retMap.put("cRemark",null);
			}
			Object[] params = new Object[] {
					retMap.get("cVouTypeGUID"),
					retMap.get("cCode"),
					Timestamp.valueOf(retMap.get("dVouDate").toString()),
					retMap.get("iYear"),
					retMap.get("iMonth"),
					retMap.get("cRemark"),
					retMap.get("iAffix"),
					new BigDecimal(retMap.get("iDebitTotal").toString()),
					new BigDecimal(retMap.get("iCreditTotal").toString()),
					retMap.get("cSysType"),
					retMap.get("iTranType"),
					Util.getSqlDate(retMap.get("dTranDate").toString()),
					retMap.get("cCreatorGUID"),
					retMap.get("iForeignCur"),
					retMap.get("iStatus"),
					timeStamp,
					iTaxSign,
					retMap.get("cGUID")
			};
			// 18 types for 17 set columns plus the cGUID key, in params order.
			int[] paramsType = {Types.VARCHAR,Types.VARCHAR,
					Types.TIMESTAMP,Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,
					Types.SMALLINT,Types.DECIMAL,Types.DECIMAL,Types.CHAR,
					Types.SMALLINT,Types.DATE,Types.VARCHAR,Types.SMALLINT,
					Types.SMALLINT,Types.VARCHAR,Types.SMALLINT,Types.VARCHAR,
			};
			getAccount().update(sql.toString(), params, paramsType);
		}
		//如果保存的是期初凭证，需要更新相应的期初凭证标记
		if (retMap.get("iTranType") != null && retMap.get("iTranType").toString().equals("102")){
			//判断凭证分录是否有非本位币科目，如果有，则需要更新相应科目期初
			String strBwb=getOneBwb().get("cGUID").toString();
			// For opening vouchers voucherLine must be non-null, and every line must carry
			// cCurGUID.
			List pzfl = (List) retMap.get("voucherLine");
			// 遍历分录数组
			Iterator fl = pzfl.iterator();
			while (fl.hasNext()) {
				Map retMap_line = (Map) fl.next();
				String strCurGUID=retMap_line.get("cCurGUID").toString();
				if(!strCurGUID.equals(strBwb)){//非本位币，则更新相应科目期初
					String sql = "update gl_voucherline set cGenTranfVoucher='102' where gl_voucherline.cAcctGUID=?" + 
						" and cvouguid in (select gl_voucher.cguid from gl_voucher where gl_voucherline.cvouguid=gl_voucher.cguid and (gl_voucher.cPosterGUID is not null or gl_voucher.cposterGUID=''))";						
					getAccount().update(sql, new Object[]{strCurGUID}, new int[]{Types.VARCHAR});
				}
			}
			
			//根据传入的参数将相应凭证及分录标记为期初凭证
			if (retMap.get("GenTranfVoucher") != null && retMap.get("GenTranfVoucher").toString().length() > 0) {
				// Format is voucherGUID:lineGUID1^lineGUID2, with several vouchers separated by
				// commas. For example "A:a1^a2,B:b1" marks vouchers A and B and lines a1, a2 and
				// b1. Every segment must contain a colon, or strArr[1] throws. The caret is
				// escaped because split takes a regex.
				String strMsg = retMap.get("GenTranfVoucher").toString();// 凭证GUID:分录GUID1^分录GUID2^分录GUID3...
				String[] strVouArr = strMsg.split(",");
				for (int i = 0; i < strVouArr.length; i++) {// 遍历凭证数组
					String strArr[] = strVouArr[i].split(":");// 分割当前凭证GUID和分录信息组
					String strVoucherGUID = strArr[0];// 凭证GUID
					String[] strVouFlArr = strArr[1].split("\\^");// 分录数组
					String sql = "update GL_Voucher set cGenTranfVoucher='102' where cGUID=?";
					getAccount().update(sql, new Object[] {strVoucherGUID}, new int[] {Types.VARCHAR});
					for (int k = 0; k < strVouFlArr.length; k++) {// 遍历当前凭证分录数组
						String strVouLineguid = strVouFlArr[k];
						sql = "update GL_VoucherLine set cGenTranfVoucher='102' where cGUID=?";
						getAccount().update(sql, new Object[] {strVouLineguid}, new int[] {Types.VARCHAR});
					}
				}
			}
		}
		
		//插入分录信息
		if(dbAct.equals("update")){
			//更新单据时，对于原来有的分录，但是在分录列表中没有找到的认为是需要删掉的记录。
			//按照cGUID删除
			List flList=this.getVoucherLineByGUID(retMap.get("cGUID").toString(), false);
			for(int i=0;i<flList.size();i++){
				String cGUID=((Map)flList.get(i)).get("cGUID").toString();
				boolean isFind=false;
				//在新的分录列表中查找cGUID，如果没有找到就按照这个cGUID删掉。
				List pzfl = (List) retMap.get("voucherLine");
				Iterator fl = pzfl.iterator();
				while (fl.hasNext()) {
					Map retMap_Line = (Map) fl.next();
					if(cGUID.equals(retMap_Line.get("cGUID"))){
						isFind=true;
						break;
					}
				}
				if(!isFind){
					StringBuffer sql=new StringBuffer("delete from gl_voucherline where cguid=?");
					getAccount().update(sql.toString(), new Object[]{cGUID}, new int[]{Types.VARCHAR});						
				}
			}
		}
		//先删除分录表中现金流量对应信息
		StringBuffer sql = new StringBuffer();
		// All cashflow rows of the voucher are deleted before the line loop. Only the XJLL entries
		// sent with this save survive, so a line sent without XJLL ends up with none.
		sql.append("delete from GL_VoucherLineCashflow where cVouGUID=?");
		getAccount().update(sql.toString(), new Object[] {String.valueOf(retMap.get("cGUID"))}, new int[] {Types.VARCHAR});
		// 遍历凭证分录
		List list = (List) retMap.get("voucherLine");
		Iterator fl = list.iterator();
		while (fl.hasNext()) {
			Map retMap_line = (Map) fl.next();
			sql = new StringBuffer();
			// Each line must carry DbAct. "insert" and "update" are the only values that write
			// GL_VoucherLine. Any other value leaves the line row untouched.
			if (retMap_line.get("DbAct").toString().equals("insert")) {
				sql.append("insert into GL_VoucherLine (cGUID,cVouGUID,iRows,cAcctGUID," +
				"cAcctDispName,cSummary,cSummDispName,cCurGUID,iCurRate,iDebitAMT_F,iDebitAMT," +
				"iCreditAMT_F,iCreditAMT,iCheckAMT,iCheckAMT_F,iCashFlowAMT,iDebitQTY,iCreditQTY,cUOMGUID,iUnitPrice," +
				"cSysType,cOppAcctGUID,cSettleTypeGUID,cSettleNo,cTranNo,dTranDate,dExpDate,iSingle," +
				"cDeptGUID,cCustGUID,cSupGUID,cEmpGUID,cAccItemGUID1,cAccItemGUID2,cAccItemGUID3," +
				"cAccItemGUID4,cAccItemGUID5,cAccItemGUID6,cAccItemGUID7,cAccItemGUID8,cAccItemGUID9," +
				"cAccItemGUID10,cMateGUID,cStorGUID,CRevenueGUID,CFuntionOutGUID,CEcomomicOutGUID,cCashItemGUID," +
				"cCashSubItemGUID,iStatus,cDefine1,iDefine2,iDefine3,CDefine4,CDefine5,cCashAcctOpp,cTimeStamp,iOppSign)");
				sql.append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				// Blank or whitespace-only amounts, quantities, rate and price become 0. Empty
				// dates and an empty cUOMGUID become null.
				Object[] params = new Object[] {
						retMap_line.get("cGUID"),
						retMap_line.get("cVouGUID"),
						retMap_line.get("iRows"),
						retMap_line.get("cAcctGUID"),
						retMap_line.get("cAcctDispName"),
						retMap_line.get("cSummary"),
						retMap_line.get("cSummDispName"),
						retMap_line.get("cCurGUID"),							
						new BigDecimal((retMap_line.get("iCurRate") == null || retMap_line.get("iCurRate").toString().trim().length()==0) ? "0" : retMap_line.get("iCurRate").toString()),
						new BigDecimal((retMap_line.get("iDebitAMT_F") == null || retMap_line.get("iDebitAMT_F").toString().trim().length()==0) 
								? "0" : retMap_line.get("iDebitAMT_F").toString()),
						new BigDecimal((retMap_line.get("iDebitAMT") == null || retMap_line.get("iDebitAMT").toString().trim().length()==0) 
								? "0" : retMap_line.get("iDebitAMT").toString()),
						new BigDecimal((retMap_line.get("iCreditAMT_F") == null || retMap_line.get("iCreditAMT_F").toString().trim().length()==0) 
								? "0" : retMap_line.get("iCreditAMT_F").toString()),
						new BigDecimal((retMap_line.get("iCreditAMT") == null || retMap_line.get("iCreditAMT").toString().trim().length()==0) 
								? "0" : retMap_line.get("iCreditAMT").toString()),
						new BigDecimal((retMap_line.get("iCheckAMT") == null || retMap_line.get("iCheckAMT").toString().trim().length()==0) 
								? "0" : retMap_line.get("iCheckAMT").toString()),
						new BigDecimal((retMap_line.get("iCheckAMT_F") == null || retMap_line.get("iCheckAMT_F").toString().trim().length()==0) 
								? "0" : retMap_line.get("iCheckAMT_F").toString()),
						new BigDecimal((retMap_line.get("iCashFlowAMT") == null || retMap_line.get("iCashFlowAMT").toString().trim().length()==0) 
								? "0" : retMap_line.get("iCashFlowAMT").toString()),
						new BigDecimal((retMap_line.get("iDebitQTY") == null || retMap_line.get("iDebitQTY").toString().trim().length()==0) 
								? "0" : retMap_line.get("iDebitQTY").toString()),
						new BigDecimal((retMap_line.get("iCreditQTY") == null || retMap_line.get("iCreditQTY").toString().trim().length()==0) 
								? "0" : retMap_line.get("iCreditQTY").toString()),
						(retMap_line.get("cUOMGUID") == null || retMap_line.get("cUOMGUID").toString().length() == 0) ? 
								null : retMap_line.get("cUOMGUID").toString(),
						new BigDecimal((retMap_line.get("iUnitPrice") == null || retMap_line.get("iUnitPrice").toString().trim().length()==0) 
								? "0" : retMap_line.get("iUnitPrice").toString()),
						retMap_line.get("cSysType"),
						retMap_line.get("cOppAcctGUID"),
						retMap_line.get("cSettleTypeGUID"),
						retMap_line.get("cSettleNo"),
						retMap_line.get("cTranNo"),
						(retMap_line.get("dTranDate") == null || retMap_line.get("dTranDate").toString().length()==0) ? null : 
							Util.getSqlDate(retMap_line.get("dTranDate").toString()),
						(retMap_line.get("dExpDate") == null || retMap_line.get("dExpDate").toString().length()==0) ? null : 
								Util.getSqlDate(retMap_line.get("dExpDate").toString()),
						retMap_line.get("iSingle"),
						retMap_line.get("cDeptGUID"),
						retMap_line.get("cCustGUID"),
						retMap_line.get("cSupGUID"),
						retMap_line.get("cEmpGUID"),
						retMap_line.get("cAccItemGUID1"),
						retMap_line.get("cAccItemGUID2"),
						retMap_line.get("cAccItemGUID3"),
						retMap_line.get("cAccItemGUID4"),
						retMap_line.get("cAccItemGUID5"),
						retMap_line.get("cAccItemGUID6"),
						retMap_line.get("cAccItemGUID7"),
						retMap_line.get("cAccItemGUID8"),
						retMap_line.get("cAccItemGUID9"),
						retMap_line.get("cAccItemGUID10"),
						retMap_line.get("cMateGUID"),
						retMap_line.get("cStorGUID"),
						retMap_line.get("CRevenueGUID"),
						retMap_line.get("CFuntionOutGUID"),
						retMap_line.get("CEcomomicOutGUID"),
						retMap_line.get("cCashItemGUID"),
						retMap_line.get("cCashSubItemGUID"),
						retMap_line.get("iStatus"),
						retMap_line.get("cDefine1"),
						retMap_line.get("iDefine2"),
						retMap_line.get("iDefine3"),
						retMap_line.get("cDefine4"),
						retMap_line.get("cDefine5"),
						retMap_line.get("cCashAcctOpp"),
						timeStamp,
						retMap_line.get("iOppSign")
				};
				// 58 types for 58 columns. iStatus is bound as INTEGER here.
				int[] paramsType = {Types.VARCHAR,Types.VARCHAR,Types.SMALLINT,Types.VARCHAR,
						Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
						Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,
						Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,
						Types.VARCHAR,Types.DECIMAL,
						Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
						Types.DATE,Types.DATE,Types.SMALLINT,
						Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR,Types.INTEGER,
						Types.VARCHAR,Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR,Types.VARCHAR,Types.SMALLINT
				};
				getAccount().update(sql.toString(), params, paramsType);
				
				//如果有关联票据，插入关联数据 
				if (retMap_line.get("bill_line") != null) {
					// Line-to-bill links are written only when the voucher is not a reversal. Each
					// entry needs bill_line_guid and bill_guid, or toString throws.
					if (retMap.get("cOrignalVouGUID") == null || retMap.get("cOrignalVouGUID").toString().length() <= 0) {
						List billLineList = (List) retMap_line.get("bill_line");
						if (billLineList != null) {
							Iterator billLineIterator = billLineList.iterator();
							Map billLineMap = null;
							while (billLineIterator.hasNext()) {
								billLineMap = (Map) billLineIterator.next();
								sql = new StringBuffer();
								sql.append("insert into CO_RelationDetail (cGUID,cSLineID,cDLineID,cCreateType,cSMainID,cDMainID) values(?,?,?,?,?,?)");
								System.out.println("insert into co_relationdetail:" + sql);
								getAccount().update(sql.toString(),
										new Object[]{SimpleKey.getInstance().genKey(), billLineMap.get("bill_line_guid").toString(),
												retMap_line.get("cGUID").toString(), retMap.get("iTranType").toString(),
												billLineMap.get("bill_guid").toString(), retMap.get("cGUID").toString()},
										new int[]{Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR});
							}
						}
					}
				}
			}else{
				if(retMap_line.get("DbAct").toString().equals("update")){
					sql.append("update GL_VoucherLine set cVouGUID=?,iRows=?,cAcctGUID=?,cAcctDispName=?,cSummary=?,cSummDispName=?,cCurGUID=?,iCurRate=?,iDebitAMT_F=?,iDebitAMT=?,iCreditAMT_F=?,iCreditAMT=?,iCheckAMT=?,iCheckAMT_F=?,iCashFlowAMT=?,iDebitQTY=?,iCreditQTY=?,cUOMGUID=?,iUnitPrice=?,cSysType=?,cOppAcctGUID=?,cSettleTypeGUID=?,cSettleNo=?,cTranNo=?,dTranDate=?,dExpDate=?,iSingle=?,cDeptGUID=?,cCustGUID=?,cSupGUID=?,cEmpGUID=?,cAccItemGUID1=?,cAccItemGUID2=?,cAccItemGUID3=?,cAccItemGUID4=?,cAccItemGUID5=?,cAccItemGUID6=?,cAccItemGUID7=?,cAccItemGUID8=?,cAccItemGUID9=?,cAccItemGUID10=?,cMateGUID=?,cStorGUID=?,CRevenueGUID=?,CFuntionOutGUID=?,CEcomomicOutGUID=?,cCashItemGUID=?,cCashSubItemGUID=?,iStatus=?,cDefine1=?,iDefine2=?,iDefine3=?,CDefine4=?,CDefine5=?,cCashAcctOpp=?,cTimeStamp=?,iOppSign=? where cGUID=?");
					// Unlike the insert path, only null amounts default to 0 here. An empty or
					// blank string makes new BigDecimal throw NumberFormatException.
					Object[] params = new Object[] {
							retMap_line.get("cVouGUID"),
							retMap_line.get("iRows"),
							retMap_line.get("cAcctGUID"),
							retMap_line.get("cAcctDispName"),
							retMap_line.get("cSummary"),
							retMap_line.get("cSummDispName"),
							retMap_line.get("cCurGUID"),
							new BigDecimal(retMap_line.get("iCurRate") == null?"0":retMap_line.get("iCurRate").toString()),
							new BigDecimal(retMap_line.get("iDebitAMT_F") == null ? "0" : retMap_line.get("iDebitAMT_F").toString()),
							new BigDecimal(retMap_line.get("iDebitAMT") == null ? "0" : retMap_line.get("iDebitAMT").toString()),
							new BigDecimal(retMap_line.get("iCreditAMT_F") == null ? "0" : retMap_line.get("iCreditAMT_F").toString()),
							new BigDecimal(retMap_line.get("iCreditAMT") == null ? "0" : retMap_line.get("iCreditAMT").toString()),
							new BigDecimal(retMap_line.get("iCheckAMT") == null ? "0" : retMap_line.get("iCheckAMT").toString()),
							new BigDecimal(retMap_line.get("iCheckAMT_F") == null ? "0" : retMap_line.get("iCheckAMT_F").toString()),
							new BigDecimal(retMap_line.get("iCashFlowAMT") == null ? "0" : retMap_line.get("iCashFlowAMT").toString()),								
							new BigDecimal(retMap_line.get("iDebitQTY") == null ? "0" : retMap_line.get("iDebitQTY").toString()),
							new BigDecimal(retMap_line.get("iCreditQTY") == null ? "0" : retMap_line.get("iCreditQTY").toString()),
							(retMap_line.get("cUOMGUID") == null || retMap_line.get("cUOMGUID").toString().length()==0)
								? null : retMap_line.get("cUOMGUID").toString(), 
							new BigDecimal(retMap_line.get("iUnitPrice") == null ? "0" : retMap_line.get("iUnitPrice").toString()),
							retMap_line.get("cSysType"),
							retMap_line.get("cOppAcctGUID"),								
							retMap_line.get("cSettleTypeGUID"),
							retMap_line.get("cSettleNo"),
							retMap_line.get("cTranNo"),
							retMap_line.get("dTranDate") == null || retMap_line.get("dTranDate").toString().length()==0 ? null : Util.getSqlDate(retMap_line.get("dTranDate").toString()),
							retMap_line.get("dExpDate") == null || retMap_line.get("dExpDate").toString().length()==0 ? null : Util.getSqlDate(retMap_line.get("dExpDate").toString()),
							retMap_line.get("iSingle"),								
							retMap_line.get("cDeptGUID"),
							retMap_line.get("cCustGUID"),
							retMap_line.get("cSupGUID"),
							retMap_line.get("cEmpGUID"),
							retMap_line.get("cAccItemGUID1"),
							retMap_line.get("cAccItemGUID2"),
							retMap_line.get("cAccItemGUID3"),
							retMap_line.get("cAccItemGUID4"),
							retMap_line.get("cAccItemGUID5"),
							retMap_line.get("cAccItemGUID6"),
							retMap_line.get("cAccItemGUID7"),
							retMap_line.get("cAccItemGUID8"),
							retMap_line.get("cAccItemGUID9"),
							retMap_line.get("cAccItemGUID10"),
							retMap_line.get("cMateGUID"),
							retMap_line.get("cStorGUID"),
							retMap_line.get("CRevenueGUID"),
							retMap_line.get("CFuntionOutGUID"),
							retMap_line.get("CEcomomicOutGUID"),
							retMap_line.get("cCashItemGUID"),
							retMap_line.get("cCashSubItemGUID"),
							retMap_line.get("iStatus"),
							retMap_line.get("cDefine1"),
							retMap_line.get("iDefine2"),
							retMap_line.get("iDefine3"),
							retMap_line.get("cDefine4"),
							retMap_line.get("cDefine5"),
							retMap_line.get("cCashAcctOpp"),
							timeStamp,
							retMap_line.get("iOppSign"),
							retMap_line.get("cGUID")
					};
					// Same 58-column order as the insert, with cVouGUID first and cGUID moved to
					// the end as the key.
					int[] paramsType = {Types.VARCHAR,Types.SMALLINT,Types.VARCHAR,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,
							Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,
							Types.VARCHAR,Types.DECIMAL,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.DATE,Types.DATE,Types.SMALLINT,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.VARCHAR,Types.INTEGER,
							Types.VARCHAR,Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,Types.VARCHAR,
							Types.VARCHAR,Types.VARCHAR,Types.SMALLINT,
							Types.VARCHAR
					};
					getAccount().update(sql.toString(), params, paramsType);
				}
			}
			// Cashflow rows are rebuilt for every line whatever its DbAct, including lines that
			// were neither inserted nor updated above.
			List xjll = (List) retMap_line.get("XJLL");
			if (xjll != null) {
				Iterator xjll_it = xjll.iterator();
				while (xjll_it.hasNext()) {
					Map retMap_xjll = (Map) xjll_it.next();
					sql = new StringBuffer();
					sql.append("insert into GL_VoucherLineCashflow");
					sql.append("(cGUID,cVouGUID,cVouLineGUID,iRows,cAcctGUID,cOppAcctGUID,cCashItemGUID,cCashSubItemGUID," +
							"iStatus,iCashFlowAMT,cTimeStamp)");
					sql.append(" values (?,?,?,?,?,?,?,?,?,?,?)");
					Object[] params = new Object[] {
							SimpleKey.getInstance().genKey(),
							retMap.get("cGUID"),
							retMap_line.get("cGUID"),
							retMap_xjll.get("iRows") == null || retMap_xjll.get("iRows").toString().length()==0 ? 0 : Integer.parseInt(retMap_xjll.get("iRows").toString()),
							retMap_line.get("cAcctGUID"),
							retMap_xjll.get("cOppAcctGUID") == null || "".equals(retMap_xjll.get("cOppAcctGUID").toString()) ? null : retMap_xjll.get("cOppAcctGUID"),
							retMap_xjll.get("cCashItemGUID"),
							retMap_xjll.get("cCashSubItemGUID"),
							1,
							new BigDecimal(retMap_xjll.get("iCashFlowAMT") == null ? "0" : retMap_xjll.get("iCashFlowAMT").toString()),
							timeStamp
					};
					// 11 types in params order. iStatus is always written as 1.
					int[] paramsType = {Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.SMALLINT,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.SMALLINT,Types.DECIMAL,Types.VARCHAR,
					};
					getAccount().update(sql.toString(), params, paramsType);
				}
			}
		}
		// Stays empty when no type GUID is given or no type record is found. A found record must
		// have a non-null cName.
		String vouTypeName = "";
		if (retMap.get("cVouTypeGUID") != null) {
			Map vouTypeMap = getVouTypeByGUID(retMap.get("cVouTypeGUID").toString());
			if (vouTypeMap != null)
				vouTypeName = vouTypeMap.get("cName").toString();
		}
		// A missing cCode logs as an empty voucher number, while a missing year or month logs as
		// the text "null".
		String vouDesc = "期间:" + retMap.get("iYear") + "." + retMap.get("iMonth") + "," + 
			"凭证类型:" + vouTypeName + "," + 
			"凭证号:" + (retMap.get("cCode") == null ? "" : retMap.get("cCode"));
		// getRequest returns null outside a web-service call, and the log then goes through
		// Util.log. When accountID is in the session, userID must be too, or toString throws.
		HttpServletRequest request = XFireServletController.getRequest();
		HttpSession session = request == null ? null : request.getSession();
		if (session != null && session.getAttribute("accountID")!=null) {
			String accountID = session.getAttribute("accountID").toString();
			String userID = session.getAttribute("userID").toString();
			String ip = request.getRemoteAddr();
			if (dbAct.equals("insert")) {
				LogService.log("凭证管理", "insert", "添加凭证:" + vouDesc, userID, ip, accountID);
			}else if (dbAct.equals("update")) {
				LogService.log("凭证管理", "update", "修改凭证:" + vouDesc, userID, ip, accountID);
			}
		}else {//非web接口日志
			if (dbAct.equals("insert")) {
				Util.log("凭证管理", "insert", "添加凭证:" + vouDesc);
			}else if (dbAct.equals("update")) {
				Util.log("凭证管理", "update", "修改凭证:" + vouDesc);
			}
		}
	}
}
