/*
 * Decides whether a user may see a voucher and each of its lines under data-right rules, and hands
 * the form a map with a Boolean hasRight. Form creation and submit run the same check. checkRight
 * first loads the voucher, then runs a voucher query wrapped by RightConstructSqlPlugin; a blank
 * result denies access. It then builds one wrapped query per voucher line, joining the
 * assisting-item tables that line uses, and denies access at the first line that returns nothing.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 检查凭证字是否存在，并检查登录用户是否拥有凭证明细辅助项权限
 * 
 */
public class QueryDataRightPlugin extends SqlPlugin implements
		FormCreateListener, SubmitListener {

	@Override
	public void onFormCreate(AbstractForm f, DataMsgBus ds) {
		Map<String,Object> m = new HashMap<String,Object>();
		String userId = ds.getString("userID");
		String pzGUID = ds.getString("pzGUID");
		
		// With no userID on the bus, the logged-in user's id is used.
		if (StringUtil.isBlank(userId)) {
			userId = SecurityService.getUserId();
		}

		boolean flag = QueryDataRightPlugin.checkRight(userId, pzGUID);

		m.put("hasRight", Boolean.valueOf(flag));
		f.setReturn(m);
	}

	@Override
	public void doSubmitAction(AbstractForm f, DataMsgBus ds) {
		// Submit repeats the creation check so the form can ask again later.
		onFormCreate(f, ds);
	}

	@Override
	public void setValue(String valuekey, String value) {

	}

	/**
	 * 检查用户是否有凭证中涉及数据的权限
	 * 
	 * @param userId
	 *            系统用户的GUID
	 * @param pzGUID
	 *            凭证的GUID
	 * @sql
	 * @return true:有权限；false:无权限
	 */
	public static boolean checkRight(String userId, String pzGUID) {
		// flag starts true, so a voucher with no lines, or with no line failing, passes.
		boolean flag = true;
		DbSvr dbsvr = DbSvr.getDbService(null);
		StringBuffer sb = null;
		List vlList = null;
		Map vouType = null;
		Map asstItemType = null;
		List asstItemTypes = null;
		
		// 凭证GUID为空说明是新增的凭证，凭证中还没有数据
		if (pzGUID != null && pzGUID.trim().length() != 0) {
			// 查询凭证
			String sql = "select * from GL_Voucher where cGUID=?";
			// A GUID that matches no voucher falls to the else branch below and returns false.
			vouType = dbsvr.getOneRecorder(sql, new Object[] { pzGUID });
			// 凭证不为空，才开始检测数据权限
			if (vouType != null && vouType.get("cGUID") != null) {
				// 查询凭证明细
				sql = "select * from V_GL_VoucherLine vgvl where vgvl.cVouGUID=?";
				vlList = dbsvr.getListResult(sql, new Object[] { pzGUID });

				// 查询核算项目类型
				sql = "select * from GL_AcctItemType";
				asstItemTypes = dbsvr.getListResult(sql, new Object[0]);

				sb = new StringBuffer();
				// The GUID is put straight into the SQL text, because the wrapped query runs with
				// an empty parameter array.
				sb.append("select gvcr.cGUID from GL_Voucher gvcr inner join GL_VoucherType gvt on gvcr.cVouTypeGUID=gvt.cGUID inner join pl_user pus on gvcr.cCreatorGUID=pus.cPKID where gvcr.cGUID='"
								+ pzGUID + "'");
				sql = RightConstructSqlPlugin.getInstance()
						.getDataRightSqlBySql(sb.toString());
				// A missing or blank cGUID in the filtered result means the voucher itself is not
				// visible, so the answer is false before any line is checked.
				vouType = dbsvr.getOneRecorder(sql, new Object[0]);

				if (vouType == null || vouType.get("cGUID") == null
						|| vouType.get("cGUID").toString().trim().length() == 0) {
					return false;
				}

				sb = new StringBuffer();

				// 逐条权限过滤当前登录用户是否有权限查看
				for (Iterator ite = vlList.iterator(); ite.hasNext();) {

					Map vlMap = (Map) ite.next();

					// 查询凭证行权限
					sb = new StringBuffer();
					sb.append("select vgvl.cGUID from V_GL_VoucherLine vgvl inner join GL_Account ga on vgvl.cAcctGUID=ga.cGUID ");

					// i numbers the join aliases asst0, asst1 and so on. It only increases when a
					// table is actually joined, so each alias is distinct.
					int i = 0;
					for (Iterator iteAI = asstItemTypes.iterator(); iteAI
							.hasNext();) {

						// A type is joined only if it names an id field, the line has a non-blank
						// value in that field, and it names a table. For example, field cDeptGUID
						// with table T adds "inner join T asst0 on vgvl.cDeptGUID=asst0.cGUID".
						asstItemType = (Map) iteAI.next();

						// 辅助核算项目存在才进行关联
						if (asstItemType.get("cIDFieldName") != null
								&& asstItemType.get("cIDFieldName").toString()
										.trim().length() > 0
								&& vlMap.get(asstItemType.get("cIDFieldName")
										.toString()) != null
								&& vlMap.get(
										asstItemType.get("cIDFieldName")
												.toString()).toString().trim()
										.length() > 0) {
							// 核算项目表不为空才关联
							if (asstItemType.get("cSQLTableName") != null
									&& asstItemType.get("cSQLTableName")
											.toString().trim().length() > 0) {
								sb.append(" inner join ")
										.append(asstItemType.get(
												"cSQLTableName").toString())
										.append(" asst").append(i).append(
												" on vgvl.").append(
												asstItemType.get("cIDFieldName"))
										.append("=asst").append(i).append(
												".cGUID ");

								i++;
							}
						}
					}

					String vlGuid = "";
					// A line without a cGUID is skipped after its join text was built, and it does
					// not affect flag.
					if (vlMap.get("cGUID") == null
							|| vlMap.get("cGUID").toString().trim().length() <= 0) {
						continue;
					}
					vlGuid = vlMap.get("cGUID").toString();

					sb.append(" where vgvl.cGUID='").append(vlGuid).append(
							"'");

					sql = RightConstructSqlPlugin.getInstance()
							.getDataRightSqlBySql(sb.toString());
					vouType = dbsvr.getOneRecorder(sql, new Object[0]);

					// The first line whose filtered query returns no cGUID sets false and ends the
					// loop, so later lines are not queried.
					if (vouType == null || vouType.get("cGUID") == null
							|| vouType.get("cGUID").toString().trim().length() == 0) {
						flag = false;
						break;
					}
				}
			} else {
				return false;
			}
		} else {
			// A null or blank pzGUID means a new voucher with no data yet, so access is granted
			// without any query.
			return true;
		}

		return flag;
	}
}
