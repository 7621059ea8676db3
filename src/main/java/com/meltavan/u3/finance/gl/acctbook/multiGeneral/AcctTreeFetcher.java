/*
 * Builds the account tree one level at a time for the multi-column ledger setup. The tree is
 * limited to accounts tied to the account items on the bus. getSubNode first loads those matched
 * accounts. At the root id "000000" it lists account types. Under a type GUID it lists that type's
 * top-level accounts. Under an account full code it lists that account's children. Each listed
 * account must be the matched account itself or a prefix ancestor of one. isAcctType tells a type
 * GUID apart from an account full code by looking the id up in GL_AccountType.
 */
package com.meltavan.u3.finance.gl.acctbook.multiGeneral;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.tree.AbstractTreeFetcher;
import com.meltavan.platform.view.basicWidget.tree.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AcctTreeFetcher extends AbstractTreeFetcher {
    public AcctTreeFetcher() {
    }

    /**
     * Returns an empty list whenever the matched-account query gives no rows, whatever parentId
     * is, because both branches need at least one row.
     */
    protected List<Node> getSubNode(DataMsgBus bus, String parentId) {
        DbSvr dbSvr = (DbSvr)Context.getBean("dbsvr");
        // The rows carry cFullCode values that later become the prefix filter for every level
        // below the root.
        List rows = dbSvr.queryForList("finance_gl_acctbook_multi_general_setup.getAcctsByAcctItems", bus);
        List nodes = new ArrayList();
        List listResult;
        Map map;
        Node node;
        String sql2;
        // The else branch runs only for the root id "000000" with at least one matched account.
        if(!"000000".equals(parentId) || rows == null || rows.size() <= 0) {
            if(rows != null && rows.size() > 0) {
                String sql = null;
                // A type GUID selects that type's accounts whose parent id is "000000", with
                // {cGUID} bound to the type GUID by the bus.send below.
                if(this.isAcctType(parentId)) {
                    String whereSql = "";
                    for (Map<String, Object> row : (List<Map<String, Object>>) rows) {
                        // Quotes are doubled so a full code stays inside its literal. Each row
                        // adds one OR term, e.g. matched code 1001001 keeps candidate 1001 because
                        // '1001001' like '1001'+'%' is true.
                        whereSql = whereSql + (whereSql.isEmpty() ? "" : " or ") + "\'" + String.valueOf(row.get("cFullCode")).replace("\'", "\'\'") + "\' like cFullCode+\'%\' ";
                    }
                    sql = "select cFullCode,cCode,cName,iLeaf,cAcctTypeGUID from GL_Account where cAcctTypeGUID = {cGUID} and cParentID = \'000000\' and (" + whereSql + ") order by cCode asc";
                } else {
                    if(parentId != null && parentId.length() > 0) {
                        sql2 = "select cGUID from gl_account where cFullCode like ?";
                        // The node id of an account is its full code, so it is turned into the
                        // account's cGUID to match cParentID. LIKE with no wildcard in the
                        // argument behaves as equality.
                        parentId = dbSvr.getStringResult(sql2, new Object[]{parentId});
                    }

                    sql2 = "select cFullCode,cCode,cName,iLeaf,cAcctTypeGUID from GL_Account where cParentID = {cGUID:\'\'} ";
                    String whereSql = "";

                    // only accounts that are ancestors of (or equal to) one of the matched accounts
                    for (Map<String, Object> row : (List<Map<String, Object>>) rows) {
                        String fullCode = String.valueOf(row.get("cFullCode")).replace("\'", "\'\'");
                        if (whereSql == "") {
                            whereSql = (whereSql + "\'" + fullCode + "\' like cFullCode+\'%\' ");
                        } else {
                            whereSql = (whereSql + " or \'" + fullCode + "\' like cFullCode+\'%\' ");
                        }
                    }

                    sql = sql2 + " and (" + whereSql + ") order by cCode asc";
                }

                // Must run before getEso so the {cGUID} placeholder in either query picks up the
                // type GUID or the looked-up account GUID.
                bus.send("cGUID", parentId);
                Eso eso = new SqlInfo(sql).getEso(bus);
                listResult = dbSvr.getListResult(eso.getSql(), eso.getParams());
                if(listResult == null || listResult.isEmpty()) {
                    return nodes;
                }
                Node node2;
                for (Map<String, Object> row : (List<Map<String, Object>>) listResult) {
                    node2 = new Node();
                    node2.setId((String) row.get("cFullCode"));
                    // The node is marked as a folder only when iLeaf is 1 (compared as text).
                    node2.setFolder("1".equals(String.valueOf(row.get("iLeaf"))));
                    node2.setText((String) row.get("cCode") + " " + (String) row.get("cName"));
                    // The second argument "0" marks an account node; the type nodes below use "1".
                    node2.setArguments(new String[]{(String) row.get("cFullCode"), "0", (String) row.get("cAcctTypeGUID")});
                    nodes.add(node2);
                }
            }
        } else {
            // root level: list the account types
            sql2 = "select cGUID,cCode,cName from GL_AccountType order by cCode asc";
            listResult = dbSvr.getListResult(sql2, new Object[0]);
            if(listResult != null && !listResult.isEmpty()) {
                for (Object o : listResult) {
                    map = (Map) o;
                    node = new Node();
                    node.setId((String) map.get("cGUID"));
                    node.setFolder(false);
                    node.setText((String) map.get("cCode") + " " + (String) map.get("cName"));
                    // Type nodes carry the type GUID both as id and as first argument. This id is
                    // what isAcctType recognises when the node is expanded.
                    node.setArguments(new String[]{(String) map.get("cGUID"), "1"});
                    nodes.add(node);
                }
            }
        }

        return nodes;
    }

    public void setValue(String name, String value) {
    }

    /**
     * Uses the default DbSvr service rather than the "dbsvr" bean; true when any account type has
     * this cGUID.
     */
    private boolean isAcctType(String str) {
        DbSvr dbSvr = DbSvr.getDbService(null);
        return dbSvr.isHasResult("select 1 from GL_AccountType where cGUID = ?", new Object[]{str});
    }
}
