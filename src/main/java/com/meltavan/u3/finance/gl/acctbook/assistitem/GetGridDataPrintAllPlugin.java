package com.meltavan.u3.finance.gl.acctbook.assistitem;

import com.meltavan.u3.finance.gl.acctbook.print.AbstractPrintAllPlugin;

/**
 * 用于导出整个grid所有的数据的插件
 *
 */
public class GetGridDataPrintAllPlugin  extends AbstractPrintAllPlugin{

}
