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



    //===========================================科目方法======================================================
    /**
     * 获取所有的取值到字典表的科目摘要
     * @return
     */
    public List getSummaryList(){
    	String sql = "select s.*,a.cCode as Acct_cCode,a.cName as Acct_cName from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID where s.iStatus=1 and ((s.cparentid is null) or (s.cparentid not in (select cguid from gl_summary)))" +
    			"  order by s.cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	return this.getAccount().getListResult(sql);
    }

    /**
     * 获取前N条科目摘要
     * @param num
     * @return
     */
    public List getSummaryListBySplit(int num){
    	String sql = "select top "+num+" s.*,a.cCode as Acct_cCode,a.cName as Acct_cName from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID where s.iStatus=1 and ((s.cparentid is null) or (s.cparentid not in (select cguid from gl_summary)))" +
    			"  order by s.cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	return this.getAccount().getListResult(sql);
    }

    /**
     * 从字典表中获取指定页的摘要
     * @param pageSize
     * @return
     */
    public List getSummaryListBySplitDict(int pageSize,int pageNo_sreach){
    	String sql = "";
    	int pageNo = 0;
    	int startRows = 0;
    	if(pageNo_sreach == 0){  //取前部分
    		 sql = "select top "+pageSize+" s.*,a.cCode as Acct_cCode,a.cName as Acct_cName from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID" +
		         " where s.iStatus=1 and ((s.cparentid is null) or (s.cparentid not in (select cguid from gl_summary)))" +
    		     "  order by s.cCode";
    	}else{
    		 pageNo = pageNo_sreach;
    		 startRows =  pageSize*(pageNo-1)+1;
    		 int endRows =  startRows+pageSize-1;
    		 sql = "select top "+pageSize+" s.*,a.cCode as Acct_cCode,a.cName as Acct_cName from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID"
					+" where s.iStatus=1 and ((s.cparentid is null) or (s.cparentid not in (select cguid from gl_summary)))"
					+" and s.cCode not in (select top "+(startRows-1)+" s.cCode from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID" 
					+" where s.iStatus=1 and ((s.cparentid is null) or (s.cparentid not in (select cguid from gl_summary))) order by s.cCode)"
					+" order by s.cCode";
    	}
    	return this.getAccount().getListResult(sql);
    }

    /**
     * 取出取值到字典表中的科目摘要的总数
     * @return
     */
    public int getSummaryListNum(){    	
    	String sql = "select count(*) from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID where s.iStatus=1 and ((s.cparentid is null) or (s.cparentid not in (select cguid from gl_summary)))";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	String result = this.getAccount().getStringResult(sql);
    	int total = 0;    	
    	if(!(null==result||"".equals(result))){
    		total = Integer.parseInt(result);
    	}    	
    	return total;
    }

    /**
     * 获取父ID下的所有摘要
     * @param parentId
     * @return
     */
    public List getSummaryList(String parentId){
    	String sql = "select s.*,a.cCode as Acct_cCode,a.cName as Acct_cName from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID where s.iStatus=1 and s.cparentid =";
    	sql+= "?"+" order by s.cCode ";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={parentId};
    	return this.getAccount().getListResult(sql,params);
    }

    /**
     * 科目用CODE,NAME,FULLNAME,helpcode四个任一个查询
     * @param code  任意的字串都可以
     * @return
     */
    public List getKmById(String code){

    	//取得会计软件版本号,从而判断是否带上a6专用字段
    	Map prdmap = getProductVerInfo();
    	String cDataVer = "A6";
    	if(null != prdmap && null != prdmap.get("cDataVersion") && prdmap.get("cDataVersion").toString().indexOf("A3") == 0){
    		cDataVer = "A3";
    	}
    	String sql ="select cGUID, cCode,cName,cFullName,iLevel,iBalanceDir,iLeaf,cParentID,cAcctTypeGUID,";
    	sql +="cHelpCode,cCurGUID,iAdjustRate,iProfitLoss,cUOMGUID,iCash,iBank,iJournal,iContact,iCashFlow,";
    	sql +="iAcctItem, iBudget, iSpecFlag, cCtrlAcct,iBookType, cVersion, iStatus,cDefine1, iDefine2,";
    	sql +="iDefine3, cDefine4, iCashFlowDir,cFullCode, Cur_cName, Cur_iNative,Cur_cOperator, Cur_iPrecision, Cur_iStatus,";
    	sql +=" Cur_iFix, Cur_iMaxError,Uom_cName, isFC,isUOM, cAcctTypeCode,iProLo";
    	if("A6".equalsIgnoreCase(cDataVer)){
    		sql +=",iTaxAccount,iVatTaxSign";
    	}
    	sql +=" from v_gl_account vga where cCode=?";
    	sql +=" or cHelpCode=?";
    	sql +=" or cName=?";
    	sql +=" or cFullName=?";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={code,  code,  code,  code};
    	return this.getAccount().getListResult(sql,params);

    }


    /**
     * 税务科目用CODE,NAME,FULLNAME,helpcode四个任一个查询
     * @param code  任意的字串都可以
     * @return
     */
    public List getSsKmById(String code){
        String sql = "select * from v_gl_account vga where iTaxAccount=1 and cCode=? or cHelpCode=? or cName=? or cFullName=?";
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        Object [] params={code,  code,  code,  code};
        return this.getAccount().getListResult(sql,params);
    }

    public List getKmByGUID(String guid){
        String sql = "select * from v_gl_account vga where cGUID=?";
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        Object [] params={guid};
        return this.getAccount().getListResult(sql,params);
    }

    public List getKmCodeByGUIDList(String guid){
    	String sql = "select cCode from gl_account where cGUID in("+guid+")";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	DbSvr account = getAccount();
    	new ArrayList();
    	return (List)account.getListResult(sql);
    }

    public Map getAcctByCode(String code){
    	String sql = "select * from v_gl_account vga where cCode=?";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	return getFirstRecord(sql, new Object[]{code});
    }

    public List getKmByGUID_List(String guid){
    	String sql = "select * from v_gl_account vga where  cGUID=?";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={guid};
    	return this.getAccount().getListResult(sql,params);
    }

    public Map getKmByGUID_Map(String guid){
    	String sql = "select * from v_gl_account vga where cGUID=?";
    	DbSvr account = getAccount();
    	new HashMap();
    	return getFirstRecord(sql, new Object[]{guid});
    }
    
    public Map getKmByCode_Map_simple(String guid){
    	String sql = "select * from gl_account where cCode=?";
    	return getFirstRecord(sql, new Object[]{guid});
    }

    private Map getFirstRecord(String sql, Object[] params){
    	List list = this.getAccount().getListResult(sql, params);
    	if(list == null || list.isEmpty()){
    		return null;
    	}
    	return (Map)list.get(0);
    }
    /**
     * 根据物料的id获取物料的单位
     * @return
     */
    public Map getMatUnitById(String id){
    	if(id == null || id.length() < 1){
    		return null;
    	}
    	String sql = "select u.cGUID,u.cCode,u.cName,u.cSName from CM_Material m left join CM_Unit u on m.cUnitGUID = u.cGUID where m.cGUID=?";
    	Map temp = getFirstRecord(sql, new Object[]{id});
    	return temp;
    }

    /**
     * 查询已设置的科目辅助核算项
     * @param cAcctGUID  科目GUID
     * @return
     */
    public List getFzhsByKmGUID(String cAcctGUID){
    	String sql ="select * from V_GL_AccountLine vgal";
    	sql+=" where iStatus=1 and iAcctItemTypeStatus=1 and cAcctGUID=?";
    	sql+=" order by cAcctItemTypeCode";    	
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		DbSvr account = getAccount();
		new ArrayList();
		Object [] params={cAcctGUID};
		return (List)account.getListResult(sql,params);
    }


    /**
     * 根据Cfzhs查询VIEW_GL_VoucherLine值
     * @param cfzhs  其中一个辅助核算项
     * @param cfzhsvalue 辅助核算项的值
     * @return
     */
    public List getVLByFzhs(String cfzhs,String cfzhsvalue){
    	String sql ="select * from V_GL_VoucherLine_AcctItem_allvoucher where "+cfzhs+"=?";
		Object [] params={cfzhsvalue};
		return (List)this.getAccount().getListResult(sql,params);
    }

    /**
     * 查询已存在的辅助项
     * @param cAcctGUID  科目GUID
     * @return
     */
    public Map getHaveFzhsAcct(String cAcctGUID,String cIDFieldName){
    	String sql ="select * from V_GL_AccountLine vgal";
    	sql+=" where iStatus=1 and iAcctItemTypeStatus=1 and cAcctGUID=? and cIDFieldName=?";
    	sql+=" order by cAcctItemTypeCode";
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		return getFirstRecord(sql, new Object[]{cAcctGUID, cIDFieldName});
    }
    /**
     * 查询已存在的辅助项
     * @param cAcctGUID  科目GUID
     * @return
     */
    public Map getHaveFzhsAcct1(String cAcctGUID,String cAcctItemTypeGUID){
    	String sql ="select * from V_GL_AccountLine vgal";
    	sql+=" where iStatus=1 and iAcctItemTypeStatus=1 and cAcctGUID=? and cAcctItemTypeGUID=?";
    	sql+=" order by cAcctItemTypeCode";
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		return getFirstRecord(sql, new Object[]{cAcctGUID, cAcctItemTypeGUID});
    }    
    /**
     * 查询已存在的科目的辅助项类型
     * @param idFieldName  辅助项类型对应id
     * @return
     */
    public List getAcctsByFzhs(String idFieldName){
    	String sql ="select * from V_GL_AccountLine vgal";
    	sql+=" where  cIDFieldName=?";
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		Object [] params={idFieldName};
		return (List)this.getAccount().getListResult(sql,params);
    }    
    /**
     * 根据辅助属性类型guid查询
     * @param cguid  GUID
     * @return
     */
    public Map getAcctItemType(String cguid){
    	String sql ="select * from GL_AcctItemType where cGUID=?";
		return getFirstRecord(sql, new Object[]{cguid});
    }
    /**
     * 查询所有科目级别列表[Tree]
     * @return
     */
    public List getAcctTypeRootList(){
    	String sql = "select * from gl_accounttype where ((cparentid is null) or (cparentid not in (select cguid from gl_accounttype))) and iStatus=1 order by cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	return (List)this.getAccount().getListResult(sql);
    }
    /**
     * 查询下级科目级别列表[Tree]
     * @param cparentid 父级id
     * @return
     */
    public List getAcctTypeRootList(String cparentid){
    	String sql = "select * from gl_accounttype where iStatus=1 and cparentid=? order by cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={cparentid};
    	return (List)this.getAccount().getListResult(sql,params);
    }
    /**
     * 查询选中的科目级别下的科目列表[Tree]
     * @param cAcctTypeGUID 科目级别GUID
     * @return
     */
    public List getAcctRootList(String cAcctTypeGUID){
    	String sql = "select * from gl_account where iStatus=1 and caccttypeguid=?"+
    			     " and ((cparentid is null) or (cparentid not in (select cguid from gl_account where caccttypeguid=?"+
    			     "))) order by cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={cAcctTypeGUID, cAcctTypeGUID};
    	return (List)this.getAccount().getListResult(sql,params);
    }
    /**
     * 查询科目列表[Tree]
     * @param cparentid 父级ID
     * @return
     */
    public List getAcctList(String cparentid){
    	String sql ="select * from gl_account where cparentid=? order by cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		Object [] params={cparentid};
		return (List)this.getAccount().getListResult(sql,params);
    }

     /**
     * 查询选中的科目级别下的税务设置科目列表[Tree]
     * @param cAcctTypeGUID 科目级别GUID
     * @return
     */
    public List getTXAcctRootList(String cAcctTypeGUID){
    	String sql = "select DISTINCT * from V_GL_TX_TaxAcctParent vgtt where iStatus=1 and caccttypeguid=?"+
		             " and ((cparentid is null) or (cparentid not in (select cguid from gl_account where caccttypeguid=?))) order by cCode";

    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={cAcctTypeGUID, cAcctTypeGUID};
    	return (List)this.getAccount().getListResult(sql,params);
    }

    /**
     * 查询税务设置科目列表[Tree]
     * @param cparentid 父级ID
     * @return
     */
    public List getTXAcctList(String cparentid){
    	String sql ="select DISTINCT * from V_GL_TX_TaxAcctParent where cparentid=? order by cCode";
		Object [] params={cparentid};
		return (List)this.getAccount().getListResult(sql,params);
    }

    /**
     * 查询现金流量指标列表[Table]
     * @param
     * @return
     */
    public List getZbList(int direction,int status){
    	String sql ="select * from GL_CashFlowItem where iAppend=0 and iLeaf=1";
    	if(direction==1||direction==-1){
    		sql+=" and iflowDirect="+direction;
    	}
    	if(status==1){
    		sql+=" and iStatus=1 ";
    	}
    	sql+=" order by cCode asc ";
    	return (List)this.getAccount().getListResult(sql);
    }

    /**
     * 查询现金流量附表项目列表[Table]
     * @param
     * @return
     */
    public List getFbList(int status){
    	String sql ="select * from GL_CashFlowItem where iAppend=1 and iLeaf=1";
    	if(status==1){
    		sql+=" and iStatus=1 ";
    	}
    	sql+=" order by cCode asc ";
    	return (List)this.getAccount().getListResult(sql);
    }

    /**
     * 根据主键获取现金流量项目[Table]
     * @param guid 主键
     * @return
     */
    public Map getXjllXm(String guid){
    	String sql = "select * from GL_CashFlowItem where cGUID=?";
    	return getFirstRecord(sql, new Object[]{guid});
    }

    //=================================================辅助核算项查询============================================

    /**
     * 单据分录辅助查询
     * @param
     * @return
     */
    public List getAllFzhs(){
    	String sql ="select * from GL_AcctItemType order by cCode";
    	return (List)this.getAccount().getListResult(sql);
    }

    /**
     * 单据分录辅助查询内容
     * @param guid  辅助项id
     * @return
     */
    public Map getFzhsType(String guid){
    	String sql ="select * from GL_AcctItemType where cGUID=?";
    	return getFirstRecord(sql, new Object[]{guid});
    }

    /**
     *
     * @param tableName  table name
     * @param guid       item guid
     * @return
     */
    public Map getOneFzhsItemByGUID(String tableName,String guid){
    	String sql = "select * from " + tableName + " where cGUID=?";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	return getFirstRecord(sql, new Object[]{guid});  
    }
    
    
    /**
     *
     * @param tableName  table name
     * @param code       item code
     * @return
     */
    public Map getOneFzhsItemByCode(String tableName,String code){
    	String sql = "select top 1 * from " + tableName + " where cCode=? or cName like ?";
    	Object [] params={code, "%" + code + "%"};
    	List list = (List)this.getAccount().getListResult(sql,params);
    	if(list == null || list.size()!=1){
    		return null;
    	}
    	return (Map)list.get(0);
    }

    /**
     * 辅助分录查询
     * @param tableName 辅助项类型名称
     * @param where 附加查询条件
     * @param key 模糊查询数据
     * @return
     */
    public List getACFzhsItem(String tableName,String where,String key){
    	//指定返回的最大条数
    	String sql = "select top 100 * from " + tableName + " where iStatus=1 and iLeaf=1";
    	if(StringUtil.isNotBlank(where)){
    		sql += " and " +where;
    	}
    	/* 特殊处理SQL语法中的特殊字符 */
		key = key.replaceAll("\\[", "[[]");
		key = key.replaceAll("\\%", "[%]");
    	List params = new ArrayList();
    	sql +=" and (cCode like ?" ;
    	params.add(key+"%");
    	sql+="  or cHotCode like ? or cName like ?";
    	params.add("%"+key+"%");
    	params.add("%"+key+"%");
    	if("CM_MATERIAL".equalsIgnoreCase(tableName)){
    		sql+=" or cSpec like ?";
    		params.add("%"+key+"%");
    	}
    	sql+=")  order by len(cCode),cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	return (List)this.getAccount().getListResult(sql,params.toArray());
    }
    /**
     * 科目查询
     * @param key 模糊查询数据
     * @param validStatus 是否停用级别[0:不包括，1：包括]
     * @param isLastLevel  是否末级科目 [0:不包括，1：包括]
     * @param isChoiceKMItem  是否只取税务设置科目
     * @return
     */
    public List getACKmItem(String key,String validStatus,String isLastLevel,String isChoiceKMItem){
    	StringBuffer tSB = new StringBuffer();
    	tSB.append("select  a.cGUID,a.cCode,a.cName,a.cFullName from gl_account a ");
    	if("true".equals(isChoiceKMItem)){
    		tSB.append(" RIGHT JOIN TX_TXACCOUNT t on a.cGUID=t.cAcctGUID ");
    	}
    	tSB.append(" where 0=0 ");
    	if(isLastLevel.equals("0")){
    		tSB.append(" and a.iLeaf=1");
    	}
    	if(validStatus.equals("0")){
    		tSB.append(" and a.iStatus=1");
    	}
    	tSB.append(" and (a.cCode like ?" );
    	tSB.append(" or a.cName like ?");
    	tSB.append(" or a.cHelpCode like ?");
    	tSB.append(") order by a.cFullCode");	
    	String sql = tSB.toString();
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={key+"%", "%"+key+"%", "%"+key+"%"};
    	return (List)this.getAccount().getListResult(sql,params);
    }

    /**
     * 辅助分录查询
     * @param  guid    辅助项id
     * @return
     */
    public Map getACFzhsMap(String guid){
    	String sql = "select * from GL_AcctItemType where cguid=?";
    	Map map = new HashMap();
    	return getFirstRecord(sql, new Object[]{guid});   
    }
    /**
     * 辅助核算客户
     * @param key
     * @return
     */
    public List getACCustItem(String key,String validStatus,String isLastLevel,String a){
    	StringBuffer tSB = new StringBuffer();
    	tSB.append("select  a.cGUID,a.cCode,a.cName,a.cSName from cm_customer a ");
    	tSB.append(" where 0=0 ");
    	if(isLastLevel.equals("0")){
    		tSB.append(" and a.iLeaf=1");
    	}
    	if(validStatus.equals("0")){
    		tSB.append(" and a.iStatus=1");
    	}
    	tSB.append(" and (a.cCode like ?" );
    	tSB.append(" or a.cName like ?");
    	tSB.append(" or a.cHotCode like ?");
    	tSB.append(") order by a.cFullCode");	
    	String sql = tSB.toString();
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={key+"%", "%"+key+"%", "%"+key+"%"};
    	return (List)this.getAccount().getListResult(sql,params);
    }
    /**
     * 辅助核算供应商
     * @param key
     * @return
     */
    public List getACSupItem(String key,String validStatus,String isLastLevel,String a){
    	StringBuffer tSB = new StringBuffer();
    	tSB.append("select  a.cGUID,a.cCode,a.cName,a.cSName from cm_supplier a ");
    	tSB.append(" where 0=0 ");
    	if(isLastLevel.equals("0")){
    		tSB.append(" and a.iLeaf=1");
    	}
    	if(validStatus.equals("0")){
    		tSB.append(" and a.iStatus=1");
    	}
    	tSB.append(" and (a.cCode like ?" );
    	tSB.append(" or a.cName like ?");
    	tSB.append(" or a.cHotCode like ?");
    	tSB.append(") order by a.cFullCode");
    	String sql = tSB.toString();
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={key+"%", "%"+key+"%", "%"+key+"%"};
    	return (List)this.getAccount().getListResult(sql,params);
    }


     /**
     * 辅助核算部门
     * @param key
     * @return
     */
    public List getACDeptItem(String key,String validStatus,String isLastLevel,String a){
    	StringBuffer tSB = new StringBuffer();
    	tSB.append("select  a.cGUID,a.cCode,a.cName,a.cSName from cm_department a ");
    	tSB.append(" where 0=0 ");
    	if(isLastLevel.equals("0")){
    		tSB.append(" and a.iLeaf=1");
    	}
    	if(validStatus.equals("0")){
    		tSB.append(" and a.iStatus=1");
    	}
    	tSB.append(" and (a.cCode like ?" );
     	tSB.append(" or a.cName like ?");
    	tSB.append(" or a.cHotCode like ?");
    	tSB.append(") order by a.cCode");
    	String sql = tSB.toString();
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={key+"%", "%"+key+"%", "%"+key+"%"};
    	return (List)this.getAccount().getListResult(sql,params);
    }


     /**
     * 辅助核算职员
     * @param key
     * @return
     */
    public List getACEmpItem(String key,String validStatus,String isLastLevel,String a){
    	StringBuffer tSB = new StringBuffer();
    	tSB.append("select  a.cGUID,a.cCode,a.cName,a.cSName from cm_employee a ");
    	tSB.append(" where 0=0 ");
    	if(isLastLevel.equals("0")){
    		tSB.append(" and a.iLeaf=1");
    	}
    	if(validStatus.equals("0")){
    		tSB.append(" and a.iStatus=1");
    	}
    	tSB.append(" and (a.cCode like ?" );
    	tSB.append(" or a.cName like ?");
    	tSB.append(" or a.cHotCode like ?");
    	tSB.append(") order by a.cCode");
    	String sql = tSB.toString();
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={key+"%", "%"+key+"%", "%"+key+"%"};
    	return (List)this.getAccount().getListResult(sql,params);
    }


    /**
     * 辅助核算物料
     * @param key
     * @return
     */
    public List getACMateItem(String key,String validStatus,String isLastLevel,String a){
    	StringBuffer tSB = new StringBuffer();
    	tSB.append("select  a.cGUID,a.cCode,case when a.cSpec is Null then a.cName else a.cName+'('+a.cSpec+')' end as cName,a.cSName from cm_material a ");
    	tSB.append(" where 0=0 ");
    	if(isLastLevel.equals("0")){
    		tSB.append(" and a.iLeaf=1");
    	}
    	if(validStatus.equals("0")){
    		tSB.append(" and a.iStatus=1");
    	}
    	tSB.append(" and (a.cCode like ?" );
    	tSB.append(" or a.cName like ?");
    	tSB.append(" or a.cHotCode like ?");
    	tSB.append(" or cSpec like ?");
    	tSB.append(") order by a.cFullCode");
    	String sql = tSB.toString();
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={key+"%", "%"+key+"%", "%"+key+"%", "%"+key+"%"};
    	return (List)this.getAccount().getListResult(sql,params);
    }
}
