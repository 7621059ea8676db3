package com.meltavan.u3.gl.pz.manager;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.a6.finance.ca.checkvoucher.CommonVoucherImporter;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.gl.voucher.write.plugin.GlVoucherCancelWriteAccountList;
import com.meltavan.u3.gl.voucher.write.plugin.GlVoucherWriteAccountList;
import com.meltavan.u3.gl.voucher.write.plugin.GlVoucherWriteUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PzManager extends AbstractTransactionPlugin {

	public Map getVoucherListByCoQqury(Map m, int cur) {

		String cGUIDArrS = "";
		if (m.get("pzCGUIDArrS") != null) {
			cGUIDArrS = m.get("pzCGUIDArrS").toString().trim();
		}

		Map res = new HashMap();
		List list = new ArrayList();
		int totalNum = 0;
		StringBuffer sql = new StringBuffer();

		// "where 0=0" lets every later filter be appended with " and". Only the voucher line with
		// iRows=1 is joined. The string starts at " from" so each query below, and the caller
		// through "SQL", can put its own select list in front.
		sql.append(
				" from V_GL_Voucher vgva inner join pl_user pus on vgva.cCreatorGUID=pus.cPKID left outer join gl_voucherline glvcl on vgva.cGUID=glvcl.cVouGUID and glvcl.iRows=1 where 0=0 ");

		if (cGUIDArrS.length() > 0) {
			sql.append(" and vgva.cGUID in (" + quoteGuidList(cGUIDArrS) + ")");
		}
		if (cur == 1) {
			int curPage = Integer.parseInt(m.get("current").toString());
			int pagesize = Integer.parseInt(m.get("pagesize").toString());
			int firstRowIndex = 0;

			// A pagesize of -1 means no paging. Every matching voucher and its lines are returned,
			// with pagenum 0 and current 1.
			if (pagesize == -1) {
				String getList = "select vgva.* " + sql.toString();
				getList = getList
						+ " order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc";
				list = this.getAccount().getListResult(getList);
				getList = "select * from v_gl_voucherline vgvla where cvouguid in (select vgva.cguid "
						+ sql.toString() + ")";
				List mxList = this.getAccount().getListResult(getList);
				res.put("list", list);
				res.put("mxlist", mxList);
				res.put("pagenum", 0);
				res.put("current", 1);

			} else { // 分页
				String getTotalNum = "select count(*) as totalnum" + sql.toString();
				totalNum = Integer.parseInt(getAccount()
						.getOneRecorder(getTotalNum).get("totalnum").toString());
				// This is a ceiling division: 25 rows at 10 per page gives 3 pages, and 20 rows
				// gives 2.
				int pageNum = totalNum % pagesize == 0 ? (totalNum / pagesize)
						: (totalNum / pagesize + 1);

				if (curPage > pageNum)
					curPage = pageNum;
				// With no rows, pageNum is 0, so the page is forced to 1. toolMaxRow then becomes
				// 0 and TOP 0 returns nothing.
				if (curPage == 0)
					curPage = 1;
				firstRowIndex = pagesize * curPage;
				int toolMaxRow = pagesize;
				if (totalNum > 0) {
					if (firstRowIndex > totalNum) {
						if (totalNum == pagesize * (curPage - 1)) {
							curPage -= 1;
							if (curPage <= 0)
								curPage = 1;
							firstRowIndex = pagesize * curPage;
						} else {
							// A partial last page is shortened to the rows that remain. With 25
							// rows and pagesize 10, page 3 has 25 - 20 = 5 rows.
							toolMaxRow = (totalNum - pagesize * (curPage - 1));
						}
					}
				} else {
					toolMaxRow = 0;
				}

				// Paging picks the rows by nesting two TOP queries. The inner query takes the
				// first pagesize*curPage vouchers in ascending order, and the outer query takes
				// the last toolMaxRow of those by sorting descending. For example, with pagesize
				// 10, 25 vouchers and page 3, the inner query returns 25 rows and the outer query
				// returns rows 25 down to 21.
				String getList = "select top " + toolMaxRow
						+ " * from v_gl_voucher vgv2 where vgv2.cguid in "
						+ "(select top " + firstRowIndex + " vgva.cguid "
						+ sql.toString()
						+ " order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc,dVouDate asc,vgva.cguid desc) ";
				getList = getList + "order by iYear*12+iMonth desc,cVouTypeGUID desc,cast(vgv2.cCode as integer) desc,dVouDate desc,vgv2.cguid desc";
				List mxList = this.getAccount().getListResult(getList);
				// The outer query returned the page in descending order, so reversing it restores
				// the ascending order used for display.
				Collections.reverse(mxList);
				// Detail lines for the same page repeat the same two TOP subqueries, so they cover
				// exactly the vouchers in "list". They are ordered by iRows.
				getList = "select * from v_gl_voucherline vgvl where vgvl.cvouguid in "
						+ "(select top " + toolMaxRow
						+ " vgv2.cguid from v_gl_voucher vgv2 where vgv2.cguid in "
						+ "(select top " + firstRowIndex + " vgva.cguid "
						+ sql.toString()
						+ " order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc,dVouDate asc,vgva.cguid desc) ";
				getList = getList
						+ " order by iYear*12+iMonth desc,cVouTypeGUID desc,cast(vgv2.cCode as integer) desc,dVouDate desc,cguid desc) order by iRows";
				List mmxList = this.getAccount().getListResult(getList);
				res.put("mxlist", mmxList);
				res.put("list", mxList);
				res.put("pagenum", pageNum);
				res.put("current", curPage);

			}

			// 全部凭证GUID的浏览顺序，用于上一张、下一张
			String cgbrSql = "select vgva.cGUID" + sql.toString()
					+ " order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc";
			List getBroseAll = this.getAccount().getListResult(cgbrSql);
			String[] zz = new String[getBroseAll.size()];
			for (int i = 0; i < getBroseAll.size(); i++) {
				Map item = (Map) getBroseAll.get(i);
				zz[i] = item.get("cGUID").toString();
			}
			res.put("browseArr", zz);

		}
		res.put("SQL", sql.toString());

		return res;
	}

	/**
	 * Turns a comma-separated GUID list into quoted SQL literals. One pair of surrounding quotes
	 * is removed and inner quotes are doubled. For example, "'a', b" becomes 'a','b' and x'y
	 * becomes 'x''y'. An empty item between commas becomes ''.
	 */
	private static String quoteGuidList(String guids) {
		StringBuilder b = new StringBuilder();
		for (String item : guids.split(",")) {
			String v = item.trim();
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
				v = v.substring(1, v.length() - 1);
			}
			if (b.length() > 0) {
				b.append(",");
			}
			b.append("'").append(v.replace("'", "''")).append("'");
		}
		return b.toString();
	}

	/**
	 * 获取凭证打印的主体数据
	 * 
	 * @param m
	 */
	public List getPzPrintList(Map m) {
		String canPrintDisabled = this.getCS("GL_CanPrintDisabledVou");  // 是否可以打印作废凭证

		StringBuffer sql = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		sql.append(
				"select gl_voucher.cGUID from gl_voucher inner join GL_VoucherType gvt"
						+ " on gl_voucher.cVouTypeGUID=gvt.cGUID "
						+ " inner join pl_user on gl_voucher.cCreatorGUID=pl_user.cPKID where 1=1 ");

		// An empty or missing setting allows only status 1. "y" also allows status 2, and "n"
		// allows only status 1. Any other value adds no status filter.
		if (canPrintDisabled == null || "".equals(canPrintDisabled)) {
			sql.append(" and gl_voucher.iStatus=1 ");
		} else {
			if ("y".equalsIgnoreCase(canPrintDisabled)) { // 可以打印作废凭证
				sql.append(" and (gl_voucher.iStatus=1 or gl_voucher.iStatus=2) ");
			} else if ("n".equalsIgnoreCase(canPrintDisabled)) { // 不能打印作废凭证
				sql.append(" and gl_voucher.iStatus=1 ");
			}
		}

		if (m.get("pzlx") != null && !m.get("pzlx").equals("")) {
			sql.append(" and cVouTypeGUID=?");
			params.add(m.get("pzlx").toString());
		}
		// pzhfw is a comma-separated list of codes or "from-to" ranges. For example, "1-5,8"
		// matches numeric codes 1 through 5 or code 8.
		if (m.get("pzhfw") != null && !m.get("pzhfw").equals("")) {
			sql.append(" and (");
			String[] ss = m.get("pzhfw").toString().split(",");
			for (int i = 0; i < ss.length; i++) {
				sql.append(i == 0 ? "" : " or ");
				if (ss[i].indexOf("-") >= 0) {
					String[] sss = ss[i].split("-");
					sql.append("(cast(gl_voucher.cCode as integer)>=?").append(
							" and cast(gl_voucher.cCode as integer)<=?").append(")");
					params.add(sss[0]);
					params.add(sss[1]);
				} else {
					sql.append("gl_voucher.cCode=?");
					params.add(ss[i]);
				}
			}
			sql.append(")");
		}

		// 制单期间区间
		if (m.get("year_q") != null && !m.get("year_q").equals("")) {
			// The month is read only when the matching year is given. Both are folded into
			// iYear*12+iMonth to compare against the period.
			if (!m.get("month_q").equals("")) {
				int year = Integer.parseInt(m.get("year_q").toString());
				int month = Integer.parseInt(m.get("month_q").toString());
				sql.append(" and iYear*12+iMonth>=").append((year * 12 + month));
			}
		}
		if (m.get("year_z") != null && !m.get("year_z").equals("")) {
			if (!m.get("month_z").equals("")) {
				int year = Integer.parseInt(m.get("year_z").toString());
				int month = Integer.parseInt(m.get("month_z").toString());
				sql.append(" and iYear*12+iMonth<=").append((year * 12 + month));
			}
		}

		// 记账状态和制单人
		if (m.get("postStatus") != null && !m.get("postStatus").equals("")) {
			String postStatus = m.get("postStatus").toString();
			if (postStatus.equals("1"))
				sql.append(" and cPosterGUID is not null");
			else if (postStatus.equals("2"))
				sql.append(" and cPosterGUID is null");
		}
		if (m.get("Creator") != null && !m.get("Creator").equals("")) {
			sql.append(" and cCreatorGUID=?");
			params.add(m.get("Creator").toString());
		}

		String templateType = m.get("templateType") == null ? ""
				: m.get("templateType").toString();

		// 打印范围判断
		int fanwei = Integer.parseInt(m.get("fanwei").toString());
		// Template filtering applies only when fanwei is 0. "pz_je" keeps vouchers with no foreign
		// currency and no quantity lines, and "pz_slwb" keeps those with either.
		if (fanwei == 0) {
			if (templateType.equals("pz_je")) { // 金额凭证：无外币、无数量
				sql.append(
						" and iForeignCur=0 and gl_voucher.cGUID not in (select Distinct cVouGUID from gl_voucherline where cUOMGUID!='')");
			} else if (templateType.equals("pz_slwb")) {// 数量外币凭证：有外币或有数量
				sql.append(
						" and (iForeignCur=1 or gl_voucher.cGUID in (select Distinct cVouGUID from gl_voucherline where cUOMGUID!=''))");
			}
		}

		sql.append(
				" order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(gl_voucher.cCode as integer) asc");
		// The finished query, including its order by, goes through the data-right wrapper before
		// it runs.
		sql = new StringBuffer(RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql.toString()));

		List list = this.getAccount().getListResult(sql.toString(), params.toArray());

		return list;
	}

	/**
	 * 
	 * void 方法出错时候事务回滚需要事务接口
	 * 
	 * @param messageForm
	 * @param context
	 */
	public void doSubmitInTransaction(AbstractForm messageForm,
			DataMsgBus context) {
		if (context.isAction("saveVoucher")) {
			saveVoucher((Map) context.getValue("vouM"));
		} else if (context.isAction("saveVoucherList")) {
			List list = (List) context.getValue("vouList");
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				Map item = (Map) iter.next();
				this.saveVoucher(item);
			}
		} else if (context.isAction("saveTempVoucherList")) {
			List list = (List) context.getValue("vouList");
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				Map item = (Map) iter.next();
				this.saveTempVoucher(item);
			}

		} else if (context.isAction("saveVouAffixs")) {// 保存凭证的附件
			this.batchSaveVouAffix((Map) context.getValue("vouAffixLM"),
					(String) context.getValue("cAcctId"));
		} else if (context.isAction("deleteVoucher")) {
			deleteVoucher(context);
		} else if (context.isAction("cashier")) {
			cashierVoucher(context);
		} else if (context.isAction("uncashier")) {
			String cGUID = context.getValue("cGUID").toString();
			// Header and lines get the same nanoTime stamp, so they can be matched as one change.
			String cTimeStamp = String.valueOf(System.nanoTime());
			String update = "update gl_voucher set cCashierGUID=null,cTimeStamp='"
					+ cTimeStamp + "' where cGUID=?";
			this.getAccount().update(update, new Object[] { cGUID });
			update = "update gl_voucherline set cTimeStamp='"
					+ cTimeStamp + "' where cvouGUID=?";
			this.getAccount().update(update, new Object[] { cGUID });
			// 出纳记账方式不是"full"时，取消出纳签字要删除相关的银行、现金日记账
			if (!"full".equals(Prefer.get("U3_CA_TallyType"))) {
				unDjrjz(cGUID);
			}
		} else if (context.isAction("poster")) {
			List voucherList = new ArrayList();
			voucherList.add(context.getValue("cGUID").toString());
			String posterGUID = context.getValue("userId").toString();

			// Book entries are written first, and the check and expense steps then run on the same
			// GUID list. batchPost passes no poster GUID.
			new GlVoucherWriteAccountList().addGlAccountAndAssitBook(
					voucherList, posterGUID);
			GlVoucherWriteUtils.exeCheck(voucherList);
			GlVoucherWriteUtils.exeExpned(voucherList);
		} else if (context.isAction("unpost")) {
			List voucherList = new ArrayList();
			voucherList.add(context.getValue("cGUID").toString());
			new GlVoucherCancelWriteAccountList()
					.minusGlAccountAndAssitBook(voucherList);
			GlVoucherWriteUtils.exeExpnedCancel(voucherList);
		} else if (context.isAction("batchPost")) {
			List voucherList = (List) context.getValue("cGUIDList");
			new GlVoucherWriteAccountList().addGlAccountAndAssitBook(
					voucherList, null);
			GlVoucherWriteUtils.exeCheck(voucherList);
			GlVoucherWriteUtils.exeExpned(voucherList);
		} else if (context.isAction("batchUnPost")) {
			List voucherList = (List) context.getValue("cGUIDList");
			new GlVoucherCancelWriteAccountList()
					.minusGlAccountAndAssitBook(voucherList);
			GlVoucherWriteUtils.exeExpnedCancel(voucherList);
		} else if (context.isAction("zuofei")) {
			String cGUID = context.getValue("cGUID").toString();
			// flag is written as the status of the voucher, its lines and its cash-flow lines,
			// with one shared stamp.
			String flag = context.getValue("flag").toString();
			String cTimeStamp = String.valueOf(System.nanoTime());
			String voudateSql = "update gl_voucher set istatus=?"
					+ ",cTimeStamp='" + cTimeStamp + "' where cGUID=?";
			this.getAccount().update(voudateSql, new Object[] { flag, cGUID });
			voudateSql = "update gl_voucherline set istatus=?"
					+ ",cTimeStamp='" + cTimeStamp + "' where cvouGUID=?";
			this.getAccount().update(voudateSql, new Object[] { flag, cGUID });
			voudateSql = "update gl_voucherlinecashflow set istatus=?"
					+ ",cTimeStamp='" + cTimeStamp + "' where cvouGUID=?";
			this.getAccount().update(voudateSql, new Object[] { flag, cGUID });
		} else if (context.isAction("unaudit")) {  // 取消审核凭证
			String cGUID = context.getValue("cGUID").toString();
			String cTimeStamp = String.valueOf(System.nanoTime());
			String update = "update gl_voucher set cAuditorGUID=null,dAuditDate=null,"
					+ "cAuditMemo=null,iAuditStatus=0,cTimeStamp='"
					+ cTimeStamp + "' where cGUID=?";
			this.getAccount().update(update, new Object[] { cGUID });
			update = "update gl_voucherline set cTimeStamp='"
					+ cTimeStamp + "' where cVouGUID=?";
			this.getAccount().update(update, new Object[] { cGUID });
		} else if (context.isAction("unauditall")) { // 全部取消审核凭证
			String year = context.getValue("iYear").toString();
			String month = context.getValue("iMonth").toString();
			String ly = context.getValue("ly").toString();
			String cTimeStamp = String.valueOf(System.nanoTime());
			String allPrivPzGUIDS = this.getAllPzGUIDSbyUserGUID(SecurityService
					.getUserId(), year, month);
			List unAuditList = this.getAllPzGUIDSWithNoR(allPrivPzGUIDS);
			// Both updates below reuse these parameters. Each adds "cSysType=?" under the same
			// condition, so the placeholders stay as year, month and optionally ly.
			List<Object> params = new ArrayList<Object>();
			params.add(year);
			params.add(month);
			// Only vouchers that are valid (iStatus=1), unposted and audited in the period are
			// cleared. Vouchers with any line that has check amounts or an import into the cashier
			// module are excluded.
			String update = "update gl_voucher set cAuditorGUID=null,dAuditDate=null,cAuditMemo=null,iAuditStatus=0,cTimeStamp='"
					+ cTimeStamp
					+ "' where cGUID in(select cguid from gl_voucher where iStatus=1 and cPosterGUID is null and cAuditorGUID is not null"
					+ " and iYear=?"
					+ " and iMonth=?"
					+ " and "
					+ "cguid not in ( select DISTINCT(cvouguid) from gl_voucherline where icheckamt!=0 or icheckamt_f!=0 or icaimport=1 )";
			if (!"".equals(ly)) {
				update = update + " and cSysType=?";
				params.add(ly);
			}
			update = update
					+ ")";

			String inSqlStr = "";
			// The GUIDs are joined as they are, so each must already be a quoted SQL literal.
			if (unAuditList != null && unAuditList.size() > 0) {
				String tmpStr = "(";
				for (Iterator iter = unAuditList.iterator(); iter.hasNext();) {
					String oneStr = (String) iter.next();
					tmpStr += oneStr + ",";
				}
				tmpStr = tmpStr.substring(0, tmpStr.length() - 1);
				inSqlStr = tmpStr + ")";
			}

			if (!"".equals(inSqlStr)) {
				update = update + " and cguid not in" + inSqlStr;
			}
			this.getAccount().update(update, params.toArray());

			update = "update gl_voucherline set cTimeStamp="
					+ "'" + cTimeStamp + "' where cVouGUID  in(select cguid from gl_voucher where iStatus=1 and cPosterGUID is null "
					+ "and cAuditorGUID is not null"
					+ " and iYear=?"
					+ " and iMonth=?"
					+ " and "
					+ "cguid not in ( select DISTINCT(cvouguid) from gl_voucherline where icheckamt!=0 or icheckamt_f!=0 or icaimport=1 )";
			if (!"".equals(ly)) {
				update = update + " and cSysType=?";
			}
			update = update + ")";
			if (!"".equals(inSqlStr)) {
				update = update + " and cvouguid not in" + inSqlStr;
			}
			this.getAccount().update(update, params.toArray());

		} else if (context.isAction("audit")) {
			auditVoucher(context);
		} else if (context.isAction("saveTpl")) {
			saveVoucherTpl(context);
		} else if (context.isAction("deleteTpl")) {
			String gguid = context.getValue("cGUID").toString();

			String deleteFGLtpl = "delete gl_vouchertpl where cGUID=?";
			String deleteFGLtplline = "delete gl_vouchertplline where cFVoucherTplGUID=?";
			this.getAccount().update(deleteFGLtpl, new Object[] { gguid });
			this.getAccount().update(deleteFGLtplline, new Object[] { gguid });
		} else if (context.isAction("savePrintGather")) {
			List<Map> list = (List<Map>) context.getValue("gridData");
			// Every account's print group is cleared first, so accounts missing from the grid end
			// up with none.
			String updateAcct = "update gl_account set cPrintGatherGUID=null";
			this.getAccount().update(updateAcct);
			for (Map item : list) {
				String updateSql = "update gl_account set cPrintGatherGUID=? where cGUID=?";
				this.getAccount().update(updateSql, new Object[] {
						item.get("gatherGUID").toString(),
						item.get("cGUID").toString() });
			}
		}
	}

	public Map checkCheque(String cChequeNo) {
		String sql = "select * from CA_ChequeMgt where cChequeNo=?";
		Object[] obj = new Object[1];
		obj[0] = cChequeNo;
		Map res = this.getAccount().getOneRecorder(sql, obj);
		return res;
	}

	public Map getCorpStatement(String cVoucherGUID) {
		String sql = "select * from CA_CorpStatement where cVoucherGUID =?";
		Map cs = this.getAccount().getOneRecorder(sql, new Object[] { cVoucherGUID });

		return cs;
	}

	public List<Map> getVouCaImport(String cVoucherGUID) {
		String sql = "select cGUID from gl_voucherline where iCAImport=1 and cVouGUID=?";

		List<Map> list = this.getAccount().getListResult(sql, new Object[] { cVoucherGUID });
		return list;
	}

	/**
	 * 登入日记账
	 * 
	 * @param cAcct
	 *            账套号
	 * @param cVoucherGUID
	 *            凭证的GUID
	 * @param cVoucher
	 *            凭证的主表
	 * @param delList
	 *            不为空时直接删除该凭证已登入的日记账
	 * @param iType
	 */
	public void djrjz(String cAcct, String cVoucherGUID, Map cVoucher,
			List<Map> delList, int iType) {
		// 1、删除
		if (cVoucherGUID == null) {
			// A null GUID becomes "" so the queries still get a bound value.
			cVoucherGUID = "";
		}
		// A non-null delList always removes this voucher's journal entries with data source 4.
		// Otherwise they are removed only if some line is marked as imported.
		if (delList != null) {
			String delCorpSql = "delete from ca_corpstatement where "
					+ " iDataSource=4 and cVoucherGUID=?";
			String delCashSql = "delete from ca_cashstatement where "
					+ " iDataSource=4 and cVoucherGUID=?";

			this.getAccount().update(delCorpSql, new Object[] { cVoucherGUID });
			this.getAccount().update(delCashSql, new Object[] { cVoucherGUID });
		} else {
			List<Map> vouList = this.getVouCaImport(cVoucherGUID);
			if (vouList != null && vouList.size() > 0) {
				// 有已导入出纳的分录
				String delCorpSql = "delete from ca_corpstatement where "
						+ " iDataSource=4 and cVoucherGUID=?";
				String delCashSql = "delete from ca_cashstatement where "
						+ " iDataSource=4 and cVoucherGUID=?";

				this.getAccount().update(delCorpSql, new Object[] { cVoucherGUID });
				this.getAccount().update(delCashSql, new Object[] { cVoucherGUID });
			}

		}

		// 2、导入
		List<Map> voucherLine = (List<Map>) cVoucher.get("voucherLine");
		String corpBook = Prefer.get("U3_CA_BankVoucherTally");
		String cashBook = Prefer.get("U3_CA_CashVoucherTally");

		List cAcctGUIDList = new ArrayList();

		for (Map line : voucherLine) {
			int iBank = Integer.parseInt(line.get("iBank").toString());
			int iCash = Integer.parseInt(line.get("iCash").toString());
			if (iBank == 1 || iCash == 1) {
				String sql1 = "select * from CA_InitBankBookPara where dStartDate<=? "
						+ "and cAccountGUID=?";
				// Bank or cash lines are skipped when their account's book starts after the
				// voucher date. The first 10 characters of dVouDate are the date part.
				Map rs = this.getAccount().getOneRecorder(sql1, new Object[] {
						cVoucher.get("dVouDate").toString().substring(0, 10),
						line.get("cAcctGUID").toString() });
				if (rs == null) {
					continue;
				}
			}

			Object acctGUID = line.get("cAcctGUID");

			// 银行科目
			if (iBank == 1 && corpBook.equals("y")) {
				cAcctGUIDList.add(acctGUID);
				continue;
			}
			// 现金科目
			if (iCash == 1 && cashBook.equals("y")) {
				cAcctGUIDList.add(acctGUID);
				continue;
			}

		}
		Map fgl = new HashMap();
		// The importer gets a map from the voucher GUID to its collected accounts. The list may be
		// empty.
		fgl.put(cVoucherGUID, cAcctGUIDList);

		List getList = CommonVoucherImporter.getInstance()
				.getStatementList(fgl);
		getList = convert(getList);
		CommonVoucherImporter.getInstance().saveStatment(getList, "GL");

	}

	private List<Map<String, Object>> convert(List<Map> list) {
		List converList = new ArrayList();

		for (Map m : list) {
			Map conVerM = new HashMap<String, Object>();
			converList.add(m);
		}

		return converList;
	}

	/**
	 * 取消日记账记录
	 * 
	 * @param cVoucherGUID
	 */
	public void unDjrjz(String cVoucherGUID) {
		// 1、删除
		if (cVoucherGUID == null) {
			cVoucherGUID = "";
		}
		
		// 单据是否登入流水帐本
		String unDelCashSql = "select * from ca_cashstatement where "
				+ " iDataSource=4 and cVoucherGUID=?";
		String unDelCorpSql = "select * from ca_corpstatement where "
				+ " iDataSource=4 and cVoucherGUID=?";

		List cashList = this.getAccount().getListResult(unDelCashSql, new Object[] { cVoucherGUID });
		List corpList = this.getAccount().getListResult(unDelCorpSql, new Object[] { cVoucherGUID });

		String delCorpSql = "delete from ca_corpstatement where "
				+ " iDataSource=4 and cVoucherGUID=?";
		String delCashSql = "delete from ca_cashstatement where "
				+ " iDataSource=4 and cVoucherGUID=?";

		this.getAccount().update(delCashSql, new Object[] { cVoucherGUID });
		this.getAccount().update(delCorpSql, new Object[] { cVoucherGUID });

		if ((cashList != null && cashList.size() > 0)
				|| (corpList != null && corpList.size() > 0)) {
			String updateSql = "update gl_voucherline set iCAImport=0 where cVouGUID=?";
			this.getAccount().update(updateSql, new Object[] { cVoucherGUID });
		}
	}

	/**
	 * 查询该凭证已对账或已勾对的单位日记账
	 */
	public List getCorpStatementDZ(String cVoucherGUID) {
		String sql = "select * from ca_corpstatement where cVoucherGUID=?"
				+ " and (iBankContrast=1 or iCheckFlag=1)";
		return this.getAccount().getListResult(sql, new Object[] { cVoucherGUID });
	}

	public List doTest(Map m) {
		StringBuffer sql = new StringBuffer();

		sql.append("select * from gl_voucher where cGUID in(");
		for (int j = 0; j < 29995; j++) {
			sql.append(j == 0 ? "'" : ",'").append("000000000000000000")
					.append("'");
		}

		sql.append(")");
		List cList = this.getAccount().getListResult(sql.toString());
		return cList;
	}
}
