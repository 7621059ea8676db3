/*
 * Turns data fetched through PzManager into XML row and tree strings for the account picker,
 * summary lists and assist-accounting (fzhs) pickers, plus a one-row lookup by code. Each public
 * method reads its inputs from a conMap, calls the manager and hands the lists to a private
 * builder. The tree builders recurse by calling the manager again for each non-leaf item. Most
 * builders return a HashMap holding "XML" and "allFlag"; a parent uses allFlag to drop a branch
 * when nothing beneath it was written. setManager must be called before any other public method,
 * because they all go through that field.
 */
package com.meltavan.u3.gl.pz.service;

import com.meltavan.u3.gl.pz.manager.PzManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReferService {
    /**
     * The only collaborator. It stays null until setManager runs, so any earlier call ends in a
     * NullPointerException.
     */
    private PzManager PzManager;

    public void setManager(PzManager manager) {
        PzManager = manager;
    }

    /**
     * The string must start with a letter or underscore, then have only letters, digits,
     * underscores or dots. So "GL_Acct" and "dbo.GL_Acct" pass, while "a b", "x;y" and the empty
     * string fail.
     */
    private static boolean isIdentifier(String s) {
        return s.matches("[A-Za-z_][A-Za-z0-9_.]*");
    }

    /**
     * The ampersand is replaced first so the entities added for < and > are not escaped again:
     * "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, so callers use this for element
     * text.
     */
    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    
    /**
     * Reads the one row whose code column equals the trimmed value and returns its guid, code and
     * name under the fixed keys cGUID, cCode and cName. The five keys guidfield, codefield,
     * namefield, table and value must all be present, or toString throws.
     */
    public Map getReferData(Map conMap){
		Map map = new HashMap();
		
		String cGUID = conMap.get("guidfield").toString();
		String cCode = conMap.get("codefield").toString();
		String cName = conMap.get("namefield").toString();
		String table = conMap.get("table").toString();
		String value = conMap.get("value").toString().trim();
		// Only table and codefield are spliced into the SQL text, so only they are checked against
		// the identifier pattern. guidfield and namefield are used only as keys into the returned
		// row.
		if (!isIdentifier(table) || !isIdentifier(cCode))
			throw new IllegalArgumentException("invalid table or field name");
		// escape single quotes so the value stays a string literal
		Map dataMap = this.PzManager.getMap("select * from " + table + " where " + cCode + "='" + value.replace("'", "''") + "'");
		// A null row from the manager means no match. The result then holds only the fixed msg
		// entry, so callers can tell a miss by msg being present instead of cGUID.
		if (dataMap != null)
		{
			map.put("cGUID", dataMap.get(cGUID));
			map.put("cCode", dataMap.get(cCode));
			map.put("cName", dataMap.get(cName));
		}
		else
		{
			map.put("msg", "参照数据不存在");
		}
		
		return map;
    }
    
    /**
     * Builds the account-picker tree XML. A code in nowValue that resolves to an account overrides
     * the passed cGUID. With neither, the whole tree is built from the account-type roots. conMap
     * must hold a "condition" map, which is passed down as the filter map.
     */
    public Map getAcctRefer(Map conMap){
		Map condition = (Map)conMap.get("condition");
		String ftc = condition.get("ftc")==null?"false":condition.get("ftc").toString();
		String cGUID = null;
		if (conMap.get("cGUID") != null)
		{
			cGUID = conMap.get("cGUID").toString();
		}
		String nowValue = null;
		if (conMap.get("nowValue") != null)
		{
			nowValue = conMap.get("nowValue").toString();
		}
		// A blank or whitespace-only nowValue is ignored, and a code that finds no account leaves
		// the passed cGUID in place.
		if (nowValue != null && nowValue.trim().length()>0)
		{
			Map kmObj = this.PzManager.getKmByCode_Map_simple(nowValue);
			if (kmObj != null)
				cGUID = kmObj.get("cGUID").toString();
		}
		StringBuffer result = new StringBuffer();
	
		if (cGUID == null)
		{
			result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
			result.append(getAcctTypeXml(this.PzManager.getAcctTypeRootList(), condition));
			result.append("</rows>");
		}
		else
		{
			// With a starting account, that account is written as an expanded root row (open='1')
			// whose children come from getAcctList through the filters. The root row is written
			// even when the filters leave no child, because allFlag is not checked here.
			Map kmObj = this.PzManager.getKmByGUID_Map(cGUID);
			result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
			result.append("<row id='").append(cGUID).append("' open='1'>");
			result.append("<userdata name='iLeaf'>").append(kmObj.get("iLeaf")).append("</userdata>");
			result.append("<cell>［").append(kmObj.get("cCode")).append("］ ").append(escapeXml(String.valueOf(kmObj.get("cName")))).append("</cell>");
			HashMap resultMap = getAcctXml(this.PzManager.getAcctList(cGUID), condition);
			result.append((String)resultMap.get("XML"));
			result.append("</row>");
			result.append("</rows>");
		}
	
		Map ret = new HashMap();
		ret.put("xml", result.toString());
	
		return ret;
    }
    /**
     * Recurses over account types. Each type row uses its cCode as id and always has iLeaf
     * userdata 0, so the client treats it as a branch. A type with iLeaf "0" holds subtypes and
     * recurses. Any other type lists its accounts, from getTXAcctRootList when ftc is "true" and
     * from getAcctRootList otherwise. Type rows are written even when no account under them passes
     * the filters.
     */
    private String getAcctTypeXml(List acctTypeList,Map conMap){
		String ftc = conMap.get("ftc")==null?"false":conMap.get("ftc").toString();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < acctTypeList.size(); i++)
		{
			Map item = (Map)acctTypeList.get(i);
			String cGUID = item.get("cGUID").toString();
			String cCode = item.get("cCode").toString();
			String cName = item.get("cName").toString();
			String iLeaf = item.get("iLeaf").toString();
			result.append("<row id=\"").append(cCode).append("\"><userdata name='iLeaf'>0</userdata>");
			result.append("<cell>").append(escapeXml(cName)).append("</cell>");
	
			if (iLeaf.equals("0")){
				result.append(getAcctTypeXml(this.PzManager.getAcctTypeRootList(cGUID), conMap));
			}
			else
			{
				List GLAcctUserList = null;
				if("true".equals(ftc)){
					GLAcctUserList = this.PzManager.getTXAcctRootList(cGUID);
				}else{
					GLAcctUserList = this.PzManager.getAcctRootList(cGUID);
				}
				HashMap map = getAcctXml(GLAcctUserList, conMap);
				result.append((String)map.get("XML"));
			}
			result.append("</row>");
		}
		return result.toString();
    }
    
    /**
     * Lists the children of one account with an empty filter map, so ftc falls back to "false" and
     * no leaf is filtered out.
     */
    public Map getOneAcctXML(Map conMap){
		String cGUID = conMap.get("cGUID").toString();
		StringBuffer result = new StringBuffer();
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		HashMap map = getAcctXml(this.PzManager.getAcctList(cGUID), new HashMap());
		result.append((String)map.get("XML"));
		result.append("</rows>");
	
		Map ret = new HashMap();
		ret.put("xml", result.toString());
	
		return ret;
    }
    
  
    
    /**
     * Builds rows recursively. allFlag is true when at least one row was written at this level.
     * Leaves go through the filters below. A branch is expanded with getTXAcctList or getAcctList
     * according to ftc, and it is written only if its subtree produced a row. A branch with no
     * qualifying leaf, at any depth, therefore disappears.
     */
    private HashMap getAcctXml(List acctList, Map conMap){
 		String ftc = conMap.get("ftc")==null?"false":conMap.get("ftc").toString();
		StringBuffer result = new StringBuffer();

		boolean allFlag = false;

		for (int i = 0; i < acctList.size(); i++)
		{
			Map item = (Map)acctList.get(i);
			String cGUID = item.get("cGUID").toString();
			String cCode = item.get("cCode").toString();
			String cName = escapeXml(item.get("cName").toString());
			String iLeaf = item.get("iLeaf").toString();

			if (iLeaf.equals("1"))
			{
				// flag starts at 1 and any active filter can clear it, so the filters combine with
				// AND. A filter is active only when its conMap value is exactly "1".
				int flag = 1;
				String value = "";

				// A missing item value counts as "0". For example, with iContact "1" in conMap and
				// a null iContact on the item, value stays "0" and the leaf is dropped.
				if ((conMap.get("iContact") != null) && (conMap.get("iContact").toString().equals("1")))
				{
					value = "0";
					if (item.get("iContact") != null)
						value = item.get("iContact").toString();
					if (value.equals("0"))
						flag = 0;
				}
				if ((conMap.get("iBank") != null) && (conMap.get("iBank").toString().equals("1")))
				{
					value = "0";
					if (item.get("iBank") != null)
						value = item.get("iBank").toString();
					if (value.equals("0"))
						flag = 0;
				}
				// The cCurGUID and cUOMGUID filters drop any leaf whose value is null or the empty
				// string.
				if ((conMap.get("cCurGUID") != null) && (conMap.get("cCurGUID").toString().equals("1")))
				{
					value = "";
					if (item.get("cCurGUID") != null)
						value = item.get("cCurGUID").toString();
					if (value.equals(""))
						flag = 0;
				}
				if ((conMap.get("cUOMGUID") != null) && (conMap.get("cUOMGUID").toString().equals("1")))
				{
					value = "";
					if (item.get("cUOMGUID") != null)
						value = item.get("cUOMGUID").toString();
					if (value.equals(""))
						flag = 0;
				}
				if ((conMap.get("iAcctItem") != null) && (conMap.get("iAcctItem").toString().equals("1")))
				{
					value = "0";
					if (item.get("iAcctItem") != null)
						value = item.get("iAcctItem").toString();
					if (value.equals("0"))
						flag = 0;
				}
				// assist must be a String[] of table names. A leaf is kept only if
				// getHaveFzhsAcct1 returns non-null for every table, and the first miss ends the
				// loop. An empty array applies no filter.
				if (conMap.get("assist") != null)
				{
					String[] typeArray = (String[])conMap.get("assist");
					if (typeArray.length > 0)
						for (String tableName : typeArray)
						{
							Map fzhsObj = this.PzManager.getHaveFzhsAcct1(cGUID, tableName);
							if (fzhsObj == null)
							{
								flag = 0;
								break;
							}
						}
				}
				// Any conMap value other than "1" disables this filter. When it is active, the
				// item must carry a non-null iStatus equal to "1".
				if (conMap.get("iStatus") != null)
				{
					if ((conMap.get("iStatus").toString().equals("1")) && (!item.get("iStatus").toString().equals("1")))
						flag = 0;
				}
				if (flag != 0)
				{
					allFlag = true;
					result.append("<row id=\"").append(cGUID).append("\">");
					result.append("<userdata name='iLeaf'>1</userdata>");
					// The cell text is the code in full-width brackets, a space, then the escaped
					// name, e.g. ［1001］ Cash.
					result.append("<cell>［").append(cCode).append("］ ").append(cName).append("</cell>");
					result.append("</row>");
				}
			}
			else
			{
				List GLAcctUserList = null;
				if("true".equals(ftc)){
					GLAcctUserList =  this.PzManager.getTXAcctList(cGUID);
				}else{
					GLAcctUserList =  this.PzManager.getAcctList(cGUID);
				}
				
				HashMap map = getAcctXml( GLAcctUserList , conMap);
				// The child call always sets allFlag as a Boolean, so this cast holds for the
				// recursion.
				boolean mapAllFlag = ((Boolean)map.get("allFlag")).booleanValue();
				if (mapAllFlag)
				{
					allFlag = true;
					result.append("<row id=\"").append(cGUID).append("\"><userdata name='iLeaf'>0</userdata>");
					result.append("<cell>［").append(cCode).append("］ ").append(cName).append("</cell>");
					result.append((String)map.get("XML"));
					result.append("</row>");
				}
			}
		}
		HashMap retMap = new HashMap();
		retMap.put("allFlag", Boolean.valueOf(allFlag));
		retMap.put("XML", result.toString());
		return retMap;
    }

    
    /**
     * Builds the unpaged summary tree. totalNum comes from a separate getSummaryListNum call, not
     * from the rows written.
     */
    public Map getSummaryRefer(Map conMap){
		StringBuffer result = new StringBuffer();
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		Map datas=this.getSummaryXml(this.PzManager.getSummaryList());
		result.append((String)datas.get("XML"));
		result.append("</rows>");
		HashMap ret = new HashMap();
		ret.put("xml", result.toString());
		ret.put("totalNum", this.PzManager.getSummaryListNum());
		return ret;    	
    }

    public Map getSummaryReferBySplit(Map conMap){
		// pagesize is required; parseInt throws if it is missing or not a number.
		int pagesize = Integer.parseInt(conMap.get("pagesize").toString());
		int nowpage = 0;
		int nowpagesize = 0;
		StringBuffer result = new StringBuffer();
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		
		List summaryList = new ArrayList();
		// Both page keys must be present to be read. nowpagesize only chooses the query. With
		// nowpage=3 and nowpagesize=20, the list comes from getSummaryListBySplitDict(pagesize, 3)
		// and the response carries nowpage 3. With the default 0, getSummaryListBySplit(pagesize)
		// is used.
		if ((conMap.get("nowpage") != null) && (conMap.get("nowpagesize") != null))
		{
			nowpage = Integer.parseInt(conMap.get("nowpage").toString());
			nowpagesize = Integer.parseInt(conMap.get("nowpagesize").toString());
		}
		if (nowpagesize == 0)
			summaryList = this.PzManager.getSummaryListBySplit(pagesize);
		else
			summaryList = this.PzManager.getSummaryListBySplitDict(pagesize, nowpage);
		Map datas=this.getSummaryXml(summaryList);
		result.append((String)datas.get("XML"));
		result.append("</rows>");
	
		HashMap ret = new HashMap();
		ret.put("xml", result.toString());
		ret.put("totalNum", this.PzManager.getSummaryListNum());
		ret.put("nowpage", Integer.valueOf(nowpage));
		return ret;    	
    }
    /**
     * Uses the same pruning as getAcctXml but applies no filters. Every leaf is kept, and a branch
     * is kept only if some leaf under it exists. Each row has three cells: name, code and account
     * name.
     */
    private Map getSummaryXml(List summaryList){
 		StringBuffer result = new StringBuffer();
		boolean allFlag = false;
		for (int i = 0; i < summaryList.size(); i++)
		{
			Map item = (Map)summaryList.get(i);
			String cGUID = item.get("cGUID").toString();
			String cName = escapeXml(item.get("cName").toString());
			String cCode = item.get("cCode").toString();
			String iLeaf = item.get("iLeaf").toString();
			// A missing Acct_cName leaves a single space, so the third cell is never empty.
			String cAcctName = " ";
			if (item.get("Acct_cName") != null)
				cAcctName = escapeXml(item.get("Acct_cName").toString());
			if (iLeaf.equals("1"))
			{
				allFlag = true;
				result.append("<row id=\"").append(cGUID).append("\">");
				result.append("<cell>").append(cName).append("</cell>");
				result.append("<cell>").append(cCode).append("</cell>");
				result.append("<cell>").append(cAcctName).append("</cell>");
				result.append("</row>");
			}
			else
			{
				Map map = getSummaryXml(this.PzManager.getSummaryList(cGUID));
				boolean mapAllFlag = ((Boolean)map.get("allFlag")).booleanValue();
				if (mapAllFlag)
				{
					allFlag = true;
					result.append("<row id=\"").append(cGUID).append("\">");
					result.append("<cell>").append(cName).append("</cell>");
					result.append("<cell>").append(cCode).append("</cell>");
					result.append("<cell>").append(cAcctName).append("</cell>");
					result.append((String)map.get("XML"));
					result.append("</row>");
				}
			}
		}
		Map retMap = new HashMap();
		retMap.put("allFlag", Boolean.valueOf(allFlag));
		retMap.put("XML", result.toString());
		return retMap;    	
    }
    
    
	/**
	 * 获取辅助核算单据、分类
	 */
	public Map getFzhsType(Map conMap){
		// Loads the assist type and chooses its classification table and the item field that
		// points at it, by an exact, case-sensitive match on cSQLTableName. Four tables are
		// mapped; any other table gets empty classTable and classField. cRemark is copied as
		// condition, and the system parameter GL_VoucherInputAssistDisp is added. The manager's
		// map is filled in and returned as is.
		String cGUID = conMap.get("cGUID").toString();
		Map mf = this.PzManager.getFzhsType(cGUID);
		String classTable = "";
		String classField = "";
		String cSQLTableName = mf.get("cSQLTableName").toString();
		if (cSQLTableName.equals("CM_Employee"))
		{
			classTable = "CM_Department";
			classField = "cDeptGUID";
		}
		if (cSQLTableName.equals("CM_Customer"))
		{
			classTable = "CM_CustomerClass";
			classField = "cClassGUID";
		}
		if (cSQLTableName.equals("CM_Supplier"))
		{
			classTable = "CM_SupplierClass";
			classField = "cClassGUID";
		}
		if (cSQLTableName.equals("CM_Material"))
		{
			classTable = "CM_MatClass";
			classField = "cMatCGUID";
		}
		mf.put("classTable", classTable);
		mf.put("classField", classField);
		mf.put("condition", mf.get("cRemark"));
		mf.put("GL_VoucherInputAssistDisp", this.PzManager.getCS("GL_VoucherInputAssistDisp"));
		return mf;
	}

	public Map getSingleFzhs(Map conMap){
		String tableName = conMap.get("cSQLTableName").toString();
		// A missing condition stays null and goes to getFzhsRootList that way.
		String condition = conMap.get("condition")==null?null:conMap.get("condition").toString();
		StringBuffer result = new StringBuffer();
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		Map map = getSingleFzhsXml(tableName, this.PzManager.getFzhsRootList(tableName, condition));
		result.append((String)map.get("XML"));
		result.append("</rows>");
		Map ret = new HashMap();
		ret.put("xml", result.toString());

		return ret;	
	}
	/**
	 * Uses the same pruning as getSummaryXml, over one assist table. For CM_Material, matched
	 * case-insensitively, the trimmed spec is added in parentheses, so name "Bolt" with spec " M8
	 * " gives "Bolt(M8)".
	 */
	private Map getSingleFzhsXml(String fzhsSQLTableName, List fzhsItemList){
		StringBuffer result = new StringBuffer();
		String cName = "";
		boolean allFlag = false;

		for (int i = 0; i < fzhsItemList.size(); i++)
		{
			Map item = (Map)fzhsItemList.get(i);
			String cGUID = item.get("cGUID").toString();
			String cCode = item.get("cCode").toString();
			cName = item.get("cName").toString();
			if ("CM_Material".equalsIgnoreCase(fzhsSQLTableName)) {
				cName += (item.get("cSpec") == null ? "" : "("+item.get("cSpec").toString().trim()+")");
			}
			// A null or empty short name falls back to the full name, spec included. Escaping
			// comes after the fallback, so each value is escaped exactly once.
			String cSName = item.get("cSName")==null || item.get("cSName").toString().length()==0?cName:item.get("cSName").toString();
			cName = escapeXml(cName);
			cSName = escapeXml(cSName);
			String iLeaf = item.get("iLeaf").toString();

			if (iLeaf.equals("1"))
			{
				allFlag = true;
				result.append("<row id=\"").append(cGUID).append("\">");
				result.append("<userdata name=\"cSName\">").append(cSName).append("</userdata>");
				result.append("<cell>").append(cCode).append("</cell>");
				result.append("<cell>").append(cName).append("</cell>");
				result.append("<cell>").append(cSName).append("</cell>");
				result.append("</row>");
			}
			else
			{
				Map map = getSingleFzhsXml(fzhsSQLTableName,  this.PzManager.getFzhsListByGUID(fzhsSQLTableName, cGUID));
				boolean mapAllFlag = ((Boolean)map.get("allFlag")).booleanValue();
				if (mapAllFlag)
				{
					allFlag = true;
					result.append("<row id=\"").append(cGUID).append("\">");
					result.append("<userdata name='cSName'>").append(cSName).append("</userdata>");
					result.append("<cell>").append(cCode).append("</cell>");
					result.append("<cell>").append(cName).append("</cell>");
					result.append("<cell>").append(cSName).append("</cell>");
					result.append((String)map.get("XML"));
					result.append("</row>");
				}
			}
		}
		HashMap retMap = new HashMap();
		retMap.put("allFlag", Boolean.valueOf(allFlag));
		retMap.put("XML", result.toString());
		return retMap;
	}
	
	/**
	 * Builds the class tree for classTable and, when cSQLTableName is given, the first grid of its
	 * items. nowpage defaults to 0 and pagesize to 40. For nowpage, only a null or an empty String
	 * counts as absent.
	 */
	public Map getDoubleFzhsTree(Map conMap){
		int nowpage = 0;
		if ((conMap.get("nowpage") != null) && (!"".equals(conMap.get("nowpage"))))
			nowpage = Integer.parseInt(conMap.get("nowpage").toString());
		int pagesize = 40;
		if ((conMap.get("pagesize") != null) && (!"".equals(conMap.get("pagesize").toString())))
			pagesize = Integer.parseInt(conMap.get("pagesize").toString());
		String cDeptGUID = "";
		String cDeptGUID_selected = conMap.get("cDeptGUID_selected") == null ? "":conMap.get("cDeptGUID_selected").toString();
		String classTable = conMap.get("classTable").toString();
		String condition = conMap.get("condition")==null?null:conMap.get("condition").toString();
		StringBuffer result = new StringBuffer();
		HashMap ret = new HashMap();
		List fzhsRootList = this.PzManager.getFzhsRootList(classTable, condition);
		// The tree's root element has id "0", and the items are nested inside it.
		result.append("<?xml version='1.0' encoding='UTF-8'?><tree id=\"0\">");
		result.append(getDoubleFzhsTreeXml(classTable, fzhsRootList));
		result.append("</tree> ");

		ret.put("xml", result.toString());
		// gridXML is added only when the grid builder returned xml. totalNum stays 0 when there is
		// no table or getTotalNum gives null or an empty string.
		if (conMap.get("cSQLTableName") != null && conMap.get("cSQLTableName").toString().length()>0)
		{
			Map  userPageMap = getOneFzhsGridByDict(conMap.get("cSQLTableName").toString(), pagesize, nowpage);
			if (userPageMap != null&&userPageMap.get("xml")!=null)
				ret.put("gridXML", userPageMap.get("xml"));
		}
		int totalrow = 0;
		if (conMap.get("cSQLTableName") != null && conMap.get("cSQLTableName").toString().length()>0)
		{
			String temp = this.PzManager.getTotalNum(conMap.get("cSQLTableName").toString());
			if ((temp != null) && (temp.length() > 0))
				totalrow = Integer.parseInt(temp);
		}
		ret.put("nowpage", Integer.valueOf(nowpage));
		ret.put("totalNum", Integer.valueOf(totalrow));
		return ret;
	}
	/**
	 * Writes every node, with no pruning. The text attribute is "[code]name" with ASCII brackets,
	 * and the code recurses whenever iLeaf is "0".
	 */
	private String getDoubleFzhsTreeXml(String fzhsSQLTableName, List fzhsItemList){
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < fzhsItemList.size(); i++)
		{
			Map item = (Map)fzhsItemList.get(i);
			String cGUID = item.get("cGUID").toString();
			String cCode = item.get("cCode").toString();
			String cName = escapeXml(item.get("cName").toString());
			String iLeaf = item.get("iLeaf").toString();
			result.append("<item id=\"").append(cGUID).append("\" ");
			result.append("text=\"").append("[").append(cCode).append("]").append(cName).append("\">");
			if (iLeaf.equals("0"))
				result.append(getDoubleFzhsTreeXml(fzhsSQLTableName,  this.PzManager.getFzhsListByGUID(fzhsSQLTableName, cGUID)));
			result.append("</item>");
		}
		return result.toString();
	}
	/**
	 * Lists, unpaged, every item of cSQLTableName whose classField equals classGUID. All three
	 * keys are required.
	 */
	public Map getDoubleFzhsGrid(Map conMap){
		String fzhsSQLTableName = conMap.get("cSQLTableName").toString();
		String classField = conMap.get("classField").toString();
		String cDeptGUID = conMap.get("classGUID").toString();
		
		StringBuffer result = new StringBuffer();
		List recordData = this.PzManager.getFzhsList(fzhsSQLTableName, classField, cDeptGUID);
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		String cName = "";
		for (int i = 0; i < recordData.size(); i++) {
			Map item = (Map)recordData.get(i);
			String cGUID = item.get("cGUID").toString();
			String cCode = item.get("cCode").toString();
			cName = item.get("cName").toString();
			if ("CM_Material".equalsIgnoreCase(fzhsSQLTableName)) {
				cName += (item.get("cSpec") == null ? "" : "("+item.get("cSpec").toString().trim()+")");
			}
			String cSName = item.get("cSName")==null || item.get("cSName").toString().length()==0?cName:item.get("cSName").toString();
			cName = escapeXml(cName);
			cSName = escapeXml(cSName);
			result.append("<row id=\"").append(cGUID).append("\">");
			result.append("<userdata name=\"cSName\">").append(cSName).append("</userdata>");
			result.append("<cell>").append(cCode).append("</cell>");
			result.append("<cell>").append(cName).append("</cell>");
			result.append("<cell>").append(cSName).append("</cell>");
			result.append("</row>");
		}
		result.append("</rows>");
		HashMap ret = new HashMap();
		ret.put("xml", result.toString());

		return ret;	}

	public Map getDoubleFzhsGridByDict(Map conMap){
		// Defaults are page size 2 and page 0. totalrow is fetched first because getFzhsListByDict
		// takes it as an argument.
		int pagesize = 2;
		int nowpage = 0;
		int totalrow = 0;
		if ((conMap.get("nowpage") != null) && (conMap.get("nowpage").toString().length() > 0))
			nowpage = Integer.parseInt(conMap.get("nowpage").toString());
		if ((conMap.get("pagesize") != null) && (conMap.get("pagesize").toString().length() > 0))
			pagesize = Integer.parseInt(conMap.get("pagesize").toString());
		String fzhsSQLTableName = conMap.get("cSQLTableName").toString();
		String classField = conMap.get("classField").toString();
		String cDeptGUID = conMap.get("classGUID").toString();
		StringBuffer result = new StringBuffer();
		String temp = this.PzManager.getFzhsTotalRow(fzhsSQLTableName, classField, cDeptGUID);
		if ((temp != null) && (temp.length() > 0))
			totalrow = Integer.parseInt(temp);
		List recordData = this.PzManager.getFzhsListByDict(fzhsSQLTableName, classField, cDeptGUID, pagesize, nowpage, totalrow);
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		for (int i = 0; i < recordData.size(); i++) {
			Map<?, ?> item = (Map<?, ?>)recordData.get(i);
			
			String cGUID = item.get("cGUID").toString();
			String cCode = item.get("cCode").toString();
			String cName = item.get("cName").toString();
			String spec = "";
			if ("CM_Material".equalsIgnoreCase(fzhsSQLTableName)) {
				cName += (item.get("cSpec") == null ? "" : "("+item.get("cSpec").toString().trim()+")");
				// The spec cell keeps the untrimmed cSpec in parentheses while the name gets the
				// trimmed form. Spec " M8" gives name "Bolt(M8)" and spec cell "( M8)".
				spec = (item.get("cSpec") == null ? "" : "("+item.get("cSpec").toString()+")");
			}
			String cSName = item.get("cSName")==null || item.get("cSName").toString().length()==0?cName:item.get("cSName").toString();
			cName = escapeXml(cName);
			cSName = escapeXml(cSName);
			result.append("<row id=\"").append(cGUID).append("\">");
			result.append("<userdata name=\"cSName\">").append(cSName).append("</userdata>");
			result.append("<cell>").append(cCode).append("</cell>");
			result.append("<cell>").append(cName).append("</cell>");
			result.append("<cell>").append(cSName).append("</cell>");
			result.append("<cell>").append(spec).append("</cell>");
			result.append("</row>"); 
		}
		result.append("</rows>");
		HashMap ret = new HashMap();
		ret.put("xml", result.toString());
		
		ret.put("totalrow", Integer.valueOf(totalrow));
		ret.put("nowpage", Integer.valueOf(nowpage));
		return ret;
	}
	
	public Map getOneFzhsGrid(String fzhsSQLTableName,String classField){
		StringBuffer result = new StringBuffer();
		
		List recordData = null;
		// classField must not be null. A non-empty value selects getOneFzhsListForEmp, and an
		// empty one selects getOneFzhsList.
		if (!"".equals(classField) && (classField.length()!=0))
			recordData = this.PzManager.getOneFzhsListForEmp(fzhsSQLTableName, classField);
		else{
			recordData = this.PzManager.getOneFzhsList(fzhsSQLTableName);
		}
	
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		String cName = "";
		for (int i = 0; i < recordData.size(); i++) {
			Map item = (Map) recordData.get(i);
			String cGUID = item.get("cGUID").toString();
			String cCode = item.get("cCode").toString();
			cName = item.get("cName").toString();
			if ("CM_Material".equalsIgnoreCase(fzhsSQLTableName)) {
				cName += (item.get("cSpec") == null ? "" : "("+item.get("cSpec").toString().trim()+")");
			}
			String cSName = item.get("cSName")==null || item.get("cSName").toString().length()==0?cName:item.get("cSName").toString();
			cName = escapeXml(cName);
			cSName = escapeXml(cSName);
			result.append("<row id=\"").append(cGUID).append("\">");
			result.append("<userdata name=\"cSName\">").append(cSName).append("</userdata>");
			result.append("<cell>").append(cCode).append("</cell>");
			result.append("<cell>").append(cName).append("</cell>");
			result.append("<cell>").append(cSName).append("</cell>");
			result.append("</row>");
		}
		result.append("</rows>");
		HashMap ret = new HashMap();
		ret.put("xml", result.toString());
		return ret;
	}

	/**
	 * Builds one page of a flat list. Unlike the other grid builders, the short-name fallback
	 * happens before the spec is added, and the spec is not trimmed. With cSName "B" and spec
	 * "M8", the short name becomes "B(M8)". With no cSName, "Bolt" becomes "Bolt(M8)" in both name
	 * cells.
	 */
	public Map getOneFzhsGridByDict(String fzhsSQLTableName, int pagesize, int nowpage){
		StringBuffer result = new StringBuffer();
		List recordData = this.PzManager.getOneFzhsListByDict(fzhsSQLTableName, pagesize, nowpage);
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		for (int i = 0; i < recordData.size(); i++) {
			Map item = (Map)recordData.get(i);
			String cGUID = item.get("cGUID").toString();
			String cCode = item.get("cCode").toString();
			String cName = item.get("cName").toString();
			String cSName = item.get("cSName")==null || item.get("cSName").toString().length()==0?cName:item.get("cSName").toString();
			String spec = "";
			if ("CM_Material".equalsIgnoreCase(fzhsSQLTableName)) {
				cName += (item.get("cSpec") == null ? "" : "("+item.get("cSpec").toString()+")");
				cSName += (item.get("cSpec") == null ? "" : "("+item.get("cSpec").toString()+")");
				spec = (item.get("cSpec") == null ? "" : "("+item.get("cSpec").toString()+")");
			}
			cName = escapeXml(cName);
			cSName = escapeXml(cSName);
			result.append("<row id=\"").append(cGUID).append("\">");
			result.append("<userdata name=\"cSName\">").append(cSName).append("</userdata>");
			result.append("<cell>").append(cCode).append("</cell>");
			result.append("<cell>").append(cName).append("</cell>");
			result.append("<cell>").append(cSName).append("</cell>");
			result.append("<cell>").append(spec).append("</cell>");
			result.append("</row>");
		}
		result.append("</rows>");
		HashMap ret = new HashMap();
		ret.put("xml", result.toString());
		return ret;
	}
	
	/**
	 * Returns the manager's getACFzhsMap result for the account in cGUID unchanged.
	 */
	public Map getACFzhsMap(Map conMap){
		String acctGUID = conMap.get("cGUID").toString();
		Map ret = new HashMap();
		return this.PzManager.getACFzhsMap(acctGUID);
	}
}
