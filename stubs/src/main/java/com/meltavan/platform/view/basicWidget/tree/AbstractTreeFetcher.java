// Stand-in for the platform's AbstractTreeFetcher: gives a tree widget the child nodes of a node
// (the start command's "tree" event calls getNodes with the parent id).
package com.meltavan.platform.view.basicWidget.tree;

import java.util.List;

import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;

public abstract class AbstractTreeFetcher implements ValueInf {
	protected abstract List<Node> getSubNode(DataMsgBus bus, String parentId);

	public List<Node> getNodes(DataMsgBus bus, String parentId) {
		return getSubNode(bus, parentId);
	}
}
