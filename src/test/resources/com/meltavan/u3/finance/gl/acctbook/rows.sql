-- sample account set for the 006 book jobs: GL opened 2024-01, current period 2024-03
insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitYear, iInitMonth, iInitState) values ('SI1', 'GL', 2024, 3, 2024, 1, 1);
insert into GL_Period (cGUID, iYear, iMonth, dBeginDate, dEndDate, cParentId, iLeaf, iStatus) values
('P2312', 2023, 12, '2023-12-01', '2023-12-31', 'P2023', 1, 1),
('P2024', 2024, 0, '2024-01-01', '2024-12-31', '000000', 0, 1),
('P01', 2024, 1, '2024-01-01', '2024-01-31', 'P2024', 1, 1), ('P02', 2024, 2, '2024-02-01', '2024-02-29', 'P2024', 1, 1),
('P03', 2024, 3, '2024-03-01', '2024-03-31', 'P2024', 1, 1), ('P04', 2024, 4, '2024-04-01', '2024-04-30', 'P2024', 1, 1),
('P05', 2024, 5, '2024-05-01', '2024-05-31', 'P2024', 1, 1), ('P06', 2024, 6, '2024-06-01', '2024-06-30', 'P2024', 1, 1),
('P07', 2024, 7, '2024-07-01', '2024-07-31', 'P2024', 1, 1), ('P08', 2024, 8, '2024-08-01', '2024-08-31', 'P2024', 1, 1),
('P09', 2024, 9, '2024-09-01', '2024-09-30', 'P2024', 1, 1), ('P10', 2024, 10, '2024-10-01', '2024-10-31', 'P2024', 1, 1),
('P11', 2024, 11, '2024-11-01', '2024-11-30', 'P2024', 1, 1), ('P12', 2024, 12, '2024-12-01', '2024-12-31', 'P2024', 1, 1);
insert into GL_Currency (cGUID, cCode, cName, cOperator, iPrecision, iNative, iStatus) values ('RMB', 'RMB', '人民币', '*', 4, 1, 1), ('USD', 'USD', '美元', '*', 4, 0, 1);
insert into CM_Unit (cGUID, cCode, cName) values ('U1', '01', '件');
insert into GL_AccountType (cGUID, cCode, cName, cParentID, iStatus) values ('T1', '1', '资产', '000000', 1), ('T2', '2', '负债', '000000', 1), ('T6', '6', '损益', '000000', 1);
insert into GL_Account (cGUID, cCode, cName, cFullName, cFullCode, cParentID, iLevel, iLeaf, iBalanceDir, cAcctTypeGUID, cCurGUID, cUOMGUID, iCash, iBank, iJournal, iContact, iAcctItem, iCashFlow, iProfitLoss, iTaxAccount, iBookType, iStatus) values
('A1001', '1001', '库存现金', '库存现金', '1001', '000000', 1, 1, 1, 'T1', null, null, 1, 0, 0, 0, 0, 1, 0, 0, 1, 1),
('A1002', '1002', '银行存款', '银行存款', '1002', '000000', 1, 0, 1, 'T1', null, null, 0, 1, 0, 0, 0, 1, 0, 0, 1, 1),
('A100201', '100201', '工行', '银行存款-工行', '1002.01', 'A1002', 2, 1, 1, 'T1', null, null, 0, 1, 0, 0, 0, 1, 0, 0, 1, 1),
('A100202', '100202', '美元户', '银行存款-美元户', '1002.02', 'A1002', 2, 1, 1, 'T1', 'USD', null, 0, 1, 0, 0, 0, 1, 0, 0, 2, 1),
('A1122', '1122', '应收账款', '应收账款', '1122', '000000', 1, 1, 1, 'T1', null, null, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1),
('A1405', '1405', '库存商品', '库存商品', '1405', '000000', 1, 1, 1, 'T1', null, 'U1', 0, 0, 0, 0, 0, 0, 0, 0, 3, 1),
('A2202', '2202', '应付账款', '应付账款', '2202', '000000', 1, 1, -1, 'T2', null, null, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1),
('A6602', '6602', '管理费用', '管理费用', '6602', '000000', 1, 0, 1, 'T6', null, null, 0, 0, 0, 0, 1, 0, 1, 0, 1, 1),
('A660201', '660201', '办公费', '管理费用-办公费', '6602.01', 'A6602', 2, 1, 1, 'T6', null, null, 0, 0, 0, 0, 1, 0, 1, 0, 1, 1),
('A660202', '660202', '差旅费', '管理费用-差旅费', '6602.02', 'A6602', 2, 1, 1, 'T6', null, null, 0, 0, 0, 0, 1, 0, 1, 0, 1, 1);
insert into GL_AcctItemType (cGUID, cCode, cName, cSQLTableName, cIDFieldName, cSearchUIName, cVersion, iStatus) values
('000000000000000001', '01', '客户', 'CM_Customer', 'cCustGUID', 'refer_custom', 'SP', 1),
('000000000000000002', '02', '部门', 'CM_Department', 'cDeptGUID', 'refer_department', 'SP', 1),
('000000000000000004', '04', '供应商', 'CM_Supplier', 'cSupGUID', 'refer_supply', 'SP', 1);
insert into GL_AccountLine (cAcctGUID, cAcctItemTypeGUID, iStatus) values ('A1122', '000000000000000001', 1), ('A2202', '000000000000000004', 1),
('A660201', '000000000000000002', 1), ('A660202', '000000000000000002', 1);
insert into CM_Customer (cGUID, cCode, cName, iLeaf, iStatus) values ('C1', 'C01', '华东公司', 1, 1), ('C2', 'C02', '华南公司', 1, 1);
insert into CM_Supplier (cGUID, cCode, cName, iLeaf, iStatus) values ('S1', 'S01', '北方供应', 1, 1);
insert into CM_Department (cGUID, cCode, cName, iLeaf, iStatus) values ('D1', 'D01', '行政部', 1, 1), ('D2', 'D02', '销售部', 1, 1);
insert into GL_VoucherType (cGUID, cCode, cName, iStatus) values ('VT1', '记', '记账凭证', 1);
-- books: opening balances of 2024-01 and the posted months 01..03 (parents hold their children's sums)
insert into GL_AccountBook (cGUID, iYear, iMonth, cAcctGUID, cCurGUID, cUomGUID, iInitAMT, iInitAMT_F, iInitQTY, iDebitAMT, iDebitAMT_F, iDebitQTY, iCreditAMT, iCreditAMT_F, iCreditQTY, iYearDebitAMT, iYearDebitAMT_F, iYearDebitQTY, iYearCreditAMT, iYearCreditAMT_F, iYearCreditQTY) values
('B1001_1', 2024, 1, 'A1001', null, null, 1000, 0, 0, 500, 0, 0, 0, 0, 0, 500, 0, 0, 0, 0, 0),
('B1001_2', 2024, 2, 'A1001', null, null, 1500, 0, 0, 0, 0, 0, 300, 0, 0, 500, 0, 0, 300, 0, 0),
('B1001_3', 2024, 3, 'A1001', null, null, 1200, 0, 0, 0, 0, 0, 600, 0, 0, 500, 0, 0, 900, 0, 0),
('B1002_1', 2024, 1, 'A1002', null, null, 20000, 0, 0, 0, 0, 0, 500, 0, 0, 0, 0, 0, 500, 0, 0),
('B1002_2', 2024, 2, 'A1002', null, null, 19500, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 500, 0, 0),
('B1002_3', 2024, 3, 'A1002', null, null, 19500, 0, 0, 800, 0, 0, 0, 0, 0, 800, 0, 0, 500, 0, 0),
('B100201_1', 2024, 1, 'A100201', null, null, 13000, 0, 0, 0, 0, 0, 500, 0, 0, 0, 0, 0, 500, 0, 0),
('B100201_2', 2024, 2, 'A100201', null, null, 12500, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 500, 0, 0),
('B100201_3', 2024, 3, 'A100201', null, null, 12500, 0, 0, 800, 0, 0, 0, 0, 0, 800, 0, 0, 500, 0, 0),
('B100202_1', 2024, 1, 'A100202', 'USD', null, 7000, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('B100202_2', 2024, 2, 'A100202', 'USD', null, 7000, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('B100202_3', 2024, 3, 'A100202', 'USD', null, 7000, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('B1122_1', 2024, 1, 'A1122', null, null, 3000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('B1122_2', 2024, 2, 'A1122', null, null, 3000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('B1122_3', 2024, 3, 'A1122', null, null, 3000, 0, 0, 0, 0, 0, 800, 0, 0, 0, 0, 0, 800, 0, 0),
('B1405_3', 2024, 3, 'A1405', null, 'U1', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('B2202_1', 2024, 1, 'A2202', null, null, 2000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('B2202_2', 2024, 2, 'A2202', null, null, 2000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('B2202_3', 2024, 3, 'A2202', null, null, 2000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
('B6602_2', 2024, 2, 'A6602', null, null, 0, 0, 0, 300, 0, 0, 0, 0, 0, 300, 0, 0, 0, 0, 0),
('B6602_3', 2024, 3, 'A6602', null, null, 300, 0, 0, 600, 0, 0, 0, 0, 0, 900, 0, 0, 0, 0, 0),
('B660201_2', 2024, 2, 'A660201', null, null, 0, 0, 0, 300, 0, 0, 0, 0, 0, 300, 0, 0, 0, 0, 0),
('B660201_3', 2024, 3, 'A660201', null, null, 300, 0, 0, 200, 0, 0, 0, 0, 0, 500, 0, 0, 0, 0, 0),
('B660202_3', 2024, 3, 'A660202', null, null, 0, 0, 0, 400, 0, 0, 0, 0, 0, 400, 0, 0, 0, 0, 0);
insert into GL_AssistBook (cGUID, iYear, iMonth, cAcctGUID, cCustGUID, cSupGUID, cDeptGUID, iInitAMT, iDebitAMT, iCreditAMT, iYearDebitAMT, iYearCreditAMT) values
('AB1122_C1_3', 2024, 3, 'A1122', 'C1', null, null, 1000, 0, 800, 0, 800),
('AB1122_C2_3', 2024, 3, 'A1122', 'C2', null, null, 2000, 0, 0, 0, 0),
('AB1122_C1_1', 2024, 1, 'A1122', 'C1', null, null, 1000, 0, 0, 0, 0),
('AB1122_C1_2', 2024, 2, 'A1122', 'C1', null, null, 1000, 0, 0, 0, 0),
('AB1122_C2_2', 2024, 2, 'A1122', 'C2', null, null, 2000, 0, 0, 0, 0),
('AB2202_S1_1', 2024, 1, 'A2202', null, 'S1', null, 2000, 0, 0, 0, 0),
('AB2202_S1_2', 2024, 2, 'A2202', null, 'S1', null, 2000, 0, 0, 0, 0),
('AB1122_C2_1', 2024, 1, 'A1122', 'C2', null, null, 2000, 0, 0, 0, 0),
('AB2202_S1_3', 2024, 3, 'A2202', null, 'S1', null, 2000, 0, 0, 0, 0),
('AB660201_D1_3', 2024, 3, 'A660201', null, null, 'D1', 300, 200, 0, 500, 0),
('AB660202_D2_3', 2024, 3, 'A660202', null, null, 'D2', 0, 400, 0, 400, 0),
('AB660201_D1_2', 2024, 2, 'A660201', null, null, 'D1', 0, 300, 0, 300, 0);
-- vouchers: two posted in 01/02, three in the open month 03 (one unposted)
insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, dVouDate, iYear, iMonth, iDebitTotal, iCreditTotal, cPosterGUID, iStatus) values
('V1', 'VT1', '0001', '2024-01-15', 2024, 1, 500, 500, 'U0001', 1),
('V2', 'VT1', '0001', '2024-02-10', 2024, 2, 300, 300, 'U0001', 1),
('V3', 'VT1', '0001', '2024-03-05', 2024, 3, 800, 800, 'U0001', 1),
('V4', 'VT1', '0002', '2024-03-12', 2024, 3, 600, 600, 'U0001', 1),
('V5', 'VT1', '0003', '2024-03-20', 2024, 3, 200, 200, null, 1);
insert into GL_VoucherLine (cGUID, cVouGUID, iRows, cAcctGUID, cSummary, cCurGUID, iCurRate, iDebitAMT, iDebitAMT_F, iCreditAMT, iCreditAMT_F, iDebitQTY, iCreditQTY, cUOMGUID, iUnitPrice, cOppAcctGUID, cCustGUID, cSupGUID, cDeptGUID, dTranDate, iOppSign) values
('L1a', 'V1', 1, 'A1001', '提现', null, null, 500, 0, 0, 0, 0, 0, null, null, 'A100201', null, null, null, null, 0),
('L1b', 'V1', 2, 'A100201', '提现', null, null, 0, 0, 500, 0, 0, 0, null, null, 'A1001', null, null, null, null, 0),
('L2a', 'V2', 1, 'A660201', '购办公用品', null, null, 300, 0, 0, 0, 0, 0, null, null, 'A1001', null, null, 'D1', null, 0),
('L2b', 'V2', 2, 'A1001', '购办公用品', null, null, 0, 0, 300, 0, 0, 0, null, null, 'A660201', null, null, null, null, 0),
('L3a', 'V3', 1, 'A100201', '收回货款', null, null, 800, 0, 0, 0, 0, 0, null, null, 'A1122', null, null, null, '2024-03-05', 0),
('L3b', 'V3', 2, 'A1122', '收回货款', null, null, 0, 0, 800, 0, 0, 0, null, null, 'A100201', 'C1', null, null, null, 0),
('L4a', 'V4', 1, 'A660202', '出差', null, null, 400, 0, 0, 0, 0, 0, null, null, 'A1001', null, null, 'D2', null, 0),
('L4b', 'V4', 2, 'A660201', '文具', null, null, 200, 0, 0, 0, 0, 0, null, null, 'A1001', null, null, 'D1', null, 0),
('L4c', 'V4', 3, 'A1001', '报销', null, null, 0, 0, 600, 0, 0, 0, null, null, 'A660202,A660201', null, null, 'D1', null, 1),
('L5a', 'V5', 1, 'A100202', '收美元', 'USD', 7, 140, 20, 0, 0, 0, 0, null, null, 'A1122', null, null, null, null, 0),
('L5b', 'V5', 2, 'A1122', '收美元', null, null, 0, 0, 140, 0, 0, 0, null, null, 'A100202', 'C2', null, null, null, 0),
('L5c', 'V5', 3, 'A1405', '入库', null, null, 60, 0, 0, 0, 3, 0, 'U1', 20, 'A2202', null, null, null, null, 0),
('L5d', 'V5', 4, 'A2202', '入库', null, null, 0, 0, 60, 0, 0, 0, null, null, 'A1405', null, 'S1', null, null, 0);
insert into GL_CashflowItem (cGUID, cCode, cName, iFlowDirect, iLeaf, iStatus) values ('CF01', '01', '经营活动', 1, 0, 1),
('CF0101', '0101', '销售商品收到的现金', 1, 1, 1), ('CF0102', '0102', '支付其他经营活动的现金', 2, 1, 1);
insert into GL_VoucherLineCashflow (cGUID, cVouGUID, cVouLineGUID, iRows, cAcctGUID, cCashItemGUID, iCashFlowAMT) values
('CFL3a', 'V3', 'L3a', 1, 'A100201', 'CF0101', 800), ('CFL4c', 'V4', 'L4c', 3, 'A1001', 'CF0102', 600);
insert into GL_CashFlowInit (cGUID, cItemGUID, cCurGUID, iInitAMT) values ('CFI1', 'CF0101', 'RMB', 100);
insert into GL_MulColAcctBookSet (cGUID, cAcctGUID, cName, iAnalyMethod, iAccttoLevel, cCurGUID, iTaxAccount, iStatus) values ('MC1', 'A6602', '管理费用2级多栏账', 1, 2, null, 0, 1);
insert into GL_MulColAcctBookSetLine (cGUID, cMulColAcctBookGUID, cAcctGUID, cColCode, cColName, iDCDir, iNumber) values
('MC1L1', 'MC1', 'A660201', '660201', '办公费', 1, 1), ('MC1L2', 'MC1', 'A660202', '660202', '差旅费', 1, 2);
insert into GL_MulColAcctBookSet (cGUID, cAcctGUID, cName, cAcctItemTypeGUID, iAnalyMethod, cCurGUID, iTaxAccount, iStatus) values ('MC2', 'A1122', '应收账款客户多栏账', '000000000000000001', 1, null, 0, 1);
insert into GL_MulColAcctBookSetLine (cGUID, cMulColAcctBookGUID, cColCode, cColName, iDCDir, iNumber) values
('MC2L1', 'MC2', 'C01', '华东公司', -1, 1), ('MC2L2', 'MC2', 'C02', '华南公司', -1, 2);
insert into GL_MulColAcctBookSet (cGUID, cName, cAcctItemType, iAnalyMethod, iTaxAccount, iStatus) values ('MC3', '部门费用综合多栏账', '000000000000000002', 1, 0, 1);
insert into GL_MulColAcctBookSetLine (cGUID, cMulColAcctBookGUID, cAcctGUID, cColCode, cColName, iDCDir, iNumber) values
('MC3L1', 'MC3', 'A660201', '660201', '办公费', 1, 1), ('MC3L2', 'MC3', 'A660202', '660202', '差旅费', 1, 2);
insert into CO_CorporationInfo (cGUID, cName) values ('CO1', '示例公司');
insert into PT_PrintTemplate (cCode, cPath, iLines, iNestedFlag) values ('gl_print_general', 'print/gl/general.cll', 5, 0),
('gl_print_detail', 'print/gl/detail.cll', 5, 0), ('gl_print_daily', 'print/gl/daily.cll', 5, 0), ('gl_print_balance', 'print/gl/balance.cll', 8, 0),
('gl_print_assist', 'print/gl/assist.cll', 5, 0), ('gl_print_assistmxz', 'print/gl/assistmxz.cll', 5, 0), ('gl_print_mulcol', 'print/gl/mulcol.cll', 5, 0);
