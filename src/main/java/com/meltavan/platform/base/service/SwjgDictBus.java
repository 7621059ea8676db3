/*
 * Implements the IdictYwBus hooks. addItem and editItem check the gl_account row whose cGUID
 * equals saveMap's cRefer, and delItem checks the swjg row being deleted. Each check returns a map
 * holding a "msg" entry on failure and empty otherwise. forbidItem returns an empty map, the four
 * transaction hooks and doSubmitInTransaction do nothing, and editItemPre returns a map with cCode
 * and dDate set to true.
 */
package com.meltavan.platform.base.service;

import com.meltavan.platform.base.mapping.Table;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.HashMap;
import java.util.Map;

public class SwjgDictBus extends AbstractTransactionPlugin implements
		IdictYwBus {
	@Override
	public Map addItem(Table table, Map saveMap) {
		Map re = new HashMap();
		// cRefer must be present, since toString is called on it.
		String refer = saveMap.get("cRefer").toString();
		Map agMap = getDbService().getOneRecorder("select * from gl_account where cGUID=?", new Object[] { refer });
		// The checks run in order: missing row, iStatus "0", then iLeaf "0", so only the first
		// failure is reported. iStatus and iLeaf must be non-null in a found row.
		if(agMap==null){
			re.put("msg", "选取的科目不存在");
		}else if(agMap.get("iStatus").toString().equals("0")){
			re.put("msg", "选取的科目被禁用");
		}else if(agMap.get("iLeaf").toString().equals("0")){
			re.put("msg", "选取的科目不是明细节点");
		}
		return re;
	}

	@Override
	public Map editItem(Table table, Map saveMap) {
		Map re = new HashMap();
		String refer = saveMap.get("cRefer").toString();
		Map agMap = getDbService().getOneRecorder("select * from gl_account where cGUID=?", new Object[] { refer });
		if(agMap==null){
			re.put("msg", "选取的科目不存在");
		}else if(agMap.get("iStatus").toString().equals("0")){
			re.put("msg", "选取的科目被禁用");
		}else if(agMap.get("iLeaf").toString().equals("0")){
			re.put("msg", "选取的科目不是明细节点");
		}
		return re;
	}

	@Override
	public Map delItem(Table table, String delid) {
		Map re = new HashMap();
		Map map = getDbService().getOneRecorder("select * from swjg where cGUID=?", new Object[] { delid });
		if(map!=null){
			// Only a found row whose cParentID is the text "999" is refused. A missing row or a
			// null parent gives an empty map.
			if(map.get("cParentID")!=null&&map.get("cParentID").toString().equals("999")){
				re.put("msg", "[国家税务总局] 不允许被删除！");
			}
		}
		return re;
	}

	@Override
	public Map forbidItem(Table table, String ids, int setco) {
		return new HashMap();
	}

	public void addItemTransaction(DbSvr dbsvr, Table table,Map saveMap) {
		
	}

	@Override
	public void delItemTransaction(DbSvr dbsvr, Table table, String delid) {
		
	}

	@Override
	public void editItemTransaction(DbSvr dbsvr, Table table, Map saveMap) {
		
	}

	@Override
	public void forbidItemTransaction(DbSvr dbsvr, Table table, String ids,
			int setco) {
		
	}

	@Override
	public Map editItemPre(Table table, Map saveMap) {
		Map re = new HashMap();
		re.put("cCode", true);
		re.put("dDate", true);
		return re;
	}

	@Override
	public void doSubmitInTransaction(AbstractForm form, DataMsgBus bus) {
		
	}
}
