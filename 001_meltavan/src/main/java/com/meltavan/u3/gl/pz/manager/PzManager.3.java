package com.meltavan.u3.gl.pz.manager;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.StringUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PzManager extends AbstractTransactionPlugin {

    //返回仓库辅助项列表
    public List getACStorItem(String sql, String sql9, String sql10, String sql11) {
        List rList1 = null;
        StringBuffer sb = new StringBuffer();
        sb
                .append("select  a.cGUID,a.cCode,a.cName,a.cSName from cm_storehouse a ");
        sb.append(" where 0=0 ");
        // 是否叶子节点
        if (sql10.equals("0")) {
            sb.append(" and a.iLeaf=1");
        }
        // 是否有效
        if (sql9.equals("0")) {
            sb.append(" and a.iStatus=1");
        }
        sb.append(" and (a.cCode like ?").append(
                " or a.cName like ?").append(
                " or a.cHotCode like ?");
        sb.append(") order by a.cCode");
        // 数据权限
        String sql_str = sb.toString();
        sql_str = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql_str);
        // 数据权限 End
        rList1 = getAccount().getListResult(sql_str, new Object[]{sql + "%", "%" + sql + "%", "%" + sql + "%"});
        return rList1;
    }

    //根据辅助项编码获取其GUID
    public String getGUIDfromCode(String tableName, String cCode) {
        String cGUID = null;
        Map temp_data = getAccount().getOneRecorder("select cGUID from " + tableName + " where cCode=?", new Object[]{cCode});
        if (temp_data != null) {
            cGUID = temp_data.get("cGUID").toString();
        }
        return cGUID;
    }

    //单层
    public List getOneFzhsList(String tableName) {
        String validFlag = "iStatus";
        if ("CM_Material".equalsIgnoreCase(tableName)) {
            validFlag = "iValid";
        }
        String sql = "select * from " + tableName + " where " + validFlag + "=1 order by cCode";
        // 数据权限
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        // 数据权限 End
        return getAccount().getListResult(sql, new Object[0]);
    }

    //单层（字典表）
    public List getOneFzhsListByDict(String tableName, int cPageSize, int cCurrentPage) {
        String sql = "";
        int beginIndex = 0;
        int endIndex = 0;
        String validFlag = "iStatus";
        if ("CM_Material".equalsIgnoreCase(tableName)) {
            validFlag = "iValid";
        }
        if (cCurrentPage == 0) {
            sql = "select  top " + cPageSize + " * from " + tableName + " where " + validFlag + "=1 order by cCode";
        } else {
            beginIndex = (cPageSize * (cCurrentPage - 1)) + 1;
            endIndex = beginIndex + cPageSize - 1;
            sql = "select top " + cPageSize + " * from " + tableName + " where " + validFlag + "=1 and cCode not in (select top " + (beginIndex - 1) + " cCode from " + tableName + " where " + validFlag + "=1 order by cCode) order by cCode";
        }
        // 数据权限
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        // 数据权限 End
        return getAccount().getListResult(sql, new Object[0]);
    }

    //前端获取总记录数
    public String getTotalNum(String tableName) {
        String sql = "select count(*) from " + tableName + " a";
        // 数据权限
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        // 数据权限 End
        return getAccount().getStringResult(sql, new Object[0]);
    }

    //人员多层显示单层循环
    public List getOneFzhsListForEmp(String tableName, String typeGUID) {
        String sql = "select * from " + tableName + " where cDeptGUID=?";
        return getAccount().getListResult(sql, new Object[]{typeGUID});
    }

    //多层，需要继续下查
    public List getFzhsRootList(String tableName, String sqlWhere) {
        String validFlag = "iStatus=1";
        List vec = new ArrayList();
        if (tableName.toLowerCase().equals("cm_matclass")) {
            validFlag = "iValid=1";
        }
        String TreeCode = "";
        List rList1 = null;
        if ((tableName != null)
                && !"CM_Department".equalsIgnoreCase(tableName)) {
            String sql = "select * from " + tableName
                    + " where "
                    + validFlag
                    + (StringUtil.isNotBlank(sqlWhere) ? (" and " + sqlWhere)
                    : "")
                    + " and ((cParentID is null) or (cParentID not in (select cGUID from "
                    + tableName + "))) order by cCode";
            // 数据权限
            sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
            // 数据权限 End
            rList1 = getAccount().getListResult(sql, new Object[0]);
        } else {
            String sql = "select * from "
                    + tableName
                    + " where "
                    + validFlag
                    + (StringUtil.isNotBlank(sqlWhere) ? (" and " + sqlWhere)
                    : "")
                    + " and iLeaf=1 and ((cParentID is null) or (cParentID not in (select cGUID from "
                    + tableName + "))) order by cCode";
            // 数据权限
            sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
            // 数据权限 End
            rList1 = getAccount().getListResult(sql, new Object[0]);

            String sql1 = "select * from "
                    + tableName
                    + " where "
                    + validFlag
                    + (StringUtil.isNotBlank(sqlWhere) ? (" and " + sqlWhere)
                    : "")
                    + "and iLeaf=0 and ((cParentID is null) or (cParentID not in (select cGUID from "
                    + tableName + "))) order by cCode";
            rList1.addAll(getAccount().getListResult(sql1, new Object[0]));

        }
        return rList1;
    }

    //非根结点数据显示
    public List getFzhsListByGUID(String tableName, String GUID) {
        String TreeCode = "";
        List rList1 = new ArrayList();
        if ((tableName != null)
                && !"CM_Department".equalsIgnoreCase(tableName)) {
            String sql = "select * from " + tableName
                    + " where iStatus=1 and cParentID =?"
                    + " order by cCode";
            // 数据权限
            sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
            // 数据权限 End
            rList1 = getAccount().getListResult(sql, new Object[]{GUID});
        } else {
            String sql = "select * from " + tableName
                    + " where iStatus=1 and cParentID =?"
                    + " and ileaf=1 order by cCode";
            // 数据权限
            sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
            // 数据权限 End
            rList1 = getAccount().getListResult(sql, new Object[]{GUID});

            String sql1 = "select * from " + tableName
                    + " where iStatus=1 and cParentID =?"
                    + " and iLeaf=0 order by cCode";

            rList1.addAll(getAccount().getListResult(sql1, new Object[]{GUID}));
        }
        return rList1;
    }

    //获得某一科目辅助项List集合
    public List getFzhsList(String tableItemTypeName, String tableName,
                            String cGUID) {
        String TreeCode = "";
        String tableNameCode;
        if ("CM_Material".equalsIgnoreCase(tableItemTypeName)) {
            tableNameCode = "CM_MatClass";
        } else if ("CM_EMPLOYEE".equalsIgnoreCase(tableItemTypeName)) {
            tableNameCode = "CM_Department";
        } else {
            tableNameCode = tableItemTypeName + "Class";
        }
        String sql = "select cFullCode from " + tableNameCode
                + " where cGUID=?";
        if ("CM_Department".equalsIgnoreCase(tableNameCode)) {
            sql = sql.replace("cFullCode", "cPathCode");
        }
        String cCode = getAccount().getStringResult(sql, new Object[]{cGUID});
        String sql1 = "select * from " + tableItemTypeName + " where iStatus=1 and "
                + tableName + " in (select cGUID from " + tableNameCode + " where cFullCode like ?)  order by cCode";
        if ("CM_Department".equalsIgnoreCase(tableNameCode)) {
            sql1 = sql1.replace("cFullCode", "cPathCode");
        }
        return getAccount().getListResult(sql1, new Object[]{cCode + "%"});
    }

    public String getFzhsTotalRow(String tableItemTypeName, String tableName,
                                  String cGUID) {
        String TreeCode = "";
        String tableNameCode;
        if ("CM_Material".equalsIgnoreCase(tableItemTypeName)) {
            tableNameCode = "CM_MatClass";
        } else if ("CM_EMPLOYEE".equalsIgnoreCase(tableItemTypeName)) {
            tableNameCode = "CM_Department";
        } else {
            tableNameCode = tableItemTypeName + "Class";
        }
        String sql = "select cFullCode from " + tableNameCode
                + " where cGUID=?";
        if ("CM_Department".equalsIgnoreCase(tableNameCode)) {
            sql = sql.replace("cFullCode", "cPathCode");
        }
        String cCode = getAccount().getStringResult(sql, new Object[]{cGUID});
        String sql1 = "select count(*) from " + tableItemTypeName + " a where iStatus=1 and "
                + tableName + " in (select cGUID from " + tableNameCode + " b where cFullCode like ?)";
        if ("CM_Department".equalsIgnoreCase(tableNameCode)) {
            sql1 = sql1.replace("cFullCode", "cPathCode");
        }
        // 数据权限
        sql1 = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql1);
        // 数据权限 End
        return getAccount().getStringResult(sql1, new Object[]{cCode + "%"});
    }

    //获得某一科目辅助项List集合（字典表）
    public List getFzhsListByDict(String tableItemTypeName, String tableName,
                                  String cGUID, int cPageSize, int cCurrentPage, int cTotalSize) {
        int beginIndex = 0;
        int endIndex = 0;
        beginIndex = (cPageSize * (cCurrentPage - 1)) + 1;
        endIndex = beginIndex + cPageSize - 1;
        String TreeCode = "";
        String tableNameCode;
        if ("CM_Material".equalsIgnoreCase(tableItemTypeName)) {
            tableNameCode = "CM_MatClass";
        } else if ("CM_EMPLOYEE".equalsIgnoreCase(tableItemTypeName)) {
            tableNameCode = "CM_Department";
        } else {
            tableNameCode = tableItemTypeName + "Class";
        }
        String sql = "select cFullCode from " + tableNameCode
                + " where cGUID=?";
        if ("CM_Department".equalsIgnoreCase(tableNameCode)) {
            sql = sql.replace("cFullCode", "cPathCode");
        }
        String cCode = getAccount().getStringResult(sql, new Object[]{cGUID});
        String sql1 = "";
        if (cCurrentPage == 0) {

            sql1 = "select top " + cPageSize + " * from " + tableItemTypeName + " where iStatus=1 and "
                    + tableName + " in (select cGUID from " + tableNameCode + " where cFullCode like ?)";
        } else if (beginIndex > 1) {
            sql1 = "select top " + cPageSize + " * from (select top " + (cTotalSize - cPageSize * (cCurrentPage - 1))
                    + " * from " + tableItemTypeName + " where iStatus=1 and " + tableName + " in (select cGUID from " + tableNameCode + " where "
                    + "cFullCode like ?)order by cCode desc) cm_material_dict order by cCode asc";
        } else {
            sql1 = "select top " + cPageSize + " * from " + tableItemTypeName + " where iStatus=1 and "
                    + tableName + " in (select cGUID from " + tableNameCode + " where cFullCode like ?)  order by cCode";
        }
        if ("CM_Department".equalsIgnoreCase(tableNameCode)) {
            sql1 = sql1.replace("cFullCode", "cPathCode");
        }
        // 数据权限
        sql1 = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql1);
        // 数据权限 End
        return getAccount().getListResult(sql1, new Object[]{cCode + "%"});
    }

    //列出全部凭证模板类型
    public List getTplTypeList() {
        String sql = "select * from gl_vouchertpltype";
        return getAccount().getListResult(sql, new Object[0]);
    }

    public List getTplList() {
        String sql = "select * from gl_vouchertpl";
        return getAccount().getListResult(sql, new Object[0]);
    }

    //根据GUID获取某一凭证模板
    public Map getTplByGUID(String cFVoucherTplGUID) {
        String sql = "select * from gl_vouchertpl where cGUID=?";
        return getAccount().getOneRecorder(sql, new Object[]{cFVoucherTplGUID});
    }

    public Map getTxTplByGUID(String cFTXTVoucherTplGUID) {
        String sql = "select * from TX_TaxVoucherTpl where cGUID=?";
        return getAccount().getOneRecorder(sql, new Object[]{cFTXTVoucherTplGUID});
    }

    //检查凭证模板名称是否重复
    public Map checkTplName(String tplName) {
        String sql = "select * from gl_vouchertpl where cName=?";
        Object[] params = {tplName};
        return getAccount().getOneRecorder(sql, params);
    }

    //根据ID得到某一个凭证模板的凭证分录
    public List getTplLineByGUID(String cFVoucherTplGUID) {
        String sql = "select * from v_gl_vouchertplline where cFVoucherTplGUID=?"
                + " order by iRowNumber";
        return getAccount().getListResult(sql, new Object[]{cFVoucherTplGUID});
    }

    public List getTxTplLineByGUID(String cFTXTVoucherTplGUID) {
        String sql = "select * from V_GL_TX_VoucherTplLine where cTAXVTplGUID=?"
                + " order by iRowNumber";
        return getAccount().getListResult(sql, new Object[]{cFTXTVoucherTplGUID});
    }

    //根据编辑凭证的GUID来获取凭证Master表记录
    public Map getVoucherByGUID(String cVouGUID) {
        String sql = "select * from v_gl_voucher where cGUID=?";
        return getAccount().getOneRecorder(sql, new Object[]{cVouGUID});
    }

    //根据条件得到下一个最小的可用的凭证号
    public Map getNextMinVouCode(String iYear, String iMonth, String cVouTypeGUID, String cCode) {
        StringBuffer sb = new StringBuffer();
        sb
                .append("select min(cast(t1.cCode as integer)) + 1 as cCode ");
        sb
                .append("from (select cast(cCode as integer) as cCode from gl_voucher where cvoutypeguid=?"
                        + " and iyear=?");
        sb.append(" and imonth=? and cast(ccode as integer)>="
                + "?) t1");
        sb
                .append(" left join (select cast(cCode as integer) as cCode from gl_voucher where cvoutypeguid=?"
                        + " and iyear=?");
        sb.append(" and imonth=? and cast(ccode as integer)>="
                + "?) t2 on t1.cCode = t2.cCode - 1 ");
        sb.append("where t2.cCode is null");
        return (Map) getAccount().getOneRecorder(
                sb.toString(), new Object[]{cVouTypeGUID, iYear, iMonth, cCode, cVouTypeGUID, iYear, iMonth, cCode});
    }

    //取指定凭证类型当前最大的凭证编码
    public Map getCurrPzCode(String iYear, String iMonth, String cVouTypeGUID) {
        Map map = new HashMap();
        String sql = "select max(cast(cCode as integer)) as cCode from gl_voucher where cvoutypeguid=?"
                + " and iYear=? and iMonth=?";
        return getAccount().getOneRecorder(sql, new Object[]{cVouTypeGUID, iYear, iMonth});
    }

    //获取指定凭证类型所有已使用或者作废的凭证编码（凭证字分别）
    public List<Map> getAllVouCode(String iYear, String iMonth, String cVouTypeGUID) {
        StringBuffer sbf = new StringBuffer();
        sbf
                .append("select t1.cCode as cCode ");
        sbf
                .append("from (select cast(cCode as integer) as cCode from gl_voucher where cvoutypeguid=?"
                        + " and iyear=?").append(
                " and imonth=? and iStatus!=0) t1 order by cCode asc");
        return getAccount().getListResult(sbf.toString(), new Object[]{cVouTypeGUID, iYear, iMonth});
    }

    //返回指定期间的所有凭证
    public List<Map> getVouByPeriod(String iYear, String iMonth) {
        String sql = "";
        sql = "select * from v_gl_voucher where iYear=? and iMonth=? order by cvoutypeguid,cast(ccode as integer)";
        return getAccount().getListResult(sql, new Object[]{iYear, iMonth});
    }

    //返回指定期间的所有凭证行
    public List<Map> getVouLineByPeriod(String iYear, String iMonth) {
        String sql = "select * from v_gl_voucherline where iYear=? and iMonth=? order by cast(cvoucode as integer),irows";
        return getAccount().getListResult(sql, new Object[]{iYear, iMonth});
    }

    //返回符合条件的凭证
    public List<Map> getVouBySQL(String sql) {
        sql = "select vgva.* " + sql;
        sql += " order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc";

        // 数据权限
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        // 数据权限 End
        return getAccount().getListResult(sql, new Object[0]);
    }

    //返回符合条件的凭证分录行
    public List<Map> getVouLineBySQL(String sql) {
        sql = "select * from v_gl_voucherline where cvouguid in (select vgva.cguid " + sql + ")";
        // 数据权限
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        // 数据权限 End
        return getAccount().getListResult(sql, new Object[0]);
    }

    //根据凭证的GUID来获取临时凭证记录
    public Map getTempVoucherByGUID(String cVouTempGUID) {
        String sql = "select * from v_gl_voucher_temp where cGUID=?";
        return getAccount().getOneRecorder(sql, new Object[]{cVouTempGUID});
    }

    //判断结算号是否已存在
    public Map getVoucherBySettleNo(String cSettleNo, String cVouGUID) {
        if (cVouGUID == null) {
            cVouGUID = "";
        }
        String sql = "select * from gl_voucherline where cSettleNo=? and cVouGUID!=?";
        Object[] params = {cSettleNo, cVouGUID};
        return getAccount().getOneRecorder(sql, params);
    }

    /**
     * 对传入的值进行校验，判断要新增的记录是否合法
     *
     * @param cVouTypeGUID 凭证类别
     * @param iYear        年份
     * @param iMonth       期间
     * @param cCode        凭证编号
     * @return 已存在的同号凭证记录
     */
    public Map getVoucherCode(String cVouTypeGUID, String iYear, String iMonth,
                              String cCode) {
        String sql = "select * from gl_voucher where (iStatus=1 or iStatus=2) and cVouTypeGUID=?"
                + " and iYear=?"
                + " and iMonth=?"
                + " and cCode=?";
        return getAccount().getOneRecorder(sql, new Object[]{cVouTypeGUID, iYear, iMonth, cCode});
    }

    //返回编辑凭证的单据行记录集合
    public List getVoucherLineByGUID(String cVouGUID, boolean filterXjll) {
        // 动态拼接SQL取出凭证分录及其辅助核算信息

        // 获取辅助核算表
        StringBuffer itemSB = new StringBuffer()
                .append("select distinct cSQLTableName,cIDFieldName from gl_voucher v inner join gl_voucherline vl on v.cGUID=vl.cVouGUID ")
                .append("inner join gl_accountline al on vl.cAcctGUID=al.cAcctGUID ")
                .append("inner join gl_acctitemtype ait on al.cAcctItemTypeGUID=ait.cGUID")
                .append(" where vl.cVouGUID=?");
        List itemlist = getAccount().getListResult(RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(itemSB.toString()), new Object[]{cVouGUID});
        StringBuffer listSB = new StringBuffer(" v.iAuditStatus, ");
        // 查询列
        listSB.append(" VL.cGUID");
        listSB.append(",  VL.cVouGUID");
        listSB.append(",  VL.iRows");
        listSB.append(",  VL.cAcctGUID");
        listSB.append(", VL.cAcctGUID as assist");
        listSB.append(",  VL.cAcctDispName");
        listSB.append(",  DATEPART([day],  V.dVouDate) AS iDay");
        listSB.append(",  t4.cCode + '-' + V.cCode AS VoucherCode");
        listSB.append(",  V.cPosterGUID");
        listSB.append(",  VL.cSummary");
        listSB.append(",  VL.cSummDispName");
        listSB.append(",  VL.cCurGUID");
        listSB.append(",  VL.iCurRate");
        listSB.append(",  VL.iCheckAMT_F");
        listSB.append(",  VL.iCheckAMT");
        listSB.append(",  VL.iDebitQTY");
        listSB.append(",  VL.iCreditQTY");
        listSB.append(",  VL.iDebitAMT_F");
        listSB.append(",  VL.iDebitAMT");
        listSB.append(",  VL.iCreditAMT");
        listSB.append(",  VL.iCreditAMT_F");
        listSB.append(",  VL.cUOMGUID");
        listSB.append(",  VL.iUnitPrice");
        listSB.append(",  VL.cSysType");
        listSB.append(",  VL.cOppAcctGUID");
        listSB.append(",  VL.cSettleTypeGUID");
        listSB.append(",  VL.cSettleNo");
        listSB.append(",  VL.cTranNo");
        listSB.append(",  CONVERT(varchar(10),  VL.dTranDate,  120) AS dTranDate");
        listSB.append(",  CONVERT(varchar(10),  VL.dExpDate,  120) AS dExpDate");
        listSB.append(",  VL.cCashItemGUID");
        listSB.append(",  VL.cCashSubItemGUID");
        listSB.append(",  VL.iStatus");
        listSB.append(",  VL.cDefine1");
        listSB.append(",  VL.iDefine2");
        listSB.append(",  VL.iDefine3");
        listSB.append(",  VL.cDefine5");
        listSB.append(",  VL.cDefine4");
        listSB.append(",  VL.iCashFlowAMT");
        listSB.append(",  VL.iSingle");
        listSB.append(",  VL.cCashAcctOpp");
        listSB.append(",  V.cCode AS cVouCode");
        listSB.append(",  V.dVouDate");
        listSB.append(",  V.iYear");
        listSB.append(",  V.iMonth");
        listSB.append(",  A.cCode AS cAcctCode");
        listSB.append(",  A.cName AS cAcctName");
        listSB.append(",  A.iLevel AS iAcctLevel");
        listSB.append(",  A.iStatus AS iCurStatus");
        listSB.append(",  A.iBalanceDir");
        listSB.append(",  A.iCash");
        listSB.append(",  A.iBank");
        listSB.append(",  A.iContact");
        listSB.append(",  A.iCashFlow");
        listSB.append(",  A.cPrintGatherGUID");
        listSB.append(", S.cName AS cSettleTypeName");
        listSB.append(",  U.cName AS cUomName");
        listSB.append(",  C.cCode AS cCurCode");
        listSB.append(",  C.cName AS cCurName");
        listSB.append(",  C.iNative");
        StringBuffer oSql = new StringBuffer("SELECT * FROM  GL_VoucherLine VL ")
                .append("INNER  JOIN GL_Voucher V  ON VL.cVouGUID = V.cGUID ")
                .append(" INNER  JOIN GL_VoucherType t4  ON V.cVouTypeGUID = t4.cGUID")
                .append(" LEFT  JOIN dbo.GL_Account A  ON VL.cAcctGUID = A.cGUID")
                .append(" LEFT  JOIN dbo.GL_Currency C  ON VL.cCurGUID = C.cGUID")
                .append(" LEFT  JOIN dbo.CM_Unit U  ON VL.cUOMGUID = U.cGUID")
                .append(" LEFT  JOIN dbo.CA_SettleMode S  ON VL.cSettleTypeGUID = S.cGUID")
                .append(" LEFT  JOIN(select DISTINCT(cAcctGUID) as cAcctGUID from GL_AccountLine group by cAcctGUID) al " // 去除重复的cAcctGUID，避免分录行数变多
                        + " ON VL.cAcctGUID = al.cAcctGUID");
        int i = 0;
        for (Map item : (List<Map>) itemlist) {
            if (item.get("cSQLTableName") == null) {
                continue;
            }
            i++;
            String tableName = item.get("cSQLTableName").toString().toUpperCase();
            oSql.append(" LEFT JOIN ").append(tableName).append(" ").append(getAbbreviation(tableName)).append(i).append(" on vl.")
                    .append(item.get("cIDFieldName")).append("=").append(getAbbreviation(tableName)).append(i).append(".cGUID");
            listSB.append(",").append(getAbbreviation(tableName)).append(i).append(".cGUID as ").append(item.get("cIDFieldName"))
                    .append(",").append(getAbbreviation(tableName)).append(i).append(".cCode as ").append(item.get("cIDFieldName").toString().replace("GUID", "Code"))
                    .append(",").append(getAbbreviation(tableName)).append(i).append(".cName as ").append(item.get("cIDFieldName").toString().replace("GUID", "Name"));
        }
        oSql.append(" where vl.cVouGUID=?");
        oSql.append(" order by vl.iRows");
        List voucherLineList = new ArrayList();
        DbSvr ds = getAccount();

        // 数据权限
        String listSql = oSql.toString().replace("*", listSB.toString());
        listSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(listSql);
        // 数据权限 End

        voucherLineList = ds.getListResult(listSql, new Object[]{cVouGUID});
        if (filterXjll) {
            for (Map ot : (List<Map>) voucherLineList) {
                if (filterXjll) {
                    List getXjll = getXjllOfVouLine(ot.get("cGUID").toString());
                    if (getXjll != null && getXjll.size() > 0) {
                        ot.put("XJLL", getXjll);
                    }
                }
            }
        }
        return voucherLineList;
    }

}
