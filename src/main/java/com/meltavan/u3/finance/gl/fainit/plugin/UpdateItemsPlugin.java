/*
 * Checks and fills in each row map passed to doBeforeEach, writes changed dimension columns to the
 * database, and normalizes the row's numeric fields. A row first passes a timestamp comparison
 * against the stored record. It then gets a fresh timestamp and, where needed, a new key and
 * defaults taken from the shared DataMsgBus. Each dimension GUID present is checked by isExisted
 * against its master table, and any GUID that differs from its _old value adds a column to an
 * UPDATE that runs at once for the row's cGUID. Finally, the initial values are signed by two
 * direction factors, and all quantities and amounts are rounded half-up before being put back into
 * the same row map.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.bill.IBeforeEach;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Row hook: doBeforeEach receives one row map plus the DataMsgBus shared by the whole operation
 * and changes the row in place. It rejects a row only by throwing CodeException.
 */
public class UpdateItemsPlugin extends SqlPlugin implements IBeforeEach {

    /**
     * Accepts and discards any name/value setting; nothing in the class reads configuration.
     */
    public void setValue(String name, String value) {
    }

    @Override
    public boolean doBeforeEach(DataMsgBus dataMsgBus, Map eachRow) {
        // Each current dimension value starts as "" rather than null. So when a row has no current
        // value but does have an _old value, the comparison still runs: cDeptGUID absent with
        // cDeptGUID_old "D1" gives "D1".equals("") false, and the column is set to "".
        String cDeptGUID = "";
        String cCustGUID = "";
        String cSupGUID = "";
        String cEmpGUID = "";
        String cProjGUID = "";
        String cHSSmallClassGUID = "";
        String cHSBigClassGUID = "";
        String cHSBill1GUID = "";
        String cHSBill2GUID = "";
        String cMateGUID = "";
        String cProduct1GUID = "";
        String cStorGUID = "";
        String CRevenueGUID = "";
        String CRevenueGUID_old = "";
        String CFuntionOutGUID = "";
        String CFuntionOutGUID_old = "";
        String CEcomomicOutGUID = "";
        String CEcomomicOutGUID_old = "";
        String cAccItemGUID1 = "";
        String cAccItemGUID1_old = "";
        String cAccItemGUID2 = "";
        String cAccItemGUID2_old = "";
        String cAccItemGUID3 = "";
        String cAccItemGUID3_old = "";
        String cAccItemGUID4 = "";
        String cAccItemGUID4_old = "";
        String cAccItemGUID5 = "";
        String cAccItemGUID5_old = "";
        String cAccItemGUID6 = "";
        String cAccItemGUID6_old = "";
        String cAccItemGUID7 = "";
        String cAccItemGUID7_old = "";
        String cAccItemGUID8 = "";
        String cAccItemGUID8_old = "";
        String cAccItemGUID9 = "";
        String cAccItemGUID9_old = "";
        String cAccItemGUID10 = "";
        String cAccItemGUID10_old = "";
        // updateSql collects "column=?" fragments joined by commas, and updateParams holds their
        // values in the same order. Binding is positional, so each fragment and its value must be
        // appended together.
        String updateSql = "";
        List<Object> updateParams = new ArrayList<Object>();

        // Maps each dimension's id field name to its display name, used only as an argument of the
        // dimension error messages. The query runs on every row call, and both columns must be
        // non-null for toString to succeed.
        List listResult = this.getDbService().getListResult("select cIDFieldName,cName from gl_acctitemtype", new Object[0]);
        Map<String, String> idField2NameMap = new HashMap<String, String>();
        for (Iterator it = listResult.iterator(); it.hasNext();) {
            Map map = (Map) it.next();
            idField2NameMap.put(map.get("cIDFieldName").toString(), map.get("cName").toString());
        }

        // Concurrency check for rows that carry a timestamp. The value stored for the row's cGUID,
        // read through the named query, must equal the row's cTimeStamp exactly; a missing record
        // (null) or any difference throws. Rows with no or blank cTimeStamp skip the check.
        if (eachRow.containsKey("cTimeStamp") && !StringUtils.isBlank((String) eachRow.get("cTimeStamp"))) {
            String cTimeStamp_inDB = this.getDbService().queryForString("finance_gl_fainit_search.35_1", new Object[]{eachRow.get("cGUID")});
            if (cTimeStamp_inDB == null || !cTimeStamp_inDB.equals(eachRow.get("cTimeStamp").toString())) {
                throw new CodeException("finance_gl_fainit_11", new String[0]);
            }
        }

        // Stamped only after the comparison above, so the stored value is checked against what the
        // client sent. A later call for this row must then present this new value. Only string
        // equality is ever tested, so the nanoTime value is not used as a clock.
        eachRow.put("cTimeStamp", System.nanoTime() + "");

        // A row without a key gets a generated cGUID and is flagged new; the timestamp check above
        // is skipped for such rows unless they carried a cTimeStamp.
        if (!eachRow.containsKey("cGUID") || StringUtils.isBlank((String) eachRow.get("cGUID"))) {
            eachRow.put("cGUID", SimpleKey.getInstance().genKey());

            eachRow.put("iNewFlag", Boolean.valueOf(true));
        }

        // When the row has no account, account, currency and unit all come from the bus. This
        // overwrites any currency or unit already in the row, and cCurGUID may become null here,
        // which the currency fallback below then repairs.
        if (!eachRow.containsKey("cAcctGUID") || StringUtils.isBlank((String) eachRow.get("cAcctGUID"))) {
            eachRow.put("cAcctGUID", (String) dataMsgBus.getValue("cAcctGUID"));
            eachRow.put("cCurGUID", (String) dataMsgBus.getValue("cCurGUID"));
            if (dataMsgBus.getValue("cUomGUID") != null) {
                eachRow.put("cUomGUID", (String) dataMsgBus.getValue("cUomGUID"));
            } else {
                eachRow.put("cUomGUID", null);
            }
        }
        // iYear and iMonth are copied as a pair, so a row with a blank iYear also loses its own
        // iMonth. The cast means iYear must be held as a String when present.
        if ((!eachRow.containsKey("iYear")) || (StringUtils.isBlank((String) eachRow.get("iYear")))) {
            eachRow.put("iYear", dataMsgBus.getValue("iYear"));
            eachRow.put("iMonth", dataMsgBus.getValue("iMonth"));
        }
        // Currency must end up non-null: the bus cCurGUID is used first, then cNativeCurGUID,
        // which must then be present on the bus or toString throws.
        if ((!eachRow.containsKey("cCurGUID")) || (eachRow.get("cCurGUID") == null) || (StringUtils.isBlank((String) eachRow.get("cCurGUID")))) {
            if (dataMsgBus.getValue("cCurGUID") != null) {
                eachRow.put("cCurGUID", (String) dataMsgBus.getValue("cCurGUID"));
            } else {
                eachRow.put("cCurGUID", dataMsgBus.getValue("cNativeCurGUID").toString());
            }
        }
        // Unlike currency, the unit may legitimately stay null when the bus has none.
        if ((!eachRow.containsKey("cUomGUID")) || (eachRow.get("cUomGUID") == null) || (StringUtils.isBlank((String) eachRow.get("cUomGUID")))) {
            if (dataMsgBus.getValue("cUomGUID") != null) {
                eachRow.put("cUomGUID", (String) dataMsgBus.getValue("cUomGUID"));
            } else {
                eachRow.put("cUomGUID", null);
            }
        }
        // Assigned only when at least one dimension column changed.
        String sql;
        // Pattern repeated for every dimension below: a non-null value must be a String naming an
        // active leaf record (iLeaf=1, iStatus=1) in that dimension's table. Otherwise the error
        // carries the row's display name for it (which must then be present) and the type name
        // looked up from idField2NameMap.
        if (eachRow.get("cDeptGUID") != null) {
            cDeptGUID = (String) eachRow.get("cDeptGUID");
            if (!isExisted(cDeptGUID, "CM_Department")) {

                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cDeptName").toString(), idField2NameMap.get("cDeptGUID")});
            }
        }
        // A change is a non-null _old value that differs from the current one. The row is then
        // flagged new and the column is queued for the UPDATE. Example: old "D1", new "D2" gives
        // updateSql "cDeptGUID=?" and params ["D2"].
        if ((eachRow.get("cDeptGUID_old") != null) && (!((String) eachRow.get("cDeptGUID_old")).equals(cDeptGUID))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cDeptGUID=?";
            updateParams.add(cDeptGUID);
        }
        // Customer dimension, checked against CM_Customer in the same way.
        if (eachRow.get("cCustGUID") != null) {
            cCustGUID = (String) eachRow.get("cCustGUID");
            if (!isExisted(cCustGUID, "CM_Customer")) {

                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cCustName").toString(), idField2NameMap.get("cCustGUID")});
            }
        }
        // The comma is added only when earlier fragments exist, so the first changed column never
        // starts with a separator.
        if ((eachRow.get("cCustGUID_old") != null) && (!((String) eachRow.get("cCustGUID_old")).equals(cCustGUID))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cCustGUID=?";
            updateParams.add(cCustGUID);
        }
        // Supplier dimension, checked against CM_Supplier.
        if (eachRow.get("cSupGUID") != null) {
            cSupGUID = (String) eachRow.get("cSupGUID");
            if (!isExisted(cSupGUID, "CM_Supplier")) {
                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cSupName").toString(), idField2NameMap.get("cSupGUID")});
            }
        }
        if ((eachRow.get("cSupGUID_old") != null) && (!((String) eachRow.get("cSupGUID_old")).equals(cSupGUID))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cSupGUID=?";
            updateParams.add(cSupGUID);
        }
        // Employee dimension, checked against CM_Employee.
        if (eachRow.get("cEmpGUID") != null) {
            cEmpGUID = (String) eachRow.get("cEmpGUID");
            if (!isExisted(cEmpGUID, "CM_Employee")) {

                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cEmpName").toString(), idField2NameMap.get("cEmpGUID")});
            }
        }
        if ((eachRow.get("cEmpGUID_old") != null) && (!((String) eachRow.get("cEmpGUID_old")).equals(cEmpGUID))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cEmpGUID=?";
            updateParams.add(cEmpGUID);
        }
        // Material dimension, checked against CM_Material.
        if (eachRow.get("cMateGUID") != null) {
            cMateGUID = (String) eachRow.get("cMateGUID");
            if (!isExisted(cMateGUID, "CM_Material")) {

                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cMateName").toString(), idField2NameMap.get("cMateGUID")});
            }
        }
        if ((eachRow.get("cMateGUID_old") != null) && (!((String) eachRow.get("cMateGUID_old")).equals(cMateGUID))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cMateGUID=?";
            updateParams.add(cMateGUID);
        }
        // Storehouse dimension, checked against CM_Storehouse.
        if (eachRow.get("cStorGUID") != null) {
            cStorGUID = (String) eachRow.get("cStorGUID");
            if (!isExisted(cStorGUID, "CM_Storehouse")) {

                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cStorName").toString(), idField2NameMap.get("cStorGUID")});
            }
        }
        if ((eachRow.get("cStorGUID_old") != null) && (!((String) eachRow.get("cStorGUID_old")).equals(cStorGUID))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cStorGUID=?";
            updateParams.add(cStorGUID);
        }
        // CRevenueGUID, CFuntionOutGUID and CEcomomicOutGUID are all validated against the same
        // GL_ReveOutAcctType table but are stored as separate columns.
        if (eachRow.get("CRevenueGUID") != null) {
            CRevenueGUID = (String) eachRow.get("CRevenueGUID");
            if (!isExisted(CRevenueGUID, "GL_ReveOutAcctType")) {

                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("CRevenueName").toString(), idField2NameMap.get("CRevenueGUID")});
            }
        }
        if ((eachRow.get("CRevenueGUID_old") != null) && (!((String) eachRow.get("CRevenueGUID_old")).equals(CRevenueGUID))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "CRevenueGUID=?";
            updateParams.add(CRevenueGUID);
        }
        if (eachRow.get("CFuntionOutGUID") != null) {
            CFuntionOutGUID = (String) eachRow.get("CFuntionOutGUID");
            if (!isExisted(CFuntionOutGUID, "GL_ReveOutAcctType")) {

                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("CFuntionOutName").toString(), idField2NameMap.get("CFuntionOutGUID")});
            }
        }
        if ((eachRow.get("CFuntionOutGUID_old") != null) && (!((String) eachRow.get("CFuntionOutGUID_old")).equals(CFuntionOutGUID))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "CFuntionOutGUID=?";
            updateParams.add(CFuntionOutGUID);
        }
        if (eachRow.get("CEcomomicOutGUID") != null) {
            CEcomomicOutGUID = (String) eachRow.get("CEcomomicOutGUID");
            if (!isExisted(CEcomomicOutGUID, "GL_ReveOutAcctType")) {
                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("CEcomomicOutName").toString(), idField2NameMap.get("CEcomomicOutGUID")});
            }
        }
        if ((eachRow.get("CEcomomicOutGUID_old") != null) && (!((String) eachRow.get("CEcomomicOutGUID_old")).equals(CEcomomicOutGUID))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "CEcomomicOutGUID=?";
            updateParams.add(CEcomomicOutGUID);
        }
        // Numbered item dimensions 1 to 10 each check their own table GL_AcctIItemType00001 to
        // GL_AcctIItemType00010, with the number matching the field suffix.
        if (eachRow.get("cAccItemGUID1") != null) {
            cAccItemGUID1 = (String) eachRow.get("cAccItemGUID1");
            if (!isExisted(cAccItemGUID1, "GL_AcctIItemType00001")) {
                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cAccItemName1").toString(), idField2NameMap.get("cAccItemGUID1")});
            }
        }
        if ((eachRow.get("cAccItemGUID1_old") != null) && (!((String) eachRow.get("cAccItemGUID1_old")).equals(cAccItemGUID1))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cAccItemGUID1=?";
            updateParams.add(cAccItemGUID1);
        }
        if (eachRow.get("cAccItemGUID2") != null) {
            cAccItemGUID2 = (String) eachRow.get("cAccItemGUID2");
            if (!isExisted(cAccItemGUID2, "GL_AcctIItemType00002")) {
                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cAccItemName2").toString(), idField2NameMap.get("cAccItemGUID2")});
            }
        }
        if ((eachRow.get("cAccItemGUID2_old") != null) && (!((String) eachRow.get("cAccItemGUID2_old")).equals(cAccItemGUID2))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cAccItemGUID2=?";
            updateParams.add(cAccItemGUID2);
        }
        if (eachRow.get("cAccItemGUID3") != null) {
            cAccItemGUID3 = (String) eachRow.get("cAccItemGUID3");
            if (!isExisted(cAccItemGUID3, "GL_AcctIItemType00003")) {
                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cAccItemName3").toString(), idField2NameMap.get("cAccItemGUID3")});
            }
        }
        if ((eachRow.get("cAccItemGUID3_old") != null) && (!((String) eachRow.get("cAccItemGUID3_old")).equals(cAccItemGUID3))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cAccItemGUID3=?";
            updateParams.add(cAccItemGUID3);
        }
        if (eachRow.get("cAccItemGUID4") != null) {
            cAccItemGUID4 = (String) eachRow.get("cAccItemGUID4");
            if (!isExisted(cAccItemGUID4, "GL_AcctIItemType00004")) {
                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cAccItemName4").toString(), idField2NameMap.get("cAccItemGUID4")});
            }
        }
        if ((eachRow.get("cAccItemGUID4_old") != null) && (!((String) eachRow.get("cAccItemGUID4_old")).equals(cAccItemGUID4))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cAccItemGUID4=?";
            updateParams.add(cAccItemGUID4);
        }
        if (eachRow.get("cAccItemGUID5") != null) {
            cAccItemGUID5 = (String) eachRow.get("cAccItemGUID5");
            if (!isExisted(cAccItemGUID5, "GL_AcctIItemType00005")) {
                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cAccItemName5").toString(), idField2NameMap.get("cAccItemGUID5")});
            }
        }
        if ((eachRow.get("cAccItemGUID5_old") != null) && (!((String) eachRow.get("cAccItemGUID5_old")).equals(cAccItemGUID5))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cAccItemGUID5=?";
            updateParams.add(cAccItemGUID5);
        }
        if (eachRow.get("cAccItemGUID6") != null) {
            cAccItemGUID6 = (String) eachRow.get("cAccItemGUID6");
            if (!isExisted(cAccItemGUID6, "GL_AcctIItemType00006")) {
                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cAccItemName6").toString(), idField2NameMap.get("cAccItemGUID6")});
            }
        }
        if ((eachRow.get("cAccItemGUID6_old") != null) && (!((String) eachRow.get("cAccItemGUID6_old")).equals(cAccItemGUID6))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cAccItemGUID6=?";
            updateParams.add(cAccItemGUID6);
        }
        if (eachRow.get("cAccItemGUID7") != null) {
            cAccItemGUID7 = (String) eachRow.get("cAccItemGUID7");
            if (!isExisted(cAccItemGUID7, "GL_AcctIItemType00007")) {
                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cAccItemName7").toString(), idField2NameMap.get("cAccItemGUID7")});
            }
        }
        if ((eachRow.get("cAccItemGUID7_old") != null) && (!((String) eachRow.get("cAccItemGUID7_old")).equals(cAccItemGUID7))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cAccItemGUID7=?";
            updateParams.add(cAccItemGUID7);
        }
        if (eachRow.get("cAccItemGUID8") != null) {
            cAccItemGUID8 = (String) eachRow.get("cAccItemGUID8");
            if (!isExisted(cAccItemGUID8, "GL_AcctIItemType00008")) {
                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cAccItemName8").toString(), idField2NameMap.get("cAccItemGUID8")});
            }
        }
        if ((eachRow.get("cAccItemGUID8_old") != null) && (!((String) eachRow.get("cAccItemGUID8_old")).equals(cAccItemGUID8))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cAccItemGUID8=?";
            updateParams.add(cAccItemGUID8);
        }
        if (eachRow.get("cAccItemGUID9") != null) {
            cAccItemGUID9 = (String) eachRow.get("cAccItemGUID9");
            if (!isExisted(cAccItemGUID9, "GL_AcctIItemType00009")) {
                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cAccItemName9").toString(), idField2NameMap.get("cAccItemGUID9")});
            }
        }
        if ((eachRow.get("cAccItemGUID9_old") != null) && (!((String) eachRow.get("cAccItemGUID9_old")).equals(cAccItemGUID9))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cAccItemGUID9=?";
            updateParams.add(cAccItemGUID9);
        }
        // Last dimension; after this block updateSql holds every changed column in declaration
        // order.
        if (eachRow.get("cAccItemGUID10") != null) {
            cAccItemGUID10 = (String) eachRow.get("cAccItemGUID10");
            if (!isExisted(cAccItemGUID10, "GL_AcctIItemType00010")) {
                throw new CodeException("finance_gl_fainit_26", new String[]{eachRow.get("cAccItemName10").toString(), idField2NameMap.get("cAccItemGUID10")});
            }
        }
        if ((eachRow.get("cAccItemGUID10_old") != null) && (!((String) eachRow.get("cAccItemGUID10_old")).equals(cAccItemGUID10))) {
            eachRow.put("iNewFlag", Boolean.valueOf(true));
            if (updateSql.length() > 0) {
                updateSql = updateSql + ",";
            }
            updateSql = updateSql + "cAccItemGUID10=?";
            updateParams.add(cAccItemGUID10);
        }

        // Runs only if some dimension changed. The template's item_update marker is replaced by
        // the collected fragments, and cGUID is appended after all column values, so it binds to
        // the placeholder that follows them. Example: department and item 3 changed gives
        // "cDeptGUID=?,cAccItemGUID3=?" with params [dept, item3, cGUID]. The statement executes
        // now, inside the hook, not later with the row.
        if (updateSql.length() > 0) {
            String cGUID = eachRow.get("cGUID").toString();
            // replaceAll treats its replacement as a regex replacement string. The fragments
            // contain only letters, digits, '=', '?' and ',', none of which are special there.
            sql = createSqlWithId("finance_gl_fainit_update.6").getPureSql().replaceAll("item_update", updateSql);
            updateParams.add(cGUID);
            Object[] params = updateParams.toArray();
            Eso eso = new Eso(sql, params);

            this.getDbService().execute(eso);
        }
        // Every amount field must be present and hold a numeric text: a null value fails at
        // toString, and non-numeric text fails in the BigDecimal constructor.
        BigDecimal iYearDebitQTY = new BigDecimal(eachRow.get("iYearDebitQTY").toString());
        BigDecimal iYearDebitAMT_F = new BigDecimal(eachRow.get("iYearDebitAMT_F").toString());
        BigDecimal iYearDebitAMT = new BigDecimal(eachRow.get("iYearDebitAMT").toString());

        BigDecimal iYearCreditQTY = new BigDecimal(eachRow.get("iYearCreditQTY").toString());
        BigDecimal iYearCreditAMT_F = new BigDecimal(eachRow.get("iYearCreditAMT_F").toString());
        BigDecimal iYearCreditAMT = new BigDecimal(eachRow.get("iYearCreditAMT").toString());

        BigDecimal iInitQTY = new BigDecimal(eachRow.get("iInitQTY").toString());
        BigDecimal iInitAMT_F = new BigDecimal(eachRow.get("iInitAMT_F").toString());
        BigDecimal iInitAMT = new BigDecimal(eachRow.get("iInitAMT").toString());
        BigDecimal iBalanceDir = new BigDecimal(eachRow.get("iBalanceDir").toString());
        BigDecimal iBalanceDirSel = new BigDecimal(eachRow.get("iBalanceDirSel").toString());
        //根据实例 期初金额乘上相应的科目方向 再乘上 iBalanceDirSel
        iInitQTY = iInitQTY.multiply(iBalanceDir).multiply(iBalanceDirSel);
        // Worked case: iInitAMT 100 with iBalanceDir -1 and iBalanceDirSel 1 becomes -100, while
        // both factors at -1 keep it at 100. Quantity and foreign amount are signed the same way.
        iInitAMT_F = iInitAMT_F.multiply(iBalanceDir).multiply(iBalanceDirSel);
        iInitAMT = iInitAMT.multiply(iBalanceDir).multiply(iBalanceDirSel);
        // Quantity decimals come from the GL_Param_QtyDecLen preference. It is trimmed before
        // parsing, and a non-numeric value throws. With a setting of 2, 123.4567 becomes 123.46,
        // and 0.125 rounds half-up to 0.13.
        String iQtyScalVal = Prefer.get("GL_Param_QtyDecLen").trim();
        int iDeclen = Integer.parseInt(iQtyScalVal);
        iYearDebitQTY = iYearDebitQTY.setScale(iDeclen, BigDecimal.ROUND_HALF_UP);
        iYearCreditQTY = iYearCreditQTY.setScale(iDeclen, BigDecimal.ROUND_HALF_UP);
        iInitQTY = iInitQTY.setScale(iDeclen, BigDecimal.ROUND_HALF_UP);
        // Local-currency amounts are always fixed at two decimals, independent of any preference
        // or bus value.
        iYearDebitAMT = iYearDebitAMT.setScale(2, BigDecimal.ROUND_HALF_UP);
        iYearCreditAMT = iYearCreditAMT.setScale(2, BigDecimal.ROUND_HALF_UP);
        iInitAMT = iInitAMT.setScale(2, BigDecimal.ROUND_HALF_UP);
        // Foreign-currency amounts use iPrecision from the bus when present, otherwise two
        // decimals. With iPrecision 3, 10.12345 becomes 10.123.
        if (dataMsgBus.getValue("iPrecision") == null) {
            iYearDebitAMT_F = iYearDebitAMT_F.setScale(2, BigDecimal.ROUND_HALF_UP);
            iYearCreditAMT_F = iYearCreditAMT_F.setScale(2, BigDecimal.ROUND_HALF_UP);
            iInitAMT_F = iInitAMT_F.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            int iPrecision = Integer.parseInt(dataMsgBus.getString("iPrecision"));

            iYearDebitAMT_F = iYearDebitAMT_F.setScale(iPrecision, BigDecimal.ROUND_HALF_UP);
            iYearCreditAMT_F = iYearCreditAMT_F.setScale(iPrecision, BigDecimal.ROUND_HALF_UP);
            iInitAMT_F = iInitAMT_F.setScale(iPrecision, BigDecimal.ROUND_HALF_UP);
        }
        // The rounded BigDecimals replace the original values in the row, so whatever reads the
        // row afterwards sees these objects, carrying the scales set here, instead of the incoming
        // values.
        eachRow.put("iYearDebitQTY", iYearDebitQTY);
        eachRow.put("iYearCreditQTY", iYearCreditQTY);
        eachRow.put("iInitQTY", iInitQTY);
        eachRow.put("iYearDebitAMT", iYearDebitAMT);
        eachRow.put("iYearCreditAMT", iYearCreditAMT);
        eachRow.put("iInitAMT", iInitAMT);
        eachRow.put("iYearDebitAMT_F", iYearDebitAMT_F);
        eachRow.put("iYearCreditAMT_F", iYearCreditAMT_F);
        eachRow.put("iInitAMT_F", iInitAMT_F);

        // Every path that does not throw returns true; invalid rows are signalled only through
        // CodeException.
        return true;
    }

    /**
     * Returns true only when the table holds a row with this cGUID that also has iLeaf=1 and
     * iStatus=1; a null or empty result means false. The table name is concatenated into the SQL
     * text, and every call here passes a fixed table name. The TOP 1 form is SQL Server-style
     * syntax.
     */
    private boolean isExisted(String uuid, String table) {
        String sql = "select top 1 cGUID from " + table + " where iLeaf=1 and iStatus=1 and cGUID = ?";
        String rsValue = this.getDbService().getStringResult(sql, new Object[]{uuid});
        if ((rsValue == null) || (rsValue.equals(""))) {
            return false;
        }
        return true;
    }
}
