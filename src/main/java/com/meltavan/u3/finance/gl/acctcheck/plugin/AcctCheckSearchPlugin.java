/*
 * Runs the write-off search by extending a configured SQL text with the analysis items chosen on
 * the form. It then loads open items into two grids: direction -1 fills hxGrid and direction 1
 * fills dhxGrid. Each analysis item adds a visible name column and a hidden GUID column to both
 * grids, plus an optional code range condition and an order key. After loading, it writes labels
 * and helper values back to form widgets, among them cFieldList, cFieldNList, cOperator and
 * iPrecision, which are the names AcctCheckPlugin reads on submit.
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
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcctCheckSearchPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * sqlinfo is the base grid query, whose raw text is edited here; sqlinfoCur returns the
	 * currency row holding cOperator.
	 */
	private SqlInfo sqlinfo, sqlinfoCur;

	public void setValue(String key, String value){
		if("sqlid".equals(key)){
			sqlinfo = createSqlWithId(value);
		} else if ("sqlidCur".equals(key)) {
			sqlinfoCur = createSqlWithId(value);
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus dataBus) {
		DbSvr sql = getDbService();
		String cAccountName = "", cCurName = "", cHsxm = "", cCurDecLen="";
		// The decimal length comes from a preference. It formats the displayed amounts and is
		// handed to the form as iPrecision.
		cCurDecLen = Prefer.get("GL_Param_CurrDecLen");// 获取币种精度设置
		if (dataBus.getValue("cAcctName") != null) {
			cAccountName = (String) dataBus.getValue("cAcctName");
		}
		if (dataBus.getValue("cCurName") != null) {
			cCurName = (String) dataBus.getValue("cCurName");
		}
		String selSql = sqlinfo.clone().getRawSql();
		String cFName = "";
		String orderSql = "";
		String cFieldList = "";
		String cFieldNames = "";
		// 附加的查询列
		String selFields = "";
		// 附加的核算项目编码条件
		String condSql = "";
		List<Map<String, String>> list;
		Map<String, String> m = new HashMap<String, String>();
		list = sql.executeQuery(sqlinfoCur.getEso(dataBus));
		Map operator;
		// Only the first row of the currency query is used; when it returns no rows, a default
		// with no operator and rate 1 is added.
		if (list == null || list.isEmpty()) {
			operator = new HashMap<String, String>();
			operator.put("cOperator", null);
			operator.put("iCurRate", 1);
			list.add(operator);
		}
		operator = list.get(0);
		MatrixCmd hxCmd = form.getMatrixCmd("hxGrid", dataBus);
		MatrixCmd dhxCmd = form.getMatrixCmd("dhxGrid", dataBus);

		if (dataBus.getValue("hsxm") != null) {
			List<Map<String, String>> conds = (List<Map<String, String>>) dataBus
					.getValue("hsxm");
			String loop_cHsxmName = "";
			String loop_cHsxmName1 = "";
			String loop_cHsxmName2 = "";
			for (Map<String, String> cond : conds) {
				loop_cHsxmName = "";
				loop_cHsxmName1 = "";
				loop_cHsxmName2 = "";
				if (cond.get("cHsxmlx") == null
						|| cond.get("cHsxmlx").trim().length() == 0) {
					continue;
				}
				String fName = cond.get("cHsxmlx");
				// The column name must be a plain identifier, because it is concatenated into the
				// SQL text and the grid column definitions.
				if (!cond.get("cHsxmFName").matches("[A-Za-z_][A-Za-z0-9_]*")) {
					throw new IllegalArgumentException("cHsxmFName");
				}
				// The Name and Code columns are derived by replacing GUID, so cDeptGUID gives
				// cDeptName and cDeptCode.
				String fTblName = cond.get("cHsxmFName").replace("GUID", "Name");
				String fTblCode = cond.get("cHsxmFName").replace("GUID", "Code");
				cFieldList = cFieldList + cond.get("cHsxmFName") + ",";
				cFieldNames = cFieldNames + fName + ",";
				if (cond.containsKey("cHsxmName")
						&& cond.get("cHsxmName") != null) {
					loop_cHsxmName1 = cond.get("cHsxmName");
				}
				if (cond.containsKey("cHsxmNameTo")
						&& cond.get("cHsxmNameTo") != null) {
					loop_cHsxmName2 = cond.get("cHsxmNameTo");
				}
				if (loop_cHsxmName1.equals("") && loop_cHsxmName2.equals("")) {
					cHsxm = cHsxm + fName + " 全部； ";
				} else {
					cHsxm = cHsxm + fName + " " + loop_cHsxmName1 + " - "
							+ loop_cHsxmName2 + "；";
				}
				// The Name column is shown. The GUID column is hidden, so each row still carries
				// the id values that are written with the write-off records.
				MCol mcol= new MCol("dhxGrid",fTblName);
				mcol.setLabel(fName);
				mcol.setSort("false");
				mcol.setWidth("150");
				dhxCmd.defMCol(mcol);
				mcol = new MCol("hxGrid",fTblName);
				mcol.setLabel(fName);
				mcol.setSort("false");
				mcol.setWidth("150");
				hxCmd.defMCol(mcol);
				mcol= new MCol("dhxGrid",cond.get("cHsxmFName"));
				mcol.setLabel(fName + "ID");
				mcol.setSort("false");
				mcol.setHidden("true");
				dhxCmd.defMCol(mcol);
				mcol = new MCol("hxGrid",cond.get("cHsxmFName"));
				mcol.setLabel(fName + "ID");
				mcol.setSort("false");
				mcol.setHidden("true");
				hxCmd.defMCol(mcol);
				// Range bounds become named placeholders filled from the bus, such as {cDeptCode}
				// and {cDeptCodeTo}. A blank bound adds no condition.
				if (cond.get("cHsxmCode") != null
						&& cond.get("cHsxmCode").trim().length() > 0) {
					condSql = condSql + " and " + fTblCode + ">= {" + fTblCode
							+ "}";
					dataBus.send(fTblCode, cond.get("cHsxmCode"));
				}
				if (cond.get("cHsxmCodeTo") != null
						&& cond.get("cHsxmCodeTo").trim().length() > 0) {
					condSql = condSql + " and " + fTblCode + "<= {" + fTblCode
							+ "To}";
					dataBus.send(fTblCode + "To", cond.get("cHsxmCodeTo"));
				}

				orderSql = orderSql + fTblCode + ",";
				// Shows the name as "[code] name" under the Name column, using + for string
				// concatenation in the SQL.
				selFields = selFields + "'['+" + fTblCode + "+'] '+ " + fTblName
						+ " as " + fTblName + ",";
			}
			// Drops the trailing separator of each list. For cHsxm this removes the last
			// character, which is either the full-width semicolon or the trailing space.
			if (cFieldList.length() > 0) {
				cFieldList = cFieldList.substring(0, cFieldList.length() - 1);
				cFieldNames = cFieldNames.substring(0, cFieldNames.length() - 1);
				cHsxm = cHsxm.substring(0, cHsxm.length() - 1);
			}
		}
		String gridFields = selFields + cFieldList ;

		String orderby = (String) dataBus.getValue("orderby");
		// 排序只取查询所选的列
		if (orderby != null && !Arrays.asList(selSql.substring(selSql.indexOf("select ") + 7, selSql.indexOf(" from ")).trim().split("\\s*,\\s*")).contains(orderby)) {
			throw new IllegalArgumentException("orderby");
		}
		orderSql = orderSql + orderby;
		orderSql = orderSql + ",cVouName";
		// The extra columns go just before the first "from", and the range conditions and order
		// clause are appended at the end, so the base text must end with its where clause.
		SqlInfo gridSql = createSql(selSql.substring(0, selSql.indexOf("from ")) + (gridFields.length() > 0 ? "," + gridFields : "")
				+ selSql.substring(selSql.indexOf(" from ")) + condSql + " order by " + orderSql);

		// noTransfer "false" sets iPost to 1, and any other value clears it.
		if (((String) dataBus.getValue("noTransfer")).equals("false")) {
			dataBus.send("iPost", 1);
		} else {
			dataBus.send("iPost", null);
		}
		if (dataBus.getValue("iAMT") != null) {
			dataBus.send("iAMT", new BigDecimal((String) dataBus.getValue("iAMT")));
		}
		if (dataBus.getValue("iAMTTo") != null) {
			dataBus.send("iAMTTo",
					new BigDecimal((String) dataBus.getValue("iAMTTo")));
		}
        String sqlTmp = gridSql.getEso(dataBus).toStaticSql();
        // whereSQL is the rendered filter from " and iPost" up to "order by", so the base SQL must
        // contain " and iPost".
        String whereSQL = sqlTmp.substring(sqlTmp.indexOf(" and iPost"), sqlTmp.indexOf("order by"));

        System.out.println("核销sql:" + whereSQL);

		String dhxN = "dhxGrid";
		String hxN = "hxGrid";
		List<Map> resultList;
		// The loop variable only steps through -1 and 1 to set iCheckAMTDir: -1 loads hxGrid and 1
		// loads dhxGrid.
		for (int iPost = -1; iPost < 2; iPost = iPost + 2) {
			dataBus.send("iCheckAMTDir", iPost);
			resultList = sql.executeQuery(gridSql.getEso(dataBus));
			if (resultList == null || resultList.isEmpty()) {
			} else {
				int size = resultList.size();
				for (int i=0;i<size;i++) {
					Map tmp = resultList.get(i);
					// Rows with nothing left to check at currency scale are removed, and i and
					// size step back so the following row is not skipped.
					if (OutputFormatPlugin.compare((BigDecimal)tmp.get("iCheckAMT_F"), 0, "curr")==0){
						resultList.remove(i);
						i=i-1;
						size=size-1;
					}else{
						tmp.put("dTranDate", OutputFormatPlugin.doFormat(tmp.get("dTranDate"),"date"));
						// iCheckAMT_F_H is the amount already checked, iAMT_F minus the remaining
						// iCheckAMT_F. The display copies are absolute values, and negative items
						// are styled red.
						tmp.put("iCheckAMT_F_H",((BigDecimal)tmp.get("iAMT_F")).subtract((BigDecimal)tmp.get("iCheckAMT_F")));
						tmp.put("d_iAMT_F",OutputFormatPlugin.doFormat(((BigDecimal)tmp.get("iAMT_F")).abs(),cCurDecLen));
						tmp.put("d_iCheckAMT_F",OutputFormatPlugin.doFormat(((BigDecimal)tmp.get("iCheckAMT_F")).abs(),cCurDecLen));
						tmp.put("d_iCheckAMT_F_H",OutputFormatPlugin.doFormat(((BigDecimal)tmp.get("iCheckAMT_F_H")).abs(),cCurDecLen));
						if (((BigDecimal)tmp.get("iAMT_F")).compareTo(new BigDecimal(0))<0){
							tmp.put("_style", "color:red");
						}
					}
				}
			}
			if (iPost < 0) {
				hxCmd.flush();
				form.updateWidgetValue(hxN, resultList, dataBus);
			} else {
				dhxCmd.flush();
				form.updateWidgetValue(dhxN, resultList, dataBus);
			}
		}
		form.updateWidgetValue("cAccount", cAccountName, dataBus);
		form.updateWidgetValue("cCurName", cCurName, dataBus);
		form.updateWidgetValue("cHsxm", cHsxm, dataBus);
		form.updateWidgetValue("cFieldList", cFieldList, dataBus);
		form.updateWidgetValue("cFieldNList", cFieldNames, dataBus);
		// These widgets carry the same names that AcctCheckPlugin reads when the write-off is
		// submitted.
		form.updateWidgetValue("cOperator", operator.get("cOperator"), dataBus);
		form.updateWidgetValue("whereSQL", whereSQL, dataBus);
		form.updateWidgetValue("iPrecision", cCurDecLen, dataBus);
	}
}
