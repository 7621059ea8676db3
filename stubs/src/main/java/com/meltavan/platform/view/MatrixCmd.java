// Stand-in for the platform's MatrixCmd: defines a grid's columns at run time; flush hands them to the page.
package com.meltavan.platform.view;

import java.util.ArrayList;
import java.util.List;

public class MatrixCmd {
	private final AbstractForm form;
	private final String gridName;
	private final List<MCol> cols = new ArrayList<MCol>();

	MatrixCmd(AbstractForm form, String gridName) {
		this.form = form;
		this.gridName = gridName;
	}

	public void defMCol(MCol col) {
		cols.add(col);
	}

	public void flush() {
		form.flushMatrix(gridName, cols);
	}
}
