/*
 * Supplies the children of one node in an account tree. It first checks whether treeID has child
 * account types or child accounts, picks one of three queries from that, and turns each result row
 * into a Node. Only enabled leaf accounts that are not bank, cash or cash-flow accounts are ever
 * listed.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.tree.AbstractTreeFetcher;
import com.meltavan.platform.view.basicWidget.tree.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AcctTreeFetcherClose extends AbstractTreeFetcher {
	public static String id;  

	@SuppressWarnings({"unchecked", "rawtypes"})
	protected List<Node> getSubNode(DataMsgBus dataMsgBus,String treeID) {
		String sql = "mysql";
		Object[] params = new Object[]{};
		String type = "none";
		String code = "code";
		String text = "tmp";
		boolean open = false;
		
		String iAcctItem = "x";
		
		DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
		String subTypeCountSql = "select 1 from gl_accounttype where cParentID = ?";
		String subAccountCountSql = "select 1 from gl_account where cParentID = ?";
		List subTypeList = dbsvr.getListResult(subTypeCountSql, new Object[]{treeID});
		List subAccountList = dbsvr.getListResult(subAccountCountSql, new Object[]{treeID});
		
		// With no child types and no child accounts, treeID is taken as an account type GUID, and
		// that type's top-level accounts (parent '000000') are listed.
		if(subTypeList.isEmpty()&&subAccountList.isEmpty()){
			sql = "select cCode,cName,cGuid,iLeaf from gl_account where istatus=1 and ileaf=1 and iBank=0 and iCash=0 and iCashFlow=0 and  cParentID='"+"000000"+"' and cAcctTypeGUID = ?";
			params = new Object[]{treeID};
		}else if(!subTypeList.isEmpty()){
			// Child types come before child accounts; the constant 0 for iLeaf keeps type rows as
			// folder nodes.
			sql = "select cCode,cName,cGuid,0 iLeaf from gl_accounttype where istatus=1 and cParentID = ? order by cCode asc";
			params = new Object[]{treeID};
			if(!treeID.equalsIgnoreCase("000000")){
				String hasChild = "select 1 from gl_account where istatus=1 and ileaf=1 and iBank=0 and iCash=0 and iCashFlow=0 and cAcctTypeGUID = ? union all select 1 from gl_accounttype where cParentID = ?";
				List hasChildList = dbsvr.getListResult(hasChild, new Object[]{treeID, treeID});
				if(hasChildList.isEmpty()) open = true;
			}
		} else if(!subAccountList.isEmpty()){
			sql = "select cCode,cName,cGuid,iLeaf from gl_account where istatus=1 and ileaf=1 and iBank=0 and iCash=0 and iCashFlow=0 and  cParentID = ? order by cCode asc";
			params = new Object[]{treeID};
		}
		
		List rs = dbsvr.getListResult(sql, params);
		List retLst = new ArrayList();

		// An empty result still returns one placeholder node with empty id, name and type and no
		// attributes, so the returned list is never empty.
		if (rs.size() == 0) {
			retLst.add(new Node("", "", "", true, null));
			return retLst;
		}
		for (int i = 0; i < rs.size(); i++) {
			Map curRow = (Map) rs.get(i);

			// Columns are read both as CGUID/CCODE/CNAME and as iLeaf/cCode, so the row maps must
			// resolve keys whatever their case.
			String nodeId = curRow.get("CGUID").toString();
			String nodeName = curRow.get("CCODE").toString() + " " + curRow.get("CNAME").toString();
			String nodeTypeName=curRow.get("CNAME").toString();
			// once a leaf row is seen, type and open stay set for the following rows
			if(curRow.get("iLeaf").toString().equalsIgnoreCase("1")) {
				type = "file";
				open = true;
			}
			// The attributes hold the GUID, the bare name and the bare code, while the label joins
			// code and name: code 5 with name Tax gives "5 Tax".
			String[] attr={nodeId,nodeTypeName,curRow.get("cCode").toString()};
			Node node = new Node(nodeId, nodeName, type, open, attr);
			retLst.add(node);
		}
		return retLst;
	}

	public void setValue(String name, String value) {

	}
}
