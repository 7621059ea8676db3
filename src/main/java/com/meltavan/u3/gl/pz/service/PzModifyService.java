/*
 * Repairs voucher lines after an account code or an auxiliary accounting item changes. With a
 * non-empty acctList, it replaces the old account code with the new one inside cAcctDispName on
 * every line of each account. Otherwise, for each item field named in fzhs, it finds the affected
 * lines and rebuilds their display name from the account and its item records. It then rewrites
 * both the display name and the item value. The display format comes from the GL_ShowFAcItem
 * setting in PT_csgl.
 */
package com.meltavan.u3.gl.pz.service;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.u3.gl.pz.manager.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 功能描述:核算项目修改导致凭证数据错误的处理
 */
public class PzModifyService extends SqlPlugin
{
	@Override
	public void setValue(String key, String value)
	{
	}

	/**
	 * 科目代码或核算项目变化,修改凭证行中cAcctDispName
	 * 
	 * @param msgBus
	 */
	public void modifyAcctDispName(Map msgBus)
	{
		String cAcctCode_new = "";
		String cAcctCode_ori = "";
		DbSvr db = this.getDbService();
		// acctList takes priority; fzhs is read only when acctList is absent or empty.
		List list = msgBus.get("acctList") == null ? null : (List)msgBus.get("acctList");
		if (list != null && list.size() > 0)
		{
			StringBuffer bf = new StringBuffer();
			List params = new ArrayList();
			String cAcctGUID = "";
			for (Iterator it = list.iterator(); it.hasNext();)
			{
				Map aMap = (Map)it.next();
				cAcctGUID = aMap.get("cAcctGUID") == null ? null : aMap.get("cAcctGUID").toString();
				cAcctCode_ori = aMap.get("cAcctCode_ori") == null ? null : aMap.get("cAcctCode_ori").toString();
				cAcctCode_new = aMap.get("cAcctCode_new") == null ? null : aMap.get("cAcctCode_new").toString();
				// An entry with a blank original code is logged and skipped; every other entry
				// adds one parameter triple.
				if (StringUtils.isNotBlank(cAcctCode_ori))
				{
					bf.append("update GL_VoucherLine");
					bf.append(" set cAcctDispName=REPLACE(cAcctDispName,?,?)");
					bf.append(" where cAcctGUID=?");
					params.add(cAcctCode_ori);
					params.add(cAcctCode_new);
					params.add(cAcctGUID);
				}
				else
				{
					Util.log("凭证管理", "modify", "不存在科目cGUID为" + cAcctGUID + "的凭证行,不需替换");
				}
			}
			if (bf.length() > 0)
			{
				// params holds triples in the order original code, new code, account GUID, and
				// each triple is reordered into modifyAcctDispNameInVL's GUID-first signature. For
				// example, account A with ori 1001 and new 1002 gives one update that replaces
				// 1001 with 1002 on rows where cAcctGUID is A.
				for (int i = 0; i + 2 < params.size(); i += 3)
					modifyAcctDispNameInVL((String)params.get(i + 2), (String)params.get(i), (String)params.get(i + 1));
				// bf holds the statement text only for console output; the updates themselves are
				// issued by the loop above.
				System.out.println("--------科目代码变化,修改凭证行cAcctDispName--------");
				System.out.println(bf.toString());
			}
		}
		else if (msgBus.get("fzhs") != null && StringUtils.isNotBlank(msgBus.get("fzhs").toString()))
		{
			// fzhs is a comma-separated list of field names, and for each name F the map must
			// carry F_ori and F_new.
			String fzhs[] = msgBus.get("fzhs").toString().split(",");
			for (String fzhs_ : fzhs)
			{
				String fzhs_ori = msgBus.get(fzhs_ + "_ori").toString();
				String fzhs_new = msgBus.get(fzhs_ + "_new").toString();
				// 获取GL_Voucherline中使用被修改的核算项目的记录
				List lists = getVLByFzhs(fzhs_, fzhs_ori);
				// null here means F failed isAcctItemField; an empty result still reaches the else
				// branch and updates nothing.
				if (lists == null)
				{
					System.out.println("GL_VoucherLine中不存在" + fzhs_ + "为" + fzhs_ori + "的数据,不需替换");
					continue;
				}
				else
				{
					for (Iterator itt = lists.iterator(); itt.hasNext();)
					{
						Map aMap = (Map)itt.next();
						// The display name starts as the account code and name, and each item type
						// of the account appends a dash plus its record rendered by the setting.
						String acctName = aMap.get("acctCode") + "-" + aMap.get("acctName");
						String showAcctName = acctName;
						// 查询核算项目
						List result = getFzhsByKmGUID(aMap.get("cAcctGUID").toString());
						for (Iterator iter = result.iterator(); iter.hasNext();)
						{
							Map aa = new HashMap();
							aa = (Map)iter.next();
							String sql_master = aa.get("cSQLTableName").toString();
							Map oneRecorder;
							// For the changed field the new GUID is looked up, so the rebuilt name
							// shows the new item; other item fields use the line's current value.
							if (fzhs_.equals(aa.get("cIDFieldName")))
								oneRecorder = getOneFzhsItemByGUID(sql_master, fzhs_new);
							else
								oneRecorder = getOneFzhsItemByGUID(sql_master, aMap.get(aa.get("cIDFieldName")).toString());
							if (oneRecorder != null)
							{
								showAcctName += "-";
								// full gives code-name, and short gives code with the short name,
								// falling back to the name when the short name is empty. cname
								// gives the name only and ccode the code only. Any other setting
								// appends just the dash, and getCS is queried again for each
								// comparison.
								if ("full".equalsIgnoreCase(getCS("GL_ShowFAcItem")))
									showAcctName += oneRecorder.get("cCode") + "-" + oneRecorder.get("cName");
								else if ("short".equalsIgnoreCase(getCS("GL_ShowFAcItem")))
									showAcctName += oneRecorder.get("cCode")
											+ "-"
											+ ((oneRecorder.get("cSName") == null || oneRecorder.get("cSName").toString().length() == 0) ? oneRecorder.get(
													"cName").toString() : oneRecorder.get("cSName").toString());
								else if ("cname".equalsIgnoreCase(getCS("GL_ShowFAcItem")))
									showAcctName += oneRecorder.get("cName");
								else if ("ccode".equalsIgnoreCase(getCS("GL_ShowFAcItem")))
									showAcctName += oneRecorder.get("cCode");
							}
						}
						StringBuffer bf = new StringBuffer();
						// 单引号转义后拼入SQL
						bf.append("update GL_VOUCHERLINE SET cAcctDispName='" + showAcctName.replace("'", "''") + "',"
								+ fzhs_ + "='" + fzhs_new.replace("'", "''")
								+ "'");
						bf.append("where cGUID='" + String.valueOf(aMap.get("cGUID")).replace("'", "''") + "'");
						modifyAcctDispNameInVLByAcctItem(bf.toString());
					}

					System.out.println("--------凭证行中核算项目变化,修改凭证行cAcctDispName和核算项目GUID--------");
					System.out.println("GL_VoucherLine:成功修改" + lists.size() + "条数据");
				}
			}
		}
	}

	/**
	 * 修改凭证行中的参数
	 * 
	 * @param cAcctGUID
	 * @param cAcctCode_ori
	 * @param cAcctCode_new
	 */
	public void modifyAcctDispNameInVL(String cAcctGUID, String cAcctCode_ori, String cAcctCode_new)
	{
		StringBuffer bf = new StringBuffer();
		bf.append("update GL_VoucherLine");
		bf.append(" set cAcctDispName=REPLACE(cAcctDispName,?,?)");
		bf.append(" where cAcctGUID=?");
		DbSvr db = this.getDbService();
		db.update(bf.toString(), new Object[] { cAcctCode_ori, cAcctCode_new, cAcctGUID });
	}

	/**
	 * 查找包含有被修改的核算项目的记录
	 * 
	 * @param fzhscName
	 * @param fzhscValue
	 * @return
	 */
	public List getVLByFzhs(String fzhscName, String fzhscValue)
	{
		// The field name is spliced into the query text, so it is first checked against
		// cIDFieldName in V_GL_AccountLine; an unknown or blank name returns null.
		if (!isAcctItemField(fzhscName))
			return null;
		String sql = "select * from V_GL_VoucherLine_AcctItem_allvoucher where " + fzhscName + "=?";
		DbSvr db = this.getDbService();
		return db.getListResult(sql, new Object[] { fzhscValue });
	}

	/**
	 * 获取GL_Voucherline中科目的核算项目列表
	 * 
	 * @return
	 */
	public List getFzhsByKmGUID(String aCcountGUID)
	{
		DbSvr db = this.getDbService();
		// Only active lines with an active item type are returned, ordered by item type code,
		// which sets the order of item segments in the display name.
		String sql = "select * from V_GL_AccountLine where iStatus=1 and iAcctItemTypeStatus=1 and cAcctGUID=?"
				+ " order by cAcctItemTypeCode";
		return db.getListResult(sql, new Object[] { aCcountGUID });
	}

	/**
	 * 获取一条核算项目
	 * 
	 * @param sql_master
	 * @param cGUID
	 * @return
	 */
	public Map getOneFzhsItemByGUID(String sql_master, String cGUID)
	{
		DbSvr dbService = this.getDbService();
		// sql_master is the table name taken from cSQLTableName and is inserted into the query as
		// is.
		String sql = "select * from " + sql_master + " where cGUID=?";
		return dbService.getOneRecorder(sql, new Object[] { cGUID });
	}

	public String getCS(String code)
	{
		DbSvr db = this.getDbService();
		String sql = "select t.realvalue from PT_csgl t where t.code= ?";

		Map map = db.getOneRecorder(sql, new Object[] { code });
		// Returns null when the code has no row or its realvalue is null.
		if (map != null && map.get("realvalue") != null)
			return map.get("realvalue").toString();
		else
			return null;
	}

	private boolean isAcctItemField(String fieldName)
	{
		if (StringUtils.isBlank(fieldName))
			return false;
		DbSvr db = this.getDbService();
		Map map = db.getOneRecorder("select cIDFieldName from V_GL_AccountLine where cIDFieldName=?",
				new Object[] { fieldName });
		// The returned value must equal the field name exactly, not just be found by the query.
		return map != null && fieldName.equals(map.get("cIDFieldName"));
	}

	public void modifyAcctDispNameInVLByAcctItem(String sql)
	{
		DbSvr db = this.getDbService();
		db.update(sql);
	}
}
