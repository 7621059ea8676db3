/*
 * Checks the logged-in user's password before account closing, and may show the name of a
 * successor account. doSubmitAction encodes the typed password and compares it with the stored
 * one, raising a coded error on mismatch. It then reads the latest general-ledger closing period.
 * If that period is month 12 and preference Constants.STR_CSCODE_NotCloseOverYear reads N or
 * false, it follows the current account to its new account and writes that name into the form.
 * onFormCreate runs the same steps.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CheckPwdPlugin extends SqlPlugin implements FormCreateListener,
        SubmitListener {

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        DbSvr db = DbSvr.getDbService(null);
        String sezhangPwd = IsNull(bus.getString("pwd"));
        String sUserID = IsNull(SecurityService.getId());
        String sql = "select cPWD from pl_user where cPKID=?";
        // The typed password is encoded before the comparison, so cPWD must hold values in the
        // same encoding for the case-insensitive match to succeed.
        sezhangPwd = SecurityService.encodePassword(sezhangPwd);
        String oldpwd = IsNull(db.getStringResult(sql, new Object[] { sUserID }));
        // A missing user row or a null cPWD becomes an empty string through IsNull. Any mismatch
        // stops the method with the coded error before the period lookup runs.
        boolean checkResult = oldpwd.equalsIgnoreCase(sezhangPwd);
        if (!checkResult) {
            throw new CodeException("finance_gl_acctclose_01", new String[0]);
        }

        String isClosed = Prefer.get(Constants.STR_CSCODE_NotCloseOverYear);
        StringBuffer buffer = new StringBuffer();
        // The inner select finds the latest GL year and the outer one takes the highest month
        // closed within that year. Closings (Y, 12) and (Y+1, 3) therefore give year Y+1 and month
        // 3.
        buffer
                .append(
                        " SELECT max(iYear) year,max(iMonth) month FROM CO_SysClosing WHERE iYear=(SELECT max(iYear) FROM CO_SysClosing WHERE cSubSysCode='")
                .append(Constants.STR_SYSCODE_GL).append("') and cSubSysCode='")
                .append(Constants.STR_SYSCODE_GL).append("'");
        Eso eso = new Eso(buffer.toString(), null);
        Map row = getDbService(null).load(eso);
        String payPeriod = "";
        if (row != null && row.size() > 0) {
            String month = IsNull(row.get("month"));
            // The successor lookup runs only for a December closing with the preference set to N
            // or false, in any case.
            if (("N".equalsIgnoreCase(isClosed) || isClosed
                    .equalsIgnoreCase("false")) && month.equalsIgnoreCase("12")) {
                String openAcctId = SecurityService.getAccount();
                DbSvr xtdb = DbSvr.getDbService("xtdbsvr");
                // An empty current account id skips the lookup. Otherwise the new id is read from
                // GL_AcctInfo on the xtdbsvr service, keyed by the current id as cAcctPreId.
                if (!openAcctId.equalsIgnoreCase("")) {

                    String newAcctId = IsNull(xtdb.getStringResult("select cAcctNewId from GL_AcctInfo where cAcctPreId=?",
                                    new Object[]{openAcctId}));
                    // Widget unclname is written only when both the new account id and its name
                    // are non-empty.
                    if (!newAcctId.equals("")) {
                        String accName = this.getAcctName(newAcctId);
                        if (!accName.equals("")) {
                            form.updateWidgetValue("unclname", accName, bus);
                        }
                    }
                }
            }

        }
    }

    /**
     * Opening the form runs the full submit logic, including the password check against whatever
     * pwd the bus holds at that moment.
     */
    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
        doSubmitAction(form,bus);
    }


    public void setValue(String key, String value) {
    }

    /**
     * Reads AccName for the id from AccInfo on the xtdbsvr service. A missing row or a null name
     * comes back as an empty string.
     */
    private String getAcctName(String acctId) {
        DbSvr db = DbSvr.getDbService("xtdbsvr");

        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("select AccName from AccInfo where AccId=?");
        String sql = sqlBuffer.toString();

        return this.IsNull(db.getStringResult(sql, new Object[]{acctId}));
    }

    private boolean IsAdminRole(String userId, DbSvr db) {
        if (db == null)
            db = DbSvr.getDbService(null);
        String isOrNo = "N";
        StringBuilder sql = new StringBuilder();
        sql.append("select a.cRole,b.cName from pl_user_role a,pl_role b  where a.cRole=b.cPKID  and a.cUser='").append(userId).append("'");
        Eso eso = new Eso(sql.toString(), null);
        List list = db.executeQuery(eso);
        if (list != null && list.size() > 0) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Map dataMap = (Map) iterator.next();
                String cRole = this.IsNull(dataMap.get("cRole"));
                if (cRole.equals("1")) {
                    isOrNo = "Y";
                    break;
                }
            }
        }
        return isOrNo.equals("Y");
    }

    /**
     * Trims the text and maps null, or the text null in any case, to an empty string. For example,
     * "  Null " becomes "" and " 12 " becomes "12".
     */
    private String IsNull(Object o) {
        if (o == null)
            return "";
        if (o.toString().trim().equalsIgnoreCase("null"))
            return "";
        return o.toString().trim();
    }

}
