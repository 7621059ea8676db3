INSERT INTO CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitYear, iInitMonth, iInitState, cSubName) VALUES
('si_gl', 'GL', 2026, 11, 2026, 1, 1, '总账'), ('si_tx', 'TX', 2026, 11, 2026, 1, 0, '税务'), ('si_ap', 'AP', 2026, 11, 2026, 1, 1, '应付');
INSERT INTO GL_Period (cGUID, iYear, iMonth, dBeginDate, dEndDate, iLeaf, iStatus) VALUES
('p11', 2026, 11, '2026-11-01', '2026-11-30', 1, 1), ('p12', 2026, 12, '2026-12-01', '2026-12-31', 1, 1), ('p13', 2027, 1, '2027-01-01', '2027-01-31', 1, 1);
INSERT INTO GL_Currency (cGUID, cCode, cName, cOperator, iPrecision, iNative, iStatus) VALUES ('rmb', 'RMB', '人民币', '*', 2, 1, 1);
INSERT INTO GL_VoucherType (cGUID, cCode, cName, iStatus) VALUES ('vt', '01', '记', 1);
INSERT INTO GL_AccountType (cGUID, cCode, cName, iProLo, iStatus) VALUES ('t1', '1', '资产', NULL, 1), ('t2', '2', '负债', NULL, 1), ('t4', '4', '权益', NULL, 1), ('t6', '6', '损益', 1, 1);
INSERT INTO GL_Account (cGUID, cCode, cName, cFullName, cFullCode, cParentID, iLevel, iLeaf, iBalanceDir, cAcctTypeGUID, iBank, iCash, iCashFlow, iContact, iStatus) VALUES
('a1001', '1001', '库存现金', '库存现金', '1001', NULL, 1, 1, 1, 't1', 0, 0, 0, 0, 1),
('a2001', '2001', '短期借款', '短期借款', '2001', NULL, 1, 1, -1, 't2', 0, 0, 0, 0, 1),
('a4103', '4103', '本年利润', '本年利润', '4103', NULL, 1, 1, -1, 't4', 0, 0, 0, 0, 1),
('a4104', '4104', '利润分配', '利润分配', '4104', NULL, 1, 0, -1, 't4', 0, 0, 0, 0, 1),
('a410401', '410401', '未分配利润', '利润分配-未分配利润', '4104.01', 'a4104', 2, 1, -1, 't4', 0, 0, 0, 0, 1),
('a6001', '6001', '主营业务收入', '主营业务收入', '6001', NULL, 1, 1, -1, 't6', 0, 0, 0, 0, 1),
('a6602', '6602', '管理费用', '管理费用', '6602', NULL, 1, 1, 1, 't6', 0, 0, 0, 0, 1);
INSERT INTO GL_AccountBook (cGUID, iYear, iMonth, cAcctGUID, cCurGUID, iInitAMT, iDebitAMT, iCreditAMT, iYearDebitAMT, iYearCreditAMT, iStatus) VALUES
('b1', 2026, 11, 'a1001', 'rmb', 1000, 500, 200, 500, 200, 1),
('b2', 2026, 11, 'a2001', 'rmb', 1000, 0, 0, 0, 0, 1),
('b3', 2026, 11, 'a6001', 'rmb', 0, 0, 500, 0, 500, 1),
('b4', 2026, 11, 'a6602', 'rmb', 0, 200, 0, 200, 0, 1);
INSERT INTO GL_Voucher (cGUID, cVouTypeGUID, cCode, dVouDate, iYear, iMonth, iStatus, iTranType, dPostDate, cPosterGUID) VALUES
('v1', 'vt', '0001', '2026-11-05', 2026, 11, 1, 10, '2026-11-05', 'u'), ('v2', 'vt', '0002', '2026-11-06', 2026, 11, 1, 10, '2026-11-06', 'u');
INSERT INTO GL_VoucherLine (cGUID, cVouGUID, iRows, cAcctGUID, cCurGUID, cSummary, iDebitAMT, iCreditAMT, iDebitAMT_F, iCreditAMT_F) VALUES
('l1', 'v1', 1, 'a1001', 'rmb', '销售', 500, 0, 500, 0), ('l2', 'v1', 2, 'a6001', 'rmb', '销售', 0, 500, 0, 500),
('l3', 'v2', 1, 'a6602', 'rmb', '办公', 200, 0, 200, 0), ('l4', 'v2', 2, 'a1001', 'rmb', '办公', 0, 200, 0, 200);
INSERT INTO CO_SysClosing (cGUID, cSubSysCode, iYear, iMonth) VALUES ('c_ap', 'AP', 2026, 11);
INSERT INTO GL_Voucher (cGUID, cVouTypeGUID, cCode, dVouDate, iYear, iMonth, iStatus, iTranType, dPostDate, cPosterGUID) VALUES
('v3', 'vt', '0003', '2026-11-30', 2026, 11, 1, 103, '2026-11-30', 'u');
INSERT INTO GL_VoucherLine (cGUID, cVouGUID, iRows, cAcctGUID, cCurGUID, cSummary, iDebitAMT, iCreditAMT, iDebitAMT_F, iCreditAMT_F) VALUES
('l5', 'v3', 1, 'a6001', 'rmb', '结转损益', 500, 0, 500, 0), ('l6', 'v3', 2, 'a4103', 'rmb', '结转损益', 0, 500, 0, 500),
('l7', 'v3', 3, 'a4103', 'rmb', '结转损益', 200, 0, 200, 0), ('l8', 'v3', 4, 'a6602', 'rmb', '结转损益', 0, 200, 0, 200);
UPDATE GL_AccountBook SET iDebitAMT = 500, iYearDebitAMT = 500 WHERE cGUID = 'b3';
UPDATE GL_AccountBook SET iCreditAMT = 200, iYearCreditAMT = 200 WHERE cGUID = 'b4';
INSERT INTO GL_AccountBook (cGUID, iYear, iMonth, cAcctGUID, cCurGUID, iInitAMT, iDebitAMT, iCreditAMT, iYearDebitAMT, iYearCreditAMT, iStatus) VALUES
('b5', 2026, 11, 'a4103', 'rmb', 0, 200, 500, 200, 500, 1);
INSERT INTO pl_user (cPKID, cName, cDESCP, cPWD, cENABLE) VALUES ('U0001', 'admin', '管理员', '5ebe2294ecd0e0f08eab7690d2a6ee69', '1'), ('U0002', 'zhang', '张三', '5ebe2294ecd0e0f08eab7690d2a6ee69', '1');
UPDATE GL_VoucherType SET iVoucherLimit = 0;
INSERT INTO CO_ImportExportData (cGUID, cSQLTableName, cRefData, iStatus, iClose) VALUES
('ie1', 'GL_AccountType', '01', 1, 1), ('ie2', 'GL_Account', '02', 1, 1), ('ie3', 'GL_Currency', '03', 1, 1), ('ie4', 'GL_VoucherType', '04', 1, 1), ('ie5', 'GL_Period', '05', 1, 1), ('ie6', 'CO_SysInit', '06', 1, 1);
