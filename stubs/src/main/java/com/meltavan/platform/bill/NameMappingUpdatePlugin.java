// Stand-in for the platform's NameMappingUpdatePlugin: updates its table's row matched by the key
// fields, setting each update field (or, with none given, each column the bus holds) from the bus.
package com.meltavan.platform.bill;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.db.Crud;
import com.meltavan.platform.util.NoCaseProxyMap;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

public class NameMappingUpdatePlugin extends NameMappingInsertPlugin {
	private String[] mainKeyFields = new String[] { "cGUID" };
	private String[] mainUpdateFields;

	public void setMainKeyFields(String[] mainKeyFields) {
		this.mainKeyFields = mainKeyFields;
	}

	public void setMainUpdateFields(String[] mainUpdateFields) {
		this.mainUpdateFields = mainUpdateFields;
	}

	public void doSubmitInTransaction(AbstractForm form, DataMsgBus bus) {
		NoCaseProxyMap values = new NoCaseProxyMap(bus);
		List<String> keys = Arrays.asList(mainKeyFields);
		Crud crud = new Crud(table);
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (String col : mainUpdateFields == null ? mappedColumns(bus) : Arrays.asList(mainUpdateFields)) {
			if (!keys.contains(col) && values.containsKey(col)) {
				row.put(col, values.get(col));
			}
		}
		crud.defineValue(row);
		for (String key : mainKeyFields) {
			crud.defineCondition(key, new Object[] { values.get(key) });
		}
		getDbService().execute(crud.getUpdateEso());
	}
}
