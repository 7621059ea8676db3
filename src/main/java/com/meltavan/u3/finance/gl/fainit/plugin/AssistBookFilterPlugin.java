/*
 * Builds and runs the auxiliary-book query for one account and period when the form is submitted.
 * Each entry in the "hsxm" list adds columns to the select text and can add lower and upper range
 * conditions; the range values travel as bus parameters. The two text pieces replace placeholders
 * in a stored SQL template, and the result fills "assist_grid". Nothing is queried or updated when
 * "hsxm" is absent.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class AssistBookFilterPlugin extends SqlPlugin  implements SubmitListener{

	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
	
		// 重设查询条件
		String cWhereSQL = "acctGUID={cAcctGUID:} and iYear={iYear:} and iMonth={iMonth:}";
		
		// 重设查询内容
		String item_select ="";
		DbSvr db = this.getDbService();
		// 核算类型
		if(msgBus.getValue("hsxm")!=null)
		{
			String item_sql = this.createSqlWithId("finance_gl_fainit_search.4_xx").getPureSql();	
			StringBuilder item_sb=new StringBuilder("");
			// 核算类型非空时拼接范围条件
			for(Map item : (List<Map>)msgBus.getValue("hsxm"))
			{
				// cHsxmFName gives the GUID column name; names that are not plain identifiers are
				// skipped, so only matching names go into the SQL text.
				String hsxmId = (String)item.get("cHsxmFName") ;
				if(!isColumnName(hsxmId))
				{
					continue;
				}
				String hsxmName = hsxmId.replace("GUID", "Name");
				if(item_sb.length()>0)
				{
					item_sb.append(",");
				}
				// For "cDeptGUID" this adds "cDeptName,cDeptGUID,cDeptGUID cDeptGUID_old", with a
				// comma between entries.
				item_sb.append(hsxmName).append(",").append(hsxmId).append(",");
				
				item_sb.append(hsxmId).append(" ").append(hsxmId).append("_old");
				// A blank cHsxmlx means the entry adds columns but no range conditions.
				if(item.get("cHsxmlx")==null || ((String)item.get("cHsxmlx")).trim().length()==0)
				{
					continue;
				}
				else 
				{
					if(item.get("cHsxmGUID")!=null&&((String)item.get("cHsxmGUID")).trim().length()>0)
					{
						// Only the column name goes into the SQL text; the bound value goes on the
						// bus and is resolved by getEso(msgBus).
						cWhereSQL = cWhereSQL+" and "+hsxmId+">= {"+hsxmId+"}";
						msgBus.send(hsxmId, item.get("cHsxmGUID"));
					}
					
					if(item.get("cHsxmGUIDTo")!=null&&((String)item.get("cHsxmGUIDTo")).trim().length()>0)
					{
						// The upper bound uses the column name plus "To" as its parameter key.
						cWhereSQL = cWhereSQL+" and "+hsxmId+"<= {"+hsxmId+"To}";
						msgBus.send(hsxmId+"To", item.get("cHsxmGUIDTo"));
					}	
				}
			}
			
			item_select = item_sb.toString();
			// replaceAll reads its arguments as a pattern and a replacement, but both hold only
			// letters, digits, underscores, commas and spaces here.
			item_sql = item_sql.replaceAll("item_select", item_select);
			item_sql = item_sql.replace("cWhereSQL", cWhereSQL);
			
			Eso sql = this.createSql(item_sql).getEso(msgBus);
			List assist_book = db.executeQuery(sql);
			
			form.updateWidgetValue("assist_grid", assist_book, msgBus);
		}
	}

	public void setValue(String id, String value) {
		
	}

	private static boolean isColumnName(String name) {
		// The pattern allows only a letter or underscore first, followed by letters, digits or
		// underscores.
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
	}
}
