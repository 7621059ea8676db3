/*
 * Supplies child nodes for an account tree. The root id '000000' lists account types, an
 * account-type id lists that type's top-level accounts, and any other id is treated as an account
 * full code whose direct children are listed. An optional comma-separated acctItemType on the bus
 * narrows the tree to accounts whose leaves carry all the given item types, using the derived
 * table from the static getAcctItemTypes, which AcctGridFetcher also reuses. When access is '1',
 * the SQL is limited to the GUIDs that the method sends under cGUIDs before it is resolved into an
 * Eso.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.system.security.dataright.DataService;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.tree.AbstractTreeFetcher;
import com.meltavan.platform.view.basicWidget.tree.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 带科目类型的树右键查询数据获取类
 */
public class AcctTreeFetcher extends AbstractTreeFetcher {   
	
	@SuppressWarnings("unchecked")
	protected List<Node> getSubNode(DataMsgBus bus, String id) {
		DbSvr dbsvr=(DbSvr)Context.getBean("dbsvr");
		List<Node> l=new ArrayList<Node>();
		//是否需要控制权限，access传输的为1则需要
		boolean access=false;
		if("1".equals(bus.getString("access"))){
			access=true;
		}
		// Type nodes use the type GUID as their id, so expanding one later reaches the isAcctType
		// branch; their arguments carry the GUID and the flag '1'.
		if("000000".equals(id)){
		    List ll=dbsvr.getListResult("select cGUID,cCode,cName from GL_AccountType a1 order by a1.cCode asc",new Object[]{});
		    if(ll==null||ll.isEmpty()){
		    	return l;
		    }
		    for(Iterator iterator=ll.iterator();iterator.hasNext();){
			    Map m=(Map)iterator.next();
			    Node n=new Node();
			    n.setId((String)m.get("cGUID"));
			    n.setFolder(false);
			    n.setText(((String)m.get("cCode"))+" "+((String)m.get("cName")));
			    n.setArguments(new String[]{(String)m.get("cGUID"),"1"});
			    l.add(n);
		    }
		}
		else{
			String sql=null;
			
			String acctItemType=(String)bus.getString("acctItemType");
			
			String acctItemTypes=getAcctItemTypes(acctItemType);
		
			//科目类型下第一级科目
			if(isAcctType(id)){
				sql="select cFullCode,cCode,cName,iLeaf,cAcctTypeGUID from gl_account a1 where cAcctTypeGUID = '"+id+"' and cParentID = '000000' ";
				if(StringUtil.isNotBlank(acctItemTypes)){
					// With item types, a1 ranges over leaf accounts that have contacts or items
					// and pass the al filter, and a2 over each account whose full code prefixes
					// a1's. This takes in a1 itself and its ancestors, and distinct collapses the
					// many leaves under one ancestor so each top-level a2 of the type appears
					// once.
					sql=new StringBuilder("select distinct a2.cFullCode,a2.cCode,a2.cName,a2.iLeaf,a2.cAcctTypeGUID from gl_account a1 join ").append(acctItemTypes)
						.append("on al.cAcctGUID=a1.cGUID left join gl_account a2 on a1.cFullCode like a2.cFullCode+'%' ")
						.append(" where a1.iLeaf=1 and (a1.iContact=1 or a1.iAcctItem=1) and a2.cAcctTypeGUID = '")
						.append(id).append("' and a2.cParentID = '000000' ").toString();
				}
			}
			//科目下级科目
			else{
				if(id!=null&&id.length()>0){
					// Account nodes use the full code as their id, so it is looked up again to get
					// the GUID that cParentID holds.
					id=dbsvr.getStringResult("select cGUID from gl_account a1 where cFullCode like ?", new Object[]{id});
				}
				
				if(StringUtil.isBlank(acctItemTypes)){
					sql="select cFullCode,cCode,cName,iLeaf,cAcctTypeGUID from gl_account a1 where cParentID = '"+id+"' ";
				}
				//带核算项目类型过滤，需要取得所有子科目
				else{
					// This uses the same ancestor join as the type branch, but keeps only a2 rows
					// whose parent is the resolved GUID, so a child appears only if some
					// qualifying leaf lies under it.
					sql=new StringBuilder("select distinct a2.cFullCode,a2.cCode,a2.cName,a2.iLeaf,a2.cAcctTypeGUID from gl_account a1 join ").append(acctItemTypes)
						.append("on al.cAcctGUID=a1.cGUID left join gl_account a2 on a1.cFullCode like a2.cFullCode+'%' ")
						.append(" where a1.iLeaf=1 and (a1.iContact=1 or a1.iAcctItem=1) and a2.cParentID =  '").append(id).append("' ").toString();
				}

			}
			//控制权限
			if(access){
				sql+=" and $in(a1.cGUID,cGUIDs) ";
				// Only the item-type SQL uses the alias a2, and then both aliases are limited, so
				// an ancestor outside cGUIDs is hidden even when a leaf under it is allowed.
				if(sql.indexOf("a2")!=-1){
					sql+=" and $in(a2.cGUID,cGUIDs) ";
				}
			}
			
			if(sql.indexOf("a2")!=-1){
				sql+=" order by a2.cCode asc";
			}
			else{
				sql+=" order by a1.cCode asc";
			}
			//设置所有的权限id
			bus.send("cGUIDs", DataService.getDataRightStringList("ASJQX", "cAcctGUID"));
			Eso eso=new SqlInfo(sql).getEso(bus);
		  
			List ll=dbsvr.getListResult(eso.getSql(),eso.getParams());
		    if(ll==null||ll.isEmpty()){
		    	return l;
		    }
		    for(Iterator iterator=ll.iterator();iterator.hasNext();){
			    Map m=(Map)iterator.next();
			    Node n=new Node();
			    n.setId((String)m.get("cFullCode"));
			    n.setFolder("1".equals(String.valueOf(m.get("iLeaf"))));
			    n.setText(((String)m.get("cCode"))+" "+((String)m.get("cName")));
			    // Account nodes carry their code and the flag '0', against the GUID and '1' on
			    // type nodes.
			    n.setArguments(new String[]{(String)m.get("cCode"),"0"});
			    l.add(n);
		    }		
		}
		return l;
	}


	@Override
	public void setValue(String key, String value) {
		
	}

	
	/**
	 * id是否为科目类型
	 * @param id
	 * @return
	 */
	private boolean isAcctType(String id){
		return DbSvr.getDbService(null).isHasResult("select 1 from GL_AccountType where cGUID = ?", new Object[]{id});
	}

	/**
	 * Builds a derived table aliased al that lists the accounts whose gl_accountline rows match
	 * all the given item type GUIDs. Each GUID adds an OR term with its quotes doubled,
	 * replaceFirst then drops the leading 'or', and having count(*) must equal the number of
	 * GUIDs. For 'A,B' this gives (select a.cAcctGUID from (select cAcctGUID from gl_accountline
	 * where cAcctItemTypeGUID='A' or cAcctItemTypeGUID='B') a group by a.cAcctGUID having
	 * count(*)=2) al. Blank input yields an empty string.
	 */
	public static String getAcctItemTypes(String acctItemType){
		String acctItemTypes=null;
		if(StringUtil.isNotBlank(acctItemType)){
			StringBuilder sb=new StringBuilder("(select a.cAcctGUID from (select cAcctGUID from gl_accountline where ");
			String[] acctItemTypesArray=acctItemType.split(",");
			for(String str:acctItemTypesArray){
				sb=sb.append(" or cAcctItemTypeGUID='").append(str.replace("'", "''")).append("'");
			}
			sb=sb.append(") a group by a.cAcctGUID having count(*)=").append(acctItemTypesArray.length).append(") al ");
			
			acctItemTypes=sb.toString().replaceFirst("or","");
		}
		else{
			acctItemTypes="";
		}

		return acctItemTypes;
	}

}
