/*
 * Returns to the form a map from each employee's cGUID to their cDeptGUID, read from all
 * CM_Employee rows. Rows missing either value are left out, and a null or empty result gives an
 * empty map.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 获取人员信息及所属部门
 * 
 * 
 */
public class QueryDeptmtPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String valuekey, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm f, DataMsgBus ds) {
		// 查询人员信息及部门信息
		String sql = "select * from CM_Employee";
		List list = getDbService().getListResult(sql, new Object[0]);
		Map deptMap = new HashMap();
		if (list != null && list.size() > 0) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				Map m = (Map) it.next();
				if(m!=null && m.get("cGUID")!=null && m.get("cDeptGUID")!=null) {
					// Keys and values are stored as strings. If two rows share a cGUID, the later
					// row's department replaces the earlier one.
					deptMap.put(m.get("cGUID").toString(), m.get("cDeptGUID").toString());
				}
			}
		}
		f.setReturn(deptMap);
	}

}
