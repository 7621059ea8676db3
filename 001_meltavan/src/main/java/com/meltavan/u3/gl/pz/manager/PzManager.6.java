package com.meltavan.u3.gl.pz.manager;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.view.DataMsgBus;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * U3凭证操作服务
 */
public class PzManager extends AbstractTransactionPlugin {

    /**
     * @Title: checkRight
     * @Description:
     * 检查用户是否具备改凭证及凭证内辅助核算项的所有权限，有返回true
     * 
     * @param userId
     * @param guid
     * @return boolean
     */
    public boolean checkRight(String userId,String guid){
        String sql = "";        

        // A blank guid or a voucher that does not exist both give false, not an exception.
        if(guid == null || guid.trim().length()==0){
            return false;
        }
        
        sql = "select * from GL_Voucher where cGUID=?";
        Map vouMap = this.getDbService().getOneRecorder(sql, new Object[]{guid});
        if(vouMap==null || vouMap.get("cGUID")==null){
            return false;
        }

        sql = "select * from V_GL_VoucherLine vgvl "+"where vgvl.cVouGUID=?";
        List<Map<String,Object>> lineList = this.getDbService().getListResult(sql, new Object[]{guid});
        // Item types are loaded once and reused for every line, so the per-line loop runs no extra
        // lookup queries.
        sql = "select * from GL_AcctItemType";
        List<Map<String,Object>> aitList = this.getDbService().getListResult(sql, new Object[0]);
        //--------------------------------------------------------检查凭证主辅表数据权限
        sql = "select gvcr.cGUID from GL_Voucher gvcr inner join GL_VoucherType gvt on gvcr.cVouTypeGUID=gvt.cGUID "+
                "inner join pl_user pus on gvcr.cCreatorGUID=pus.cPKID "+
                "where gvcr.cGUID=?";
        
        // The data-right plugin rewrites the query for the current user. If the voucher row no
        // longer comes back, the user lacks rights to its type or creator, and the method returns
        // false.
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);

        Map dataMap = this.getDbService().getOneRecorder(sql, new Object[]{guid});
        // An empty cGUID counts the same as no row.
        if(dataMap==null || dataMap.get("cGUID")==null || dataMap.get("cGUID").toString().trim().length()==0){
            return false;
        }
        boolean tag = true;
        StringBuffer sqlTemp = new StringBuffer();
        //--------------------------------------------------------检查辅助核算数据权限
        for(Map<String,Object> vouLineM:lineList){
            sqlTemp = new StringBuffer();
            sqlTemp.append("select vgvl.cGUID from V_GL_VoucherLine vgvl inner join GL_Account ga on vgvl.cAcctGUID=ga.cGUID ");
            
            // count numbers the join aliases so each item type gets its own table alias. For
            // example, two matching types give "inner join T1 asst0 on vgvl.F1=asst0.cGUID inner
            // join T2 asst1 on vgvl.F2=asst1.cGUID".
            int count = 0;
            for(Map<String,Object> aitMap:aitList){
                // A join is added only when the item type has both an ID field name and a table
                // name, and this line holds a non-blank value in that field. Items left empty on a
                // line therefore do not restrict the check. The field name is used as a key into
                // the line row, so it must match the column name as the row map returns it.
                if(aitMap.get("cIDFieldName")!=null && aitMap.get("cIDFieldName").toString().trim().length()>0
                        && vouLineM.get(aitMap.get("cIDFieldName").toString())!=null 
                        && vouLineM.get(aitMap.get("cIDFieldName").toString()).toString().trim().length()>0
                        && aitMap.get("cSQLTableName")!=null && aitMap.get("cSQLTableName").toString().trim().length()>0){
                    sqlTemp.append(" inner join ")
                    .append(aitMap.get("cSQLTableName").toString()).append(" asst").append(count)
                    .append(" on vgvl.").append(aitMap.get("cIDFieldName")).append("=asst").append(count).append(".cGUID ");
                    
                    count++;
                }
            }
            String vouLineGUID = "";
            
            // Lines with a blank cGUID are skipped rather than denied. A voucher whose lines are
            // all skipped, or that has no lines, passes once the header check passes.
            if(vouLineM.get("cGUID")!=null && vouLineM.get("cGUID").toString().trim().length()>0){
                vouLineGUID = vouLineM.get("cGUID").toString();
                sqlTemp.append(" where vgvl.cGUID=?");
                
                sql = sqlTemp.toString();
                // Each line is checked with its own joined query, so the rewritten SQL can also
                // filter on the joined item tables. The first line that returns no row stops the
                // loop and makes the result false.
                sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
                
                dataMap = this.getDbService().getOneRecorder(sql, new Object[]{vouLineGUID});
                if(dataMap==null || dataMap.get("cGUID")==null || dataMap.get("cGUID").toString().trim().length()==0){
                    tag = false;
                    break;
                }
            }
        }

        if(!tag)return false;
        return true;
    }

    /**
     * @Title: postAllVoucherGUID
     * @Description: 取得可记账的凭证列表
     * @param acctId
     * @param year
     * @param month
     * @return List<String>
     * @Ps:按年度、期间
     */
    public List<String> postAllVoucherGUID(String acctId,String year,String month){
        // Unposted means iStatus=1 with no poster. year and month are bound as parameters, and
        // acctId does not enter the query.
        String strSql = "select cGUID from gl_voucher where iStatus=1 and cPosterGUID is null and iYear=? and iMonth=?";
        List<Map<String,Object>> vouMapList = this.getAccount().getListResult(strSql, new Object[]{year, month});

        // An empty result throws BusinessException instead of returning an empty list. Callers
        // never receive an empty list.
        if(vouMapList==null || vouMapList.size()==0){
            throw new BusinessException("没有需要记账的凭证");
        }

        // The list is filled with the raw cGUID values. Callers reading it as List<String> get a
        // ClassCastException if the column comes back as a non-String.
        List retList = new ArrayList<String>();

        for(Map<String,Object> map:vouMapList){
            retList.add(map.get("cGUID"));
        }
        return retList;
    }
    
    /**
     * 取得可记账的凭证列表，传入不同系统的编码，可以按系统过滤记账的凭证
     * @param acctId
     * @param year
     * @param month
     * @param subSysCode
     * @return
     */
    public List<String> postAllVoucherGUIDTPTM(String acctId,String year,String month,String subSysCode){
    	String strSql = "select cGUID from gl_voucher where iStatus=1 and cPosterGUID is null and iYear=? and iMonth=?";
    	List<Object> params = new ArrayList<Object>();
    	params.add(year);
    	params.add(month);
    	// A blank or "GL" subSysCode posts vouchers from every subsystem. Any other code keeps
    	// only transaction types that belong to that subsystem.
    	if(subSysCode !=null && !"".equals(subSysCode) && !"GL".equalsIgnoreCase(subSysCode)){
    		//subSysCode 为GL 时表示全部系统的凭证都需要记账，此情况不需要添加语句过滤
    		strSql +=" and iTranType in(select cCode from gl_trantype where cSubSysCode =?)";
    		params.add(subSysCode);
    	}
    	
        List<Map<String,Object>> vouMapList = this.getAccount().getListResult(strSql, params.toArray());

        if(vouMapList==null || vouMapList.size()==0){
            throw new BusinessException("没有需要记账的凭证");
        }

        List retList = new ArrayList<String>();

        for(Map<String,Object> map:vouMapList){
            retList.add(map.get("cGUID"));
        }
        return retList;
    }
    /**
     * 取得已经审核但是未记账的凭证列表，使用subSysCode过滤
     * @param acctId
     * @param year
     * @param month
     * @param subSysCode
     * @return
     */
    public List<String> postAllVoucherGUIDTPTMAudit(String acctId,String year,String month,String subSysCode){
        // Same as postAllVoucherGUIDTPTM, but a voucher also needs an auditor before it is listed.
        String strSql = "select cGUID from gl_voucher where iStatus=1 and cPosterGUID is null and iYear=? and iMonth=? and cAuditorGUID is not null";
        List<Object> params = new ArrayList<Object>();
        params.add(year);
        params.add(month);
        if(subSysCode !=null && !"".equals(subSysCode) && !"GL".equalsIgnoreCase(subSysCode)){
        	//subSysCode 为GL 时表示全部系统的凭证都需要记账，此情况不需要添加语句过滤
        	strSql +=" and iTranType in(select cCode from gl_trantype where cSubSysCode =?)";
        	params.add(subSysCode);
        }
        List<Map<String,Object>> vouMapList = this.getAccount().getListResult(strSql, params.toArray());

        if(vouMapList==null || vouMapList.size()==0){
            throw new BusinessException("没有需要记账的凭证");
        }

        List retList = new ArrayList<String>();

        for(Map<String,Object> map:vouMapList){
            retList.add(map.get("cGUID"));
        }
        return retList;
    }
    
    
    
    /**
     * 取得已经审核但是未记账的凭证列表
     * @param acctId
     * @param year
     * @param month
     * @return
     */
    public List<String> postAllVoucherGUIDAudit(String acctId,String year,String month){
        // Same as postAllVoucherGUID, but only audited vouchers are listed.
        String strSql = "select cGUID from gl_voucher where iStatus=1 and cPosterGUID is null and iYear=? and iMonth=? and cAuditorGUID is not null";

        List<Map<String,Object>> vouMapList = this.getAccount().getListResult(strSql, new Object[]{year, month});

        if(vouMapList==null || vouMapList.size()==0){
            throw new BusinessException("没有需要记账的凭证");
        }

        List retList = new ArrayList<String>();

        for(Map<String,Object> map:vouMapList){
            retList.add(map.get("cGUID"));
        }
        return retList;
    }
    

    /**
     * @Title: postAllVoucher
     * @Description: 批量记账
     * @param userId
     * @param guidList
     * @return void
     */
    public void postAllVoucher(String userId,List<String> guidList) {
    	// batchPostVoucher takes the list first and the user second.
    	batchPostVoucher(guidList, userId);
    }

    /**
     * 批量记账
     * @param userId
     * @param guidList
     * @return void
     */
    public void postAllVoucherOfTPTM(String userId,List<String> guidList) {
    	batchPostVoucher(guidList, userId);
    }
    /**
     * @Description: 当前期间批量反记账
     * 
     * @return void
     */
    public void unPostAllVoucher(){
        // The period comes from the GL account state, not from arguments, so this only ever
        // reverses postings in the current GL period.
        Map accState = getAccState("GL");
        String sYear = accState.get("iYear").toString();
        String sMonth = accState.get("iMonth").toString();
        String strSql = "select cGUID from gl_voucher where iStatus=1  and cPosterGUID is not null and iYear="+sYear+" and iMonth="+sMonth;
        List<Map<String,Object>> vouMapList = this.getAccount().getListResult(strSql, new Object[0]);

        // Throws before batchUnPostVoucher when nothing is posted in the period.
        if(vouMapList==null || vouMapList.size()==0){
            throw new BusinessException("没有需要反记账的凭证");
        }

        List retList = new ArrayList<String>();

        for(Map<String,Object> map:vouMapList){
            retList.add(map.get("cGUID"));
        }

        batchUnPostVoucher(retList);
    }

    /**
     * @Title: savePzWithoutTran
     * @Description: 保存凭证,不开启事务
     * @param vouM
     * @return void
     */
    public void savePzWithoutTran(Map vouM){
        // Calls saveVoucher directly, while savePz goes through doSubmitAction with the
        // "saveVoucher" action.
        saveVoucher(vouM);
    }
    
    /**
     * @Description: 保存凭证
     * @return void
     */
    public void savePz(Map vouM){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("saveVoucher");
        // The key names sent on the bus, such as vouM, vouList and cGUID, are what the submitted
        // action reads. Keep them in step with it.
        dataMsgBus.send("vouM", vouM);
        
        this.doSubmitAction(null, dataMsgBus);
    }
    
    /**
     * @Description: 批量保存凭证
     * @return void
     */
    public void savePz(List<Map> vouMList){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("saveVoucherList");
        dataMsgBus.send("vouList", vouMList);
        
        this.doSubmitAction(null, dataMsgBus);
    }
    
    /**
     * @Description: 保存凭证附件
     * @return void
     */
    public void saveVouAffixs(Map vouAffixLM,String cAcctId){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("saveVouAffixs");
        dataMsgBus.send("vouAffixLM", vouAffixLM);
        dataMsgBus.send("cAcctId", cAcctId);
        this.doSubmitAction(null, dataMsgBus);
    }
    
    /**
     * @Description: 暂存凭证
     * @return void
     */
    public void saveTempPz(List<Map> vouMList){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("saveTempVoucherList");
        dataMsgBus.send("vouList", vouMList);
        
        this.doSubmitAction(null, dataMsgBus);
    }
    
    /**
     * @Description: 保存凭证合并分录
     * @return void
     */
    public void savePrintGather(List<Map> gridData){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("savePrintGather");
        dataMsgBus.send("gridData", gridData);
        
        this.doSubmitAction(null, dataMsgBus);
    }
    
    
    /**
     * @Description: 审核凭证
     * @return void
     */
    public void auditVoucher(String cUserId,String dDate,String cVouGuid,String cAuditMemo,int iAuditPass,String cGl_ChaqueControl,String cGl_IsTimeCheck,String cGl_IsVoucherAutoPost,int iTranType){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("audit");
        dataMsgBus.send("cAuditMemo", cAuditMemo);
        dataMsgBus.send("auditPass", iAuditPass);
        dataMsgBus.send("date", dDate);
        dataMsgBus.send("userId", cUserId);
        dataMsgBus.send("cGUID", cVouGuid);
        // The GL_* keys pass the audit options through as given, including the GL_ChaqueControl
        // spelling.
        dataMsgBus.send("GL_ChaqueControl", cGl_ChaqueControl);
        dataMsgBus.send("GL_IsTimeCheck", cGl_IsTimeCheck);
        dataMsgBus.send("GL_IsVoucherAutoPost", cGl_IsVoucherAutoPost);
        dataMsgBus.send("iTranType", iTranType);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 取消审核凭证
     * @return void
     */
    public void unAuditVoucher(String cVouGuid){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("unaudit");
        dataMsgBus.send("cGUID", cVouGuid);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 出纳签字
     * @return void
     */
    public void cashierVoucher(String cUserId,String cVouGuid,List vouLineList){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("cashier");
        dataMsgBus.send("userId", cUserId);
        dataMsgBus.send("cGUID", cVouGuid);
        dataMsgBus.send("voucherLine", vouLineList);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 取消出纳签字
     * @return void
     */
    public void unCashierVoucher(String cVouGuid){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("uncashier");
        dataMsgBus.send("cGUID", cVouGuid);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 记账
     * @return void
     */
    public void postVoucher(String cVouGuid,String cUserId){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("poster");
        dataMsgBus.send("cGUID", cVouGuid);
        dataMsgBus.send("userId", cUserId);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 批量记账
     * @return void
     */
    public void batchPostVoucher(List cVouGuidList,String userId){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("batchPost");
        dataMsgBus.send("cGUIDList", cVouGuidList);
        dataMsgBus.send("userId", userId);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 批量反记账
     * @return void
     */
    public void batchUnPostVoucher(List cVouGuidList){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("batchUnPost");
        dataMsgBus.send("cGUIDList", cVouGuidList);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 反记账
     * @return void
     */
    public void unPostVoucher(String cGUID){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("unpost");
        dataMsgBus.send("cGUID", cGUID);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 删除凭证
     * @return void
     */
    public void deleteVoucher(String cVouGuid,Object cOrignalVouGuid,Object iTranType){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("deleteVoucher");
        dataMsgBus.send("cGUID", cVouGuid);
        dataMsgBus.send("cOrignalVouGUID", cOrignalVouGuid);
        dataMsgBus.send("iTranType", iTranType);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 凭证作废
     * @return void
     */
    public void zuofeiVoucher(String cGUID,int flag){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("zuofei");
        dataMsgBus.send("cGUID", cGUID);
        // flag is passed through unchanged; its values are defined by the "zuofei" action.
        dataMsgBus.send("flag", flag);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 凭证模板删除
     * @return void
     */
    public void deleteTpl(String cGUID){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("deleteTpl");
        dataMsgBus.send("cGUID", cGUID);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 添加凭证模板
     * @return void
     */
    public void savePzTpl(Map vouTplM){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("saveTpl");
        dataMsgBus.send("vouM", vouTplM);
        
        this.doSubmitAction(null, dataMsgBus);
    }

    

}
