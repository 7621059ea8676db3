// Stand-in for the platform's ExcelExportUtil: layout figures of a grid export to xls (row-number column shown or not, title width, header rows).
package com.meltavan.platform.print.util;

import java.util.List;
import java.util.Map;

public class ExcelExportUtil {
	private static final String ROWNUM_COL = "GRID_COLUMNNUM";

	/** False when the first column is the grid's row-number column and it is hidden (width 0). */
	public static boolean ifContainsCol(String[] colnames, String[] colWidths) {
		if (colnames.length == 0 || !ROWNUM_COL.equals(colnames[0])) {
			return true;
		}
		try {
			return Integer.parseInt(colWidths[0].trim()) > 0;
		} catch (RuntimeException e) {
			return true;
		}
	}

	/** The number of columns written: all, less a hidden row-number column. */
	public static int getHeaderCol(String[] colnames, String[] colWidths) {
		return ifContainsCol(colnames, colWidths) ? colnames.length : colnames.length - 1;
	}

	/** The rows the header takes: the largest rowIndex + rowspan - 1 of its cells (0 without cells). */
	public static int getHeaderRow(List headerList) {
		int rows = 0;
		if (headerList != null) {
			for (Object o : headerList) {
				Map cell = (Map) o;
				int rowspan = cell.get("rowspan") == null ? 1 : Integer.parseInt(cell.get("rowspan").toString());
				rows = Math.max(rows, Integer.parseInt(cell.get("rowIndex").toString()) + rowspan - 1);
			}
		}
		return rows;
	}
}
