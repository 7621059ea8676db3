// Stand-in for the platform's Node: one node of a tree that a tree fetcher returns; holds what is set.
package com.meltavan.platform.view.basicWidget.tree;

import com.meltavan.platform.view.Widget;

public class Node extends Widget {
	public Node() {
	}

	public Node(String id, String text, String type, boolean open, String[] arguments) {
		set("id", id);
		set("text", text);
		set("type", type);
		set("open", open);
		set("arguments", arguments);
	}

	public void setId(String id) {
		set("id", id);
	}

	public void setText(String text) {
		set("text", text);
	}

	public void setFolder(boolean folder) {
		set("folder", folder);
	}

	public void setArguments(String[] arguments) {
		set("arguments", arguments);
	}
}
