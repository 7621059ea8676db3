// Stand-in for the platform's GridReferGetter: fills a grid row from a reference the user picked in a cell.
package com.meltavan.platform.view.basicWidget.fetcher;

import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;

public interface GridReferGetter {
	Object getReferContent(GridCommand command, DataMsgBus bus);

	String getAcSql(DataMsgBus bus);
}
