package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.u3.finance.gl.acctbook.print.AbstractPrintAllPlugin;

/**
 * 明细帐部分打印
 */
public class PrintAssistMulColAllPlugin extends AbstractPrintAllPlugin
{

}
