// Stand-in for the platform's MCol: a column (and its child columns) that MatrixCmd defines on a grid; holds what is set.
package com.meltavan.platform.view;

import java.util.List;

public class MCol extends Widget {
	public MCol(String gridName, String name) {
		set("grid", gridName);
		set("name", name);
	}

	public void setLabel(String label) {
		set("label", label);
	}

	public void setWidth(String width) {
		set("width", width);
	}

	public void setAlign(String align) {
		set("align", align);
	}

	public void setSort(String sort) {
		set("sort", sort);
	}

	public void setHidden(String hidden) {
		set("hidden", hidden);
	}

	public void setDType(String dType) {
		set("dType", dType);
	}

	public void setInputFormator(String inputFormator) {
		set("inputFormator", inputFormator);
	}

	public void setRenderer(String renderer) {
		set("renderer", renderer);
	}

	public void setChildren(List children) {
		set("children", children);
	}
}
