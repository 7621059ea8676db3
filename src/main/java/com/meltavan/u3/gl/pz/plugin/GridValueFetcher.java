/*
 * Serves a grid reference column from two SQL templates set through setValue. getAcSql builds the
 * candidate-list query from referSql, and getReferContent runs dataSql for one code and copies the
 * found row into the grid row. Both read the table name and remark from the bus and check them
 * with checkItemType before any SQL is built. They substitute the literal placeholders "tableName"
 * and "cRemark" as text, rename columns for the material table, and pass the result through the
 * data-right plugin last. referSql and dataSql must be set before use, as their contains calls run
 * first.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3.gl.pz.manager.PzManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GridValueFetcher implements ValueInf,GridReferGetter {
	/**
	 * Candidate-list template; may hold the placeholder text "tableName", "cRemark" and an " order
	 * " clause.
	 */
	private String referSql;
	/**
	 * Lookup template with exactly one parameter, the code being looked up.
	 */
	private String dataSql;
	/**
	 * Column names that are cleared in the row when the lookup finds nothing.
	 */
	private String[] referCols;

	@Override
	public void setValue(String valuekey, String value) {
		// referSql and dataSql keys ignore case, but referCols must match exactly.
		if ("referSql".equalsIgnoreCase(valuekey)) {
			referSql = value;
		} else if ("dataSql".equalsIgnoreCase(valuekey)) {
			this.dataSql = value;
		} else if ("referCols".equals(valuekey)) {
			this.referCols = value.split(";");
		}
	}

	@Override
	public Object getReferContent(GridCommand cmd, DataMsgBus src) {
		PzManager pzManager=new PzManager();
		
		// A value of "y" in any case makes material names carry their spec in brackets.
		String csvalue = pzManager.getCS("GL_ShowVouMatSpec");
		String rowid = src.getString("rowid");
		String code = src.getString("code");
		String tableName = src.getString("cHsxmTName");//核算项目表名
		String remark = src.getString("cRemark");
		
		DbSvr db = (DbSvr) Context.getBean("dbsvr");
		// Throws IllegalArgumentException before any SQL is built when the table and remark pair
		// matches no assist item type.
		checkItemType(db, tableName, remark);
		StringBuffer sb=new StringBuffer();
		sb.append(dataSql);
		String sql=sb.toString();
		
		// String.replace substitutes every occurrence of the text "tableName", not only the first.
		if(dataSql.contains("tableName")&&tableName!=null&&tableName.length()>0){
			sql = dataSql.replace("tableName", tableName);
			//如果表名是cm_material，则默认取cCode作为编码，非库存属性是cMatCode字段
			if(tableName.equalsIgnoreCase("cm_material")){
				sb=new StringBuffer();
				// For cm_material, "select cCode,cName from tableName where cCode=?" becomes
				// "select cMatCode,cMatName from cm_material where cMatCode=?".
				sb.append(sql.replace("cCode", "cMatCode"));
				sql = sb.toString();
				if (csvalue != null && "y".equalsIgnoreCase(csvalue)){
					sb=new StringBuffer();
					// In T-SQL, '(' plus a null cSpec is null, so ISNULL yields '' and a material
					// without a spec shows no empty brackets.
					sb.append(sql.replace("cName", "cMatName+ISNULL('('+cSpec+')','')"));
					sql = sb.toString();
				}else{
					sb=new StringBuffer();
					sb.append(sql.replace("cName", "cMatName"));
					sql = sb.toString();
				}
			}
			// The remark is appended as " and <remark>" at the very end, so dataSql must end in a
			// where clause.
			if(remark!=null&&remark.length()>0){
				sb=new StringBuffer();
				sb.append(sql.concat(" and "+remark));
				sql = sb.toString();
			}
		}else if(dataSql.contains("cRemark")&&remark!=null&&remark.length()>0){
			// Used only when the table branch above is not taken; the remark text replaces the
			// "cRemark" placeholder.
			sql = dataSql.replace("cRemark", remark);
		}
		String finalsql=RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		
		// The code is the only bound parameter; only the first row of the result is used.
		List list = db.getListResult(finalsql, new Object[] { code });
		if (list == null || list.isEmpty()) {
			// No match clears each listed column, skipping blank names such as one left by a
			// trailing ";".
			if(referCols!=null&&referCols.length>0)
			{
				for(String colname:referCols){
					colname=colname.trim();
					if(colname!=null&&!"".equalsIgnoreCase(colname))
					{
						cmd.setCellValue(rowid, colname, "");
					}
				}
			}
			
		}else {
			// Every column of the first row is written to the cell of the same name, with null
			// written as "".
			Map resultMap = (Map)list.get(0);
			Iterator it=resultMap.keySet().iterator();
			
			while(it.hasNext())
			{
				Object field=it.next();
				Object value = resultMap.get(field);
				String s=(value==null?"":value.toString());
				cmd.setCellValue(rowid, field.toString(), s);
			}
		}
		// Returns the script that cmd has built up from the setCellValue calls.
		return cmd.getScriptContent();
	}

	@Override
	public String getAcSql(DataMsgBus src) {

		PzManager pzManager=new PzManager();
		String tableName = src.getString("cHsxmTName");
		String remark = src.getString("cRemark");
		checkItemType((DbSvr) Context.getBean("dbsvr"), tableName, remark);
		
		String returnSql = "";
		// 根据表名查找对应的项目
		if(referSql.contains("tableName")&&tableName!=null&&tableName.length()>0){
			//如果表名是cm_material，则默认取cCode作为编码
			if(tableName.equalsIgnoreCase("cm_material")){
				// Example: "select cCode,cName from tableName where cName like '%{code}%'" ends as
				// "select cMatCode as cCode,cMatName as cName from cm_material where cMatName like
				// '%{code}%'".
				String sql = referSql.replace("tableName", tableName);
				sql = sql.replace("cCode", "cMatCode");
				// Only the first occurrence, the select-list column, gets the alias; later uses
				// keep the real column name.
				sql = sql.replaceFirst("cMatCode", "cMatCode as cCode");
				sql = sql.replaceFirst("cName", "cMatName as cName");
				
				String csvalue = pzManager.getCS("GL_ShowVouMatSpec");
				if (csvalue != null && "y".equalsIgnoreCase(csvalue))
					sql = sql.replaceFirst("cMatName as cName", "cMatName+ISNULL('('+cSpec+')','') as cName");
				
				// The search condition must name the real column, because a select alias cannot be
				// used in a where clause.
				sql = sql.replace("cName like '%{code}%'","cMatName like '%{code}%'");
				returnSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
			}else{
				if(remark!=null&&remark.length()>0){
					// With an order clause, the remark is inserted before it so it stays part of
					// the where conditions; otherwise it is appended at the end.
					if (referSql.contains(" order ")){
						String sql=referSql.replace("tableName", tableName);
						sql = sql.replace(" order ", " and "+remark+" order ");
						returnSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
					}else{
						String sql = referSql.replace("tableName", tableName);
						sql = sql.concat(" and "+remark);
						returnSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
					}
				}else{
					String sql = referSql.replace("tableName", tableName);
					returnSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
				}
			}
		}else if(remark!=null&&remark.length()>0){
			// Reached when the template has no "tableName" placeholder or no table was given; the
			// remark fills the "cRemark" placeholder.
			String sql = referSql.replace("cRemark", remark);
			returnSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		}else{
			// With neither a table nor a remark, the template is used unchanged apart from data
			// rights.
			returnSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(referSql);
		}

		return returnSql;
	}

	// The table and the remark are those of an assist item type (GL_AcctItemType); others are refused.
	private static void checkItemType(DbSvr db, String table, String remark) {
		// Blank means null, empty or whitespace as judged by StringUtil.isBlank.
		boolean noTable = StringUtil.isBlank(table), noRemark = StringUtil.isBlank(remark);
		// Passing 1 for a blank value makes "1=?" true, so that side matches any row; a table of
		// "cm_material" with no remark binds (cm_material, 0, null, 1) and needs only a row with
		// that table name.
		if (!(noTable && noRemark) && !db.isHasResult("select 1 from GL_AcctItemType where (cSQLTableName=? or 1=?) and (cRemark=? or 1=?)",
				table, noTable ? 1 : 0, remark, noRemark ? 1 : 0))
			throw new IllegalArgumentException("not an assist item type: " + table);
	}
}
