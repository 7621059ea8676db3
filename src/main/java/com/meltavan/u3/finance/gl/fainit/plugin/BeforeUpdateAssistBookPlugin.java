/*
 * Validates an assist book submit before it is saved. It checks that the account's currency and
 * unit still match the values the form holds, that the account's set of item types is unchanged,
 * and that no two grid rows, nor a grid row and an existing GL_AssistBook row, share the same item
 * values. doSubmitAction sets the shared db field first and then runs the three checks in order.
 * Any mismatch throws BusinessException and ends the submit.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeforeUpdateAssistBookPlugin extends SqlPlugin implements SubmitListener {
	/**
	 * Assigned at the start of each doSubmitAction and read by every check, so a subclass must set
	 * it before calling any check.
	 */
	protected DbSvr db = null;

	@Override
	public void setValue(String key, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		db = this.getDbService();
		checkCur(bus);
		checkItemChanged(bus);
		checkItems(bus);
	}

	/**
	 * Currency fails when the account has a non-empty currency that differs from the bus value, or
	 * when it has none and the bus currency is not the native one. For example, with the account
	 * at null and native "C1", bus "C1" passes and "C2" throws. Unit fails when a non-empty bus
	 * unit differs from the account's, or when the bus has none but the account does.
	 */
	protected void checkCur(DataMsgBus bus){
		String nativeCur = bus.getValue("cNativeCurGUID").toString();
		Map acctMap = db.getOneRecorder("select top 1 cCurGUID,cUomGUID,cName from gl_account where cGUID=?",
				new Object[] { bus.getString("cAcctGUID") });
		if(acctMap.get("cCurGUID") != null && !acctMap.get("cCurGUID").equals("") && !acctMap.get("cCurGUID").equals(bus.getString("cCurGUID"))
			||	acctMap.get("cCurGUID") == null && !nativeCur.equals(bus.getString("cCurGUID"))) {
			throw new BusinessException("科目【"+acctMap.get("cName")+"】的币种已经被修改，请刷新总账期初页面后重新录入保存");
		} else if(bus.getString("cUomGUID") != null && !bus.get("cUomGUID").equals("") && !bus.getString("cUomGUID").equals(acctMap.get("cUomGUID"))
			|| (bus.getString("cUomGUID") == null || bus.getString("cUomGUID").equals("")) && acctMap.get("cUomGUID") != null) {
			throw new BusinessException("科目【"+acctMap.get("cName")+"】的计量单位已经被修改，请刷新总账期初页面后重新录入保存");
		}
	}

	/**
	 * Joins the account's item-type field names with "+" in cIDFieldName order, for example
	 * "cDeptGUID+cEmpGUID", and requires an exact match with the bus "items" string. Any
	 * difference in names or order throws. An account with no item types yields "", so the bus
	 * value must be empty as well.
	 */
	protected void checkItemChanged(DataMsgBus bus) {
		String items = "";
		String tmp = bus.getString("items");
		String cAcctGUID = bus.getString("cAcctGUID");
		List<Map> itemList = db.getListResult("select t.cIDFieldName from GL_AccountLine l inner join GL_AcctItemType t on l.cAcctItemTypeGUID=t.cGUID where l.cAcctGUID = ? order by cIDFieldName",
				new Object[] { cAcctGUID });
		for (Map itemType : itemList) {
			if (items.length() > 0) {
				items += "+";
			}
			items += itemType.get("cIDFieldName").toString();
		}
		if (!items.equals(tmp)) {
			throw new BusinessException("当前科目的辅助核算项目已经被修改，请刷新总账期初页面后重新录入保存");
		}
	}

    /**
     * Maps each item field name to its display name, used only to build error messages.
     */
    private void checkItems(DataMsgBus bus) {
    	Map<String,String> itemName = new HashMap<String, String>();
    	List<Map> items = db.queryForList("finance_gl_fainit_search.getItemTypeName", bus);
    	for(Map item:items){
    		itemName.put(item.get("cIDFieldName").toString(), item.get("cName").toString());
    	}

    	@SuppressWarnings("unchecked")
		List<Map<String, Object>> result = (ArrayList<Map<String, Object>>) bus.getList("assist_grid");
    	String fields = bus.getString("items");
    	// The same "+" format checkItemChanged verified, so each part is a column name on
    	// GL_AssistBook and a key in every grid row.
    	String[] fieldArr = fields.split("\\+");
    	StringBuilder mess = new StringBuilder("辅助项为");
    	List<String> cConditions = new ArrayList<String>();
    	String wSql = "select cGUID from GL_AssistBook where "+"whereSql";
    	// A missing grid skips the duplicate checks. The item-name query has already run by this
    	// point.
    	if(result==null)
    		return;
    	int length = result.size();
		for (int i = 0; i < length; i++) {
			// Concatenates this row's item values with no separator to detect repeats inside the
			// submitted grid, for example "D1" and "E2" giving "D1E2".
			String cCondition = "";
    		Map<String, Object> line = result.get(i);
    		List<Object> params = new ArrayList<Object>();
    		StringBuilder sql = new StringBuilder("cAcctGUID=?");
    		params.add(String.valueOf(line.get("cAcctGUID")));
    		// An existing row excludes itself by cGUID, so an edited row does not match its own
    		// stored copy.
    		if(line.get("cGUID")!=null){
    			sql.append(" and cGUID !=?");
    			params.add(String.valueOf(line.get("cGUID")));
    		}
    		for(String filed:fieldArr){
    			cCondition += line.get(filed);
    			sql.append(" and ").append(filed).append("=?");
    			params.add(String.valueOf(line.get(filed)));
    		}
    		// The error names each item by its type name and the row's display value, read from
    		// the field name with GUID replaced by Name, for example cDeptGUID becomes cDeptName.
    		if(cConditions.contains(cCondition)){
    			for(String filed:fieldArr){
    				String name = filed.replace("GUID", "Name");
    				if(itemName.containsKey(filed) && line.containsKey(name)){
    					mess.append("【").append(itemName.get(filed)).append("：").append(line.get(name)).append("】");
    				}
    			}
        		mess.append("的条目存在多条，不能保存");
        		throw new BusinessException(mess.toString());
    		}
    		// Any cGUID returned means another stored book row for this account has the same item
    		// values.
    		String result2 = db.getStringResult(wSql.replace("whereSql", sql.toString()), params.toArray());
    		if(result2!=null&&result2.length()>0){
    			for(String filed:fieldArr){
    				String name = filed.replace("GUID", "Name");
    				if(itemName.containsKey(filed) && line.containsKey(name)){
    					mess.append("【").append(itemName.get(filed)).append("：").append(line.get(name)).append("】");
    				}
    			}
    			mess.append("的条目存在多条，不能保存");
        		throw new BusinessException(mess.toString());
    		}
    		// The row is recorded only after both checks pass, so the first occurrence never fails
    		// here.
    		cConditions.add(cCondition);
    	}
	}

}
