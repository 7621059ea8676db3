/*
 * Builds an aging analysis grid when the form is submitted. It first settles the account and
 * currency choices on the message bus. Then, for each assisting-item type returned by the item
 * SQL, it adds a filter widget, a grid column, and pieces of select, where and group-by text.
 * Aging bands come from the configured age SQL and drive both the grid columns and the per-band
 * SQL sums. The main query's rows receive after-period amounts from getRealAgeAnalRs, and opening
 * balances are added to the band that getAgeScope picks. Each row then gets percentages and
 * formatted amounts before it is sorted and shown. setValue must have set all four SqlInfo fields
 * first, and rsCheckAge is reloaded on every submit and read by getAgeScope.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.MCol;
import com.meltavan.platform.view.MatrixCmd;
import com.meltavan.platform.view.basicWidget.ReferEdit;
import com.meltavan.platform.view.layout.TableLayout;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.util.ListUtil;
import com.meltavan.u3.finance.gl.acctcheck.util.UITools;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 账龄分析查询
 */
public class AcctCheckAgeAnalPlugin extends SqlPlugin implements
	SubmitListener {

    /**
     * 科目取数sql
     */
    private SqlInfo kmSqlinfo;

    /**
     * 币种取数sql
     */
    private SqlInfo bzSqlinfo;
    /**
     * 核算项目sql
     */
    private SqlInfo hsxmSqlinfo;
    /**
     * 账龄分析取数sql
     */
    private SqlInfo checkAgeSqlinfo;
    /**
     * 账龄分析设置
     */
    private List<Map> rsCheckAge;

    /**
     * Maps each configuration key to a SqlInfo built by createSqlWithId and ignores any other key.
     * doSubmitAction uses all four fields without null checks, so every key has to be configured.
     */
    @Override
    public void setValue(String key, String value) {
	if ("kmSqlid".equals(key)) {
	    kmSqlinfo = createSqlWithId(value);
	} else if ("bzSqlid".equals(key)) {
	    bzSqlinfo = createSqlWithId(value);
	} else if ("hsxmSqlid".equals(key)) {
	    hsxmSqlinfo = createSqlWithId(value);
	} else if ("checkAgeSqlid".equals(key)) {
	    checkAgeSqlinfo = createSqlWithId(value);
	}
    }

    /**
     * Runs the whole query in one pass: bus normalisation, item layout, band columns, SQL text,
     * the query, the after-period merge, the opening-balance merge, then formatting. perDateTime
     * is one day in milliseconds, and integer division by it truncates, so 36 hours counts as 1
     * day.
     */
    @SuppressWarnings("unchecked")
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {

	//日期格式化
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
	//日期每一天的长度（毫秒）
	long perDateTime = 24 * 60 * 60 * 1000;
	
	// Columns added with defMCol build up on this grid command until flush runs near the end, just
	// before the rows are set.
	MatrixCmd zlfxGrid = form.getMatrixCmd("zlfxGrid", bus);
	
	// [0] 账龄查询开始时间
	Long begin = System.currentTimeMillis();
	// This value is the format pattern for foreign amounts and for non-business band amounts,
	// while local business amounts and rates use "curr".
	String currDecLen = Prefer.get("GL_Param_CurrDecLen");// 小数位数设置
	// 核算项目编码字段 -> 可选记录
	Map<String, List> keyVlas = new HashMap<String, List>();
	// Comma-separated raw GUID fields of every item, which serve as the row identity when matching
	// after-period and opening rows.
	String cFieldStr = "";              //核算项目
	// Select-list text: a field aGUID adds "aGUID,aCode,'['+aCode+'] '+ aName as aName," so the
	// grid shows "[code] name".
	String cFieldStr1 = "";                 //核算项目
	// Each fragment starts with " and ", so it can follow the fixed conditions of every generated
	// where clause.
	String cWhere = "";             //查询条件
	String cGroup = "";             //关联条件
	// Group-by list with GUID, Code and Name for each item, matching the non-aggregate columns of
	// cFieldStr1.
	String key_code = "";           //分组字段
	String codeStr = "";            //核算项目编码字段（排序用）
	// Colon-separated code fields that ListUtil.sort uses to order the final rows.
	String codeStr2 = "";           //结果排序键
	String cKey = "";               //账龄结果列
	String balanceSql = "";         //余额SQL
	// Set to 1 only when the chosen currency row has iNative 0. This adds foreign columns, foreign
	// SQL sums and foreign rates.
	int enableForeignCurr = 0;      //启用外币(0:不启用)
	// Set to 1 when the GL_Param_UseCussent preference is "y". This selects per-band SQL sums
	// instead of a single minimum-age column.
	int enableCussent = 0;		//启用业务
	DbSvr dbSvr = getDbService();
	
	//科目范围由小到大排序
	if (((String) bus.getValue("cAccount")).compareTo(
		(String) bus.getValue("cAccountTo")) > 0) {
	    // Swaps the ends by string order, so "2202" to "1122" becomes "1122" to "2202".
	    String temp = (String) bus.getValue("cAccount");
	    bus.send("cAccount", bus.getValue("cAccountTo"));
	    bus.send("cAccountTo", temp);
	}
	//科目没有值，取科目sql中的第一条记录
	if (bus.getValue("cAccount_m")==null) {
	    // When no single account is chosen, the account SQL fills the widget's options. Both range
	    // ends and the widget then default to the current cAccount.
	    List list = dbSvr.executeQuery(kmSqlinfo.getEso(bus));
	    if (list == null || list.isEmpty()) {
		list.add(new HashMap());
	    }
	    form.updateWidgetLocalData("cAccount_m", list);
	    // Collapses the range to one account, because the generated SQL filters on cAcctCode =
	    // {cAccount} only.
	    bus.send("cAccountTo", bus.getValue("cAccount"));
	    bus.send("cAccount_m", bus.getValue("cAccount"));
	    form.updateWidgetValue("cAccount_m", bus.getValue("cAccount"), bus);
	} else {
	    // An explicit choice in the _m widget overrides both range ends.
	    bus.send("cAccount", bus.getValue("cAccount_m"));
	    bus.send("cAccountTo", bus.getValue("cAccount_m"));
	}
	// [1]币种信息
	List list = dbSvr.executeQuery(bzSqlinfo.getEso(bus));
	// The _m widget value takes precedence over cCurGUID, and either one must be non-null because
	// toString is called on it.
	String cCurrGUID = "";
	if (bus.getValue("cCurGUID_m") == null) {
	    cCurrGUID = bus.getValue("cCurGUID").toString();
	} else {
	    cCurrGUID = bus.getValue("cCurGUID_m").toString();
	}
	if (list == null || list.isEmpty()) {
	    list.add(new HashMap());
	} else {
	    // Stops at the first row whose code equals the chosen currency. Its iNative must be a
	    // Short, or the cast fails.
	    Iterator iter = list.iterator();
	    while (iter.hasNext()) {
		Map rs = (Map) iter.next();
		if (rs.get("code").toString().equals(cCurrGUID)
			&& ((Short) rs.get("iNative")).shortValue() == 0) {
		    enableForeignCurr = 1;
		    break;
		}
	    }
	}
	// Reloads the currency options and reselects the chosen code, so the widget stays in step with
	// the query.
	form.updateWidgetLocalData("cCurGUID_m", list);
	form.updateWidgetValue("cCurGUID_m", cCurrGUID, bus);
	form.updateWidgetValue("dEndDate_m", "截止日期  "
		+ bus.getValue("dEndDate"), bus);

	// [2]核算项目：处理核算项目起止码
	if (bus.getValue("hsxm") != null) {
	    // Turns each typed item row from the "hsxm" bus value into bus bounds named after its code
	    // field. Rows with a blank type are skipped.
	    for (Map rs : (List<Map>) bus.getValue("hsxm")) {
		if (rs.get("cHsxmlx") == null
			|| ((String) rs.get("cHsxmlx")).trim().length() == 0)
		    continue;
		// "xGUID" becomes "xCode", which is the prefix for the xCodeFrom and xCodeTo keys read by
		// the placeholders further down.
		String key_pre = ((String) rs.get("cHsxmFName")).replace(
			"GUID", "Code");
		// When both bounds are blank, the old From and To values are removed, so bounds from an
		// earlier submit do not linger on the bus.
		if ((rs.get("cHsxmCode") == null || ((String) rs
			.get("cHsxmCode")).trim().length() == 0)
			&& (rs.get("cHsxmCodeTo") == null || ((String) rs
				.get("cHsxmCodeTo")).trim().length() == 0)) {
		    bus.remove(key_pre + "From");
		    bus.remove(key_pre + "To");
		} else {
		    // One bound may still be blank here, and it is sent exactly as entered.
		    bus.send(key_pre + "From", rs.get("cHsxmCode"));
		    bus.send(key_pre + "To",
			    rs.get("cHsxmCodeTo"));
		    // Equal bounds also set the bare code key, which lets a refresh use the $equal filter
		    // at the cWhere step.
		    if (rs.get("cHsxmCodeTo") != null
			    && rs.get("cHsxmCode") != null
			    && rs.get("cHsxmCodeTo").toString().equals(
				    rs.get("cHsxmCode").toString())) {
			bus.send(key_pre, rs.get("cHsxmCode"));
		    }
		}
	    }
	}
	// [3]核算项目：获取核算项目SQL结果集
	List rsHsxm = dbSvr.executeQuery(hsxmSqlinfo.getEso(bus));
	String fieldName = "";
	// [5]核算项目：生成前台核算项目布局
	TableLayout itemLayout = new TableLayout();
	itemLayout.setName("calItemLayout");
	itemLayout.setGroupSize(4);// 4列显示
	// For every typed item row, this loop adds a widget, a grid column, and select, where and
	// group-by text, so all four stay in the same item order.
	for (Map rs : (List<Map>) rsHsxm) {
	    // 非核算项目跳过
	    if (rs.get("cHsxmlx") == null
		    || ((String) rs.get("cHsxmlx")).trim().length() == 0)
		continue;

	    String cHsxmlx = (String) rs.get("cHsxmlx");// 核算项目Label
	    String cHsxmFName = (String) rs.get("cHsxmFName");// 核算项目FName

	    String cHsxmFNameName = cHsxmFName.replace("GUID", "Name");// 核算项目Name
	    String cHsxmFNamecode = cHsxmFName.replace("GUID", "Code");// 核算项目Code

	    // 处理核算项目各列的值
	    SqlInfo fcode = new SqlInfo("select cCode as code,cName as name from "
		    + rs.get("cHsxmTName")
		    + " where cCode>={"
		    + cHsxmFNamecode
		    + "From:cCode} and cCode<={"
		    + cHsxmFNamecode
		    + "To:cCode} and iLeaf=1" + " order by code");
	    // Leaf codes between the item's From and To bounds, kept in keyVlas under the code field
	    // for the widget step that follows.
	    List fcodeList = dbSvr.executeQuery(fcode.getEso(bus));
	    // 生成核算项目前台显示元素
	    ReferEdit re = UITools.createReferEdit(rs);
	    re.setLabelWidth("80px");
	    // Keyed by code field name, so two item rows with the same field keep only the later list.
	    keyVlas.put(cHsxmFNamecode, fcodeList);
	    itemLayout.addEntry(re);
	    // 核算项目列加入表格
	    MCol mc_hsxm = new MCol("zlfxGrid", cHsxmFNameName);
	    mc_hsxm.setLabel(cHsxmlx);
	    mc_hsxm.setSort("false");
	    mc_hsxm.setWidth("150");
	    zlfxGrid.defMCol(mc_hsxm);

	    cFieldStr += cHsxmFName + ",";
	    // The Name alias replaces the raw name column in the result, which keeps it in step with
	    // key_code's grouping.
	    cFieldStr1 += cHsxmFName + "," + cHsxmFNamecode
		    + ",'['+" + cHsxmFNamecode + "+'] '+ " + cHsxmFNameName
		    + " as " + cHsxmFNameName + ",";
	    // On a refresh with a single code on the bus, the filter is an equality. Otherwise it is a
	    // range whose bounds default to the row's own column.
	    if (bus.getString("refresh") != null
		    && bus.getString("refresh").equals("true")
		    && bus.get(cHsxmFNamecode) != null) {
		cWhere = cWhere + " and $equal(" + cHsxmFNamecode
			+ " ," + cHsxmFNamecode + ")";
	    } else {
		cWhere = cWhere
			+ " and ("
			+ cHsxmFNamecode
			+ ">= {"
			+ cHsxmFNamecode
			+ "From:v."
			+ cHsxmFNamecode
			+ "} and "
			+ cHsxmFNamecode
			+ " <= {"
			+ cHsxmFNamecode
			+ "To:v."
			+ cHsxmFNamecode
			+ "})";
	    }
	    if (cGroup.equals(""))
		cGroup = cGroup + " vvl." + cHsxmFName + "=vab."
			+ cHsxmFName;
	    else
		cGroup = cGroup + " and vvl." + cHsxmFName + "=vab."
			+ cHsxmFName;

	    // Every non-aggregate column in cFieldStr1 must appear here, or the grouped select would
	    // not be valid SQL.
	    key_code = key_code + cHsxmFName + "," + cHsxmFNamecode
		    + "," + cHsxmFNameName + ",";
	    codeStr = codeStr + cHsxmFNamecode + ",";
	    // Colons separate the sort keys, for example "aCode:bCode".
	    codeStr2 = codeStr2 + cHsxmFNamecode + ":";
	}
	// Drops the trailing separator. At least one typed item is required, because an empty string
	// makes substring(0, -1) throw.
	cFieldStr = cFieldStr.substring(0, cFieldStr.length() - 1);
	key_code = key_code.substring(0, key_code.length() - 1);
	codeStr = codeStr.substring(0, codeStr.length() - 1);
	codeStr2 = codeStr2.substring(0, codeStr2.length() - 1);
	// Sends the raw GUID list to the form as cFieldList.
	form.updateWidgetValue("cFieldList", cFieldStr, bus);
	// 如果是刷新界面的话就不更新布局了
	if (!(bus.getString("refresh") != null && bus.getString("refresh")
		.equals("true")))
	    form.updateLayout("calItemLayout", itemLayout, bus);

	// [6]核算项目：符合条件的结果集中各值显示
	Set entry = keyVlas.entrySet();
	// Handles every item whose bus value is empty. If leaf codes exist, its widget is cleared to a
	// null code/name/value map. In either case it gets a dochange script that calls doRefresh on
	// this form.
	for (Iterator it = entry.iterator(); it.hasNext();) {
	    Map.Entry m = (Map.Entry) it.next();
	    String key = (String) m.getKey();
	    List list2 = (List) m.getValue();
	    Map map = new HashMap();
	    if (bus.getValue(key) == null) {
		if (list2.size() > 0
			&& ((Map) list2.get(0)).get("code") != null) {
		    map.put("code", null);
		    map.put("name", null);
		    map.put("value", null);
		    form.updateWidgetValue(key, map, bus);
		}
		form.addEventToPageWidget(key, "dochange", "PT.wid('"
			+ form.getId() + "').doRefresh();");
	    }
	}
	
	//[8]余额（金额及外币）
        MCol mc_lastyear = new MCol("zlfxGrid", "balance");
        mc_lastyear.setLabel("余额");
        mc_lastyear.setSort("false");
        List mcList_1 = new ArrayList();
        // The foreign sub-column comes before the amount only in foreign mode. The same order is
        // used for every band below.
        if (enableForeignCurr == 1) {
            MCol mc_ojz3 = new MCol("zlfxGrid", "iBalAMT_F");
            mc_ojz3.setLabel("外币");
            mc_ojz3.setSort("false");
            mc_ojz3.setAlign("right");
            mcList_1.add(mc_ojz3);
        }
        MCol mc_ojz4 = new MCol("zlfxGrid", "iBalAMT");
        mc_ojz4.setLabel("金额");
        mc_ojz4.setSort("false");
        mc_ojz4.setAlign("right");
        mcList_1.add(mc_ojz4);

        // The balance group column is defined before the band columns.
        mc_lastyear.setChildren(mcList_1);
        zlfxGrid.defMCol(mc_lastyear);
				
	// [7]账龄分析：在前台显示账龄分析设置页面
	int nDz = 0;
	// 账龄分析结果集
	rsCheckAge = dbSvr.executeQuery(checkAgeSqlinfo.getEso(bus));
	// Band SQL and band columns are built only when age settings exist. With none, balanceSql
	// stays empty and only the item columns are selected.
	if (rsCheckAge != null && !rsCheckAge.isEmpty()) {
	    // nDz settings give nDz + 1 columns, the last one being the open-ended "over N days" band.
	    nDz = rsCheckAge.size();
	    // Bands use an exclusive lower and inclusive upper day limit. With limits 30 and 60 in
	    // business mode, the bands are (0,30], (30,60] and >60.
	    String tempTotalDay = "0";   //开始天数
	    String iTotalDay = "1";	         //截止天数
	    // 1) 取余额（本币及外币）
	    balanceSql = balanceSql
	    + ",sum(case when dTranDate<{dEndDate} and iTranType <> 101 "
	    + "and iTranType <> 102 and iTranType <> 103 and "
	    + "((cGenTranfVoucher<>'102' and iInitBalance=0 and "
            + "iCheckAMT<>0) or iCheckAMT_F<>0) "
            + "then iCheckAMT*iBalDir*iAcctDir else 0 end) as iBalAMT, ";
	    // The foreign balance sums iCheckAMT_F without the voucher-type or zero-amount condition
	    // used for the local balance.
	    if (enableForeignCurr == 1) {
	        balanceSql += "sum(case when dTranDate<{dEndDate} "
                        + "and iTranType <> 101 and iTranType <> 102 and iTranType <> 103 "
                        + "then iCheckAMT_F*iBalDir*iAcctDir else 0 end) as iBalAMT_F, ";
	    }
	    
	    // 2) 未启用业务时取最小账龄天数
	    String strSqlAge = "";
	    // A "y" value means amounts are split by band in SQL. Any other value or null yields one
	    // iCheckAge per group, and the whole balance later goes into a single band.
	    String sOption = Prefer.get("GL_Param_UseCussent");
	    if (sOption != null && sOption.equals("y")) {
	        enableCussent = 1;
	    }else{
	        cKey = cKey + "iCheckAge,";
	        // iCheckAge is the smallest positive day count up to dEndDate among debit-direction,
	        // non-initial rows. With dates 10 and 40 days back, it is 10.
	        strSqlAge = strSqlAge
	        + "min(case when iCheckAMTDir>0 and iAMT>0 and iInitBalance=0 "
	        + "and DATEDIFF(dd,dTranDate,{dEndDate})>0 and iTranType <> 101 "
	        + "and iTranType <> 102 and iTranType <> 103 "
	        + "then DATEDIFF(dd,dTranDate,{dEndDate}) else null end) as iCheckAge,";
	    }
	    
            // Every fragment starts from the leading comma in balanceSql, so it appends directly
            // after the stripped cFieldStr1.
            balanceSql += strSqlAge;

	    // Runs nDz + 1 times. Indexes 0 to nDz - 1 read the settings, and index nDz is the
	    // open-ended band.
	    for (int i = 0; i <= nDz; i++) {// 循环每个账龄分析
	
	        if (enableCussent == 1) {//启用业务
	            cKey = cKey + "iAMT" + i + ",";
	            if (enableForeignCurr == 1) {
	                cKey = cKey + "iAMT_F" + i + ",";
	            }	    
	        }
		String txt = "";
		String sCol = "";
		if (i != nDz) {
		    txt = (String) rsCheckAge.get(i).get("cBeginEndDay");// 'x天至y天'
		    if (enableCussent == 1) {//启用业务
			// iTotalDay must be a Short. It is read only in business mode, where it moves the
			// upper limit.
			iTotalDay = Short.toString(((Short) rsCheckAge.get(i).get(
				"iTotalDay")).shortValue());
			sCol = sCol + "iAMT" + i;
	                // Sums amounts whose age falls in (tempTotalDay, iTotalDay] into the iAMTi
	                // column, using the same transaction filter as iBalAMT.
	                balanceSql = balanceSql
			+ "sum(case when DATEDIFF(dd,dTranDate,{dEndDate})>"
			+ tempTotalDay
			+ " and DATEDIFF(dd,dTranDate,{dEndDate})<="
			+ iTotalDay
			+ " and iTranType <> 101 and iTranType <> 102 and iTranType <> 103 "
			+ "and ((cGenTranfVoucher<>'102' and iInitBalance=0 and "
			+ "iCheckAMT<>0) or iCheckAMT_F<>0) "
			+ "then iCheckAMT*iBalDir*iAcctDir else 0 end) as " + sCol + ",";
			if (enableForeignCurr == 1) {
	                    balanceSql = balanceSql
	                                    + "sum(case when DATEDIFF(dd,dTranDate,{dEndDate})>"
	                                    + tempTotalDay
	                                    + " and DATEDIFF(dd,dTranDate,{dEndDate})<="
	                                    + iTotalDay
	                                    + " and iTranType <> 101 and iTranType <> 102 and iTranType <> 103 "
	                                    + "then iCheckAMT_F*iBalDir*iAcctDir else 0 end) as iAMT_F" + i + ",";
			}
		    }
		} else {
		    // The last band has no upper limit. With limits 30 and 60 in business mode, the label
		    // becomes "60天以上".
		    txt = tempTotalDay + "天以上";
		    if (enableCussent == 1) {//启用业务
			sCol = sCol + "iAMT" + i;
	                balanceSql = balanceSql
			+ "sum(case when DATEDIFF(dd,dTranDate,{dEndDate})>"
			+ tempTotalDay
			+ " and iTranType <> 101 and iTranType <> 102 and iTranType <> 103 "
			+ "and ((cGenTranfVoucher<>'102' and iInitBalance=0 and "
			+ "iCheckAMT<>0) or iCheckAMT_F<>0) "
			+ "then iCheckAMT*iBalDir*iAcctDir else 0 end) as " + sCol + ",";
			if (enableForeignCurr == 1) {
			    balanceSql = balanceSql
			                    + "sum(case when DATEDIFF(dd,dTranDate,{dEndDate})>"
			                    + tempTotalDay
			                    + " and iTranType <> 101 and iTranType <> 102 and iTranType <> 103 "
	                                    + "then iCheckAMT_F*iBalDir*iAcctDir else 0 end) as iAMT_F" + i + ",";
			}
		    }	    
		}
		// 时间段修改
		tempTotalDay = iTotalDay;
		// 列表显示
		MCol matrixCol = new MCol("zlfxGrid", "amt" + i);
		matrixCol.setLabel(txt);
		matrixCol.setSort("false");
		List mcList = new ArrayList();

		// Each band column groups the foreign amount (foreign mode only), the amount and a
		// percentage. The percentage key is cRate_Fi in foreign mode and cRatei otherwise.
		if (enableForeignCurr == 1) {
		    MCol mc_ojz6 = new MCol("zlfxGrid", "iAMT_F" + i);
		    mc_ojz6.setLabel("外币");
		    mc_ojz6.setSort("false");
		    mc_ojz6.setAlign("right");
		    mcList.add(mc_ojz6);
		}
		MCol mc_ojz7 = new MCol("zlfxGrid", "iAMT" + i);
		mc_ojz7.setLabel("金额");
		mc_ojz7.setSort("false");
		mc_ojz7.setAlign("right");
		mcList.add(mc_ojz7);

		MCol mc_ojz5;
		if (enableForeignCurr == 1) {
		    mc_ojz5 = new MCol("zlfxGrid", "cRate_F" + i);
		} else {
		    mc_ojz5 = new MCol("zlfxGrid", "cRate" + i);
		}
		mc_ojz5.setLabel("%");
		mc_ojz5.setSort("false");
		mc_ojz5.setAlign("right");
		mcList.add(mc_ojz5);
		matrixCol.setChildren(mcList);
		zlfxGrid.defMCol(matrixCol);
	    }// end for(int i= 0;i<=nDz;i++)
	    // Every appended fragment ends with a comma, so only the last one is removed.
	    balanceSql = balanceSql.substring(0, balanceSql.length() - 1);
	}
    // [9]账龄分析结果取数  直接在SQL中取账龄列
	String strSql = "";
	String strSql1 = "";
	StringBuffer screenSql  = new StringBuffer();
	
	//期后数据验证取数
	String detailsSql = createSqlWithId("finance.gl.acctcheck.checkAgeAnal_getCheckAMTAfterData").getSql(); 
	
	// The after-period query selects the same columns from the detail SQL, filtered to dCheckDate
	// after the end date. Its AMT columns are later added to matching rows.
	screenSql.append("select ")
		.append(cFieldStr1.substring(0,cFieldStr1.length()-1)+ balanceSql)
		.append(" from (")
		.append(detailsSql)
		.append(") v")
		.append(" where cAcctCode = {cAccount} and iPost = {iPost:v.iPost} and dCheckDate > {dEndDate} ")
		.append(cWhere)
		.append(" group by ")
		.append(key_code);

    //查询时是否包含未过账凭证
	if (((String) bus.getValue("noTransfer")).equals("false")) {  // 不包含未过账凭证，只查询已记账凭证
	    // Sets iPost before the queries run, because the {iPost:v.iPost} placeholders are read
	    // when getEso is called. noTransfer must be present.
	    bus.send("iPost", 1);
	} else { 							 //含未过账凭证, 查询所有凭证
	    bus.send("iPost", null);
	}
	if (enableForeignCurr == 0) {
	    // Main aggregate over transactions before the end date, grouped per item combination.
	    strSql = strSql
		    + "select "
		    + cFieldStr1.substring(0, cFieldStr1.length() - 1)
		    + balanceSql
		    + " from v_GL_AC_AcctCheckInit_u_Voucher v"
		    + " where cAcctCode = {cAccount} and iPost = {iPost:v.iPost}"
		    + " and dTranDate < {dEndDate}" 
		    + cWhere
		    + " group by "
		    + key_code;
	} else {
	    strSql = strSql
		    + "select "
		    + cFieldStr1.substring(0, cFieldStr1.length() - 1)
		    + balanceSql
		    + " from v_GL_AC_AcctCheckInit_u_Voucher v"
		    + " where cAcctCode = {cAccount} and iPost = {iPost:v.iPost}"    
		    + " and dTranDate < {dEndDate}"
		    + cWhere
		    + " group by "
		    + key_code;
	}
	List result = dbSvr.executeQuery(createSql(strSql).getEso(bus));
	//期后数据验证取数
	List screen = dbSvr.executeQuery(createSql(screenSql.toString()).getEso(bus));
	// Mutates the rows of result in place, so its return value is not needed.
	getRealAgeAnalRs(cFieldStr,result,screen);
	//[10] 获取期初数   
	 Map<String, Map> taskIniMap = null;
	 String initKeyValue = "";
	 // A "y" value skips the opening-balance query entirely. Null would throw at the
	 // equalsIgnoreCase call.
	 String isIniCheckDetail = Prefer.get("GL_Param_IsIniCheckDetail");
	 // Key parts in the same order as the selected fields, so opening rows and result rows build
	 // identical keys.
	 String[] cFieldStrArray = cFieldStr.split(",");
	 int periodNum = rsCheckAge.size();
	 //查询出账套起始年，起始月
	 String startYearAndMonthsql ="select top 1 iInitYear,iInitMonth from CO_SysInit where cSubSysCode='GL'";
	 // The GL row of CO_SysInit gives the initial year and month. It must exist, because its
	 // fields are parsed without null checks.
	 Map<String,Object> tmap=dbSvr.getOneRecorder(startYearAndMonthsql, new Object[0]);
	 // 账套起始月的第一天
	 Calendar c = Calendar.getInstance();
	 // Calendar months are zero-based, so iInitMonth 7 becomes 6. The time of day is set to
	 // midnight.
	 c.set(Calendar.YEAR, Integer.parseInt(tmap.get("iInitYear").toString()));
	 c.set(Calendar.MONTH, Integer.parseInt(tmap.get("iInitMonth").toString())-1);
	 c.set(Calendar.DAY_OF_MONTH, 1);
	 c.set(Calendar.HOUR_OF_DAY, 0);
	 c.set(Calendar.MINUTE, 0);
	 c.set(Calendar.SECOND, 0);
	 c.set(Calendar.MILLISECOND, 0);
	 // 账套自定义期初值
	 if (!isIniCheckDetail.equalsIgnoreCase("y")) {
	     // Opening amounts for the initial year and month, read from the assist-book view with the
	     // same item filters. cFieldStr1 ends with a comma, so cFieldStr follows it directly.
	     String initStrSql = "select iInitAMT, iInitAMT_F, dTranDate,"+ cFieldStr1
			+ cFieldStr+ " from v_gl_ac_assistbook v"
			+ " where v.cAcctCode = {cAccount} and v.iYear="+tmap.get("iInitYear")+" and v.iMonth="+tmap.get("iInitMonth")+cWhere;
		if (StringUtils.isNotBlank(codeStr)) {
		    initStrSql += " order by " + codeStr;
		}
		List initList = dbSvr.executeQuery(createSql(initStrSql).getEso(bus));
		if (initList != null && initList.size() > 0) {
		    taskIniMap = new HashMap<String, Map>();
		    // Keys join the item GUID values with no separator, so "A" and "BC" give "ABC". A null
		    // value adds the text "null", and a duplicate key keeps the later row.
		    for (Map im: (List<Map>)initList) {
			initKeyValue = "";
			for (String cfs: cFieldStrArray) {
			    initKeyValue += im.get(cfs);
			}
			taskIniMap.put(initKeyValue, im);
		    }
		}
	}
	 // Proceeds when either source has data. Otherwise a single empty row is shown.
	 if((result!=null && !result.isEmpty())||(taskIniMap!=null&& !taskIniMap.isEmpty())){  //存在结果或期初数据
	     BigDecimal leaveRMB = new BigDecimal(0);
	     BigDecimal leaveF = new BigDecimal(0);
	     initKeyValue = "";
	    // [11]期初数填入结果集
	    for (Map re : (List<Map>) result) {
	    	if(taskIniMap!=null){
	    		//判断是否存在期初数据
	    		initKeyValue = "";
	    	    for (String cfs: cFieldStrArray) {
	    	    	initKeyValue += re.get(cfs);
	    	    }
	    		// Each matched opening row is merged once and then removed, so only unmatched
	    		// openings remain for the next step.
	    		if(taskIniMap.containsKey(initKeyValue)){
	    			Map initMap = taskIniMap.get(initKeyValue);
	    			Date startDate = new Date();//起始日期
	        	    	Date endDate = new Date();//截止日期
	        	    	// The age runs from the opening row's dTranDate, or from the first day of
	        	    	// the initial month when that is null, to dEndDate. A parse failure is
	        	    	// printed and that date stays at the current time.
	        	    	try {
	        	    	     if(initMap.get("dTranDate")==null){
	        	    		 startDate = c.getTime();
	        	    	    }else{
	        	    		startDate = sf.parse(initMap.get("dTranDate").toString());
	        	    	    }
	        	    	    endDate = sf.parse(bus.getString("dEndDate"));
	        	    	} catch (ParseException e) {
	        	    	    e.printStackTrace();
	        	    	}
	        	    	//两个日期本地毫秒数相减
			            long diff = endDate.getTime()- startDate.getTime();
			            // Day counts truncate. With limits 30, 60 and 90, a difference of 45 days
			            // gives band 1.
			            int ageScopeDay = getAgeScope((int)(diff/perDateTime));
			            //更新金额
			            if(((BigDecimal)initMap.get("iInitAMT")).compareTo(new BigDecimal(0)) != 0){
			        	    re.put("iBalAMT", ((BigDecimal)re.get("iBalAMT")).add((BigDecimal)initMap.get("iInitAMT")));
			        	    if (enableCussent == 1) {
			        	        re.put("iAMT"+ageScopeDay, ((BigDecimal)re.get("iAMT"+ageScopeDay)).add((BigDecimal)initMap.get("iInitAMT")));
			        	    }
			            }
        	    		//更新外币
        	    		if( enableForeignCurr == 1 ){ //启用外币
        	    		    // Same merge for the foreign opening amount, done only in foreign
        	    		    // mode.
        	    		    if(((BigDecimal)initMap.get("iInitAMT_F")).compareTo(new BigDecimal(0)) != 0){
        	    			re.put("iBalAMT_F", ((BigDecimal)re.get("iBalAMT_F")).add((BigDecimal)initMap.get("iInitAMT_F")));
        	    			if (enableCussent == 1) {
        	    			    re.put("iAMT_F"+ageScopeDay, ((BigDecimal)re.get("iAMT_F"+ageScopeDay)).add((BigDecimal)initMap.get("iInitAMT_F")));
        	    			}
        	    		    }
        	    		}
        	    		//处理过的期初数据在这里就删除了
        	    		taskIniMap.remove(initKeyValue);
	        	}
	    	      }
	    }
		// Opening rows with no matching result row become new rows. Their balance and band amount
		// both equal the opening amount.
		if (taskIniMap != null && taskIniMap.size() > 0) {
		    // [12]期初数不存在结果集中，添加到结果集
		    Iterator iter = taskIniMap.keySet().iterator();
		    while (iter.hasNext()) {
			String gKey = (String) iter.next();
			Map cMap = taskIniMap.get(gKey);
			Date dtTran = new Date();//起始日期
    	    	Date dtEnd = new Date();//截止日期
    	    	try {
					if(cMap.get("dTranDate")==null){
						dtTran = c.getTime();
	    	    	}else{
	    	    		dtTran = sf.parse(cMap.get("dTranDate").toString());
	    	    	}
	    	    	dtEnd = sf.parse(bus.getString("dEndDate"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
	            //两个日期本地毫秒数相减
	            long diff = dtEnd.getTime()- dtTran.getTime();
	            // Uses the same day truncation and band lookup as for matched openings.
	            int ageScopeDay = getAgeScope((int)(diff/perDateTime));
	            
			//更新金额
			cMap.put("iBalAMT", cMap.get("iInitAMT"));
			cMap.put("iAMT"+ageScopeDay, cMap.get("iInitAMT"));
		    	//更新外币
		    	if( enableForeignCurr == 1 ){ //启用外币
		    		cMap.put("iBalAMT_F", cMap.get("iInitAMT_F"));
		    		cMap.put("iAMT_F"+ageScopeDay, cMap.get("iInitAMT_F"));
		    	}
		    	result.add(cMap);
		    }
	    	}
	     // [13]计算各账龄占比并格式化金额
	    for (Map re : (List<Map>) result) {
		// These flags block percentage division when a balance is null or zero.
		boolean RMB = true;
		boolean F = true;
	    	//判断本币余额是否为空或为0
	    	if(re.get("iBalAMT")==null || ((BigDecimal)re.get("iBalAMT")).compareTo(new BigDecimal(0)) == 0){
	    	    	RMB = false;
	    	}
	        
	        //外币余额是否为空或为0
	        if(enableForeignCurr == 1){
	    	    if(re.get("iBalAMT_F")==null || ((BigDecimal)re.get("iBalAMT_F")).compareTo(new BigDecimal(0)) == 0){
	    	    	F = false;
	    	    }
	        }
	        
            // Business mode computes a rate and formats every band. Non-business mode fills only
            // the one band that holds the whole balance.
            for (int i = 0; i <= nDz; i++) {
                if (enableCussent == 1) {//启用业务
                    if(enableForeignCurr == 1){ //外币账龄
                        // The quotient is rounded to 4 places and multiplied by 100, so 1 of 3
                        // gives 33.3300 before formatting.
                        if(F && re.get("iAMT_F"+i) != null ){//外币余额不为0
                            // The quotient is kept to a scale of 4 with ROUND_HALF_UP:
                            // 1.00 / 3.00 gives 0.3333, and times 100 gives
                            // 33.3300.
                            BigDecimal divide = ((BigDecimal)re.get("iAMT_F"+i)).divide((BigDecimal)re.get("iBalAMT_F"),4,BigDecimal.ROUND_HALF_UP);
                            BigDecimal iRate = divide.multiply(new BigDecimal(100));
                            re.put("cRate_F"+i, OutputFormatPlugin.doFormat(iRate,"curr"));
                        }else{//原值为空或置为0
                            re.put("cRate_F"+i, null);
                        }
                      //金额保留小数
                        re.put("iAMT_F"+i, OutputFormatPlugin.doFormat((BigDecimal)(re.get("iAMT_F"+i)),currDecLen));
                    }else{
                    	// In local mode, the percentage is taken against the local balance and
                    	// stored as cRatei.
                    	if(RMB && re.get("iAMT"+i) != null ){//本币余额不为0
                            BigDecimal divide = ((BigDecimal)re.get("iAMT"+i)).divide((BigDecimal)re.get("iBalAMT"),4,BigDecimal.ROUND_HALF_UP);
                            BigDecimal iRate = divide.multiply(new BigDecimal(100));
                            re.put("cRate"+i, OutputFormatPlugin.doFormat(iRate,"curr"));
                        }else{
                            re.put("cRate"+i, null);
                        }
                    }
                    // Local band amounts use the "curr" pattern in both currency modes.
                    re.put("iAMT"+i, OutputFormatPlugin.doFormat((BigDecimal)(re.get("iAMT"+i)),"curr"));
                	 
                } else {//不启用业务
                    //不启用业务归到较大的账龄上
                    if (re.get("iCheckAge") != null && (i == nDz || ((Short)rsCheckAge.get(i).get("iTotalDay")).shortValue() >= ((Integer)(re.get("iCheckAge"))).intValue())) {
                        // The balance goes to the first band whose limit is at least iCheckAge, or
                        // to the last band. With limits 30 and 60, an age of 45 selects band 1
                        // with a rate of "100". A null iCheckAge leaves every band empty.
                        re.put("iAMT"+i, OutputFormatPlugin.doFormat((BigDecimal)(re.get("iBalAMT")),currDecLen));
                        re.put("cRate"+i, "100");
                        if(enableForeignCurr == 1){ //外币账龄
                            re.put("iAMT_F"+i, OutputFormatPlugin.doFormat((BigDecimal)(re.get("iBalAMT_F")),currDecLen));
                            re.put("cRate_F"+i, "100");
                        }
                        break;
                    }
                }
                
            }//end for(int i= 0;i<=nDz;i++)
            // Balances and opening amounts are formatted last, after every rate has used them as
            // BigDecimal.
            re.put("iBalAMT", OutputFormatPlugin.doFormat((BigDecimal)(re.get("iBalAMT")),"curr"));
            re.put("iInitAMT", OutputFormatPlugin.doFormat((BigDecimal)(re.get("iInitAMT")),"curr"));
            if(enableForeignCurr == 1){ //外币账龄
              re.put("iBalAMT_F", OutputFormatPlugin.doFormat((BigDecimal)(re.get("iBalAMT_F")),currDecLen));
              re.put("iInitAMT_F", OutputFormatPlugin.doFormat((BigDecimal)(re.get("iInitAMT_F")),currDecLen));
            }
	    }//end for
	}else {
	    // A single empty row is added when there are no result rows and no opening rows.
	    result.add(new HashMap());
	}

	System.out.println("账龄分析共耗时："+(System.currentTimeMillis()-begin)+"ms");
	// Flushes the accumulated column definitions before the rows are sent to the grid.
	zlfxGrid.flush();
	// Sorts by the item code fields in item order.
	ListUtil.sort(result, codeStr2);
	form.updateWidgetValue("zlfxGrid", result, bus);
	bus.send("queryResult", result);
	
	System.out.println("账龄分析页面显示完成共耗时："+(System.currentTimeMillis()-begin)+"ms");
    }    
    
    /**
     * 根据天数取所属账龄区间序号
     */
    private int getAgeScope(int tempDay){
	// Returns -1 when no bands are configured.
	if(rsCheckAge==null||rsCheckAge.size()==0){
	    return -1;
	}
	// Returns the first band whose limit is not below the day count. Negative counts fall into
	// band 0.
	int fit = -1;
        for(int index = 0; index < rsCheckAge.size(); index++){	
            // The comparison is inclusive, so a day count equal to a limit stays in that band.
            // With limits 30, 60, 90, a count of 30 returns 0 and 95 returns 3, the open-ended
            // band.
            if(tempDay <= Integer.parseInt(rsCheckAge.get(index).get("iTotalDay").toString())){
        	fit = index;
        	break;
            }
        }
        // A count above every limit maps to the open-ended band, whose index equals the number of
        // settings.
        if(fit ==-1){
            fit = rsCheckAge.size();
        }
        return fit;
    }




    /**
     * 期后数据作用到结果集
     * 	原始数据科目核算项目找到对应行重新算金额
     * @param cFieldStr 核算项目字段
     * @param result 原始结果集
     * @param screen 期后数据
     * return result
     */
    private List<Map> getRealAgeAnalRs(String cFieldStr,List<Map> result,List<Map>screen){
    	
    	// Leaves result unchanged when either list is null or empty.
    	if(result==null || result.isEmpty() || screen==null || screen.isEmpty()){
    		return result;
    	}else{
    	    // The same field order as the row keys is used when comparing.
    	    String[] fields = cFieldStr.split(",");
    	    for(Map map:result){
    	    	for(Map m:screen){
    		    // A result row matches a screen row only if every item field is equal. Only the
    		    // first matching screen row is applied, because of the break.
    		    boolean flag = true;    
    		    for(int i=0;i<fields.length;i++){
    			if(!map.get(fields[i]).equals(m.get(fields[i]))){
    			    flag = false;  
    			    break;	
    			}
    		    }
    		    if(flag){
    			Set<String> set = m.keySet();
    			Iterator iter = set.iterator();
    			while(iter.hasNext()){
    			    String key = (String) iter.next();
    			    // Adds every column whose name contains "AMT", such as iBalAMT and iAMT0. Both
    			    // values must be BigDecimal.
    			    if(key.contains("AMT")){
    				map.put(key, ((BigDecimal)map.get(key)).add((BigDecimal)m.get(key)));
    			    } 
    			}
    			break;
    		    }
    		}   		
    	    }   		
    	}
    	// Returns the same list that was passed in, now updated in place.
    	return result;	
    }
}
