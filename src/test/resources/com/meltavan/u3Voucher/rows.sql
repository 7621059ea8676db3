-- AP/AR bills, write-offs, accounts and settings for the 003 tests (period 2024-05; login 2024-05-20).
INSERT INTO GL_Currency (cGUID, cCode, cName, cOperator, iNative, iStatus) VALUES ('CUR_RMB', 'RMB', '人民币', '*', 1, 1), ('CUR_USD', 'USD', '美元', '*', 0, 1);
INSERT INTO GL_Period (cGUID, iYear, iMonth, dBeginDate, dEndDate, iLeaf) VALUES
('P202404', 2024, 4, '2024-04-01', '2024-04-30 23:59:59', 1), ('P202405', 2024, 5, '2024-05-01', '2024-05-31 23:59:59', 1),
('P202406', 2024, 6, '2024-06-01', '2024-06-30 23:59:59', 1), ('P202401', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 1);
INSERT INTO CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitYear, iInitMonth, iInitState) VALUES
('SI_GL', 'GL', 2024, 5, 2024, 1, 1), ('SI_AP', 'AP', 2024, 5, 2024, 1, 1), ('SI_AR', 'AR', 2024, 5, 2024, 1, 1);
INSERT INTO GL_Account (cGUID, cCode, cName, cCurGUID, iLeaf) VALUES
('ACC_AP', '2202', '应付账款', NULL, 1), ('ACC_AP_USD', '220202', '应付账款-美元', 'CUR_USD', 1), ('ACC_ADVAP', '1123', '预付账款', NULL, 1),
('ACC_AR', '1122', '应收账款', NULL, 1), ('ACC_ADVAR', '2203', '预收账款', NULL, 1), ('ACC_BANK', '1002', '银行存款', NULL, 1),
('ACC_PUR', '1402', '在途物资', NULL, 1), ('ACC_PURTAX', '22210101', '进项税额', NULL, 1), ('ACC_SAL', '6001', '主营业务收入', NULL, 1),
('ACC_SALTAX', '22210102', '销项税额', NULL, 1), ('ACC_EXC', '6603', '财务费用', NULL, 1), ('ACC_CARR', '6601', '销售费用', NULL, 1);
INSERT INTO GL_AcctItemType (cGUID, cCode, cName, cIDFieldName) VALUES ('AIT_SUP', '01', '供应商', 'cSupGUID'), ('AIT_CUS', '02', '客户', 'cCustGUID'), ('AIT_DEPT', '03', '部门', 'cDeptGUID');
INSERT INTO GL_AccountLine (cAcctGUID, cAcctItemTypeGUID, iStatus) VALUES ('ACC_AP', 'AIT_SUP', 1), ('ACC_AP', 'AIT_DEPT', 1), ('ACC_ADVAP', 'AIT_SUP', 1), ('ACC_AR', 'AIT_CUS', 1), ('ACC_ADVAR', 'AIT_CUS', 1);
INSERT INTO GL_VoucherType (cGUID, cCode, cName, iStatus) VALUES ('VT_JI', '01', '记', 1), ('VT_FU', '02', '付', 1);
INSERT INTO CO_TVType (cGUID, cFlag, cTranTypeGUID, cVouTypeGUID) VALUES ('TV1', 'AP', 'GL_TT_404', 'VT_JI'), ('TV2', 'AP', 'GL_TT_405', 'VT_FU'), ('TV3', 'AR', 'GL_TT_304', 'VT_JI');
UPDATE AP_AcctSetLine SET cAPAcctGUID = 'ACC_AP', cAPAdvAcctGUID = 'ACC_ADVAP', cARAcctGUID = 'ACC_AR', cARAdvAcctGUID = 'ACC_ADVAR', cAPAcctGUID_F = 'ACC_AP_USD',
 cSettleAcctGUID = 'ACC_BANK', cPurAcctGUID = 'ACC_PUR', cPurTaxAcctGUID = 'ACC_PURTAX', cSalAcctGUID = 'ACC_SAL', cSalTaxAcctGUID = 'ACC_SALTAX', cExcAcctGUID = 'ACC_EXC', cReimbCarriageGUID = 'ACC_CARR'
 WHERE cGUID = 'AP_ASL_BASIC';
INSERT INTO CM_Supplier (cGUID, cCode, cName, cClassGUID, cAreaGUID) VALUES ('SUP1', 'S001', '华北钢材', 'SUPC1', NULL), ('SUP2', 'S002', '东方物流', 'SUPC1', NULL);
INSERT INTO CM_Customer (cGUID, cCode, cName) VALUES ('CUS1', 'C001', '远大商贸');
INSERT INTO CM_Department (cGUID, cCode, cName) VALUES ('DEP1', '01', '采购部');
INSERT INTO CM_Material (cGUID, cCode, cName) VALUES ('MAT1', 'M001', '钢板');
INSERT INTO CM_Carriage (cGUID, cCode, cName) VALUES ('CAR1', 'F01', '运费');
INSERT INTO Ap_ApVoucher (cGUID, cFlag, cVouCode, dVouDate, cSupGUID, cDeptGUID, cCurGUID, iExchRate, iPayableAMT, iPayableAMT_F, cAcctGUID, cSummary, iAffix, iInitFlag, iAuditStatus, cTimeStamp) VALUES
('APV1', 'AP', 'YF-001', '2024-05-06', 'SUP1', 'DEP1', 'CUR_RMB', 1, 1000, 1000, 'ACC_PUR', '钢材货款', 1, 1, 1, 'T1'),
('APV2', 'AP', 'YF-002', '2024-05-08', 'SUP2', NULL, 'CUR_RMB', 1, 500, 500, 'ACC_CARR', NULL, 0, 1, 0, 'T2'),
('APV3', 'AP', 'YF-003', '2024-05-09', 'SUP2', NULL, 'CUR_RMB', 1, 80, 80, 'ACC_CARR', NULL, 0, 0, 1, 'T3'),
('ARV1', 'AR', 'YS-001', '2024-05-10', 'CUS1', NULL, 'CUR_RMB', 1, 800, 800, 'ACC_SAL', '货款', 1, 1, 1, 'T4');
INSERT INTO AP_Payment (cGUID, cFlag, cVouCode, dVouDate, cSupGUID, cDeptGUID, cCurGUID, iExchRate, iPayAMT, iPayAMT_F, iCheckAMT, iCheckAMT_F, iPrePay, cSInvType, cSettleTypeGUID, cRemark, iAffix, iInitFlag, iAuditStatus, cTimeStamp) VALUES
('PAY1', 'AP', 'FK-001', '2024-05-12', 'SUP1', 'DEP1', 'CUR_RMB', 1, 300, 300, 300, 300, 0, 0, NULL, '付货款', 1, 1, 1, 'T5'),
('PAY2', 'AP', 'FK-002', '2024-05-13', 'SUP2', NULL, 'CUR_RMB', 1, 200, 200, 0, 0, 1, 0, NULL, NULL, 0, 1, 1, 'T6'),
('REC1', 'AR', 'SK-001', '2024-05-14', 'CUS1', NULL, 'CUR_RMB', 1, 800, 800, 0, 0, 0, 0, NULL, NULL, 0, 1, 1, 'T7');
INSERT INTO AP_Exchange (cGUID, cFlag, cVouCode, cVouKind, dDate, cSupGUID, cCurGUID, iExchRate, iExchAMT, iAffix, iAuditStatus, cTimeStamp) VALUES
('EX1', 'AP', 'HD-001', '081', '2024-05-31', 'SUP1', 'CUR_USD', 7.1, 50, 0, 1, 'T8'),
('EX2', 'AR', 'HD-002', '086', '2024-05-31', 'CUS1', 'CUR_RMB', 1, 20, 0, 1, 'T9');
INSERT INTO PU_Invoice (cGUID, cInvCode, dInvDate, cInvType, cSupGUID, cDeptGUID, cCurGUID, iCurRate, cRemark, iAuditStatus, cTimeStamp) VALUES
('PI1', 'CG-001', '2024-05-15', 0, 'SUP1', 'DEP1', 'CUR_RMB', 1, NULL, 1, 'T10');
INSERT INTO PU_InvoiceLine (cGUID, cHeadGUID, cMatGUID, iUnitQTY, iAMT, iTax, iTax_F, iTotal, iTotal_F) VALUES
('PIL1', 'PI1', 'MAT1', 10, 1000, 130, 130, 1130, 1130), ('PIL2', 'PI1', 'MAT1', 5, 500, 65, 65, 565, 565);
INSERT INTO PU_CarriageInvoice (cGUID, cInvCode, dDate, cInvType, cSupGUID, cCurGUID, iCurRate, iAuditStatus, cTimeStamp) VALUES
('PCI1', 'FY-001', '2024-05-16', 0, 'SUP2', 'CUR_RMB', 1, 1, 'T11');
INSERT INTO PU_CarriageInvoiceLine (cGUID, cHeadGUID, cCarriageGUID, iQTY, iAMT, iTax, iTax_F, iTotal, iTotal_F) VALUES
('PCIL1', 'PCI1', 'CAR1', 1, 100, 9, 9, 109, 109);
INSERT INTO OM_Invoice (cGUID, cInvCode, dInvDate, cInvType, cSupGUID, cCurGUID, iCurRate, iAuditStatus, cTimeStamp) VALUES
('OMI1', 'WW-001', '2024-05-17', 0, 'SUP1', 'CUR_RMB', 1, 1, 'T12');
INSERT INTO OM_InvoiceLine (cGUID, cHeadGUID, cMatGUID, iUnitQTY, iAMT, iTax, iTax_F, iTotal, iTotal_F) VALUES
('OMIL1', 'OMI1', 'MAT1', 2, 200, 26, 26, 226, 226);
INSERT INTO SA_Invoice (cGUID, cInvCode, dDate, cSInvType, cCustGUID, cCurGUID, iCurRate, iAuditStatus, cTimeStamp) VALUES
('SI1', 'XS-001', '2024-05-18', 0, 'CUS1', 'CUR_RMB', 1, 1, 'T13');
INSERT INTO SA_InvoiceLine (cGUID, cHeadGUID, cMatGUID, iUnitQTY, iAMT, iAMT_F, iTax, iTax_F, iTotal, iTotal_F) VALUES
('SIL1', 'SI1', 'MAT1', 3, 600, 600, 78, 78, 678, 678);
INSERT INTO SA_CarriageInvoice (cGUID, cInvCode, dDate, cInvType, cCustGUID, cCurGUID, iCurRate, iAuditStatus, cTimeStamp) VALUES
('SCI1', 'XF-001', '2024-05-19', 0, 'CUS1', 'CUR_RMB', 1, 1, 'T14');
INSERT INTO SA_CarriageInvoiceLine (cGUID, cHeadGUID, cCarriageGUID, iQTY, iAMT, iAMT_F, iTax, iTax_F, iTotal, iTotal_F) VALUES
('SCIL1', 'SCI1', 'CAR1', 1, 50, 50, 3, 3, 53, 53);
INSERT INTO AP_Check (cGUID, cCode, cFlag, cVouTypeName, dVouDate, cSupGUID, cBySupGUID, iAuditStatus) VALUES
('CHK1', 'HX-001', 'AP', '付款核销', '2024-05-20', 'SUP1', 'SUP1', 1);
INSERT INTO AP_CheckLine (cGUID, cHeadGUID, iCheckDir, cVouGUID, cVouKind, cSupGUID, cCurGUID, iExchRate, iCheckAMT, iCheckAMT_F) VALUES
('CHKL1', 'CHK1', 1, 'PAY1', '082', 'SUP1', 'CUR_RMB', 1, 300, 300), ('CHKL2', 'CHK1', 2, 'APV1', '081', 'SUP1', 'CUR_RMB', 1, 300, 300);
INSERT INTO AP_Check (cGUID, cCode, cFlag, cVouTypeName, dVouDate, cSupGUID, cBySupGUID, iAuditStatus) VALUES
('CHK2', 'HX-002', 'AP', '应付并帐', '2024-05-21', 'SUP1', 'SUP2', 1), ('CHK3', 'HX-003', 'AP', '预付并帐', '2024-05-21', 'SUP2', 'SUP1', 1),
('CHK4', 'HX-004', 'AP', '预付冲应付', '2024-05-21', 'SUP2', 'SUP2', 1), ('CHK5', 'HX-005', 'AP', '应付冲应收', '2024-05-21', 'SUP1', 'CUS1', 1),
('CHK6', 'HX-006', 'AP', '预付冲预收', '2024-05-21', 'SUP2', 'CUS1', 1),
('CHK11', 'HX-101', 'AR', '收款核销', '2024-05-21', 'CUS1', 'CUS1', 1), ('CHK12', 'HX-102', 'AR', '应收并帐', '2024-05-21', 'CUS1', 'CUS1', 1),
('CHK13', 'HX-103', 'AR', '预收并帐', '2024-05-21', 'CUS1', 'CUS1', 1), ('CHK14', 'HX-104', 'AR', '预收冲应收', '2024-05-21', 'CUS1', 'CUS1', 1),
('CHK15', 'HX-105', 'AR', '应收冲应付', '2024-05-21', 'CUS1', 'SUP1', 1), ('CHK16', 'HX-106', 'AR', '预收冲预付', '2024-05-21', 'CUS1', 'SUP2', 1);
INSERT INTO AP_CheckLine (cGUID, cHeadGUID, iCheckDir, cVouGUID, cVouKind, cSupGUID, cCurGUID, iExchRate, iCheckAMT, iCheckAMT_F) VALUES
('L21', 'CHK2', 1, 'APV1', '081', 'SUP1', 'CUR_RMB', 1, 100, 100), ('L22', 'CHK2', 2, 'APV2', '081', 'SUP2', 'CUR_RMB', 1, 100, 100),
('L31', 'CHK3', 1, 'PAY2', '082', 'SUP2', 'CUR_RMB', 1, 50, 50), ('L32', 'CHK3', 2, 'PAY1', '082', 'SUP1', 'CUR_RMB', 1, 50, 50),
('L41', 'CHK4', 1, 'PAY2', '082', 'SUP2', 'CUR_RMB', 1, 60, 60), ('L42', 'CHK4', 2, 'APV2', '081', 'SUP2', 'CUR_RMB', 1, 60, 60),
('L51', 'CHK5', 1, 'APV1', '081', 'SUP1', 'CUR_RMB', 1, 70, 70), ('L52', 'CHK5', 2, 'ARV1', '086', 'CUS1', 'CUR_RMB', 1, 70, 70),
('L61', 'CHK6', 1, 'PAY2', '082', 'SUP2', 'CUR_RMB', 1, 40, 40), ('L62', 'CHK6', 2, 'REC1', '087', 'CUS1', 'CUR_RMB', 1, 40, 40),
('L111', 'CHK11', 1, 'REC1', '087', 'CUS1', 'CUR_RMB', 1, 500, 500), ('L112', 'CHK11', 2, 'ARV1', '086', 'CUS1', 'CUR_RMB', 1, 500, 500),
('L121', 'CHK12', 1, 'ARV1', '086', 'CUS1', 'CUR_RMB', 1, 30, 30), ('L122', 'CHK12', 2, 'ARV1', '086', 'CUS1', 'CUR_RMB', 1, 30, 30),
('L131', 'CHK13', 1, 'REC1', '087', 'CUS1', 'CUR_RMB', 1, 20, 20), ('L132', 'CHK13', 2, 'REC1', '087', 'CUS1', 'CUR_RMB', 1, 20, 20),
('L141', 'CHK14', 1, 'REC1', '087', 'CUS1', 'CUR_RMB', 1, 90, 90), ('L142', 'CHK14', 2, 'ARV1', '086', 'CUS1', 'CUR_RMB', 1, 90, 90),
('L151', 'CHK15', 1, 'ARV1', '086', 'CUS1', 'CUR_RMB', 1, 80, 80), ('L152', 'CHK15', 2, 'APV1', '081', 'SUP1', 'CUR_RMB', 1, 80, 80),
('L161', 'CHK16', 1, 'REC1', '087', 'CUS1', 'CUR_RMB', 1, 10, 10), ('L162', 'CHK16', 2, 'PAY2', '082', 'SUP2', 'CUR_RMB', 1, 10, 10);
