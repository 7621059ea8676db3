/*
 * Builds the dropdown of accounts whose account lines carry every selected assist-item type. The
 * type GUIDs come as a comma-separated "acctItemType" value. Each GUID becomes an OR condition on
 * the account lines, and the rows are grouped by account code and name. Only accounts whose
 * matched line count equals the number of types are kept. A blank value yields an empty list.
 */
package com.meltavan.u3.finance.gl.acctbook.assistitem;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描述：辅助核算科目List的getter 
 */
public class AssistAcctListGetter implements ValueInf, SelectOptionGetter {

	public void setValue(String code, String value) {
	}

	public List<Map> getOptions(DataMsgBus dm) {
		String acctItemTypes = dm.getString("acctItemType");
		if(StringUtil.isNotBlank(acctItemTypes)){
			// where_items is a placeholder, swapped for the built WHERE clause at the end; the
			// single ? after having receives the type count.
			String sql = "select at.cCode code,'['+at.cCode+']'+at.cName name from gl_accountline al left join gl_account at on al.cAcctGUID=at.cGUID where_items group by at.cCode,at.cName having count(*)=? order by at.cCode";
			List<Object> params = new ArrayList<Object>();
			String where = " where at.iStatus>=1 and at.iStatus<=?";
			// The first parameter caps iStatus, so this value sets the highest status still
			// listed.
			params.add(dm.getString("showForBidden"));
			int count = 0;
			if(StringUtil.isNotBlank(acctItemTypes)){
				where += " and (";
				String[] split = acctItemTypes.split(",");
				boolean flag = true;
				for (String s : split) {
					if(flag){
						where += "al.cAcctItemTypeGUID=?";
						flag = false;
					}else{
						where += " or al.cAcctItemTypeGUID=?";
					}
					params.add(s);
				}
				where += ") ";
				// For "A,B" the clause is (al.cAcctItemTypeGUID=? or al.cAcctItemTypeGUID=?) and
				// count is 2, so only accounts having both lines pass the having test.
				count = split.length;
			}
			// 科目须包含全部所选辅助核算类型
			params.add(count);
			return DbSvr.getDbService(null).getListResult(sql.replace("where_items", where), params.toArray());
		}
		return new ArrayList<Map>();
	}
	

}
