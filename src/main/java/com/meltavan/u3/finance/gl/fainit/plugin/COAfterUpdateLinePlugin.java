/*
 * After a contact grid save, sends each row's new time stamp, plus the generated cGUID for new
 * rows, back to the client grid through a GridCommand, so the client's next save passes the stamp
 * check. It then recalculates the assist book, the account book and the parent accounts. It sets
 * GL_Param_IsIniCheckDetail to "n" when count query 38 is above zero, the reverse of the delete
 * plugin's "y" when it is zero. Any failure becomes CodeException finance_gl_fainit_05.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.fainit.util.AcctBookService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class COAfterUpdateLinePlugin extends SqlPlugin implements SubmitListener{
	private DbSvr db;

	public void setValue(String key, String value) {
		
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		try {
			db = this.getDbService();

			String cAssistBookGUID = bus.getString("cAssistBookGUID");
			String cAcctGUID = bus.getString("cAcctGUID");
			String cRootGUID = db.getStringResult("select top 1 substring(cFullCode,0,charindex('.',cFullCode)) cRootCode from GL_Account where cGUID=?",
					new Object[] { cAcctGUID });
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> contact = (ArrayList<Map<String, Object>>) bus.getValue("contact_grid");
			// With no grid data the method returns before any recalculation or parameter update.
			if(contact == null)
				return;
			GridCommand contact_grid = new GridCommand("contact_grid");
			for(int i=0;i<contact.size();i++) {
				Map<String, Object> line = contact.get(i);
				Map<String,Object>	map = new HashMap<String,Object>();
                // Every row must carry the cTimeStamp set by BeforeUpdateContactLinePlugin and a
                // GRID_ROWID, or toString throws.
                map.put("cTimeStamp",line.get("cTimeStamp").toString());
				if(line.containsKey("iNewFlag"))
					map.put("cGUID", (String)line.get("cGUID"));
				contact_grid.updateRow(line.get("GRID_ROWID").toString(), map);
			}
			// The grid command is sent before the recalculation, so if the recalculation fails the
			// client may already hold the new stamps.
			form.sendCommand(contact_grid);
			AcctBookService.recalculateAssisBook(db, cAssistBookGUID);
			AcctBookService.recalculateAcctBook(db, cAcctGUID);
			AcctBookService.updateParent(db, cRootGUID);
			if (db.queryForNumber("finance_gl_fainit_search.38")
					.intValue() > 0) {
				db.execute("finance_gl_fainit_update.7"
						, new Object[] { "n", "GL_Param_IsIniCheckDetail" });
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CodeException("finance_gl_fainit_05");
		}
	}
}
