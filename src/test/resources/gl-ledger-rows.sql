-- A small ledger for the 007 and 010 tests: currencies, periods of 2024, accounts (1122 with the sub-accounts
-- 112201, with customers as assist items, and 112202), customers, company, data version and cash flow items.
insert into GL_Currency (cGUID, cCode, cName, cOperator, iPrecision, iNative, iStatus) values ('cur1', 'RMB', '人民币', '*', 2, 1, 1), ('cur2', 'USD', '美元', '*', 2, 0, 1);
insert into GL_ExchangRate (cCurGUID, iYear, iMonth, iCurRate) values ('cur2', 2024, 1, 7);
insert into GL_Period (cGUID, iYear, iMonth, dBeginDate, dEndDate, cParentId, iLeaf, iStatus) values
 ('p2024', 2024, 0, '2024-01-01', '2024-12-31', '000000', 0, 1), ('p1', 2024, 1, '2024-01-01', '2024-01-31', 'p2024', 1, 1),
 ('p2', 2024, 2, '2024-02-01', '2024-02-29', 'p2024', 1, 1), ('p3', 2024, 3, '2024-03-01', '2024-03-31', 'p2024', 1, 1);
insert into GL_AccountType (cGUID, cCode, cName, cParentID, iStatus) values ('t1', '1', '资产', '000000', 1), ('t2', '2', '负债', '000000', 1), ('t4', '4', '权益', '000000', 1);
insert into GL_Account (cGUID, cCode, cName, cFullCode, cParentID, iLevel, iLeaf, iBalanceDir, cAcctTypeGUID, cCurGUID, iContact, iStatus) values
 ('a1001', '1001', '库存现金', '1001', '000000', 1, 1, 1, 't1', null, 0, 1),
 ('a1122', '1122', '应收账款', '1122', '000000', 1, 0, 1, 't1', null, 1, 1),
 ('a112201', '112201', '应收账款-客户', '1122.01', 'a1122', 2, 1, 1, 't1', null, 1, 1),
 ('a112202', '112202', '应收账款-其他', '1122.02', 'a1122', 2, 1, 1, 't1', null, 0, 1),
 ('a2202', '2202', '应付账款', '2202', '000000', 1, 1, -1, 't2', null, 0, 1),
 ('a4001', '4001', '实收资本', '4001', '000000', 1, 1, -1, 't4', null, 0, 1);
insert into GL_AcctItemType (cGUID, cCode, cName, cSQLTableName, cIDFieldName, cSearchUIName, iStatus) values ('it1', '02', '客户', 'CM_Customer', 'cCustGUID', 'refer_customer', 1);
insert into GL_AccountLine (cAcctGUID, cAcctItemTypeGUID, iStatus) values ('a112201', 'it1', 1);
insert into CM_Customer (cGUID, cCode, cName, cHotCode, iLeaf, iStatus) values ('c1', 'C01', '客户甲', 'kh1', 1, 1), ('c2', 'C02', '客户乙', 'kh2', 1, 1);
insert into CO_CorporationInfo (cGUID, cName, cTradeFinCode) values ('corp', '示例公司', '2007');
insert into co_versionInfo (cDataVersion) values ('1.0');
insert into GL_CashflowItem (cGUID, cCode, cName, iFlowDirect, iAppend, iLeaf, iStatus) values ('cf1', '01', '销售收到的现金', 1, 0, 1, 1), ('cf2', '02', '购买支付的现金', -1, 0, 1, 1);
