INSERT INTO CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitYear, iInitMonth, iInitState) VALUES ('si_gl', 'GL', 2026, 12, 2026, 1, 1);
INSERT INTO GL_Period (cGUID, iYear, iMonth, dBeginDate, dEndDate, iLeaf, iStatus) VALUES ('p12', 2026, 12, '2026-12-01', '2026-12-31', 1, 1);
INSERT INTO GL_Currency (cGUID, cCode, cName, cOperator, iPrecision, iNative, iStatus) VALUES ('rmb', 'RMB', '人民币', '*', 2, 1, 1), ('usd', 'USD', '美元', '*', 4, 0, 1);
INSERT INTO GL_ExchangRate (cCurGUID, iYear, iMonth, dCurDate, iFix, iCurRate, iAdjRate) VALUES ('usd', 2026, 12, '2026-12-01', 1, 6.9, 7.2);
INSERT INTO GL_VoucherType (cGUID, cCode, cName, iVoucherLimit, iStatus) VALUES ('vt', '01', '记', 0, 1);
INSERT INTO CM_Unit (cGUID, cCode, cName, iPrecision) VALUES ('u1', '01', '件', 0);
INSERT INTO GL_Summary (cGUID, cCode, cName, iStatus) VALUES ('s01', '01', '计提管理费用', 1);
INSERT INTO GL_AccountType (cGUID, cCode, cName, iProLo, iStatus) VALUES ('t1', '1', '资产', NULL, 1), ('t2', '2', '负债', NULL, 1), ('t4', '4', '权益', NULL, 1), ('t6', '6', '损益', 1, 1);
INSERT INTO GL_Account (cGUID, cCode, cName, cFullName, cFullCode, iLevel, iLeaf, iBalanceDir, cAcctTypeGUID, cCurGUID, cUOMGUID, iBank, iCash, iCashFlow, iContact, iAcctItem, iStatus) VALUES
('a1001', '1001', '库存现金', '库存现金', '1001', 1, 1, 1, 't1', NULL, NULL, 0, 0, 0, 0, 0, 1),
('a1002', '1002', '银行存款美元', '银行存款美元', '1002', 1, 1, 1, 't1', 'usd', NULL, 0, 0, 0, 0, 0, 1),
('a1405', '1405', '库存商品', '库存商品', '1405', 1, 1, 1, 't1', NULL, 'u1', 0, 0, 0, 0, 0, 1),
('a1407', '1407', '商品进销差价', '商品进销差价', '1407', 1, 1, -1, 't1', NULL, 'u1', 0, 0, 0, 0, 0, 1),
('a2001', '2001', '短期借款', '短期借款', '2001', 1, 1, -1, 't2', NULL, NULL, 0, 0, 0, 0, 0, 1),
('a4103', '4103', '本年利润', '本年利润', '4103', 1, 1, -1, 't4', NULL, NULL, 0, 0, 0, 0, 0, 1),
('a6001', '6001', '主营业务收入', '主营业务收入', '6001', 1, 1, -1, 't6', NULL, NULL, 0, 0, 0, 0, 0, 1),
('a6051', '6051', '商品销售收入', '商品销售收入', '6051', 1, 1, -1, 't6', NULL, 'u1', 0, 0, 0, 0, 0, 1),
('a6401', '6401', '主营业务成本', '主营业务成本', '6401', 1, 1, 1, 't6', NULL, 'u1', 0, 0, 0, 0, 0, 1),
('a6602', '6602', '管理费用', '管理费用', '6602', 1, 1, 1, 't6', NULL, NULL, 0, 0, 0, 0, 0, 1),
('a6603', '6603', '汇兑损益', '汇兑损益', '6603', 1, 1, 1, 't6', NULL, NULL, 0, 0, 0, 0, 0, 1);
INSERT INTO GL_AccountBook (cGUID, iYear, iMonth, cAcctGUID, cCurGUID, iInitAMT, iInitAMT_F, iInitQTY, iDebitAMT, iDebitAMT_F, iDebitQTY, iCreditAMT, iCreditAMT_F, iCreditQTY, iStatus) VALUES
('b1001', 2026, 12, 'a1001', 'rmb', 1300, 0, 0, 2000, 0, 0, 0, 0, 0, 1),
('b1002', 2026, 12, 'a1002', 'usd', 700, 100, 0, 345, 50, 0, 0, 0, 0, 1),
('b1405', 2026, 12, 'a1405', 'rmb', 1000, 0, 100, 600, 0, 50, 0, 0, 0, 1),
('b1407', 2026, 12, 'a1407', 'rmb', 200, 0, 0, 0, 0, 0, 100, 0, 0, 1),
('b2001', 2026, 12, 'a2001', 'rmb', 1000, 0, 0, 0, 0, 0, 945, 0, 0, 1),
('b6001', 2026, 12, 'a6001', 'rmb', 0, 0, 0, 0, 0, 0, 800, 0, 0, 1),
('b6051', 2026, 12, 'a6051', 'rmb', 0, 0, 0, 0, 0, 0, 1200, 0, 60, 1);
INSERT INTO GL_Voucher (cGUID, cVouTypeGUID, cCode, dVouDate, iYear, iMonth, iStatus, iTranType, dPostDate, cPosterGUID) VALUES
('v12', 'vt', '0001', '2026-12-05', 2026, 12, 1, 10, '2026-12-05', 'u'), ('v13', 'vt', '0002', '2026-12-06', 2026, 12, 1, 10, '2026-12-06', 'u'),
('v14', 'vt', '0003', '2026-12-08', 2026, 12, 1, 10, '2026-12-08', 'u'), ('v15', 'vt', '0004', '2026-12-09', 2026, 12, 1, 10, '2026-12-09', 'u');
INSERT INTO GL_VoucherLine (cGUID, cVouGUID, iRows, cAcctGUID, cCurGUID, cUOMGUID, cSummary, iDebitAMT, iCreditAMT, iDebitAMT_F, iCreditAMT_F, iDebitQTY, iCreditQTY, iUnitPrice) VALUES
('l12a', 'v12', 1, 'a1001', 'rmb', NULL, '销售', 800, 0, 800, 0, 0, 0, NULL), ('l12b', 'v12', 2, 'a6001', 'rmb', NULL, '销售', 0, 800, 0, 800, 0, 0, NULL),
('l13a', 'v13', 1, 'a1002', 'usd', NULL, '收美元', 345, 0, 50, 0, 0, 0, NULL), ('l13b', 'v13', 2, 'a2001', 'rmb', NULL, '收美元', 0, 345, 0, 345, 0, 0, NULL),
('l14a', 'v14', 1, 'a1405', 'rmb', 'u1', '进货', 600, 0, 600, 0, 50, 0, 12), ('l14b', 'v14', 2, 'a2001', 'rmb', NULL, '进货', 0, 600, 0, 600, 0, 0, NULL),
('l15a', 'v15', 1, 'a1001', 'rmb', NULL, '销售', 1200, 0, 1200, 0, 0, 0, NULL), ('l15b', 'v15', 2, 'a6051', 'rmb', 'u1', '销售', 0, 1200, 0, 1200, 0, 60, 20);
INSERT INTO pl_user (cPKID, cName, cDESCP, cPWD, cENABLE) VALUES ('U0001', 'admin', '管理员', '', '1');
