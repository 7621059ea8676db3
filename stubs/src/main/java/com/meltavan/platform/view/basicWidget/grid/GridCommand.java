// Stand-in for the platform's GridCommand: script that changes rows and cells of a grid on the page.
package com.meltavan.platform.view.basicWidget.grid;

import java.util.Map;

import com.meltavan.platform.view.command.JsCommand;

public class GridCommand extends JsCommand {
	private final String grid;

	public GridCommand(String grid) {
		this.grid = grid;
	}

	public void updateRow(String rowId, Map values) {
		addCommandSentence("PT.wid('" + grid + "').updateRow('" + rowId + "'," + values + ")");
	}

	public void setCellValue(String rowId, String column, Object value) {
		addCommandSentence("PT.wid('" + grid + "').setCellValue('" + rowId + "','" + column + "','" + value + "')");
	}

	public void setColumnHidden(String column, boolean hidden) {
		addCommandSentence("PT.wid('" + grid + "').setColumnHidden('" + column + "'," + hidden + ")");
	}

	public void setColumnWidth(String column, String width) {
		addCommandSentence("PT.wid('" + grid + "').setColumnWidth('" + column + "','" + width + "')");
	}

	public void setCellEditable(String rowId, String column, boolean editable) {
		addCommandSentence("PT.wid('" + grid + "').setCellEditable('" + rowId + "','" + column + "'," + editable + ")");
	}
}
