/*
 * Builds what a tree-plus-grid dictionary page needs from a Table configuration, which DictUtil
 * loads from the web application's real path, and answers the page's later requests. loadDict
 * produces the grid column strings, option lists, toolbar XML and click script, tree XML (through
 * setXmlData and the recursive getTreeXml), form HTML (setHtml) and default values.
 * getTreeNodeGridData pages the rows under one tree node and renders them through setOneDictMap
 * and getListXml. The save, read, delete and status methods each reload the Table, may call an
 * IdictYwBus bean named by the table's ywclass, and stop early with a "msg" entry when that bean
 * returns one; DictManager, injected through setManager, does all data access.
 */
package com.meltavan.platform.base.service;

import com.meltavan.platform.base.mapping.Event;
import com.meltavan.platform.base.mapping.Field;
import com.meltavan.platform.base.mapping.Item;
import com.meltavan.platform.base.mapping.Relating;
import com.meltavan.platform.base.mapping.Tab;
import com.meltavan.platform.base.mapping.Table;
import com.meltavan.platform.base.util.DictUtil;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 树列表式、树形式辞典管理
 */
public class TreeAndGridService {
	/**
	 * Performs every query and write in this class; it stays null until setManager is called, so
	 * that call must come before any other method.
	 */
	private DictManager dictManager;
	
	public void setManager(DictManager dictManager) {
		this.dictManager = dictManager;
	}
	
	/**
	 * 初始化加载辞典数据
	 * @param param
	 * dict:辞典配置名
	 * @return
	 */
	public Map loadDict(Map param) throws Exception{
		Map rtn=new HashMap();
		// The param map must hold "dict"; a missing key fails on toString. The real path comes
		// from the current session's servlet context, so this needs an active session.
		String dictName=param.get("dict").toString();
		String path=SessUtil.getSession().getServletContext().getRealPath("/");
		Table table = null;
		try {
			// A configuration that is missing or fails to load is turned into a fixed "msg" entry
			// and an early return, so the result then has no "table" and none of the page strings.
			table=DictUtil.getTable(path, dictName);
			rtn.put("table", table);
		}catch (Exception e) {
			rtn.put("msg", "\u6ca1\u6709\u5b9a\u4e49\u914d\u7f6e\u6587\u4ef6\u6216\u914d\u7f6e\u6587\u4ef6\u5b9a\u4e49\u9519\u8bef");
			return rtn;
		}
		
		//gridhead:设置列表表头字符串
		StringBuffer sb_gridhead=new StringBuffer();
		//gridwidth:设置列表表头宽度字符串
		StringBuffer sb_gridwidth=new StringBuffer();
		//gridwebtype:设置列表列定义字符串
		StringBuffer sb_gridwebtype=new StringBuffer();
		//gridalign:设置列表列对齐方式字符串
		StringBuffer sb_gridalign=new StringBuffer();
		// For each shown grid column of type coro or co, holds its column index and its option
		// list.
		List coroL=new ArrayList();
		// The first flag puts a comma between entries but not before the first one, so the four
		// strings always have the same number of entries, one per shown column.
		boolean first=true;
		// Counts only shown fields, so coIndex is the position in the grid rather than in the
		// field list: with fields A shown, B hidden and C shown as coro, C gets coIndex 1.
		int inti=0;
		for(Field field:table.getField()){
			if(field.getGridshow().equals("Y")){
				if(first==true){
					first=false;
				}else{
					sb_gridhead.append(",");
					sb_gridwidth.append(",");
					sb_gridwebtype.append(",");
					sb_gridalign.append(",");
				}
				sb_gridhead.append(field.getCnname());
				sb_gridwidth.append(field.getGridwidth());
				sb_gridwebtype.append(field.getGridtype());
				sb_gridalign.append(field.getGridalign());
				
				//配置有选框
				if(field.getGridtype().equals("coro")||field.getGridtype().equals("co")){
					Map tmapo=new HashMap();
					tmapo.put("coIndex", inti);
					// The first "~" segment picks the option source. With "0" the second segment
					// is an inline list of code:name pairs joined by "#", so "0~1:Yes#0:No" gives
					// {dm=1,mc=Yes} and {dm=0,mc=No}. With "1" the second segment goes to
					// dictManager.getList. Any other prefix still adds the map, but with no
					// coList.
					String[] coroarray=field.getSeltable().split("~");
					if(coroarray[0].equals("0")){
						List tl=new ArrayList();
						String[] options=coroarray[1].split("#");
						for(int i=0;i<options.length;i++){
							Map tmap=new HashMap();
							// Every inline option needs a colon; an option without one has no
							// items[1] and throws.
							String[] items=options[i].split(":");
							tmap.put("dm", items[0]);
							tmap.put("mc", items[1]);
							tl.add(tmap);
						}
						tmapo.put("coList", tl);
					}else if(coroarray[0].equals("1")){
						tmapo.put("coList", this.dictManager.getList(coroarray[1]));
					}
					coroL.add(tmapo);
				}
				inti++;
			}
		}
		rtn.put("gridHeadStr", sb_gridhead.toString());
		rtn.put("gridWidthStr", sb_gridwidth.toString());
		rtn.put("gridWebTypeStr", sb_gridwebtype.toString());
		rtn.put("gridAlignStr", sb_gridalign.toString());
		rtn.put("coroL", coroL);
		StringBuffer toolbar_XML=new StringBuffer();
		StringBuffer toolbar_Script=new StringBuffer();
		toolbar_XML.append("<?xml version='1.0' encoding='UTF-8'?><response success='true'><menu>");
		// The generated script defines window.onButtonClick and chooses a branch by item id. For
		// each item onclick wins over langclick. An item with neither still appears in the toolbar
		// XML but gets no branch.
		toolbar_Script.append("window.onButtonClick=function(item){var itemId=item.id;");
		for(Item item:table.getItem()){
			toolbar_XML.append("<item id='").append(item.getId()).append("' name='").append(item.getName()).append("' icon='").append(item.getIcon()).append("'></item>");
			if(item.getOnclick()!=null){
				toolbar_Script.append("if(itemId=='").append(item.getId()).append("'){").append(item.getOnclick()).append("}");
			}else if(item.getLangclick()!=null){
				toolbar_Script.append("if(itemId=='").append(item.getId()).append("'){").append(item.getLangclick()).append("}");
			}
		}
		toolbar_XML.append("</menu></response>");
		toolbar_Script.append("};");
		rtn.put("toolbarXML", toolbar_XML.toString());
		rtn.put("toolbarScript", toolbar_Script.toString());
		//设置树xml串
		this.setXmlData(rtn, table, param);
		//设置新增编辑窗口html代码
		this.setHtml(table, rtn);
		//设置默认值加载
		Map defaultMap=new HashMap();
		// Only fields with a non-blank default are included, and the value is stored untrimmed.
		for(Field f:table.getField()){
			if(f.getDefaultvalue()!=null&&f.getDefaultvalue().trim().length()>0){
				defaultMap.put(f.getName(), f.getDefaultvalue());
			}
		}
		rtn.put("formInitData", defaultMap);
		return rtn;
	}

	/**
	 * 数列表、树形式表：获取某一树节点下相关数据列表
	 * @param param
	 * dict:辞典配置名
	 * treeGUID:树节点guid
	 * current:当前页
	 * pagesize:每页条数
	 * @return
	 */
	public Map getTreeNodeGridData(Map param) throws Exception{
		Map rtn=new HashMap();
		String dictName=param.get("dict").toString();
		// The param map must also hold "treeGUID", "current" and "pagesize"; the two numbers must
		// parse as integers.
		String treeGUID=param.get("treeGUID").toString();
		//载入配置文件
		Table table=null;
		String path=SessUtil.getSession().getServletContext().getRealPath("/");
		table=DictUtil.getTable(path, dictName);
		
		int inti_current=Integer.parseInt(param.get("current").toString());
		int inti_pagesize=Integer.parseInt(param.get("pagesize").toString());
		//取得当前父节点下辞典表数据条数
		int TotalNumber=this.dictManager.getTreeNodeGridTotalRow(table, treeGUID);
		//取得当前父节点下辞典表数据，组装成xml
		if(inti_pagesize==0){
			inti_pagesize=table.getPagesize();
		}
		if(inti_pagesize==-1){
			inti_pagesize=TotalNumber;
		}
		int rn=0;
		if(inti_pagesize>0){
			// This is ceiling division. With 45 rows and a page size of 20, 45%20 is 5, giving 2+1
			// = 3 pages, and a requested page 5 is clamped to 3. With 0 rows the page count is 0,
			// so current is clamped to 0 and then raised to 1.
			rn=(TotalNumber%inti_pagesize==0?(TotalNumber/inti_pagesize):(TotalNumber/inti_pagesize+1));
			if(inti_current>rn){
				inti_current=rn;
			}
			if(inti_current==0){
				inti_current=1;
			}
		}
		rtn.put("current", inti_current);
		rtn.put("pagesize", inti_pagesize);
		rtn.put("totalrow", TotalNumber);
		rtn.put("pagenum", rn);
		List listData=this.dictManager.getTreeNodeGridList(table, treeGUID, inti_current, inti_pagesize, TotalNumber);
		for(Object t:listData){
			Map tmap=(Map)t;
			// Rewrites each row in place, turning dates, numbers and reference keys into display
			// text before the XML is built.
			this.setOneDictMap(table, tmap);
		}
		String xmlStr=this.getListXml(listData, table);
		rtn.put("gridXML", xmlStr);
		return rtn;
	}
	
	/**
	 * 保存（新增、编辑）辞典表信息
	 * @param param
	 * dict:辞典配置名
	 * saveMap:待保存数据
	 * @return
	 */
	public Map saveDict(Map param) throws Exception{
		Map rtn=new HashMap();
		String dictName=param.get("dict").toString();
		Map saveMap=(Map)param.get("saveMap");
		//载入配置文件
		Table table=null;
		String path=SessUtil.getSession().getServletContext().getRealPath("/");
		table=DictUtil.getTable(path, dictName);
		//保存动作分类
		String doType="";
		// A non-empty value in the table's guid field marks an update; an absent or empty value
		// marks an insert.
		if(saveMap.get(table.getGuidfield())!=null&&saveMap.get(table.getGuidfield()).toString().length()>0){
			doType="update";
		}else{
			doType="insert";
		}
		//在此添加相关业务类操作
		if(table.getYwclass()!=null&&!table.getYwclass().equals("")){
			// The bean name comes from the configuration and must resolve to an IdictYwBus. Its
			// addItem or editItem result must not be null, and a non-empty msg stops the save
			// before anything is written.
			IdictYwBus ywbus=(IdictYwBus)Context.getBean(table.getYwclass());
			Map before_map=null;
			if(doType.equals("insert")){
				before_map=ywbus.addItem(table, saveMap);
			}else if(doType.equals("update")){
				before_map=ywbus.editItem(table, saveMap);
			}
			if(before_map.get("msg")!=null&&before_map.get("msg").toString().length()>0){
				rtn.put("msg", before_map.get("msg"));
				return rtn;
			}
		}
		
		if(doType.equals("insert")){
			// A key is generated only for inserts and written into saveMap, so the stored row
			// carries it. After an insert the result map stays empty.
			String tguid=SimpleKey.getInstance().genKey();
			saveMap.put(table.getGuidfield(), tguid);
			this.dictManager.addItem(table,saveMap);
		}else if(doType.equals("update")){
			this.dictManager.saveItem(table, saveMap);
			// After an update the row is read back and formatted so the client can redraw one grid
			// row. tlist holds one string per shown field, in the same order as the header from
			// loadDict, with "" for null or empty values.
			Map tData=this.dictManager.getOneDict(table, saveMap.get(table.getGuidfield()).toString());
			this.setOneDictMap(table, tData);
			List tlist = new ArrayList();
			for(Field field:table.getField()){
				Object obj=tData.get(field.getName());
				if(field.getGridshow().equals("Y")){
					if(obj!=null&&obj.toString().length()>0){
						tlist.add(tData.get(field.getName()).toString());						
					}else{
						tlist.add("");	
					}
				}
			}
			rtn.put("gridOneList", tlist);
		}
		return rtn;
	}
	
	/**
	 * 获取指定guid的辞典表信息
	 * @param param
	 * dict:辞典配置名
	 * cGUID:记录guid
	 * @return
	 */
	public Map getOneDict(Map param) throws Exception{
		String dictName=param.get("dict").toString();
		// The record key is read from "cGUID", and the "dict" key is also required.
		String guid=param.get("cGUID").toString();
		//载入配置文件
		Table table=null;
		String path=SessUtil.getSession().getServletContext().getRealPath("/");
		table=DictUtil.getTable(path, dictName);
		//获取数据
		Map tmap=this.dictManager.getOneDict(table, guid);
		// A record that no longer exists yields a map holding only a fixed "msg".
		if(tmap==null){
			Map msgMap=new HashMap();
			msgMap.put("msg", "\u8be5\u8bb0\u5f55\u5df2\u7ecf\u4e0d\u5b58\u5728");
			return msgMap;
		}
		for(Field f:table.getField()){
			Object t=tmap.get(f.getName());
			// A date value longer than 10 characters keeps only its first 10 characters. A
			// bigdecimal value is reformatted with the field's gridprecision only when its text is
			// longer than 10 characters.
			if(f.getDbdata().equals("date")){
				if(t!=null&&t.toString().length()>10){
					tmap.put(f.getName(),t.toString().substring(0,10));
				}
			}else if(f.getDbdata().equals("bigdecimal")){
				if(t!=null&&t.toString().length()>10){
					tmap.put(f.getName(), DictUtil.formatNumber(t, Integer.parseInt(f.getGridprecision())));
				}
			}
			// For refer fields the "~" segments are the key column, code column, name column and
			// table, at indices 0 to 3. The raw key is replaced by a cGUID/cCode/cName map, which
			// holds empty strings when no row matches.
			if(f.getFormtype().equals("refer")){
				String[] info=f.getSeltable().split("~");
				Map feitem=this.dictManager.getMap("select * from "+info[3]+" where "+info[0]+"='"+String.valueOf(tmap.get(f.getName())).replace("'", "''")+"'");
				Map sitem=new HashMap();
				if(feitem!=null){
					//合并成 cGUID、cCode、cName
					sitem.put("cGUID",feitem.get(info[0]));
					sitem.put("cCode",feitem.get(info[1]));
					sitem.put("cName",feitem.get(info[2]));
				}else{
					//合并成 cGUID、cCode、cName
					sitem.put("cGUID","");
					sitem.put("cCode","");
					sitem.put("cName","");
				}
				tmap.put(f.getName(),sitem);
			}else if(f.getFormtype().equals("referselect")){
				List tlist = new ArrayList();
				String[] nameList=t==null?new String[0]:t.toString().split(",");
				String[] data = f.getSeltable().split("~");
				for(String name:nameList){
					Map p = this.dictManager.getMap("select * from "+data[2]+" where "+data[0]+"='"+name.replace("'", "''")+"'");
					if(p!=null){
						Map item=new HashMap();
						item.put("dm", p.get(data[0]).toString());
						item.put("mc", p.get(data[1]).toString());
						tlist.add(item);
					}
				}
				tmap.put(f.getName(),tlist);
			}
		}
		
		//在此添加相关业务类操作
		if(table.getYwclass()!=null&&!table.getYwclass().equals("")){
			IdictYwBus ywbus=(IdictYwBus)Context.getBean(table.getYwclass());
			// The bean's editItemPre result is returned with the record under "readOnlyMap".
			Map readOnlyMap=ywbus.editItemPre(table, tmap);
			tmap.put("readOnlyMap", readOnlyMap);
		}
		
		return tmap;
	}
	
	/**
	 * 删除指定guid的辞典表历史数据,可以同时删除多条数据
	 * @param param
	 * dict:辞典配置名
	 * ids:记录guid，逗号分隔
	 * @return
	 */
	public Map delDictItem(Map param) throws Exception{
		Map rtn=new HashMap();
		String dictName=param.get("dict").toString();
		// Takes comma-separated record keys; each one is checked and deleted on its own.
		String[] ids=param.get("ids").toString().split(",");
		//载入配置文件
		Table table=null;
		String path=SessUtil.getSession().getServletContext().getRealPath("/");
		table=DictUtil.getTable(path, dictName);
		StringBuffer msg=new StringBuffer();
		int sucnum=0;
		for(int i=0;i<ids.length;i++){
			//在此添加相关业务类操作
			if(table.getYwclass()!=null&&!table.getYwclass().equals("")){
				IdictYwBus ywbus=(IdictYwBus)Context.getBean(table.getYwclass());
				// A msg from the bean's delItem returns at once. Keys handled before it stay
				// deleted, and in this return sucDel is not set.
				Map before_map=ywbus.delItem(table, ids[i]);
				if(before_map.get("msg")!=null&&before_map.get("msg").toString().length()>0){
					msg.append(before_map.get("msg").toString()+"\n");
					rtn.put("rtnmsg",msg.toString());
					return rtn;
				}
			}
			//业务类操作结束
			boolean isRel=false;
			// Relating entries are checked in order. The first entry that reports a reference adds
			// one message line and stops the check, so the record is kept and the loop moves on to
			// the next key. rtnmsg collects these lines, and sucDel counts the keys that were
			// deleted.
			if(table.getRelating()!=null){
				for(int k=0;k<table.getRelating().size();k++){
					Relating re=table.getRelating().get(k);
					isRel=this.dictManager.getRelaingItem(table, re, ids[i]);
					if(isRel){
						if(re.getRelfieldname()!=null&&re.getRelfieldname().length()>0){
							msg.append("\u8be5\u8bb0\u5f55\u88ab[ ")
								.append(re.getReltablename())
								.append(" ]\u7684[ ")
								.append(re.getRelfieldname())
								.append(" ]\u5f15\u7528\uff0c\u4e0d\u80fd\u5220\u9664\uff01\n");
						}else{
							msg.append("\u8be5\u8bb0\u5f55\u88ab[ ")
								.append(re.getReltablename())
								.append(" ]\u7684\u76f8\u5173\u5b57\u6bb5\u5f15\u7528\uff0c\u4e0d\u80fd\u5220\u9664\uff01\n");
						}
						break;
					}
				}
			}
			if(!isRel){
				this.dictManager.delItems(table, ids[i]);
				sucnum++;
			}
		}
		rtn.put("rtnmsg",msg.toString());
		rtn.put("sucDel",sucnum);
		return rtn;
	}
	
	/**
	 * 禁用、启用辞典表数据
	 * @param param
	 * dict:辞典配置名
	 * ids:记录guid
	 * nowStatus:当前状态
	 * @return
	 */
	public Map forbidItem(Map param) throws Exception{
		Map ttmap=new HashMap();
		String dictName=param.get("dict").toString();
		// Despite its name, this holds one record key, used as a single value in the lookup.
		String ids=param.get("ids").toString();
		int statusForbid=Integer.parseInt(param.get("nowStatus").toString());
		//载入配置文件
		Table table=null;
		String path=SessUtil.getSession().getServletContext().getRealPath("/");
		table=DictUtil.getTable(path, dictName);
		// The row is read again so that a status changed by someone else since the client loaded
		// it can be detected.
		Map temp=this.dictManager.getMap("select * from "+table.getName()+" where "+table.getGuidfield()+"='"+ids.replace("'", "''")+"'");
		if(temp==null){
			ttmap.put("msg", "\u8be5\u8bb0\u5f55\u5df2\u7ecf\u88ab\u5220\u9664");
			return ttmap;
		}else{
			// The status column must be present and numeric. A mismatch with nowStatus 1 or 0
			// returns a fixed msg asking for a refresh; a mismatch with any other nowStatus goes
			// on.
			if(Integer.parseInt(temp.get(table.getStatusfield()).toString())!=statusForbid){
				if(statusForbid==1){//禁用
					ttmap.put("msg", "\u8be5\u8bb0\u5f55\u5df2\u7ecf\u7981\u7528\uff0c\u8bf7\u5237\u65b0\u6570\u636e");
					return ttmap;
				}else if(statusForbid==0){//启用
					ttmap.put("msg", "\u8be5\u8bb0\u5f55\u5df2\u7ecf\u542f\u7528\uff0c\u8bf7\u5237\u65b0\u6570\u636e");
					return ttmap;
				}
			}
		}
		//在此添加相关业务类操作
		if(table.getYwclass()!=null&&!table.getYwclass().equals("")){
			IdictYwBus ywbus=(IdictYwBus)Context.getBean(table.getYwclass());
			Map before_map=ywbus.forbidItem(table, ids, statusForbid);
			if(before_map.get("msg")!=null&&before_map.get("msg").toString().length()>0){
				ttmap.put("msg", before_map.get("msg"));
				return ttmap;
			}
		}
		// Writes the opposite status: nowStatus 1 becomes 0 and any other value becomes 1, so
		// nowStatus 0 writes 1. On success the result map is empty.
		this.dictManager.forbidItem(table, ids, statusForbid==1?0:1);
		return ttmap;
	}
	
	//组织listData的xml
	private String getListXml(List listData,Table table){
		StringBuffer sb_data = new StringBuffer();
		boolean has_status=false;
		// has_status controls the iStatus userdata. Rows whose status text is not "1" are drawn in
		// red, and that status value must not be null.
		if(table.getStatusfield()!=null&&table.getStatusfield().trim().length()>0){
			has_status=true;
		}
		sb_data.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		if(listData!=null){
			for(int i=0,inti=listData.size();i<inti;i++){
				Map td=(Map)listData.get(i);
				String colorstr="";
				if(table.getStatusfield()!=null&&table.getStatusfield().length()>0){
					if(!td.get(table.getStatusfield()).toString().equals("1")){
						colorstr=" style='color:#FF0000'";
					}
				}
				// The row id and the cell values are escaped. Cells appear only for shown fields,
				// in field order, so they line up with the header strings from loadDict. A null
				// list gives an empty rows element.
				sb_data.append("<row id='").append(escapeXml(td.get(table.getGuidfield()))).append("'").append(colorstr).append(">");
				if(has_status){
					sb_data.append("<userdata name='iStatus'>").append(td.get(table.getStatusfield())).append("</userdata>");
				}
				for(Field field:table.getField()){
					if(field.getGridshow().equals("Y")){
						sb_data.append("<cell>").append(escapeXml(td.get(field.getName()))).append("</cell>");
					}
				}
				sb_data.append("</row>");
			}
		}
		sb_data.append("</rows>");
		return sb_data.toString();
	}
	
	/**
	 * Returns "" for null. "&" is replaced first so entities added by the later replacements are
	 * not escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
	 */
	private String escapeXml(Object o){
		if(o==null){
			return "";
		}
		return o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * 获取参照字段的数据
	 * @param param
	 * guidfield:guid字段名
	 * codefield:编码字段名
	 * namefield:名称字段名
	 * table:参照表名
	 * value:编码值
	 * @return
	 */
	public Map getReferData(Map param){
		Map rtn=new HashMap();
		String guidfield=param.get("guidfield").toString();
		String codefield=param.get("codefield").toString();
		String namefield=param.get("namefield").toString();
		String rtable=param.get("table").toString();
		String rvalue=param.get("value").toString().trim();
		// The table and code field names must start with a letter or underscore and contain only
		// letters, digits, underscores and dots. The trimmed value is bound as a query parameter,
		// and guidfield and namefield are used only as keys into the returned row.
		if (!rtable.matches("[A-Za-z_][A-Za-z0-9_.]*") || !codefield.matches("[A-Za-z_][A-Za-z0-9_.]*"))
			throw new IllegalArgumentException("invalid table or field name");
		Map temp=this.dictManager.getMap("select * from "+rtable+" where "+codefield+"=?", rvalue);
		// When no row matches the code, a fixed "msg" is returned instead of the three values.
		if(temp==null){
			rtn.put("msg", "\u53c2\u7167\u6570\u636e\u4e0d\u5b58\u5728");
			return rtn;
		}
		//合并成 cGUID、cCode、cName
		rtn.put("cGUID", temp.get(guidfield));
		rtn.put("cCode", temp.get(codefield));
		rtn.put("cName", temp.get(namefield));
		return rtn;
	}
	
	/**
	 * 刷新必要的select
	 * @param param
	 * dict:辞典配置名
	 * @return
	 */
	public Map refreshSelect(Map param) throws Exception{
		Map rtn=new HashMap();
		String dictName=param.get("dict").toString();
		Table table=null;
		String path=SessUtil.getSession().getServletContext().getRealPath("/");
		table=DictUtil.getTable(path, dictName);
		// Every field needs a seltable here, or split fails. Only fields whose first segment is
		// "1" are reloaded, keyed by field name, and inline lists are skipped.
		for(Field field:table.getField()){
			String[] info=field.getSeltable().split("~");
			if(info[0].equals("1")){
				List tlist=this.dictManager.getList(info[1]);
				rtn.put(field.getName(), tlist);
			}
		}
		return rtn;
	}

	private void setHtml(Table t,Map p){
		StringBuffer addEditHtml=new StringBuffer();
		
		// Records each tab's name and text in configuration order for the client.
		String[][] tabArray=new String[t.getTab().size()][2];
		for(int i=0;i<t.getTab().size();i++){
			Tab tab = t.getTab().get(i);
			String tabName=tab.getName();
			String tabText=tab.getText();
			tabArray[i][0]=tabName;
			tabArray[i][1]=tabText;
			addEditHtml.append("<div id='").append(tabName).append("' class='ylayout-inactive-content'>");
			// The first row of four empty cells fixes column widths of 15/35/15/35 percent, so
			// each row holds two label and input pairs.
			addEditHtml.append("<table><tr><td width='15%'>&nbsp;</td><td width='35%'>&nbsp;</td><td width='15%'>&nbsp;</td><td width='35%'>&nbsp;</td></tr>");
			int inti=0;
			for(int m=0;m<t.getField().size();m++){
				Field field = t.getField().get(m);
				// A field goes into the tab whose name matches its tabname. The guid field is left
				// out here and added at the end as one hidden input.
				if(field.getTabname().equals(tabName)&&!field.getName().equals(t.getGuidfield())){
					// inti counts fields placed in this tab: an even count before a field opens a
					// row, and an even count after it closes one. With three fields, a row opens
					// before the first, closes after the second and opens before the third, and
					// that last row is never closed.
					if(inti%2==0){
						addEditHtml.append("<tr>");
					}
					StringBuffer eventtext =new StringBuffer();
					if(field.getEvent()!=null){
						for(Event event:field.getEvent()){
							eventtext.append(" ").append(event.getName()).append("=").append("\"").append(event.getText()).append("\"");
						}
					}
					String isnonull = "&nbsp;";
					// Required fields get a red asterisk after the label.
					if(field.getNonull().equals("Y")){
						isnonull = "<label style='color:red'>*</label>";
					}
					addEditHtml.append("<td align='right'>").append(field.getCnname()).append(":").append(isnonull).append("</td>");
					String formtype = field.getFormtype();
					// A formtype not matched below still gets a label cell and still counts toward
					// the two-per-row layout.
					if(formtype.equals("text")){
						addEditHtml.append("<td><input type='text' style='width:180' id='").append(field.getName()).append("'").append(eventtext.toString()).append("></td>");
					}else if(formtype.equals("int")){
						addEditHtml.append("<td><input type='text' style='width:180' style='ime-mode:Disabled' maxlength=").append(field.getInputlimit()).append(" id='").append(field.getName()).append("' onkeypress = 'return regInput1(this, ").append("String.fromCharCode(event.keyCode))' ").append(eventtext.toString()).append("></td>");
					}else if(formtype.equals("bigdecimal")){
						// inputlimit "a~b" gives integer digits and decimal digits. maxlength
						// a+b+1 leaves room for the point, so "8~2" gives maxlength 11 and
						// regInput5(this,8,2).
						String[] intRag = field.getInputlimit().split("~");
						int inta=Integer.parseInt(intRag[0]);
						int intb=Integer.parseInt(intRag[1]);
						addEditHtml.append("<td><input type='text' style='width:180' style='ime-mode:Disabled' maxlength=").append(inta+intb+1).append(" id='").append(field.getName()).append("' onkeypress='return regInput5(this,").append(inta).append(",").append(intb).append(")' onpaste='return false;'").append(eventtext.toString()).append("></td>");
					}else if(formtype.equals("textarea")){
						addEditHtml.append("<td><textarea rows=3 style='width:180;height:53' id='").append(field.getName()).append("'").append(eventtext.toString()).append("></textarea></td>");
					}else if(formtype.equals("refer")){
						String[] info=field.getSeltable().split("~");
						// The four seltable segments are passed to referBlur in the same order
						// that getOneDict uses for refer fields.
						addEditHtml.append("<td><input type='text' style='width:160' cGUID='' cCode='' cName='' id='").append(field.getName()).append("' value=''").append(eventtext.toString()).append(" onblur=\"referBlur(this,'").append(info[0]).append("','").append(info[1]).append("','").append(info[2]).append("','").append(info[3]).append("',this.value)\" onfocus=\"referFocus(this)\"><img src='../img/refer.gif' onClick=\"").append(field.getRefer()).append("\"/></td>");
					}else if(formtype.equals("referselect")){
						// The delete button walks the options from last to first, so removing one
						// does not shift the indices still to be visited.
						addEditHtml.append("<td><select disabled style='width:140' id='").append(field.getName()).append("' size=3 multiple=true ").append(eventtext.toString()).append("></select><img src='../img/refer.gif' onClick=\"").append(field.getRefer()).append("\"/><img src='../img/Delete.gif' onClick=\"var ops=$('").append(field.getName()).append("').options;for(var i=ops.length-1;i>=0;i--){if(ops[i].selected){ops[i]=null;}}\"/></td>");
					}else if(formtype.equals("checkbox")){
						addEditHtml.append("<td><input type='checkbox' id='").append(field.getName()).append("' value=''").append(eventtext.toString()).append("></td>");
					}else if(formtype.equals("select")||formtype.equals("multiselect")){
						addEditHtml.append("<td><select style='width:180' id='").append(field.getName()).append("' ");
						if(formtype.equals("multiselect")){
							addEditHtml.append("size=3 multiple=true ");
						}
						addEditHtml.append(eventtext.toString()).append(">");
						//加载option
						String[] tarray=field.getSeltable().split("~");
						// Uses the same seltable format as the grid options. Only a single select
						// gets an empty first choice; a multiselect does not.
						if(tarray[0].equals("0")){
							String[] svalue=tarray[1].split("#");
							if(formtype.equals("select")){
								addEditHtml.append("<option value=''>--\u8bf7\u9009\u62e9--</option>");
							}
							for(int k=0;k<svalue.length;k++){
								String[] value=svalue[k].split(":");
								addEditHtml.append("<option value='").append(value[0]).append("'>").append(value[1]).append("</option>");
							}
						}else if(tarray[0].equals("1")){
							List temp=this.dictManager.getList(tarray[1]);
							if(formtype.equals("select")){
								addEditHtml.append("<option value=''>--\u8bf7\u9009\u62e9--</option>");
							}
							for(int k=0;k<temp.size();k++){
								Map z = (Map) temp.get(k);
								addEditHtml.append("<option value='").append(z.get("dm")).append("'>").append(z.get("mc")).append("</option>");
							}
						}
						
						addEditHtml.append("</select></td>");
					}else if(formtype.equals("date")){
						addEditHtml.append("<td><input type='text' style='width:160' id='").append(field.getName()).append("'").append(eventtext.toString()).append(">");
						// The button opens calendar.html as a modal dialog and copies any chosen
						// value into the input.
						addEditHtml.append("<img src='../img/refer.gif' onClick=\"var selDate=showModalDialog('calendar.html', 'yyyy-mm-dd' ,'dialogWidth:286px;dialogHeight:221px;status:no;help:no;');if(selDate!=null)$('").append(field.getName()).append("').value=selDate;\" /></td>");
					}
					inti++;
					if(inti%2==0){
						addEditHtml.append("</tr>");
					}
				}
			}
			addEditHtml.append("</table>").append("</div>");
		}
		if(t.getGuidfield()!=null&&t.getGuidfield().trim().length()>0){
			addEditHtml.append("<input type='hidden' style='width:180' id='").append(t.getGuidfield()).append("'>");
		}
		p.put("addedithtml", addEditHtml.toString());
		p.put("tabArray", tabArray);
		
	}
	
	private void setXmlData(Map rtn,Table t,Map p){
		StringBuffer sb_treexml = new StringBuffer();
		sb_treexml.append("<?xml version='1.0' encoding='UTF-8'?><tree id=\"0\">");
		// Gets the top-level nodes. When there is exactly one, it is marked select='1' so the
		// client preselects it.
		List rs = this.dictManager.getTreeData(t);
		boolean isOne=false;
		if(rs!=null&&rs.size()==1){
			isOne=true;
		}
		for(Object o:rs){
			Map tmap=(Map)o;
			String xml=getTreeXml(t, tmap, isOne);
			sb_treexml.append(xml);
		}
		sb_treexml.append("</tree>");
		rtn.put("treeXML", sb_treexml.toString());
	}
	
	private String getTreeXml(Table t, Map data,boolean isOne){
		StringBuffer return_xml=new StringBuffer();
		String isselect="";
		if(isOne){
			isselect=" select='1'";
		}
		// The node id comes from the treeguid column. The text joins the values of the treename
		// columns with no separator, so "cCode,cName" shows the code directly followed by the
		// name, and each of those values must be non-null.
		String dataid=data.get(t.getTreeguid()).toString();
		String datatext="";
		String[] nameTemp=t.getTreename().split(",");
		for(String temp:nameTemp){
			datatext=datatext+data.get(temp).toString();
		}
		return_xml.append("<item id='").append(dataid).append("' text='").append(escapeXml(datatext)).append("'").append(isselect).append(">");
		// Recurses with one child query per node. Children are never preselected.
		List xltemp = this.dictManager.getTreeNextList(t, dataid);
		for(Object o:xltemp){
			Map odata=(Map)o;
			String tStr=getTreeXml(t,odata,false);
			return_xml.append(tStr);
		}
		return_xml.append("</item>");
		return return_xml.toString();
	}
	
	/**
	 * Rewrites tData in place for display. The dates and numbers follow the same rules as
	 * getOneDict, but reference fields become plain names here.
	 */
	private void setOneDictMap(Table t,Map tData){
		for(Field f:t.getField()){
			Object o=tData.get(f.getName());
			if(f.getDbdata().equals("date")){
				if(o!=null&&o.toString().length()>10){
					tData.put(f.getName(),o.toString().substring(0,10));
				}
			}else if(f.getDbdata().equals("bigdecimal")){
				if(o!=null&&o.toString().length()>10){
					tData.put(f.getName(), DictUtil.formatNumber(o,Integer.parseInt(f.getGridprecision())));
				}
			}
			// A refer field is replaced by the name column (segment 2) of the matching row, or by
			// "" when no row matches.
			if(f.getFormtype().equals("refer")){//参照
				String[] info=f.getSeltable().split("~");
				Map feitem=this.dictManager.getMap("select * from "+info[3]+" where "+info[0]+"='"+String.valueOf(tData.get(f.getName())).replace("'", "''")+"'");
				if(feitem!=null){
					tData.put(f.getName(),feitem.get(info[2]));
				}else{
					tData.put(f.getName(),"");
				}
			}else if(f.getFormtype().equals("multiselect")||f.getFormtype().equals("referselect")){//多选、参照多选
				if(tData.get(f.getName())!=null){
					String[] nc=tData.get(f.getName()).toString().split(",");
					String[] info=f.getSeltable().split("~");
					StringBuffer nameBuffer = new StringBuffer();
					for(String temp:nc){
						Map feitem = null;
						if(f.getFormtype().equals("multiselect")){
							feitem=this.dictManager.getMap("select * from "+info[4]+" where "+info[2]+"='"+temp.replace("'", "''")+"'");
							if(feitem!=null){
								nameBuffer.append(feitem.get(info[3])).append(",");
							}
						}else if(f.getFormtype().equals("referselect")){
							feitem=this.dictManager.getMap("select * from "+info[2]+" where "+info[0]+"='"+temp.replace("'", "''")+"'");
							if(feitem!=null){
								nameBuffer.append(feitem.get(info[1])).append(",");
							}
						}
					}
					String t_name = nameBuffer.toString();
					if(t_name.length()>0){
						t_name = t_name.substring(0, t_name.length()-1);
					}
					tData.put(f.getName(), t_name);
				}
			}
		}
	}
}
