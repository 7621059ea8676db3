/*
 * Builds the column layout of one named grid through the form's MatrixCmd. The create methods
 * return configured MCol objects, and the add methods pass them to defMCol, either alone or as
 * children of a parent column. Every created column has its name and label recorded in a sorted
 * map. Each numeric kind also records its name in its own list and, after setFormat, writes a
 * format tag. flush must come after the last column is defined, because it reads those lists to
 * decide whether to append the hidden decimal-length columns.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.MCol;
import com.meltavan.platform.view.MatrixCmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each instance is bound to one grid name and to the MatrixCmd obtained at construction. The
 * collections below accumulate over every create call made for the life of the instance.
 */
public class XListGrid {

    private String gridName = "";
    private MatrixCmd cmd = null;
    /**
     * Maps column name to label for each column made through createColumn. As a TreeMap it
     * iterates in name order, and a repeated name keeps only the last label.
     */
    private Map<String, String> columns = null;
    private List<String> qtycols = null;
    private List<String> amt_fcols = null;
    private List<String> amtcols = null;
    private List<String> upcols = null;
    /**
     * Maps column name to "qty", "curr" or "price". It stays null until setFormat is called, so
     * numeric columns created before that call are never tagged.
     */
    private Map<String, String> format = null;
    
    public XListGrid(String gridName, AbstractForm form, DataMsgBus bus) {
        this.gridName = gridName;
        cmd = form.getMatrixCmd(gridName, bus);
        columns = new TreeMap<String, String>();
        qtycols = new ArrayList<String>();
        amt_fcols = new ArrayList<String>();
        amtcols = new ArrayList<String>();
        upcols = new ArrayList<String>();
    }
    
    public Map<String, String> getFormatMap() {
        return format;
    }
    
    /**
     * Later create calls write straight into the given map, so the caller sees entries as they are
     * added.
     */
    public void setFormat( Map<String, String> fmt ) {
        this.format = fmt;
    }
    
    /**
     * Call this after the last column is defined, because the hidden parameter columns are
     * appended after everything defined so far.
     */
    public void flush(){
    	// The three hidden columns carry the names that numeric columns use as input formatters.
    	// They are added whenever at least one quantity, amount, foreign-amount or price column
    	// was created, even if it was only nested as a child.
    	if(!amtcols.isEmpty() || !amt_fcols.isEmpty() || !upcols.isEmpty() || !qtycols.isEmpty() ){
    		addHiddenCol("GL_Param_CurrDecLen");
    		addHiddenCol("GL_Param_QtyDecLen");
    		addHiddenCol("GL_Param_PriceDecLen");
    	}
    	cmd.flush();
    }
    
    /** 数量列 */
    public void addQTYColumn( String colName ) {
        cmd.defMCol( createQTYColumn( colName ) );
    }
    
    public void addQTYColumn( String colName, String columnLabel ) {
        cmd.defMCol( createQTYColumn(colName, columnLabel ) );
    }
    
    public MCol createQTYColumn( String colName ) {
        return createQTYColumn( colName, "数量" );
    }
    
    /**
     * Registration in the format map and qtycols happens when the column is created, not when it
     * is defined. A column built here but never passed to defMCol still counts for flush.
     */
    public MCol createQTYColumn( String colName, String columnLabel ) {
        if( format != null ) {
            format.put(colName, "qty");
        }
        qtycols.add( colName );
        MCol qty = createColumn( colName, columnLabel, "right", "100px" );
        qty.setInputFormator(  "GL_Param_QtyDecLen" );
        qty.setRenderer("FloatQfwRender");
        qty.setDType("Number");
        return qty;
    }
    
    /** 金额列 */
    public void addAMTColumn( String name ) {
        cmd.defMCol( createAMTColumn( name ) );
    }
    
    public void addAMTColumn( String name, String label ) {
        cmd.defMCol( createAMTColumn( name, label ) );
    }
    
    public MCol createAMTColumn( String name ) {
        return createAMTColumn( name, "金额" );
    }
    
    /**
     * Built the same way as the foreign-amount column, with the same width, the "curr" tag and the
     * currency decimal-length formatter. Only the list that records the name differs.
     */
    public MCol createAMTColumn( String name, String label ) {
        if( format != null ) {
            format.put(name, "curr");
        }
        amtcols.add( name );
        MCol amt = createColumn( name, label, "right", "120px", "false" );
        amt.setInputFormator(  "GL_Param_CurrDecLen" );
        amt.setRenderer("FloatQfwRender");
        amt.setDType("Number");
        return amt;
    }
    
    /** 外币金额列 */
    public void addAMTFColumn( String name ) {
        cmd.defMCol( createAMTFColumn( name ) );
    }
    
    public void addAMTFColumn( String name, String label ) {
        cmd.defMCol( createAMTFColumn( name, label ) );
    }
    
    public MCol createAMTFColumn( String name ) {
        return createAMTFColumn( name, "外币" );
    }
    
    public MCol createAMTFColumn( String name, String label ) {
        if( format != null ) {
            format.put(name, "curr");
        }
        amt_fcols.add( name );
        MCol amt_ = createColumn( name, label, "right", "120px" );
        amt_.setInputFormator(  "GL_Param_CurrDecLen" );
        amt_.setRenderer("FloatQfwRender");
        amt_.setDType("Number");
        return amt_;
    }
    
    /** 单价列 */
    public void addUPColumn( String name ) {
        cmd.defMCol( createUPColumn( name ) );
    }
    
    public void addUPColumn( String name, String label ) {
        cmd.defMCol( createUPColumn( name, label ) );
    }
    
    public MCol createUPColumn( String name ) {
        return createUPColumn( name, "单价" );
    }
    
    public MCol createUPColumn( String name, String label ) {
        if( format != null ) {
            format.put(name, "price");
        }
        upcols.add( name );
        MCol price = createColumn( name, label, "right", "100px" );
        price.setInputFormator("GL_Param_PriceDecLen");
        price.setRenderer("FloatQfwRender");
        price.setDType("Number");
        return price;
    }

    /** 方向列 */
    public void addDirColumn( String name ){
        cmd.defMCol( createDirColumn( name ) );
    }
    
    public void addDirColumn( String name, String label ) {
        cmd.defMCol( createDirColumn( name, label ) );
    }
    
    public MCol createDirColumn( String name ) {
        return createDirColumn( name, "方向" );
    }
    
    /**
     * The width "30" carries no unit. The column gets no renderer or data type and is not recorded
     * in any numeric list, so it does not trigger the hidden columns in flush.
     */
    public MCol createDirColumn( String name, String label ){
        return createColumn( name, label, "right", "30", "false" );
    }

    /* ***********************************   末级字段  ***********************************/
    /** name:字段标识
    *   label:显示在前台的字段名称
    *   withUP：是否包含单价
    */
    public void addBasicComponent( String name, String label, boolean withUP ) {
        cmd.defMCol( createBasicComponent( name, label, withUP ) );
    }

    /* ***********************************   期初/即期字段  ***********************************/
    /** name:字段标识
     *  label:显示在前台的字段名称
     *  withDir:是否包含方向
     *  withUP：是否有单价
     */
    public void addInitEndComponent( String name, String label, boolean withDir, boolean withUP ) {
        // With withDir and name "Init" (withUP false), parent Init gets children InitDir, InitQTY,
        // InitAMT_F and InitAMT. Without withDir it gets InitDedit and InitCredit, each the parent
        // of its own QTY, AMT_F and AMT children, plus UP after QTY when withUP is set.
        if( withDir ) {
            MCol col = createColumn( name, label );
            // This local list hides the columns field; createColumn still records into the field
            // map.
            List<MCol> columns = createBasicColList( name, label, withUP );
            // Inserted at index 0 so that the direction column comes before the quantity column.
            columns.add( 0, createColumn( name + "Dir", "方向", "right", "28" ) );
            col.setChildren( columns );
            cmd.defMCol( col );
        } else {
            MCol col = createColumn( name, label );
            List<MCol> columns = new ArrayList<MCol>();
            columns.add( createBasicComponent( name + "Dedit", "借方", withUP ) );      //此处Dedit可能引发歧义
            columns.add( createBasicComponent( name + "Credit", "贷方", withUP ) );
            col.setChildren( columns );
            cmd.defMCol( col );
        }
    }

    /* ***********************************   日期字段  ***********************************/
    /** label:显示在前台的字段名称 */
    public void addDateComponent( String label ){
        // The null width leaves the width unset on the year parent; only the month and day
        // children get a width of 25.
        MCol col = createColumn( "year", label+"年", "center", null );
        col.setLabel(label+"年");
        List<MCol> columns = new ArrayList<MCol>();
        MCol mcol1 = createColumn( "month", "月", "left", "25" );
        MCol mcol2 = createColumn( "day", "日", "left", "25" );
        columns.add( mcol1 );
        columns.add( mcol2 );
        col.setChildren( columns );
        cmd.defMCol( col );
    }

    /**
     * 创建一个基础字段，  基础字段包含 数量  单价  外币金额   金额
     * @param name            字段名
     * @param label            字段名称
     * @param withUP        是否需要包含单价
     */
    public MCol createBasicComponent( String name, String label, boolean withUP ) {
        MCol col = createColumn( name, label );
        List<MCol> columns = createBasicColList( name, label, withUP );
        col.setChildren( columns );
        return col;
    }
    
    /**
     * Children come in the fixed order QTY, optional UP, AMT_F, AMT, named by adding a suffix to
     * name. For example, "Bal" gives BalQTY, BalUP, BalAMT_F and BalAMT, with the default labels
     * 数量, 单价, 外币 and 金额.
     */
    public List<MCol> createBasicColList( String name, String label, boolean withUP ){
        List<MCol> cols = new ArrayList<MCol>();
        cols.add( createQTYColumn( name + "QTY" ) );
        if( withUP ) {
            cols.add( createUPColumn( name + "UP" ) );
        }
        cols.add( createAMTFColumn( name + "AMT_F" ) );
        cols.add( createAMTColumn( name + "AMT" ) );
        return cols;
    }
    
    /** 隐藏列 */
    public void addHiddenCol( String colName ){
        addHiddenCol( colName, "", "left", "0px" );
    }
    
    public void addHiddenCol( String colName, String label, String align, String width ){
        cmd.defMCol( createHiddenCol( colName, label, align, width ) );
    }
    
    /**
     * Hidden columns still go through createColumn, so their names appear in getColumns, with an
     * empty label when they come from the one-argument addHiddenCol.
     */
    public MCol createHiddenCol( String colName, String label, String align, String width ){
        MCol col = createColumn( colName, label, align, width );
        col.setHidden( "true" );
        return col;
    }
    
    /** 可直接调用以添加已经构造好的列 */
    public void addColumn( MCol col ){
        cmd.defMCol( col );
    }
    
    /** 列 */    
    public void addColumn( String name, String label, String width ) {
        cmd.defMCol( createColumn( name, label, "left", width ) );
    }
    
    public MCol createColumn( String name, String label ) {
        return createColumn( name, label, null );
    }
    
    public MCol createColumn( String name, String label, String width ) {
        return createColumn( name, label, "left", width );
    }
    
    public MCol createColumn( String name, String label, String align, String width ) {
        return createColumn( name, label, align, width, "false" );
    }
    
    /**
     * A blank align, width or edit value leaves that property unset. The edit value is passed to
     * setSort, and every path in this class arrives here with "false".
     */
    public MCol createColumn( String name, String label, String align, String width, String edit ) {
        MCol col = new MCol( gridName, name );
        col.setLabel( label );
        // The label is recorded before any property is set. Calling addDateComponent twice, for
        // example, overwrites the label stored for "year".
        columns.put( name, label );
        
        if( StringUtil.isNotBlank( align ) ) {
            col.setAlign( align );
        }
        if( StringUtil.isNotBlank( width ) ) {
            col.setWidth( width );
        }
        if( StringUtil.isNotBlank( edit ) ) {
            col.setSort( edit );
        }
        
        return col;
    }

    /** 核算项目 */   
    public void addHsxmCols( List<Map> hsxm ){
        
        addHsxmCols( hsxm, null, null );
    }
    
    public void addHsxmCols( List<Map> hsxm, String withMate ){
        
        addHsxmCols( hsxm, withMate, null );
    }
    
    /**
     * For each accounting-item map, the GUID field name gives its code and name columns by
     * replacing GUID. For example, "cCustGUID" gives cCustCode and cCustName, labelled with the
     * item type plus 代码 or 名称, 80 wide and defined at once in list order.
     */
    public void addHsxmCols( List<Map> hsxm, String withMate, String bywhichway ){
        
        List<MCol> cols = new ArrayList<MCol>();
        
        String cHsxmlx = "";        //核算项目类型
        String cHsxmFName = "";     //核算项目GUID
        String cFName = "";         //核算项目名称
        String cCode = "";          //核算项目编码
        
        for( Map hsx : hsxm ) {
            // Only an assisttype equal to the string "0" skips the entry. A missing key is not
            // "0", so that entry is kept, while a non-String value fails the cast.
            if( "0".equals( (String)hsx.get("assisttype") ) ) {//项目辅助
                continue;
            }
            
            cHsxmlx = (String) hsx.get("cHsxmlx");
            // A missing cHsxmFName makes toString throw, so every kept entry must carry it.
            cHsxmFName = hsx.get("cHsxmFName").toString();
            // replace changes every occurrence of GUID in the field name, not only the suffix.
            cFName = cHsxmFName.replace("GUID", "Name");
            cCode = cHsxmFName.replace("GUID", "Code");
            
            // The material case needs both the cMateGUID field and withMate exactly "true".
            // Otherwise a material entry falls to the last branch and gets no unit column.
            if("cMateGUID".equals(cHsxmFName) && "true".equals(withMate) ){ //物品
                addColumn( cCode, cHsxmlx+"代码", "80" );
                addColumn( cFName, cHsxmlx+"名称", "80" );
                addColumn( "cMateUnitName", "物品单位", "60" );
            } else if(  "cCustGUID".equals( cHsxmFName ) || "cSupGUID".equals( cHsxmFName ) ){
                // Grouping columns for customers and suppliers come before their code and name
                // columns. A bywhichway value outside these four adds none.
                if( "by_area".equals( bywhichway ) ){
                    addColumn( "cAreaCode", "地区代码", "80" );
                    addColumn( "cAreaName", "地区名称", "100" );
                } else if( "by_class".equals( bywhichway ) ){
                    addColumn( "cClassCode", "类别代码", "100" );
                    addColumn( "cClassName", "类别名称", "100" );
                } else if( "by_operator".equals( bywhichway ) ) {
                    addColumn( "cOperatorCode", "操作员代码", "80" );
                    addColumn( "cOperatorName", "操作员名称", "100" );
                } else if( "by_dept".equals( bywhichway ) ) {
                    addColumn( "cDeptCode", "分管部门代码", "100" );
                    addColumn( "cDeptName", "分管部门名称", "100" );
                }
                addColumn( cCode, cHsxmlx+"代码", "80" );
                addColumn( cFName, cHsxmlx+"名称", "80" );
            } else {
                addColumn( cCode, cHsxmlx+"代码", "80" );
                addColumn( cFName, cHsxmlx+"名称", "80" );
            }
        }
    }
    
    /**
     * Unlike addHsxmCols, the caller chooses the skip key, the code label ends in 编码, and the
     * columns are only returned, not defined.
     */
    public List<MCol> createHsxmCols( List<Map> hsxm, String param ){
        List<MCol> cols = new ArrayList<MCol>();
        
        String cHsxmlx = "";        //核算项目类型
        String cHsxmFName = "";     //核算项目GUID
        String cFName = "";         //核算项目名称
        String cCode = "";          //核算项目编码
        
        for( Map hsx : hsxm ) {
            // Each entry must hold param, since toString on a missing value throws. The test uses
            // the string form, so an Integer 0 also skips the entry.
            if( hsx.get(param).toString().equals("0")) {//项目辅助
                continue;
            }
            
            cHsxmlx = (String) hsx.get("cHsxmlx");
            // Here a non-String cHsxmFName fails the cast, whereas addHsxmCols accepts any type
            // through toString.
            cHsxmFName = (String) hsx.get("cHsxmFName");
            cFName = cHsxmFName.replace("GUID", "Name");
            cCode = cHsxmFName.replace("GUID", "Code");
            
            cols.add( createColumn( cCode, cHsxmlx+"编码", "80" ) );
            cols.add( createColumn( cFName, cHsxmlx+"名称", "80" ) );
            
        }
        return cols;
    }
    /**
     * Builds one center-aligned, 150-wide parent per map from cColCode and cColName, with children
     * AMT, AMT_F and QTY in that order. iDCDir "1" sends the parent to the debit side; any other
     * value sends it to the credit side.
     */
    public void addMulCols(List<Map> fxx, AbstractForm form)
	{
    	// Null or empty input returns before any column is created, so nothing reaches the columns
    	// map or the numeric lists.
    	if((fxx ==null)||(fxx.size()==0))
    	{
			return;
		}
		// Created up front, so debit and credit enter the columns map even when only one side is
		// used and neither is defined.
		MCol cols = createColumn("debit", "借方");
		MCol cold = createColumn("credit", "贷方");
		List<MCol> jw = new ArrayList<MCol>();
		List<MCol> dw = new ArrayList<MCol>();
		String k;
		for (Map<?, ?> temp : fxx) {

			k = temp.get("cColCode").toString();
			MCol cl = createColumn(k, temp.get("cColName").toString(), "center", "150");
			
			List<MCol> cl1 = new ArrayList<MCol>();
			cl1.add(createAMTColumn(k + "AMT"));
			cl1.add(createAMTFColumn(k + "AMT_F"));
			cl1.add(createQTYColumn(k + "QTY"));
			cl.setChildren(cl1);
			// Each entry needs cColCode, cColName and iDCDir, because toString on a missing value
			// throws.
			if (temp.get("iDCDir").toString().equals("1")) {
				jw.add(cl);
				continue;
			} else {
				dw.add(cl);
				continue;
			}
		}
		// Only when both sides have entries are they nested under the debit and credit parents.
		// The script then calls hiding on the fxfx widget and gives it an empty value.
		if ((jw.size() > 0)&&(dw.size() > 0)) {
			cols.setChildren(jw);
			cmd.defMCol(cols);
			cold.setChildren(dw);
			cmd.defMCol(cold);
			form.executeJs("w('fxfx').hiding();ws('fxfx','');");
		} else {
			// With a single side, fxfx is shown and set to 借 or 贷, and that side's parents are
			// defined without a debit or credit parent above them.
			form.executeJs("w('fxfx').showing();");
			if ((jw.size() > 0)) {
				form.updateWidgetValue("fxfx", "借");
				for(MCol lw:jw){
					cmd.defMCol(lw);
				}
			} else if ((dw.size() > 0)) {
				form.updateWidgetValue("fxfx", "贷");
				for(MCol dws:dw){
					cmd.defMCol(dws);
				}
			}
		}
		
	}

    /**
     * Returns the live map, so changes made by the caller and by later create calls are seen on
     * both sides.
     */
    public Map<String, String> getColumns() {
        return columns;
    }

    /**
     * These lists also hold the names of nested child columns, in creation order, and repeat a
     * name that was created more than once.
     */
    public List<String> getQTYCols() {
        return qtycols;
    }
    
    public List<String> getAMTFCols() {
        return amt_fcols;
    }
    
    public List<String> getAMTCols() {
        return amtcols;
    }
    
    public List<String> getUPCols() {
        return upcols;
    }
}
