/*
 * Builds the child nodes of a tree from the rows returned by the u3_ap_common.ApAcctSetType query,
 * giving one leaf node per row that carries its cCode and cName.
 */
package com.meltavan.u3.business.ap.common;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.tree.AbstractTreeFetcher;
import com.meltavan.platform.view.basicWidget.tree.Node;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
* @ClassName: ApAcctSetTreeFetcher
* @Description: 往来科目设置界面树
 */
public class ApAcctSetTreeFetcher extends AbstractTreeFetcher{

	@Override
	protected List<Node> getSubNode(DataMsgBus dataMsgBus, String pid) {
		List<Node> nodeList = new ArrayList<Node>();
		
		DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
		List listData = null;
		listData = dbsvr.queryForList("u3_ap_common.ApAcctSetType", dataMsgBus);
		if(listData==null||listData.isEmpty()){
			// With no rows, a single node with an empty id and label is returned, so the tree
			// always gets at least one node.
			Node node = new Node("", "", "", true, null);
			nodeList.add(node);
		}else{
			for (Iterator iterator = listData.iterator(); iterator.hasNext();) {
				Map dataW = (Map) iterator.next();
				String cCode = (String) ApUtil.getValue(dataW.get("cCode"));
				String cName = (String) ApUtil.getValue(dataW.get("cName"));
				// The node id is cCode and its label is cName, and both are repeated in the
				// arguments array in that order.
				Node node = new Node(cCode, cName, "file", true, new String[]{cCode,cName});
				nodeList.add(node);
			}
			// The root id and label are placed on the message bus only in this branch, after the
			// nodes are built.
			dataMsgBus.send("rootId", "000000");
			dataMsgBus.send("rootLabel", "AP");
		}
		
		return nodeList;
	}
	

	@Override
	public void setValue(String key, String value) {
		
	}

}
