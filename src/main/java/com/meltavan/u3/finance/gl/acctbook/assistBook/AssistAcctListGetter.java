/*
 * Builds the option list for a select widget of accounts that carry auxiliary items, adding a
 * parent account only when all its children share at least one item type. getOptions calls
 * getAssitAcctList, which resets the four fields, fills acctList through getAcctItemMap, and lets
 * getNoMxzAccts work out each ancestor's shared item types and child count. A second query then
 * supplies the parent rows. The shared type sets also go into the session under noMxzAcctItemType.
 * The fields are overwritten on every call.
 */
package com.meltavan.u3.finance.gl.acctbook.assistBook;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;
import com.meltavan.u3.finance.gl.acctbook.util.ListUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>类名： AssistAcctListGetter</p>
 * <p>类描述： 获取辅助核算科目的科目列表Getter</p>
 */
public class AssistAcctListGetter implements ValueInf, SelectOptionGetter {

	@Override
	public void setValue(String key, String value) {

	}	
	/**
	 * Ancestor codes dropped because their descendants share no item type; they are skipped for
	 * the rest of the pass.
	 */
	private List<String> unAcctList;
	/**
	 * Ancestor code to the item-type GUIDs common to every descendant merged into it so far.
	 */
	private Map<String,Set> supAcctItemMap;
	/**
	 * Ancestor code to the number of descendant full codes merged into it; later compared with the
	 * database childNum.
	 */
	private Map<String,Integer> childNumMap;
	private List<Map> acctList;
	public void getAssitAcctList(AbstractForm form, DataMsgBus bus) {	
		unAcctList = new ArrayList<String>();
		supAcctItemMap = new HashMap<String,Set>();
		childNumMap = new HashMap<String,Integer>();
		acctList = new ArrayList<Map>();
		
		DbSvr db = (DbSvr) Context.getBean("dbsvr");
		Eso eso=DbSvr.getSqlAndParam("finance_gl_acctbook_assist_search.getAssistAccts", bus);
		List<Map> assitAcctList = db.executeQuery(RightConstructSqlPlugin.getInstance().getDataRightSqlByEso(eso));

		getNoMxzAccts(getAcctItemMap(assitAcctList));
		if(!supAcctItemMap.isEmpty()){
			// The ancestor codes are on the bus only for the parent-account query and are removed
			// right after, so later queries on this bus don't see them.
			bus.send("cCodeList", supAcctItemMap.keySet());
			List<Map> noMxzList = db.queryForList("finance_gl_acctbook_assist_search.getNoMxzAssistAccts", bus);
			bus.remove("cCodeList");
			
			Iterator iter = noMxzList.iterator();
			while(iter.hasNext()){
				Map map = (Map) iter.next();
				String acctCode = map.get("code").toString();
				// A parent is kept only when its database childNum equals the count gathered here.
				// For example, childNum 3 with only two counted children gives 2, and the parent
				// is left out.
				if(map.get("childNum").toString().equals(childNumMap.get(acctCode).toString())){
					acctList.add(map);
				}
			}
			ListUtil.sort(acctList, "code");
			// Stored so UpdateAcctPlugin can later look up a parent's shared item types by its
			// code.
			SessUtil.setAttribute("noMxzAcctItemType", supAcctItemMap);
		}
	}	
	
	public void add(String acctCode){
		Integer num = childNumMap.get(acctCode);
		if(num==null){
			childNumMap.put(acctCode, 1);
		}else{
			childNumMap.put(acctCode, num.intValue()+1);
		}
	}

	/**
	 * @param map 根据此数据获取不明细账科目
	 */
	public void getNoMxzAccts(Map<String,Set> map) {
		// Prefixes join segments without the dot: 1001.01.02 gives 1001 and then 100101. The full
		// code itself is never visited.
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			String fullCode = (String) iter.next();
			Set valSet = map.get(fullCode);
			String[] codes = fullCode.split("[.]");
			int len = codes.length;
			// A single-segment code has no ancestor.
			if (len < 2)
				continue;
			String code = "";
			Set valSet2 = null;
			for (int i = 1; i < len; i++) {
				code += codes[i - 1];
				if (!unAcctList.contains(code)) {
					valSet2 = supAcctItemMap.get(code);
					if (valSet2 == null) {
						valSet2 = new HashSet();
						// The first descendant's set becomes the ancestor's starting set.
						supAcctItemMap.put(code, valSet);
						add(code);
					} else {
						// Intersect with the types already held. For example, {A,B} and then {B,C}
						// leaves {B} and a count of 2.
						Set tempSet =new HashSet();
						for (Iterator iterator = valSet.iterator(); iterator.hasNext();) {
							String acctGuid = (String) iterator.next();
							if(valSet2.contains(acctGuid))
									tempSet.add(acctGuid);
								
							}
						// No common type drops the ancestor for good, so descendants met later
						// cannot bring it back.
						if(tempSet.size()==0){
							unAcctList.add(code);
							childNumMap.remove(code);
							supAcctItemMap.remove(code);				
						} else {
							supAcctItemMap.put(code, tempSet);
							add(code);
							
						}
					}					
				}
			}
		}

	}


	public Map<String,Set>  getAcctItemMap(List<Map> list) {
		Map<String,Set> map = new HashMap<String,Set>();
		Map acctMap = null;
		Set set = null;
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Map element = (Map) iter.next();
			String fullCode = (String) element.get("cFullCode");
			set = map.get(fullCode);
			acctMap = null;
			if (set == null) {
				acctMap = new HashMap();
				acctMap.put("name", "[" + element.get("cCode") + "]" + element.get("cName"));
				acctMap.put("code", element.get("cCode"));
				// Only the first row of each full code creates an option; later rows with the same
				// code only add their item-type GUID.
				acctList.add(acctMap);
				set = new HashSet();
			}
			set.add((String) element.get("cAcctItemTypeGUID"));
			map.put(fullCode, set);
		}
		return map;
	}

	@Override
	public List<Map> getOptions(DataMsgBus dataMsgBus) {
		// getAssitAcctList never reads its form argument, so null is passed.
		getAssitAcctList(null, dataMsgBus);
		return acctList;
	}
}
