/*
 * Builds a ReferEdit from one assist-item definition row, reading three keys from the map; a
 * missing cHsxmFName key makes the replace call throw NullPointerException.
 */
package com.meltavan.u3.finance.gl.acctcheck.util;

import com.meltavan.platform.view.basicWidget.ReferEdit;

import java.util.Map;

/**
 * 界面元素工具
 */
public class UITools {

	/**
	 * 由核算项目行生成参照框：名称为核算项目字段（GUID换为Code，如 cDeptCode），标题为 cHsxmlx，
	 * 参照取核算项目表 cHsxmTName 的末级项目（code, name, value）。
	 */
	public static ReferEdit createReferEdit(Map row) {
		ReferEdit re = new ReferEdit();
		re.setName(((String) row.get("cHsxmFName")).replace("GUID", "Code"));
		re.setCaption((String) row.get("cHsxmlx"));
		re.setDataSet("select cCode as code,cName as name,cCode as value from " + row.get("cHsxmTName")
				+ " where iLeaf=1 order by cCode");
		return re;
	}
}
