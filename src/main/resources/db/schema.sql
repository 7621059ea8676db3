-- Schema of the account-set database (H2 in MSSQLServer mode standing in for SQL Server).
-- Core tables shared by many parts first; each part adds its own tables below.

-- ===== Platform stand-in =====

CREATE TABLE PT_KeyCounter (
	cKeyName varchar(200) NOT NULL PRIMARY KEY,
	iValue int
);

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
	iInitState int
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
	iCAImport int,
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
