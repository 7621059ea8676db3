/*
 * Runs a report grid whose query is built by the subclass and executed through a shared
 * CommonDynamicGridPlugin. Form creation and submit first call the subclass hook (doFormCreate or
 * doFormSubmit), then set a mode flag, then hand off to the parent, whose grid building calls back
 * into getDataList. getDataList picks getFcDataList after creation and getFsDataList after a
 * submit. Both push the subclass's sum, summary-column, formula, extra SQL, format and accuracy
 * settings into commonGrid and run the query. setValue, hasXj and hasHj are forwarded to
 * commonGrid as well.
 */
package com.meltavan.u3.business.ia.iareport.plugin;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbsManualDynamicGridPlugin extends AbstractDynamicGridPlugin  implements ExtendPoint {
    /**
     * Kept only on this object; it is never passed to commonGrid.
     */
    private int pageSize =0;
    private String hasXj=null;
    private String hasHj=null;
    
    /**
     * One helper per plugin instance, reused across requests, so any setting pushed into it stays
     * until it is overwritten.
     */
    private CommonDynamicGridPlugin commonGrid = new CommonDynamicGridPlugin();
    
    
    //默认
    private int iFlag =0;

    /**
     * The flag must be set before super.onFormCreate, because the parent's grid building calls
     * getDataList, which reads it to choose the creation path.
     */
    public void onFormCreate(AbstractForm form, DataMsgBus msg) {
        this.doFormCreate(form,msg);
        iFlag = 0 ; 
        super.onFormCreate(form, msg);
    }
    
    /**
     * Setting the flag to 1 before the parent runs makes later getDataList calls use getFsDataList
     * until the next form creation resets it to 0.
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
        this.doFormSubmit(form,msg);
        iFlag = 1 ; 
        super.doSubmitAction(form, msg);
    }
    
    public void mountPlugin(Object obj) {
        commonGrid.mountPlugin(obj);
    }
    
    /**
     * A flag of 0 goes to getFcDataList; any other value goes to getFsDataList.
     */
    public List getDataList(AbstractForm form, DataMsgBus msg) {
        List vals=null;
        if(iFlag==0){
            vals = getFcDataList(form,msg);      
        }else{
            vals = getFsDataList(form,msg);
        }
        return vals ; 
    }
    
    public List getFcDataList(AbstractForm form,DataMsgBus msg){
        SqlInfo sqlInfo = this.getSqlInfo(form, msg);  
        
        /**
         * 设置合计
         */
        String sumCols = this.getSumCols(msg);
        // Each setting is pushed only when its hook returns non-null, so a null leaves whatever
        // commonGrid holds from an earlier call in place.
        if(sumCols!=null){
            commonGrid.setSum(sumCols);
        }
        
        /**
         * 设置汇总
         */
        String[] hjCols = this.getHjCols(msg);
        if(hjCols!=null){
            commonGrid.setHjCol(hjCols);
        }
        
        /**
         * 设置合计运算公式
         */
        String formula = this.getFormula(msg);
        if(formula!=null){
            commonGrid.setFormula(formula);
        }
        
        /**
         * 设置追加sql
         */
        String affixSql = this.getAffixSql(msg);
        if(affixSql!=null){
            commonGrid.setAffixSql(affixSql);
        }
        /**
         * 设置格式化规则
         */
        Map<String, String>  formatRule=this.getFormat(form, msg);
        // The entries are copied into a new HashMap, so commonGrid gets a separate map rather than
        // the hook's own instance; a null or empty map skips setFormat entirely.
        if(formatRule!=null && !formatRule.isEmpty()){
            //格式化规则重新赋值
            Map<String, String> rule = new HashMap();
            for(String key:formatRule.keySet()){
                rule.put(key, formatRule.get(key));
            }
            commonGrid.setFormat(rule);
        }
        
        
        Map<String, String>  acurryRule=this.getAccuracy(form, msg);
        if(acurryRule!=null && !acurryRule.isEmpty()){
            //精度规则重新赋值
            Map<String, String> rule = new HashMap();
            for(String key:acurryRule.keySet()){
                rule.put(key, acurryRule.get(key));
            }
            commonGrid.setAccuracy(rule);
        }
        
        // getFormatList() returns the list cached by the parent's last getFormatList(form, msg)
        // call, which the parent makes before it builds the grid.
        return commonGrid.runQuery(form, msg, sqlInfo,this.getFormatList());
    }
    
    
    /**
     * Takes the same steps as getFcDataList and is chosen once a submit has set the flag to 1.
     */
    public List getFsDataList(AbstractForm form,DataMsgBus msg){
        SqlInfo sqlInfo = this.getSqlInfo(form, msg);  
        
        /**
         * 设置合计
         */
        String sumCols = this.getSumCols(msg);
        if(sumCols!=null){
            commonGrid.setSum(sumCols);
        }
        
        /**
         * 设置汇总
         */
        String[] hjCols = this.getHjCols(msg);
        if(hjCols!=null){
            commonGrid.setHjCol(hjCols);
        }
        
        /**
         * 设置合计运算公式
         */
        String formula = this.getFormula(msg);
        if(formula!=null){
            commonGrid.setFormula(formula);
        }
        
        /**
         * 设置追加sql
         */
        String affixSql = this.getAffixSql(msg);
        if(affixSql!=null){
            commonGrid.setAffixSql(affixSql);
        }
        
        
        /**
         * 设置格式化规则
         */
        Map<String, String>  formatRule=this.getFormat(form, msg);
        if(formatRule!=null && !formatRule.isEmpty()){
            //格式化规则重新赋值
            Map<String, String> rule = new HashMap();
            for(String key:formatRule.keySet()){
                rule.put(key, formatRule.get(key));
            }
            commonGrid.setFormat(rule);
        }
        
        
        Map<String, String>  acurryRule=this.getAccuracy(form, msg);
        if(acurryRule!=null && !acurryRule.isEmpty()){
            //精度规则重新赋值
            Map<String, String> rule = new HashMap();
            for(String key:acurryRule.keySet()){
                rule.put(key, acurryRule.get(key));
            }
            commonGrid.setAccuracy(rule);
        }
        
        // On the parent's paging branch getFormatList(form, msg) is not called first, so this
        // passes the list cached by an earlier request on this instance, or null.
        return commonGrid.runQuery(form, msg, sqlInfo,this.getFormatList());
    }
    
    
    /**
     * Runs before the flag is set and before the parent builds the grid.
     */
    public abstract void doFormCreate(AbstractForm form, DataMsgBus msg);
    
 
    public abstract void doFormSubmit(AbstractForm form, DataMsgBus msg);
 
    /**
     * 设置sql信息
     */
    public abstract SqlInfo getSqlInfo(AbstractForm form, DataMsgBus msg);
    
    public SqlInfo doAfterWithSqlInfo(SqlInfo sqlInfo){
        return sqlInfo;
    }
    
    /**
     * 设置格式化规则
     */
    public Map<String, String> getFormat(AbstractForm form,DataMsgBus msg){
        // By default returns commonGrid's current format map, which the data-list methods then
        // copy and set back on it.
        return commonGrid.getFormat();
    }

    /**
     * 设置精度规则
     */
    public Map<String, String> getAccuracy(AbstractForm form,DataMsgBus msg){
       return commonGrid.getAccuracy();
    }
    
    
    /**
     * 设置汇总列
     */
    public String[] getHjCols(DataMsgBus msg){
       return null;
    }
    
    /**
     * 设置合计运算公式
     */
    public String getFormula(DataMsgBus msg){
       return null;
    }
    
    /**
     * 设置合计列
     */
    public String getSumCols(DataMsgBus msg){
       return null;
    }
    
    
    /**
     * 设置追加的sql
     */
    public String getAffixSql(DataMsgBus msg){
       return null;
    }
    
    /**
     * 清理
     */
    public void clearIdoResult(){
        commonGrid.clearIdoResult();
    }
    
    /**
     * Each key goes both to the parent, which reads gridName and formatFormId, and to commonGrid.
     */
    public void setValue(String key, String value) {
        super.setValue(key, value);
        commonGrid.setValue(key, value);
    }
    
    
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    
    public int getPageSize() {
        return pageSize;
    }
    
    public void setHasXj(String hasXj) {
        this.hasXj = hasXj;
        // The value is kept for the getter and also forwarded to commonGrid.
        commonGrid.setHasXj(hasXj);
    }
    
    public String getHasXj() {
        return hasXj;
    }
    
    public void setHasHj(String hasHj) {
        this.hasHj = hasHj;
        commonGrid.setHasHj(hasHj);
    }
    
    public String getHasHj() {
        return hasHj;
    }
    
    
    
}
