/*
 * Copies general ledger opening balances from a source account set chosen on the form into the
 * current one. On submit it opens the source data source. It refuses the import unless the data
 * versions and enterprise types match and the source has GL started. It then loads lookup maps
 * from the target and reads three kinds of balance rows for the source's initial period. It swaps
 * their codes and names for target GUIDs, checks assist dimensions, links check rows to their
 * assist rows and saves all three lists to the target. The fields carry state between these steps,
 * so they must run in that order and each submit rebuilds them.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.u3.U3AccountDataSource;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.fainit.util.AcctBookService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.ObjectUtils;

/**
 * 期初欧价数据从其他账套导入服务
 */
public class ImportFromOtherPlugin extends SqlPlugin implements SubmitListener{
    //需要导入的数据
    private List<Map> acctBookList;//科目
    /**
     * Assist rows from the source; after transToGUID each row carries a new cGUID, which
     * checkAssistBook records in assistBookMap.
     */
    private List<Map> assistBookList;//辅助核算
    /**
     * Check-book rows; checkAccCheckBook fills their cAssistBookGUID from assistBookMap, so it
     * must run after checkAssistBook.
     */
    private List<Map> acctCheckList;//核算
    //目标账套基础数据
    private Map acctMap;//编码，id
    /**
     * Currency name to target GUID; lookups use the exact name.
     */
    private Map curMap;//币种，id
    /**
     * Unit name to target GUID, consulted only for rows that carry cUomName.
     */
    private Map unitMap;//数量单位，id
    /**
     * transToGUID looks this up with the code field name joined to the code, e.g. "cDeptCode" +
     * "01" gives "cDeptCode01".
     */
    private Map itemMap;//核算项目，id
	/**
	 * GUID field name to assist type name, used only to name the type in the missing-item error.
	 */
	private Map itemTypeMap;
	/**
	 * Key built from the account and all dimension GUIDs, mapped to the assist row's new cGUID.
	 */
	private Map assistBookMap;
	/**
	 * Id field name to display name, used in the messages of checkAssistBook.
	 */
	private Map itemMap_all;
	/**
	 * Source account set's database service, opened on each submit from the chosen id.
	 */
	private DbSvr sdb;
    /**
     * Target database service bound to this plugin; the lookup maps and every save use it.
     */
    private DbSvr db;
	/**
	 * No configuration keys are read, so any value set on the plugin is ignored.
	 */
	@Override
	public void setValue(String key, String value) {
		
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {        
    	 //得到数据源账套的id
    	 String sAcctId = (String) bus.getString("sAcctId");
    	 // Business and code exceptions thrown inside reach the user with their own text; any
    	 // other exception becomes the generic import error below.
    	 try{
    		 //得到数据源账套的DataSource
    		 DataSource sourceDataSource = U3AccountDataSource.createDataSourceById(sAcctId);
    		 if (sourceDataSource == null){
    			 throw new BusinessException("所选择的数据源账套不存在");
    		 }
    		 sdb = DbSvr.getDbServiceWithDataSource(sourceDataSource); 
    		 db = (DbSvr) this.getDbService();
    		//数据版本统一
	    	 String cVersionS = sdb.getStringResult("select top 1 cDataVersion from co_versionInfo");
	    	 String cVersionD = db.getStringResult("select top 1 cDataVersion from co_versionInfo");
	    	 // Versions must be equal as exact strings.
	    	 if(!cVersionS.equals(cVersionD)){
	    	     throw new BusinessException("源账套的版本为："+cVersionS+"，目标账套的版本为："+cVersionD+"，无法导入。");
	    	 }
	    	 //企业类型统一
	    	 String cCorTypeGUIDS = sdb.queryForString("finance_gl_fainit_search.getCorType");
	    	 String cCorTypeGUIDD =db.queryForString("finance_gl_fainit_search.getCorType");
	    	 // A null enterprise type in the source is refused, and a null target with a non-null
	    	 // source fails equals.
	    	 if(cCorTypeGUIDS==null||!cCorTypeGUIDS.equals(cCorTypeGUIDD)){
	    	 	throw new BusinessException("源账套和目标账套的企业制度不同，无法导入");
	    	 }
	    	 //判断账套是否启用总账,并且年中建账的数据不允许导入到年初建账账套
	    	 Map sInitMap = sdb.queryFirstRow("finance_gl_fainit_search.getInitTime", "GL");
	    	 Map dInitMap = db.queryFirstRow("finance_gl_fainit_search.getInitTime", "GL");
	    	 // Example: a source started in month 7 cannot go into a target started in month 1,
	    	 // while month 1 into month 7 is allowed.
	    	 if (sInitMap==null||sInitMap.get("iInitMonth")==null){
	    		 throw new BusinessException("所选择的数据源账套还没有启动总账模块");    		 
	    	 } else if (!sInitMap.get("iInitMonth").toString().equals("1")&&dInitMap.get("iInitMonth").toString().equals("1"))
	    	 {
	    		 throw new BusinessException("不允许将年中建账的期初导入到年初建账的账套，这样会丢失年累计值");
	    	 }
	    	 //初始化基础数据
	    	 intiBasicData();
	    	 //1.需要导入的数据
	    	 acctBookList = sdb.queryForList("finance_gl_fainit_search.getImportAcctBook", 
	    			 sInitMap.get("iInitYear"), sInitMap.get("iInitMonth"));
	    	 //2.将编码转化为id
	    	 acctBookList = transToGUID(acctBookList, dInitMap);
	    	 
	    	 // Each list is read with the source's init year and month, but transToGUID stamps
	    	 // rows with the target's init period from dInitMap.
	    	 assistBookList = sdb.queryForList("finance_gl_fainit_search.getImportAssistBook", 
	    			 sInitMap.get("iInitYear"), sInitMap.get("iInitMonth"));
	    	 assistBookList = transToGUID(assistBookList, dInitMap);
	    	 
	    	 acctCheckList = sdb.queryForList("finance_gl_fainit_search.getImportAcctCheckBook",
	    			 sInitMap.get("iInitYear"), sInitMap.get("iInitMonth"));
	    	 acctCheckList = transToGUID(acctCheckList, dInitMap);
	    	 //3.检查辅助核算项目
	    	 checkAssistBook();
	    	 //4.得到核算的cAssistBookGuid
	    	 checkAccCheckBook();
			    	
	    	 
			//保存
	 		AcctBookService.saveAcctBook(acctBookList,db);
	 		//保存辅助账
	 		AcctBookService.saveAssistBook(assistBookList,db);
	 		//保存核算账
	 		AcctBookService.saveAcctCheckBook(acctCheckList,db);
    	 }catch(Exception e){
    		 e.printStackTrace();
    		 // The stack trace is printed first; nothing was saved if the failure came before the
    		 // save calls.
    		 if(e instanceof BusinessException){
    			 throw (BusinessException)e;
    		 }
    		 else if (e instanceof CodeException){
    			 throw (CodeException)e;
    		 }
    		 throw new BusinessException("导入时发生错误");
    	 }         	 
    }
	
	//检查辅助核算项目的一致性
	public void checkAssistBook(){
		// Rebuilt on each call so keys from an earlier import cannot match.
		assistBookMap = new HashMap();
		// Only these fourteen fields are checked against the account's definition; the other
		// dimensions in the key are not checked.
		String[] itemField = new String[]{"cDeptGUID","cCustGUID","cEmpGUID","cSupGUID",
				"cAccItemGUID1","cAccItemGUID2","cAccItemGUID3","cAccItemGUID4","cAccItemGUID5",
				"cAccItemGUID6","cAccItemGUID7","cAccItemGUID8","cAccItemGUID9","cAccItemGUID10"};
		for(Map assistBook: assistBookList){
			//生成key值
			String key ="";
			// String concatenation turns a missing field into the text "null", so two rows match
			// only when the same fields are present with the same GUIDs; checkAccCheckBook builds
			// its key from identical fields in identical order, so a change here must be made
			// there too.
			key = key+assistBook.get("cAcctGUID")+assistBook.get("cDeptGUID")+assistBook.get("cCustGUID")+
					assistBook.get("cEmpGUID")+assistBook.get( "cSupGUID")+assistBook.get( "cMateGUID")+
					assistBook.get("cStorGUID") + assistBook.get("CRevenueGUID") + assistBook.get("CFuntionOutGUID") +
					assistBook.get("CEcomomicOutGUID")+assistBook.get("cAccItemGUID1") +
					assistBook.get("cAccItemGUID2") + assistBook.get("cAccItemGUID3") + assistBook.get("cAccItemGUID4") + 
					assistBook.get("cAccItemGUID5") + assistBook.get("cAccItemGUID6") + assistBook.get("cAccItemGUID7") + 
					assistBook.get("cAccItemGUID8") + assistBook.get("cAccItemGUID9") + assistBook.get("cAccItemGUID10");
			// A later row with the same key replaces the earlier GUID.
			assistBookMap.put(key, assistBook.get("cGUID"));
			//检查是否账套中存在
			List cItemGUIDList = db.queryForList("finance_gl_fainit_search.32_x", assistBook.get("cAcctGUID"));
			//生成辅助项与项目类型名称的map
			Map itemTypeNameMap = new HashMap();
			// Maps each dimension id field defined for the account to its type name; an account
			// with no definitions gives an empty map, so any filled field fails below.
			for(Object cItemGUId: cItemGUIDList){
				itemTypeNameMap.put(((Map)cItemGUId).get("cIDFieldName").toString(), 
						((Map)cItemGUId).get("itemTypeName").toString());
			}
			// A filled field the account does not define raises BusinessException, and a defined
			// field left empty raises CodeException; either one aborts the import before anything
			// is saved.
			for(String item: itemField){
				if(assistBook.get(item)!=null){
					//有的话不操作
					if (itemTypeNameMap.containsKey(item)){
						continue;
					}
					//没有的话报错
					else{
						throw new BusinessException("没有为名称为["+assistBook.get("cAcctName")+
								"]的科目定义["+itemMap_all.get(item)+"]核算");
					}
				}else{
					if(itemTypeNameMap.containsKey(item)){
						throw new CodeException("名称为["+(assistBook.get("cAcctName"))+
								"]的科目定义["+ (itemMap_all.get(item)) + "]核算，但导入数据中缺少此项", new String[0]);
					}
				}
			}
		}
	}
	
	//检查核算账
	public void checkAccCheckBook(){
		for(Map acctCheckBook: acctCheckList){
			//生成key值
			String key ="";
			// A check row with no matching assist row gets null for cAssistBookGUID.
			key = key + acctCheckBook.get("cAcctGUID")+acctCheckBook.get("cDeptGUID")+acctCheckBook.get("cCustGUID")+
					acctCheckBook.get("cEmpGUID")+acctCheckBook.get("cSupGUID")+acctCheckBook.get("cMateGUID")+
					acctCheckBook.get("cStorGUID")+acctCheckBook.get("CRevenueGUID")+acctCheckBook.get("CFuntionOutGUID") +
					acctCheckBook.get("CEcomomicOutGUID")+acctCheckBook.get("cAccItemGUID1") +
					acctCheckBook.get("cAccItemGUID2") + acctCheckBook.get("cAccItemGUID3") + acctCheckBook.get("cAccItemGUID4") + 
					acctCheckBook.get("cAccItemGUID5") + acctCheckBook.get("cAccItemGUID6") + acctCheckBook.get("cAccItemGUID7") + 
					acctCheckBook.get("cAccItemGUID8") + acctCheckBook.get("cAccItemGUID9") + acctCheckBook.get("cAccItemGUID10");

			acctCheckBook.put("cAssistBookGUID", assistBookMap.get(key));
		}
	}
	
	//将编码转化为id
	public List<Map> transToGUID(List<Map> bookList, Map sInitMap){
		//需要转化的字段
		String cCode = "";
		// Each code field is paired with a GUID field by replacing Code with GUID, e.g.
		// cAccItemCode3 becomes cAccItemGUID3.
		String[] codeField = new String[]{"cDeptCode","cCustCode","cEmpCode","cSupCode",
				"CRevenueCode","CFuntionOutCode","CEcomomicOutCode","cMateCode","cStorCode",
				"cAccItemCode1","cAccItemCode2","cAccItemCode3","cAccItemCode4","cAccItemCode5",
				"cAccItemCode6","cAccItemCode7","cAccItemCode8","cAccItemCode9","cAccItemCode10"};
		// Rows are changed in place and the same list is returned; the first failed lookup throws
		// and stops the whole import.
		for(Map assistBook: bookList){
			//转科目id
			cCode = ObjectUtils.toString(assistBook.get("cAcctCode")).toUpperCase();
			String cCurName = assistBook.get("cCurName").toString();
			if(acctMap.containsKey(cCode)){
				assistBook.put("cAcctGUID", acctMap.get(cCode));
			}else{
				throw new BusinessException("导入失败：编码为["+cCode+"]的科目在目标账套中不存在");
			}
			//转币种id
			if(curMap.containsKey(cCurName)){
				assistBook.put("cCurGUID", curMap.get(cCurName));
				// Converted name and code fields are removed, so only GUID columns reach the save
				// step.
				assistBook.remove("cCurName");
			}else{
				throw new BusinessException("导入失败：名称为["+cCurName+"]的币种在目标账套中不存在");
			}
			//转数量单位id
			if(assistBook.get("cUomName")!=null){
				String cUomName = assistBook.get("cUomName").toString();
				if(unitMap.containsKey(cUomName)){
					assistBook.put("cUomGUID", unitMap.get(cUomName));
					assistBook.remove("cUomName");
				}else{
					throw new BusinessException("导入失败：名称为["+cUomName+"]的数量单位在目标账套中不存在"); 
				}
			}
			//转辅助核算项
			for(String field: codeField){
				if(assistBook.get(field)!=null){
					String cNameKey = field+assistBook.get(field);
					String cGUIDKey = field.replace("Code", "GUID");
					if(itemMap.containsKey(cNameKey)){
						assistBook.put(cGUIDKey, itemMap.get(cNameKey));
						assistBook.remove(field);
					}else{
						throw new BusinessException("导入失败：名称为["+assistBook.get(field)+"]的"+itemTypeMap.get(cGUIDKey)+"在目标账套中不存在");
					}
				}
			}
			// Every row gets a freshly generated cGUID, and the assist keys built later point to
			// these new values.
			assistBook.put("cGUID", SimpleKey.getInstance().genKey());
			// The period comes from the map passed in, which doSubmitAction supplies from the
			// target's init settings.
			assistBook.put("iYear",sInitMap.get("iInitYear") );
			assistBook.put("iMonth", sInitMap.get("iInitMonth"));
		}
		return bookList;
	}
	
	//初始化基础数据
	private void intiBasicData(){
	   	// Must run before transToGUID, which reads all of these maps; each call replaces them.
	   	List curList = db.queryForList("finance_gl_fainit_search.getCurNameGUID");
    	curMap = new HashMap();
    	for(Object curName: curList){
    		curMap.put(((Map)curName).get("cName"), ((Map)curName).get("cGUID"));
		}
    	List unitList = db.queryForList("finance_gl_fainit_search.getUnitNameGUID");
    	unitMap = new HashMap();
    	for(Object unitName: unitList){
    		unitMap.put(((Map)unitName).get("cName"), ((Map)unitName).get("cGUID"));
    	}
    	List acctList = db.queryForList("finance_gl_fainit_search.getAcctCodeGUID");
    	acctMap = new HashMap();
    	for(Object acctCode: acctList){
    		// Upper-cased to match the upper-cased lookup in transToGUID.
    		acctMap.put(ObjectUtils.toString(((Map)acctCode).get("cCode")).toUpperCase(), 
    				((Map)acctCode).get("cGUID"));
    	}
    	List itemList = db.queryForList("finance_gl_fainit_search.getItemNameGUID");
    	itemMap = new HashMap();
    	for(Object itemName: itemList){
    		itemMap.put(((Map)itemName).get("cCode"), 
    				((Map)itemName).get("cGUID"));
    	}
    	
    	List itemTypeList = db.queryForList("finance_gl_fainit_search.getItemTypeName");
    	itemTypeMap = new HashMap();
    	for(Object itemTypeName: itemTypeList){
    		itemTypeMap.put(((Map)itemTypeName).get("cIDFieldName"), 
    				((Map)itemTypeName).get("cName"));
    	}
    	
    	// Same service as db, read through getDbService.
    	List itemNameList = getDbService().queryForList("finance_gl_fainit_search.24");
    	itemMap_all = new HashMap();
    	for(Object itemTypeName: itemNameList){
    		itemMap_all.put(((Map)itemTypeName).get("cIDFieldName").toString(), 
    				((Map)itemTypeName).get("cName").toString());
    	}
	}
}
