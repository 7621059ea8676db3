/*
 * Reverses the posting of a general-ledger voucher. For each voucher line it checks the line's
 * state, subtracts the line's amounts from matching GL_AssistBook rows when the account has assist
 * columns, and then from GL_AccountBook rows for the account and each ancestor up its parent
 * chain. The two single-argument entry points read lines with
 * gl_voucher_write_sql.kemuAndCurrenyguid, then stamp every line with ctimeStamp and clear the
 * voucher's post date and poster. The three-argument entry point works on a given year and month
 * and also reverses cheque write-offs. The minusGlAccount overloads do the upward climb,
 * converting foreign amounts into each parent's currency at the precision held in scale, which the
 * entry points refresh from preferences before they use it.
 */
package com.meltavan.u3.gl.voucher.write.plugin;

import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.MathUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance carries the precision and the timestamp that all of its methods use. Every entry
 * point may overwrite scale, so a later direct minusGlAccount call on the same instance converts
 * with the last preference value read.
 */
public final class GlVoucherCancelWriteAccount {
	
	/**
	 * Number of decimal places used when a local amount is converted into a parent account's
	 * currency. It is 8 until an entry point reads a non-blank GL_Param_CurrDecLen preference. For
	 * example, with a preference of 2, a local 100 divided by a rate of 3 becomes 33.33.
	 */
	private int scale = 8;
	/**
	 * Read once when the instance is created and written as text into the ctimestamp column of the
	 * rows this instance updates, so those rows share one value. System.nanoTime is a relative
	 * counter, not a clock time.
	 */
	private long ctimeStamp = System.nanoTime();
	
	/**
	 * 作用：取消记账时，从总账及辅助账中减去凭证各分录的发生额
	 * 输入：voucherbaseid 凭证ID
	 * 输出：无
	 * 抛错：
	 *      未初始化，不是当前期间，已结账，未记账，iCheckAMT不为0，来自现金流量，冲销凭证缺少原凭证
	 */
	public void minusGlAccountAndAssitBook(String voucherbaseid) {

		// The single DbSvr used for every query and update in this method.
		DbSvr dbService = DbSvr.getDbService(null);
		
		String kemuID = null;           //科目编号
		String currencyId = null;      //币种
		BigDecimal debtMountS = null;   //本币借方金额
		BigDecimal creditMountS = null; //本币贷方金额
		BigDecimal debtMountF = null;   //原币借方金额
		BigDecimal creditMountF = null; //原币贷方金额
		// Holds the current line's cGUID. It is the only bind value of the assist query, so that
		// query looks at one voucher line at a time.
		String voucherLineID = "0";
		String initYear = "";
		String initMonth = "";
		String cPosterGUID = "";
		String dPostDate = "";
		String uomId = "";        //计量单位
		BigDecimal debitQTYS = null;
		BigDecimal creditQTYS = null;
		String cvoutypecode = "";
		String year2 = "";
		String month2 = "";
		// Grows by one placeholder per line read ("?" and then ",?"), so three lines give "?,?,?".
		// It later becomes the IN list of the line timestamp update, whose bind values are
		// gathered from the same list in the same order.
		StringBuffer voucherLineids = new StringBuffer();
		
		String subsysCode = "GL";
		String commentSql = null;

		// Amounts are compared with compareTo, so a database value of 0.00 also counts as zero
		// here. The same value stands in for amount and quantity columns that come back null.
		BigDecimal  zero = new BigDecimal(0);	
		
		BigDecimal cuS_Amount = null;       //原币 iCheckAMT_F
		BigDecimal cuP_Amount = null;       //本币 iCheckAMT
		
		String code = "";//单据号码
		
		String icaimport = "";//现金类型
		
		String revise = "0"; //冲
		
		String cOrignalVouGUID = "";
		
		//1.判断是否初始化
		if(!GlVoucherWriteUtils.isInit()){
			throw new CodeException("ex005", new String[]{}); //"系统尚未初始化";
		}
		
		//2.判断币种精度
		String currencyScale = Prefer.get("GL_Param_CurrDecLen").trim();//币种精度

		// The preference is trimmed before the test, so a blank value keeps the current scale. A
		// non-numeric value makes Integer.parseInt throw before any line is read or any ledger is
		// touched.
		if(!GlVoucherWriteUtils.IsNull(currencyScale).equals("")){
			scale = Integer.parseInt(currencyScale);//币种精度
		}
		
		//3.获取年月
		StringBuffer buffer1 = new StringBuffer();
		// Reads the open period of subsystem GL from CO_SysInit. If no row comes back, initYear
		// and initMonth stay empty, and every line then fails the period test and throws ex019.
		buffer1.append("SELECT ");
		buffer1.append("iYear year,iMonth month FROM CO_SysInit");
		buffer1.append(" WHERE cSubSysCode='").append(subsysCode).append("'");
		
		String sysINIT = buffer1.toString();
		
		Map map = dbService.getOneRecorder(sysINIT, new Object[]{});
		
		if(map != null && !map.isEmpty()){
			// Both parts of the open period become Number.toString text, and the line's year and
			// month are built the same way. The period test is therefore a plain string
			// comparison, e.g. month 6 in CO_SysInit matches a line month of 6.
			initYear = GlVoucherWriteUtils.IsNull(((Number)map.get("year")).toString());
			initMonth = GlVoucherWriteUtils.IsNull(((Number)map.get("month")).toString());
		}
		
		//获取每个凭证分录的借方金额,贷方金额,科目编码,币种
		commentSql = "gl_voucher_write_sql.kemuAndCurrenyguid"; 

		// Each row describes one voucher line. It is read as a map keyed by the aliases used below
		// (kemuId, currencyId, voucherLineId, iCheckAMT, year, month and so on), so a change to
		// the named statement must keep those aliases.
		List list = dbService.queryForList(commentSql, new Object[]{voucherbaseid});//获取当前凭证分录
		Iterator iterator = list.iterator();
		while(iterator.hasNext()){
			
			Map kemuAndCurrencyMap = (Map)iterator.next();
			
			//4.获取科目编号,币种编号,凭证分录id
			kemuID = (String)kemuAndCurrencyMap.get("kemuId");//科目编号
			currencyId = (String)kemuAndCurrencyMap.get("currencyId");//币种
			voucherLineID = (String)kemuAndCurrencyMap.get("voucherLineId");//分录ID
			// The placeholder is added before the line's checks run. A throw for any line leaves
			// the method before the list is used, so the placeholders only reach SQL when every
			// line has passed.
			voucherLineids.append(voucherLineids.length() == 0 ? "?" : ",?");//只用于更新
			
			// A null iCAImport counts as "0". Only the text "1" later stops the line with ex004.
			icaimport = (((Number)kemuAndCurrencyMap.get("iCAImport")) != null)?(((Number)kemuAndCurrencyMap.get("iCAImport")).toString()):"0";//来自现金
			code = (String)kemuAndCurrencyMap.get("cCode");//单据号码
			// Concatenating with "" turns a null column into the text "null". The post test below
			// therefore accepts the line only when both the post date and the poster are non-empty
			// and not "null" in any case. Otherwise it throws ex002 with the voucher type and
			// code.
			dPostDate = "" + kemuAndCurrencyMap.get("dPostDate");
			cPosterGUID = "" + kemuAndCurrencyMap.get("cPosterGUID");//审核人
			cuP_Amount = (BigDecimal)kemuAndCurrencyMap.get("iCheckAMT");
			cuS_Amount = (BigDecimal)kemuAndCurrencyMap.get("iCheckAMT_F");
			uomId = GlVoucherWriteUtils.IsNull((String)kemuAndCurrencyMap.get("cUOMGUID"));//计量单位
			// this.IsNull maps a null or "null" iReverse to "", so only a stored 1 marks a
			// reversing voucher.
			revise = this.IsNull((Number)kemuAndCurrencyMap.get("iReverse")); //冲销
			cOrignalVouGUID = GlVoucherWriteUtils.IsNull((String)kemuAndCurrencyMap.get("cOrignalVouGUID")); //被冲销第一张凭证
			
			// Missing amounts and quantities become zero, so every figure later written into
			// UPDATE text through toString() is a number. Values are parsed from the column's
			// string form by MathUtil.getBigDecimal.
			debtMountS = (kemuAndCurrencyMap.get("iDebitAMT") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitAMT").toString())):zero;//本币借方金额
			creditMountS = (kemuAndCurrencyMap.get("iCreditAMT") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditAMT").toString())):zero;//本币贷方金额		
			debtMountF = (kemuAndCurrencyMap.get("iDebitAMT_F") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitAMT_F").toString())):zero;//原币借方金额		
			creditMountF = (kemuAndCurrencyMap.get("iCreditAMT_F") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditAMT_F").toString())):zero;//原币贷方金额		
			debitQTYS = (kemuAndCurrencyMap.get("iDebitQTY") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitQTY").toString())):zero;
			creditQTYS = (kemuAndCurrencyMap.get("iCreditQTY") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditQTY").toString())):zero;	
			// Year and month are cast without a null guard. They key every book row touched for
			// this line, and they are checked against the open period and closed periods next.
			year2 = ((Number)kemuAndCurrencyMap.get("year")).toString(); //年
			month2 = ((Number)kemuAndCurrencyMap.get("month")).toString();//月
			cvoutypecode = (String)kemuAndCurrencyMap.get("cvoutypecode");//单据类型

			//1.判断年份和月份是否为当前期间
			if( !(initYear.equals(year2) && initMonth.equals(month2)) ){
				// Only lines in the GL open period may be reversed. For example, a line of month 5
				// while CO_SysInit holds month 6 throws ex019 with the line's year and month.
				throw new CodeException("ex019", new String[]{year2, month2}); //只能处理当前期间的凭证
			}
			
			//已结账的年月不能处理
			String sqlString = "gl_voucher_write_sql.gl_close";
			// The closed-period test runs for each line with the line's own year, month and "GL".
			// Any match throws ex001.
			if(dbService.isExist(sqlString, new Object[]{year2, month2, subsysCode})){
				throw new CodeException("ex001", new String[]{});//此月已经结账
			}

			//审核日期和审核人都不能为空
			if( !(dPostDate.equals("") || cPosterGUID.equals("")) && !(dPostDate==null ||cPosterGUID==null)  && !(dPostDate.equalsIgnoreCase("null") ||cPosterGUID.equalsIgnoreCase("null")  )){
				//本币和原币 iCheckAMT 都为0时才能处理
				if(cuS_Amount.compareTo(zero) == 0 && cuP_Amount.compareTo(zero) == 0){
					//来自现金流量的凭证不能处理
					if(icaimport.equals("1")){
						// The checks on a line run inside the loop, after the book updates of the
						// lines before it were issued. This rule (iCAImport "1") and the next one
						// (a reversing line with no cOrignalVouGUID) throw ex004 and ex015 with
						// the voucher type and code.
						throw new CodeException("ex004", new String[]{cvoutypecode, code});
					}
					
					//冲销凭证必须有被冲销的原凭证
					if(revise.equals("1") && cOrignalVouGUID.equals("")){
						// A reversing line (iReverse 1) must name the voucher it reverses in
						// cOrignalVouGUID.
						throw new CodeException("ex015", new String[]{cvoutypecode, code});
					}
					
					//判断是否有辅助核算
					String sql1 = "gl_voucher_write_sql.isFuzhu";
					String sql2 = "gl_voucher_write_sql.assist";
					
					// When isFuzhu finds nothing for the account, the line goes straight to the
					// ledger climb. Otherwise the assist book is reduced first and the climb
					// follows at the end of the else branch. On both paths the eleven-argument
					// minusGlAccount is called once per line.
					if (!dbService.isExist(sql1, new Object[]{kemuID})) {
						//该科目没有辅助核算
						this.minusGlAccount(year2, month2, kemuID, currencyId, debtMountS, creditMountS,
								debtMountF, creditMountF,debitQTYS,creditQTYS,uomId);
					} else {
						//该科目有辅助核算
						if(!(uomId.equals(""))){
							//有计量单位						
							StringBuffer buffer3= new StringBuffer(" select ");
							// In this branch the line has a unit of measure, so assist rows are
							// matched on cUomGUID as well and quantities are subtracted too. The
							// branch without a unit below repeats these steps without those two
							// parts.
							StringBuffer buffer4 = new StringBuffer();
							StringBuffer buffer5 = new StringBuffer();
							StringBuffer buffer6 = new StringBuffer();
							StringBuffer where = new StringBuffer(" where ");
							StringBuffer wBuffer = new StringBuffer();
							StringBuffer wBuffer1 = new StringBuffer();
							
							String cIDFieldName = "";
							
							List iterator1 = null;
							List<String> field = new ArrayList<String>();
							
							List<Eso> esolist = new ArrayList<Eso>();
							
							// Each returned row names one assist column in cIDFieldName. From them
							// the loop builds the select list ("t.A,t.B,") and a filter requiring
							// every one of those columns to be non-null, and it keeps the names in
							// field for matching later.
							List assist1_list = dbService.queryForList(sql2, new Object[]{kemuID});
							for(int i = 0; i < assist1_list.size(); i++){
								Map map3 = (Map) assist1_list.get(i);
								cIDFieldName = (String)map3.get("cIDFieldName");
								
								buffer4.append("t.").append(cIDFieldName).append(",");
								field.add(cIDFieldName);      //辅助核算列名
								
								where.append(" t.").append(cIDFieldName).append(" is not null and ");
							}
							// Trimming drops the final space, and the substring in the query
							// removes the trailing "and". For columns A and B, " where  t.A is not
							// null and  t.B is not null and " becomes "where  t.A is not null and
							// t.B is not null ".
							String where_sql2 = where.toString().trim();   //辅助核算查询条件
							
							String sqlAssist = buffer4.toString();//辅助核算列
							// The derived table holds the GL_VoucherLine rows whose cGUID is this
							// line's ID. If any assist column is null on the line, the filter
							// removes it and no assist book row is reduced for this line, but the
							// ledger climb still runs.
							iterator1 = dbService.executeQuery(new Eso(buffer3.append(sqlAssist).append(
									" t.iDebitAMT as debt, ").append(" t.iCreditAMT as credit,").append(
									" t.iDebitAMT_F as debtf, ").append(" t.iCreditAMT_F as creditf,t.iDebitQTY as debtqty,t.iCreditQTY as creditqty from (select * from ").append(" GL_VoucherLine where cGUID in (").append("?").append(
									")) t ").append(where_sql2.substring(0, where_sql2.length()-3)).toString(), new Object[]{voucherLineID}));//执行sql，返回结果集
							
							//执行辅助核算
							int length = field.size();//有多少辅助核算字段
							
							Iterator iterators = iterator1.iterator();//取每条数据
							while(iterators.hasNext()){//做辅助核算
								
								//每一条分录 更新到账簿中
								Map mapss = (Map)iterators.next();	
								// Bind values must follow the order of the placeholders built
								// below: year, month, account, currency, unit, then one value per
								// assist column in the order of field. Changing the SQL text
								// without this list, or the list without the text, misaligns the
								// parameters.
								List<Object> whereValues = new ArrayList<Object>();
								whereValues.add(year2);
								whereValues.add(month2);
								whereValues.add(kemuID);
								whereValues.add(currencyId);
								whereValues.add(uomId);
								
								for(int i = 0; i < length; i++){
									
									// wBuffer1 collects " and A=? and B=?" for the current row.
									// The existence query and the UPDATE both use it, and it is
									// emptied at the end of each row.
									wBuffer1.append(" and ").append(field.get(i)).append("=?");
									whereValues.add((String)mapss.get(field.get(i)));
									
									buffer5.append((String)mapss.get(field.get(i))).append("','");
								}
								
								buffer6.append("select ").append(" cGUID ").append(" from GL_AssistBook where iYear=?")//验证是否存在这种核算的账簿，有的话则更新
								.append(" and ").append(" iMonth=?").append(
								" and ").append("cAcctGUID=? and cCurGUID=? and").append(" cUomGUID=? ").append(wBuffer1.toString());
								
								// The update is queued only when a GL_AssistBook row already
								// exists for this exact period, account, currency, unit and assist
								// combination; a missing row is not created. The statement
								// subtracts the row's amounts and quantities from both the period
								// and the year columns. Figures go into the text as literals, and
								// only the keys are bound.
								if(dbService.isHasResult(buffer6.toString(), whereValues.toArray())){
									esolist.add(new Eso(wBuffer.append("update GL_AssistBook set iDebitAMT=iDebitAMT-(").append(((BigDecimal)mapss.get("debt")).toString())
											.append("),iCreditAMT=iCreditAMT-(").append(((BigDecimal)mapss.get("credit")).toString())
											.append("),iYearDebitAMT=iYearDebitAMT-(").append(((BigDecimal)mapss.get("debt")).toString())
											.append("),iYearCreditAMT=iYearCreditAMT-(").append(((BigDecimal)mapss.get("credit")).toString())
											.append("),iDebitAMT_F=iDebitAMT_F-(").append(((BigDecimal)mapss.get("debtf")).toString())
											.append("),iCreditAMT_F=iCreditAMT_F-(").append(((BigDecimal)mapss.get("creditf")).toString())
											.append("),iYearDebitAMT_F=iYearDebitAMT_F-(").append(((BigDecimal)mapss.get("debtf")).toString())
											.append("),iYearCreditAMT_F=iYearCreditAMT_F-(").append(((BigDecimal)mapss.get("creditf")).toString())
											.append("),iDebitQTY=iDebitQTY-(").append(((BigDecimal)mapss.get("debtqty")).toString())
											.append("),iCreditQTY=iCreditQTY-(").append(((BigDecimal)mapss.get("creditqty")).toString())
											.append("),iYearDebitQTY=iYearDebitQTY-(").append(((BigDecimal)mapss.get("debtqty")).toString())
											.append("),iYearCreditQTY=iYearCreditQTY-(").append((BigDecimal)mapss.get("creditqty"))
											.append("),ctimestamp='").append(ctimeStamp).append("' where iYear=?")
											.append(" and iMonth=? and cAcctGUID=?")
											.append(" and cCurGUID=? and").append(" cUomGUID=? ").append(wBuffer1.toString()).toString(), whereValues.toArray()));
								}
								
								// These values are read again from the voucher line map, not from
								// the assist row. After the loop, the ledger climb therefore gets
								// the whole line's amounts however many assist rows matched.
								debtMountS = (kemuAndCurrencyMap.get("iDebitAMT") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitAMT").toString())):zero;//本币借方金额
								creditMountS = (kemuAndCurrencyMap.get("iCreditAMT") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditAMT").toString())):zero;//本币贷方金额		
								debtMountF = (kemuAndCurrencyMap.get("iDebitAMT_F") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitAMT_F").toString())):zero;//原币借方金额		
								creditMountF = (kemuAndCurrencyMap.get("iCreditAMT_F") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditAMT_F").toString())):zero;//原币贷方金额		
								debitQTYS = (kemuAndCurrencyMap.get("iDebitQTY") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitQTY").toString())):zero;
								creditQTYS = (kemuAndCurrencyMap.get("iCreditQTY") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditQTY").toString())):zero;	
								
								// The buffers are appended to again on the next row. Emptying them
								// here keeps the next row's conditions and statement from carrying
								// this row's text as well.
								wBuffer.delete(0, wBuffer.length());
								wBuffer1.delete(0, wBuffer1.length());
								buffer5.delete(0, buffer5.length());
								buffer6.delete(0, buffer6.length());
							}
							
							// The queued updates run together after every row has been examined.
							// The existence checks above therefore all see the assist book as it
							// was before this line's reduction.
							dbService.executeAllEso(esolist);
							esolist = null;//释放空间
							
						}else{//无计量单位
							
							// This branch is the same as the unit branch, but without cUomGUID in
							// the keys and without quantity columns. debitQTYS and creditQTYS keep
							// the values read at the top of the loop and still reach the ledger
							// climb with an empty uomId.
							StringBuffer buffer3= new StringBuffer(" select ");
							StringBuffer buffer4 = new StringBuffer();
							StringBuffer buffer5 = new StringBuffer();
							StringBuffer buffer6 = new StringBuffer();
							StringBuffer where = new StringBuffer(" where ");
							StringBuffer wBuffer = new StringBuffer();
							StringBuffer wBuffer1 = new StringBuffer();
							
							String cIDFieldName = "";
							
							List iterator1 = null;
							List<String> field = new ArrayList<String>();
							
							List<Eso> esolist = new ArrayList<Eso>();
							
							List assist1_list = dbService.queryForList(sql2, new Object[]{kemuID});
							for(int i = 0; i < assist1_list.size(); i++){
								Map map3 = (Map) assist1_list.get(i);
								cIDFieldName = (String)map3.get("cIDFieldName");
								
								buffer4.append("t.").append(cIDFieldName).append(",");
								field.add(cIDFieldName);      //辅助核算列名
								
								where.append(" t.").append(cIDFieldName).append(" is not null and ");
							}
							String where_sql2 = where.toString().trim();   //辅助核算查询条件
							
							String sqlAssist = buffer4.toString();//辅助核算列
							iterator1 = dbService.executeQuery(new Eso(buffer3.append(sqlAssist).append(
									"t.iDebitAMT as debt, ").append(" t.iCreditAMT as credit,").append(
									" t.iDebitAMT_F as debtf, ").append(" t.iCreditAMT_F as creditf from (select * from ").append(" GL_VoucherLine where cGUID in (").append("?").append(
									")) t ").append(where_sql2.substring(0, where_sql2.length()-3)).toString(), new Object[]{voucherLineID}));//执行sql，返回结果集
							
							//执行辅助核算
							int length = field.size();//有多少辅助核算字段
							
							Iterator iterators = iterator1.iterator();//取每条数据
							while(iterators.hasNext()){//做辅助核算
								
								//每一条分录 更新到账簿中
								Map mapss = (Map)iterators.next();	
								List<Object> whereValues = new ArrayList<Object>();
								whereValues.add(year2);
								whereValues.add(month2);
								whereValues.add(kemuID);
								whereValues.add(currencyId);
								
								for(int i = 0; i < length; i++){
									
									wBuffer1.append(" and ").append(field.get(i)).append("=?");
									whereValues.add((String)mapss.get(field.get(i)));
									
									buffer5.append((String)mapss.get(field.get(i))).append("','");
								}
								
								// The filter has no unit condition, so it matches GL_AssistBook
								// rows of this period, account, currency and assist values
								// whatever their cUomGUID, and the UPDATE uses the same filter.
								buffer6.append("select").append(" cGUID ").append(" from GL_AssistBook where iYear=?")//验证是否存在这种核算的账簿，有的话则更新
								.append(" and ").append(" iMonth=?").append(
								" and ").append("cAcctGUID=? and cCurGUID=?").append(wBuffer1.toString());
								
								if(dbService.isHasResult(buffer6.toString(), whereValues.toArray())){
									esolist.add(new Eso(wBuffer.append("update GL_AssistBook set iDebitAMT=iDebitAMT-(").append(((BigDecimal)mapss.get("debt")).toString())
											.append("),iCreditAMT=iCreditAMT-(").append(((BigDecimal)mapss.get("credit")).toString())
											.append("),iYearDebitAMT=iYearDebitAMT-(").append(((BigDecimal)mapss.get("debt")).toString())
											.append("),iYearCreditAMT=iYearCreditAMT-(").append(((BigDecimal)mapss.get("credit")).toString())
											.append("),iDebitAMT_F=iDebitAMT_F-(").append(((BigDecimal)mapss.get("debtf")).toString())
											.append("),iCreditAMT_F=iCreditAMT_F-(").append(((BigDecimal)mapss.get("creditf")).toString())
											.append("),iYearDebitAMT_F=iYearDebitAMT_F-(").append(((BigDecimal)mapss.get("debtf")).toString())
											.append("),iYearCreditAMT_F=iYearCreditAMT_F-(").append(((BigDecimal)mapss.get("creditf")).toString())
											.append("),ctimestamp='").append(ctimeStamp).append("' where iYear=?")
											.append(" and iMonth=? and cAcctGUID=?")
											.append(" and cCurGUID=?").append(wBuffer1.toString()).toString(), whereValues.toArray()));
								}
								
								debtMountS = (kemuAndCurrencyMap.get("iDebitAMT") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitAMT").toString())):zero;//本币借方金额
								creditMountS = (kemuAndCurrencyMap.get("iCreditAMT") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditAMT").toString())):zero;//本币贷方金额		
								debtMountF = (kemuAndCurrencyMap.get("iDebitAMT_F") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitAMT_F").toString())):zero;//原币借方金额		
								creditMountF = (kemuAndCurrencyMap.get("iCreditAMT_F") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditAMT_F").toString())):zero;//原币贷方金额		
								
								wBuffer.delete(0, wBuffer.length());
								wBuffer1.delete(0, wBuffer1.length());
								buffer5.delete(0, buffer5.length());
								buffer6.delete(0, buffer6.length());
							}
							
							dbService.executeAllEso(esolist);
							esolist = null;//释放空间
						}
						
						//更新总账及上级科目
						this.minusGlAccount(year2, month2, kemuID, currencyId, debtMountS, creditMountS,
								debtMountF, creditMountF,debitQTYS,creditQTYS,uomId);
					}
					
				}else{
					// Reached when either check amount is nonzero. The voucher type and code in
					// the error identify the line that blocked the reversal.
					throw new CodeException("ex003", new String[]{cvoutypecode, code});
				}		
				
			}else{
				// Reached when the post date or poster is empty or the text "null". Lines before
				// this one may already have had their books reduced.
				throw new CodeException("ex002", new String[]{cvoutypecode, code});//审核日期和审核人不能为空
			}
		}
		
		//更新分录的时间戳
		StringBuffer wBuffer1 = new StringBuffer();
		// Reached only after every line has passed its checks. Line IDs are taken from the same
		// list in iteration order, so they pair with the placeholders built in the loop. For
		// example, lines L1 and L2 give "... where cguid in (?,?)" bound to L1 and L2.
		StringBuffer buffer11 = new StringBuffer();
		List<Object> voucherLineValues = new ArrayList<Object>();
		for(int i = 0; i < list.size(); i++){
			voucherLineValues.add(((Map)list.get(i)).get("voucherLineId"));
		}

		wBuffer1.delete(0, wBuffer1.length());		
		wBuffer1.append("(").append(voucherLineids.toString()).append(")");
		buffer11.append("update gl_voucherline set ctimestamp='").append(ctimeStamp).append("' where cguid in ").append(wBuffer1.toString());
		dbService.execute(new Eso(buffer11.toString(),voucherLineValues.toArray()));
		
		wBuffer1 = null;
		buffer11 = null;			
		
		//清空凭证的审核日期和审核人
		dPostDate = null;
		cPosterGUID = null;
		// The local values were just set to null, so define writes nulls into dPostDate and
		// cPosterGUID. The voucher then fails the post test of these methods, and another cancel
		// of it throws ex002.
		Crud voucher_update = new Crud("GL_Voucher");
		voucher_update.define("dPostDate,cPosterGUID,cTimeStamp", new Object[]{dPostDate,cPosterGUID,ctimeStamp});
		voucher_update.defineCondition("cGUID", new Object[]{voucherbaseid});
		
		// The voucher header is updated last, after all book updates and line timestamp updates.
		dbService.execute(voucher_update.getUpdateEso());
	}
	
	/**
	 * 作用：取消记账，不检查凭证是否属于当前期间，其余同 minusGlAccountAndAssitBook(String)
	 * 输入：voucherbaseid 凭证ID
	 * 输出：无
	 */
	public void minusGlAccountAndAssitBookClose(String voucherbaseid) {

		// This method follows the same steps as the single-argument version above, except that it
		// does not read CO_SysInit and accepts lines of any period. The closed-period test is the
		// only check on a line's period here.
		DbSvr dbService = DbSvr.getDbService(null);
		
		String kemuID = null;           //科目编号
		String currencyId = null;      //币种
		BigDecimal debtMountS = null;   //本币借方金额
		BigDecimal creditMountS = null; //本币贷方金额
		BigDecimal debtMountF = null;   //原币借方金额
		BigDecimal creditMountF = null; //原币贷方金额
		String voucherLineID = "0";
		String cPosterGUID = "";
		String dPostDate = "";
		String uomId = "";        //计量单位
		BigDecimal debitQTYS = null;
		BigDecimal creditQTYS = null;
		String cvoutypecode = "";
		String year2 = "";
		String month2 = "";
		StringBuffer voucherLineids = new StringBuffer();
		
		String subsysCode = "GL";
		String commentSql = null;

		BigDecimal  zero = new BigDecimal(0);	
		
		BigDecimal cuS_Amount = null;       //原币 iCheckAMT_F
		BigDecimal cuP_Amount = null;       //本币 iCheckAMT
		
		String code = "";//单据号码
		
		String icaimport = "";//现金类型
		
		String revise = "0"; //冲
		
		String cOrignalVouGUID = "";
		
		//1.判断是否初始化
		if(!GlVoucherWriteUtils.isInit()){
			throw new CodeException("ex005", new String[]{}); //"系统尚未初始化";
		}
		
		//2.判断币种精度
		String currencyScale = Prefer.get("GL_Param_CurrDecLen").trim();//币种精度

		if(!GlVoucherWriteUtils.IsNull(currencyScale).equals("")){
			// The same preference rule as above: a blank value keeps scale, and a non-numeric
			// value throws before any line is read.
			scale = Integer.parseInt(currencyScale);//币种精度
		}
		
		//获取每个凭证分录的借方金额,贷方金额,科目编码,币种
		commentSql = "gl_voucher_write_sql.kemuAndCurrenyguid"; 

		// The same statement and bind value as the first method, so rows must carry the same
		// aliases.
		List list = dbService.queryForList(commentSql, new Object[]{voucherbaseid});//获取当前凭证分录
		Iterator iterator = list.iterator();
		while(iterator.hasNext()){
			
			Map kemuAndCurrencyMap = (Map)iterator.next();
			
			//获取科目编号,币种编号,凭证分录id
			kemuID = (String)kemuAndCurrencyMap.get("kemuId");//科目编号
			currencyId = (String)kemuAndCurrencyMap.get("currencyId");//币种
			voucherLineID = (String)kemuAndCurrencyMap.get("voucherLineId");//分录ID
			// One placeholder per line, used by the timestamp update after the loop.
			voucherLineids.append(voucherLineids.length() == 0 ? "?" : ",?");//只用于更新
			
			icaimport = (((Number)kemuAndCurrencyMap.get("iCAImport")) != null)?(((Number)kemuAndCurrencyMap.get("iCAImport")).toString()):"0";//来自现金
			code = (String)kemuAndCurrencyMap.get("cCode");//单据号码
			// As above, a null post date or poster becomes the text "null". The line is accepted
			// only when both are non-empty and not "null" in any case; otherwise ex002 is thrown.
			dPostDate = "" + kemuAndCurrencyMap.get("dPostDate");
			cPosterGUID = "" + kemuAndCurrencyMap.get("cPosterGUID");//审核人
			cuP_Amount = (BigDecimal)kemuAndCurrencyMap.get("iCheckAMT");
			cuS_Amount = (BigDecimal)kemuAndCurrencyMap.get("iCheckAMT_F");
			uomId = GlVoucherWriteUtils.IsNull((String)kemuAndCurrencyMap.get("cUOMGUID"));//计量单位
			revise = this.IsNull((Number)kemuAndCurrencyMap.get("iReverse")); //冲销
			cOrignalVouGUID = GlVoucherWriteUtils.IsNull((String)kemuAndCurrencyMap.get("cOrignalVouGUID")); //被冲销第一张凭证
			
			debtMountS = (kemuAndCurrencyMap.get("iDebitAMT") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitAMT").toString())):zero;//本币借方金额
			creditMountS = (kemuAndCurrencyMap.get("iCreditAMT") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditAMT").toString())):zero;//本币贷方金额		
			debtMountF = (kemuAndCurrencyMap.get("iDebitAMT_F") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitAMT_F").toString())):zero;//原币借方金额		
			creditMountF = (kemuAndCurrencyMap.get("iCreditAMT_F") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditAMT_F").toString())):zero;//原币贷方金额		
			debitQTYS = (kemuAndCurrencyMap.get("iDebitQTY") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitQTY").toString())):zero;
			creditQTYS = (kemuAndCurrencyMap.get("iCreditQTY") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditQTY").toString())):zero;	
			year2 = ((Number)kemuAndCurrencyMap.get("year")).toString(); //年
			month2 = ((Number)kemuAndCurrencyMap.get("month")).toString();//月
			cvoutypecode = (String)kemuAndCurrencyMap.get("cvoutypecode");//单据类型
			
			//已结账的年月不能处理
			String sqlString = "gl_voucher_write_sql.gl_close";
			// With no open-period test, a line of any year and month is accepted here unless
			// gl_close reports that period as closed, in which case ex001 is thrown.
			if(dbService.isExist(sqlString, new Object[]{year2, month2, subsysCode})){
				throw new CodeException("ex001", new String[]{});//此月已经结账
			}

			//审核日期和审核人都不能为空
			if( !(dPostDate.equals("") || cPosterGUID.equals("")) && !(dPostDate==null ||cPosterGUID==null)  && !(dPostDate.equalsIgnoreCase("null") ||cPosterGUID.equalsIgnoreCase("null")  )){
				//本币和原币 iCheckAMT 都为0时才能处理
				if(cuS_Amount.compareTo(zero) == 0 && cuP_Amount.compareTo(zero) == 0){
					//来自现金流量的凭证不能处理
					if(icaimport.equals("1")){
						// The cash-flow and reversal rules are the same as in the first method and
						// throw ex004 and ex015 with the voucher type and code.
						throw new CodeException("ex004", new String[]{cvoutypecode, code});
					}
					
					//冲销凭证必须有被冲销的原凭证
					if(revise.equals("1") && cOrignalVouGUID.equals("")){
						throw new CodeException("ex015", new String[]{cvoutypecode, code});
					}
					
					//判断是否有辅助核算
					String sql1 = "gl_voucher_write_sql.isFuzhu";
					String sql2 = "gl_voucher_write_sql.assist";
					
					// An account without assist columns goes straight to the eleven-argument climb
					// with the line's amounts, quantities and unit.
					if (!dbService.isExist(sql1, new Object[]{kemuID})) {
						//该科目没有辅助核算
						this.minusGlAccount(year2, month2, kemuID, currencyId, debtMountS, creditMountS,
								debtMountF, creditMountF,debitQTYS,creditQTYS,uomId);
					} else {
						//该科目有辅助核算
						if(!(uomId.equals(""))){
							//有计量单位						
							StringBuffer buffer3= new StringBuffer(" select ");
							StringBuffer buffer4 = new StringBuffer();
							StringBuffer buffer5 = new StringBuffer();
							StringBuffer buffer6 = new StringBuffer();
							StringBuffer where = new StringBuffer(" where ");
							StringBuffer wBuffer = new StringBuffer();
							StringBuffer wBuffer1 = new StringBuffer();
							
							String cIDFieldName = "";
							
							List iterator1 = null;
							List<String> field = new ArrayList<String>();
							
							List<Eso> esolist = new ArrayList<Eso>();
							
							// The assist column names for the account build the select list, the
							// non-null filter and the per-row match keys. The where text loses its
							// trailing "and" in the same way as above.
							List assist1_list = dbService.queryForList(sql2, new Object[]{kemuID});
							for(int i = 0; i < assist1_list.size(); i++){
								Map map3 = (Map) assist1_list.get(i);
								cIDFieldName = (String)map3.get("cIDFieldName");
								
								buffer4.append("t.").append(cIDFieldName).append(",");
								field.add(cIDFieldName);      //辅助核算列名
								
								where.append(" t.").append(cIDFieldName).append(" is not null and ");
							}
							String where_sql2 = where.toString().trim();   //辅助核算查询条件
							
							String sqlAssist = buffer4.toString();//辅助核算列
							iterator1 = dbService.executeQuery(new Eso(buffer3.append(sqlAssist).append(
									" t.iDebitAMT as debt, ").append(" t.iCreditAMT as credit,").append(
									" t.iDebitAMT_F as debtf, ").append(" t.iCreditAMT_F as creditf,t.iDebitQTY as debtqty,t.iCreditQTY as creditqty from (select * from ").append(" GL_VoucherLine where cGUID in (").append("?").append(
									")) t ").append(where_sql2.substring(0, where_sql2.length()-3)).toString(), new Object[]{voucherLineID}));//执行sql，返回结果集
							
							//执行辅助核算
							int length = field.size();//有多少辅助核算字段
							
							Iterator iterators = iterator1.iterator();//取每条数据
							while(iterators.hasNext()){//做辅助核算
								
								//每一条分录 更新到账簿中
								Map mapss = (Map)iterators.next();	
								// The bind order must match the placeholders: year, month,
								// account, currency, unit, then the assist values in the order of
								// field.
								List<Object> whereValues = new ArrayList<Object>();
								whereValues.add(year2);
								whereValues.add(month2);
								whereValues.add(kemuID);
								whereValues.add(currencyId);
								whereValues.add(uomId);
								
								for(int i = 0; i < length; i++){
									
									wBuffer1.append(" and ").append(field.get(i)).append("=?");
									whereValues.add((String)mapss.get(field.get(i)));
									
									buffer5.append((String)mapss.get(field.get(i))).append("','");
								}
								
								buffer6.append("select ").append(" cGUID ").append(" from GL_AssistBook where iYear=?")//验证是否存在这种核算的账簿，有的话则更新
								.append(" and ").append(" iMonth=?").append(
								" and ").append("cAcctGUID=? and cCurGUID=? and").append(" cUomGUID=? ").append(wBuffer1.toString());
								
								// An update is queued only for an existing GL_AssistBook row.
								// Quantities and amounts are both subtracted from the period and
								// year columns.
								if(dbService.isHasResult(buffer6.toString(), whereValues.toArray())){
									esolist.add(new Eso(wBuffer.append("update GL_AssistBook set iDebitAMT=iDebitAMT-(").append(((BigDecimal)mapss.get("debt")).toString())
											.append("),iCreditAMT=iCreditAMT-(").append(((BigDecimal)mapss.get("credit")).toString())
											.append("),iYearDebitAMT=iYearDebitAMT-(").append(((BigDecimal)mapss.get("debt")).toString())
											.append("),iYearCreditAMT=iYearCreditAMT-(").append(((BigDecimal)mapss.get("credit")).toString())
											.append("),iDebitAMT_F=iDebitAMT_F-(").append(((BigDecimal)mapss.get("debtf")).toString())
											.append("),iCreditAMT_F=iCreditAMT_F-(").append(((BigDecimal)mapss.get("creditf")).toString())
											.append("),iYearDebitAMT_F=iYearDebitAMT_F-(").append(((BigDecimal)mapss.get("debtf")).toString())
											.append("),iYearCreditAMT_F=iYearCreditAMT_F-(").append(((BigDecimal)mapss.get("creditf")).toString())
											.append("),iDebitQTY=iDebitQTY-(").append(((BigDecimal)mapss.get("debtqty")).toString())
											.append("),iCreditQTY=iCreditQTY-(").append(((BigDecimal)mapss.get("creditqty")).toString())
											.append("),iYearDebitQTY=iYearDebitQTY-(").append(((BigDecimal)mapss.get("debtqty")).toString())
											.append("),iYearCreditQTY=iYearCreditQTY-(").append((BigDecimal)mapss.get("creditqty"))
											.append("),ctimestamp='").append(ctimeStamp).append("' where iYear=?")
											.append(" and iMonth=? and cAcctGUID=?")
											.append(" and cCurGUID=? and").append(" cUomGUID=? ").append(wBuffer1.toString()).toString(), whereValues.toArray()));
								}
								
								// These are reset from the line map, so the climb below uses the
								// line's full amounts, not one assist row's.
								debtMountS = (kemuAndCurrencyMap.get("iDebitAMT") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitAMT").toString())):zero;//本币借方金额
								creditMountS = (kemuAndCurrencyMap.get("iCreditAMT") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditAMT").toString())):zero;//本币贷方金额		
								debtMountF = (kemuAndCurrencyMap.get("iDebitAMT_F") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitAMT_F").toString())):zero;//原币借方金额		
								creditMountF = (kemuAndCurrencyMap.get("iCreditAMT_F") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditAMT_F").toString())):zero;//原币贷方金额		
								debitQTYS = (kemuAndCurrencyMap.get("iDebitQTY") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitQTY").toString())):zero;
								creditQTYS = (kemuAndCurrencyMap.get("iCreditQTY") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditQTY").toString())):zero;	
								
								wBuffer.delete(0, wBuffer.length());
								wBuffer1.delete(0, wBuffer1.length());
								buffer5.delete(0, buffer5.length());
								buffer6.delete(0, buffer6.length());
							}
							
							// All queued assist updates for this line run together once its assist
							// rows are done.
							dbService.executeAllEso(esolist);
							esolist = null;//释放空间
							
						}else{//无计量单位
							
							StringBuffer buffer3= new StringBuffer(" select ");
							StringBuffer buffer4 = new StringBuffer();
							StringBuffer buffer5 = new StringBuffer();
							StringBuffer buffer6 = new StringBuffer();
							StringBuffer where = new StringBuffer(" where ");
							StringBuffer wBuffer = new StringBuffer();
							StringBuffer wBuffer1 = new StringBuffer();
							
							String cIDFieldName = "";
							
							List iterator1 = null;
							List<String> field = new ArrayList<String>();
							
							List<Eso> esolist = new ArrayList<Eso>();
							
							List assist1_list = dbService.queryForList(sql2, new Object[]{kemuID});
							for(int i = 0; i < assist1_list.size(); i++){
								Map map3 = (Map) assist1_list.get(i);
								cIDFieldName = (String)map3.get("cIDFieldName");
								
								buffer4.append("t.").append(cIDFieldName).append(",");
								field.add(cIDFieldName);      //辅助核算列名
								
								where.append(" t.").append(cIDFieldName).append(" is not null and ");
							}
							String where_sql2 = where.toString().trim();   //辅助核算查询条件
							
							String sqlAssist = buffer4.toString();//辅助核算列
							// The same query as the unit branch but without quantity columns. The
							// unit is absent from the keys because uomId is empty here.
							iterator1 = dbService.executeQuery(new Eso(buffer3.append(sqlAssist).append(
									"t.iDebitAMT as debt, ").append(" t.iCreditAMT as credit,").append(
									" t.iDebitAMT_F as debtf, ").append(" t.iCreditAMT_F as creditf from (select * from ").append(" GL_VoucherLine where cGUID in (").append("?").append(
									")) t ").append(where_sql2.substring(0, where_sql2.length()-3)).toString(), new Object[]{voucherLineID}));//执行sql，返回结果集
							
							//执行辅助核算
							int length = field.size();//有多少辅助核算字段
							
							Iterator iterators = iterator1.iterator();//取每条数据
							while(iterators.hasNext()){//做辅助核算
								
								//每一条分录 更新到账簿中
								Map mapss = (Map)iterators.next();	
								List<Object> whereValues = new ArrayList<Object>();
								whereValues.add(year2);
								whereValues.add(month2);
								whereValues.add(kemuID);
								whereValues.add(currencyId);
								
								for(int i = 0; i < length; i++){
									
									wBuffer1.append(" and ").append(field.get(i)).append("=?");
									whereValues.add((String)mapss.get(field.get(i)));
									
									buffer5.append((String)mapss.get(field.get(i))).append("','");
								}
								
								// The unit is not part of this filter, so assist rows are matched
								// on period, account, currency and assist values only.
								buffer6.append("select").append(" cGUID ").append(" from GL_AssistBook where iYear=?")//验证是否存在这种核算的账簿，有的话则更新
								.append(" and ").append(" iMonth=?").append(
								" and ").append("cAcctGUID=? and cCurGUID=?").append(wBuffer1.toString());
								
								if(dbService.isHasResult(buffer6.toString(), whereValues.toArray())){
									esolist.add(new Eso(wBuffer.append("update GL_AssistBook set iDebitAMT=iDebitAMT-(").append(((BigDecimal)mapss.get("debt")).toString())
											.append("),iCreditAMT=iCreditAMT-(").append(((BigDecimal)mapss.get("credit")).toString())
											.append("),iYearDebitAMT=iYearDebitAMT-(").append(((BigDecimal)mapss.get("debt")).toString())
											.append("),iYearCreditAMT=iYearCreditAMT-(").append(((BigDecimal)mapss.get("credit")).toString())
											.append("),iDebitAMT_F=iDebitAMT_F-(").append(((BigDecimal)mapss.get("debtf")).toString())
											.append("),iCreditAMT_F=iCreditAMT_F-(").append(((BigDecimal)mapss.get("creditf")).toString())
											.append("),iYearDebitAMT_F=iYearDebitAMT_F-(").append(((BigDecimal)mapss.get("debtf")).toString())
											.append("),iYearCreditAMT_F=iYearCreditAMT_F-(").append(((BigDecimal)mapss.get("creditf")).toString())
											.append("),ctimestamp='").append(ctimeStamp).append("' where iYear=?")
											.append(" and iMonth=? and cAcctGUID=?")
											.append(" and cCurGUID=?").append(wBuffer1.toString()).toString(), whereValues.toArray()));
								}
								
								debtMountS = (kemuAndCurrencyMap.get("iDebitAMT") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitAMT").toString())):zero;//本币借方金额
								creditMountS = (kemuAndCurrencyMap.get("iCreditAMT") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditAMT").toString())):zero;//本币贷方金额		
								debtMountF = (kemuAndCurrencyMap.get("iDebitAMT_F") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iDebitAMT_F").toString())):zero;//原币借方金额		
								creditMountF = (kemuAndCurrencyMap.get("iCreditAMT_F") != null)?(MathUtil.getBigDecimal(kemuAndCurrencyMap.get("iCreditAMT_F").toString())):zero;//原币贷方金额		
								
								wBuffer.delete(0, wBuffer.length());
								wBuffer1.delete(0, wBuffer1.length());
								buffer5.delete(0, buffer5.length());
								buffer6.delete(0, buffer6.length());
							}
							
							// Assist updates for a line without a unit run in one batch before the
							// ledger climb.
							dbService.executeAllEso(esolist);
							esolist = null;//释放空间
						}
						
						//更新总账及上级科目
						this.minusGlAccount(year2, month2, kemuID, currencyId, debtMountS, creditMountS,
								debtMountF, creditMountF,debitQTYS,creditQTYS,uomId);
					}
					
				}else{
					// Both check amounts must compare equal to zero before the line can be
					// reversed.
					throw new CodeException("ex003", new String[]{cvoutypecode, code});
				}		
				
			}else{
				throw new CodeException("ex002", new String[]{cvoutypecode, code});//审核日期和审核人不能为空
			}
		}
		
		//更新分录的时间戳
		StringBuffer wBuffer1 = new StringBuffer();
		// Runs only after every line has passed. The collected IDs follow list order to match the
		// placeholders built in the loop.
		StringBuffer buffer11 = new StringBuffer();
		List<Object> voucherLineValues = new ArrayList<Object>();
		for(int i = 0; i < list.size(); i++){
			voucherLineValues.add(((Map)list.get(i)).get("voucherLineId"));
		}

		wBuffer1.delete(0, wBuffer1.length());		
		wBuffer1.append("(").append(voucherLineids.toString()).append(")");
		buffer11.append("update gl_voucherline set ctimestamp='").append(ctimeStamp).append("' where cguid in ").append(wBuffer1.toString());
		dbService.execute(new Eso(buffer11.toString(),voucherLineValues.toArray()));
		
		wBuffer1 = null;
		buffer11 = null;			
		
		//清空凭证的审核日期和审核人
		dPostDate = null;
		cPosterGUID = null;
		// Clearing the post date and poster makes the voucher fail the post test of these methods
		// from now on.
		Crud voucher_update = new Crud("GL_Voucher");
		voucher_update.define("dPostDate,cPosterGUID,cTimeStamp", new Object[]{dPostDate,cPosterGUID,ctimeStamp});
		voucher_update.defineCondition("cGUID", new Object[]{voucherbaseid});
		
		dbService.execute(voucher_update.getUpdateEso());
	}
	
	/**
	 * 作用：按年月取消凭证记账，从总账及辅助账中减去各分录的发生额，并回冲支票的核销金额
	 * 输入：年,月,凭证ID
	 * 输出：无
	 */
	public void minusGlAccountAndAssitBook(String year, String month, String voucherbaseid) {

		// Unlike the other two entry points, this one takes its period from the caller, tests the
		// closed period once before reading lines, and issues each assist-book and cheque update
		// at once instead of queuing them.
		DbSvr dbService = DbSvr.getDbService(null);
		
		int iLevel = 0;                 //科目级次
		String parentID = null;         //父节点
		String kemuID = null;           //科目编号
		String currencyId = null;      //币种
		BigDecimal debtMountS = null;   //本币借方金额
		BigDecimal creditMountS = null; //本币贷方金额
		BigDecimal debtMountF = null;   //原币借方金额
		BigDecimal creditMountF = null; //原币贷方金额
		String voucherLineID = "0";
		String cPosterGUID = "";
		String dPostDate = "";
		String settleNo = "";     //支票号
		String uomId = "";        //计量单位
		BigDecimal debitQTYS = null;
		BigDecimal creditQTYS = null;
		
		String subsysCode = "GL";
		String commentSql = null;

		BigDecimal  zero = new BigDecimal(0);	
		// The signed amount to take back from a cheque's write-off. It is set from the line's
		// debit or credit according to the account's balance direction.
		BigDecimal chequeAmount = null;   //支票回冲金额
		
		// Holds the cheque UPDATE text. It is emptied at the end of each line that passes its
		// checks.
		StringBuffer buffer = new StringBuffer();
		
		//1.判断是否初始化
		if(!GlVoucherWriteUtils.isInit()){
			throw new CodeException("ex005", new String[]{}); //"系统尚未初始化";
		}
		
		//2.判断年份和月份是否已经结账
		String sqlString = "gl_voucher_write_sql.gl_close";
		// The period comes from the caller, so one test here covers every line.
		if(dbService.isExist(sqlString, new Object[]{year, month, subsysCode})){
			throw new CodeException("ex001", new String[]{});//此月已经结账
		}
		
		//3.判断币种精度
		String currencyScale = Prefer.get("GL_Param_CurrDecLen").trim();//币种精度

		if(!GlVoucherWriteUtils.IsNull(currencyScale).equals("")){
			scale = Integer.parseInt(currencyScale);//币种精度
		}
		
		// If GlVoucherWriteUtils.isVoucher returns false for the ID, no line is read and the
		// method returns without error.
		if(GlVoucherWriteUtils.isVoucher(voucherbaseid)){
			//获取每个凭证分录的借方金额,贷方金额,科目编码,币种
			commentSql = "gl_voucher_write_sql.kemuAndCurreny"; 

			// Lines are filtered by year, month and voucher ID. Each row also carries the
			// account's balance direction, level and parent, the cheque number, and the iBank,
			// iContact, iAcctItem and istatus flags that choose the branches below.
			List list = dbService.queryForList(commentSql, new Object[]{year, month, voucherbaseid});
			Iterator iterator = list.iterator();
			while(iterator.hasNext()){
				
				Map kemuAndCurrencyMap = (Map)iterator.next();
				
				kemuID = (String)kemuAndCurrencyMap.get("kemuId");//科目编号
				currencyId = (String)kemuAndCurrencyMap.get("currencyId");//币种
				voucherLineID = (String) kemuAndCurrencyMap.get("voucherLineId");//分录ID
				// iBalanceDir must be present on every row. Its sign decides how the cheque amount
				// is signed below.
				BigDecimal balanceDir = new BigDecimal(((Number)kemuAndCurrencyMap.get("iBalanceDir")).toString());//余额方向
				settleNo = GlVoucherWriteUtils.IsNull((String)kemuAndCurrencyMap.get("cSettleNo"));
				String icaimport = (((Number)kemuAndCurrencyMap.get("iCAImport")) != null)?(((Number)kemuAndCurrencyMap.get("iCAImport")).toString()):"0";
				String code = (String)kemuAndCurrencyMap.get("cCode");//单据号码
				dPostDate = "" + kemuAndCurrencyMap.get("dPostDate");
				cPosterGUID = "" + kemuAndCurrencyMap.get("cPosterGUID");//审核人
				BigDecimal cuP_Amount = (BigDecimal)kemuAndCurrencyMap.get("iCheckAMT");
				BigDecimal cuS_Amount = (BigDecimal)kemuAndCurrencyMap.get("iCheckAMT_F");
				// These flags are read as text through concatenation, so a null becomes "null" and
				// matches none of the "0" or "1" tests. A line whose istatus is not "1" passes the
				// checks but changes no book.
				String iBank = "" + kemuAndCurrencyMap.get("iBank");                 //现结
				String iContact = "" + kemuAndCurrencyMap.get("iContact");           //往来核算
				String iAcctItem = "" + kemuAndCurrencyMap.get("iAcctItem");
				String status = "" + kemuAndCurrencyMap.get("istatus");
				uomId = GlVoucherWriteUtils.IsNull((String)kemuAndCurrencyMap.get("cUOMGUID"));//计量单位
				String revise = GlVoucherWriteUtils.IsNull(((Number)kemuAndCurrencyMap.get("iReverse")).toString()); //冲销
				String cOrignalVouGUID = GlVoucherWriteUtils.IsNull((String)kemuAndCurrencyMap.get("cOrignalVouGUID")); //被冲销第一张凭证
				iLevel = ((Number)kemuAndCurrencyMap.get("iLevel")).intValue();//科目级次
				parentID = (String)kemuAndCurrencyMap.get("cParentID");//父节点
				// Amounts are taken as stored, without substituting zero. In the branch without
				// assist columns they go straight to the eight-argument climb.
				debtMountS = (BigDecimal)kemuAndCurrencyMap.get("iDebitAMT");
				creditMountS = (BigDecimal)kemuAndCurrencyMap.get("iCreditAMT");
				debtMountF = (BigDecimal)kemuAndCurrencyMap.get("iDebitAMT_F");
				creditMountF = (BigDecimal)kemuAndCurrencyMap.get("iCreditAMT_F");
				
				//审核日期和审核人都不能为空
				if( !(dPostDate.equals("") || cPosterGUID.equals("")) && !(dPostDate==null || cPosterGUID==null) && !(dPostDate.equals("null") || cPosterGUID.equals("null")) ){
					//本币和原币 iCheckAMT 都为0时才能处理
					if(cuP_Amount.compareTo(zero) == 0 && cuS_Amount.compareTo(zero) == 0){
						//来自现金流量的凭证不能处理
						if(icaimport.equals("1")){
							throw new CodeException("ex004", new String[]{code});
						}
						
						//冲销凭证必须有被冲销的原凭证
						if(revise.equals("1") && cOrignalVouGUID.equals("")){
							throw new CodeException("ex015", new String[]{code});
						}
						
						//启用支票控制时回冲支票的核销金额
						String chequeControl = Prefer.get("GL_ChaqueControl");
						// Cheque write-offs are reversed only when GL_ChaqueControl is exactly "y"
						// or is "true" in any case, the line is a bank line (iBank "1"), and the
						// line carries a settle number.
						if((chequeControl.equals("y") || chequeControl.equalsIgnoreCase("true")) && iBank.equals("1") && !settleNo.equals("")){
							// With a positive direction a debit counts as it is and a credit is
							// negated; a negative direction does the reverse. For example,
							// direction 1 with debit 500 gives 500, direction -1 with debit 500
							// gives -500, and direction 1 with debit 0 and credit 200 gives -200.
							if(balanceDir.compareTo(zero) > 0){
								if(debtMountS != null && debtMountS.compareTo(zero) != 0 && debtMountS.toString().charAt(0) != '\0'){
									chequeAmount = debtMountS;
								}else{
									chequeAmount = creditMountS.negate();
								}
							}
							if(balanceDir.compareTo(zero) < 0){
								if(debtMountS != null && debtMountS.compareTo(zero) != 0 && debtMountS.toString().charAt(0) != '\0'){
									chequeAmount = debtMountS.negate();
								}else{
									chequeAmount = creditMountS;
								}
							}
							// When GlVoucherWriteUtils.getAmount returns nothing for the settle
							// number, no cheque row is changed.
							Map amount = GlVoucherWriteUtils.getAmount(settleNo);
							if(amount != null && !amount.isEmpty()){
								BigDecimal writeOffAmount = (amount.get("iwriteoffamount") != null)?(BigDecimal)amount.get("iwriteoffamount"):zero;
								// If the recorded write-off is no larger than the line's amount in
								// absolute value, the whole write-off is taken back and the cheque
								// goes to status 0 with no write-off date. Otherwise only the
								// signed amount is subtracted. With a line amount of 500, a
								// write-off of 300 subtracts 300 and resets the cheque, while a
								// write-off of 800 subtracts 500 and leaves 300.
								if(writeOffAmount.subtract(chequeAmount.abs()).compareTo(zero) <= 0){
									//全部回冲，支票恢复为未核销
									chequeAmount = writeOffAmount;
									buffer.append("update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(").append(chequeAmount.toString())
									.append("),iChequeStatus=0,dWriteOffDate=null,ctimestamp='").append(ctimeStamp)
									.append("' where cChequeNo=?");
								}else{
									buffer.append("update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(").append(chequeAmount.toString())
									.append("),ctimestamp='").append(ctimeStamp)
									.append("' where cChequeNo=?");
								}
								// The cheque update runs at once, before this line's ledger
								// updates, and is keyed by cChequeNo bound to the settle number.
								dbService.execute(new Eso(buffer.toString(), new Object[]{settleNo}));
							}
						}
						
						//没有往来、项目核算和计量单位
						if(iContact.equals("0") && iAcctItem.equals("0") && status.equals("1") && uomId.equals("")){
							// The three ledger branches are tested one after another, not as
							// else-if. With istatus "1", a line without a unit takes this branch
							// when iContact and iAcctItem are both "0", or the next one when
							// either is "1". A line with a unit takes the third.
							this.minusGlAccount(year, month, kemuID, currencyId, debtMountS, creditMountS,
									debtMountF, creditMountF);
						}
						
						//有往来或项目核算，没有计量单位
						if((iContact.equals("1") || iAcctItem.equals("1")) && status.equals("1") && uomId.equals("")){
							// This branch handles a line with contact or item assist columns and
							// no unit. Each matching GL_AssistBook row is reduced at once, and
							// then the eight-argument climb reduces the ledger.
							StringBuffer buffer3= new StringBuffer(" select ");
							StringBuffer buffer4 = new StringBuffer();
							StringBuffer buffer5 = new StringBuffer();
							StringBuffer buffer6 = new StringBuffer();
							StringBuffer where = new StringBuffer(" where ");
							StringBuffer wBuffer = new StringBuffer();
							StringBuffer wBuffer1 = new StringBuffer();
							
							String cIDFieldName = "";
							
							List<String> field = new ArrayList<String>();
							
							List assist1_list = dbService.queryForList("gl_voucher_write_sql.assist", new Object[]{kemuID});
							for(int i = 0; i < assist1_list.size(); i++){
								Map map = (Map) assist1_list.get(i);
								cIDFieldName = (String)map.get("cIDFieldName");
								
								buffer4.append("t.").append(cIDFieldName).append(",");
								where.append(" t.").append(cIDFieldName).append(" is not null and ");
								field.add(cIDFieldName);      //辅助核算列名
							}
							String where_sql2 = where.toString().trim();   //辅助核算查询条件
							
							String sqlAssist = buffer4.toString();//辅助核算列
							List iterator1 = dbService.executeQuery(new Eso(buffer3.append(sqlAssist).append(
									"t.iDebitAMT as debt, ").append(" t.iCreditAMT as credit,").append(
									" t.iDebitAMT_F as debtf, ").append(" t.iCreditAMT_F as creditf from (select * from ").append(" GL_VoucherLine where cGUID in (").append("?").append(
									")) t ").append(where_sql2.substring(0, where_sql2.length()-3)).toString(), new Object[]{voucherLineID}));//执行sql，返回结果集
							
							int length = field.size();//有多少辅助核算字段
							
							Iterator iterators = iterator1.iterator();
							while(iterators.hasNext()){
								Map mapss = (Map)iterators.next();
								
								// The bind order is year, month, account, currency, then the
								// assist values in the order of field, matching the placeholders
								// of both the query and the UPDATE.
								List<Object> whereValues = new ArrayList<Object>();
								whereValues.add(year);
								whereValues.add(month);
								whereValues.add(kemuID);
								whereValues.add(currencyId);
								for(int i = 0; i < length; i++){
									wBuffer1.append(" and ").append(field.get(i)).append("=?");
									whereValues.add((String)mapss.get(field.get(i)));
									
									buffer5.append((String)mapss.get(field.get(i))).append("','");
								}
								
								buffer6.append("select cGUID  from GL_AssistBook where iYear=?")
								.append(" and  iMonth=? and cAcctGUID=?")
								.append(" and cCurGUID=?").append(wBuffer1.toString());
								
								// Each existing assist row is updated immediately. This statement
								// writes no ctimestamp, and it changes no quantity columns.
								if(dbService.isHasResult(buffer6.toString(), whereValues.toArray())){
									wBuffer.append("update GL_AssistBook set iDebitAMT=iDebitAMT-(").append(((BigDecimal)mapss.get("debt")).toString())
									.append("),iCreditAMT=iCreditAMT-(").append(((BigDecimal)mapss.get("credit")).toString())
									.append("),iYearDebitAMT=iYearDebitAMT-(").append(((BigDecimal)mapss.get("debt")).toString())
									.append("),iYearCreditAMT=iYearCreditAMT-(").append(((BigDecimal)mapss.get("credit")).toString())
									.append("),iDebitAMT_F=iDebitAMT_F-(").append(((BigDecimal)mapss.get("debtf")).toString())
									.append("),iCreditAMT_F=iCreditAMT_F-(").append(((BigDecimal)mapss.get("creditf")).toString())
									.append("),iYearDebitAMT_F=iYearDebitAMT_F-(").append(((BigDecimal)mapss.get("debtf")).toString())
									.append("),iYearCreditAMT_F=iYearCreditAMT_F-(").append(((BigDecimal)mapss.get("creditf")).toString())
									.append(") where iYear=? and iMonth=?")
									.append(" and cAcctGUID=? and cCurGUID=?")
									.append(wBuffer1.toString());
									dbService.execute(new Eso(wBuffer.toString(), whereValues.toArray()));
								}
								
								// After the loop these hold the amounts of the last assist row
								// returned, and those are what the following climb subtracts. When
								// no row is returned, they keep the line's own amounts read above.
								debtMountS = (BigDecimal)mapss.get("debt");
								creditMountS = (BigDecimal)mapss.get("credit");
								debtMountF = (BigDecimal)mapss.get("debtf");
								creditMountF = (BigDecimal)mapss.get("creditf");
								
								wBuffer1.delete(0, wBuffer1.length());
								buffer5.delete(0, buffer5.length());
								buffer6.delete(0, buffer6.length());
								wBuffer.delete(0, wBuffer.length());
							}
							
							this.minusGlAccount(year, month, kemuID, currencyId, debtMountS, creditMountS,
									debtMountF, creditMountF);
						}
						
						//有计量单位
						if(status.equals("1") && !uomId.equals("")){
							// This branch handles a line with a unit. Assist rows are matched on
							// cUomGUID as well and quantities are subtracted. The ledger climb is
							// then done here rather than through the eleven-argument overload, and
							// each level's update runs at once.
							StringBuffer buffer3= new StringBuffer(" select ");
							StringBuffer buffer4 = new StringBuffer();
							StringBuffer buffer5 = new StringBuffer();
							StringBuffer buffer6 = new StringBuffer();
							StringBuffer where = new StringBuffer(" where ");
							StringBuffer wBuffer = new StringBuffer();
							StringBuffer wBuffer1 = new StringBuffer();
							StringBuffer accountBuffer = new StringBuffer();
							
							String cIDFieldName = "";
							
							List<String> field = new ArrayList<String>();
							
							List assist1_list = dbService.queryForList("gl_voucher_write_sql.assist", new Object[]{kemuID});
							for(int i = 0; i < assist1_list.size(); i++){
								Map map = (Map) assist1_list.get(i);
								cIDFieldName = (String)map.get("cIDFieldName");
								
								buffer4.append("t.").append(cIDFieldName).append(",");
								field.add(cIDFieldName);      //辅助核算列名
								where.append(" t.").append(cIDFieldName).append(" is not null and ");
							}
							String where_sql2 = where.toString().trim();   //辅助核算查询条件
							
							String sqlAssist = buffer4.toString();//辅助核算列
							List iterator1 = dbService.executeQuery(new Eso(buffer3.append(sqlAssist).append(
									" t.iDebitAMT as debt, ").append(" t.iCreditAMT as credit,").append(
									" t.iDebitAMT_F as debtf, ").append(" t.iCreditAMT_F as creditf,t.iDebitQTY as debtqty,t.iCreditQTY as creditqty from (select * from ").append(" GL_VoucherLine where cGUID in (").append("?").append(
									")) t ").append(where_sql2.substring(0, where_sql2.length()-3)).toString(), new Object[]{voucherLineID}));//执行sql，返回结果集
							
							int length = field.size();//有多少辅助核算字段
							
							Iterator iterators = iterator1.iterator();
							while(iterators.hasNext()){
								Map mapss = (Map)iterators.next();
								
								List<Object> whereValues = new ArrayList<Object>();
								whereValues.add(year);
								whereValues.add(month);
								whereValues.add(kemuID);
								whereValues.add(currencyId);
								whereValues.add(uomId);
								for(int i = 0; i < length; i++){
									wBuffer1.append(" and ").append(field.get(i)).append("=?");
									whereValues.add((String)mapss.get(field.get(i)));
									
									buffer5.append((String)mapss.get(field.get(i))).append("','");
								}
								
								// The unit key sits between the currency and the assist values, in
								// the same position as uomId in whereValues.
								buffer6.append("select  cGUID  from GL_AssistBook where iYear=?")
								.append(" and  iMonth=? and cAcctGUID=?")
								.append(" and cCurGUID=? and cUomGUID=?")
								.append(" ").append(wBuffer1.toString());
								
								if(dbService.isHasResult(buffer6.toString(), whereValues.toArray())){
									wBuffer.append("update GL_AssistBook set iDebitAMT=iDebitAMT-(").append(((BigDecimal)mapss.get("debt")).toString())
									.append("),iCreditAMT=iCreditAMT-(").append(((BigDecimal)mapss.get("credit")).toString())
									.append("),iYearDebitAMT=iYearDebitAMT-(").append(((BigDecimal)mapss.get("debt")).toString())
									.append("),iYearCreditAMT=iYearCreditAMT-(").append(((BigDecimal)mapss.get("credit")).toString())
									.append("),iDebitAMT_F=iDebitAMT_F-(").append(((BigDecimal)mapss.get("debtf")).toString())
									.append("),iCreditAMT_F=iCreditAMT_F-(").append(((BigDecimal)mapss.get("creditf")).toString())
									.append("),iYearDebitAMT_F=iYearDebitAMT_F-(").append(((BigDecimal)mapss.get("debtf")).toString())
									.append("),iYearCreditAMT_F=iYearCreditAMT_F-(").append(((BigDecimal)mapss.get("creditf")).toString())
									.append("),iDebitQTY=iDebitQTY-(").append(((BigDecimal)mapss.get("debtqty")).toString())
									.append("),iCreditQTY=iCreditQTY-(").append(((BigDecimal)mapss.get("creditqty")).toString())
									.append("),iYearDebitQTY=iYearDebitQTY-(").append(((BigDecimal)mapss.get("debtqty")).toString())
									.append("),iYearCreditQTY=iYearCreditQTY-(").append((BigDecimal)mapss.get("creditqty"))
									.append(") where iYear=? and iMonth=?")
									.append(" and cAcctGUID=? and cCurGUID=?")
									.append(" and cUomGUID=? ").append(wBuffer1.toString());
									dbService.execute(new Eso(wBuffer.toString(), whereValues.toArray()));
								}
								
								// These now carry the last assist row's amounts and quantities
								// into the climb below.
								debtMountS = (BigDecimal)mapss.get("debt");
								creditMountS = (BigDecimal)mapss.get("credit");
								debtMountF = (BigDecimal)mapss.get("debtf");
								creditMountF = (BigDecimal)mapss.get("creditf");
								debitQTYS = (BigDecimal)mapss.get("debtqty");
								creditQTYS = (BigDecimal)mapss.get("creditqty");
								
								wBuffer1.delete(0, wBuffer1.length());
								buffer5.delete(0, buffer5.length());
								buffer6.delete(0, buffer6.length());
								wBuffer.delete(0, wBuffer.length());
							}
							
							//利用父节点逐级上溯更新总账
							for( int i = iLevel; i > 0; i--){
								// The enclosing loop runs iLevel times, once for the line's
								// account and once per ancestor; for example, level 3 updates the
								// account, its parent and its grandparent. Each level's
								// GL_AccountBook row is matched on period, account, currency and
								// unit, and it is updated only if it exists.
								if(dbService.isExist("gl_voucher_write_sql.gl_accountbook_unit", new Object[]{year, month, kemuID, currencyId, uomId})){
									accountBuffer.append("update GL_AccountBook set iDebitAMT=iDebitAMT-(").append(debtMountS.toString())
									.append("), iCreditAMT=iCreditAMT-(").append(creditMountS.toString())
									.append("),iYearDebitAMT=iYearDebitAMT-(").append(debtMountS.toString())
									.append("),iYearCreditAMT=iYearCreditAMT-(").append(creditMountS.toString())
									.append("),iDebitAMT_F=iDebitAMT_F-(").append(debtMountF.toString())
									.append("),iCreditAMT_F=iCreditAMT_F-(").append(creditMountF.toString())
									.append("),iYearDebitAMT_F=iYearDebitAMT_F-(").append(debtMountF.toString())
									.append("),iYearCreditAMT_F=iYearCreditAMT_F-(").append(creditMountF.toString())
									.append("), iDebitQTY=iDebitQTY-(").append(debitQTYS.toString())
									.append("), iCreditQTY=iCreditQTY-(").append(creditQTYS.toString())
									.append("),iYearDebitQTY=iYearDebitQTY-(").append(debitQTYS.toString())
									.append("),iYearCreditQTY=iYearCreditQTY-(").append(creditQTYS.toString())
									.append(") where iYear=? and iMonth=?")
									.append(" and cAcctGUID=? and cCurGUID=?")
									.append(" and  cUomGUID=?");
									dbService.execute(new Eso(accountBuffer.toString(), new Object[]{year, month, kemuID, currencyId, uomId}));
								}
								
								// iLevel stays the starting account's level and is not
								// decremented. For a level-1 account the loop runs once and never
								// moves up; for a deeper account every pass moves to the parent.
								if( iLevel != 1 ){
									//父节点有币种
									if(!GlVoucherWriteUtils.getCurrencyId(parentID).equals("")){
										//本级别的币种与父节点的币种不同时按汇率折算原币
										if(!currencyId.equals(GlVoucherWriteUtils.getCurrencyId(parentID))){
											// The rate comes from gl_voucher_write_sql.crate for
											// the parent's currency. With operator "*" the local
											// amount is divided by the rate, and with "/" it is
											// multiplied; both round half up to scale places. For
											// example, local 100 at rate 6.5 gives 15.38461538
											// with "*" and 650.00000000 with "/" when scale is 8.
											Map currencyMap = dbService.queryFirstRow("gl_voucher_write_sql.crate", new Object[]{GlVoucherWriteUtils.getCurrencyId(parentID)});
											if(currencyMap != null && !currencyMap.isEmpty()){
												String operator = (String) currencyMap.get("cOperator");//操作符
												BigDecimal currencyRate = (BigDecimal) currencyMap.get("iCurRate");//汇率
												if(operator.equals("*")){
													// A zero rate skips the division here and keeps the
													// earlier foreign amount. A zero local amount is
													// also left alone.
													if( debtMountS.compareTo(zero) != 0 && currencyRate.compareTo(zero) != 0){
														debtMountF = debtMountS.divide(currencyRate, scale, BigDecimal.ROUND_HALF_UP);
													}
													if(creditMountS.compareTo(zero) != 0 && currencyRate.compareTo(zero) != 0){
														creditMountF = creditMountS.divide(currencyRate, scale, BigDecimal.ROUND_HALF_UP);
													}
												}else if(operator.equals("/")){
													if( debtMountS.compareTo(zero) != 0 ){
														debtMountF = debtMountS.multiply(currencyRate).setScale(scale, BigDecimal.ROUND_HALF_UP);
													}
													if(creditMountS.compareTo(zero) != 0 ){
														creditMountF = creditMountS.multiply(currencyRate).setScale(scale, BigDecimal.ROUND_HALF_UP);
													}
												}
											}
										}
									}else{
										// A parent without a currency takes the local amounts as
										// its foreign amounts. The key currency for the next level
										// then becomes GlVoucherWriteUtils.getCurrency().
										debtMountF = debtMountS;
										creditMountF = creditMountS;
									}
									if(GlVoucherWriteUtils.getCurrencyId(parentID).equals("")){
										currencyId = GlVoucherWriteUtils.getCurrency();
									}else{
										currencyId = GlVoucherWriteUtils.getCurrencyId(parentID);
									}
									//父节点计量单位不同时数量不再上溯
									if(!uomId.equals(GlVoucherWriteUtils.getUnitId(parentID))){
										// Quantities stop climbing once the parent's unit differs
										// from the current one; from then on zeros are subtracted.
										// The parent's unit, passed through
										// GlVoucherWriteUtils.IsNull, becomes the unit key for the
										// next level.
										debitQTYS = new BigDecimal(0);
										creditQTYS = new BigDecimal(0);
									}
									uomId = GlVoucherWriteUtils.IsNull(GlVoucherWriteUtils.getUnitId(parentID));
									kemuID = parentID;
									
									// The new account's own parent is fetched so the next pass can
									// move one more level up. If the account row is not found,
									// parentID keeps its old value.
									Map kemuMap = dbService.queryFirstRow("gl_voucher_write_sql.kemu", new Object[]{kemuID});
									if(kemuMap != null && !kemuMap.isEmpty()){
										parentID = (String) kemuMap.get("cParentID");
									}
								}
								accountBuffer.delete(0, accountBuffer.length());
							}
						}
						
						// Emptied so that the next line's cheque statement starts from empty text.
						buffer.delete(0, buffer.length());
					}else{
						// Raised when either check amount is nonzero. Only the voucher code goes
						// into the error.
						throw new CodeException("ex003", new String[]{code});
					}		
					
				}else{
					// Raised when the post date or poster is empty or the text "null". This
					// method's test is case-sensitive, unlike the ignore-case test of the other
					// two entry points.
					throw new CodeException("ex002", new String[]{code});//审核日期和审核人不能为空
				}
			}
		}
	}
	
	/**
	 * 作用：从本科目起逐级向上，在总账中减去本期发生额
	 * 输入：年,月,科目编号,币种,本币借方金额,本币贷方金额,原币借方金额,原币贷方金额
	 * 输出：无
	 */
	public void minusGlAccount(String year, String month, String kemuID, String currencyId,
			BigDecimal debtMoneyS, BigDecimal creditMoneyS, BigDecimal debtMoneyF, BigDecimal creditMoneyF) {

		DbSvr dbService = DbSvr.getDbService(null);
		
		String sql = "";                //sql语句
		int iLevel = 0;                 //科目级次
		String parentID = null;         //父节点
		StringBuffer buffer = new StringBuffer();
		BigDecimal  zero = new BigDecimal(0);
		
		Map kemuMap = null;
		
		List<Eso> list2 = new ArrayList<Eso>();
		
		//1.从科目编码表查询科目级次
		sql = "gl_voucher_write_sql.kemu";
		
		// The account's level and parent come from gl_voucher_write_sql.kemu. If the account is
		// not found, no ledger row is changed and no error is raised.
		kemuMap = dbService.queryFirstRow(sql, new Object[]{kemuID});
		
		if(kemuMap != null && !kemuMap.isEmpty()){
			iLevel = ((Number)kemuMap.get("iLevel")).intValue();//科目级次
			parentID = (String)kemuMap.get("cParentID");//父节点
			
			//2.利用父节点逐级上溯
			for( int i = iLevel; i > 0; i--){
				//判断年月会计科目是否存在
				sql = "gl_voucher_write_sql.gl_accountbook";
				
				// Each level's row is keyed by period, account and currency. An update is queued
				// only when that row exists, so a level with no GL_AccountBook row is passed over
				// while the climb goes on.
				if(dbService.isExist(sql, new Object[]{year, month, kemuID, currencyId})){
					// Figures are written into the SQL as literals in parentheses, so a negative
					// amount such as -50 gives iDebitAMT-(-50) and raises the column. The period
					// and year columns are reduced by the same figure.
					buffer.append("update GL_AccountBook set iDebitAMT=iDebitAMT-(").append(
					debtMoneyS.toString()).append("), iCreditAMT=iCreditAMT-(").append(
					creditMoneyS.toString()).append(
							"),iYearDebitAMT=iYearDebitAMT-(").append(
					debtMoneyS.toString()).append("),iYearCreditAMT=iYearCreditAMT-(").append(
					creditMoneyS.toString()).append(
							"),iDebitAMT_F=iDebitAMT_F-(").append(
					debtMoneyF.toString()).append(
							"),iCreditAMT_F=iCreditAMT_F-(").append(
					creditMoneyF.toString()).append("),iYearDebitAMT_F=iYearDebitAMT_F-(").append(
					debtMoneyF.toString()).append("),iYearCreditAMT_F=iYearCreditAMT_F-(").append(
					creditMoneyF.toString()).append("),ctimestamp='").append(ctimeStamp).append("' where iYear=? and iMonth=?").append(
					" and cAcctGUID=? and cCurGUID=?");
					list2.add(new Eso(buffer.toString(),new Object[]{year, month, kemuID, currencyId}));
				}
				
				// The test uses the starting level. A level-1 account is updated once and the
				// climb never reads a parent; deeper accounts move up on every pass.
				if( iLevel != 1 ){
					String parentCurrencyId = GlVoucherWriteUtils.getCurrencyId(parentID);//父节点币种
					
					//父节点有币种
					if(!parentCurrencyId.equals("")){
						//本级别的币种与父节点的币种不同时按汇率折算原币
						if(!currencyId.equals(parentCurrencyId)){
							sql = "gl_voucher_write_sql.crate";
							Map currencyMap = dbService.queryFirstRow(sql, new Object[]{parentCurrencyId});
							if(currencyMap != null && !currencyMap.isEmpty()){
								String operator = (String) currencyMap.get("cOperator");//操作符
								BigDecimal currencyRate = (BigDecimal) currencyMap.get("iCurRate");//汇率
								// The operator stored with the parent currency decides the
								// direction. For example, local 260 at rate 6.5 gives 40.00000000
								// with "*" and 1690.00000000 with "/" when scale is 8. A zero
								// local amount keeps the foreign amount from the level below.
								if(operator.equals("*")){
									if( debtMoneyS.compareTo(zero) != 0 ){
										debtMoneyF = debtMoneyS.divide(currencyRate, scale, BigDecimal.ROUND_HALF_UP);
									}
									if(creditMoneyS.compareTo(zero) != 0 ){
										creditMoneyF = creditMoneyS.divide(currencyRate, scale, BigDecimal.ROUND_HALF_UP);
									}
								}else if(operator.equals("/")){
									if( debtMoneyS.compareTo(zero) != 0 ){
										debtMoneyF = debtMoneyS.multiply(currencyRate).setScale(scale, BigDecimal.ROUND_HALF_UP);
									}
									if(creditMoneyS.compareTo(zero) != 0 ){
										creditMoneyF = creditMoneyS.multiply(currencyRate).setScale(scale, BigDecimal.ROUND_HALF_UP);
									}
								}
							}
						}
					}else{
						// Without a parent currency the local amounts also serve as the foreign
						// amounts for the levels above.
						debtMoneyF = debtMoneyS;
						creditMoneyF = creditMoneyS;
					}
					if(parentCurrencyId.equals("")){
						currencyId = GlVoucherWriteUtils.getCurrency();			
					}else{
						currencyId = parentCurrencyId;
					}
					
					// The parent becomes the current account. The amounts and currency prepared
					// above now apply to it on the next pass.
					kemuID = parentID;
					
					//遍历循环
					sql = "gl_voucher_write_sql.kemu";
					
					kemuMap = dbService.queryFirstRow(sql, new Object[]{kemuID});
					
					if(kemuMap != null && !kemuMap.isEmpty()){
						parentID = (String) kemuMap.get("cParentID");
					}
				}
				buffer.delete(0, buffer.length());
			}
			
			try {
				// All queued updates run in one executeAllEso call after the climb. Any exception
				// is printed and thrown again as CodeException ex017, so callers see ex017 instead
				// of the database error.
				dbService.executeAllEso(list2);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CodeException("ex017", new String[]{});
			}
		}
	}

	/**
	 * 作用：从本科目起逐级向上，在总账中减去本期发生额及数量
	 * 输入：年,月,科目编号,币种,本币借方金额,本币贷方金额,原币借方金额,原币贷方金额,借方数量,贷方数量,计量单位
	 * 输出：无
	 */
	public void minusGlAccount(String year, String month, String kemuID, String currencyId,
			BigDecimal debtMoneyS, BigDecimal creditMoneyS, BigDecimal debtMoneyF, BigDecimal creditMoneyF, BigDecimal qtyIDebit, BigDecimal qtyICredit,
			String uomId) {
		
		DbSvr dbService = DbSvr.getDbService(null);
		
		String sql = "";                //sql语句
		int iLevel = 0;                 //科目级次
		String parentID = null;         //父节点
		StringBuffer buffer = new StringBuffer();
		BigDecimal  zero = new BigDecimal(0);
		List<Eso> list2 = new ArrayList<Eso>();
		
		Map kemuMap = null;
		
		//1.从科目编码表查询科目级次
		sql = "gl_voucher_write_sql.kemu";
		
		// The same lookup as the eight-argument overload. A missing account makes the method do
		// nothing and raise nothing.
		kemuMap = dbService.queryFirstRow(sql, new Object[]{kemuID});//执行sql
		
		if(kemuMap != null && !kemuMap.isEmpty()){
			iLevel = ((Number)kemuMap.get("iLevel")).intValue();//科目级次
			parentID = (String)kemuMap.get("cParentID");//父节点
			
			//2.利用父节点逐级上溯
			for( int i = iLevel; i > 0; i--){
				// With a non-empty unit, the row is keyed on cUomGUID as well
				// (gl_accountbook_unit). With an empty unit, the row is matched on period, account
				// and currency only, and quantities are still subtracted there.
				if(!uomId.equals("")){
					//有计量单位
					sql = "gl_voucher_write_sql.gl_accountbook_unit";
					if(dbService.isExist(sql, new Object[]{year, month, kemuID, currencyId, uomId})){
						buffer.append("update GL_AccountBook set iDebitAMT=iDebitAMT-(").append(
						debtMoneyS.toString()).append("), iCreditAMT=iCreditAMT-(").append(
						creditMoneyS.toString()).append(
								"),iYearDebitAMT=iYearDebitAMT-(").append(
						debtMoneyS.toString()).append("),iYearCreditAMT=iYearCreditAMT-(").append(
						creditMoneyS.toString()).append(
								"),iDebitAMT_F=iDebitAMT_F-(").append(
						debtMoneyF.toString()).append(
								"),iCreditAMT_F=iCreditAMT_F-(").append(
						creditMoneyF.toString()).append("),iYearDebitAMT_F=iYearDebitAMT_F-(").append(
						debtMoneyF.toString()).append("),iYearCreditAMT_F=iYearCreditAMT_F-(").append(
						creditMoneyF.toString()).append("), iDebitQTY=iDebitQTY-(").append(qtyIDebit.toString()).append("), iCreditQTY=iCreditQTY-(").append(qtyICredit.toString()).append(
						"),iYearDebitQTY=iYearDebitQTY-(").append(qtyIDebit.toString()).append("),iYearCreditQTY=iYearCreditQTY-(").append(qtyICredit.toString()).append(
						"),ctimestamp='").append(ctimeStamp).append("' where iYear=? and iMonth=?").append(
						" and cAcctGUID=? and cCurGUID=? and  cUomGUID=?");
						list2.add(new Eso(buffer.toString(),new Object[]{year, month, kemuID, currencyId, uomId}));
					}
				}else{
					sql = "gl_voucher_write_sql.gl_accountbook";
					if(dbService.isExist(sql, new Object[]{year, month, kemuID, currencyId})){
						buffer.append("update GL_AccountBook set iDebitAMT=iDebitAMT-(").append(
						debtMoneyS.toString()).append("), iCreditAMT=iCreditAMT-(").append(
						creditMoneyS.toString()).append(
								"),iYearDebitAMT=iYearDebitAMT-(").append(
						debtMoneyS.toString()).append("),iYearCreditAMT=iYearCreditAMT-(").append(
						creditMoneyS.toString()).append(
								"),iDebitAMT_F=iDebitAMT_F-(").append(
						debtMoneyF.toString()).append(
								"),iCreditAMT_F=iCreditAMT_F-(").append(
						creditMoneyF.toString()).append("),iYearDebitAMT_F=iYearDebitAMT_F-(").append(
						debtMoneyF.toString()).append("),iYearCreditAMT_F=iYearCreditAMT_F-(").append(
						creditMoneyF.toString()).append("), iDebitQTY=iDebitQTY-(").append(qtyIDebit.toString()).append("), iCreditQTY=iCreditQTY-(").append(qtyICredit.toString()).append(
						"),iYearDebitQTY=iYearDebitQTY-(").append(qtyIDebit.toString()).append("),iYearCreditQTY=iYearCreditQTY-(").append(qtyICredit.toString()).append(
						"),ctimestamp='").append(ctimeStamp).append("' where iYear=? and iMonth=?").append(
						" and cAcctGUID=? and cCurGUID=? ");
						list2.add(new Eso(buffer.toString(),new Object[]{year, month, kemuID, currencyId}));
					}
				}
				
				if( iLevel != 1 ){
					// The currency handling matches the eight-argument overload: convert at the
					// parent currency's rate when it differs, copy the local amounts when the
					// parent has no currency, and switch the key currency to match.
					String parentCurrencyId = GlVoucherWriteUtils.getCurrencyId(parentID);//父节点币种
					
					//父节点有币种
					if(!parentCurrencyId.equals("")){
						//本级别的币种与父节点的币种不同时按汇率折算原币
						if(!currencyId.equals(parentCurrencyId)){
							sql = "gl_voucher_write_sql.crate";
							Map currencyMap = dbService.queryFirstRow(sql, new Object[]{parentCurrencyId});
							if(currencyMap != null && !currencyMap.isEmpty()){
								String operator = (String) currencyMap.get("cOperator");//操作符
								BigDecimal currencyRate = (BigDecimal) currencyMap.get("iCurRate");//汇率
								if(operator.equals("*")){
									if( debtMoneyS.compareTo(zero) != 0 ){
										debtMoneyF = debtMoneyS.divide(currencyRate, scale, BigDecimal.ROUND_HALF_UP);
									}
									if(creditMoneyS.compareTo(zero) != 0 ){
										creditMoneyF = creditMoneyS.divide(currencyRate, scale, BigDecimal.ROUND_HALF_UP);
									}
								}else if(operator.equals("/")){
									if( debtMoneyS.compareTo(zero) != 0 ){
										debtMoneyF = debtMoneyS.multiply(currencyRate).setScale(scale, BigDecimal.ROUND_HALF_UP);
									}
									if(creditMoneyS.compareTo(zero) != 0 ){
										creditMoneyF = creditMoneyS.multiply(currencyRate).setScale(scale, BigDecimal.ROUND_HALF_UP);
									}
								}
							}
						}
					}else{
						debtMoneyF = debtMoneyS;
						creditMoneyF = creditMoneyS;
					}
					if(parentCurrencyId.equals("")){
						currencyId = GlVoucherWriteUtils.getCurrency();
					}else{
						currencyId = parentCurrencyId;
					}
					if(!uomId.equals(GlVoucherWriteUtils.getUnitId(parentID))){
						qtyIDebit = new BigDecimal(0);
						qtyICredit = new BigDecimal(0);
					}
					// The parent's unit becomes the key for the next level. Quantities become zero
					// once a parent's unit differs from the unit below it.
					uomId = GlVoucherWriteUtils.getUnitId(parentID);
					kemuID = parentID;
					
					//遍历循环
					sql = "gl_voucher_write_sql.kemu";
					
					// The next pass moves up from here. If the lookup finds nothing, the old
					// parentID is kept.
					kemuMap = dbService.queryFirstRow(sql, new Object[]{kemuID});
					
					if(kemuMap != null && !kemuMap.isEmpty()){
						parentID = (String) kemuMap.get("cParentID");
					}
				}
				buffer.delete(0, buffer.length());
			}
			
			try {
				// Updates for every level run together. Any failure surfaces as ex017 after its
				// stack trace is printed.
				dbService.executeAllEso(list2); 
			} catch (Exception e) {
				e.printStackTrace();
				throw new CodeException("ex017", new String[]{});
			}
		}
	}
	
	/**
	 * Returns "" for null or for any value whose trimmed text is "null" in any case; otherwise it
	 * returns the value's untrimmed toString(). For example, 1 gives "1", " NULL " gives "" and 0
	 * gives "0".
	 */
	public String IsNull(Object obj)
	{
		if(obj == null)
			return "";
		if(obj.toString().trim().equalsIgnoreCase("null"))
			return "";
		return obj.toString();
	}
}
