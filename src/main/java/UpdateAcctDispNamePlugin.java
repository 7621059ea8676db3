/*
 * On submit, rebuilds the cAcctDispName column of each gl_voucherline row and writes it back one
 * row at a time. The name starts with the joined account's code and full name. For each active
 * auxiliary item type linked to that account, the name then gets a segment from the matching item.
 * The GL_ShowFAcItem preference picks that segment's form.
 */
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;

import java.util.List;
import java.util.Map;

public class UpdateAcctDispNamePlugin extends SqlPlugin implements SubmitListener {
	@Override
	public void setValue(String key,String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		
		PzManager pzManager = new PzManager();
		
		List<Map> listResult=(List<Map>) (List) getDbService().getListResult("select vl.*,a.cCode as acctCode,a.cFullName as acctFullName from gl_voucherline vl left join gl_account a on vl.cAcctGUID=a.cGUID ", new Object[0]);
		
		//循环所有已保存的凭证行 更新 cAcctDispName
		for(Map map:listResult){
			// The left join leaves acctCode and acctFullName null when no account matches, so such
			// rows are skipped and keep their current display name.
			if(map.get("acctCode")==null||map.get("acctFullName")==null)continue;
			StringBuffer dispName = new StringBuffer();
			dispName.append(map.get("acctCode").toString()).append("-").append(map.get("acctFullName").toString());
			
			String cAcctGUID=map.get("cAcctGUID").toString();
			// Item types come back ordered by type code, so segments are appended in that order;
			// cIDFieldName names the voucher-line column that holds the item's key.
			List<Map> accountLines=(List<Map>) (List) getDbService().getListResult("select * from V_GL_AccountLine where iStatus=1 and iAcctItemTypeStatus=1 and cAcctGUID= ? order by cAcctItemTypeCode" ,new Object[]{cAcctGUID});
			for(Map aclMap:accountLines){
				String cIDFieldName=aclMap.get("cIDFieldName").toString();
				String cAcctItemTypeName=aclMap.get("cAcctItemTypeName").toString();
				String cSQLTableName=aclMap.get("cSQLTableName").toString();
				
				// Item types the line leaves empty add nothing to the name.
				if(map.get(cIDFieldName)==null||map.get(cIDFieldName).toString().length()==0)continue;
				String tp=map.get(cIDFieldName).toString(); 
				Map<String, Object> ocFz=pzManager.getOneFzhsItemByGUID(cSQLTableName, tp);
				if(ocFz==null)continue;
				// For account 1001-Cash and item C01 with name Alpha and short name AL, "short"
				// gives 1001-Cash-C01-AL, "full" gives 1001-Cash-C01-Alpha, and any other value
				// gives 1001-Cash-Alpha; "short" with no cSName also falls through to the
				// name-only branch.
				if(Prefer.get("GL_ShowFAcItem").equals("short")&&ocFz.get("cSName")!=null){
					dispName.append("-").append(ocFz.get("cCode").toString()).append("-").append(ocFz.get("cSName").toString());
				}else if(Prefer.get("GL_ShowFAcItem").equals("full")){
					dispName.append("-").append(ocFz.get("cCode").toString()).append("-").append(ocFz.get("cName").toString());
				}else{
					dispName.append("-").append(ocFz.get("cName").toString());
				}
			}

			// Length is counted in bytes of the default charset, so multibyte text reaches 200
			// before 200 characters; longer names are replaced by Util.dochar's result for a limit
			// of 200.
			if(dispName.toString().getBytes().length>200){
				dispName = new StringBuffer(Util.dochar(dispName.toString(), 200));
			}
			getDbService().update("update gl_voucherline set cAcctDispName=? where cGUID=?", new Object[]{dispName.toString(), map.get("cGUID")});
		}
		
	}

}
