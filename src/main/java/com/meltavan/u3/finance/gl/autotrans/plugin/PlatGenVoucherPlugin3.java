/*
 * Turns the transfer settings ticked on a submitted form into general-ledger vouchers and hands
 * them to the voucher entry page as XML. doSubmitAction reads the accounting period and the
 * selected settings from the DataMsgBus, loads each setting's entry rows, checks the entry
 * accounts, evaluates the amount and quantity formulas through ReportDataProvider, and turns the
 * results into VoucherLine objects. Where the formula allows, those lines are split by auxiliary
 * combination or by sub-account. The private helpers wrap named queries on the shared DbSvr and
 * build the SQL fragments and rewritten formula strings that the main method splices together. The
 * price and quantity scales are fields that a submit overwrites from preferences when those are
 * set, and the finished XML leaves through a session attribute.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.TransactionPlugin;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.model.Voucher;
import com.meltavan.u3.finance.gl.autotrans.model.VoucherLine;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;
import com.meltavan.u3.finance.re.formula.acct.AccountParam;
import com.meltavan.u3.finance.re.formula.acct.Acct;
import com.meltavan.u3.finance.re.formula.acct.AcctFormula;
import com.meltavan.u3.finance.re.formula.acct.AcctParser;
import com.meltavan.u3.finance.re.formula.acct.AssistantParam;
import com.meltavan.u3.finance.re.provider.ReportDataProvider;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * 自定义转账生成凭证插件
 *
 */
public class PlatGenVoucherPlugin3 extends TransactionPlugin implements SubmitListener {
    private static final Logger log = Logger.getLogger(PlatGenVoucherPlugin3.class);

    /**
     * Decimal places for amounts rounded by df and for the running debit and credit totals; it is
     * assigned nowhere else, so amounts always round to two places.
     */
    private int scale = 2;
    /**
     * Decimal places for unit prices, which are amount divided by quantity. It starts at 2 and is
     * replaced by the GL_Param_PriceDecLen preference when that preference is non-blank. Because
     * it is a field, a value loaded by one submit stays on this instance for the next submit if
     * the preference later turns blank.
     */
    private int scaledj = 2;
    /**
     * Decimal places for quantities. It starts at 2 and is replaced by the GL_Param_QtyDecLen
     * preference when that preference is non-blank, with the same carry-over between submits as
     * the price scale.
     */
    private int scalesl = 2;

    /**
     * Database service used by every helper method below; doSubmitAction fetches the same "dbsvr"
     * bean again into its local ds.
     */
    private DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");

    /**
     * Entry point on submit. For every row of the bus "list" whose checks is "1" it builds one
     * Voucher and fills its body line by line from that setting's entry rows. Any CE() balancing
     * line is appended last, and the voucher's XML is kept only when its body is non-empty. A
     * failed check throws BusinessException naming the transfer number zzxh and the 1-based row,
     * which stops the whole submit. When at least one line was produced overall, the XML is
     * forwarded; otherwise the form only gets a message.
     */
    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        // 获取yearmonth
        String yearmonth = bus.getString("yearmonth");
        // Compared only with the literal "true". It chooses bIncludeVoucher "1" or "0" for every
        // formula evaluation, and it chooses which voucher-line queries feed the auxiliary split
        // further down.
        String check_plat = bus.getString("check_plat");
        // yearmonth must look like "year.month". The dot is escaped because split takes a regular
        // expression, and a value without a dot fails at str[1]. For "2024.03", year is "2024" and
        // month becomes "3".
        String[] str = yearmonth.split("\\.");
        String year = str[0];
        // parseInt drops leading zeros, so month can equal formula periods written as "3" in the
        // string comparisons below and can be spliced into SQL as a plain number.
        String month = Integer.parseInt(str[1]) + "";
        // One timestamp for the whole submit. Each voucher emitted in this call stamps its setting
        // with the first 19 characters of this value, yyyy-mm-dd hh:mm:ss.
        Timestamp stamp = new Timestamp(System.currentTimeMillis());
        String zzsm = "";
        String zzxh = "";
        String checks = "";
        String cguid = "";
        String vouchtypeId = "";

        // 分录核算项目拼成的过滤条件
        StringBuffer auxWhere = new StringBuffer();

        String cGUID = "";
        String summary = "";
        String cCurGuid = "";
        String qty = "0.0";
        String j = "";
        String price = "";
        String cacctleaf = "";

        String gsffgs = "";
        String gsffgs_sl = "";
        String gssff_sl = "0.0";// 指标值
        String fx = "";
        String hsxm = "";
        String cuomguid = "";

        // A blank preference keeps the current field value. A non-numeric one throws
        // NumberFormatException before any voucher is built.
        String precise = Prefer.get("GL_Param_PriceDecLen");
        if (!this.IsNull(precise).equals("")) {
            scaledj = Integer.parseInt(precise);
        }
        precise = Prefer.get("GL_Param_QtyDecLen");
        if (!this.IsNull(precise).equals("")) {
            scalesl = Integer.parseInt(precise);
        }

        // The parse results below are filled while one entry row's formulas are read, and they are
        // read again when that row's lines are built. They hold the account list, the periods, the
        // first account code acct2, the quantity account acct_sl and the auxiliary ranges. All of
        // them are cleared at the end of every base-currency row, so a row whose formula is not
        // parsed sees blanks instead of the previous row's values.
        List al_formula_ac = null;
        List al_formula_sl = null;
        String str_amt = "0.0";
        String _str_amt = "";
        String _strFormula = "";
        String _strFormulas = "";
        String iRptYear = "";
        String iStartPeriod = "";
        String iEndPeriod = "";
        List al_formula_assi = null;
        String acct2 = "";
        String acct_sl = "";
        String a = "";
        String b = "";

        // XML_str wraps all vouchers between STR_HEAD1 and STR_TAIL1; voucher_xml_str gathers each
        // non-empty voucher between str_vouhead and str_voutail.
        StringBuffer XML_str = new StringBuffer();
        StringBuffer voucher_xml_str = new StringBuffer();

        BigDecimal bg_0 = new BigDecimal("0");
        // Total number of lines over all vouchers. If it is still zero at the end, nothing is
        // forwarded and the user is told that no voucher qualifies.
        int intvoucherline = 0;
        StringBuffer sql = new StringBuffer();
        // Local handle on the same database bean as the dbSvr field, used for the main method's
        // queries and for the dlastdate update.
        DbSvr ds  =(DbSvr) Context.getBean("dbsvr");

        // One message buffer shared by every error. Each use clears it first, so a message never
        // carries text from an earlier one.
        StringBuffer msg = new StringBuffer();
        List list = null;

        // Each element is a Map for one transfer setting holding checks, cguid, vouchtypeId, zzsm
        // and zzxh. zzsm becomes the voucher remark and zzxh is the number quoted in errors. A
        // null or empty list skips straight to the no-voucher message.
        List voulist = (List) bus.getValue("list");
        if (voulist != null && voulist.size() > 0) {
            for (int sub = 0; sub < voulist.size(); sub++) {
                Map mr = (Map) voulist.get(sub);
                checks = this.IsNull(mr.get("checks"));
                cguid = this.IsNull(mr.get("cguid"));
                vouchtypeId = this.IsNull(mr.get("vouchtypeId"));
                zzsm = this.IsNull(mr.get("zzsm")); // 摘要说明
                zzxh = this.IsNull(mr.get("zzxh")); // 序号
                // Only settings whose checks is exactly "1" are processed; every other element
                // adds nothing.
                if (checks.equals("1")) {// 选中了的才进行处理

                    // 自定义转账的子表对象集合
                    list = ds.queryForList("finance_gl_autotrans_plat.04", new Object[]{cguid});
                    // Entry rows of the setting. A null or empty result produces no voucher and
                    // leaves that setting's dlastdate unchanged.
                    if (list != null && list.size() > 0) {
                        // Header values: zero attachments, an empty cashier, the current user as
                        // "id^name", the setting's zzsm as remark and its vouchtypeId as voucher
                        // type.
                        Voucher voucher = new Voucher();
                        // 配置与参数
                        voucher.getHeader().setAffix("0");
                        voucher.getHeader().setCashier("");
                        voucher.getHeader().setEnter(SecurityService.getId() + "^" + SecurityService.getName());
                        voucher.getHeader().setRemark(zzsm);
                        voucher.getHeader().setType(vouchtypeId);

                        voucher.getHeader().setTrantype("101");
                        // Timestamp.toString gives the JDBC escape form, so the first ten
                        // characters are the login date as yyyy-mm-dd. Every line gets this text
                        // as both document date and business date.
                        String date = new Timestamp(SecurityService.getLoginDate().getTime()).toString();
                        if (date.length() != 0) {
                            date = date.substring(0, 10);
                        }


                        voucher.getConfig().setCurcheck("0");


                        // 主单据体对象集合
                        ArrayList body = voucher.getBody().getVoucherLines();

                        // Line number counter shared by all lines of this voucher. The CE() line
                        // takes its number when its row is reached, even though it is appended
                        // after every other line.
                        int II = 0; // 分录序号
                        // Counts rows whose formula contains CE(). Only the first such row creates
                        // a line; later ones only raise the count.
                        int rows = 0;// CE()分录的行数
                        // Running debit and credit totals, each re-rounded to scale after every
                        // addition; the CE() line reads them at the end. totalMoney is never
                        // changed, so it only serves as the CE() line's zero starting amount.
                        BigDecimal debitsum = new BigDecimal(0.0);// 借方合计
                        BigDecimal creditsum = new BigDecimal(0.0);// 贷方合计
                        BigDecimal totalMoney = new BigDecimal(0.0);// 凭证的合计金额
                        /* 单据体对象 */
                        VoucherLine voucherline = null;
                        // CE()公式生成的差额分录
                        VoucherLine voucherLine = null;
                        //存放第一条CE()分录的借贷方向
                        String firstfx = "";

                        // 1-based position of the entry row, quoted in every error message.
                        int rowsIndex = 0;
                        for (Map m : (List<Map>) list) {
                            rowsIndex++;
                            cGUID = this.IsNull(m.get("cGUID"));
                            // zzzy is first looked up as a summary code. If the lookup yields
                            // nothing, the raw zzzy text is used as the summary.
                            summary = this.getSummary(this.IsNull(m.get("zzzy")));
                            if (summary.equals("")) {
                                summary = this.IsNull(m.get("zzzy"));
                            }
                            // Row fields: gsff_bb is the base formula, gsff_sl the quantity
                            // formula, cacctleaf "1" for a leaf and "0" for a non-leaf, fx "1" for
                            // debit and anything else for credit, hsxm the fixed auxiliary items,
                            // cuomguid the unit (blank means no quantity), and cCurGuid the
                            // currency.
                            gsffgs = this.IsNull(m.get("gsff_bb"));
                            gsffgs_sl = this.IsNull(m.get("gsff_sl"));
                            cacctleaf = this.IsNull(m.get("cacctleaf"));
                            fx = this.IsNull(m.get("fx"));
                            hsxm = this.IsNull(m.get("hsxm"));
                            cuomguid = this.IsNull(m.get("cuomguid"));
                            cCurGuid = this.IsNull(m.get("cCurGuid")); // 科目的外币
                            String prsTemp = this.IsNull(m.get("level"));
                            // ccode must contain a hyphen. Every later use takes substring(0,
                            // indexOf("-")), so "A-B" gives "A", and a value without a hyphen
                            // throws StringIndexOutOfBoundsException.
                            String acctcode = this.IsNull(m.get("ccode"));
                            // 科目编码 代码
                            if (!cGUID.equals("")) {
                                // The account must count as valid, meaning the query result must
                                // render as exactly "1". A null result becomes the text "null",
                                // which IsNull maps to blank, so it is rejected too.
                                Number count1  =  ds.queryForNumber("finance_gl_autotrans.27", new Object[]{cGUID});
                                // 判断此科目是否是有效科目
                                if(!this.IsNull(count1+"").equals("1")){
                                    msg.delete(0, msg.length());
                                    msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex)
                                            .append("行【").append(acctcode).append("】科目不是有效科目，不能设置为分录科目！");
                                    throw new BusinessException(msg.toString());
                                }


                                // 1、非明细科目及其子科目不能带有辅助核算项目
                                if (cacctleaf.equals("0")) {
                                    boolean flag2  =  this.IsLeafAccount(acctcode.substring(0, acctcode.indexOf("-")));
                                    if (flag2) {
                                        msg.delete(0, msg.length());
                                        msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex)
                                                .append("行【").append(acctcode.substring(0, acctcode.indexOf("-")))
                                                .append("】为非明细科目，该科目或者其子节点科目带有辅助核算项目，不能设置为分录科目！");
                                        throw new BusinessException(msg.toString());
                                    }
                                }
                                //2受数量核算的分录科目公式中带有数量公式
                                if(getUnit(cGUID).equals("")){
                                    //数量核算
                                    if(!gsffgs_sl.equals("")){
                                        msg.delete(0, msg.length());
                                        msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex)
                                                .append("行分录科目【").append(acctcode.substring(0, acctcode.indexOf("-")))
                                                .append("】不带有数量核算，不需要设置数量公式！");
                                        throw new BusinessException(msg.toString());
                                    }
                                }else{
                                    //数量核算
                                    if(gsffgs_sl.equals("")){
                                        msg.delete(0, msg.length());
                                        msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex)
                                                .append("行分录科目【").append(acctcode.substring(0, acctcode.indexOf("-")))
                                                .append("】带有数量核算，必须设置数量公式！");
                                        throw new BusinessException(msg.toString());
                                    }
                                }

                            }

                            String checkValue="";//本位公式的校验结果
                            // 只处理未设置外币的分录
                            if (cCurGuid.equals("")) {
                                //本位币验证公式
                                checkValue=this.checkAcct(gsffgs,  zzxh,  rowsIndex,year,"本币公式");
                                try {
                                    // Only a formula that starts with ACCT(, is not compound and
                                    // contains no CE( is parsed here. The parse fills the periods,
                                    // the account list, the auxiliary ranges of the first account,
                                    // and acct2 as the first account's code. Otherwise these keep
                                    // the blanks left by the previous reset.
                                    if(gsffgs.indexOf("ACCT(")==0&&!checkValue.equals("y")&&gsffgs.indexOf("CE(")==-1){//ACCT公式
                                        AcctParser parser = new AcctParser(gsffgs);
                                        Acct acct = parser.getResult();
                                        AcctFormula p = (AcctFormula) Context.getBean("acctFormula");
                                        iRptYear = IsNull(acct.getIRptYear());
                                        iStartPeriod = IsNull(acct.getIStartPeriod());
                                        iEndPeriod = IsNull(acct.getIEndPeriod());
                                        al_formula_ac = acct.getAccountParam();
                                        al_formula_assi= acct.getAccountParam().get(0).getAssiParamList();
                                        acct2=IsNull(((AccountParam) al_formula_ac.get(0)).getCode());
                                        
                                    }
                                } catch (CodeException e) {
                                    e.printStackTrace();
                                    msg.delete(0, msg.length());
                                    msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex)
                                            .append("行【公式设置】中的【本币公式】设置不符合要求，").append(e.getMessage()).append("!");
                                    throw new BusinessException(msg.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    msg.delete(0, msg.length());
                                    msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex)
                                            .append("行【公式设置】中的【本币公式】设置不符合要求!");
                                    throw new BusinessException(msg.toString());
                                }

                                // Parameters for the report engine. A year or period of "0" or
                                // blank falls back to the submit period: with yearmonth "2024.03"
                                // and a formula year and periods of 0, the query runs for 2024,
                                // periods 3 to 3. The same map is reused later with only cFormula
                                // replaced.
                                Map map = new HashMap();
                                if (iRptYear.equals("0") || iRptYear.equals("")) {
                                    map.put("iRptYear", year);
                                } else {
                                    map.put("iRptYear", iRptYear);
                                }
                                if (iStartPeriod.equals("0") || iStartPeriod.equals("")) {
                                    map.put("iStartPeriod", month.trim());
                                } else {
                                    map.put("iStartPeriod", iStartPeriod);
                                }
                                if (iEndPeriod.equals("0") || iEndPeriod.equals("")) {
                                    map.put("iEndPeriod", month.trim());
                                } else {
                                    map.put("iEndPeriod", iEndPeriod);
                                }
                                // bIncludeVoucher is "1" only when check_plat is the text "true".
                                if(check_plat.equals("true")){
                                    map.put("bIncludeVoucher", "1");
                                }else{
                                    map.put("bIncludeVoucher", "0");
                                }
                                map.put("cFormula", gsffgs);
                                // The provider reads its input from the bus under "params", so the
                                // map must be sent again before every getOneOrientData call.
                                bus.send("params", map);
                                ReportDataProvider p = (ReportDataProvider) Context.getBean("reDataProvider");
                                // CE() formulas are not evaluated here; their amount is the
                                // debit/credit gap filled in after the loop. Any non-numeric
                                // answer aborts with the provider's text appended to the message.
                                if(gsffgs.indexOf("CE()")==-1){
                                    Object obj = p.getOneOrientData(bus);
                                    if (!Number.class.isInstance(obj)) {
                                        msg.delete(0, msg.length());
                                        msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex)
                                                .append("行【公式设置】中的【本币公式】设置不符合要求，").append(obj).append("!");
                                        throw new BusinessException(msg.toString());
                                    }
                                    str_amt = IsNull(obj);
                                }
                                // Quantity and unit price restart at zero on every row, so a row
                                // without quantity or with a zero amount never reuses the previous
                                // row's price.
                                gssff_sl = "0.0";
                                j="0.0";//科目的单价
                                // A non-blank cuomguid on the row switches on quantity handling
                                // for this row.
                                if(!cuomguid.equals("")){//数量核算
                                    String checkValueSl=this.checkAcct(gsffgs_sl,  zzxh,  rowsIndex,year,"数量公式");
                                    try {
                                        // Here the quantity formula is parsed and evaluated only
                                        // when it starts with ACCT( and is not compound; acct_sl
                                        // gets the code of its first account.
                                        if(gsffgs_sl.indexOf("ACCT(")==0&&!checkValueSl.equals("y")){//ACCT公式
                                            AcctParser parser = new AcctParser(gsffgs_sl);
                                            Acct acct = parser.getResult();
                                            al_formula_sl=acct.getAccountParam();
                                            acct_sl=IsNull(((AccountParam) al_formula_sl.get(0)).getCode());
                                            gssff_sl=getGssff_sl(gsffgs_sl,year,month,check_plat, bus,zzxh,rowsIndex);
                                        }
                                    }catch (CodeException e) {
                                        e.printStackTrace();
                                        msg.delete(0, msg.length());
                                        msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex)
                                                .append("行【公式设置】中的【数量公式】设置不符合要求，").append(e.getMessage()).append("!");
                                        throw new BusinessException(msg.toString());
                                    }catch (Exception e) {
                                        // Other exceptions are printed and swallowed, but a
                                        // BusinessException thrown by getGssff_sl is rethrown so
                                        // its message reaches the user.
                                        e.printStackTrace();
                                        if (e instanceof BusinessException) {
                                            throw (BusinessException) e;
                                        }
                                    }
                                    // When no single quantity account was found, the whole
                                    // quantity formula is still evaluated as written.
                                    if(acct_sl.equals("")){
                                        gssff_sl=getGssff_sl(gsffgs_sl,year,month,check_plat, bus,zzxh,rowsIndex);
                                    }
                                    // Quantity is rounded half-up to scalesl places, so "12.3456"
                                    // with scalesl 2 becomes "12.35".
                                    qty=IsNull(new BigDecimal(gssff_sl).setScale(scalesl, BigDecimal.ROUND_HALF_UP));

                                    // Unit price is amount divided by quantity at scaledj places,
                                    // computed only when both are non-zero. For example, 1000 over
                                    // 3 at two places gives 333.33; otherwise j stays "0.0".
                                    if(Double.parseDouble(str_amt)!=0&&Double.parseDouble(gssff_sl)!=0){
                                        j=IsNull(new BigDecimal(str_amt).divide(new BigDecimal(gssff_sl), scaledj,BigDecimal.ROUND_HALF_UP));
                                    }
                                }
                                // mm holds the row's fixed auxiliary items. It is rebuilt on every
                                // row together with auxWhere, and both stay empty when hsxm is
                                // blank.
                                Map mm=new HashMap();
                                auxWhere.delete(0, auxWhere.length());
                                if(!hsxm.equals("")){
                                    String[] d=hsxm.split("~");
                                    if(d.length==0){
                                        d[0]=hsxm;
                                    }
                                    if(d.length>0){
                                        for(int tt=0;tt<d.length;tt++){
                                            // hsxm is split into segments on "~". Each segment
                                            // keeps the text after the full-width colon "：", or
                                            // the whole segment when there is no colon.
                                            a=d[tt].substring(d[tt].indexOf("：")+1).trim();//获得冒号到最后长度的字符串
                                            // A segment whose remainder starts with a comma is
                                            // skipped. Otherwise the text between the first and
                                            // last comma is the field name and the text after the
                                            // last comma is the value. For a remainder "x,F,V",
                                            // this appends "F='V' and " to auxWhere and maps
                                            // auxiliary_F to V in mm.
                                            if(!a.substring(0, 1).equalsIgnoreCase(",")){
                                                b=a.substring(a.indexOf(",")+1,a.lastIndexOf(",")); // 获得辅助项属性名称

                                                auxWhere.append(b).append("='").append(a.substring(a.lastIndexOf(",")+1)).append("' and ");
                                                mm.put("auxiliary_"+a.substring(a.indexOf(",") + 1, a.lastIndexOf(",")),a.substring(a.lastIndexOf(",") + 1));
                                            }
                                        }
                                    }
                                }
                                // Non-CE formulas: the lines built below depend on whether the
                                // entry account is a leaf, whether it has auxiliary accounting,
                                // and how the formula was parsed. Every branch skips a zero
                                // amount, rounds the amount with df, adds it to the debit or
                                // credit total according to fx, and sets quantity and price only
                                // when cuomguid is set.
                                if(gsffgs.indexOf("CE()")==-1){
                                    if (cacctleaf.equals("1")) {
                                        // Leaf account without auxiliary accounting: one line with
                                        // the whole formula amount and no auxiliary items.
                                        if(IsNull(getFzhscguid(cGUID)).equals("")&&Double.parseDouble(str_amt)!=0) {//科目无辅助核算
                                            _str_amt=df(str_amt);
                                            voucherline=new VoucherLine();//一个科目新建一个分录
                                            voucherline.setId(String.valueOf(++II));
                                            voucherline.setAcct(cGUID);
                                            voucherline.setSummary(summary);
                                            if(fx.equals("1")){
                                                voucherline.setDebitMon(_str_amt);
                                                debitsum=debitsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                if(!cuomguid.equals("")){
                                                    voucherline.setDebitQty(qty);
                                                    voucherline.setPrice(j);
                                                }
                                            }else{
                                                voucherline.setCreditMon(_str_amt);
                                                creditsum=creditsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                if(!cuomguid.equals("")){
                                                    voucherline.setCreditQty(qty);
                                                    voucherline.setPrice(j);
                                                }
                                            }
                                            voucherline.setDocument_date(date);
                                            voucherline.setAcctcheck_ywrq(date);
                                            body.add(voucherline);
                                        }

                                        // Leaf account with auxiliary accounting: the formula's
                                        // shape decides between one line carrying the fixed items
                                        // in mm and one line per auxiliary combination found in
                                        // the data.
                                        if(!IsNull(getFzhscguid(cGUID)).equals("")){//科目有辅助核算
                                            // A compound formula gives a single line with the
                                            // fixed items in mm.
                                            if (checkValue.equals("y")){// 公式为带运算符的组合表达式
                                                if(Double.parseDouble(str_amt)!=0){
                                                    _str_amt=df(str_amt);
                                                    voucherline=new VoucherLine();//一个科目新建一个分录
                                                    voucherline.setId(String.valueOf(++II));
                                                    voucherline.setAcct(cGUID);
                                                    voucherline.setSummary(summary);
                                                    if(fx.equals("1")){
                                                        voucherline.setDebitMon(_str_amt);
                                                        debitsum=debitsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                        if(!cuomguid.equals("")){
                                                            voucherline.setDebitQty(qty);
                                                            voucherline.setPrice(j);
                                                        }
                                                    }else{
                                                        voucherline.setCreditMon(_str_amt);
                                                        creditsum=creditsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                        if(!cuomguid.equals("")){
                                                            voucherline.setCreditQty(qty);
                                                            voucherline.setPrice(j);
                                                        }
                                                    }
                                                    voucherline.addAccItems(mm);
                                                    voucherline.setDocument_date(date);
                                                    voucherline.setAcctcheck_ywrq(date);
                                                    body.add(voucherline);
                                                }
                                            }else{
                                                // No parsed formula account, because the formula is
                                                // not a single parsable ACCT call: one line with the
                                                // fixed items.
                                                if(acct2.equals("")){
                                                    if(Double.parseDouble(str_amt)!=0){
                                                        _str_amt=df(str_amt);
                                                        voucherline=new VoucherLine();//一个科目新建一个分录
                                                        voucherline.setId(String.valueOf(++II));
                                                        voucherline.setAcct(cGUID);
                                                        voucherline.setSummary(summary);
                                                        if(fx.equals("1")){
                                                            voucherline.setDebitMon(_str_amt);
                                                            debitsum=debitsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                            if(!cuomguid.equals("")){
                                                                voucherline.setDebitQty(qty);
                                                                voucherline.setPrice(j);
                                                            }
                                                        }else{
                                                            voucherline.setCreditMon(_str_amt);
                                                            creditsum=creditsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                            if(!cuomguid.equals("")){
                                                                voucherline.setCreditQty(qty);
                                                                voucherline.setPrice(j);
                                                            }
                                                        }
                                                        voucherline.addAccItems(mm);
                                                        voucherline.setDebitQty(qty == null ? null : voucherline.getDebitQty());
                                                        voucherline.setDocument_date(date);
                                                        voucherline.setAcctcheck_ywrq(date);
                                                        body.add(voucherline);
                                                    }

                                                }else if((al_formula_ac!=null&&al_formula_ac.size()>1)||!IsLeaf(acct2)||IsNull(getFzhscode(acct2)).trim().equals("")){
                                                    if(Double.parseDouble(str_amt)!=0){
                                                        _str_amt=df(str_amt);
                                                        voucherline=new VoucherLine();//一个科目新建一个分录
                                                        voucherline.setId(String.valueOf(++II));
                                                        voucherline.setAcct(cGUID);
                                                        voucherline.setSummary(summary);
                                                        if(fx.equals("1")){
                                                            voucherline.setDebitMon(_str_amt);
                                                            debitsum=debitsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                            if(!cuomguid.equals("")){
                                                                voucherline.setDebitQty(qty);
                                                                voucherline.setPrice(j);
                                                            }
                                                        }else{
                                                            voucherline.setCreditMon(_str_amt);
                                                            creditsum=creditsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                            if(!cuomguid.equals("")){
                                                                voucherline.setCreditQty(qty);
                                                                voucherline.setPrice(j);
                                                            }
                                                        }
                                                        voucherline.addAccItems(mm);
                                                        voucherline.setDocument_date(date);
                                                        voucherline.setAcctcheck_ywrq(date);
                                                        body.add(voucherline);
                                                    }
                                                }
                                                // A single formula account with auxiliary accounting
                                                // must cover every auxiliary type of the entry
                                                // account, as tested by isJhsub, or the row is
                                                // rejected. If it does and the row has no fixed
                                                // items, the amount is split per auxiliary
                                                // combination; with fixed items, one line is made
                                                // instead.
                                                if(al_formula_ac!=null&&al_formula_ac.size()==1&&!IsNull(getFzhscode(acct2)).trim().equals("")){//公式中只有一个带辅助核算的科目
                                                    if(!this.isJhsub(cGUID, acct2)){
                                                        msg.delete(0, msg.length());
                                                        msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex)
                                                                .append("行【本币公式】的科目【").append(acct2).append("】的辅助核算类型【")
                                                                .append(this.getFzhscode(acct2)).append("】\n与分录科目【")
                                                                .append(acctcode.substring(0, acctcode.indexOf("-"))).append("】的辅助核算类型【")
                                                                .append(this.getFzhscguid(cGUID)).append("】无法匹配结转！");
                                                        throw new BusinessException(msg.toString());
                                                    }else{
                                                        if(this.isJhsub(cGUID, acct2)&&mm.size()==0){
                                                            //辅助核算查询sql
                                                            StringBuffer auxSql = new StringBuffer();
                                                            //辅助核算查询sql2
                                                            StringBuffer auxSql2 = new StringBuffer();
                                                            List auxiliaryList = new ArrayList();
                                                            List auxiliaryList2 = new ArrayList();
                                                            // Formulas containing "QC" after the first character
                                                            // look up the combinations at the formula's start
                                                            // period. A blank or zero year and start period
                                                            // default to the submit period first.
                                                            if(gsffgs.indexOf("QC")>0){
                                                                if(iRptYear.equals("0")||iRptYear.equals("")){
                                                                    iRptYear=year;
                                                                }
                                                                if(iStartPeriod.equals("0")||iStartPeriod.equals("")){
                                                                    iStartPeriod=month;
                                                                }
                                                                // When isAfter says the submit period is later, the
                                                                // distinct combinations are read from
                                                                // v_GL_AC_AssistBook for acct2 at the formula year
                                                                // and start period. The query is limited by the
                                                                // formula's auxiliary ranges and by non-null
                                                                // auxiliary fields, and it runs further down at the
                                                                // empty-list check.
                                                                if(isAfter(year,month,iRptYear,iStartPeriod)){

                                                                    auxSql.delete(0, auxSql.length());
                                                                    auxSql.append("select distinct 0 as iDebitAMT, ").append(getHxIdAndCodeAndName(cGUID))
                                                                            .append(" from v_GL_AC_AssistBook ").append(" where cAcctCode='").append(acct2).append("' and iYear=").append(iRptYear)
                                                                            .append(" and iMonth=").append(Integer.parseInt(iStartPeriod)).append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                            .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3));
                                                                }else if(iRptYear.equals(year)&&iStartPeriod.equals(month)){
                                                                    auxSql.delete(0, auxSql.length());
                                                                    auxSql.append("select distinct 0 as iDebitAMT, ").append(getHxIdAndCodeAndName(cGUID))
                                                                            .append(" from v_GL_AC_AssistBook ").append(" where cAcctCode='").append(acct2).append("' and iYear=").append(year)
                                                                            .append(" and iMonth=").append(month.trim()).append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                            .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3));
                                                                }else{
                                                                    HashSet h=new HashSet();
                                                                    Object o=null;
                                                                    auxiliaryList2=new ArrayList();
                                                                    auxSql2.delete(0, auxSql2.length());
                                                                    auxSql2.append("select distinct 0 as iDebitAMT, ").append(getHxIdAndCodeAndName(cGUID))
                                                                            .append(" from v_GL_AC_AssistBook ").append(" where cAcctCode='").append(acct2).append("' and iYear=").append(year)
                                                                            .append(" and iMonth=").append(month.trim()).append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                            .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3));//科目对应的hx信息
                                                                    // Runs immediately, unlike the auxSql queries, which
                                                                    // wait for the empty-list check.
                                                                    auxiliaryList2=ds.executeQuery(new Eso(auxSql2.toString(),null));
                                                                    if(auxiliaryList2!=null&&auxiliaryList2.size()>0){
                                                                        for (Iterator iter = auxiliaryList2.iterator(); iter.hasNext();) {
                                                                            o = iter.next();
                                                                            h.add(o);
                                                                        }
                                                                    }
                                                                    // qy is year plus period added as plain integers and
                                                                    // compared with iYear+iMonth in SQL; for example,
                                                                    // 2024 and 3 give 2027.
                                                                    int qy=Integer.parseInt(iRptYear)+Integer.parseInt(iStartPeriod);
                                                                    // With check_plat "true", unposted status-1 voucher
                                                                    // lines of acct2 with a smaller year+month sum are
                                                                    // also grouped by auxiliary field. Only rows not
                                                                    // equal to one already in h are appended to
                                                                    // auxiliaryList2.
                                                                    if(check_plat.equals("true")){
                                                                        if(auxWhere!=null&&auxWhere.length()>0){
                                                                            auxSql.delete(0, auxSql.length());
                                                                            auxSql.append("select  sum(0) as iDebitAMT, ")
                                                                                    .append(getHxIdAndCodeAndName(cGUID))
                                                                                    .append(" from v_gl_voucherline").append(" where (cPosterGUID is  null) and iStatus=1 ")
                                                                                    .append(" and cAcctCode='").append(acct2).append("' and ((iYear+iMonth)<").append(qy).append(") and ")
                                                                                    .append(auxWhere.toString().trim().substring(0, auxWhere.toString().trim().length()-3))
                                                                                    .append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                                    .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3))
                                                                                    .append(" group by ").append(getHxIdAndCodeAndNameGroup(cGUID));
                                                                        }else{
                                                                            auxSql.delete(0, auxSql.length());
                                                                            auxSql.append("select sum(0) as iDebitAMT, ")
                                                                                    .append(getHxIdAndCodeAndName(cGUID))
                                                                                    .append("  from v_gl_voucherline")
                                                                                    .append(" where (cPosterGUID is  null) and iStatus=1  ")
                                                                                    .append(" and cAcctCode='").append(acct2).append("' and ((iYear+iMonth)<").append(qy).append(") ")
                                                                                    .append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                                    .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3))
                                                                                    .append(" group by ").append(getHxIdAndCodeAndNameGroup(cGUID));
                                                                        }
                                                                        auxiliaryList=ds.executeQuery(new Eso(auxSql.toString(),null));
                                                                        if(auxiliaryList!=null&&auxiliaryList.size()>0){
                                                                            for (Iterator iter = auxiliaryList.iterator(); iter.hasNext();) {
                                                                                o = iter.next();
                                                                                if(h.add(o)){
                                                                                    auxiliaryList2.add(o);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }else if(gsffgs.indexOf("QM")>0){
                                                                if(iRptYear.equals("0")||iRptYear.equals("")){
                                                                    iRptYear=year;
                                                                }
                                                                if(iEndPeriod.equals("0")||iEndPeriod.equals("")){
                                                                    iEndPeriod=month;
                                                                }
                                                                // Same AssistBook lookup as the "QC" case, at the
                                                                // formula year and end period.
                                                                if(isAfter(year,month,iRptYear,iEndPeriod)){
                                                                    auxSql.delete(0, auxSql.length());
                                                                    auxSql.append("select distinct 0 as iDebitAMT, ").append(getHxIdAndCodeAndName(cGUID))
                                                                            .append(" from v_GL_AC_AssistBook ").append(" where cAcctCode='").append(acct2).append("' and iYear=").append(iRptYear)
                                                                            .append(" and iMonth=").append(iEndPeriod.trim()).append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                            .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3));
                                                                }else{
                                                                    HashSet h=new HashSet();
                                                                    Object o=null;
                                                                    auxiliaryList2=new ArrayList();
                                                                    auxSql2.delete(0, auxSql2.length());
                                                                    auxSql2.append("select distinct 0 as iDebitAMT, ").append(getHxIdAndCodeAndName(cGUID))
                                                                            .append(" from v_GL_AC_AssistBook ").append(" where cAcctCode='").append(acct2).append("' and iYear=").append(year)
                                                                            .append(" and iMonth=").append(month.trim()).append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                            .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3));//科目对应的hx信息
                                                                    auxiliaryList2=ds.executeQuery(new Eso(auxSql2.toString(),null));
                                                                    if(auxiliaryList2!=null&&auxiliaryList2.size()>0){
                                                                        for (Iterator iter = auxiliaryList2.iterator(); iter.hasNext();) {
                                                                            o = iter.next();
                                                                            h.add(o);
                                                                        }
                                                                    }
                                                                    int qy=Integer.parseInt(iRptYear)+Integer.parseInt(iEndPeriod);
                                                                    if(check_plat.equals("true")){
                                                                        if(auxWhere!=null&&auxWhere.length()>0){
                                                                            auxSql.delete(0, auxSql.length());
                                                                            auxSql.append("select  sum(0) as iDebitAMT, ")
                                                                                    .append(getHxIdAndCodeAndName(cGUID))
                                                                                    .append(" from v_gl_voucherline").append(" where  iStatus=1 ")
                                                                                    .append(" and cAcctCode='").append(acct2).append("' and ((iYear+iMonth)<=").append(qy).append(") and ")
                                                                                    .append(auxWhere.toString().trim().substring(0, auxWhere.toString().trim().length()-3))
                                                                                    .append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                                    .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3))
                                                                                    .append(" group by ").append(getHxIdAndCodeAndNameGroup(cGUID));
                                                                        }else{
                                                                            auxSql.delete(0, auxSql.length());
                                                                            auxSql.append("select sum(0) as iDebitAMT, ")
                                                                                    .append(getHxIdAndCodeAndName(cGUID))
                                                                                    .append("  from v_gl_voucherline")
                                                                                    .append(" where (cPosterGUID is  null) and iStatus=1  ")
                                                                                    .append(" and cAcctCode='").append(acct2).append("' and ((iYear+iMonth)<=").append(qy).append(") ")
                                                                                    .append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                                    .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3))
                                                                                    .append(" group by ").append(getHxIdAndCodeAndNameGroup(cGUID));
                                                                        }
                                                                        auxiliaryList=ds.executeQuery(new Eso(auxSql.toString(),null));
                                                                        if(auxiliaryList!=null&&auxiliaryList.size()>0){
                                                                            for (Iterator iter = auxiliaryList.iterator(); iter.hasNext();) {
                                                                                o = iter.next();
                                                                                if(h.add(o)){
                                                                                    auxiliaryList2.add(o);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }

                                                            }else{
                                                                // Formulas with neither marker take their
                                                                // combinations from status-1 voucher lines of acct2
                                                                // in the submit period. Lines in any posting state
                                                                // count when check_plat is "true".
                                                                if(check_plat.equals("true")){
                                                                    if(auxWhere!=null&&auxWhere.length()>0){
                                                                        auxSql.delete(0, auxSql.length());
                                                                        auxSql.append("select  sum(0) as iDebitAMT, ")
                                                                                .append(getHxIdAndCodeAndName(cGUID))
                                                                                .append(" from v_gl_voucherline").append(" where  iStatus=1 ")
                                                                                .append(" and cAcctCode='").append(acct2).append("' and iYear=").append(year).append(" and iMonth=").append(month.trim()).append(" and ")
                                                                                .append(auxWhere.toString().trim().substring(0, auxWhere.toString().trim().length()-3))
                                                                                .append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                                .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3))
                                                                                .append(" group by ").append(getHxIdAndCodeAndNameGroup(cGUID));
                                                                    }else{
                                                                        auxSql.delete(0, auxSql.length());
                                                                        auxSql.append("select  sum(0) as iDebitAMT, ")
                                                                                .append(getHxIdAndCodeAndName(cGUID))
                                                                                .append(" from v_gl_voucherline")
                                                                                .append(" where iStatus=1  ")
                                                                                .append(" and cAcctCode='").append(acct2).append("' and iYear=").append(year).append(" and iMonth=").append(month.trim())
                                                                                .append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                                .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3))
                                                                                .append(" group by ").append(getHxIdAndCodeAndNameGroup(cGUID));
                                                                    }
                                                                }else{
                                                                    // check_plat other than "true": only voucher lines
                                                                    // with a poster set are considered.
                                                                    if(auxWhere!=null&&auxWhere.length()>0){
                                                                        auxSql.delete(0, auxSql.length());
                                                                        auxSql.append("select  sum(0) as iDebitAMT, ")
                                                                                .append(getHxIdAndCodeAndName(cGUID))
                                                                                .append("  from v_gl_voucherline").append(" where (cPosterGUID is not null) and iStatus=1 ")
                                                                                .append(" and cAcctCode='").append(acct2).append("' and iYear=").append(year).append(" and iMonth=").append(month.trim()).append(" and ")
                                                                                .append(auxWhere.toString().trim().substring(0, auxWhere.toString().trim().length()-3))
                                                                                .append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                                .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3))
                                                                                .append(" group by ").append(getHxIdAndCodeAndNameGroup(cGUID));
                                                                    }else{
                                                                        auxSql.delete(0, auxSql.length());
                                                                        auxSql.append("select sum(0) as iDebitAMT, ")
                                                                                .append(getHxIdAndCodeAndName(cGUID))
                                                                                .append("  from v_gl_voucherline")
                                                                                .append(" where iStatus=1  and (cPosterGUID is not null) ")
                                                                                .append(" and cAcctCode='").append(acct2).append("' and iYear=").append(year).append(" and iMonth=").append(month.trim())
                                                                                .append(getSqlAssist(al_formula_assi)).append(" and ")
                                                                                .append(getHxIdAndCodeAndNameWhere(cGUID).substring(0, getHxIdAndCodeAndNameWhere(cGUID).trim().length()-3))
                                                                                .append(" group by ").append(getHxIdAndCodeAndNameGroup(cGUID));
                                                                    }
                                                                }
                                                            }
                                                            new Eso(auxSql.toString(),null);
                                                            // auxSql runs only when nothing has been gathered
                                                            // yet. In the branches that merely built auxSql,
                                                            // this is where it executes; an empty auxSql is
                                                            // never run.
                                                            if(auxiliaryList2==null||auxiliaryList2.size()==0){
                                                                if(!IsNull(auxSql).equals("")){
                                                                    auxiliaryList2=ds.executeQuery(new Eso(auxSql.toString(),null));
                                                                }

                                                            }
                                                            String _amt="";
                                                            String _fd="";
                                                            StringBuffer where3=new StringBuffer();
                                                            StringBuffer where4=new StringBuffer();
                                                            StringBuffer where5=new StringBuffer();
                                                            // One voucher line per combination row. Each row
                                                            // re-evaluates the formula narrowed to that row's
                                                            // auxiliary values.
                                                            if(auxiliaryList2!=null&&auxiliaryList2.size()>0){
                                                                for (Iterator iter1 = auxiliaryList2.iterator(); iter1.hasNext();) {
                                                                    Map map1 = (Map)iter1.next();
                                                                    // getHxCode lists the entry account's Code columns.
                                                                    // Each column contributes "|type name@VALUE" to
                                                                    // where3, with the value upper-cased from the row
                                                                    // and the type name taken from getItemTypeName.
                                                                    String hxCode  =  getHxCode(cGUID);
                                                                    String[] hxItems = hxCode.split(",");
                                                                    String hxItemRealValue = "";
                                                                    String hxItemTypeName = "";
                                                                    if(hxItems!=null&&hxItems.length>0){
                                                                        for(int t=0;t<hxItems.length;t++){
                                                                            hxItemRealValue = IsNull(map1.get(hxItems[t])).toUpperCase();
                                                                            hxItemTypeName = IsNull(getItemTypeName(hxItems[t]));

                                                                            where3.append("|").append(hxItemTypeName).append("@").append(hxItemRealValue);
                                                                        }
                                                                    }else{
                                                                        hxItemRealValue = IsNull(map1.get(hxCode)).toUpperCase();
                                                                        hxItemTypeName = IsNull(getItemTypeName(hxCode));
                                                                        where3.append("|").append(hxItemTypeName).append("@").append(hxItemRealValue);
                                                                    }
                                                                    where4.delete(0, where4.length());
                                                                    // The formula is rewritten to target acct2 with this
                                                                    // combination. It keeps the text up to and including
                                                                    // the first double quote, then adds acct2, where3, a
                                                                    // closing quote and comma, then everything after the
                                                                    // first comma. For 'ACCT("X",rest' and one item of
                                                                    // type T with value v, the result is
                                                                    // 'ACCT("X|T@V",rest'.
                                                                    map.put("cFormula", where4.append(gsffgs.substring(0,gsffgs.indexOf("\"")+1)).append(acct2).append(where3).append("\",").append(gsffgs.substring(gsffgs.indexOf(",") + 1)).toString());
                                                                    bus.send("params", map);
                                                                    // A non-numeric answer for any combination aborts
                                                                    // the whole submit with the provider's text.
                                                                    Object obj = p.getOneOrientData(bus);
                                                                    if (!Number.class.isInstance(obj)) {
                                                                        msg.delete(0, msg.length());
                                                                        msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex)
                                                                                .append("行【公式设置】中\n的【本币公式】设置不符合要求， 导致取数").append(obj).append("!");
                                                                        throw new BusinessException(msg.toString());
                                                                    }
                                                                    _amt = IsNull(obj);
                                                                    // Quantity per combination is worked out only when a
                                                                    // unit is set and the quantity formula has exactly
                                                                    // one account; otherwise qty keeps the row-level
                                                                    // value computed earlier.
                                                                    if(!cuomguid.equals("")&&al_formula_sl!=null&&al_formula_sl.size()==1){//数量核算 
                                                                        _fd="0.0";
                                                                        // If the quantity account has auxiliary accounting,
                                                                        // it must also cover the entry account's types, and
                                                                        // its formula is then narrowed with the same where3
                                                                        // text. Without auxiliary accounting, the whole
                                                                        // quantity formula is evaluated for each
                                                                        // combination.
                                                                        if(!IsNull(getFzhscode(acct_sl)).trim().equals("")){
                                                                            if(!this.isJhsub(cGUID, acct_sl)){
                                                                                msg.delete(0, msg.length());
                                                                                msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex)
                                                                                        .append("行【数量公式】的科目【").append(acct2).append("】的辅助核算类型【")
                                                                                        .append(this.getFzhscode(acct_sl)).append("】\n与分录科目【")
                                                                                        .append(acctcode.substring(0, acctcode.indexOf("-")))
                                                                                        .append("】的辅助核算类型【")
                                                                                        .append(this.getFzhscguid(cGUID)).append("】无法匹配结转！");
                                                                                throw new BusinessException(msg.toString());
                                                                            }else{
                                                                                if(this.isJhsub(cGUID, acct_sl)){//辅助项目公式判断
                                                                                    where5.delete(0, where5.length());
                                                                                    _fd = getGssff_sl(where5.append(gsffgs_sl.substring(0,gsffgs_sl.indexOf("\"")+1)).append(acct_sl).append(where3).append("\",").append(gsffgs_sl.substring(gsffgs_sl.indexOf(",") + 1)).toString(),year,month,check_plat, bus,zzxh,rowsIndex);
                                                                                    if(Double.parseDouble(_amt)!=0&&Double.parseDouble(_fd)!=0){
                                                                                        price=IsNull(new BigDecimal(_amt).divide(new BigDecimal(_fd), scaledj,BigDecimal.ROUND_HALF_UP));
                                                                                    }
                                                                                }
                                                                            }
                                                                        }else{
                                                                            _fd=getGssff_sl(gsffgs_sl,year,month,check_plat, bus,zzxh,rowsIndex);
                                                                            if(Double.parseDouble(_amt)!=0&&Double.parseDouble(_fd)!=0){
                                                                                price=IsNull(new BigDecimal(_amt).divide(new BigDecimal(_fd), scaledj,BigDecimal.ROUND_HALF_UP));
                                                                            }
                                                                        }

                                                                        // The combination's quantity is rounded half-up to
                                                                        // scalesl places before it goes on the line.
                                                                        qty=IsNull(new BigDecimal(_fd).setScale(scalesl, BigDecimal.ROUND_HALF_UP));
                                                                        // A zero quantity is cut to three characters, so
                                                                        // "0.00" becomes "0.0".
                                                                        if((new BigDecimal(qty).compareTo(bg_0)==0)&&qty.length()>3){
                                                                            qty=qty.substring(0, 3);
                                                                        }
                                                                    }
                                                                    // where3 must be emptied here because it is appended
                                                                    // to for every item and would otherwise carry into
                                                                    // the next combination.
                                                                    where3.delete(0, where3.length());
                                                                    // The line carries the combination row itself as
                                                                    // auxiliary items, so its auxiliary_ keys, codes and
                                                                    // names come from the SQL select list.
                                                                    if(Double.parseDouble(_amt)!=0){
                                                                        _str_amt=df(_amt);
                                                                        voucherline=new VoucherLine();//一个科目新建一个分录
                                                                        voucherline.setId(String.valueOf(++II));
                                                                        voucherline.setAcct(cGUID);
                                                                        voucherline.setSummary(summary);
                                                                        if(fx.equals("1")){
                                                                            voucherline.setDebitMon(_str_amt);
                                                                            debitsum=debitsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                                            if(!cuomguid.equals("")){
                                                                                voucherline.setDebitQty(qty);
                                                                                if(Double.parseDouble(qty)!=0){
                                                                                    // Price here is the amount over the rounded quantity
                                                                                    // at scaledj places, and it is set only for a
                                                                                    // non-zero quantity.
                                                                                    voucherline.setPrice(IsNull(new BigDecimal(_amt).divide(new BigDecimal(qty), scaledj,BigDecimal.ROUND_HALF_UP)));
                                                                                }

                                                                            }
                                                                        }else{
                                                                            voucherline.setCreditMon(_str_amt);
                                                                            creditsum=creditsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                                            if(!cuomguid.equals("")){
                                                                                voucherline.setCreditQty(qty);
                                                                                if(Double.parseDouble(qty)!=0){
                                                                                    voucherline.setPrice(IsNull(new BigDecimal(_amt).divide(new BigDecimal(qty), scaledj,BigDecimal.ROUND_HALF_UP)));
                                                                                }
                                                                            }
                                                                        }
                                                                        voucherline.addAccItems(map1);
                                                                        voucherline.setDocument_date(date);
                                                                        voucherline.setAcctcheck_ywrq(date);
                                                                        body.add(voucherline);
                                                                    }
                                                                }
                                                            }
                                                            auxiliaryList=new ArrayList();
                                                        }else{
                                                            // Fixed items present: one line with the whole
                                                            // amount and the items in mm.
                                                            if(Double.parseDouble(str_amt)!=0){
                                                                _str_amt=df(str_amt);
                                                                voucherline=new VoucherLine();//一个科目新建一个分录
                                                                voucherline.setId(String.valueOf(++II));
                                                                voucherline.setAcct(cGUID);
                                                                voucherline.setSummary(summary);
                                                                if(fx.equals("1")){
                                                                    voucherline.setDebitMon(_str_amt);
                                                                    debitsum=debitsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                                    if(!cuomguid.equals("")){
                                                                        voucherline.setDebitQty(qty);
                                                                        voucherline.setPrice(j);
                                                                    }
                                                                }else{
                                                                    voucherline.setCreditMon(_str_amt);
                                                                    creditsum=creditsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                                    if(!cuomguid.equals("")){
                                                                        voucherline.setCreditQty(qty);
                                                                        voucherline.setPrice(j);
                                                                    }
                                                                }
                                                                voucherline.addAccItems(mm);
                                                                voucherline.setDocument_date(date);
                                                                voucherline.setAcctcheck_ywrq(date);
                                                                body.add(voucherline);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }else{//非明细科目公式处理
                                        // Non-leaf entry account. When the formula has several
                                        // accounts, a leaf account or no parsed account, each
                                        // sub-account returned for the entry code plus "%" gets a
                                        // line carrying the full formula amount.
                                        if((al_formula_ac!=null&&al_formula_ac.size()>1)||(!acct2.equals("")&&IsLeaf(acct2))||acct2.equals("")){
                                            //查出此科目对应的子科目
                                            List glist  =	ds.queryForList("finance_gl_autotrans_plat.06", new Object[]{acctcode.substring(0, acctcode.indexOf("-"))+"%"});
                                            if(glist!=null&&glist.size()>0){
                                                for(Map m2:(List<Map>)glist){
                                                    if(Double.parseDouble(str_amt)!=0){
                                                        _str_amt=df(str_amt);
                                                        voucherline=new VoucherLine();//一个科目新建一个分录
                                                        voucherline.setId(String.valueOf(++II));
                                                        voucherline.setAcct(IsNull(m2.get("cguid")));
                                                        voucherline.setSummary(summary);
                                                        if(fx.equals("1")){
                                                            voucherline.setDebitMon(_str_amt);
                                                            debitsum=debitsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                            if(!cuomguid.equals("")){
                                                                voucherline.setDebitQty(qty);
                                                                voucherline.setPrice(j);
                                                            }
                                                        }else{
                                                            voucherline.setCreditMon(_str_amt);
                                                            creditsum=creditsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                            if(!cuomguid.equals("")){
                                                                voucherline.setCreditQty(qty);
                                                                voucherline.setPrice(j);
                                                            }
                                                        }
                                                        voucherline.setDocument_date(date);
                                                        voucherline.setAcctcheck_ywrq(date);
                                                        body.add(voucherline);
                                                    }
                                                }
                                            }
                                        }
                                        // 公式科目为非明细科目时，按分录科目的下级科目编码匹配公式科目的下级科目逐一结转
                                        if(!acct2.equals("")&&!IsLeaf(acct2)&&(al_formula_ac!=null&&al_formula_ac.size()==1)){
                                            // Reached when the single formula account is itself
                                            // non-leaf; entry and formula sub-accounts are then
                                            // paired by code. prstemp and flagnum are each
                                            // account's getLevelNum minus its own level, and
                                            // unequal values abort the row.
                                            int prstemp = 0;
                                            int flagnum = 0;
                                            if(!IsNull(prsTemp).equals("")){
                                                prstemp = this.getLevelNum(acctcode.substring(0, acctcode.indexOf("-"))) - Integer.parseInt(prsTemp);

                                            }
                                            if(!IsNull(this.getLevel(acct2)).equals("")){
                                                flagnum = this.getLevelNum(acct2) - Integer.parseInt(this.getLevel(acct2));
                                            }
                                            if(prstemp != flagnum){
                                                msg.delete(0, msg.length());
                                                msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex).append("行分录科目【")
                                                        .append(acctcode.substring(0, acctcode.indexOf("-"))).append("】有").append(prstemp)
                                                        .append("级子科目，\n公式科目【").append(acct2)
                                                        .append("】有").append(flagnum).append("级子科目，无法对应结转！");
                                                throw new BusinessException(msg.toString());
                                            }
                                            // isKmsub must find at least one entry sub-account
                                            // code inside the formula sub-account codes after the
                                            // formula code is swapped for the entry code;
                                            // otherwise this row makes no lines.
                                            if(this.isKmsub(acctcode.substring(0, acctcode.indexOf("-")), acct2)){
                                                List dlist  =	ds.queryForList("finance_gl_autotrans_plat.06", new Object[]{this.getFullCode(acctcode.substring(0, acctcode.indexOf("-")))+"%"});//查出此科目对应的子科目
                                                if(dlist!=null&&dlist.size()>0){
                                                    for(Map m2:(List<Map>)dlist){
                                                        String code=IsNull(m2.get("ccode"));
                                                        // Pairing is by suffix: entry code "E" with child
                                                        // "E01" and formula account "F" give scode "F01".
                                                        // The child gets a line only if "F01" occurs in
                                                        // getSubCode("F").
                                                        String scode=acct2+code.substring(acctcode.substring(0, acctcode.indexOf("-")).length());
                                                        if(this.getSubCode(acct2).indexOf(scode)>=0){
                                                            // replaceAll treats acct2 as a regular expression
                                                            // and replaces every occurrence in the formula. The
                                                            // answer is rounded by df, so non-numeric text fails
                                                            // there with NumberFormatException.
                                                            map.put("cFormula", gsffgs.replaceAll(acct2, scode));
                                                            bus.send("params", map);
                                                            _strFormula = IsNull(p.getOneOrientData(bus));
                                                            _str_amt = df(_strFormula);
                                                            _strFormulas="0.0";
                                                            String _strPrice="0.0";
                                                            if(!cuomguid.equals("")){//数量核算ACCT
                                                                // Quantity is evaluated for the paired sub-account
                                                                // and kept unrounded. Price is amount over quantity
                                                                // at scaledj places when both are non-zero.
                                                                _strFormulas=getGssff_sl(gsffgs_sl.replaceAll(acct2, acct2+code.substring(acctcode.substring(0, acctcode.indexOf("-")).length())),year,month,check_plat, bus,zzxh,rowsIndex);
                                                                if(Double.parseDouble(_strFormula)!=0&&Double.parseDouble(_strFormulas)!=0&&!_strFormulas.equals("")){
                                                                    _strPrice=IsNull(new BigDecimal(_strFormula).divide(new BigDecimal(_strFormulas), scaledj,BigDecimal.ROUND_HALF_UP));
                                                                }
                                                            }
                                                            if(Double.parseDouble(_strFormula)!=0){
                                                                voucherline=new VoucherLine();//一个科目新建一个分录
                                                                voucherline.setId(String.valueOf(++II));
                                                                voucherline.setAcct(IsNull(m2.get("cguid")));
                                                                voucherline.setSummary(summary);
                                                                if(fx.equals("1")){
                                                                    voucherline.setDebitMon(_str_amt);
                                                                    debitsum=debitsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                                    if(!cuomguid.equals("")){
                                                                        voucherline.setDebitQty(_strFormulas);
                                                                        voucherline.setPrice(_strPrice);
                                                                    }
                                                                }else{
                                                                    voucherline.setCreditMon(_str_amt);
                                                                    creditsum=creditsum.add(new BigDecimal(_str_amt)).setScale(scale,BigDecimal.ROUND_HALF_UP);
                                                                    if(!cuomguid.equals("")){
                                                                        voucherline.setCreditQty(_strFormulas);
                                                                        voucherline.setPrice(_strPrice);
                                                                    }
                                                                }
                                                                voucherline.setDocument_date(date);
                                                                voucherline.setAcctcheck_ywrq(date);
                                                                body.add(voucherline);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }else{//CE()公式：只建第一条分录，金额在凭证汇总后按借贷差额确定
                                    // Only the first CE() row creates the balancing line. It
                                    // records the direction in firstfx and takes the fixed items
                                    // in mm, and its amount is a zero placeholder for now.
                                    if(rows==0){
                                        if(fx.equals("1")){
                                            firstfx=fx;
                                            voucherLine=new VoucherLine();
                                            voucherLine.setId(String.valueOf(++II));
                                            voucherLine.setAcct(cGUID);
                                            voucherLine.setSummary(summary);
                                            voucherLine.addAccItems(mm);
                                            voucherLine.setDebitMon(IsNull(totalMoney));
                                        }else{
                                            firstfx=fx;
                                            voucherLine=new VoucherLine();
                                            voucherLine.setId(String.valueOf(++II));
                                            voucherLine.setAcct(cGUID);
                                            voucherLine.setSummary(summary);
                                            voucherLine.addAccItems(mm);
                                            voucherLine.setCreditMon(IsNull(totalMoney));
                                        }
                                    }
                                    rows++;
                                }
                                // Per-row reset of parse results so the next base-currency row
                                // starts blank.
                                al_formula_ac=null;
                                al_formula_sl=null;
                                acct2="";
                                acct_sl="";
                                str_amt = "0.0";
                                al_formula_assi=null;
                                iRptYear = "";
                                iStartPeriod = "";
                                iEndPeriod = "";
                            }
                        }

                        // The balancing line takes the gap between the totals on its own side. A
                        // debit CE() line gets creditsum minus debitsum, so credits of 500.00 and
                        // debits of 300.00 give a 200.00 debit. The gap may be negative, and a
                        // zero gap leaves the line out.
                        if(rows!=0){//CE()分录取借贷差额
                            if(firstfx.equals("1")){
                                BigDecimal zz=creditsum.subtract(debitsum);
                                if((zz).compareTo(bg_0)!=0){
                                    voucherLine.setDebitMon(IsNull(zz));
                                    body.add(voucherLine);
                                }
                            }else{
                                // Credit side mirrors the debit side: debits of 500.00 against
                                // credits of 300.00 give a 200.00 credit.
                                BigDecimal zz=debitsum.subtract(creditsum);
                                if((zz).compareTo(bg_0)!=0){
                                    voucherLine.setCreditMon(IsNull(zz));
                                    body.add(voucherLine);
                                }
                            }
                        }
                        // Only a voucher with lines is emitted, and only then is the setting's
                        // dlastdate stamped with the submit time.
                        if(body.size()!=0){//拼接所有应生成的凭证
                            voucher_xml_str.append(Constants.str_vouhead).append(voucher.toString()).append(Constants.str_voutail);
                            sql.delete(0, sql.length());
                            sql.append("update GL_TransferVoucher set dlastdate=").append("'").append(stamp.toString().substring(0, 19)).append("'");
                            sql.append(" where cguid=?");
                            ds.update(sql.toString(), new Object[]{cguid});
                            sql.delete(0, sql.length());
                        }
                        // checkVoucherDataRight also runs for an empty voucher, where it returns
                        // at once because there are no auxiliary items.
                        intvoucherline=intvoucherline+body.size();
                        checkVoucherDataRight(voucher);
                    }

                }
            }
            // Wrapping happens once, after all settings, and only inside the non-empty-list
            // branch.
            XML_str.append(Constants.STR_HEAD1).append(voucher_xml_str.toString()).append(Constants.STR_TAIL1);
        }

        if(intvoucherline!=0){
            forwardVoucher(form, XML_str.toString());
        }else{
            form.sendMessage("没有符合条件的凭证生成！");
        }
    }

    /**
     * 检查凭证分录数据权限
     * @param voucher
     */
    private void checkVoucherDataRight(Voucher voucher){
        //凭证行
        ArrayList lines = voucher.getBody().getVoucherLines();

        // Gathers the auxiliary items of every line into one map and asks AcctUtil which of them
        // the current user may not use; when there is nothing to check, it returns at once.
        Map binds = new HashMap();
        for (Iterator it = lines.iterator(); it.hasNext();) {
            VoucherLine line = (VoucherLine) it.next();
            //辅助核算数据
            binds.putAll(line.getAccItems());
        }
        if(binds.isEmpty())
            return;

        //检查权限
        Map rMap = AcctUtil.checkAcctItemDataRight(SecurityService.getUserId(), binds);
        // An empty answer means every item is allowed. Otherwise the answer's keys are joined with
        // commas, the trailing comma is removed, and the keys are named in the error that stops
        // the submit.
        if(rMap.isEmpty())
            return;

        //有辅助核算数据没有权限
        StringBuffer entryCodes = new StringBuffer();
        for (Iterator it = rMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            entryCodes.append((String)entry.getKey()).append(",");
        }
        entryCodes.deleteCharAt(entryCodes.length() - 1);
        throw new BusinessException("您没有相关" + entryCodes.toString() + "辅助核算数据权限，不能对应结转！");
    }

    /**
     * 跳转到输入凭证
     * @param form
     */
    private void forwardVoucher(AbstractForm form,String xml){
        // Stores the voucher XML in the session under "importPZXML" and tells the browser to open
        // the voucher entry page in a new tab with act=importXML. It then skips the next plugin in
        // the chain.
        SessUtil.setAttribute("importPZXML", xml);
        JsCommand jmd = new JsCommand();
        jmd.addCommandSentence("top.mainUI.openNewTab({link:'gl/pz/pz.html?act=importXML',title:'转账凭证'})");
        form.sendCommand(jmd);
        this.skipNextPlugin();
    }

    /**
     * 得到科目代码
     * @param code
     * @return
     */
    private String getFullCode(String code) {
        // Full account code for a code, taken from a named query; a null result becomes blank.
        return IsNull(dbSvr.queryForString("finance_gl_autotrans_plat.07", new Object[]{code}));
    }

    /**
     * 获得科目的层级
     * @param code String
     * @return int
     */
    private int getLevelNum(String code) {
        // Number returned by a named query over the full code plus "%". doSubmitAction uses it as
        // a depth figure by subtracting the account's own level.
        Number num = dbSvr.queryForNumber("finance_gl_autotrans_plat.08", new Object[]{getFullCode(code)+"%"});
        return num.intValue();
    }

    /**
     * True only when the named query returns a value rendering as "1".
     */
    private boolean IsLeaf(String code){
        boolean flag = false;
        String strIsLeaf = IsNull(dbSvr.queryForNumber("finance_gl_autotrans.26", new Object[]{code}).toString());
        if(strIsLeaf.equals("1"))flag = true;
        return flag;
    }

    /**
     * Account id for a code, or blank when the query returns null.
     */
    private String getAcctIdBycode(String code){
        return IsNull(dbSvr.queryForString("finance_gl_autotrans.23", new Object[]{code}));
    }

    /**
     * Account level as text. doSubmitAction parses it only when it is non-blank.
     */
    private String getLevel(String code){
        return IsNull(dbSvr.queryForNumber("finance_gl_autotrans.17", new Object[]{code}).toString());
    }

    /**
     * Comma-joined cname values for an account code: rows "A" and "B" give "A,B", and no rows give
     * blank. isJhsub and isJhEq treat this as the formula account's list of auxiliary type names.
     */
    private String getFzhscode(String acct){
        StringBuffer sf = new StringBuffer();
        String sfs="";
        List glist  =	this.dbSvr.queryForList("finance_gl_autotrans.18", new Object[]{acct});
        if(glist!=null&&glist.size()>0){
            for(Iterator iter = glist.iterator(); iter.hasNext();){
                Map m = (Map)iter.next();
                sf.append(IsNull(m.get("cname")));
                sf.append(",");
            }
        }else{
            sf.append("");
        }
        // Drops the trailing comma once more than one character has been built.
        if(sf.length()>1){
            sfs=IsNull(sf.substring(0,sf.length()-1));
        }else{
            sfs=sf.toString();
        }
        return sfs;
    }
    /**
     * Same join as getFzhscode through a different query, called with account ids; the result is
     * the entry account's list of auxiliary type names.
     */
    private String getFzhscguid(String acct){
        StringBuffer sf = new StringBuffer();
        String sfs="";
        List glist  =	this.dbSvr.queryForList("finance_gl_autotrans.19", new Object[]{acct});
        if(glist!=null&&glist.size()>0){
            for(Iterator iter = glist.iterator(); iter.hasNext();){
                Map m = (Map)iter.next();
                sf.append(IsNull(m.get("cname")));
                sf.append(",");
            }
        }else{
            sf.append("");
        }
        if(sf.length()>1){
            sfs=IsNull(sf.substring(0,sf.length()-1));
        }else{
            sfs=sf.toString();
        }
        return sfs;
    }

    /**
     * 科目是否是用来结转父科目的
     * @param subcode 分录科目
     * @param code 公式科目
     * @return
     */
    private boolean isKmsub(String subcode,String code){
        // Joins the formula account's sub-account codes and swaps each occurrence of code for
        // subcode, treated as a regular expression. It returns true if any of the entry account's
        // sub-account codes occurs in that text. Matching is by substring, so a shorter code can
        // match inside a longer one.
        boolean flag = false;
        StringBuffer sf = new StringBuffer();
        String fullcode = "";
        int c = 0;
        List glist  =	this.dbSvr.queryForList("finance_gl_autotrans_plat.06", new Object[]{this.getFullCode(code)+"%"}); //查出此科目对应的子科目
        if(glist!=null&&glist.size()>0){
            for(Iterator iter = glist.iterator(); iter.hasNext();){
                Map m = (Map)iter.next();
                sf.append(IsNull(m.get("ccode")));
                sf.append(",");
            }
        }
        //将子科目的值code转化为subcode
        fullcode = sf.substring(0,sf.length()-1).replaceAll(code, subcode);
        //判断分录科目的子科目是否在fullcode中
        List flist  =	this.dbSvr.queryForList("finance_gl_autotrans_plat.06", new Object[]{this.getFullCode(subcode)+"%"}); //查出此科目对应的子科目
        // Each entry sub-account code found in the swapped list counts once; a single hit is
        // enough.
        if(flist!=null&&flist.size()>0){
            for(Iterator it = flist.iterator(); it.hasNext();){
                Map map = (Map)it.next();
                String ccode = IsNull(map.get("ccode"));
                if(fullcode.indexOf(ccode)>=0){
                    c++;
                }
            }
        }
        if(c>0){
            flag = true;
        }
        return flag;
    }

    /**
     * 获取科目公式中科目对应的子科目
     * @param code
     * @return
     */
    private String getSubCode(String code){
        // Comma-joined sub-account codes of the account, or blank. Callers test membership with
        // indexOf, which also matches partial codes.
        StringBuffer sf = new StringBuffer();
        String fullcode = "";
        List glist  =	this.dbSvr.queryForList("finance_gl_autotrans_plat.06", new Object[]{this.getFullCode(code)+"%"}); //查出此科目对应的子科目
        if(glist!=null&&glist.size()>0){
            for(Iterator iter = glist.iterator(); iter.hasNext();){
                Map m = (Map)iter.next();
                sf.append(IsNull(m.get("ccode")));
                sf.append(",");
            }
        }
        if(sf.length()>1){
            fullcode=sf.substring(0,sf.length()-1);
        }
        return IsNull(fullcode);
    }

    /**
     * 判断核算是否一致
     * @param acct1
     * @param acct2
     * @return
     */
    private boolean isJhsub(String acct1,String acct2){
        // True when each of the entry account's auxiliary names occurs in the formula account's
        // list. If the entry account has none, split yields one blank name, which indexOf always
        // finds, so the result is true. For example, entry "A" against formula "A,B" is true,
        // while entry "A,B" against "A" is false.
        boolean flag = false;
        int c = 0;
        String c1 =	this.getFzhscguid(acct1);
        String s1 =	this.getFzhscode(acct2);
        String[] count  =	c1.split(",");
        String[] count2 = s1.split(",");
        if(count.length>0&&count2.length>0){
            for(int i=0;i<count.length;i++){
                if(s1.indexOf(count[i])>=0){
                    c++;
                }
            }
        }
        // The match count must equal the number of entry names, so one missing type makes the
        // result false.
        if(c==count.length){
            flag = true;
        }
        return flag;
    }

    /**
     * 判断核算是否完全一致
     * @param acct1
     * @param acct2
     * @return
     */
    private boolean isJhEq(String acct1,String acct2){
        // True when the formula account's auxiliary list text starts with the entry account's list
        // text.
        boolean flag = false;
        String c1 =	this.getFzhscguid(acct1);
        String s1 =	this.getFzhscode(acct2);
        if(s1.indexOf(c1)==0){
            flag = true;
        }
        return flag;
    }

    /**
     * For each auxiliary field from the named query, such as "cDeptGUID", emits the GUID, Code and
     * Name columns "cDeptGUID,cDeptCode,cDeptName", comma-separated. The result is the GROUP BY
     * list that matches getHxIdAndCodeAndName.
     */
    private String getHxIdAndCodeAndNameGroup(String acct){
        StringBuffer sf = new StringBuffer();
        String sfs="";
        String a="";
        String b="";
        String c="";
        List glist  =	this.dbSvr.queryForList("finance_gl_autotrans.24", new Object[]{acct});
        if(glist!=null&&glist.size()>0){
            for(Iterator iter = glist.iterator(); iter.hasNext();){
                Map m = (Map)iter.next();
                a=IsNull(m.get("fieldname"));
                b=a.replaceAll("GUID", "Code");
                c=a.replaceAll("GUID", "Name");
                sf.append(a).append(",");
                sf.append(b).append(",");
                sf.append(c).append(",");
            }
        }else{
            sf.append("");
        }
        if(sf.length()>1){
            sfs=IsNull(sf.substring(0,sf.length()-1));
        }else{
            sfs=sf.toString();
        }
        return sfs;
    }
    /**
     * Emits one " (field is not null) and " clause per auxiliary field and drops the last
     * character, a space. Because the text starts with a space, callers that take the trimmed
     * length minus three cut off the final " and", leaving " (f1 is not null) and  (f2 is not
     * null)".
     */
    private String getHxIdAndCodeAndNameWhere(String acct){
        StringBuffer sf = new StringBuffer();
        String sfs="";
        String a="";
        List glist  =	this.dbSvr.queryForList("finance_gl_autotrans.24", new Object[]{acct});
        if(glist!=null&&glist.size()>0){
            for(Iterator iter = glist.iterator(); iter.hasNext();){
                Map m = (Map)iter.next();
                a=IsNull(m.get("fieldname"));
                sf.append(" (").append(a).append(" is not null) and ");
            }
        }else{
            sf.append("");
        }
        if(sf.length()>1){
            sfs=IsNull(sf.substring(0,sf.length()-1));
        }else{
            sfs=sf.toString();
        }
        return sfs;
    }
    /**
     * Select list for the auxiliary lookups: each GUID field is aliased as auxiliary_<field> and
     * followed by its Code and Name columns. Result rows therefore carry auxiliary_ keys of the
     * same form that mm builds from hsxm.
     */
    private String getHxIdAndCodeAndName(String acct){
        StringBuffer sf = new StringBuffer();
        String sfs="";
        String a="";
        String b="";
        String c="";
        List glist  =	this.dbSvr.queryForList("finance_gl_autotrans.24", new Object[]{acct});
        if(glist!=null&&glist.size()>0){
            for(Iterator iter = glist.iterator(); iter.hasNext();){
                Map m = (Map)iter.next();
                a=IsNull(m.get("fieldname"));
                b=a.replaceAll("GUID", "Code");
                c=a.replaceAll("GUID", "Name");
                sf.append(a).append(" as auxiliary_").append(a).append(",");
                sf.append(b).append(", ");
                sf.append(c).append(",");
            }
        }else{
            sf.append("");
        }
        if(sf.length()>1){
            sfs=IsNull(sf.substring(0,sf.length()-1));
        }else{
            sfs=sf.toString();
        }
        return sfs;
    }
    /**
     * Comma-joined Code column names of the account's auxiliary fields; doSubmitAction reads each
     * one from a combination row.
     */
    private String getHxCode(String acct){
        StringBuffer sf = new StringBuffer();
        String sfs="";
        String a="";
        String b="";
        List glist  =	this.dbSvr.queryForList("finance_gl_autotrans.24", new Object[]{acct});
        if(glist!=null&&glist.size()>0){
            for(Iterator iter = glist.iterator(); iter.hasNext();){
                Map m = (Map)iter.next();
                a=IsNull(m.get("fieldname"));
                b=a.replaceAll("GUID", "Code");
                sf.append(b).append(",");
            }
        }else{
            sf.append("");
        }
        if(sf.length()>1){
            sfs=IsNull(sf.substring(0,sf.length()-1));
        }else{
            sfs=sf.toString();
        }
        return sfs;
    }
    /**
     * Maps a Code column name to its auxiliary type name by substring tests in order. Four fixed
     * names come first, then a lookup in GL_AcctItemType through the matching GUID field name. The
     * result is blank when nothing matches.
     */
    private String getItemTypeName(String itemcode){
        String code = "";
        if(itemcode.indexOf("cDept")>=0){code="部门";return code;}
        if(itemcode.indexOf("cCust")>=0){code="客户";return code;}
        if(itemcode.indexOf("cEmp")>=0){code="职员";return code;}
        if(itemcode.indexOf("cSup")>=0){code="供应商";return code;}
        if(itemcode.indexOf("cCust")>=0){code="客户";return code;}
        // "cAccItemCode10" also contains "cAccItemCode1", so names holding a "0" are kept out of
        // this first test and reach the tenth one.
        if(itemcode.indexOf("cAccItemCode1")>=0&&itemcode.indexOf("0")==-1){
            return getFzName("cAccItemGUID1");
        }
        if(itemcode.indexOf("cAccItemCode2")>=0){
            return getFzName("cAccItemGUID2");
        }
        if(itemcode.indexOf("cAccItemCode3")>=0){
            return getFzName("cAccItemGUID3");
        }
        if(itemcode.indexOf("cAccItemCode4")>=0){
            return getFzName("cAccItemGUID4");
        }
        if(itemcode.indexOf("cAccItemCode5")>=0){
            return getFzName("cAccItemGUID5");
        }
        if(itemcode.indexOf("cAccItemCode6")>=0){
            return getFzName("cAccItemGUID6");
        }
        if(itemcode.indexOf("cAccItemCode7")>=0){
            return getFzName("cAccItemGUID7");
        }
        if(itemcode.indexOf("cAccItemCode8")>=0){
            return getFzName("cAccItemGUID8");
        }
        if(itemcode.indexOf("cAccItemCode9")>=0){
            return getFzName("cAccItemGUID9");
        }
        if(itemcode.indexOf("cAccItemCode10")>=0&&itemcode.indexOf("0")>=0){
            return getFzName("cAccItemGUID10");
        }

        if(itemcode.indexOf("cMateCode")>=0){
            return getFzName("cMateGUID");
        }
        if(itemcode.indexOf("cStorCode")>=0){
            return getFzName("cStorGUID");
        }

        // These three tests ignore case, unlike the ones above.
        if(itemcode.toLowerCase().indexOf("cRevenueCode".toLowerCase())>=0){
            return getFzName("cRevenueGUID");
        }

        if(itemcode.toLowerCase().indexOf("cFuntionOutCode".toLowerCase())>=0){
            return getFzName("cFuntionOutGUID");
        }

        if(itemcode.toLowerCase().indexOf("cEcomomicOutCode".toLowerCase())>=0){
            return getFzName("cEcomomicOutGUID");
        }

        return "";
    }

    /**
     * Active auxiliary type name for an id field name, upper-cased, or blank when none is found.
     */
    private String getFzName(String key){
        return this.IsNull(dbSvr.getStringResult("select cName from GL_AcctItemType where iStatus=1 and cIDFieldName=?", new Object[]{key})).toUpperCase();
    }

    /**
     * Currency and rate lookups through named queries; each returns blank when the query gives
     * null.
     */
    private String getCurIdByAcctid(String curid){
        return IsNull(dbSvr.queryForString("finance_gl_autotrans.21",
                new Object[]{curid}));
    }
    private String getCurIdByCode(String curcode){
        return  IsNull(dbSvr.queryForString("finance_gl_autotrans.22",
                new Object[]{curcode}));
    }
    private String getRateIdByCurId(String curid){
        return IsNull(dbSvr.queryForString("finance_gl_autotrans.20",
                new Object[]{curid}));
    }

    /**
     * 得到辅助核算的查询参数
     * @param l
     * @return String
     */
    private String getSqlAssist(List<AssistantParam> l){
        // Builds " and <Code column> ..." conditions from the formula's auxiliary ranges. Each
        // range name is resolved to its id field in GL_AcctItemType, and "GUID" is swapped for
        // "Code" in that field name.
        StringBuffer sb = new StringBuffer("");
        if(l==null||l.isEmpty())
            return sb.toString();
        for (AssistantParam d : l) {
            String nm = this.IsNull(d.getName());
            String start = this.IsNull(d.getStart());
            String end = this.IsNull(d.getEnd());
            String sql = "select cIDFieldName from GL_AcctItemType where cName=?";
            String temp = dbSvr.getStringResult(sql,new Object[]{nm});
            if(temp!=null&&!"".equals(temp)){
                //将GUID字段，转为Code字段
                String code = temp.replaceAll("GUID", "Code");
                // A blank start and end impose nothing. Equal bounds give "=", a blank end gives
                // ">=", and anything else gives BETWEEN, so start "01" and end "05" give " and
                // <Code column> between '01' and '05' ".
                if(start.equals("")&&end.equals("")){
                    continue;
                }else{
                    if(start.equals(end)){
                        sb.append(" and ").append(code).append(" ='").append(start).append("' ");
                    }else{
                        if(end.equals("")){
                            sb.append(" and ").append(code).append(" >='").append(start).append("' ");
                        }else{
                            sb.append(" and ").append(code).append(" between '").append(start).append("' and '").append(end).append("' ");
                        }
                    }
                }
            }else{
                // A range naming an unknown auxiliary type aborts the submit.
                throw new BusinessException("不存在"+nm + "辅助核算!");
            }
        }
        return this.IsNull(sb.toString());
    }

    /**
     * Rounds a numeric string half-up to scale places, so "12.345" gives "12.35"; non-numeric text
     * throws NumberFormatException.
     */
    private String df(String p)
    {
        return new BigDecimal(p).setScale(scale,BigDecimal.ROUND_HALF_UP).toString();
    }


    /**
     * 根据摘要编码获取摘要内容
     * @param zy
     * @return String
     */
    private String getSummary(String zy)
    {

        // Summary text for a summary code, or blank when the lookup finds nothing; the caller then
        // falls back to the raw code.
        String zytemp = "";
        zytemp = IsNull(dbSvr.queryForString("finance_gl_autotrans_plat.09", new Object[]{zy}));
        return zytemp;

    }


    /**
     * Evaluates a quantity formula for the submit period and returns the number as text, or "0.0"
     * when the provider returns nothing. Parsing happens only when "ACCT(" appears after the first
     * character and the formula is not compound, and it only supplies an explicit year and
     * periods. Values not supplied that way default as in doSubmitAction. A non-blank, non-numeric
     * answer throws BusinessException.
     */
    private String getGssff_sl(String strGssff_sl,String year, String month,String check_plat, DataMsgBus bus,String zzxh,int rowsIndex){
        String iRptYear = "";
        String iStartPeriod = "";
        String iEndPeriod = "";
        StringBuffer msg = new StringBuffer();
        String checkValue="";
        checkValue=this.checkAcct(strGssff_sl,  zzxh,  rowsIndex,year,"数量公式");
        try {
            if(strGssff_sl.indexOf("ACCT(")>0&&!checkValue.equals("y")){//ACCT公式
                AcctParser parser2 = new AcctParser(strGssff_sl);
                Acct acct = parser2.getResult();
                iRptYear = IsNull(acct.getIRptYear());
                iStartPeriod = IsNull(acct.getIStartPeriod());
                iEndPeriod = IsNull(acct.getIEndPeriod());
                ArrayList al_formula_ac = acct.getAccountParam();
                // 辅助核算的公式
                acct.getAccountParam().get(0).getAssiParamList();
                // 当前科目
                IsNull(((AccountParam) al_formula_ac.get(0)).getCode());
            }

        } catch (CodeException e) {
            e.printStackTrace();
            msg.delete(0, msg.length());
            msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex).append("行【公式设置】中的【数量公式】设置不合要求，")
                    .append(e.getMessage()).append("!");
            throw new BusinessException(msg.toString());
        }catch (Exception e) {
            e.printStackTrace();
        }
        Map map1 = new HashMap();
        if(iRptYear.equals("0")||iRptYear.equals("")){
            map1.put("iRptYear", year);
        }else{
            map1.put("iRptYear", iRptYear);
        }
        if(iStartPeriod.equals("0")||iStartPeriod.equals("")){
            map1.put("iStartPeriod", month.trim());
        }else{
            map1.put("iStartPeriod", iStartPeriod);
        }
        if(iEndPeriod.equals("0")||iEndPeriod.equals("")){
            map1.put("iEndPeriod", month.trim());
        }else{
            map1.put("iEndPeriod", iEndPeriod);
        }
        if(check_plat.equals("true")){
            map1.put("bIncludeVoucher", "1");
        }else{
            map1.put("bIncludeVoucher", "0");
        }
        map1.put("cFormula", strGssff_sl);
        bus.send("params", map1);
        ReportDataProvider p1 = (ReportDataProvider) Context.getBean("reDataProvider");
        Object obj = p1.getOneOrientData(bus);
        // A blank answer is allowed and becomes "0.0"; only non-blank text that is not a Number is
        // rejected.
        if(!IsNull(obj).equals("")&&!Number.class.isInstance(obj)){
            msg.delete(0, msg.length());
            msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex).append("行【公式设置】中的【数量公式】设置不合要求，")
                    .append(obj).append("!");
            throw new BusinessException(msg.toString());
        }
        return IsNull(obj).equals("") ? "0.0" : IsNull(obj);
    }

    /**
     * 校验公式中的ACCT函数，返回"y"表示公式为带运算符的组合表达式
     */
    private String checkAcct(String strFormula,String zzxh,int rowsIndex,String year,String sxf){
        // Finds each ACCT call matched by AcctFormula's pattern, parses it, and requires its year
        // to be "0" or the submit year. Each call's text is then cut from a copy of the formula,
        // and what remains is inspected for operators.
        AcctParser parser = null;
        Acct acct = null;
        String iRptYear = "";
        StringBuffer msg = new StringBuffer();
        String a="";
        Matcher matcher;
        String flag="";
        int n=0;
        String realty = "n";
        AcctFormula acctFormula = (AcctFormula) Context.getBean("acctFormula");
        matcher = acctFormula.getRealPattern().matcher(strFormula);
        String tempStr = strFormula;
        while (matcher.find()) {
            a = strFormula.substring(matcher.start(), matcher.end());
            tempStr = tempStr.replace(a, "");
            try {
                parser = new AcctParser(a);
                acct = parser.getResult();
                iRptYear = IsNull(acct.getIRptYear());
                n++;
            } catch (CodeException e) {
                e.printStackTrace();
                msg.delete(0, msg.length());
                msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex).append("行【公式设置】中的【")
                        .append(sxf).append("】设置不符合要求").append("!");
                throw new BusinessException(msg.toString());
            }catch (Exception e) {
                e.printStackTrace();
                msg.delete(0, msg.length());
                msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex).append("行【公式设置】中的【")
                        .append(sxf).append("】设置不符合要求").append("!");
                throw new BusinessException(msg.toString());
            }
            if((!iRptYear.equals("0"))&&(!iRptYear.equals(year))){
                msg.delete(0, msg.length());
                msg.append("转账序号为【").append(zzxh).append("】的自定义转账设置，第").append(rowsIndex).append("行【公式设置】中的【")
                        .append(sxf).append("】设置不符合要求，公式中的年度必须是当前期间年！");
                throw new BusinessException(msg.toString());
            }
        }
        // Any +, -, * or / left after the calls are removed makes the formula compound ("y"). A
        // single call combined only by * or / is still "n": 'ACCT(...)*0.5' leaves "*0.5" with n
        // equal to 1, giving "n", while 'ACCT(a)+ACCT(b)' leaves "+", giving "y".
        flag=tempStr;
        if(flag.indexOf("+")>=0||flag.indexOf("-")>=0||flag.indexOf("*")>=0||flag.indexOf("/")>=0){
            realty = "y";
        }
        if(n==1&&flag.indexOf("+")<0&&flag.indexOf("-")<0&&(flag.indexOf("*")>=0||flag.indexOf("/")>=0)){
            realty = "n";
        }
        return realty;
    }


    /**
     * True when year plus month exceeds rptyear plus the period, the same integer sums used for
     * qy. A non-numeric formula year or period raises BusinessException.
     */
    private boolean isAfter(String year,String month,String rptyear,String qperiod){
        boolean flag =false;
        int temp = Integer.parseInt(year)+Integer.parseInt(month);
        int temp2=0;
        try {
            temp2 = Integer.parseInt(rptyear)+Integer.parseInt(qperiod);
        } catch (Exception e) {
            throw new BusinessException("本位币公式中定义的年度或者起始期间不符合要求！");
        }

        if(temp>temp2){
            flag =true;
        }
        return flag;
    }
    /**
     * Same sum comparison with the end period, with its own error message.
     */
    private boolean isCloseAfter(String year,String month,String rptyear,String jperiod){
        boolean flag =false;
        int temp = Integer.parseInt(year)+Integer.parseInt(month);
        int temp2=0;
        try {
            temp2 = Integer.parseInt(rptyear)+Integer.parseInt(jperiod);
        } catch (Exception e) {
            throw new BusinessException("本位币公式中定义的年度或者结束期间不符合要求！");
        }
        if(temp>temp2){
            flag =true;
        }
        return flag;
    }

    /**
     * 判断此科目或其下级科目是否带有辅助核算
     * @param acctcode
     * @return boolean
     */
    private boolean IsLeafAccount(String acctcode){
        // Walks the enabled sub-accounts found for the full code plus "%" and returns true at the
        // first whose guid the second named query reports as existing. No sub-accounts means
        // false.
        boolean flag = false;
        //科目下是否有启用的科目
        List chlist  =	this.dbSvr.queryForList("finance_gl_autotrans_plat.10", new Object[]{this.getFullCode(acctcode)+"%"});
        if(chlist!=null&&chlist.size()>0){
            for(Iterator iter = chlist.iterator(); iter.hasNext();){
                Map m = (Map)iter.next();
                String guid = IsNull(m.get("cguid"));
                flag = this.dbSvr.isExist("finance_gl_autotrans.15",new Object[]{guid});
                if(flag){
                    break;
                }
            }
        }
        return flag;

    }

    //根据科目ID获取科目的计量单位
    private String getUnit(String acct_id)
    {
        // Unit of measure for an account id. A blank result is what doSubmitAction treats as an
        // account without quantity accounting.
        String unit = "";
        unit = IsNull(dbSvr.queryForString("finance_gl_autotrans_plat.11", new Object[]{acct_id}));
        return unit;
    }

    /**
     * 是否为空
     * @param own
     * @return java.lang.String
     */
    private String IsNull(Object own){
        // Returns blank for null or for any value whose trimmed text is "null" in any letter case,
        // such as "  NULL ". Otherwise it returns toString untrimmed, so " 5 " stays " 5 ".
        // Numbers pass through as their text for callers to parse or compare.
        if(own==null)
            return "";
        else if(own.toString().trim().equalsIgnoreCase("null"))
            return "";
        else
            return own.toString();
    }

}
