package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.u3.finance.gl.acctbook.print.AbstractPrintAllPlugin;

/**
 * 总账部分打印
 */
public class PrintAcctMulColAllPlugin extends AbstractPrintAllPlugin
{

}
