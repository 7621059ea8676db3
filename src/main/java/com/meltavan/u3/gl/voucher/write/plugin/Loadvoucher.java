/*
 * Fills the form widget 'voucher' with the voucher types of the current general-ledger period
 * whose voucher count differs from their highest numeric voucher code. onFormCreate runs one
 * summary query over the voucher types. Only when the preference GL_IsFVoucherBreakNumber is 'y'
 * or 'true' does it run one follow-up query per type. doSubmitAction reruns the same logic, and
 * both queries use the db service obtained when the instance is created.
 */
package com.meltavan.u3.gl.voucher.write.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Loadvoucher extends SqlPlugin implements FormCreateListener {
    /**
     * One database service is shared by every query this instance runs.
     */
    DbSvr db = DbSvr.getDbService(null);

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        onFormCreate(form, bus);

    }

    @Override
    public void setValue(String key, String value) {

    }

    @Override
    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
        String iyear = "";
        String iperiod = "";
        String syear = "";
        String speriod = "";
        int iCount = 0;
        Map maxFlags = null;

        // 当前会计期间各凭证类别的凭证数及未记账凭证数
        String strSQL = "select '1' as chid,(cast(m.iYear as varchar(4))+'.'+replicate('0',2-len(m.iMonth))+cast(m.iMonth as varchar(2))) as period "
                + ",m.cVouTypeGUID as cVouTypeGUID,m.name as catagory,(convert(varchar(10),m.typecount)) as post ,convert(varchar(10),n.untypecount)"
                + " as unpost "
                + " from "
                + " (select c.iYear as iYear,c.iMonth as iMonth,a.cVouTypeGUID as cVouTypeGUID "
                + ",b.cName as name, count(a.cGUID) as typecount from GL_Voucher a,GL_VoucherType b,CO_SysInit c where "
                + " a.iYear=c.iYear and a.iMonth=c.iMonth and b.cGUID=a.cVouTypeGUID "
                + "and c.cSubSysCode='GL' "
                + " and (a.iStatus=1 or a.iStatus=2 ) group by c.iYear,c.iMonth, a.cVouTypeGUID,b.cName) m "
                + "right join "
                + "(select a.cVouTypeGUID as cVouTypeGUID , count(a.cGUID) as untypecount "
                + "from GL_Voucher a,GL_VoucherType b,CO_SysInit c where "
                + " a.iYear=c.iYear and a.iMonth=c.iMonth and b.cGUID=a.cVouTypeGUID "
                + "and c.cSubSysCode='GL' and a.iStatus=1 and a.dPostDate is  null "
                + " group by a.cVouTypeGUID) n "
                + " on m.cVouTypeGUID=n.cVouTypeGUID";

        Eso eso=new Eso(strSQL,null);
        List<Map> list = db.executeQuery(eso);
        StringBuffer sb = new StringBuffer();
        String svoucher = "";
        // When the summary query returns no rows, the widget is left unchanged.
        if (list != null && list.size() > 0) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Map records = (Map) it.next();
                iyear = (String) records.get("period");
                syear = (String) records.get("cVouTypeGUID");
                int idot = iyear.indexOf('.');
                String iyear1 = iyear.substring(0, idot);
                String iperiod1 = iyear.substring(idot + 1);
                // Month text such as '03' parses to 3 for the follow-up query.
                int imonth = Integer.parseInt(iperiod1);
                if (Prefer.get("GL_IsFVoucherBreakNumber").toString().equals("y")
                        || Prefer.get("GL_IsFVoucherBreakNumber").toString().equals("true")) {
                    svoucher = "";
                    svoucher = iyear1 + "." + iperiod1;
                    // 断号检查：凭证数与最大凭证号不一致时记录该凭证类别
                    StringBuffer qryTs = new StringBuffer();
                    // cCode is cast to integer so that maxcode is numeric. The status filter is
                    // the same one the summary query counts with.
                    qryTs.append("select count(a.cGUID) as voucount,max(cast(a.cCode as integer)) as maxcode,b.cName as typename from gl_voucher a,GL_VoucherType b  ");
                    qryTs.append(" where   a.cVouTypeGUID=b.cGUID and (a.iStatus=1 or a.iStatus=2) and a.iYear=").append(iyear1).append(" and a.iMonth=").append(imonth)
                            .append(" and a.cVouTypeGUID='").append(syear).append("' ").append("  group by b.cName");

                    Map FlagRecord = db.getOneRecorder(qryTs.toString(), new Object[0]);
                    if (FlagRecord != null && !FlagRecord.isEmpty() && !IsNull(FlagRecord.get("voucount")).equals("")) {
                        // Both values are compared as strings. Five vouchers with a maximum code
                        // of 7 differ, so the type is appended as typename*typeGUID plus a comma,
                        // for example 'T*g1,'. Equal values add nothing.
                        if (!IsNull(FlagRecord.get("voucount")).equals(IsNull(FlagRecord.get("maxcode")))) {
                            sb.append((String) FlagRecord.get("typename")).append("*").append(syear).append(",");
                        }
                    }
                }
            }
            form.updateWidgetValue("voucher", sb.toString(), bus);
        }
    }

    /**
     * Treats null and the text 'null' (any case, surrounding spaces ignored) as empty. Any other
     * value is returned through toString without trimming.
     */
    private String IsNull(Object object) {
        if (object == null) {
            return "";
        } else {
            if (object.toString().trim().equalsIgnoreCase("null")) {
                return "";
            }
            return object.toString();
        }
    }
}
