/*
 * Holds setting names, each followed by the string values that setting may take: "y"/"n" flags,
 * "short"/"full" choices, or "sys"/"vou"/"new" date sources. A value only has meaning next to its
 * own name constant, since several settings reuse the same literals.
 */
package com.meltavan.a6.finance.ca.common;

public class ParamConstant {
    /**
     * Each Selected/UnSelected pair holds "y" and "n"; comparing a read value against these
     * constants rather than the literals keeps each pair the one place that defines them.
     */
    public final static String statementAllCheck = "U3_CA_AllTally";
    public final static String statementAllCheckSelected = "y";
    public final static String statementAllCheckUnSelected = "n";

    public final static String statementAllBuildVoucher = "U3_CA_AllVoucher";
    public final static String statementAllBuildVoucherSelected = "y";
    public final static String statementAllBuildVoucherUnSelected = "n";

    /**
     * These two values are the same literals as the BankAccount/ToAccount choices below, so a
     * stored "short" says nothing until it is read under this name.
     */
    public final static String bankDirection = "U3_CA_BankDirection";
    public final static String bankDirection_debit = "short" ;
    public final static String bankDirection_credit = "full" ;

    public final static String corpstatementSaveAutoNew = "U3_CA_BankAutoNew";
    public final static String corpstatementSaveAutoNewSelected = "y";
    public final static String corpstatementSaveAutoNewUnSelected = "n";

    public final static String corpstatementSaveAutoCheck = "U3_CA_BankAutoTally";
    public final static String corpstatementSaveAutoCheckSelected = "y";
    public final static String corpstatementSaveAutoCheckUnSelected = "n";

    /**
     * Three-way choice; cashCheckDateMode repeats the same "sys"/"vou"/"new" set under separate
     * constant names, so the bank and cash settings can hold different values while sharing the
     * literals.
     */
    public final static String checkDateMode = "U3_CA_BankTallyDate";
    public final static String sysCheckDate = "sys" ;
    public final static String vouCheckDate = "vou" ;
    public final static String newCheckDate = "new" ;

    /**
     * Its cash counterpart, cashstatementCheckMode, uses the identical "short"/"full" values.
     */
    public final static String corpstatementCheckMode = "U3_CA_BankTallyType";
    public final static String corpCheckByBankAccount = "short";
    public final static String corpCheckByToAccount = "full";

    public final static String cashstatementSaveAutoNew = "U3_CA_CashAutoNew";
    public final static String cashstatementSaveAutoNewSelected = "y";
    public final static String cashstatementSaveAutoNewUnSelected = "n";

    public final static String cashstatementSaveAutoCheck = "U3_CA_CashAutoTally";
    public final static String cashstatementSaveAutoCheckSelected = "y";
    public final static String cashstatementSaveAutoCheckUnSelected = "n";

    public final static String cashCheckDateMode = "U3_CA_CashTallyDate";
    public final static String cashCheckDateBySys = "sys" ;
    public final static String cashCheckDateByVou = "vou" ;
    public final static String cashCheckDateByNew = "new" ;

    public final static String cashstatementCheckMode = "U3_CA_CashTallyType";
    public final static String cashCheckByBankAccount = "short";
    public final static String cashCheckByToAccount = "full";

    /**
     * The import flags form a separate pair per statement kind, so each can be set apart from the
     * save flags above.
     */
    public final static String importCorpstatementAutoCheck = "U3_CA_CheckINBankAutoTally";
    public final static String importCorpstatementAutoCheckSelected = "y";
    public final static String importCorpstatementAutoCheckUnSelected = "n";

    public final static String importCashstatementAutoCheck = "U3_CA_CheckINCashAutoTally";
    public final static String importCashstatementAutoCheckSelected = "y";
    public final static String importCashstatementAutoCheckUnSelected = "n";

    public final static String allowImportAllVoucher = "U3_CA_CheckINVoucher";
    public final static String allowImportAllVoucherSelected = "y";
    public final static String allowImportAllVoucherUnSelected = "n";

    public final static String buildStatementWhenChequeWriteOff = "U3_CA_ChequCheckTally";
    public final static String buildStatementWhenChequeWriteOffSelected = "y";
    public final static String buildStatementWhenChequeWriteOffUnSelected = "n";

    public final static String buildStatementWhenChequeUse = "U3_CA_ChequeUseTally";
    public final static String buildStatementWhenChequeUseSelected = "y";
    public final static String buildStatementWhenChequeUseUnSelected = "n";

    /**
     * A single choice between "short" and "full", separate from the per-statement check modes
     * above.
     */
    public final static String checkMode = "U3_CA_TallyType";
    public final static String checkByVoucher    = "short";
    public final static String checkByMan        = "full";
    
    /**
     * Last y/n flag; a new setting added here should keep the same name-then-values layout so
     * callers find the allowed values beside the name.
     */
    public final static String allow_StatementBuildedByVou_BuildVoucher = "U3_CA_BillVoucher";
    public final static String allow_StatementBuildedByVou_BuildVoucher_Selected = "y";
    public final static String allow_StatementBuildedByVou_BuildVoucher_UnSelected = "n";

}
