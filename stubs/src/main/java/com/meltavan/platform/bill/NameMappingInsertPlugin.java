// Stand-in for the platform's NameMappingInsertPlugin: inserts one row into its table, taking each
// column's value from the bus value of the same name (names matched ignoring case).
package com.meltavan.platform.bill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.util.NoCaseProxyMap;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

public class NameMappingInsertPlugin extends AbstractTransactionPlugin {
	protected String table;

	public void setTable(String table) {
		this.table = table;
	}

	/** The table's columns that the bus has a value for. */
	protected List<String> mappedColumns(DataMsgBus bus) {
		NoCaseProxyMap values = new NoCaseProxyMap(bus);
		List<String> cols = new ArrayList<String>();
		for (String col : getDbService().getColumnNames(table)) {
			if (values.containsKey(col)) {
				cols.add(col);
			}
		}
		return cols;
	}

	public void doSubmitInTransaction(AbstractForm form, DataMsgBus bus) {
		NoCaseProxyMap values = new NoCaseProxyMap(bus);
		Crud crud = new Crud(table);
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (String col : mappedColumns(bus)) {
			row.put(col, values.get(col));
		}
		crud.defineValue(row);
		getDbService().execute(crud.getInsertEso());
	}
}
