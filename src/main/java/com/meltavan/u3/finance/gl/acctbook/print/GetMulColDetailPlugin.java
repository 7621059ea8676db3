/*
 * Builds the rows of a multi-column detail ledger for one column setup and one debit or credit
 * side, and keeps them with the column lines for the getters. doSubmitAction loads the column
 * lines, maps each column code to a cell id such as c1, and fetches the detail rows with a named
 * query. It then fills the rows in a fixed order: addDetails puts each row's amount under its
 * column, addInit builds the opening row at index 0, and addSum inserts period and year totals at
 * each month change and appends closing totals. When the analysis method is "-1", balAnalyse then
 * turns the column cells into running sums. These steps share the column map, the scale of 8 and
 * the iAnalyMethod field.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多栏式明细账明细数据查询
 */
public class GetMulColDetailPlugin extends SqlPlugin implements SubmitListener {
	/**模板列名称*/
	private List<Map> head;
	/**多栏式明细账列数据*/
	private List<Map> detail;
	/**分析方法*/
	private String iAnalyMethod;

	// 构造保留位数
	private int newScale = 8;


	// 列号　
	private int colnum;

	/**
	 * Takes no configuration; every key and value is ignored.
	 */
	public void setValue(String key, String value) {
	}

	/**
	 * 根据选择的多栏式查询明细
	 */
	@Override
	public void doSubmitAction(AbstractForm absForm, DataMsgBus dataMsgBus) {
		try {
			// Both bus values must be present; a missing one fails on toString or parseInt, and
			// the catch below rethrows it as a RuntimeException.
			String cGUID=dataMsgBus.getValue("cMulColGUID").toString();	
			int dir=Integer.parseInt(dataMsgBus.getValue("iDcDir").toString());
			//查询多栏式明细账核算内容
			String sql="select distinct cColCode,cColName, cAcctGUID,cAcctCode,cLineAcctGUID, iDcDir,iBalanceDir as iMainBalanceDir,lineAcctBalanceDir as iBalanceDir,cCurGUID,cUomGUID,cLineAcctFullCode from v_GL_AB_AcctMulColSetLine where cGUID=? and iDcDir="+dir+"  order by iDCDir desc ";
			// dir is an int, so appending it to the SQL text adds only digits; the order of these
			// rows decides which line gets c1, c2 and so on in setCellColID.
			List<Map> tablehead = getDbService().getListResult(sql, cGUID);
			sql= "select iAnalyMethod from gl_mulcolacctbookset where cGUID like ?";	
			// The value "-1" later makes addDetails write negated amounts for the opposite side
			// and makes doSubmitAction run balAnalyse.
			iAnalyMethod=getDbService().getStringResult(sql, cGUID);
			// head is set before the empty check, so getHead returns the column list, even an
			// empty one, although no rows are built.
			head=tablehead;
			if(tablehead==null || tablehead.size()<=0){
				// With no column lines there are no cell ids to fill, so detail is empty and
				// colnum keeps its value from any earlier submit.
				detail=new ArrayList<Map>();	
				return;
			}
			// addInit reads iBalanceDir back from the bus as a Number, so these sends must happen
			// before addInit runs.
			Object cAcctGUID=tablehead.get(0).get("cAcctGUID");
			Object cAcctCode=tablehead.get(0).get("cAcctCode");
			Object iBalanceDir=tablehead.get(0).get("iBalanceDir");
			dataMsgBus.send("cAcctGUID", cAcctGUID);
			dataMsgBus.send("cAcctCode", cAcctCode);
			dataMsgBus.send("iBalanceDir", iBalanceDir);
			//设置列id  c列号
			Map map=setCellColID(tablehead);
			
			//按月汇总各栏的发生额
			String tempsql= createSqlWithId("finance_gl_acctbook_mulcol.QueryVoucherLine").getEso(dataMsgBus).getSql();
			// The query text is split at the lowercase phrase "order by" so the extra filters go
			// before the ordering; with no such phrase sqlStr[1] throws, and text after a second
			// one is dropped.
			String sqlStr[]=tempsql.split("order by");
			sql=sqlStr[0]+ " and iDCDir="+dir+" and iLineAcctStatus=1 and iPosterStatus=1 order by "+sqlStr[1];
			// The four arguments bind in order: setup GUID, start year, start month, end month.
			List<Map> result = getDbService().getListResult(sql,cGUID, dataMsgBus.getString("sYear"), dataMsgBus.getString("sMonth"), dataMsgBus.getString("eMonth"));
			// Amounts go into cells before the opening row is inserted, so addSum later finds the
			// opening row at index 0 and query rows after it.
			addDetails(result,map,dir);
			result.add(0,addInit(tablehead,map,dataMsgBus));
			// Two or more rows means at least one query row besides the opening row; with none,
			// detail is just the opening row and gets no totals.
			if(result.size()>=2){
				// addSum reads the per-row cell amounts before balAnalyse turns them into running
				// sums, so the totals are built from the plain amounts.
				addSum(result,tablehead,map,dataMsgBus);	
				//分析方法为-1时水平分析需累加
				if("-1".equals(iAnalyMethod))
				balAnalyse(result,tablehead,map);	
			}
			detail=result;
		} catch (Exception e) {
			// On failure detail is cleared so it never pairs the new columns with earlier rows,
			// and the error is passed on to the caller.
			detail=new ArrayList<Map>();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}
		
	/**
	 * 多栏式明细账水平分析，各栏金额逐行累加
	 * @param detail
	 * @param tablehead
	 * @param map
	 */
	private void balAnalyse(List<Map> detail, List<Map> tablehead, Map map) {
		BigDecimal amt1,amt2;
		// Each row from index 1 adds its cell to the cell above, which was already updated, so the
		// values become running totals that start from the opening row. For example, opening c1
		// 100, then a row with c1 50 and a non-empty imonth gives 150, and a following row with 20
		// gives 170.
		for(int i=1; i<=detail.size()-1;i++)
		{
			for(Map temp:tablehead)
			{
				
				//为null置0
				Object m1=map.get(temp.get("cColCode"));
				// A missing cell counts as zero, so rows that addDetails left unset still carry
				// the sum forward.
				amt1=detail.get(i-1).get(m1)!=null?(BigDecimal)detail.get(i-1).get(m1):BigDecimal.ZERO;;
				amt2=detail.get(i).get(m1)!=null?(BigDecimal)detail.get(i).get(m1):BigDecimal.ZERO;;
				//累加									
				if(!(detail.get(i).get("imonth")==null) && detail.get(i).get("imonth").toString().length()>0)
				{
					detail.get(i).put(m1, (amt1.add(amt2)));						
				}else{
					// Rows without a non-empty imonth, such as the total rows from addSum, take
					// the value above them and do not add their own.
					detail.get(i).put(m1, (amt1));
				}

			}
		}
	}
	/**
	 * 设置领域字段列id  c列号   与模板中的识别码相对应
	 * @param head
	 * @return Map
	 */
	private Map setCellColID(List<Map> head) {
		// For example, column codes A, B, C give {A=c1, B=c2, C=c3} and colnum 3. A repeated code
		// keeps its later id, while colnum still counts every line.
		Map map=new HashMap();
		int i=1;
		for(Map h:head)
		{
			map.put(h.get("cColCode").toString(), "c"+new Integer(i).toString());
			i++;
		}
		// The loop leaves i one past the last id, so stepping it back gives the number of column
		// lines.
		i=i-1;
		this.colnum=i;
		return map;
	}

	
	/**
	 * 增加本期合计、本年累计及期末余额数据行
	 * @param rule
	 * @param head
	 * @param map
	 * @param dataMsgBus
	 */
	private void addSum(List<Map> rule, List<Map> head, Map map,DataMsgBus dataMsgBus) {
		// rule must hold the opening row at index 0 and a query row at index 1; the balance
		// direction ibal comes from that first query row.
		int dir=Integer.parseInt(dataMsgBus.getValue("iDcDir").toString());
		Map preMap=rule.get(0);
		//记录余额 方向
		int ibal=((Number)rule.get(1).get("iBalanceDir")).intValue();
		//*************************控制小计、合计指标字段（开始）*************************************//
		//-----------------
		//本年累计
		BigDecimal totalDamt=(BigDecimal)preMap.get("iYearDebitAMT");//借方
		// Year totals start from the opening row's year activity, period totals start at zero, and
		// the running balance starts at the opening ye.
		BigDecimal totalCamt=(BigDecimal)preMap.get("iYearCreditAMT");//贷方
		//本期合计
		BigDecimal allDamt=  BigDecimal.ZERO.setScale(newScale);//借方
		BigDecimal allCamt=  BigDecimal.ZERO.setScale(newScale);//贷方
		//余额
		BigDecimal balance=((BigDecimal)preMap.get("ye")).setScale(newScale);

		
		//本年累计行
		Map dayTotal   = new HashMap();
		dayTotal.put("cSummary", "本年累计");
		//本期合计行
		Map dayTotals   = new HashMap();
		dayTotals.put("cSummary", "本期合计");
		//期末余额行
		Map endBal = new HashMap();
		endBal.put("cSummary", "期末余额");
		
		//遍历列，指定类型区分借贷栏设置累计值
		Map c;
		for(Map d:head)
		{
			c=d;//得到每一个报表项目对象
			// Each column's end-balance cell starts at the opening cell value.
			endBal.put(map.get(c.get("cColCode").toString()), ((BigDecimal)preMap.get(map.get(c.get("cColCode").toString()).toString())).setScale(newScale));
			// The year-total cell starts at year debit minus year credit when dir is 1, otherwise
			// at credit minus debit; for example, dir 1 with c1iYearDebitAMT 500 and
			// c1iYearCreditAMT 200 gives 300.
			if(dir==1){
				dayTotal.put(map.get(c.get("cColCode").toString()), ((BigDecimal)preMap.get(map.get(c.get("cColCode").toString())+"iYearDebitAMT")).setScale(newScale).subtract(((BigDecimal)preMap.get(map.get(c.get("cColCode").toString())+"iYearCreditAMT"))).setScale(newScale));
			}else{
				dayTotal.put(map.get(c.get("cColCode").toString()), ((BigDecimal)preMap.get(map.get(c.get("cColCode").toString())+"iYearCreditAMT")).setScale(newScale).subtract(((BigDecimal)preMap.get(map.get(c.get("cColCode").toString())+"iYearDebitAMT"))).setScale(newScale));
			}
			//新栏目置零，准备小计
			dayTotals.put(map.get(c.get("cColCode").toString()), BigDecimal.ZERO.setScale(newScale));

		}
		
		 /**累计统计所有月汇总数据** */
		int lastmonth=Integer.parseInt(rule.get(1).get("iMonth").toString());
		// rule grows inside the loop as total rows are inserted, so the bound is read again on
		// each pass; lastmonth starts as the month of the first query row.
		for(int i=1;i<=rule.size()-1;i++){
			Map tempmap=rule.get(i);
			// Rows without an iMonth key are skipped and add nothing.
			if (!((tempmap).containsKey("iMonth")))
				continue;
			//否则判断当月是否
			if(lastmonth==Integer.parseInt((tempmap).get("iMonth").toString())){
				//则设置累计余额 贷方余额为负
				if(ibal==1)
				{
					// With ibal 1 the balance rises by debit and falls by credit, and a positive
					// result is 借; any other ibal swaps the signs, so a positive result is 贷. A
					// negative balance is stored as its absolute value with the other side, and
					// zero as 平. For example, ibal 1, balance 100, debit 30, credit 180 gives -50,
					// stored as ye 50 and dir 贷.
					balance=balance.add((BigDecimal)(tempmap).get("iDebitAMT")).subtract((BigDecimal)(tempmap).get("iCreditAMT"));
					//余额为负时使用绝对值,且设置借贷方向
					if(balance.setScale(newScale).compareTo(BigDecimal.ZERO.setScale(newScale))==1)
					{
						tempmap.put("ye",balance);
						tempmap.put("dir","借");
					}else if(balance.setScale(newScale).compareTo(BigDecimal.ZERO.setScale(newScale))==-1){
						tempmap.put("ye",balance.abs());
						tempmap.put("dir","贷");
					}else{
						tempmap.put("ye",balance);
						tempmap.put("dir","平");
					}
				}else{
					balance=balance.subtract((BigDecimal)(tempmap).get("iDebitAMT")).add((BigDecimal)(tempmap).get("iCreditAMT"));
					//余额为负时使用绝对值,且设置借贷方向
					if(balance.setScale(newScale).compareTo(BigDecimal.ZERO.setScale(newScale))==1)
					{
						tempmap.put("ye",balance);
						tempmap.put("dir","贷");
					}else if(balance.setScale(newScale).compareTo(BigDecimal.ZERO.setScale(newScale))==-1){
						tempmap.put("ye",balance.abs());
						tempmap.put("dir","借");
					}else{
						tempmap.put("ye",balance);
						tempmap.put("dir","平");
					}
				}
				// Year totals keep growing across month changes; only the period totals are reset.
				totalDamt=totalDamt.add((BigDecimal)(tempmap).get("iDebitAMT"));
				totalCamt=totalCamt.add((BigDecimal)(tempmap).get("iCreditAMT"));

				//累计本年累计及期末余额各栏
				for(Map tempd:head)
				{	
					// A cell is added only when the row has a value under that id, so cells left
					// unset by addDetails do not count.
					if(!(tempmap.get(map.get(tempd.get("cColCode")))==null))
					{
						dayTotal.put(map.get(tempd.get("cColCode").toString()), ((BigDecimal)dayTotal.get(map.get(tempd.get("cColCode").toString()))).add(((BigDecimal)tempmap.get(map.get(tempd.get("cColCode").toString())))));
						//累计余额
						endBal.put(map.get(tempd.get("cColCode").toString()), ((BigDecimal)endBal.get(map.get(tempd.get("cColCode").toString()))).add(((BigDecimal)tempmap.get(map.get(tempd.get("cColCode").toString())))));
					}
				}
				allDamt=allDamt.add((BigDecimal)(tempmap).get("iDebitAMT"));
				allCamt=allCamt.add((BigDecimal)(tempmap).get("iCreditAMT"));
				//累计本期合计各栏
				for(Map tempd:head)
				{	
					if(!(tempmap.get(map.get(tempd.get("cColCode")))==null))
					{
						dayTotals.put(map.get(tempd.get("cColCode").toString()), ((BigDecimal)dayTotals.get(map.get(tempd.get("cColCode").toString()))).add(((BigDecimal)tempmap.get(map.get(tempd.get("cColCode").toString())))));
					}
				}

			}else{//不成立
				//更新记录临时月,指向下月
				lastmonth=Integer.parseInt((tempmap).get("iMonth").toString());
				//并且发现新月份就会有新的小计行生成,同样需要累计数据
				//设置小计累计值
				dayTotal.put("ye", rule.get(i-1).get("ye"));
				// At a new month, ye and dir come from the row before, which is the last row of
				// the month just closed.
				dayTotal.put("dir",rule.get(i-1).get("dir"));
				
				dayTotal.put("iDebitAMT", totalDamt);
				dayTotal.put("iCreditAMT", totalCamt);

				dayTotals.put("ye", rule.get(i-1).get("ye"));
				dayTotals.put("dir",rule.get(i-1).get("dir"));

				dayTotals.put("iDebitAMT", allDamt);
				dayTotals.put("iCreditAMT", allCamt);

				//缓存
				Map dtmp=new HashMap();
				// Copies are inserted and the working maps are rebuilt from them, so later
				// additions to dayTotal and dayTotals leave the inserted rows unchanged.
				Map dstmp=new HashMap();
				dtmp.putAll(dayTotal);
				dstmp.putAll(dayTotals);
				//添加本期合计及本年累计
				rule.add(i,dtmp);
				rule.add(i,dstmp);
				dayTotal   = new HashMap();
				dayTotals   = new HashMap();
				dayTotal.putAll(dtmp);
				dayTotals.putAll(dstmp);
				//清除本期合计相关数据
				dayTotals.put("iDebitAMT", BigDecimal.ZERO.setScale(newScale));
				dayTotals.put("iCreditAMT", BigDecimal.ZERO.setScale(newScale));
				for(Map c1:head)
				{
					dayTotals.put(map.get(c1.get("cColCode").toString()), BigDecimal.ZERO.setScale(newScale));
				}
				 //重置小计
				allDamt=new BigDecimal(0).setScale(newScale);
				allCamt=new BigDecimal(0).setScale(newScale);
				//跳过下月合计
				i++;
			}
		}
        //最后一期的合计行
		dayTotals.put("ye", rule.get(rule.size()-1).get("ye"));
		// The closing totals take ye and dir from the last row in the list, read before these rows
		// are appended.
		dayTotals.put("dir",rule.get(rule.size()-1).get("dir"));
		dayTotal.put("ye", rule.get(rule.size()-1).get("ye"));
		dayTotal.put("dir",rule.get(rule.size()-1).get("dir"));
		// 添加本期合计、本年累计数据到数据源中
		dayTotals.put("iDebitAMT", allDamt);
		dayTotals.put("iCreditAMT",allCamt);
		rule.add(dayTotals);
		dayTotal.put("iDebitAMT", totalDamt);
		dayTotal.put("iCreditAMT", totalCamt);
		rule.add(dayTotal);
		
		/** 是否显示结存判断* */
		if (dataMsgBus.getValue("showEndBalance") != null && dataMsgBus.getValue("showEndBalance").toString().equals("true")) {
			// The end-balance row is added only when showEndBalance is the string "true"; each of
			// its cells holds the opening value plus every amount in that column.
			rule.add(endBal);
		}
	}
	/**
	 * 添加期初数据到数据集
	 * @param head
	 * @param map
	 * @param dataMsgBus
	 * @return Map
	 */
	private Map addInit(List<Map> head,Map map,DataMsgBus dataMsgBus)
	{
		// The opening row holds one cell per column id, per-column year activity under keys such
		// as c1iYearDebitAMT, summed year debit and credit, and the balance ye with its side in
		// dir.
		Map preMap=new HashMap();
		preMap.put("cSummary",  "期初余额");

		// curMonth and curYear must still parse, although both variables are overwritten right
		// away with the initial year and month.
		int curmonth=Integer.parseInt(dataMsgBus.getValue("curMonth").toString());
		int curyear=Integer.parseInt(dataMsgBus.getValue("curYear").toString());
		//启用年月
		curyear=Integer.parseInt(dataMsgBus.getValue("iInitYear").toString());
		curmonth=Integer.parseInt(dataMsgBus.getValue("iInitMonth").toString());
		//查询的起始年月
		int smonth=Integer.parseInt(dataMsgBus.getValue("sMonth").toString());
		int syear=Integer.parseInt(dataMsgBus.getValue("sYear").toString());
		//取当前核算单位科目余额方向
		int bdir=((Number)dataMsgBus.getValue("iBalanceDir")).intValue();
	
		
		//*************************控制数据--期初余额（开始）*************************************//
		/** 年余额 */    
		BigDecimal yearBal = BigDecimal.ZERO.setScale(newScale);
		//年发生统计情况
		/** 年借方 */    
		BigDecimal iYearDebitAMT = BigDecimal.ZERO.setScale(newScale);
		/** 年贷方 */    
		BigDecimal iYearCreditAMT = BigDecimal.ZERO.setScale(newScale);
		
		//各栏年发生合计
		BigDecimal totalD =BigDecimal.ZERO.setScale(newScale);
		BigDecimal totalC = BigDecimal.ZERO.setScale(newScale);	
		
		//*************************控制数据--期初余额（结束）*************************************//
		//获取期初余额	
		String sql1 = createSqlWithId("finance_gl_acctbook_mulcol.getStartInit").getRawSql();
		Map endres=null;
		for(Map b:head)
		{
			//获取期初余额值 长代码
			int amtdir=((Number)b.get("iDCDir")).intValue();
			
			// One raw query serves three lookups per column: the start period, the month before
			// it, and January of the initial year.
			List temptaI=getDbService().getListResult(sql1, b.get("cLineAcctGUID").toString(),syear,smonth);
			if(temptaI.isEmpty()||temptaI==null){
				preMap.put(map.get(b.get("cColCode").toString()),BigDecimal.ZERO.setScale(newScale));
			}else{
				endres = (Map) temptaI.get(0);

				// yearBal adds iInitAMT as returned, while the cell is negated below when the
				// column's iDCDir differs from bdir; for example, bdir 1, iDCDir -1 and iInitAMT
				// 40 add 40 to yearBal and store -40 in the cell.
				yearBal = yearBal.add((BigDecimal)endres.get("iInitAMT"));
				preMap.put(map.get(b.get("cColCode").toString()),endres.get("iInitAMT"));


			//借贷方向不同负值记录
			if(bdir!=amtdir)
			{
			
				preMap.put(map.get(b.get("cColCode").toString()),((BigDecimal)endres.get("iInitAMT")).negate());
			}

			
			}
			
			//年发生获取
			//年发生等于查询开始月-1的借贷方累计发生
			List tempyear=getDbService().getListResult(sql1, b.get("cLineAcctGUID").toString(),syear,smonth-1);
			//启用年度1月的年发生
			List tempinit=getDbService().getListResult(sql1, b.get("cLineAcctGUID").toString(),curyear,1);
			
			// Year activity comes from the month before the start month. Without that row, January
			// of the initial year is used only if the query starts at the initial year and month
			// and that month is after February; otherwise the column's year activity is zero.
			if(!(tempyear==null || tempyear.isEmpty())){
				Map iyeDA =(Map)tempyear.get(0);
				iYearDebitAMT=(BigDecimal)iyeDA.get("iYearDebitAMT");
				iYearCreditAMT=(BigDecimal)iyeDA.get("iYearCreditAMT");
			
				totalD=totalD.add(iYearDebitAMT);
				totalC=totalC.add(iYearCreditAMT);
			}else if(curyear==syear&&curmonth==smonth&&curmonth>2&&tempinit!=null&&!tempinit.isEmpty()){
				//查询起始月即启用月时取启用年度的年发生
				Map iyeDA =(Map)tempinit.get(0);
				iYearDebitAMT=(BigDecimal)iyeDA.get("iYearDebitAMT");
				iYearCreditAMT=(BigDecimal)iyeDA.get("iYearCreditAMT");
			
				totalD=totalD.add(iYearDebitAMT);
				totalC=totalC.add(iYearCreditAMT);
			}else{
				iYearDebitAMT=BigDecimal.ZERO.setScale(newScale);
				iYearCreditAMT=BigDecimal.ZERO.setScale(newScale);
			}
				// addSum reads these per-column keys to seed each year-total cell.
				preMap.put(map.get(b.get("cColCode").toString())+"iYearDebitAMT", iYearDebitAMT);
				preMap.put(map.get(b.get("cColCode").toString())+"iYearCreditAMT", iYearCreditAMT);
		}
		//*************************控制数据--统计小计合计以及年发生（开始）*************************************//
		//年余额 年发生
		preMap.put("iYearDebitAMT", totalD);
		preMap.put("iYearCreditAMT", totalC);
		
		// ye keeps its sign here, whereas addSum stores absolute values; for example, bdir 1 with
		// yearBal -30 gives ye -30 and dir 贷.
		preMap.put("ye", yearBal);
		
		if(bdir==1)
		{
		//根据余额正负设置借贷方向
		if(yearBal.setScale(newScale).compareTo(BigDecimal.ZERO.setScale(newScale))==1)
		{
			preMap.put("dir","借");
		}else if(yearBal.setScale(newScale).compareTo(BigDecimal.ZERO.setScale(newScale))==-1){
			preMap.put("dir","贷");
		}else{
			preMap.put("dir","平");
		}
		}else{
			//根据余额正负设置借贷方向
			if(yearBal.setScale(newScale).compareTo(BigDecimal.ZERO.setScale(newScale))==1)
			{
				preMap.put("dir","贷");
			}else if(yearBal.setScale(newScale).compareTo(BigDecimal.ZERO.setScale(newScale))==-1){
				preMap.put("dir","借");
			}else{
				preMap.put("dir","平");
			}
		}
		
		return preMap;
	}

	
	/**
	 * 添加每个栏目的明细数据到表中
	 * @param rule
	 * @param map
	 * @param dir
	 */
	private void addDetails(List<Map> rule, Map map,int dir) {

		// Each query row gets one amount, under the cell id of its own cColCode. A nonzero debit
		// is written as is when dir is 1, and a zero debit falls to the credit, written as is when
		// dir is -1. Any other case is written negated only when iAnalyMethod is "-1"; otherwise
		// the cell stays unset. For example, dir 1, debit 0, credit 40 gives -40 under "-1" and no
		// cell otherwise.
		for(Map temp:rule)
		{
			//值计算 			
			BigDecimal dAmt= MathUtil.getMapValue(temp, "iDebitAMT");
			BigDecimal cAmt= MathUtil.getMapValue(temp, "iCreditAMT");
			//借方发生额不为0
			if(!dAmt.setScale(newScale).equals(BigDecimal.ZERO.setScale(newScale))){
				if(dir==1)
				{
					temp.put(map.get(temp.get("cColCode").toString()), dAmt);
				}else{
					if("-1".equals(iAnalyMethod))
						 temp.put(map.get(temp.get("cColCode").toString()), dAmt.negate());
				}
			}else{
				if(dir==-1)
				{
					temp.put(map.get(temp.get("cColCode").toString()), cAmt);
				}else{
					if("-1".equals(iAnalyMethod))
						 temp.put(map.get(temp.get("cColCode").toString()), cAmt.negate());
				}
		    }
			
		}
	}

	/**
	 * Both getters return null before the first submit.
	 */
	public List<Map> getHead() {
		return head;
	}

	public List<Map> getDetail() {
		return detail;
	}

	/**
	 * Zero until a submit finds a non-empty column list.
	 */
	public int getColNum(){
		return colnum;
	}
}
