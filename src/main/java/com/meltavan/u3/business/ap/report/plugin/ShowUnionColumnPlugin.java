/*
 * Rebuilds the report grid on form creation and on each submit so that configured columns are
 * shown only when they are among the union columns read from the message. A fresh grid copies the
 * cloned grid's layout properties, receives every header column in order, and replaces the form's
 * grid.
 */
package com.meltavan.u3.business.ap.report.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 表格头显示综合联动的列
 */
public class ShowUnionColumnPlugin extends Plugin implements SubmitListener, FormCreateListener {

	/**
	 * Comma-separated names from the "columns" setting; only these columns get their hidden flag
	 * changed, and every other column keeps its flag.
	 */
	private List<String> columns = new ArrayList<String>();

	@Override
	public void setValue(String key, String value) {
		if ("columns".equals(key)) {
			StringTokenizer token = new StringTokenizer(value, ",");
			while (token.hasMoreElements()) {
				columns.add(token.nextToken());
			}
		}
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
		String unionColumnes = OrgnizeUnionPlugin.getUnionColumns(msg);
		// Without union columns the grid is left as it is, so no column visibility changes.
		if (unionColumnes == null) {
			return;
		}
		List<String> un = new ArrayList<String>();
		String[] s = unionColumnes.split(",");
		for (String e : s) {
			un.add(e);
		}
		Grid t = (Grid) form.getClonedWidget("grid");
		// The new grid starts with an empty header, so each column from the clone must be re-added
		// below, including those whose visibility is untouched.
		Grid grid = copyGrid(t);
		List<Column> cloones = t.getHeader().getHeadRows();
		Header header = grid.getHeader();
		for (int i = 0; i < cloones.size(); i++) {
			Column col = cloones.get(i);
			String name = col.getName();
			if (columns.contains(name)) {
				if (un.contains(name)) {
					col.setHidden("false");
				} else {
					col.setHidden("true");
				}
			}
			header.addColumn(col);
		}
		grid.setHeader(header);
		form.updateBasicWidget("grid", grid, msg);
	}

	private Grid copyGrid(Grid t) {
		Grid grid = new Grid();
		grid.setName(t.getName());
		grid.setCanBeReset(true);
		grid.setPageAction(t.getPageAction());
		grid.setHeight(t.getHeight());
		grid.setWidth(t.getWidth());
		grid.setHasPage(t.isHasPage());
		grid.setStyle(t.getStyle());
		return grid;
	}

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus dm) {
		// Creation runs the same rebuild so the first display already matches the current union
		// columns.
		doSubmitAction(form, dm);
	}

}
