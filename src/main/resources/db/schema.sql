-- Schema of the account-set database (H2 in MSSQLServer mode standing in for SQL Server).
-- Core tables shared by many parts first; each part adds its own tables below.

-- ===== Platform stand-in =====

CREATE TABLE PT_LayoutWidget (
	cBusCode varchar(100),
	cLayoutName varchar(100),
	WidgetId varchar(100),
	cDisplayName varchar(200),
	iOrder int
);

-- ===== System =====

CREATE TABLE accinfo (
	accid varchar(50) NOT NULL PRIMARY KEY,
	accname nvarchar(200),
	dbname varchar(200)
);

CREATE TABLE pl_user (
	cPKID varchar(50) NOT NULL PRIMARY KEY,
	cName nvarchar(100),
	cDESCP nvarchar(200),
	cPWD varchar(200),
	cENABLE varchar(10),
	cemp varchar(50)
);

CREATE TABLE pl_data_set (
	cResc varchar(200),
	cUser varchar(50),
	cDataItem varchar(100),
	cDataValues text
);

CREATE TABLE PT_csgl (
	code varchar(100) NOT NULL,
	realvalue nvarchar(500),
	defvalue nvarchar(500),
	isvalid varchar(10)
);

CREATE TABLE CO_SysInit (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cSubSysCode varchar(50),
	iYear smallint,
	iMonth smallint,
	iInitYear smallint,
	iInitMonth smallint,
	iInitState int,
	cSubName nvarchar(100)
);

CREATE TABLE CO_SysClosing (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cSubSysCode varchar(50),
	iYear int,
	iMonth int
);

-- ===== Basic data (assist items) =====

CREATE TABLE CM_Unit (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cSName nvarchar(100),
	iPrecision int
);

CREATE TABLE CM_Customer (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cSName nvarchar(100),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	cClassGUID varchar(50),
	cAreaGUID varchar(50),
	cAreaID varchar(50),
	cEmpGUID varchar(50),
	cDeptGUID varchar(50),
	cAddTel nvarchar(200),
	iLeaf int,
	iStatus int
);

CREATE TABLE CM_Supplier (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cSName nvarchar(100),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	cClassGUID varchar(50),
	cAreaGUID varchar(50),
	cEmpGUID varchar(50),
	cDeptGUID varchar(50),
	cRegCode varchar(100),
	cAddTel nvarchar(200),
	iLeaf int,
	iStatus int
);

CREATE TABLE CM_Department (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cSName nvarchar(100),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cPathCode varchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

CREATE TABLE CM_Employee (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cSName nvarchar(100),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	cDeptGUID varchar(50),
	iLeaf int,
	iStatus int
);

CREATE TABLE CM_Material (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cSName nvarchar(100),
	cMatName nvarchar(200),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	cMatCGUID varchar(50),
	cSpec nvarchar(200),
	cUnitGUID varchar(50),
	iLeaf int,
	iValid int,
	iStatus int
);

CREATE TABLE CM_Storehouse (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cSName nvarchar(100),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

-- Values of the custom assist item types 1..10 (GL_VoucherLine.cAccItemGUID1..10); the table of a
-- type is named in GL_AcctItemType.cSQLTableName.
CREATE TABLE GL_AcctIItemType00001 (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

CREATE TABLE GL_AcctIItemType00002 (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

CREATE TABLE GL_AcctIItemType00003 (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

CREATE TABLE GL_AcctIItemType00004 (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

CREATE TABLE GL_AcctIItemType00005 (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

CREATE TABLE GL_AcctIItemType00006 (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

CREATE TABLE GL_AcctIItemType00007 (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

CREATE TABLE GL_AcctIItemType00008 (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

CREATE TABLE GL_AcctIItemType00009 (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

CREATE TABLE GL_AcctIItemType00010 (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cHotCode varchar(100),
	cFullCode varchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

-- ===== General ledger: settings =====

CREATE TABLE GL_Period (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	iYear int,
	iMonth int,
	dBeginDate datetime,
	dEndDate datetime,
	cParentId varchar(50),
	iLeaf int,
	iStatus int
);

CREATE TABLE GL_Currency (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(100),
	cOperator varchar(10),
	iPrecision int,
	iNative smallint,
	iFix int,
	iMaxError numeric(28,8),
	iStatus int
);

CREATE TABLE GL_ExchangRate (
	cCurGUID varchar(50),
	iYear int,
	iMonth int,
	dCurDate datetime,
	iFix int,
	iCurRate numeric(28,8),
	iAdjRate numeric(28,8)
);

CREATE TABLE GL_AccountType (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cParentID varchar(50),
	iProLo int,
	iStatus int
);

CREATE TABLE GL_Account (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cFullName nvarchar(500),
	cFullCode varchar(200),
	cHelpCode varchar(100),
	cParentID varchar(50),
	iLevel smallint,
	iLeaf int,
	iBalanceDir smallint,
	cAcctTypeGUID varchar(50),
	cCurGUID varchar(50),
	cUOMGUID varchar(50),
	iAdjustRate int,
	iProfitLoss int,
	iCash int,
	iBank int,
	iJournal int,
	iContact int,
	iCashFlow int,
	iCashFlowDir int,
	iAcctItem int,
	iBudget int,
	iSpecFlag int,
	cCtrlAcct varchar(100),
	iBookType int,
	cPrintGatherGUID varchar(50),
	cVersion varchar(50),
	iTaxAccount int,
	iVatTaxSign int,
	cDefine1 nvarchar(200),
	iDefine2 numeric(28,8),
	iDefine3 numeric(28,8),
	cDefine4 nvarchar(200),
	iStatus int
);

CREATE TABLE GL_AcctItemType (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cSQLTableName varchar(100),
	cIDFieldName varchar(100),
	cSearchUIName varchar(200),
	cRefrenceData varchar(200),
	cRemark nvarchar(500),
	cVersion varchar(50),
	iDefault int,
	iStatus int
);

CREATE TABLE GL_AccountLine (
	cAcctGUID varchar(50),
	cAcctItemTypeGUID varchar(50),
	iStatus int
);

CREATE TABLE GL_CashflowItem (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	iFlowDirect int,
	iAppend int,
	iLeaf int,
	iStatus int
);

CREATE TABLE GL_VoucherType (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	iNumber int,
	iVoucherLimit int,
	cAcctLimit varchar(4000),
	iStatus int
);

-- ===== General ledger: vouchers =====

CREATE TABLE GL_Voucher (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cVouTypeGUID varchar(50),
	cCode varchar(50),
	dVouDate datetime,
	iYear int,
	iMonth int,
	cRemark nvarchar(500),
	iAffix int,
	iDebitTotal numeric(28,8),
	iCreditTotal numeric(28,8),
	cSysType varchar(50),
	iTranType int,
	dTranDate datetime,
	cCreatorGUID varchar(50),
	cAuditorGUID varchar(50),
	dAuditDate datetime,
	cAuditMemo nvarchar(500),
	iAuditStatus int,
	cCashierGUID varchar(50),
	cPosterGUID varchar(50),
	dPostDate datetime,
	iStatus int,
	iReverse int,
	iForeignCur int,
	cOrignalVouGUID varchar(50),
	iTaxSign int,
	cGenTranfVoucher varchar(50),
	cTimeStamp varchar(50)
);

CREATE TABLE GL_VoucherLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cVouGUID varchar(50),
	iRows int,
	cAcctGUID varchar(50),
	cAcctDispName nvarchar(500),
	cSummary nvarchar(500),
	cSummDispName nvarchar(500),
	cCurGUID varchar(50),
	iCurRate numeric(28,8),
	iDebitAMT_F numeric(28,8),
	iDebitAMT numeric(28,8),
	iCreditAMT_F numeric(28,8),
	iCreditAMT numeric(28,8),
	iCheckAMT numeric(28,8),
	iCheckAMT_F numeric(28,8),
	iCashFlowAMT numeric(28,8),
	iDebitQTY numeric(28,8),
	iCreditQTY numeric(28,8),
	cUOMGUID varchar(50),
	iUnitPrice numeric(28,8),
	cSysType varchar(50),
	cOppAcctGUID varchar(50),
	cSettleTypeGUID varchar(50),
	cSettleNo varchar(100),
	cTranNo varchar(100),
	dTranDate datetime,
	dExpDate datetime,
	iSingle int,
	cDeptGUID varchar(50),
	cCustGUID varchar(50),
	cSupGUID varchar(50),
	cEmpGUID varchar(50),
	cAccItemGUID1 varchar(50),
	cAccItemGUID2 varchar(50),
	cAccItemGUID3 varchar(50),
	cAccItemGUID4 varchar(50),
	cAccItemGUID5 varchar(50),
	cAccItemGUID6 varchar(50),
	cAccItemGUID7 varchar(50),
	cAccItemGUID8 varchar(50),
	cAccItemGUID9 varchar(50),
	cAccItemGUID10 varchar(50),
	cMateGUID varchar(50),
	cStorGUID varchar(50),
	CRevenueGUID varchar(50),
	CFuntionOutGUID varchar(50),
	CEcomomicOutGUID varchar(50),
	cCashItemGUID varchar(50),
	cCashSubItemGUID varchar(50),
	cCashAcctOpp varchar(500),
	iOppSign int,
	iCAImport int DEFAULT 0,
	cGenTranfVoucher varchar(50),
	iStatus int,
	cDefine1 nvarchar(200),
	iDefine2 numeric(28,8),
	iDefine3 numeric(28,8),
	CDefine4 nvarchar(200),
	CDefine5 nvarchar(200),
	cTimeStamp varchar(50)
);

-- Period-end transfer definitions (lines); the assist columns are filled from the chosen items.
CREATE TABLE GL_TransferVoucherLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cTranfVouGUID varchar(50),
	iRowNo int,
	iTranfType int,
	cVouTypeGUID varchar(50),
	cRemark nvarchar(500),
	cAcctGUID varchar(50),
	cCurGUID varchar(50),
	cSummary nvarchar(500),
	iDCDir int,
	cformula nvarchar(2000),
	cformula_qty nvarchar(2000),
	cformula_f nvarchar(2000),
	cDeptGUID varchar(50),
	cCustGUID varchar(50),
	cSupGUID varchar(50),
	cEmpGUID varchar(50),
	cAccItemGUID1 varchar(50),
	cAccItemGUID2 varchar(50),
	cAccItemGUID3 varchar(50),
	cAccItemGUID4 varchar(50),
	cAccItemGUID5 varchar(50),
	cAccItemGUID6 varchar(50),
	cAccItemGUID7 varchar(50),
	cAccItemGUID8 varchar(50),
	cAccItemGUID9 varchar(50),
	cAccItemGUID10 varchar(50),
	cMateGUID varchar(50),
	cStorGUID varchar(50),
	CRevenueGUID varchar(50),
	CFuntionOutGUID varchar(50),
	CEcomomicOutGUID varchar(50),
	iStatus int,
	cDefine1 nvarchar(500),
	cDefine4 nvarchar(500),
	cDefine5 nvarchar(500),
	cTimeStamp varchar(50)
);

-- ===== General ledger: books =====

CREATE TABLE GL_AccountBook (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	iYear int,
	iMonth int,
	cAcctGUID varchar(50),
	cCurGUID varchar(50),
	cUomGUID varchar(50),
	iInitAMT numeric(28,8),
	iInitAMT_F numeric(28,8),
	iInitQTY numeric(28,8),
	iDebitAMT numeric(28,8),
	iDebitAMT_F numeric(28,8),
	iDebitQTY numeric(28,8),
	iCreditAMT numeric(28,8),
	iCreditAMT_F numeric(28,8),
	iCreditQTY numeric(28,8),
	iYearDebitAMT numeric(28,8),
	iYearDebitAMT_F numeric(28,8),
	iYearDebitQTY numeric(28,8),
	iYearCreditAMT numeric(28,8),
	iYearCreditAMT_F numeric(28,8),
	iYearCreditQTY numeric(28,8),
	iStatus int,
	cTimeStamp varchar(50)
);

CREATE TABLE GL_AssistBook (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	iYear int,
	iMonth int,
	cAcctGUID varchar(50),
	cCurGUID varchar(50),
	cUomGUID varchar(50),
	cDeptGUID varchar(50),
	cCustGUID varchar(50),
	cSupGUID varchar(50),
	cEmpGUID varchar(50),
	cAccItemGUID1 varchar(50),
	cAccItemGUID2 varchar(50),
	cAccItemGUID3 varchar(50),
	cAccItemGUID4 varchar(50),
	cAccItemGUID5 varchar(50),
	cAccItemGUID6 varchar(50),
	cAccItemGUID7 varchar(50),
	cAccItemGUID8 varchar(50),
	cAccItemGUID9 varchar(50),
	cAccItemGUID10 varchar(50),
	cMateGUID varchar(50),
	cStorGUID varchar(50),
	CRevenueGUID varchar(50),
	CFuntionOutGUID varchar(50),
	CEcomomicOutGUID varchar(50),
	iInitAMT numeric(28,8),
	iInitAMT_F numeric(28,8),
	iInitQTY numeric(28,8),
	iDebitAMT numeric(28,8),
	iDebitAMT_F numeric(28,8),
	iDebitQTY numeric(28,8),
	iCreditAMT numeric(28,8),
	iCreditAMT_F numeric(28,8),
	iCreditQTY numeric(28,8),
	iYearDebitAMT numeric(28,8),
	iYearDebitAMT_F numeric(28,8),
	iYearDebitQTY numeric(28,8),
	iYearCreditAMT numeric(28,8),
	iYearCreditAMT_F numeric(28,8),
	iYearCreditQTY numeric(28,8),
	iStatus int,
	cTranNo varchar(100),
	dTranDate datetime,
	iBalanceDirSel smallint,
	cTimeStamp varchar(50)
);

-- ===== General ledger: reconciliation (核销) and ageing bands =====

-- The assist columns written are those listed in the bus value cFieldList.
CREATE TABLE GL_AcctCheck (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	iCheckNo int,
	cVouGUID varchar(50),
	cEntryGUID varchar(50),
	cAcctGUID varchar(50),
	cCurGUID varchar(50),
	iCurRate numeric(28,8),
	cTranNo varchar(100),
	dCheckDate datetime,
	cCheckerGUID varchar(50),
	iCheckAMT_F numeric(28,8),
	iCheckAMT numeric(28,8),
	iInitBalance int,
	iCheckAMTDir smallint,
	cDeptGUID varchar(50),
	cCustGUID varchar(50),
	cSupGUID varchar(50),
	cEmpGUID varchar(50),
	cAccItemGUID1 varchar(50),
	cAccItemGUID2 varchar(50),
	cAccItemGUID3 varchar(50),
	cAccItemGUID4 varchar(50),
	cAccItemGUID5 varchar(50),
	cAccItemGUID6 varchar(50),
	cAccItemGUID7 varchar(50),
	cAccItemGUID8 varchar(50),
	cAccItemGUID9 varchar(50),
	cAccItemGUID10 varchar(50),
	cMateGUID varchar(50),
	cStorGUID varchar(50),
	CRevenueGUID varchar(50),
	CFuntionOutGUID varchar(50),
	CEcomomicOutGUID varchar(50),
	iStatus int,
	cDefine1 nvarchar(200),
	cTimeStamp varchar(50)
);

CREATE TABLE GL_CheckAge (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	iNumber int,
	iTotalDay smallint,
	cBeginEndDay nvarchar(100),
	iGLFlag int,
	cFlag varchar(10),
	iStatus int
);

-- ===== Views =====

-- Account with its currency (Cur_*), unit (Uom_*) and account type.
CREATE VIEW V_GL_Account AS
SELECT a.*,
	c.cName AS Cur_cName, c.iNative AS Cur_iNative, c.cOperator AS Cur_cOperator,
	c.iPrecision AS Cur_iPrecision, c.iStatus AS Cur_iStatus, c.iFix AS Cur_iFix,
	c.iMaxError AS Cur_iMaxError,
	u.cName AS Uom_cName,
	CASE WHEN a.cCurGUID IS NULL OR c.iNative = 1 THEN 0 ELSE 1 END AS isFC,
	CASE WHEN a.cUOMGUID IS NULL OR a.cUOMGUID = '' THEN 0 ELSE 1 END AS isUOM,
	t.cCode AS cAcctTypeCode, t.iProLo
FROM GL_Account a
LEFT JOIN GL_Currency c ON a.cCurGUID = c.cGUID
LEFT JOIN CM_Unit u ON a.cUOMGUID = u.cGUID
LEFT JOIN GL_AccountType t ON a.cAcctTypeGUID = t.cGUID;

-- Account to assist item type links with the item type's fields.
CREATE VIEW V_GL_AccountLine AS
SELECT al.*,
	t.cCode AS cAcctItemTypeCode, t.cName AS cAcctItemTypeName, t.cIDFieldName, t.cSQLTableName,
	t.cSearchUIName, t.iStatus AS iAcctItemTypeStatus
FROM GL_AccountLine al
LEFT JOIN GL_AcctItemType t ON al.cAcctItemTypeGUID = t.cGUID;

-- Voucher header with its voucher type and the names (pl_user.cDESCP) of its users.
CREATE VIEW V_GL_Voucher AS
SELECT v.*,
	t.cCode AS cVouTypeCode, t.cName AS cVouTypeName,
	uc.cDESCP AS cCreatorName, ua.cDESCP AS cAuditorName, uk.cDESCP AS cCashierName,
	up.cDESCP AS cPosterName
FROM GL_Voucher v
LEFT JOIN GL_VoucherType t ON v.cVouTypeGUID = t.cGUID
LEFT JOIN pl_user uc ON v.cCreatorGUID = uc.cPKID
LEFT JOIN pl_user ua ON v.cAuditorGUID = ua.cPKID
LEFT JOIN pl_user uk ON v.cCashierGUID = uk.cPKID
LEFT JOIN pl_user up ON v.cPosterGUID = up.cPKID;

-- Voucher line with its header's fields, account, currency, unit and assist item codes and names.
CREATE VIEW V_GL_VoucherLine AS
SELECT vl.*,
	v.cCode AS cVouCode, v.cVouTypeGUID, t.cCode AS cVouTypeCode, v.dVouDate, v.iYear, v.iMonth,
	v.cCreatorGUID, v.cAuditorGUID, v.iAuditStatus, v.cCashierGUID, v.cPosterGUID, v.dPostDate,
	v.iTranType, v.iTaxSign,
	a.cCode AS cAcctCode, a.cName AS cAcctName, a.cFullName AS cAcctFullName, a.iLevel AS iAcctLevel,
	a.iStatus AS iCurStatus, a.iBalanceDir, a.iCash, a.iBank, a.iContact, a.iCashFlow,
	a.cPrintGatherGUID,
	c.cCode AS cCurCode, c.cName AS cCurName, c.iNative,
	u.cName AS cUomName,
	cu.cCode AS cCustCode, cu.cName AS cCustName,
	su.cCode AS cSupCode, su.cName AS cSupName,
	de.cCode AS cDeptCode, de.cName AS cDeptName,
	em.cCode AS cEmpCode, em.cName AS cEmpName,
	ma.cCode AS cMateCode, ma.cName AS cMateName,
	st.cCode AS cStorCode, st.cName AS cStorName,
	i1.cCode AS cAccItemCode1, i1.cName AS cAccItemName1,
	i2.cCode AS cAccItemCode2, i2.cName AS cAccItemName2,
	i3.cCode AS cAccItemCode3, i3.cName AS cAccItemName3,
	i4.cCode AS cAccItemCode4, i4.cName AS cAccItemName4,
	i5.cCode AS cAccItemCode5, i5.cName AS cAccItemName5,
	i6.cCode AS cAccItemCode6, i6.cName AS cAccItemName6,
	i7.cCode AS cAccItemCode7, i7.cName AS cAccItemName7,
	i8.cCode AS cAccItemCode8, i8.cName AS cAccItemName8,
	i9.cCode AS cAccItemCode9, i9.cName AS cAccItemName9,
	i10.cCode AS cAccItemCode10, i10.cName AS cAccItemName10
FROM GL_VoucherLine vl
INNER JOIN GL_Voucher v ON vl.cVouGUID = v.cGUID
LEFT JOIN GL_VoucherType t ON v.cVouTypeGUID = t.cGUID
LEFT JOIN GL_Account a ON vl.cAcctGUID = a.cGUID
LEFT JOIN GL_Currency c ON vl.cCurGUID = c.cGUID
LEFT JOIN CM_Unit u ON vl.cUOMGUID = u.cGUID
LEFT JOIN CM_Customer cu ON vl.cCustGUID = cu.cGUID
LEFT JOIN CM_Supplier su ON vl.cSupGUID = su.cGUID
LEFT JOIN CM_Department de ON vl.cDeptGUID = de.cGUID
LEFT JOIN CM_Employee em ON vl.cEmpGUID = em.cGUID
LEFT JOIN CM_Material ma ON vl.cMateGUID = ma.cGUID
LEFT JOIN CM_Storehouse st ON vl.cStorGUID = st.cGUID
LEFT JOIN GL_AcctIItemType00001 i1 ON vl.cAccItemGUID1 = i1.cGUID
LEFT JOIN GL_AcctIItemType00002 i2 ON vl.cAccItemGUID2 = i2.cGUID
LEFT JOIN GL_AcctIItemType00003 i3 ON vl.cAccItemGUID3 = i3.cGUID
LEFT JOIN GL_AcctIItemType00004 i4 ON vl.cAccItemGUID4 = i4.cGUID
LEFT JOIN GL_AcctIItemType00005 i5 ON vl.cAccItemGUID5 = i5.cGUID
LEFT JOIN GL_AcctIItemType00006 i6 ON vl.cAccItemGUID6 = i6.cGUID
LEFT JOIN GL_AcctIItemType00007 i7 ON vl.cAccItemGUID7 = i7.cGUID
LEFT JOIN GL_AcctIItemType00008 i8 ON vl.cAccItemGUID8 = i8.cGUID
LEFT JOIN GL_AcctIItemType00009 i9 ON vl.cAccItemGUID9 = i9.cGUID
LEFT JOIN GL_AcctIItemType00010 i10 ON vl.cAccItemGUID10 = i10.cGUID;

-- Assist book rows with the account's code and name, the assist item codes and names, and
-- dBeginDate, the first day of the row's period (dTranDate: the opening balance's own business date).
CREATE VIEW V_GL_AC_AssistBook AS
SELECT ab.*,
	a.cCode AS cAcctCode, a.cName AS cAcctName,
	p.dBeginDate,
	cu.cCode AS cCustCode, cu.cName AS cCustName,
	su.cCode AS cSupCode, su.cName AS cSupName,
	de.cCode AS cDeptCode, de.cName AS cDeptName,
	em.cCode AS cEmpCode, em.cName AS cEmpName,
	ma.cCode AS cMateCode, ma.cName AS cMateName,
	st.cCode AS cStorCode, st.cName AS cStorName,
	i1.cCode AS cAccItemCode1, i1.cName AS cAccItemName1,
	i2.cCode AS cAccItemCode2, i2.cName AS cAccItemName2,
	i3.cCode AS cAccItemCode3, i3.cName AS cAccItemName3,
	i4.cCode AS cAccItemCode4, i4.cName AS cAccItemName4,
	i5.cCode AS cAccItemCode5, i5.cName AS cAccItemName5,
	i6.cCode AS cAccItemCode6, i6.cName AS cAccItemName6,
	i7.cCode AS cAccItemCode7, i7.cName AS cAccItemName7,
	i8.cCode AS cAccItemCode8, i8.cName AS cAccItemName8,
	i9.cCode AS cAccItemCode9, i9.cName AS cAccItemName9,
	i10.cCode AS cAccItemCode10, i10.cName AS cAccItemName10
FROM GL_AssistBook ab
LEFT JOIN GL_Account a ON ab.cAcctGUID = a.cGUID
LEFT JOIN GL_Period p ON p.iYear = ab.iYear AND p.iMonth = ab.iMonth AND p.iLeaf = 1
LEFT JOIN CM_Customer cu ON ab.cCustGUID = cu.cGUID
LEFT JOIN CM_Supplier su ON ab.cSupGUID = su.cGUID
LEFT JOIN CM_Department de ON ab.cDeptGUID = de.cGUID
LEFT JOIN CM_Employee em ON ab.cEmpGUID = em.cGUID
LEFT JOIN CM_Material ma ON ab.cMateGUID = ma.cGUID
LEFT JOIN CM_Storehouse st ON ab.cStorGUID = st.cGUID
LEFT JOIN GL_AcctIItemType00001 i1 ON ab.cAccItemGUID1 = i1.cGUID
LEFT JOIN GL_AcctIItemType00002 i2 ON ab.cAccItemGUID2 = i2.cGUID
LEFT JOIN GL_AcctIItemType00003 i3 ON ab.cAccItemGUID3 = i3.cGUID
LEFT JOIN GL_AcctIItemType00004 i4 ON ab.cAccItemGUID4 = i4.cGUID
LEFT JOIN GL_AcctIItemType00005 i5 ON ab.cAccItemGUID5 = i5.cGUID
LEFT JOIN GL_AcctIItemType00006 i6 ON ab.cAccItemGUID6 = i6.cGUID
LEFT JOIN GL_AcctIItemType00007 i7 ON ab.cAccItemGUID7 = i7.cGUID
LEFT JOIN GL_AcctIItemType00008 i8 ON ab.cAccItemGUID8 = i8.cGUID
LEFT JOIN GL_AcctIItemType00009 i9 ON ab.cAccItemGUID9 = i9.cGUID
LEFT JOIN GL_AcctIItemType00010 i10 ON ab.cAccItemGUID10 = i10.cGUID;

-- Some SQL names tables as dbo.<table> (SQL Server's default schema).
CREATE SCHEMA IF NOT EXISTS dbo;
CREATE SYNONYM dbo.GL_Account FOR PUBLIC.GL_Account;
CREATE SYNONYM dbo.GL_Currency FOR PUBLIC.GL_Currency;
CREATE SYNONYM dbo.CM_Unit FOR PUBLIC.CM_Unit;

-- 003 AP/AR voucher generation and account settings

-- Standard summaries of the voucher lines made from AP (40xx) and AR (30xx) bills.
CREATE TABLE AP_Summary (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200)
);

-- Account setting types (基本设置 is the one row of basic accounts; the others are set per object).
CREATE TABLE AP_AcctSetType (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(100)
);

-- Accounts set for an object (cCurrentGUID: supplier, customer, their class, area, material, material
-- class, settlement type or expense) of a setting type (cHeadGUID); _F: foreign currency, 1-3: alternatives.
CREATE TABLE AP_AcctSetLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cHeadGUID varchar(50),
	cCurrentType varchar(50),
	cCurrentGUID varchar(50),
	cARAcctGUID varchar(50), cARAcctGUID_F varchar(50), cARAcctGUID_F1 varchar(50), cARAcctGUID_F2 varchar(50), cARAcctGUID_F3 varchar(50),
	cAPAcctGUID varchar(50), cAPAcctGUID_F varchar(50), cAPAcctGUID_F1 varchar(50), cAPAcctGUID_F2 varchar(50), cAPAcctGUID_F3 varchar(50),
	cARAdvAcctGUID varchar(50), cARAdvAcctGUID_F varchar(50), cARAdvAcctGUID_F1 varchar(50), cARAdvAcctGUID_F2 varchar(50), cARAdvAcctGUID_F3 varchar(50),
	cAPAdvAcctGUID varchar(50), cAPAdvAcctGUID_F varchar(50), cAPAdvAcctGUID_F1 varchar(50), cAPAdvAcctGUID_F2 varchar(50), cAPAdvAcctGUID_F3 varchar(50),
	cExcAcctGUID varchar(50),
	cDiscAcctGUID varchar(50),
	cPurAcctGUID varchar(50),
	cPurTaxAcctGUID varchar(50),
	cSalAcctGUID varchar(50),
	cSalTaxAcctGUID varchar(50),
	cSettleAcctGUID varchar(50), cSettleAcctGUID1 varchar(50), cSettleAcctGUID2 varchar(50), cSettleAcctGUID3 varchar(50),
	cReimbCarriageGUID varchar(50)
);

-- Voucher type used for the vouchers of each transaction type (bill type) of a subsystem (cFlag).
CREATE TABLE CO_TVType (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cFlag varchar(50),
	cTranTypeGUID varchar(50),
	cVouTypeGUID varchar(50)
);

-- Payable (cFlag AP) and receivable (AR) bills; cSupGUID holds the customer on AR bills.
CREATE TABLE Ap_ApVoucher (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cFlag varchar(10),
	cVouCode varchar(50),
	dVouDate datetime,
	cSupGUID varchar(50),
	cDeptGUID varchar(50),
	cEmpGUID varchar(50),
	cItemGUID varchar(50),
	cCurGUID varchar(50),
	iExchRate numeric(28,8),
	iPayableAMT numeric(28,8),
	iPayableAMT_F numeric(28,8),
	cAcctGUID varchar(50),
	cAcctAPGUID varchar(50),
	cSettleTypeGUID varchar(50),
	cOrgCode varchar(100),
	cSummary nvarchar(500),
	iAffix int,
	iInitFlag int,
	iAuditStatus int,
	cCreatorGUID varchar(50),
	cTimeStamp varchar(50)
);

-- Payments (AP) and receipts (AR); iPrePay 1: advance; cInvGUID: paid with an invoice.
CREATE TABLE AP_Payment (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cFlag varchar(10),
	cVouCode varchar(50),
	dVouDate datetime,
	cSupGUID varchar(50),
	cDeptGUID varchar(50),
	cEmpGUID varchar(50),
	cItemGUID varchar(50),
	cCurGUID varchar(50),
	iExchRate numeric(28,8),
	iPayAMT numeric(28,8),
	iPayAMT_F numeric(28,8),
	iCheckAMT numeric(28,8),
	iCheckAMT_F numeric(28,8),
	iPrePay smallint,
	cSInvType smallint,
	cInvGUID varchar(50),
	cAcctGUID varchar(50),
	cSettleTypeGUID varchar(50),
	cOrgCode varchar(100),
	cRemark nvarchar(500),
	iAffix int,
	iInitFlag int,
	iAuditStatus int,
	iPreDevolveGUID varchar(50),
	cCreatorGUID varchar(50),
	cTimeStamp varchar(50)
);

-- Exchange gains and losses (cVouKind 082/087: on the advance account).
CREATE TABLE AP_Exchange (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cFlag varchar(10),
	cVouCode varchar(50),
	cVouKind varchar(10),
	dDate datetime,
	cSupGUID varchar(50),
	cDeptGUID varchar(50),
	cEmpGUID varchar(50),
	cCurGUID varchar(50),
	iExchRate numeric(28,8),
	iExchAMT numeric(28,8),
	iAffix int,
	iAuditStatus int,
	cCreatorGUID varchar(50),
	cTimeStamp varchar(50)
);

-- Purchase invoices (cInvType 1: red).
CREATE TABLE PU_Invoice (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cInvCode varchar(50),
	dInvDate datetime,
	cInvType smallint,
	cSupGUID varchar(50),
	cDeptGUID varchar(50),
	cEmpGUID varchar(50),
	cCurGUID varchar(50),
	iCurRate numeric(28,8),
	cAcctIItemGuid varchar(50),
	cRemark nvarchar(500),
	iAuditStatus int,
	cCreatorGUID varchar(50),
	cTimeStamp varchar(50)
);

CREATE TABLE PU_InvoiceLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cHeadGUID varchar(50),
	cMatGUID varchar(50),
	cMUnitGUID varchar(50),
	iUnitQTY numeric(28,8),
	iAMT numeric(28,8),
	iTax numeric(28,8),
	iTax_F numeric(28,8),
	iTotal numeric(28,8),
	iTotal_F numeric(28,8)
);

-- Purchase expense invoices; a line names its expense (cCarriageGUID).
CREATE TABLE PU_CarriageInvoice (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cInvCode varchar(50),
	dDate datetime,
	cInvType smallint,
	cSupGUID varchar(50),
	cDeptGUID varchar(50),
	cEmpGUID varchar(50),
	cCurGUID varchar(50),
	iCurRate numeric(28,8),
	cAcctIItemGuid varchar(50),
	cRemark nvarchar(500),
	iAuditStatus int,
	cCreatorGUID varchar(50),
	cTimeStamp varchar(50)
);

CREATE TABLE PU_CarriageInvoiceLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cHeadGUID varchar(50),
	cCarriageGUID varchar(50),
	cMatGUID varchar(50),
	cMUnitGUID varchar(50),
	iQTY numeric(28,8),
	iAMT numeric(28,8),
	iTax numeric(28,8),
	iTax_F numeric(28,8),
	iTotal numeric(28,8),
	iTotal_F numeric(28,8)
);

-- Outsourcing invoices.
CREATE TABLE OM_Invoice (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cInvCode varchar(50),
	dInvDate datetime,
	cInvType smallint,
	cSupGUID varchar(50),
	cDeptGUID varchar(50),
	cEmpGUID varchar(50),
	cCurGUID varchar(50),
	iCurRate numeric(28,8),
	cAcctIItemGuid varchar(50),
	cRemark nvarchar(500),
	iAuditStatus int,
	cCreatorGUID varchar(50),
	cTimeStamp varchar(50)
);

CREATE TABLE OM_InvoiceLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cHeadGUID varchar(50),
	cMatGUID varchar(50),
	cMUnitGUID varchar(50),
	iUnitQTY numeric(28,8),
	iAMT numeric(28,8),
	iTax numeric(28,8),
	iTax_F numeric(28,8),
	iTotal numeric(28,8),
	iTotal_F numeric(28,8)
);

-- Sales invoices (cSInvType 1: red).
CREATE TABLE SA_Invoice (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cInvCode varchar(50),
	dDate datetime,
	cSInvType smallint,
	cCustGUID varchar(50),
	cDeptGUID varchar(50),
	cEmpGUID varchar(50),
	cCurGUID varchar(50),
	iCurRate numeric(28,8),
	cAcctGUID varchar(50),
	cSettleTypeGUID varchar(50),
	cAcctIItemGuid varchar(50),
	cRemark nvarchar(500),
	iAuditStatus int,
	cCreatorGUID varchar(50),
	cTimeStamp varchar(50)
);

CREATE TABLE SA_InvoiceLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cHeadGUID varchar(50),
	cMatGUID varchar(50),
	cMUnitGUID varchar(50),
	iUnitQTY numeric(28,8),
	iAMT numeric(28,8),
	iAMT_F numeric(28,8),
	iTax numeric(28,8),
	iTax_F numeric(28,8),
	iTotal numeric(28,8),
	iTotal_F numeric(28,8)
);

-- Sales expense invoices.
CREATE TABLE SA_CarriageInvoice (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cInvCode varchar(50),
	dDate datetime,
	cInvType smallint,
	cCustGUID varchar(50),
	cDeptGUID varchar(50),
	cEmpGUID varchar(50),
	cCurGUID varchar(50),
	iCurRate numeric(28,8),
	cAcctIItemGuid varchar(50),
	cRemark nvarchar(500),
	iAuditStatus int,
	cCreatorGUID varchar(50),
	cTimeStamp varchar(50)
);

CREATE TABLE SA_CarriageInvoiceLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cHeadGUID varchar(50),
	cCarriageGUID varchar(50),
	cMatGUID varchar(50),
	cMUnitGUID varchar(50),
	iQTY numeric(28,8),
	iAMT numeric(28,8),
	iAMT_F numeric(28,8),
	iTax numeric(28,8),
	iTax_F numeric(28,8),
	iTotal numeric(28,8),
	iTotal_F numeric(28,8)
);

-- Write-offs (核销单) of AP (cFlag AP) and AR bills; cVouTypeName is the kind (付款核销, 应付并帐, ...).
CREATE TABLE AP_Check (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cFlag varchar(10),
	cVouTypeName nvarchar(50),
	dVouDate datetime,
	cSupGUID varchar(50),
	cBySupGUID varchar(50),
	iAuditStatus int,
	cCreatorGUID varchar(50)
);

-- The bills written off (iCheckDir 1 or 2): bill cVouGUID of kind cVouKind (080 purchase invoice,
-- 081/086 payable, 082/087 payment, 085 sales invoice, 097/099 expense invoices, 098 outsourcing invoice).
CREATE TABLE AP_CheckLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cHeadGUID varchar(50),
	iCheckDir smallint,
	cVouGUID varchar(50),
	cVouKind varchar(10),
	cVouLineGUID varchar(50),
	cSupGUID varchar(50),
	cDeptGUID varchar(50),
	cEmpGUID varchar(50),
	cCurGUID varchar(50),
	iExchRate numeric(28,8),
	iCheckAMT numeric(28,8),
	iCheckAMT_F numeric(28,8)
);

CREATE VIEW V_APCheck_full AS
SELECT l.*, h.cCode, h.cFlag, h.cVouTypeName, h.dVouDate, h.cBySupGUID, h.cCreatorGUID
FROM AP_Check h INNER JOIN AP_CheckLine l ON l.cHeadGUID = h.cGUID;

-- Expenses (a purchase or sales expense invoice line names one).
CREATE TABLE CM_Carriage (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200)
);

-- Area classes (tree by cParentID) of suppliers and customers.
CREATE TABLE CM_AreaClass (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cParentID varchar(50)
);

-- A material's other units: quantity in the unit = quantity in the material's unit / iChangeRate.
CREATE TABLE CM_MaterialUnit (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cMatGUID varchar(50),
	cUnitGUID varchar(50),
	iChangeRate numeric(28,8)
);

-- The custom assist items of all types, with the voucher line column (cAccItem) of the item's type.
CREATE VIEW v_CustomAccountingItemsList AS
SELECT cGUID, cCode, cName, 'cAccItemGUID1' cAccItem FROM GL_AcctIItemType00001
UNION ALL SELECT cGUID, cCode, cName, 'cAccItemGUID2' FROM GL_AcctIItemType00002
UNION ALL SELECT cGUID, cCode, cName, 'cAccItemGUID3' FROM GL_AcctIItemType00003
UNION ALL SELECT cGUID, cCode, cName, 'cAccItemGUID4' FROM GL_AcctIItemType00004
UNION ALL SELECT cGUID, cCode, cName, 'cAccItemGUID5' FROM GL_AcctIItemType00005
UNION ALL SELECT cGUID, cCode, cName, 'cAccItemGUID6' FROM GL_AcctIItemType00006
UNION ALL SELECT cGUID, cCode, cName, 'cAccItemGUID7' FROM GL_AcctIItemType00007
UNION ALL SELECT cGUID, cCode, cName, 'cAccItemGUID8' FROM GL_AcctIItemType00008
UNION ALL SELECT cGUID, cCode, cName, 'cAccItemGUID9' FROM GL_AcctIItemType00009
UNION ALL SELECT cGUID, cCode, cName, 'cAccItemGUID10' FROM GL_AcctIItemType00010;

INSERT INTO AP_Summary (cGUID, cCode, cName) VALUES
('AP_SUM_4010', '4010', '采购发票'), ('AP_SUM_4011', '4011', '采购发票(红字)'), ('AP_SUM_4012', '4012', '进项税额'),
('AP_SUM_4013', '4013', '进项税额'), ('AP_SUM_4014', '4014', '进项税额(费用)'), ('AP_SUM_4020', '4020', '应付单'),
('AP_SUM_4030', '4030', '付款单'), ('AP_SUM_4040', '4040', '付款核销'), ('AP_SUM_4041', '4041', '应付并帐'),
('AP_SUM_4042', '4042', '预付并帐'), ('AP_SUM_4043', '4043', '预付冲应付'), ('AP_SUM_4044', '4044', '应付冲应收'),
('AP_SUM_4045', '4045', '预付冲预收'), ('AP_SUM_4050', '4050', '应付汇兑损益'),
('AP_SUM_3010', '3010', '销售发票'), ('AP_SUM_3011', '3011', '销售发票(红字)'), ('AP_SUM_3012', '3012', '销项税额'),
('AP_SUM_3013', '3013', '销项税额'), ('AP_SUM_3014', '3014', '销项税额(费用)'), ('AP_SUM_3020', '3020', '应收单'),
('AP_SUM_3030', '3030', '收款单'), ('AP_SUM_3040', '3040', '收款核销'), ('AP_SUM_3041', '3041', '应收并帐'),
('AP_SUM_3042', '3042', '预收并帐'), ('AP_SUM_3043', '3043', '预收冲应收'), ('AP_SUM_3044', '3044', '应收冲应付'),
('AP_SUM_3045', '3045', '预收冲预付'), ('AP_SUM_3050', '3050', '应收汇兑损益');

INSERT INTO AP_AcctSetType (cGUID, cCode, cName) VALUES
('AP_AST_00', '00', '基本设置'), ('AP_AST_01', '01', '供应商'), ('AP_AST_02', '02', '供应商类别'),
('AP_AST_03', '03', '客户'), ('AP_AST_04', '04', '客户类别'), ('AP_AST_05', '05', '地区'),
('AP_AST_06', '06', '物品'), ('AP_AST_07', '07', '物品类别'), ('AP_AST_08', '08', '结算方式'), ('AP_AST_09', '09', '费用');

-- The basic settings row (its accounts are set on the settings page).
INSERT INTO AP_AcctSetLine (cGUID, cHeadGUID, cCurrentType) VALUES ('AP_ASL_BASIC', 'AP_AST_00', '00');

INSERT INTO PT_csgl (code, realvalue, defvalue) VALUES
('U3_AP_AuditControl', 'n', 'n'), ('U3_AR_AuditControl', 'n', 'n'),
('U3_AP_AdvBalanceVoucher', 'y', 'y'), ('U3_AR_AdvBalanceVoucher', 'y', 'y');

-- Transaction types of the subsystems' vouchers (GL_Voucher.iTranType = cCode); the AP and AR bill types.
CREATE TABLE GL_TranType (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cTranName nvarchar(100),
	cSubSysCode varchar(50),
	amtControl varchar(10),
	delVoucher varchar(10),
	hasRelation varchar(10)
);

-- Which voucher (cDMainID) was made from which bill or statement (cSMainID).
CREATE TABLE CO_RelationMain (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cSMainID varchar(50),
	cDMainID varchar(50),
	cCreateType varchar(50)
);

INSERT INTO GL_TranType (cGUID, cCode, cTranName, cSubSysCode) VALUES
('GL_TT_401', '401', '采购发票', 'AP'), ('GL_TT_402', '402', '采购费用发票', 'AP'), ('GL_TT_403', '403', '委外发票', 'AP'),
('GL_TT_404', '404', '应付单', 'AP'), ('GL_TT_405', '405', '付款单', 'AP'), ('GL_TT_406', '406', '应付核销单', 'AP'),
('GL_TT_407', '407', '应付汇兑损益', 'AP'),
('GL_TT_301', '301', '销售发票', 'AR'), ('GL_TT_302', '302', '销售费用发票', 'AR'), ('GL_TT_304', '304', '应收单', 'AR'),
('GL_TT_305', '305', '收款单', 'AR'), ('GL_TT_306', '306', '应收核销单', 'AR'), ('GL_TT_307', '307', '应收汇兑损益', 'AR');

-- 004/005
-- Report column formats (格式设置), per form (cFormID), grid, user (cPKID) or class (cDefine1); the
-- attribute columns hold the dialog's cell values ('' when blanked).
CREATE TABLE CM_FormatConfig (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cFormID varchar(200),
	cGridName varchar(100),
	iNumber int,
	cItemGUID varchar(100),
	cItemName nvarchar(200),
	cItemVName nvarchar(200),
	cPKID varchar(50),
	iVisible varchar(10),
	iFilter varchar(10),
	iSum varchar(10),
	iAlign varchar(10),
	iCollect varchar(10),
	iXj varchar(10),
	iGrade varchar(10),
	cSort varchar(10),
	iSelect varchar(10),
	iLock varchar(10),
	iFix varchar(10),
	iDyn smallint,
	cDefine1 varchar(50)
);

-- Free (user-defined) material attribute types: the field name and its display name.
CREATE TABLE CM_FreeTypeDefine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cIDFieldName varchar(100),
	cName nvarchar(200)
);

CREATE TABLE CM_MatClass (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cParentID varchar(50),
	iLevel int,
	iLeaf int,
	iStatus int
);

CREATE TABLE CM_SupplierClass (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cParentID varchar(50),
	iLevel int,
	iLeaf int,
	iStatus int
);

CREATE TABLE CM_CustomerClass (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cParentID varchar(50),
	iLevel int,
	iLeaf int,
	iStatus int
);

-- Settlement types (结算方式) of bills and payments (cSettleTypeGUID).
CREATE TABLE CA_SettleMode (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

-- 007, 010 (GL reconciliation and initial balances)

-- Counterparty initial rows (往来初始) under an assist row (cAssistBookGUID); amounts as in GL_AssistBook
-- (entered amount times the account's and the row's direction); iCheckAMT/iCheckAMT_F: amounts already
-- checked (核销), as on GL_VoucherLine.
CREATE TABLE GL_AcctCheckInit (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cAssistBookGUID varchar(50),
	iYear int,
	iMonth int,
	cAcctGUID varchar(50),
	cCurGUID varchar(50),
	cUomGUID varchar(50),
	cVouGUID varchar(100),
	dVouDate datetime,
	cTranNo varchar(100),
	dTranDate datetime,
	cDeptGUID varchar(50),
	cCustGUID varchar(50),
	cSupGUID varchar(50),
	cEmpGUID varchar(50),
	cAccItemGUID1 varchar(50),
	cAccItemGUID2 varchar(50),
	cAccItemGUID3 varchar(50),
	cAccItemGUID4 varchar(50),
	cAccItemGUID5 varchar(50),
	cAccItemGUID6 varchar(50),
	cAccItemGUID7 varchar(50),
	cAccItemGUID8 varchar(50),
	cAccItemGUID9 varchar(50),
	cAccItemGUID10 varchar(50),
	cMateGUID varchar(50),
	cStorGUID varchar(50),
	CRevenueGUID varchar(50),
	CFuntionOutGUID varchar(50),
	CEcomomicOutGUID varchar(50),
	iInitQTY numeric(28,8),
	iInitAMT_F numeric(28,8),
	iInitAMT numeric(28,8),
	iBalanceDirSel smallint,
	iCheckAMT numeric(28,8),
	iCheckAMT_F numeric(28,8),
	cTimeStamp varchar(50)
);

-- Cash flow items' initial amounts.
CREATE TABLE GL_CashFlowInit (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cItemGUID varchar(50),
	cCurGUID varchar(50),
	iInitAMT numeric(28,8)
);

CREATE TABLE CO_CorporationInfo (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cName nvarchar(200),
	cAccName nvarchar(200),
	cTradeFinCode varchar(50)
);

CREATE TABLE co_versionInfo (
	cDataVersion varchar(50)
);

-- Currencies with the rate of the GL current period (the native currency: 1).
CREATE VIEW v_gl_AC_Currency AS
SELECT c.cGUID, c.cName, c.iNative, isnull(c.cOperator, '*') AS cOperator, c.iPrecision,
	CASE WHEN c.iNative = 1 THEN 1 ELSE r.iCurRate END AS iCurRate
FROM GL_Currency c
LEFT JOIN CO_SysInit s ON s.cSubSysCode = 'GL'
LEFT JOIN GL_ExchangRate r ON r.cCurGUID = c.cGUID AND r.iYear = s.iYear AND r.iMonth = s.iMonth;

-- Every assist item by its field's code name and its code (e.g. 'cDeptCode' + '01').
CREATE VIEW v_gl_ac_item AS
SELECT 'cDeptCode' + cCode AS cCode, cGUID FROM CM_Department
UNION ALL SELECT 'cCustCode' + cCode, cGUID FROM CM_Customer
UNION ALL SELECT 'cSupCode' + cCode, cGUID FROM CM_Supplier
UNION ALL SELECT 'cEmpCode' + cCode, cGUID FROM CM_Employee
UNION ALL SELECT 'cMateCode' + cCode, cGUID FROM CM_Material
UNION ALL SELECT 'cStorCode' + cCode, cGUID FROM CM_Storehouse
UNION ALL SELECT 'cAccItemCode1' + cCode, cGUID FROM GL_AcctIItemType00001
UNION ALL SELECT 'cAccItemCode2' + cCode, cGUID FROM GL_AcctIItemType00002
UNION ALL SELECT 'cAccItemCode3' + cCode, cGUID FROM GL_AcctIItemType00003
UNION ALL SELECT 'cAccItemCode4' + cCode, cGUID FROM GL_AcctIItemType00004
UNION ALL SELECT 'cAccItemCode5' + cCode, cGUID FROM GL_AcctIItemType00005
UNION ALL SELECT 'cAccItemCode6' + cCode, cGUID FROM GL_AcctIItemType00006
UNION ALL SELECT 'cAccItemCode7' + cCode, cGUID FROM GL_AcctIItemType00007
UNION ALL SELECT 'cAccItemCode8' + cCode, cGUID FROM GL_AcctIItemType00008
UNION ALL SELECT 'cAccItemCode9' + cCode, cGUID FROM GL_AcctIItemType00009
UNION ALL SELECT 'cAccItemCode10' + cCode, cGUID FROM GL_AcctIItemType00010;

-- Items to check (核销): voucher lines and counterparty initial rows (iInitBalance 1). iBalDir: 1 debit,
-- -1 credit; iAcctDir: the account's direction; iCheckAMTDir: 1 on the account's side (to be checked),
-- -1 on the other; iAMT: the amount; iCheckAMT: what is still open; iPost: 1 posted.
CREATE VIEW v_GL_AC_AcctCheckInit_u_Voucher AS
SELECT l.cVouGUID, l.cGUID AS cEntryGUID, l.cAcctGUID, a.cCode AS cAcctCode, l.cCurGUID, isnull(l.iCurRate, 1) AS iCurRate, l.cTranNo,
	isnull(l.dTranDate, v.dVouDate) AS dTranDate, v.dVouDate, v.iYear, v.iMonth, isnull(t.cName, '') + '-' + isnull(v.cCode, '') AS cVouName, l.cSummary,
	d.iBalDir, a.iBalanceDir AS iAcctDir, d.iBalDir * a.iBalanceDir AS iCheckAMTDir,
	isnull(l.iDebitAMT, 0) + isnull(l.iCreditAMT, 0) AS iAMT, isnull(l.iDebitAMT_F, 0) + isnull(l.iCreditAMT_F, 0) AS iAMT_F,
	isnull(l.iDebitAMT, 0) + isnull(l.iCreditAMT, 0) - isnull(l.iCheckAMT, 0) AS iCheckAMT,
	isnull(l.iDebitAMT_F, 0) + isnull(l.iCreditAMT_F, 0) - isnull(l.iCheckAMT_F, 0) AS iCheckAMT_F,
	isnull(l.iDebitAMT, 0) AS iDebitAMT, isnull(l.iCreditAMT, 0) AS iCreditAMT, isnull(l.iDebitAMT_F, 0) AS iDebitAMT_F, isnull(l.iCreditAMT_F, 0) AS iCreditAMT_F,
	isnull(l.iDebitQTY, 0) AS iDebitQTY, isnull(l.iCreditQTY, 0) AS iCreditQTY, l.iUnitPrice,
	0 AS iInitBalance, CASE WHEN v.cPosterGUID IS NULL THEN 0 ELSE 1 END AS iPost, isnull(v.iTranType, 0) AS iTranType,
	isnull(l.cGenTranfVoucher, '') AS cGenTranfVoucher, l.cTimeStamp,
	l.cDeptGUID, de.cCode AS cDeptCode, de.cName AS cDeptName, l.cCustGUID, cu.cCode AS cCustCode, cu.cName AS cCustName,
	l.cSupGUID, su.cCode AS cSupCode, su.cName AS cSupName, l.cEmpGUID, em.cCode AS cEmpCode, em.cName AS cEmpName
FROM GL_VoucherLine l
INNER JOIN GL_Voucher v ON l.cVouGUID = v.cGUID
INNER JOIN GL_Account a ON l.cAcctGUID = a.cGUID
INNER JOIN (SELECT cGUID, CASE WHEN isnull(iDebitAMT, 0) <> 0 OR isnull(iDebitAMT_F, 0) <> 0 THEN 1 ELSE -1 END AS iBalDir FROM GL_VoucherLine) d ON d.cGUID = l.cGUID
LEFT JOIN GL_VoucherType t ON v.cVouTypeGUID = t.cGUID
LEFT JOIN CM_Department de ON l.cDeptGUID = de.cGUID
LEFT JOIN CM_Customer cu ON l.cCustGUID = cu.cGUID
LEFT JOIN CM_Supplier su ON l.cSupGUID = su.cGUID
LEFT JOIN CM_Employee em ON l.cEmpGUID = em.cGUID
UNION ALL
SELECT i.cVouGUID, i.cGUID, i.cAcctGUID, a.cCode, i.cCurGUID, 1, i.cTranNo, i.dTranDate, i.dVouDate, i.iYear, i.iMonth, i.cVouGUID, '期初余额',
	d.iBalDir, a.iBalanceDir, d.iBalDir * a.iBalanceDir,
	isnull(i.iInitAMT, 0) * d.iBalDir * a.iBalanceDir, isnull(i.iInitAMT_F, 0) * d.iBalDir * a.iBalanceDir,
	isnull(i.iInitAMT, 0) * d.iBalDir * a.iBalanceDir - isnull(i.iCheckAMT, 0), isnull(i.iInitAMT_F, 0) * d.iBalDir * a.iBalanceDir - isnull(i.iCheckAMT_F, 0),
	CASE WHEN d.iBalDir = 1 THEN isnull(i.iInitAMT, 0) * a.iBalanceDir ELSE 0 END, CASE WHEN d.iBalDir = 1 THEN 0 ELSE -isnull(i.iInitAMT, 0) * a.iBalanceDir END,
	CASE WHEN d.iBalDir = 1 THEN isnull(i.iInitAMT_F, 0) * a.iBalanceDir ELSE 0 END, CASE WHEN d.iBalDir = 1 THEN 0 ELSE -isnull(i.iInitAMT_F, 0) * a.iBalanceDir END,
	CASE WHEN d.iBalDir = 1 THEN isnull(i.iInitQTY, 0) * a.iBalanceDir ELSE 0 END, CASE WHEN d.iBalDir = 1 THEN 0 ELSE -isnull(i.iInitQTY, 0) * a.iBalanceDir END, NULL,
	1, 1, 0, '', i.cTimeStamp,
	i.cDeptGUID, de.cCode, de.cName, i.cCustGUID, cu.cCode, cu.cName, i.cSupGUID, su.cCode, su.cName, i.cEmpGUID, em.cCode, em.cName
FROM GL_AcctCheckInit i
INNER JOIN GL_Account a ON i.cAcctGUID = a.cGUID
INNER JOIN (SELECT x.cGUID, isnull(x.iBalanceDirSel, y.iBalanceDir) AS iBalDir FROM GL_AcctCheckInit x INNER JOIN GL_Account y ON x.cAcctGUID = y.cGUID) d ON d.cGUID = i.cGUID
LEFT JOIN CM_Department de ON i.cDeptGUID = de.cGUID
LEFT JOIN CM_Customer cu ON i.cCustGUID = cu.cGUID
LEFT JOIN CM_Supplier su ON i.cSupGUID = su.cGUID
LEFT JOIN CM_Employee em ON i.cEmpGUID = em.cGUID;

-- The initial-balance parameter (y: counterparty rows give the assist rows' initial balances).
INSERT INTO PT_csgl (code, realvalue, defvalue) VALUES ('GL_Param_IsIniCheckDetail', 'y', 'y');

-- Automatic check (AcctAutoCheckPlugin): account code, currency, item code fields, check date, strategy, user.
CREATE ALIAS p_GL_AcctAutoCheck FOR "com.meltavan.u3.finance.gl.acctcheck.util.AutoCheck.autoCheck";

-- 001 forms, reports, dictionary
-- Tax authorities (dictionary base/swjg.xml): a tree by cParentID; cRefer: the account of the authority.
CREATE TABLE swjg (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cParentID varchar(50),
	cRefer varchar(50),
	dDate datetime,
	iStatus int DEFAULT 1
);

-- Voucher binding register (dictionary base/vouBookIn.xml): binding iCurrentCount of a period and voucher
-- type holds the voucher codes cCodeFrom..cCodeTo.
CREATE TABLE GL_VoucherBookIn (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	iYear int,
	iMonth int,
	cVouTypeGUID varchar(50),
	iCurrentCount int,
	cCodeFrom varchar(50),
	cCodeTo varchar(50),
	iVoucherCount int,
	dBeginDate datetime,
	dEndDate datetime
);

-- 011 voucher posting
-- Cheque register: posting a bank line whose settle number is a cheque writes it off (GL_ChaqueControl).
CREATE TABLE CA_ChequeMgt (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cChequeNo varchar(100),
	cAccountGUID varchar(50),
	iAmount numeric(28,8),
	iWriteOffAmount numeric(28,8),
	iChequeStatus int,
	dWriteOffDate datetime,
	cTimeStamp varchar(50)
);

-- Automatic check after posting (exec p_GL_AcctCheck_AutoCheck type,account code,currency,condition,
-- item code fields,name,checker,check time): the lines that lower a contact account are checked off
-- against the open lines that raise it.
CREATE ALIAS p_GL_AcctCheck_AutoCheck FOR "com.meltavan.u3.gl.voucher.write.plugin.GlAcctCheckAutoCheck.autoCheck";

-- 001 (GL vouchers)
-- Named counters of the platform's business keys (BusinessKey), e.g. pzcode_<voucher type>_<year><month>:
-- the last voucher code given out.
CREATE TABLE PT_SequenceKeyTable (
	name varchar(200) NOT NULL PRIMARY KEY,
	currvalue int
);

-- Account classes of each industry's chart (cTradeFinCode); class 6 named 表外 holds off-balance accounts.
CREATE TABLE CO_AccountTypeInit (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cTradeFinCode varchar(50),
	cCode varchar(50),
	cName nvarchar(200)
);

-- Source systems of vouchers (GL_Voucher.cSysType), by edition (cVersion).
CREATE TABLE CO_SystemType (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cVersion varchar(50)
);

-- Common summaries (摘要), a tree by cParentID; cRelaAcct: the account the summary suggests.
CREATE TABLE GL_Summary (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(500),
	cHelpCode varchar(100),
	cRelaAcct varchar(50),
	cParentID varchar(50),
	iLeaf int,
	iStatus int
);

-- Cash flow split of voucher lines.
CREATE TABLE GL_VoucherLineCashflow (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cVouGUID varchar(50),
	cVouLineGUID varchar(50),
	iRows int,
	cAcctGUID varchar(50),
	cOppAcctGUID varchar(50),
	cCashItemGUID varchar(50),
	cCashSubItemGUID varchar(50),
	iStatus int,
	iCashFlowAMT numeric(28,8),
	cTimeStamp varchar(50)
);

-- Which voucher line (cDLineID) was made from which bill line (cSLineID).
CREATE TABLE CO_RelationDetail (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cSLineID varchar(50),
	cDLineID varchar(50),
	cCreateType varchar(50),
	cSMainID varchar(50),
	cDMainID varchar(50)
);

-- Saved filter settings ("projects") of a form (formid) per user.
CREATE TABLE PT_Project_save (
	cGuid varchar(50) NOT NULL PRIMARY KEY,
	name nvarchar(200),
	formid varchar(200),
	thevalue text,
	username varchar(50)
);

-- Voucher attachments (files under <web root>gl/pz/affixUploaded/<account set>/<voucher>/).
CREATE TABLE GL_VoucherAffix (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cVouGUID varchar(50),
	cAffixType varchar(50),
	cAffixName nvarchar(500)
);

-- Temporary vouchers (imported, not yet saved): a voucher with the day it was added and its bills' XML;
-- lines with their bill lines' XML.
CREATE TABLE GL_Voucher_Temp AS SELECT * FROM GL_Voucher WITH NO DATA;
ALTER TABLE GL_Voucher_Temp ADD dAddDate datetime;
ALTER TABLE GL_Voucher_Temp ADD cBills text;
CREATE TABLE GL_VoucherLine_Temp AS SELECT * FROM GL_VoucherLine WITH NO DATA;
ALTER TABLE GL_VoucherLine_Temp ADD cBillLines text;

CREATE VIEW V_GL_Voucher_Temp AS
SELECT v.*, t.cCode AS cVouTypeCode, t.cName AS cVouTypeName, uc.cDESCP AS cCreatorName
FROM GL_Voucher_Temp v
LEFT JOIN GL_VoucherType t ON v.cVouTypeGUID = t.cGUID
LEFT JOIN pl_user uc ON v.cCreatorGUID = uc.cPKID;

CREATE VIEW V_GL_VoucherLine_Temp AS
SELECT vl.*, a.cCode AS cAcctCode, a.cName AS cAcctName, a.cFullName AS cAcctFullName,
	c.cName AS cCurName, s.cName AS cSettleTypeName
FROM GL_VoucherLine_Temp vl
LEFT JOIN GL_Account a ON vl.cAcctGUID = a.cGUID
LEFT JOIN GL_Currency c ON vl.cCurGUID = c.cGUID
LEFT JOIN CA_SettleMode s ON vl.cSettleTypeGUID = s.cGUID;

-- Voucher templates (凭证模板) and their lines.
CREATE TABLE GL_VoucherTplType (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200)
);

CREATE TABLE GL_VoucherTpl (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cName nvarchar(200),
	cVouTypeGUID varchar(50),
	cVoucherTplTypeGUID varchar(50),
	iAffix int,
	iStatus int
);

CREATE TABLE GL_VoucherTplLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cFVoucherTplGUID varchar(50),
	iRowNumber int,
	cAcctGUID varchar(50),
	cSummary nvarchar(500),
	cCurGUID varchar(50),
	iCurRate numeric(28,8),
	iDebitAMT_F numeric(28,8),
	iDebitAMT numeric(28,8),
	iCreditAMT_F numeric(28,8),
	iCreditAMT numeric(28,8),
	iDebitQTY numeric(28,8),
	iCreditQTY numeric(28,8),
	cUOMGUID varchar(50),
	iUnitPrice numeric(28,8),
	cSysType varchar(50),
	cSettleTypeGUID varchar(50),
	cSettleNo varchar(100),
	cTranNo varchar(100),
	dTranDate datetime,
	dExpDate datetime,
	cDeptGUID varchar(50),
	cCustGUID varchar(50),
	cSupGUID varchar(50),
	cEmpGUID varchar(50),
	cAccItemGUID1 varchar(50),
	cAccItemGUID2 varchar(50),
	cAccItemGUID3 varchar(50),
	cAccItemGUID4 varchar(50),
	cAccItemGUID5 varchar(50),
	cAccItemGUID6 varchar(50),
	cAccItemGUID7 varchar(50),
	cAccItemGUID8 varchar(50),
	cAccItemGUID9 varchar(50),
	cAccItemGUID10 varchar(50),
	cMateGUID varchar(50),
	cStorGUID varchar(50),
	cCashItemGUID varchar(50),
	cCashSubItemGUID varchar(50),
	iStatus int,
	cDefine1 nvarchar(200),
	iDefine2 numeric(28,8),
	iDefine3 numeric(28,8),
	CDefine4 nvarchar(200),
	CDefine5 nvarchar(200)
);

CREATE VIEW V_GL_VoucherTplLine AS
SELECT tl.*, a.cCode AS cAcctCode, a.cName AS cAcctName, a.cFullName AS cAcctFullName, c.cName AS cCurName
FROM GL_VoucherTplLine tl
LEFT JOIN GL_Account a ON tl.cAcctGUID = a.cGUID
LEFT JOIN GL_Currency c ON tl.cCurGUID = c.cGUID;

-- Print templates of the platform's print designer (voucher templates: types of account kind 3). A template
-- (cPath: its file) prints iLines voucher lines a page; CS_TplConfig: the default template of a type;
-- CS_TplTable: the data tables of a type; CS_Module: the nested-print flag (module 10, else module 1);
-- CS_Report/CS_PrintReport: orientation and margins of a printed report.
CREATE TABLE CS_Module (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cName nvarchar(200),
	iFlag int
);

CREATE TABLE CS_TplType (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cName nvarchar(200),
	cAccountGUID varchar(50)
);

CREATE TABLE CS_Template (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cName nvarchar(200),
	cTplTypeGUID varchar(50),
	cPath nvarchar(500),
	iLines int
);

CREATE TABLE CS_TplConfig (
	cTplTypeGUID varchar(50),
	cTplGUID varchar(50),
	cGUID varchar(50),
	cUserGUID varchar(50)
);

CREATE TABLE CS_TplTable (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cTplTypeGUID varchar(50),
	cName nvarchar(200)
);

CREATE TABLE CS_TemplateType (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cName nvarchar(200),
	cAccountGUID varchar(50)
);

CREATE TABLE CS_Report (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	iOrientation int
);

CREATE TABLE CS_PrintReport (
	cReportGUID varchar(50),
	iFlag int,
	iLeftMargin int,
	iTopMargin int,
	iRightMargin int,
	iBottomMargin int
);

INSERT INTO CS_Module (cGUID, cName, iFlag) VALUES ('1', '打印', 0);

CREATE SYNONYM dbo.CA_SettleMode FOR PUBLIC.CA_SettleMode;

-- Account book rows with the account's balance: opening direction, closing balance (amount, foreign
-- amount, quantity) on the account's side and its direction.
CREATE VIEW V_GL_AB_AcctBook AS
SELECT ab.*,
	CASE WHEN a.iBalanceDir > 0 AND ab.iInitAMT <> 0 THEN '借' WHEN a.iBalanceDir < 0 AND ab.iInitAMT <> 0 THEN '贷' ELSE '平' END AS initDir,
	CASE WHEN a.iBalanceDir = 1 THEN ab.iInitAMT + ab.iDebitAMT - ab.iCreditAMT ELSE ab.iInitAMT - ab.iDebitAMT + ab.iCreditAMT END AS balance,
	CASE WHEN a.iBalanceDir = 1 THEN ab.iInitAMT_F + ab.iDebitAMT_F - ab.iCreditAMT_F ELSE ab.iInitAMT_F - ab.iDebitAMT_F + ab.iCreditAMT_F END AS balance_F,
	CASE WHEN a.iBalanceDir = 1 THEN ab.iInitQTY + ab.iDebitQTY - ab.iCreditQTY ELSE ab.iInitQTY - ab.iDebitQTY + ab.iCreditQTY END AS balanceQTY,
	CASE WHEN a.iBalanceDir = 1 AND ab.iInitAMT + ab.iDebitAMT - ab.iCreditAMT > 0 OR a.iBalanceDir = -1 AND ab.iInitAMT - ab.iDebitAMT + ab.iCreditAMT < 0 THEN '借'
		WHEN ab.iInitAMT + ab.iDebitAMT - ab.iCreditAMT = 0 THEN '平' ELSE '贷' END AS balDir
FROM GL_AccountBook ab
INNER JOIN GL_Account a ON ab.cAcctGUID = a.cGUID;

-- Budgets (预算) that voucher entry checks (PzBudgetUtil): per account and year a control row (iAcctype 0 account
-- budget, 1 budget per assist item; iBudgetType i001 year .. i004 month; iBudgetCtlType i013 none, i014 warn,
-- i015 refuse; iBudgetCtlAmt i009 debit, i010 credit, i011 net amount, i012 balance), the audited (iAuditStatus
-- i017) budget amounts per period column, and adjustments per month.
CREATE TABLE BM_AcctBudgetControl (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cAccountGUID varchar(50),
	iBugYear int,
	iAcctype int,
	iBudgetType varchar(10),
	iBudgetCtlType varchar(10),
	iBudgetCtlAmt varchar(10)
);

CREATE TABLE BM_AccountBudget (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cAccountGUID varchar(50),
	iYear int,
	iAuditStatus varchar(10),
	iBugYear numeric(28,8),
	iFirstHYear numeric(28,8),
	iNextHYear numeric(28,8),
	iSeasonOne numeric(28,8),
	iSeasonTwo numeric(28,8),
	iSeasonThr numeric(28,8),
	iSeasonFou numeric(28,8),
	iMnothOne numeric(28,8),
	iMnothTwo numeric(28,8),
	iMnothThr numeric(28,8),
	iMnothFou numeric(28,8),
	iMnothFiv numeric(28,8),
	iMnothSix numeric(28,8),
	iMnothSev numeric(28,8),
	iMnothAug numeric(28,8),
	iMnothSep numeric(28,8),
	iMnothOct numeric(28,8),
	iMnothNov numeric(28,8),
	iMnothDec numeric(28,8)
);

-- Budgets per assist item: the account budget's columns plus the item's field (cIDFieldName).
CREATE TABLE BM_AcctItemBudget AS SELECT * FROM BM_AccountBudget WITH NO DATA;
ALTER TABLE BM_AcctItemBudget ADD cDeptGUID varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cCustGUID varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cSupGUID varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cEmpGUID varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cMateGUID varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cStorGUID varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cAccItemGUID1 varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cAccItemGUID2 varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cAccItemGUID3 varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cAccItemGUID4 varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cAccItemGUID5 varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cAccItemGUID6 varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cAccItemGUID7 varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cAccItemGUID8 varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cAccItemGUID9 varchar(50);
ALTER TABLE BM_AcctItemBudget ADD cAccItemGUID10 varchar(50);

CREATE TABLE BM_AcctItemBudgetControl (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cAccountGUID varchar(50),
	iBugYear int,
	iBudgetCtlType varchar(10),
	iBudgetCtlAmt varchar(10),
	cDeptGUID varchar(50),
	cCustGUID varchar(50),
	cSupGUID varchar(50),
	cEmpGUID varchar(50),
	cMateGUID varchar(50),
	cAccItemGUID1 varchar(50),
	cAccItemGUID2 varchar(50),
	cAccItemGUID3 varchar(50),
	cAccItemGUID4 varchar(50),
	cAccItemGUID5 varchar(50),
	cAccItemGUID6 varchar(50),
	cAccItemGUID7 varchar(50),
	cAccItemGUID8 varchar(50),
	cAccItemGUID9 varchar(50),
	cAccItemGUID10 varchar(50),
	cStorGUID varchar(50)
);

CREATE TABLE BM_AcctItemBudgetLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cAcctGUID varchar(50),
	iBugYear int,
	cAcctItemTypeGUID varchar(50)
);

CREATE TABLE BM_AdjBudget (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cAccountGUID varchar(50),
	iBugYear int,
	iBugMonth int,
	iAuditStatus varchar(10),
	iBudgetAmt numeric(28,8),
	cDeptGUID varchar(50),
	cCustGUID varchar(50),
	cSupGUID varchar(50),
	cEmpGUID varchar(50),
	cMateGUID varchar(50),
	cAccItemGUID1 varchar(50),
	cAccItemGUID2 varchar(50),
	cAccItemGUID3 varchar(50),
	cAccItemGUID4 varchar(50),
	cAccItemGUID5 varchar(50),
	cAccItemGUID6 varchar(50),
	cAccItemGUID7 varchar(50),
	cAccItemGUID8 varchar(50),
	cAccItemGUID9 varchar(50),
	cAccItemGUID10 varchar(50),
	cStorGUID varchar(50)
);

-- The bills that CO_RelationMain links to vouchers (relaGUID = its cSMainID: a bill's cGUID, a check bill's
-- code), for the drill-down from a voucher (getPzRelation): the bill (billGUID, key column guidField), its kind
-- (formname), code and AP/AR flag (otherItem); formid names the bill's table (the bill forms are the host's).
CREATE VIEW V_Voucher_BillQuery AS
SELECT cGUID AS relaGUID, cGUID AS billGUID, 'Ap_ApVoucher' AS formid, CASE cFlag WHEN 'AP' THEN '应付单' ELSE '应收单' END AS formname,
	'cGUID' AS guidField, cVouCode AS cCode, cFlag AS otherItem FROM Ap_ApVoucher
UNION ALL SELECT cGUID, cGUID, 'AP_Payment', CASE cFlag WHEN 'AP' THEN '付款单' ELSE '收款单' END, 'cGUID', cVouCode, cFlag FROM AP_Payment
UNION ALL SELECT cGUID, cGUID, 'AP_Exchange', CASE cFlag WHEN 'AP' THEN '应付汇兑损益' ELSE '应收汇兑损益' END, 'cGUID', cVouCode, cFlag FROM AP_Exchange
UNION ALL SELECT cGUID, cGUID, 'PU_Invoice', '采购发票', 'cGUID', cInvCode, 'AP' FROM PU_Invoice
UNION ALL SELECT cGUID, cGUID, 'PU_CarriageInvoice', '采购费用发票', 'cGUID', cInvCode, 'AP' FROM PU_CarriageInvoice
UNION ALL SELECT cGUID, cGUID, 'OM_Invoice', '委外发票', 'cGUID', cInvCode, 'AP' FROM OM_Invoice
UNION ALL SELECT cGUID, cGUID, 'SA_Invoice', '销售发票', 'cGUID', cInvCode, 'AR' FROM SA_Invoice
UNION ALL SELECT cGUID, cGUID, 'SA_CarriageInvoice', '销售费用发票', 'cGUID', cInvCode, 'AR' FROM SA_CarriageInvoice
UNION ALL SELECT cCode, cGUID, 'AP_Check', cVouTypeName, 'cGUID', cCode, cFlag FROM AP_Check;

-- Renumbering of vouchers (凭证断号整理): exec P_GL_VoucherCodeTidy year, month, voucher type.
CREATE ALIAS P_GL_VoucherCodeTidy FOR "com.meltavan.u3.gl.pz.manager.VoucherCodeTidy.tidy";

-- GL control parameters that the voucher module reads (getCS), with their defaults (as in prefer.properties
-- where a key stands in both).
INSERT INTO PT_csgl (code, realvalue, defvalue) VALUES
('GL_VVoucherDateRegule', 'logindate', 'logindate'), ('GL_VVoucherCodeRegule', 'n', 'n'),
('U3_GL_AutoMark', 'y', 'y'), ('GL_BreakNumAutoFillUp', 'n', 'n'), ('GL_IsFVoucherBreakNumber', 'y', 'y'),
('U3_GL_AutoCheck', 'n', 'n'), ('GL_IsAutoPos', 'n', 'n'), ('GL_IsVoucherAutoPost', 'n', 'n'),
('GL_IsCasherSign', 'n', 'n'), ('GL_IsFVAuditPrePost', 'y', 'y'), ('U3_GL_AltSelfVoucher', 'n', 'n'),
('GL_GenVoucherDel', 'n', 'n'), ('GL_VCVoucherControl', 'n', 'n'), ('GL_IsCheckCodeNotNull', 'n', 'n'),
('GL_IsSettleTypeNotNull', '1', '1'), ('GL_IsCashFItemNotNull', 'n', 'n'), ('GL_IsCashFAtItemNotNull', 'n', 'n'),
('GL_IsAutoCheckCode', 'n', 'n'), ('GL_IsTimeCheck', 'y', 'y'), ('GL_ChaqueControl', 'y', 'y'),
('GL_AsFABalenceNeg', 'n', 'n'), ('GL_OtFABalenceNe', 'n', 'n'), ('GL_AsMoneyDiffValueExcess', 'n', 'n'),
('GL_ShowFAcItem', 'full', 'full'), ('GL_ShowVouMatSpec', 'n', 'n'), ('GL_ShowSettleType', 'n', 'n'),
('GL_ShowZhj', '1', '1'), ('GL_ShowXJLLWhenKeyEnter', 'n', 'n'), ('GL_PrintShowWbBzSlDw', 'n', 'n'),
('GL_CanPrintDisabledVou', 'n', 'n'), ('GL_UsingDefaultPrintTpl', 'n', 'n'), ('GL_AutoOpenNewPzAfterSave', 'n', 'n'),
('GL_VoucherAutoSave', 'n', 'n'), ('GL_OppAcctAutoFillUp', 'n', 'n'), ('GL_AutoCacuWb', 'n', 'n'),
('GL_VoucherInputAssistDisp', 'n', 'n'), ('GL_VoucherInputAccountDisp', 'n', 'n'),
('GL_VoucherInputAcctypeDef', 'n', 'n'), ('GL_VoucherInputShowMatUnit', 'n', 'n'), ('GL_Param_UseCussent', 'y', 'y'),
('GL_Param_CurrDecLen', '2', '2'), ('GL_Param_ForCurrDecLen', '2', '2'), ('GL_Param_PriceDecLen', '4', '4'),
('GL_Param_QtyDecLen', '4', '4'), ('A6_BM_Voucher', 'n', 'n'), ('A6_TX_VoucherControl', 'n', 'n'),
('U3_CA_TallyType', 'full', 'full'), ('U3_CA_BankVoucherTally', 'n', 'n'), ('U3_CA_CashVoucherTally', 'n', 'n');

-- 008 period close
-- Tables copied into the next year's account set at a year-end close that creates one (iClose 1).
CREATE TABLE CO_ImportExportData (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cSQLTableName varchar(100),
	cRefData varchar(50),
	iStatus int,
	iClose int
);

-- System database (xtdbsvr): the account set made from an account set (cAcctPreId) at its year-end
-- close, and the users granted each account set.
CREATE TABLE GL_AcctInfo (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cAcctNewId varchar(50),
	cAcctPreId varchar(50)
);

CREATE TABLE pl_acct_user (
	cAcct varchar(50),
	cUser varchar(100)
);

-- 009 automatic transfer vouchers
-- Transfer templates (iTranfType 10 custom, 40 month-average cost, 50 plan-price cost, 60 exchange,
-- 80 P&L); their lines are GL_TransferVoucherLine.
CREATE TABLE GL_TransferVoucher (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	iTranfType int,
	cRemark nvarchar(200),
	cPeriodRange varchar(50),
	iRowNo int,
	cVouTypeGUID varchar(50),
	iStatus int,
	dLastDate datetime,
	cTimeStamp varchar(50)
);

-- P&L transfer: the profit sub-account (cDefine1, a code) of each P&L account (cAcctGUID).
CREATE TABLE GL_TranferVoucherExc (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cAcctGUID varchar(50),
	cCurGUID varchar(50),
	iYear int,
	iMonth int,
	iAdjExchangeRate decimal(28, 10),
	iSeqNO int,
	iStatus int,
	cDefine1 varchar(100)
);

-- 002 cash journals, report formulas, tax voucher templates, payroll formulas
-- Cash (iFlag 0) and bank (iFlag 1) accounts of the cashier, with their bank account and start date.
CREATE TABLE CA_InitBankBookPara (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cAccountGUID varchar(50),
	cBankAcctGUID varchar(50),
	iFlag int,
	iBalanceDir int,
	dStartDate datetime
);

-- Banks and their accounts (iCloseFlag 1: in use, 2: closed).
CREATE TABLE CM_Bank (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200)
);

CREATE TABLE CM_BankLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cHeadGUID varchar(50),
	cAccount varchar(100),
	cAcctGUID varchar(50),
	cCurGUID varchar(50),
	iCloseFlag int
);

-- Cash journal; cToAccountRelation: the statement this one was made from (counterpart journal).
CREATE TABLE CA_CashStatement (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	iYear int,
	iPeriod int,
	dDate datetime,
	cAccountGUID varchar(50),
	cCurGUID varchar(50),
	iDCDir int,
	iExchRate numeric(28,8),
	iAmount_F numeric(28,8),
	iAmount numeric(28,8),
	cVoucherGUID varchar(50),
	cVouTypeGUID varchar(50),
	cVouTypeCode varchar(50),
	dVouDate datetime,
	cSummary nvarchar(500),
	cToAcctGUID varchar(50),
	cVouTypeID varchar(50),
	cVouGuid varchar(50),
	cVouCode varchar(50),
	iInitFlag int,
	iDataSource int,
	iStatus int,
	cCreatorGUID varchar(50),
	cToAccountRelation varchar(50)
);

-- Bank journal (ibankcontrast 1: matched against the bank's statement).
CREATE TABLE CA_CorpStatement (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	iYear int,
	iPeriod int,
	dDate datetime,
	cAccountGUID varchar(50),
	cBankAcctGUID varchar(50),
	cCurGUID varchar(50),
	iDCDir int,
	iExchRate numeric(28,8),
	iAmount_F numeric(28,8),
	iAmount numeric(28,8),
	cVoucherGUID varchar(50),
	cVouTypeGUID varchar(50),
	cVouTypeCode varchar(50),
	dVouDate datetime,
	dTranDate datetime,
	cSummary nvarchar(500),
	cToAcctGUID varchar(50),
	cToBankAcctGUID varchar(50),
	cSettleModeGUID varchar(50),
	cSettleNo varchar(100),
	cBillType varchar(50),
	cBillCode varchar(50),
	cVouTypeID varchar(50),
	cVouGuid varchar(50),
	cVouCode varchar(50),
	iBankContrast int,
	iCheckFlag int,
	dContrastDate datetime,
	dClosingDate datetime,
	iInitFlag int,
	iDataSource int,
	iStatus int,
	cCreatorGUID varchar(50),
	cToAccountRelation varchar(50)
);

-- Report cells with their formulas (ACCT(...), XJLL(...)).
CREATE TABLE fi_report (
	cguid varchar(50) NOT NULL PRIMARY KEY,
	cformula nvarchar(4000)
);

-- Tax categories, the tax voucher templates of the account set and the preset templates they are
-- reset from (one row a template line; cTaxCode: the taxpayer kind).
CREATE TABLE TX_TaxCategory (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200)
);

CREATE TABLE TX_TaxVoucherTpl (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	cTaxCategoryGUID varchar(50),
	cVouTypeGUID varchar(50),
	iAffix int
);

CREATE TABLE TX_TaxVoucherTplLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cTAXVTplGUID varchar(50),
	iRowNumber int,
	cAcctGUID varchar(50),
	cSummary nvarchar(500),
	iDCDir int,
	cCurGUID varchar(50),
	iStatus int
);

CREATE TABLE TX_TaxVoucherTplPreset (
	cTaxCode varchar(10),
	cCode varchar(50),
	cName nvarchar(200),
	cTaxCategoryCode varchar(50),
	cVouTypeCode varchar(50),
	iRowNumber int,
	cAcctCode varchar(50),
	cSummary nvarchar(500),
	iDCDir int
);

-- Payroll classes, their items (iProperty 1: income, 2: deduction) and the tax rate table.
CREATE TABLE WA_Class (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cName nvarchar(200),
	iTaxSetting int
);

CREATE TABLE WA_ClassItem (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cClassGUID varchar(50),
	iItemID int,
	cClassItemName nvarchar(200),
	iProperty smallint,
	iNoTax smallint,
	cFormula nvarchar(4000)
);

CREATE TABLE WA_TaxRateTableLine (
	iTaxType int,
	iLevel int,
	iMin numeric(28,8),
	iMax numeric(28,8),
	iTaxRate numeric(28,8),
	iQuickDebuct numeric(28,8)
);

-- 006
-- Print templates (PrintUtil.getModelAndLines / PrintModel.buildModel): chosen by code; a row of the
-- account set and pattern comes before a row without them (NULL = any).
CREATE TABLE PT_PrintTemplate (
	cCode nvarchar(100) NOT NULL,
	cAccountGUID nvarchar(50) NULL,
	cPatternGUID nvarchar(50) NULL,
	cPath nvarchar(500) NOT NULL,
	iLines int NOT NULL DEFAULT 30,
	iNestedFlag int NOT NULL DEFAULT 0
);

-- The detail ledger's functions on the comma list of opposite accounts (GL_VoucherLine.cOppAcctGUID).
CREATE ALIAS dbo.fn_getKmCodes FOR 'com.meltavan.u3.finance.gl.acctbook.util.KmFunctions.getKmCodes';
CREATE ALIAS dbo.fn_getKmCodeNames2 FOR 'com.meltavan.u3.finance.gl.acctbook.util.KmFunctions.getKmCodeNames2';
CREATE ALIAS dbo.fn_getKmCodeFullNames3 FOR 'com.meltavan.u3.finance.gl.acctbook.util.KmFunctions.getKmCodeFullNames3';

-- Assist book rows for the configurable assist grid (GetGridDataPlugin): account, item codes and names, amounts and
-- the closing balance iEnd = iInit + (debit - credit) x balance direction.
CREATE VIEW v_gl_assist AS
SELECT ab.cGUID, ab.cAcctGUID, a.cCode AS acctCode, a.cName AS acctName, a.cFullCode, CAST(a.iBalanceDir AS decimal(2,0)) AS iBalanceDir,
	a.iStatus, ab.iYear, ab.iMonth, ab.cCustCode, ab.cCustName, ab.cSupCode, ab.cSupName, ab.cDeptCode, ab.cDeptName, ab.cEmpCode, ab.cEmpName, ab.cMateCode, ab.cMateName, ab.cStorCode, ab.cStorName, ab.cAccItemCode1, ab.cAccItemName1, ab.cAccItemCode2, ab.cAccItemName2, ab.cAccItemCode3, ab.cAccItemName3, ab.cAccItemCode4, ab.cAccItemName4, ab.cAccItemCode5, ab.cAccItemName5, ab.cAccItemCode6, ab.cAccItemName6, ab.cAccItemCode7, ab.cAccItemName7, ab.cAccItemCode8, ab.cAccItemName8, ab.cAccItemCode9, ab.cAccItemName9, ab.cAccItemCode10, ab.cAccItemName10,
	ISNULL(ab.iInitAMT, 0) AS iInitAMT, ISNULL(ab.iInitAMT_F, 0) AS iInitAMT_F, ISNULL(ab.iInitQTY, 0) AS iInitQTY, ISNULL(ab.iDebitAMT, 0) AS iDebitAMT, ISNULL(ab.iDebitAMT_F, 0) AS iDebitAMT_F, ISNULL(ab.iDebitQTY, 0) AS iDebitQTY, ISNULL(ab.iCreditAMT, 0) AS iCreditAMT, ISNULL(ab.iCreditAMT_F, 0) AS iCreditAMT_F, ISNULL(ab.iCreditQTY, 0) AS iCreditQTY, ISNULL(ab.iYearDebitAMT, 0) AS iYearDebitAMT, ISNULL(ab.iYearDebitAMT_F, 0) AS iYearDebitAMT_F, ISNULL(ab.iYearDebitQTY, 0) AS iYearDebitQTY, ISNULL(ab.iYearCreditAMT, 0) AS iYearCreditAMT, ISNULL(ab.iYearCreditAMT_F, 0) AS iYearCreditAMT_F, ISNULL(ab.iYearCreditQTY, 0) AS iYearCreditQTY,
	ISNULL(ab.iInitAMT, 0) + (ISNULL(ab.iDebitAMT, 0) - ISNULL(ab.iCreditAMT, 0)) * a.iBalanceDir AS iEndAMT, ISNULL(ab.iInitAMT_F, 0) + (ISNULL(ab.iDebitAMT_F, 0) - ISNULL(ab.iCreditAMT_F, 0)) * a.iBalanceDir AS iEndAMT_F, ISNULL(ab.iInitQTY, 0) + (ISNULL(ab.iDebitQTY, 0) - ISNULL(ab.iCreditQTY, 0)) * a.iBalanceDir AS iEndQTY
FROM V_GL_AC_AssistBook ab
JOIN GL_Account a ON a.cGUID = ab.cAcctGUID;

-- Voucher lines with their assist items for the configurable assist grid; iPosterStatus 0: not posted.
CREATE VIEW v_gl_ab_assistvoucher AS
SELECT vl.cGUID, vl.cVouGUID, vl.cAcctGUID, a.cCode AS acctCode, a.cName AS acctName, a.cFullCode, CAST(a.iBalanceDir AS decimal(2,0)) AS iBalanceDir,
	a.iStatus, vl.iYear, vl.iMonth, vl.dVouDate, CASE WHEN vl.cPosterGUID IS NULL THEN 0 ELSE 1 END AS iPosterStatus,
	vl.cCustCode, vl.cCustName, vl.cSupCode, vl.cSupName, vl.cDeptCode, vl.cDeptName, vl.cEmpCode, vl.cEmpName, vl.cMateCode, vl.cMateName, vl.cStorCode, vl.cStorName, vl.cAccItemCode1, vl.cAccItemName1, vl.cAccItemCode2, vl.cAccItemName2, vl.cAccItemCode3, vl.cAccItemName3, vl.cAccItemCode4, vl.cAccItemName4, vl.cAccItemCode5, vl.cAccItemName5, vl.cAccItemCode6, vl.cAccItemName6, vl.cAccItemCode7, vl.cAccItemName7, vl.cAccItemCode8, vl.cAccItemName8, vl.cAccItemCode9, vl.cAccItemName9, vl.cAccItemCode10, vl.cAccItemName10,
	ISNULL(vl.iDebitAMT, 0) AS iDebitAMT, ISNULL(vl.iDebitAMT_F, 0) AS iDebitAMT_F, ISNULL(vl.iDebitQTY, 0) AS iDebitQTY, ISNULL(vl.iCreditAMT, 0) AS iCreditAMT, ISNULL(vl.iCreditAMT_F, 0) AS iCreditAMT_F, ISNULL(vl.iCreditQTY, 0) AS iCreditQTY
FROM V_GL_VoucherLine vl
JOIN GL_Account a ON a.cGUID = vl.cAcctGUID;

-- Cash flow lines (cash flow books, 006 cashflow): each cash flow split of a voucher line with its voucher, account,
-- opposite accounts (cOppAcct: code and name, cOppAcct2: code and full name), item (maincode, maintable), direction
-- (item iFlowDirect 1: 流入, else 流出) and amount (flowmoneyAMT; flowresultAMT signed by direction).
CREATE VIEW V_GL_CashFlowLine AS
SELECT cf.cGUID AS cCashFlowGUID, vl.cGUID, vl.cVouGUID, vl.iRows, CAST(v.dVouDate AS date) AS [date], v.iYear, v.iMonth,
	CAST(v.iYear AS varchar(4)) + '.' + CAST(v.iMonth AS varchar(2)) AS period, vt.cCode + '-' + v.cCode AS voucherCode,
	vt.cCode AS vtcode, v.cCode AS vcode, vt.iNumber, v.cPosterGUID, a.cCode AS acctcode, a.cName AS acctname, a.cFullName AS acctfullname,
	a.cFullCode, dbo.fn_getKmCodeNames2(vl.cOppAcctGUID, ',') AS cOppAcct, dbo.fn_getKmCodeFullNames3(vl.cOppAcctGUID, ',', vl.cVouGUID) AS cOppAcct2,
	vl.cSummary, vl.cCurGUID, ISNULL(vl.iDebitAMT, 0) AS iDebitAMT, ISNULL(vl.iDebitAMT_F, 0) AS iDebitAMT_F, ISNULL(vl.iCreditAMT, 0) AS iCreditAMT,
	ISNULL(vl.iCreditAMT_F, 0) AS iCreditAMT_F, vl.cDeptGUID, vl.cCustGUID, vl.cSupGUID, vl.cEmpGUID, vl.cMateGUID, vl.cStorGUID, vl.cAccItemGUID1, vl.cAccItemGUID2, vl.cAccItemGUID3, vl.cAccItemGUID4, vl.cAccItemGUID5, vl.cAccItemGUID6, vl.cAccItemGUID7, vl.cAccItemGUID8, vl.cAccItemGUID9, vl.cAccItemGUID10, vl.CRevenueGUID, vl.CFuntionOutGUID, vl.CEcomomicOutGUID,
	ci.cCode AS maincode, ci.cName AS maintable, CASE WHEN ci.iFlowDirect = 1 THEN '流入' ELSE '流出' END AS direct,
	ISNULL(cf.iCashFlowAMT, 0) AS flowmoneyAMT, ISNULL(cf.iCashFlowAMT, 0) * CASE WHEN ci.iFlowDirect = 1 THEN 1 ELSE -1 END AS flowresultAMT
FROM GL_VoucherLineCashflow cf
JOIN GL_VoucherLine vl ON vl.cGUID = cf.cVouLineGUID
JOIN GL_Voucher v ON v.cGUID = vl.cVouGUID
JOIN GL_Account a ON a.cGUID = vl.cAcctGUID
LEFT JOIN GL_VoucherType vt ON vt.cGUID = v.cVouTypeGUID
LEFT JOIN GL_CashflowItem ci ON ci.cGUID = cf.cCashItemGUID;

-- Multi-column books (多栏账, 006 multiCol/multiGeneral): a set on an account (columns: its sub-accounts to level
-- iAccttoLevel), on an account and assist item type (columns: items), or on assist item types cAcctItemType
-- (项目综合多栏账; columns: accounts). cCurGUID: the chosen currencies (comma list). iAnalyMethod 1: by movement,
-- -1: by balance. Lines: the columns (cColCode, cColName; iDCDir 1 debit, -1 credit).
CREATE TABLE GL_MulColAcctBookSet (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cAcctGUID varchar(50),
	cName nvarchar(200),
	cAcctypeGUID varchar(50),
	cAcctItemTypeGUID varchar(50),
	cAcctItemType varchar(2000),
	iAnalyMethod smallint DEFAULT 1,
	iAccttoLevel smallint,
	cCurGUID varchar(2000),
	iTaxAccount int,
	iStatus int
);

CREATE TABLE GL_MulColAcctBookSetLine (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cMulColAcctBookGUID varchar(50),
	cAcctGUID varchar(50),
	cAcctItemGUID varchar(50),
	cCurGUID varchar(50),
	cColCode varchar(50),
	cColName nvarchar(200),
	iDCDir smallint,
	iNumber int,
	iRows int
);

-- The assist item types of each account (cGUID: the account; acctItemType: the item type; assistAcctName: its name).
CREATE VIEW v_GL_AB_AssistAcctInfo AS
SELECT a.cGUID, a.cCode, a.cName, t.cGUID AS acctItemType, t.cName AS assistAcctName, t.cIDFieldName, t.cSQLTableName
FROM GL_AccountLine al
JOIN GL_Account a ON a.cGUID = al.cAcctGUID
JOIN GL_AcctItemType t ON t.cGUID = al.cAcctItemTypeGUID;

-- The columns of the account multi-column sets (cGUID: the set) with the set's account (cAcctGUID, cAcctCode,
-- iBalanceDir) and the column's account (cLineAcct*, lineAcctBalanceDir, cCurGUID, cUomGUID).
CREATE VIEW v_GL_AB_AcctMulColSetLine AS
SELECT s.cGUID, s.cName AS cMulColName, s.iAnalyMethod, l.cColCode, l.cColName, l.iDCDir, l.iNumber, s.cAcctGUID, a.cCode AS cAcctCode,
	a.iBalanceDir, la.cGUID AS cLineAcctGUID, la.cFullCode AS cLineAcctFullCode, la.iBalanceDir AS lineAcctBalanceDir, la.cCurGUID,
	la.cUOMGUID AS cUomGUID
FROM GL_MulColAcctBookSetLine l
JOIN GL_MulColAcctBookSet s ON s.cGUID = l.cMulColAcctBookGUID
LEFT JOIN GL_Account a ON a.cGUID = s.cAcctGUID
LEFT JOIN GL_Account la ON la.cCode = l.cColCode;

-- Items of the revenue (收入), function expense (支出功能类) and economic expense (支出经济类) item types: one table,
-- referenced by GL_VoucherLine/GL_AssistBook.CRevenueGUID, CFuntionOutGUID and CEcomomicOutGUID.
CREATE TABLE GL_ReveOutAcctType (
	cGUID varchar(50) NOT NULL PRIMARY KEY,
	cCode varchar(50),
	cName nvarchar(200),
	iLeaf int,
	iStatus int
);
