/*
 * Shared values for automatic ledger transfer: field-type codes, preference keys for decimal
 * lengths, XML wrappers for voucher documents, the ledger system code and voucher titles.
 */
package com.meltavan.u3.finance.gl.autotrans.util;

public class Constants {

	/**
	 * Field-type codes that MathUtil uses to choose currency or quantity precision.
	 */
	public static int INT_TYPE_CUR = 1;
	public static int INT_TYPE_QTY = 2;
	
    public static String STR_PARAM_MAXERROR_CURR = "GL_Param_CurrDecLen";
	
    public static String STR_PARAM_MAXERROR_QTY = "GL_Param_QtyDecLen";
    
    public static String STR_PARAM_MAXERROR_PRICE ="GL_Param_PriceDecLen";
    
    public static String STR_HEAD = "<?xml version=\"1.0\" encoding=\"gb2312\" ?><PzInfo><voucher>";
    
    public static String STR_TAIL = "</voucher></PzInfo>";
    
    /**
     * Split wrapper so that several voucher elements can sit inside one PzInfo root.
     */
    public static String STR_HEAD1 = "<?xml version=\"1.0\" encoding=\"gb2312\" ?><PzInfo>";
    public static String str_vouhead = "<voucher>";
    public static String str_voutail = "</voucher>";
    public static String STR_TAIL1 = "</PzInfo>";
    
    public static String STR_SYSCODE_GL = "GL";
    
    public static String STR_TRANDFER_VOUCHER_MONTH = "全月平均法销售成本结转";
    public static String STR_TRANDFER_VOUCHER_PLAN = "售价（计划价）销售成本结转";
	private Constants() {
	}
}
