/*
 * Carries one entry line of an accounting voucher as a serializable bean. Every field is private
 * and is reached only through a plain getter and setter pair, which stores or returns the value
 * with no checking or conversion. Amounts, rates, quantities and dates are held as Strings, so
 * parsing, formatting and balancing are left to the callers that fill and read the object. Unset
 * String fields stay null and unset int fields stay 0. Getter names capitalise the prefix letter
 * (getCGUID, getIRows), so bean tools that derive property names from getters see names such as
 * CGUID and IRows rather than the field names.
 */
package com.meltavan.u3.gl.pz.manager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class VoucherLine implements Serializable
{

	/**
	 * Fixed so that serialized instances stay readable after recompiling; changing it makes
	 * previously serialized lines fail to deserialize.
	 */
	private static final long serialVersionUID = 533005427100857328L;
	/**
	 * Kept as any String; nothing in this class limits it to the operation codes named in the
	 * comment.
	 */
	private String act;  //add修改操作符  modify 修改分录   copy 复制分录 from other(凭证模板)  
	private String cGUID;
	
	private String cVouGUID; // 凭证guid
	/**
	 * Stays 0 until it is set, so any code that orders lines by it must assign it first.
	 */
	private int iRows; // 分录序号
	private String cAcctGUID; // 科目guid
	private String cAcctDispName; // 科目全称
	private String cSummary; //摘要
	private String cSummDispName; // 摘要全称 
	private String cCurGUID; // 币种guid
	/**
	 * The rate is neither parsed nor applied here; converting foreign-currency amounts into local
	 * ones does not happen in this class.
	 */
	private String iCurRate; // 汇率
	
	/**
	 * Each amount is a String, and the class never checks that only one side is filled or that the
	 * foreign and local figures agree with the rate.
	 */
	private String iDebitAMT_F; // 原币借方金额
	private String iDebitAMT; // 借方金额
	private String iCreditAMT_F; // 原币贷方金额
	private String iCreditAMT; // 贷方金额  
	/**
	 * The check amounts are stored apart from the debit and credit amounts, and nothing here
	 * recomputes them when those change.
	 */
	private String iCheckAMT; // 验算金额 
	private String iCheckAMT_F; // 外币验算金额
	private String iCashFlowAMT; // 现金流量金额

	/**
	 * Quantities and the unit price are Strings too, and the class never relates quantity times
	 * price to any amount.
	 */
	private String iDebitQTY; // 借方数量
	private String iCreditQTY; // 贷方数量
	
	private String cUOMGUID; // 计量单位guid
	private String iUnitPrice; // 单价  
	/**
	 * Stored exactly as given; the class does not enforce the value described in the comment.
	 */
	private String cSysType; // 系统类型为账务固定为GL

	private String cOppAcctGUID; // 对方科目guid
	private String cSettleTypeGUID; // 结算方式guid
	private String cSettleNo; // 票号
	private String cTranNo; // 交易号
	private String dTranDate; // 票据日期
	private String dExpDate; // 票据到期日
	/**
	 * A line whose side was never set reads 0, so it counts as debit under the coding in the
	 * comment; other values are not rejected.
	 */
	private int iSingle; // 0借方，1贷方
	
  //16个固定辅助核算项目
	private String cDeptGUID;
	private String cCustGUID;
	private String cSupGUID;
	private String cEmpGUID;
	
	/**
	 * The ten numbered item slots are separate fields, each with its own accessors, so code that
	 * loops over them has to name each slot.
	 */
	private String cAccItemGUID1; //项目
  private String cAccItemGUID2;
  private String cAccItemGUID3;
  private String cAccItemGUID4;
  private String cAccItemGUID5;
  private String cAccItemGUID6;
  private String cAccItemGUID7;
  private String cAccItemGUID8;
  private String cAccItemGUID9;
  private String cAccItemGUID10;
  
  private String cCashItemGUID; // 现金流量项目guid
  //现金流量子项目
  private String cCashSubItemGUID;
  //银行对帐
  private String cBankConGUID;
  
	/**
	 * 该分录当前的状态，如果是修改分录，表示还未保存；
	 * 如果是保存的分录，表示已经保存到服务器
	 * 范围 1=未保存,2=已保存, 分录模板未使用
	 */
	private int iStatus;
	
	/**
	 * 预留区
	 */
	private String cDefine1;
	/**
	 * Spare slots that this class only stores: the int ones default to 0 and the String ones to
	 * null.
	 */
	private int iDefine2;
	private int iDefine3;
	/**
	 * This field starts with a capital C, unlike cDefine1, yet its accessors follow the same
	 * getCDefine4 and setCDefine4 pattern as the others.
	 */
	private String CDefine4;
	private String CDefine5;

	/** 现金科目guid */
	private String cCashAcctOpp;
	/**
	 * 1:现金科目为借方,2:现金科目为贷方,
	 */
	private int iOppSign;
	
	/**
	 * 这里的属性记录现金流量的金额科目
	 *
	 */
	private ArrayList<Map> XJLL;
  public String getAct()
  {
    return act;
  }
  public void setAct(String act)
  {
    this.act = act;
  }
  public String getCAccItemGUID1()
  {
    return cAccItemGUID1;
  }
  public void setCAccItemGUID1(String accItemGUID1)
  {
    cAccItemGUID1 = accItemGUID1;
  }
  public String getCAccItemGUID10()
  {
    return cAccItemGUID10;
  }
  public void setCAccItemGUID10(String accItemGUID10)
  {
    cAccItemGUID10 = accItemGUID10;
  }
  public String getCAccItemGUID2()
  {
    return cAccItemGUID2;
  }
  public void setCAccItemGUID2(String accItemGUID2)
  {
    cAccItemGUID2 = accItemGUID2;
  }
  public String getCAccItemGUID3()
  {
    return cAccItemGUID3;
  }
  public void setCAccItemGUID3(String accItemGUID3)
  {
    cAccItemGUID3 = accItemGUID3;
  }
  public String getCAccItemGUID4()
  {
    return cAccItemGUID4;
  }
  public void setCAccItemGUID4(String accItemGUID4)
  {
    cAccItemGUID4 = accItemGUID4;
  }
  public String getCAccItemGUID5()
  {
    return cAccItemGUID5;
  }
  public void setCAccItemGUID5(String accItemGUID5)
  {
    cAccItemGUID5 = accItemGUID5;
  }
  public String getCAccItemGUID6()
  {
    return cAccItemGUID6;
  }
  public void setCAccItemGUID6(String accItemGUID6)
  {
    cAccItemGUID6 = accItemGUID6;
  }
  public String getCAccItemGUID7()
  {
    return cAccItemGUID7;
  }
  public void setCAccItemGUID7(String accItemGUID7)
  {
    cAccItemGUID7 = accItemGUID7;
  }
  public String getCAccItemGUID8()
  {
    return cAccItemGUID8;
  }
  public void setCAccItemGUID8(String accItemGUID8)
  {
    cAccItemGUID8 = accItemGUID8;
  }
  public String getCAccItemGUID9()
  {
    return cAccItemGUID9;
  }
  public void setCAccItemGUID9(String accItemGUID9)
  {
    cAccItemGUID9 = accItemGUID9;
  }
  public String getCAcctDispName()
  {
    return cAcctDispName;
  }
  public void setCAcctDispName(String acctDispName)
  {
    cAcctDispName = acctDispName;
  }
  public String getCAcctGUID()
  {
    return cAcctGUID;
  }
  public void setCAcctGUID(String acctGUID)
  {
    cAcctGUID = acctGUID;
  }
  public String getCBankConGUID()
  {
    return cBankConGUID;
  }
  public void setCBankConGUID(String bankConGUID)
  {
    cBankConGUID = bankConGUID;
  }
  public String getCCashAcctOpp()
  {
    return cCashAcctOpp;
  }
  public void setCCashAcctOpp(String cashAcctOpp)
  {
    cCashAcctOpp = cashAcctOpp;
  }
  public String getCCashItemGUID()
  {
    return cCashItemGUID;
  }
  public void setCCashItemGUID(String cashItemGUID)
  {
    cCashItemGUID = cashItemGUID;
  }
  public String getCCashSubItemGUID()
  {
    return cCashSubItemGUID;
  }
  public void setCCashSubItemGUID(String cashSubItemGUID)
  {
    cCashSubItemGUID = cashSubItemGUID;
  }
  public String getCCurGUID()
  {
    return cCurGUID;
  }
  public void setCCurGUID(String curGUID)
  {
    cCurGUID = curGUID;
  }
  public String getCCustGUID()
  {
    return cCustGUID;
  }
  public void setCCustGUID(String custGUID)
  {
    cCustGUID = custGUID;
  }
  
  public String getCDefine1()
  {
    return cDefine1;
  }
  public void setCDefine1(String define1)
  {
    cDefine1 = define1;
  }
  public String getCDefine4()
  {
    return CDefine4;
  }
  public void setCDefine4(String define4)
  {
    CDefine4 = define4;
  }
  public String getCDefine5()
  {
    return CDefine5;
  }
  public void setCDefine5(String define5)
  {
    CDefine5 = define5;
  }
  public String getCDeptGUID()
  {
    return cDeptGUID;
  }
  public void setCDeptGUID(String deptGUID)
  {
    cDeptGUID = deptGUID;
  }
  public String getCEmpGUID()
  {
    return cEmpGUID;
  }
  public void setCEmpGUID(String empGUID)
  {
    cEmpGUID = empGUID;
  }
  public String getCGUID()
  {
    return cGUID;
  }
  public void setCGUID(String guid)
  {
    cGUID = guid;
  }
  public String getCOppAcctGUID()
  {
    return cOppAcctGUID;
  }
  public void setCOppAcctGUID(String oppAcctGUID)
  {
    cOppAcctGUID = oppAcctGUID;
  }
  public String getCSettleNo()
  {
    return cSettleNo;
  }
  public void setCSettleNo(String settleNo)
  {
    cSettleNo = settleNo;
  }
  public String getCSettleTypeGUID()
  {
    return cSettleTypeGUID;
  }
  public void setCSettleTypeGUID(String settleTypeGUID)
  {
    cSettleTypeGUID = settleTypeGUID;
  }
  public String getCSummary()
  {
    return cSummary;
  }
  public void setCSummary(String summary)
  {
    cSummary = summary;
  }
  public String getCSummDispName()
  {
    return cSummDispName;
  }
  public void setCSummDispName(String summDispName)
  {
    cSummDispName = summDispName;
  }
  public String getCSupGUID()
  {
    return cSupGUID;
  }
  public void setCSupGUID(String supGUID)
  {
    cSupGUID = supGUID;
  }
  public String getCSysType()
  {
    return cSysType;
  }
  public void setCSysType(String sysType)
  {
    cSysType = sysType;
  }
  public String getCTranNo()
  {
    return cTranNo;
  }
  public void setCTranNo(String tranNo)
  {
    cTranNo = tranNo;
  }
  public String getCUOMGUID()
  {
    return cUOMGUID;
  }
  public void setCUOMGUID(String uomGUID)
  {
    cUOMGUID = uomGUID;
  }
  public String getCVouGUID()
  {
    return cVouGUID;
  }
  public void setCVouGUID(String vouGUID)
  {
    cVouGUID = vouGUID;
  }
  public String getDExpDate()
  {
    return dExpDate;
  }
  public void setDExpDate(String expDate)
  {
    dExpDate = expDate;
  }
  public String getDTranDate()
  {
    return dTranDate;
  }
  public void setDTranDate(String tranDate)
  {
    dTranDate = tranDate;
  }
  public String getICashFlowAMT()
  {
    return iCashFlowAMT;
  }
  public void setICashFlowAMT(String cashFlowAMT)
  {
    iCashFlowAMT = cashFlowAMT;
  }
  public String getICheckAMT()
  {
    return iCheckAMT;
  }
  public void setICheckAMT(String checkAMT)
  {
    iCheckAMT = checkAMT;
  }
  public String getICheckAMT_F()
  {
    return iCheckAMT_F;
  }
  public void setICheckAMT_F(String checkAMTF)
  {
    iCheckAMT_F = checkAMTF;
  }
  public String getICreditAMT()
  {
    return iCreditAMT;
  }
  public void setICreditAMT(String creditAMT)
  {
    iCreditAMT = creditAMT;
  }
  public String getICreditAMT_F()
  {
    return iCreditAMT_F;
  }
  public void setICreditAMT_F(String creditAMTF)
  {
    iCreditAMT_F = creditAMTF;
  }
  public String getICreditQTY()
  {
    return iCreditQTY;
  }
  public void setICreditQTY(String creditQTY)
  {
    iCreditQTY = creditQTY;
  }
  public String getICurRate()
  {
    return iCurRate;
  }
  public void setICurRate(String curRate)
  {
    iCurRate = curRate;
  }
  public String getIDebitAMT()
  {
    return iDebitAMT;
  }
  public void setIDebitAMT(String debitAMT)
  {
    iDebitAMT = debitAMT;
  }
  public String getIDebitAMT_F()
  {
    return iDebitAMT_F;
  }
  public void setIDebitAMT_F(String debitAMTF)
  {
    iDebitAMT_F = debitAMTF;
  }
  public String getIDebitQTY()
  {
    return iDebitQTY;
  }
  public void setIDebitQTY(String debitQTY)
  {
    iDebitQTY = debitQTY;
  }
  public int getIDefine2()
  {
    return iDefine2;
  }
  public void setIDefine2(int define2)
  {
    iDefine2 = define2;
  }
  public int getIDefine3()
  {
    return iDefine3;
  }
  public void setIDefine3(int define3)
  {
    iDefine3 = define3;
  }
  public int getIRows()
  {
    return iRows;
  }
  public void setIRows(int rows)
  {
    iRows = rows;
  }
  /**
   * Returns whatever int was last set; under the field's coding 0 means debit and 1 means credit.
   */
  public int getISingle()
  {
    return iSingle;
  }
  public void setISingle(int single)
  {
    iSingle = single;
  }
  /**
   * Returns 0 until setIStatus is called, and 0 lies outside the 1 and 2 described on the field.
   */
  public int getIStatus()
  {
    return iStatus;
  }
  public void setIStatus(int status)
  {
    iStatus = status;
  }
  public String getIUnitPrice()
  {
    return iUnitPrice;
  }
  public void setIUnitPrice(String unitPrice)
  {
    iUnitPrice = unitPrice;
  }
  /**
   * Returns the stored list itself, so changes a caller makes to the list or its maps change this
   * line.
   */
  public ArrayList<Map> getXJLL()
  {
    return XJLL;
  }
  /**
   * Keeps the given reference without copying it; null is accepted and is later returned as is.
   */
  public void setXJLL(ArrayList<Map> xjll)
  {
    XJLL = xjll;
  }
  /**
   * Returns 0 until it is set, and 0 matches neither the 1 nor the 2 described on the field.
   */
  public int getIOppSign()
  {
    return iOppSign;
  }
  public void setIOppSign(int oppSign)
  {
    iOppSign = oppSign;
  }
	
	
  
}
