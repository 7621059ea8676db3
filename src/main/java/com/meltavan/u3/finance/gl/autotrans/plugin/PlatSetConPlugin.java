/*
 * Validates and saves a custom automatic-transfer setting as one header row in GL_TransferVoucher
 * and one GL_TransferVoucherLine row per grid row. doSubmitAction reads the header fields and the
 * row list from the DataMsgBus. It checks each row with the private lookup helpers (account
 * validity, leaf status, auxiliary items, level depth, quantity unit) and the formula checkers
 * checkAcct and checkFormual, then builds SQL text for the row into a list of Eso statements. The
 * list runs in one executeAllEso call only after every row has passed, so a rejected row writes
 * nothing. The modify flag chooses between inserting a new header and updating the existing one
 * named by mguid.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.TransactionPlugin;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.re.formula.acct.AccountParam;
import com.meltavan.u3.finance.re.formula.acct.Acct;
import com.meltavan.u3.finance.re.formula.acct.AcctFormula;
import com.meltavan.u3.finance.re.formula.acct.AcctParser;
import com.meltavan.u3.finance.re.provider.ReportDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Acts as a SubmitListener, so its entry point is doSubmitAction, which receives the submitting
 * form and its message bus.
 */
public class PlatSetConPlugin extends TransactionPlugin implements SubmitListener
{
    
    private final static Logger log = Logger.getLogger(PlatSetConPlugin.class);
    /**
     * Database service taken from the context bean "dbsvr" when the plugin is created. Every
     * lookup and the final batch run go through it, using named statement keys such as
     * finance_gl_autotrans.27.
     */
    private DbSvr dbSvr = (DbSvr)Context.getBean("dbsvr");
    /**
     * Empty implementation. Nothing in this class reads values set this way; all input comes from
     * the DataMsgBus in doSubmitAction.
     */
    public void setValue(String key, String val){};
    
    /**
     * Runs in three stages: header checks (description length, unique transfer number), then
     * per-row checks plus SQL building, then the header statement and one batched execution. Every
     * rejection is a BusinessException that carries the grid row number from GRID_COLUMNNUM. Any
     * other failure inside the try becomes a generic save-failed BusinessException.
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus bus)
    {
        String cAcctCode = "";
        String cAcctGUID = "";
        String cDept = "";
        String cTradeCode = "";
        String cPsn = "";
        String cCustomer = "";
        String cSupplier = "";
        String cItem = "";
        String iClient = "";
        String jsff = "";
        
        StringBuffer sb = new StringBuffer();
        // sbCols, sbValues and sbUpCols collect the auxiliary-item columns parsed from one row's
        // hsxm. They are replaced with new buffers at the end of each row.
        StringBuffer sbCols = new StringBuffer();
        StringBuffer sbValues = new StringBuffer();
        StringBuffer sbUpCols = new StringBuffer();
        String cAcctGUIDs = "";
        // One System.nanoTime value is taken once and written as cTimeStamp on the header and on
        // every line of this save.
        long iCreateTime = System.nanoTime();
        String status = "1";//状态默认有效
        
        List<Eso> list = null;
        List<Map> dlist = null;

        // Statements are only collected here. Nothing reaches the database until executeAllEso at
        // the end, after all rows have been checked.
        List<Eso> esoVouCls = new ArrayList<Eso>();
        
        // Header fields come from the bus as strings. IsNull turns missing values into "", so the
        // equals checks below never see null.
        String xh = IsNull(bus.getString("xh"));
        String zzsm = IsNull(bus.getString("zzsm"));
        // vouchtype is quote-escaped now because it is used only inside SQL literals. xh and zzsm
        // are escaped later, because their length and uniqueness checks need the raw text.
        String vouchtype = sqlStr(IsNull(bus.getString("vouchtype")));
        // Fixed period range, written to the header on both insert and update.
        String PeriodRange = "1-12";
        
        List datalist = bus.getList("list");//取到行数据集合
        // The query returns year and month joined by a dot. The escaped dot makes the regex split
        // on a literal '.', which puts the current year in si[0] and the month in si[1]. Both
        // values feed checkAcct's year check and checkFormual's period parameters.
        String[] si = this.dbSvr.queryForString("finance_gl_autotrans.003",new Object[0]).split("\\.");//服务器当前年月
        String iPeriodNo   = si[0];
        String iMonth  = si[1];
        
        // New header GUID. Line rows use it as their parent only when a setting is created; in
        // modify mode the existing mguid (arr) is used instead.
        String master_cGUID = SimpleKey.getInstance().genKey();
        String iAuditTime = "";
        String TransMode = "10"; //转账类型，默认写10
        
        StringBuffer sql = new StringBuffer();
        StringBuffer eSubQuery = null;
        ArrayList<AccountParam> accountParams=null;
        String assiCode="";
        String acctCode="";
        String qtyAcctCode = "";
        String fmlAcctCode = "";
        String zid = "";
        String iClient_jh = "";
        String gsff = "";
        String gslx = "";
        String bbCompound = "";//本币公式中是否含有运算符(y/n)
        String slCompound = "";//数量公式中是否含有运算符(y/n)
        
        // modify equal to "1" means an existing setting is being edited. Any other value,
        // including empty, means a new setting.
        String modify = IsNull(bus.getString("modify"));
        String zzxh = IsNull(bus.getString("zzxh"));//存储转账序号
        String arr = sqlStr(IsNull(bus.getString("mguid")));//修改传过来的mguid;
        
        //转账说明不允许超过100个字符
        if(zzsm.length()>100)
        {
            throw new BusinessException("\u3010\u8f6c\u8d26\u8bf4\u660e\u3011\u4e0d\u5141\u8bb8\u8d85\u8fc7100\u4e2a\u5b57\u7b26\uff01");
        }
        // The transfer number must not already belong to another setting. When editing, the check
        // is skipped if the number is unchanged from zzxh, so a setting does not collide with
        // itself.
        if(!xh.equals(""))
        {
            if(!modify.equals("1"))
            {
                if(this.dbSvr.isExist("finance_gl_autotrans_plat.05",new Object[]{xh}))
                {
                    throw new BusinessException("\u8f6c\u8d26\u5e8f\u53f7\u4e3a\u3010"+xh+"\u3011\u7684\u81ea\u5b9a\u4e49\u8f6c\u8d26\u8bbe\u7f6e\u5df2\u7ecf\u5b58\u5728\uff01");
                }
            }
            else
            {
                if(!zzxh.equals(xh))
                {
                    if(this.dbSvr.isExist("finance_gl_autotrans_plat.05",new Object[]{xh}))
                    {
                        throw new BusinessException("\u8f6c\u8d26\u5e8f\u53f7\u4e3a\u3010"+xh+"\u3011\u7684\u81ea\u5b9a\u4e49\u8f6c\u8d26\u8bbe\u7f6e\u5df2\u7ecf\u5b58\u5728\uff01");
                    }
                }
            }
            
            // For a non-empty transfer number, a delete of all lines under mguid is queued first.
            // In modify mode the lines inserted below therefore replace the old ones instead of
            // being added to them.
            sql.delete(0, sql.length());
            sql.append("delete from GL_TransferVoucherLine where cTranfVouGUID='");
            sql.append(arr).append("'");
            Eso eso=new Eso(sql.toString(),null);
            esoVouCls.add(eso);
            
        }
         
        // Escaped only now, after the checks above used the raw text, so doubled quotes do not
        // count toward the 100-character limit.
        zzsm = sqlStr(zzsm);
        xh = sqlStr(xh);
        try
        {
            // A null or empty row list skips straight to the header statement, so a header can be
            // saved with no lines.
            if(datalist!=null && datalist.size()>0)
            {
                for(Map map :(List<Map>)datalist)
                {
                    // Per-row values are reset at the start of each pass so nothing from the
                    // previous grid row carries over.
                    cAcctGUID = "";
                    cAcctCode = "";
                    String cCusGUID = "";
                    gsff = "";
                    String fx = "";
                    String cacctleaf = "";
                    String level = "";
                    String gsff_bb = "";
                    String gsff_yb = "";
                    String gsff_sl = "";
                    String hsxm_hs = "";
                    String GRID_COLUMNNUM="";
                    String hsxm = "";
                    
                    String zzzy = IsNull((String)map.get("zzzy"));              //凭证摘要
                    cAcctGUID   = IsNull((String)map.get("cGUID"));                 //科目GUID
                    cAcctCode   = IsNull((String)map.get("cCode"));                 //科目代码
                    cCusGUID    = IsNull((String)map.get("cCurGuid"));      //币种
                    fx          = IsNull((String)map.get("fx"));                //方向
                    // cacctleaf and level are read without a String cast, so non-string grid
                    // values such as numbers are accepted through toString.
                    cacctleaf   = IsNull(map.get("cacctleaf"));        //科目是否为末级
                    level       = IsNull(map.get("level"));            //科目级别
                    gsff_bb     = IsNull((String)map.get("gsff_bb"));     //本币公式
                    gsff_yb     = IsNull((String)map.get("gsff_yb"));     //计算公式
                    gsff_sl     = IsNull((String)map.get("gsff_sl"));     //数量公式
                    gsff        = IsNull((String)map.get("gsff"));                      //计算公式
                    hsxm_hs     = IsNull((String)map.get("hsxm_hs"));
                    hsxm        = IsNull((String)map.get("hsxm"));                              //分录辅助项的设置规则
                    GRID_COLUMNNUM      = IsNull((String)map.get("GRID_COLUMNNUM"));                            //行号
                    
                    //公式中的单引号替换为双引号，全角右括号替换为半角
                    if(!gsff_bb.equals(""))
                    {
                        // Turning single quotes into double quotes also means the formula text
                        // holds no single quote when it is later placed inside SQL literals
                        // without sqlStr.
                        gsff_bb = gsff_bb.trim().replaceAll("'", "\"").trim().replaceAll("）", ")");
                    }
                    if(!gsff_yb.equals(""))
                    {
                        gsff_yb = gsff_yb.trim().replaceAll("'", "\"").trim().replaceAll("）", ")");
                    }
                    if(!gsff_sl.equals(""))
                    {
                        gsff_sl = gsff_sl.trim().replaceAll("'", "\"").trim().replaceAll("）", ")");
                    }
                    if(!gsff.equals(""))
                    {
                        gsff = gsff.trim().replaceAll("'", "\"").trim().replaceAll("）", ")");
                    }
                    
                    //校验输入到后台的数据
                    if(zzzy.equals(""))
                    {
                        // Row messages are built in the shared sb buffer, cleared first, with the
                        // grid row number from GRID_COLUMNNUM so the user can find the failing
                        // row. Every row check below repeats this pattern.
                        sb.delete(0, sb.length());
                        sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010").append("\u51ed\u8bc1\u6458\u8981").append("\u3011").append("\u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                        throw new BusinessException(sb.toString());
                    }
                    else if(zzzy.length()>50)
                    {
                        sb.delete(0, sb.length());
                        sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010").append("\u51ed\u8bc1\u6458\u8981").append("\u3011").append("\u4e0d\u5141\u8bb8\u8d85\u8fc750\u4e2a\u5b57\u7b26\uff01");
                        throw new BusinessException(sb.toString());
                        
                    }
                    
                    // The summary is escaped only after its length check, so the limit of 50
                    // applies to the text as typed.
                    zzzy = sqlStr(zzzy);
                    //判断是否为分录科目
                    if(cAcctGUID.equals(""))
                    {
                        
                        // An empty account GUID ends the save here, so every later
                        // !cAcctGUID.equals("") test in this pass holds when it is reached.
                        sb.delete(0, sb.length());
                        sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010").append("\u79d1\u76ee").append("\u3011").append("\u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                        throw new BusinessException(sb.toString());
                    }
                    else if(!cAcctGUID.equals(""))
                    {
                        // Query 27 must return 1 for the account to be accepted. A null result
                        // becomes the string "null", which IsNull turns into "", so a missing
                        // account is rejected the same way as an invalid one.
                        if(!IsNull(dbSvr.queryForNumber("finance_gl_autotrans.27",new Object[]{cAcctGUID})+"").equals("1"))
                        {
                            sb.delete(0, sb.length());
                            sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010").append(cAcctCode).append("\u3011").append("\u4e0d\u662f\u6709\u6548\u79d1\u76ee\uff0c\u4e0d\u80fd\u8bbe\u7f6e\u4e3a\u5206\u5f55\u79d1\u76ee\uff01");
                            throw new BusinessException(sb.toString());
                        }
                    }
                    
                    //判断是否为明细科目
                    if(!cAcctGUID.equals(""))
                    {
                        // cacctleaf "0" marks a non-leaf entry account. The code is cut at its
                        // first "-", so "6601-Sales" gives "6601". A code with no "-" makes
                        // substring throw, which ends in the generic save-failed message. The
                        // account is refused if IsLeafAccount finds a match in it or any
                        // descendant.
                        if(cacctleaf.equals("0"))
                        {
                            boolean cflag= IsLeafAccount(cAcctCode.substring(0, cAcctCode.indexOf("-")));
                            if(cflag)
                            {
                                sb.delete(0, sb.length());
                                sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010").append(cAcctCode).append("\u3011").append("\u4e3a\u975e\u660e\u7ec6\u79d1\u76ee\uff0c\u8be5\u79d1\u76ee\u6216\u8005\u5176\u5b50\u8282\u70b9\u79d1\u76ee\u5e26\u6709\u8f85\u52a9\u6838\u7b97\u9879\u76ee\uff0c\u4e0d\u80fd\u8bbe\u7f6e\u4e3a\u5206\u5f55\u79d1\u76ee\uff01");
                                throw new BusinessException(sb.toString());
                            }
                        }
                    }
                    
                    // Direction is checked only for presence; it is stored as iDCDir.
                    if(fx.equals(""))
                    {
                        sb.delete(0, sb.length());
                        sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010").append("\u65b9\u5411").append("\u3011").append("\u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                        throw new BusinessException(sb.toString());
                    }
                    
                    // gsff is required even though only gsff_bb and gsff_sl go through the formula
                    // validators. It is stored in cDefine5.
                    if(gsff.equals(""))
                    {
                        sb.delete(0, sb.length());
                        sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010").append("\u8bbe\u7f6e\u516c\u5f0f").append("\u3011").append("\u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                        throw new BusinessException(sb.toString());
                        
                    }
                    
                    
                    // Both checks run for each formula that is present. checkAcct enforces the
                    // current year in each account fetch and reports whether operators remain;
                    // checkFormual evaluates the formula through the report provider. The y/n
                    // results decide whether the single-account checks below run. gsff_yb is not
                    // validated here.
                    if(!cAcctGUID.equals(""))
                    {
                        String gsgzms="";
                        if(!gsff_bb.equals(""))
                        {
                            gsgzms = "\u672c\u5e01\u516c\u5f0f";
                            bbCompound = checkAcct(gsff_bb, GRID_COLUMNNUM, iPeriodNo, gsgzms);
                            checkFormual(gsff_bb, iPeriodNo, iMonth, GRID_COLUMNNUM, bus, gsgzms);
                        }
                        
                        if(!gsff_sl.equals(""))
                        {
                            gsgzms = "\u6570\u91cf\u516c\u5f0f";
                            slCompound = checkAcct(gsff_sl, GRID_COLUMNNUM, iPeriodNo, gsgzms);
                            checkFormual(gsff_sl, iPeriodNo, iMonth, GRID_COLUMNNUM, bus, gsgzms);
                        }
                        
                    }
                    
                    
                    // A leaf entry account that carries auxiliary items needs a formula account
                    // whose items cover its own. Formulas flagged "y" (compound) skip this check.
                    if(!cAcctGUID.equals("") && cacctleaf.equals("1") && !IsNull(getFzhscguid(cAcctGUID)).equals(""))
                    {
                        if(!gsff_bb.equals("") && !bbCompound.equals("y"))
                        {
                            try
                            {
                                // Only formulas containing "ACCT(" are parsed, and the code of the
                                // first account parameter becomes assiCode. An ACCT with no
                                // account parameter makes get(0) throw, and the generic catch
                                // turns that into a formula error for this row.
                                if(gsff_bb.indexOf("ACCT(")>=0)
                                {
                                    
                                    Acct acct=new AcctParser(gsff_bb).getResult();
                                    
                                    AcctFormula formula=(AcctFormula)Context.getBean("acctFormula");
                                    
                                    
                                    String year = IsNull(acct.getIRptYear());
                                    accountParams=acct.getAccountParam();
                                    acct.getAccountParam().get(0).getAssiParamList();
                                    assiCode=IsNull(accountParams.get(0).getCode());
                                    
                                }
                                
                            }
                            catch(CodeException e)
                            {
                                // A parser error keeps its message in the row error. Any other
                                // exception gets the same row error without detail.
                                e.printStackTrace();
                                sb.delete(0, sb.length());
                                sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010");
                                sb.append("\u8bbe\u7f6e\u516c\u5f0f").append("\u3011").append("\uff0c\u3010\u672c\u5e01\u516c\u5f0f\u3011\u8bbe\u7f6e\u4e0d\u7b26\u5408\u8981\u6c42\uff0c").append(e.getMessage()).append("!");
                                throw new BusinessException(sb.toString());
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                                sb.delete(0, sb.length());
                                sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010");
                                sb.append("\u8bbe\u7f6e\u516c\u5f0f").append("\u3011").append("\uff0c\u3010\u672c\u5e01\u516c\u5f0f\u3011\u8bbe\u7f6e\u4e0d\u7b26\u5408\u8981\u6c42\uff01");
                                throw new BusinessException(sb.toString());
                            }
                            
                            // Coverage is checked only when exactly one account parameter was
                            // found and that account has auxiliary items of its own. isJhsub then
                            // requires every item of the entry account to appear among the formula
                            // account's items.
                            if(!assiCode.equals("") && accountParams!=null && accountParams.size()==1)
                            {
                                
                                if(!IsNull(getFzhscode(assiCode)).trim().equals(""))
                                {
                                    if(!isJhsub(cAcctGUID, assiCode) )
                                    {
                                        sb.delete(0, sb.length());
                                        sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010");
                                        sb.append("\u8bbe\u7f6e\u516c\u5f0f").append("\u3011").append("\u4e2d\uff0c\u3010\u672c\u5e01\u516c\u5f0f\u3011\u7684\u79d1\u76ee\u3010").append(assiCode).append("\u3011\u7684\u8f85\u52a9\u6838\u7b97\u7c7b\u578b\u3010").append(getFzhscode(assiCode)).append("\u3011\n\u4e0e\u5206\u5f55\u79d1\u76ee\u3010").append(cAcctCode.substring(0,cAcctCode.indexOf("-"))).append("\u3011\u7684\u8f85\u52a9\u6838\u7b97\u7c7b\u578b\u3010").append(getFzhscguid(cAcctGUID)).append("\u3011\u65e0\u6cd5\u5339\u914d\u7ed3\u8f6c\uff01");
                                        throw new BusinessException(sb.toString());
                                    }
                                }
                            }
                            
                        }
                        
                        
                        // Same coverage check for the quantity formula, with its first account
                        // code held in qtyAcctCode.
                        if(!gsff_sl.equals("") && !slCompound.equals("y"))
                        {
                            try
                            {
                                if(gsff_sl.indexOf("ACCT(")>=0)
                                {
                                    
                                    Acct acct=new AcctParser(gsff_sl).getResult();
                                    
                                    AcctFormula formula=(AcctFormula)Context.getBean("acctFormula");
                                    //按照公式解析规则获取公式中的科目对应总账科目的编码和辅助项
                                    
                                    
                                    accountParams=acct.getAccountParam();
                                    acct.getAccountParam().get(0).getAssiParamList();
                                    qtyAcctCode=IsNull(accountParams.get(0).getCode());
                                    //获取公式中的年
                                    String year = IsNull(acct.getIRptYear());
                                    
                                }
                                
                            }
                            catch(CodeException e)
                            {
                                e.printStackTrace();
                                sb.delete(0, sb.length());
                                sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010");
                                sb.append("\u8bbe\u7f6e\u516c\u5f0f").append("\u3011").append("\uff0c\u3010\u6570\u91cf\u516c\u5f0f\u3011\u8bbe\u7f6e\u4e0d\u7b26\u5408\u8981\u6c42\uff0c").append(e.getMessage()).append("!");
                                throw new BusinessException(sb.toString());
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                                sb.delete(0, sb.length());
                                sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010");
                                sb.append("\u8bbe\u7f6e\u516c\u5f0f").append("\u3011").append("\uff0c\u3010\u6570\u91cf\u516c\u5f0f\u3011\u8bbe\u7f6e\u4e0d\u7b26\u5408\u8981\u6c42\uff01");
                                throw new BusinessException(sb.toString());
                            }
                            if(!qtyAcctCode.equals("") && accountParams!=null && accountParams.size()==1)
                            {
                                
                                if(!IsNull(getFzhscode(qtyAcctCode)).trim().equals(""))
                                {
                                    if(!isJhsub(cAcctGUID, qtyAcctCode) )
                                    {
                                        sb.delete(0, sb.length());
                                        sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010");
                                        sb.append("\u8bbe\u7f6e\u516c\u5f0f").append("\u3011").append("\u4e2d\uff0c\u3010\u6570\u91cf\u516c\u5f0f\u3011\u7684\u79d1\u76ee\u3010").append(qtyAcctCode).append("\u3011\u7684\u8f85\u52a9\u6838\u7b97\u7c7b\u578b\u3010").append(getFzhscode(qtyAcctCode)).append("\u3011\n\u4e0e\u5206\u5f55\u79d1\u76ee\u3010").append(cAcctCode.substring(0,cAcctCode.indexOf("-"))).append("\u3011\u7684\u8f85\u52a9\u6838\u7b97\u7c7b\u578b\u3010").append(getFzhscguid(cAcctGUID)).append("\u3011\u65e0\u6cd5\u5339\u914d\u7ed3\u8f6c\uff01");
                                        throw new BusinessException(sb.toString());
                                    }
                                }
                            }
                        }
                    }
                    
                    //分录科目为非末级科目时，本币公式设置的末级科目层级应与分录末级科目层级一致
                    if(!cAcctGUID.equals("") && cacctleaf.equals("0"))
                    {
                        // For a non-leaf entry account, the base-currency formula's account must
                        // have the same number of levels beneath it as the entry account does.
                        if(!gsff_bb.equals("") && !bbCompound.equals("y"))
                        {
                            try
                            {
                                if(gsff_bb.indexOf("ACCT(")>=0)
                                {
                                    
                                    
                                    Acct acct=new AcctParser(gsff_bb).getResult();
                                    
                                    AcctFormula formula=(AcctFormula)Context.getBean("acctFormula");
                                    
                                    
                                    accountParams=acct.getAccountParam();
                                    acct.getAccountParam().get(0).getAssiParamList();
                                    assiCode=IsNull(accountParams.get(0).getCode());
                                    
                                    //获取公式中的年
                                    String year = IsNull(acct.getIRptYear());
                                    
                                }
                                
                            }
                            catch(CodeException e)
                            {
                                e.printStackTrace();
                                sb.delete(0, sb.length());
                                sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c\u3010");
                                sb.append("\u8bbe\u7f6e\u516c\u5f0f").append("\u3011").append("\uff0c\u3010\u672c\u5e01\u516c\u5f0f\u3011\u8bbe\u7f6e\u4e0d\u7b26\u5408\u8981\u6c42\uff0c").append(e.getMessage()).append("!");
                                throw new BusinessException(sb.toString());
                                
                            }
                            catch(Exception e)
                            {
                                // Unlike the leaf-account branch, exceptions other than
                                // CodeException are only printed here. The level check below still
                                // runs on the current assiCode and accountParams.
                                e.printStackTrace();
                                
                            }
                            // Applies only when the formula names one account and that account is
                            // itself non-leaf. fl and gf each count the levels below an account:
                            // deepest descendant level minus own level. An entry account at level
                            // 2 whose deepest child is at level 4 gives fl 2; a formula account at
                            // level 1 with its deepest child at level 3 gives gf 2, so they match.
                            // An empty level leaves that side at 0.
                            if(!assiCode.equals("") && accountParams!=null && accountParams.size()==1)
                            {
                                if(!IsLeaf(assiCode))
                                {
                                    int fl=0,gf=0;
                                    //计算科目是否为非末级科目，以及非末级科目几级（层级一致，结果必然一致）
                                    if(!IsNull(level).equals(""))
                                    {
                                        fl=getLevelNum(cAcctCode.substring(0,cAcctCode.indexOf("-")))-Integer.parseInt(level);
                                    }
                                    if(!IsNull(getLevel(assiCode)).equals(""))
                                    {
                                        gf=getLevelNum(assiCode)-Integer.parseInt(getLevel(assiCode));
                                    }
                                    if(fl!=gf)
                                    {
                                        sb.delete(0, sb.length());
                                        sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c").append("\u5206\u5f55\u79d1\u76ee\u3010");
                                        sb.append(cAcctCode.substring(0,cAcctCode.indexOf("-"))).append("\u3011\u6709").append(fl).append("\u7ea7\u5b50\u79d1\u76ee\uff0c\n\u516c\u5f0f\u79d1\u76ee\u3010").append(assiCode).append("\u3011\u6709").append(gf).append("\u7ea7\u5b50\u79d1\u76ee\uff0c\u65e0\u6cd5\u5bf9\u5e94\u7ed3\u8f6c\uff01");
                                        throw new BusinessException(sb.toString());
                                    }
                                }
                            }
                            
                        }
                       
                    }
                   
                    
                    
                    //判断何时需要检查数量公式
                    
                    {
                        //如果带数量核算，则必须设置数量公式
                        if(!cAcctGUID.equals(""))
                        {
                            // getUnit returns the entry account's quantity unit. An empty result
                            // means no quantity accounting, so a quantity formula is refused;
                            // otherwise a quantity formula is required.
                            if(getUnit(cAcctGUID).equals(""))
                            {
                                if(!gsff_sl.equals(""))
                                {
                                    sb.delete(0, sb.length());
                                    sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c");
                                    sb.append("\uff0c\u5206\u5f55\u79d1\u76ee\u3010").append(cAcctCode).append("\u3011\u4e0d\u5e26\u6709\u6570\u91cf\u6838\u7b97\uff0c\u4e0d\u9700\u8981\u8bbe\u7f6e\u6570\u91cf\u516c\u5f0f\uff01");
                                    throw new BusinessException(sb.toString());
                                }
                                
                            }
                            else
                            {
                                if(gsff_sl.equals(""))
                                {
                                    sb.delete(0, sb.length());
                                    sb.append("\u7b2c").append(GRID_COLUMNNUM).append("\u884c");
                                    sb.append("\uff0c\u5206\u5f55\u79d1\u76ee\u3010").append(cAcctCode).append("\u3011\u5e26\u6709\u6570\u91cf\u6838\u7b97\uff0c\u5fc5\u987b\u8bbe\u7f6e\u6570\u91cf\u516c\u5f0f\uff01");
                                    throw new BusinessException(sb.toString());
                                }
                            }
                        }
                        
                    }
                    
                    
                    
                  //校验输入到后台的数据-----结束---------------------------------------------------------------------------------------------------------------------
                    
                    if(!hsxm.equals("") && hsxm.indexOf("：")>0 && hsxm.length()>30 && hsxm.indexOf("[")>0 && hsxm.indexOf("]")>0)
                    {
                        // hsxm is parsed only when it has a full-width colon after its first
                        // character, both brackets, and more than 30 characters. Segments are
                        // split on "~". In each segment, the text after the full-width colon has
                        // the form "x,column,value": "a,cDeptGUID,v1" gives column cDeptGUID and
                        // value v1. Segments whose text starts with a comma are skipped.
                        String[] strs = hsxm.split("~");
                        
                        if(strs.length==0)
                            strs[0]=hsxm;
                        if(strs.length>0)
                        {
                            for(int s = 0;s<strs.length;s++)
                            {
                                String tmpStr = strs[s].substring(strs[s].indexOf("：")+1).trim();
                                if(!tmpStr.substring(0, 1).equalsIgnoreCase(","))
                                {
                                    String col = tmpStr.substring(tmpStr.indexOf(",")+1, tmpStr.lastIndexOf(","));
                                    String val = sqlStr(tmpStr.substring(tmpStr.lastIndexOf(",")+1));
                                    // The column name goes into the SQL column list unquoted, so a
                                    // name with anything other than word characters is rejected
                                    // with a row error.
                                    if(!col.trim().matches("\\w+"))
                                    {
                                        throw new BusinessException("\u7b2c"+GRID_COLUMNNUM+"\u884c\u3010\u8f85\u52a9\u6838\u7b97\u9879\u76ee\u3011\u8bbe\u7f6e\u4e0d\u7b26\u5408\u8981\u6c42\uff01");
                                    }
                                    sbCols.append(col).append(",");
                                    // Each value is followed by "','", so the list closes
                                    // correctly once its last two characters are trimmed when the
                                    // insert is built.
                                    sbValues.append(val).append("','");
                                    sbUpCols.append(col).append("='").append(val).append("',");
                                }
                            }
                        }
                        
                    }
                    
                    
                    // These fields are quote-escaped only after the hsxm parsing above, which
                    // needed the raw text.
                    hsxm = sqlStr(hsxm);
                    hsxm_hs = sqlStr(hsxm_hs);
                    cCusGUID = sqlStr(cCusGUID);
                    fx = sqlStr(fx);
                    // The two branches differ only in the parent GUID: master_cGUID for a new
                    // setting, arr for an edited one.
                    if(!modify.equals("1"))
                    {
                        
                        String line_Guid = SimpleKey.getInstance().genKey();
                        sql.delete(0, sql.length());
                        //分录科目带有辅助核算项目的情况
                        if(sbValues!=null && sbValues.length()>0)
                        {
                            // With auxiliary columns, cDefine1, cDefine4 and cDefine5 receive
                            // hsxm_hs, hsxm and gsff, and the parsed columns follow. The trailing
                            // comma is cut from sbCols and the trailing "','" from sbValues.
                            // Values "v1','v2','" become "v1','v2'", so the statement ends with
                            // gsff','v1','v2').
                            sql.append("insert into GL_TransferVoucherLine (cGUID,cTranfVouGUID,iRowNo,iTranfType,cVouTypeGUID,cRemark,cAcctGUID,cCurGUId,cSummary,iDCDir,cformula,cformula_qty,cformula_f,iStatus,cTimeStamp,cDefine1,cDefine4,cDefine5, ");
                            sql.append(sbCols.substring(0,sbCols.length()-1)).append(" ) values ('");
                            sql.append(line_Guid).append("','").append(master_cGUID).append("','");
                            sql.append(xh).append("','").append(TransMode).append("','");
                            sql.append(vouchtype).append("','").append(zzsm).append("','");
                            sql.append(cAcctGUID).append("','");
                            sql.append(cCusGUID).append("','");
                            sql.append(zzzy).append("','");
                            sql.append(fx).append("','");
                            sql.append(gsff_bb).append("','");
                            sql.append(gsff_sl).append("','");
                            sql.append(gsff_yb).append("','");
                            sql.append(status).append("','");
                            sql.append(iCreateTime).append("','");
                            sql.append(hsxm_hs).append("','");
                            sql.append(hsxm).append("','");
                            sql.append(gsff).append("','");
                            sql.append(sbValues.substring(0,sbValues.length() - 2)).append(")");
                        }
                        else
                        {
                            // Without auxiliary columns only cDefine5 is written, and it holds the
                            // general formula gsff.
                            sql.append("insert into GL_TransferVoucherLine (cGUID,cTranfVouGUID,iRowNo,iTranfType,cVouTypeGUID,cRemark,cAcctGUID,cCurGUId,cSummary,iDCDir,cformula,cformula_qty,cformula_f,iStatus,cTimeStamp,cDefine5");
                            sql.append(" ) values ('");
                            sql.append(line_Guid).append("','").append(master_cGUID).append("','");
                            sql.append(xh).append("','").append(TransMode).append("','");
                            sql.append(vouchtype).append("','").append(zzsm).append("','");
                            sql.append(cAcctGUID).append("','");
                            sql.append(cCusGUID).append("','");
                            sql.append(zzzy).append("','");
                            sql.append(fx).append("','");
                            sql.append(gsff_bb).append("','");
                            sql.append(gsff_sl).append("','");
                            sql.append(gsff_yb).append("','");
                            sql.append(status).append("','");
                            sql.append(iCreateTime).append("','");
                            sql.append(gsff).append("')");
                        }
                        
                        
                    }
                    else
                    {
                        String line_Guid = SimpleKey.getInstance().genKey();
                        sql.delete(0, sql.length());
                        //分录科目带有辅助核算项目的情况
                        if(sbValues!=null && sbValues.length()>0)
                        {
                            sql.append("insert into GL_TransferVoucherLine (cGUID,cTranfVouGUID,iRowNo,iTranfType,cVouTypeGUID,cRemark,cAcctGUID,cCurGUId,cSummary,iDCDir,cformula,cformula_qty,cformula_f,iStatus,cTimeStamp,cDefine1,cDefine4,cDefine5, ");
                            sql.append(sbCols.substring(0,sbCols.length()-1)).append(" ) values ('");
                            sql.append(line_Guid).append("','").append(arr).append("','");
                            sql.append(xh).append("','").append(TransMode).append("','");
                            sql.append(vouchtype).append("','").append(zzsm).append("','");
                            sql.append(cAcctGUID).append("','");
                            sql.append(cCusGUID).append("','");
                            sql.append(zzzy).append("','");
                            sql.append(fx).append("','");
                            sql.append(gsff_bb).append("','");
                            sql.append(gsff_sl).append("','");
                            sql.append(gsff_yb).append("','");
                            sql.append(status).append("','");
                            sql.append(iCreateTime).append("','");
                            sql.append(hsxm_hs).append("','");
                            sql.append(hsxm).append("','");
                            sql.append(gsff).append("','");
                            sql.append(sbValues.substring(0,sbValues.length() - 2)).append(")");
                        }
                        else
                        {
                            sql.append("insert into GL_TransferVoucherLine (cGUID,cTranfVouGUID,iRowNo,iTranfType,cVouTypeGUID,cRemark,cAcctGUID,cCurGUId,cSummary,iDCDir,cformula,cformula_qty,cformula_f,iStatus,cTimeStamp,cDefine5");
                            sql.append(" ) values ('");
                            sql.append(line_Guid).append("','").append(arr).append("','");
                            sql.append(xh).append("','").append(TransMode).append("','");
                            sql.append(vouchtype).append("','").append(zzsm).append("','");
                            sql.append(cAcctGUID).append("','");
                            sql.append(cCusGUID).append("','");
                            sql.append(zzzy).append("','");
                            sql.append(fx).append("','");
                            sql.append(gsff_bb).append("','");
                            sql.append(gsff_sl).append("','");
                            sql.append(gsff_yb).append("','");
                            sql.append(status).append("','");
                            sql.append(iCreateTime).append("','");
                            sql.append(gsff).append("')");
                        }
                    }
                    
                    // Each row adds one insert after the delete queued earlier, so the statements
                    // run in the order delete, lines, header.
                    Eso eso=new Eso(sql.toString(),null);
                    esoVouCls.add(eso);
                    
                    // Fresh buffers and cleared codes keep one row's auxiliary columns and formula
                    // accounts from reaching the next row's statement or checks.
                    sbCols = new StringBuffer();
                    sbValues = new StringBuffer();
                    sbUpCols = new StringBuffer();
                    sql.delete(0, sql.length());
                    assiCode="";
                    qtyAcctCode="";
                }
                
            }
            
            sql.delete(0, sql.length());
            // A new setting inserts its header under master_cGUID with the fixed period range. An
            // edited setting updates the header whose cguid is mguid, leaving iStatus and
            // iTranfType as stored.
            if (!modify.equals("1")) 
            {
                sql.append("insert into GL_TransferVoucher (cGUID,iTranfType,cRemark,cPeriodRange,iRowNo,cVouTypeGUID,iStatus,cTimeStamp) values ('");
                sql.append(master_cGUID).append("','");
                sql.append(TransMode).append("','");
                sql.append(zzsm).append("','");
                sql.append(PeriodRange).append("','");
                sql.append(xh).append("','");
                sql.append(vouchtype).append("','");
                sql.append(status).append("','");
                sql.append(iCreateTime).append("')");
            } 
            else 
            {
                sql.append("update GL_TransferVoucher set cRemark='").append(zzsm).append("',");
                sql.append("cPeriodRange='").append(PeriodRange).append("',");
                sql.append("cVouTypeGUID='").append(vouchtype).append("',");
                sql.append("cTimeStamp='").append(iCreateTime).append("',");
                sql.append("iRowNo='").append(xh).append("' where cguid=");
                sql.append("'").append(arr).append("'");
            }
            Eso eso=new Eso(sql.toString(),null);
            esoVouCls.add(eso);
            // All collected statements run in one call; reaching this point means every row passed
            // validation.
            this.dbSvr.executeAllEso(esoVouCls);
            // Marks the form result as "add" and shows the success message.
            form.setReturn("add");
            form.sendMessage("\u4fdd\u5b58\u6210\u529f\uff01");
            return;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // BusinessExceptions from the checks pass through unchanged so the user sees the
            // row-specific text. Any other failure, such as a database or index error, is replaced
            // by a generic save-failed message.
            if(e instanceof BusinessException)
            {
                throw (BusinessException)e;
            }
            throw new BusinessException("\u4fdd\u5b58\u4e0d\u6210\u529f\uff01");
        }
        
    }
    
    /**
     * 判断科目或其下级科目是否带有辅助核算项目
     * @param acctCode
     * @return
     */
    private boolean IsLeafAccount(String acctCode){
        // Finds the account and all its descendants by a LIKE match on the full code plus "%".
        // Returns true at the first one for which query 15 finds a row, and false when none does
        // or the list is empty.
        boolean flag=false;
        String guid="";
        List list=this.dbSvr.queryForList("finance_gl_autotrans_plat.10",new Object[]{getFullCode(acctCode)+"%"});
        if(list!=null && list.size()>0)
        {
            for(Object obj:list)
            {
                guid=IsNull(((Map)obj).get("cguid"));
                flag=this.dbSvr.isExist("finance_gl_autotrans.15",new Object[]{guid});
                if(flag)
                    break;
            }
        }
        return flag;
    }
    
    /**
     * 判断科目是数量科目
     * @param acctCode
     * @return
     */
    private boolean IsNumAccount(String acctCode){
        // Same subtree scan as IsLeafAccount, but tests each account with query 25 and stops at
        // the first match.
        boolean flag=false;
        String guid="";
        List list=this.dbSvr.queryForList("finance_gl_autotrans_plat.10",new Object[]{getFullCode(acctCode)+"%"});
        if(list!=null && list.size()>0)
        {
            for(Object obj:list)
            {
                guid=IsNull(((Map)obj).get("cguid"));
                flag=this.dbSvr.isExist("finance_gl_autotrans.25",new Object[]{guid});
                if(flag)
                    break;
            }
        }
        return flag;//返回是否存在数量
    }
    
    /**
     * 根据科目代码查询科目中设置的辅助核算项目名称，多个用逗号","隔开
     * @param acctCode
     * @return
     */
    private String getFzhscode(String acctCode){
        // Joins the cname of each row with commas and drops the last comma, so rows A and B give
        // "A,B". No rows returns "". A single row with an empty name leaves ",", because a
        // one-character buffer is not trimmed.
        StringBuffer s=new StringBuffer();
        String code="";
        List list=this.dbSvr.queryForList("finance_gl_autotrans.18",new Object[]{acctCode});
        if(list!=null && list.size()>0)
        {
            for(Object obj:list)
            {
                s.append(IsNull(((Map)obj).get("cname"))).append(",");
            }
        }
        else
        {
            s.append("");
        }
        if(s.length()>1)
            return IsNull(s.substring(0, s.length()-1));
        else
            return s.toString();
    }
    
    /**
     * 根据科目guid查询科目中设置的辅助核算项目名称
     * 多个用逗号","隔开
     * @param acctGuid
     * @return
     */
    private String getFzhscguid(String acctGuid)
    {
        // Joins names the same way as getFzhscode but looks them up by account GUID with query 19.
        // The result is the entry-account item list that isJhsub and the error messages use.
        StringBuffer s=new StringBuffer();
        String code="";
        List list=this.dbSvr.queryForList("finance_gl_autotrans.19",new Object[]{acctGuid});
        if(list!=null && list.size()>0)
        {
            for(Object obj:list)
            {
                s.append(IsNull(((Map)obj).get("cname"))).append(",");
            }
        }
        else
        {
            s.append("");
        }
        if(s.length()>1)
            return IsNull(s.substring(0, s.length()-1));
        else
            return s.toString();
    }
    
    /**
     * 判断分录科目的辅助核算项目是否都包含在公式科目的辅助核算项目中
     * @param acctGUID 分录科目guid
     * @param fzhscode 公式科目代码
     * @return
     */
    private boolean isJhsub(String acctGUID, String fzhscode)
    {
        // Counts the entry-account items that occur anywhere in the formula account's joined list,
        // by substring search rather than exact name match, and returns true only when every item
        // is found. For entry items "A,B" and formula items "A,B,C", fz reaches 2 and matches the
        // length. An empty entry list splits into one empty string, which indexOf always finds, so
        // the result is true.
        boolean flag=false;
        int fz=0;//判断是否存在包含关系
        String gfzhscode = getFzhscguid(acctGUID);
        String aa=getFzhscode(fzhscode);
        String[] str1=gfzhscode.split(",");
        String[] str2=aa.split(",");
        if(str1.length>0 && str2.length>0)
        {
            for(int i=0;i<str1.length;i++)
            {
                if(aa.indexOf(str1[i])>=0)
                    fz++;
            }
        }
        flag=fz==str1.length?true:false;
        return flag;
    }
    
    /**
     * 返回科目的全代码
     * @param code
     * @return
     */
    private String getFullCode(String code){
        // The full code serves as the prefix for LIKE searches in IsLeafAccount, IsNumAccount and
        // getLevelNum. A null result becomes "", and the pattern then becomes just "%".
        return IsNull(this.dbSvr.queryForString("finance_gl_autotrans_plat.07", new Object[]{code}));
    }
    /**
     * 计算科目及其下级科目的最大级次
     * @param code
     * @return
     */
    private int getLevelNum(String code){
        // Query 08 over the full-code prefix gives the deepest level in the subtree, truncated to
        // int by intValue.
        return this.dbSvr.queryForNumber("finance_gl_autotrans_plat.08",new Object[]{getFullCode(code)+"%"}).intValue();
    }
    
    /**
     * 判断科目是末级科目
     * @param acctCode 科目代码
     * @return
     */
    private boolean IsLeaf(String acctCode){
        boolean esoflag=false;
        // True only when the number from query isLeafAcct prints as "1".
        esoflag=IsNull(this.dbSvr.queryForNumber("finance_gl_autotrans.isLeafAcct",new Object[]{acctCode}).toString()).equals("1")?true:false;
        return esoflag;
        
    }
    /**
     * 根据科目代码返回科目guid
     * @param acctcode
     * @return
     */
    private String getAcctIdBycode(String acctcode){
        // Looks up the GUID by code with query 23; a null result becomes "".
        return IsNull(this.dbSvr.queryForString("finance_gl_autotrans.23",new Object[]{acctcode}));
    }
    
    /**
     * 根据科目代码返回科目级次 
     * @param code
     * @return
     */
    private String getLevel(String code){
        // The level is returned as text so callers can test for "" before parsing it with
        // Integer.parseInt.
        return IsNull(this.dbSvr.queryForNumber("finance_gl_autotrans.17",new Object[]{code}).toString());
    }
    
    /**
     * 根据科目guid查询数量单位
     * @param acctGuid
     * @return
     */
    private String getUnit(String acctGuid){
        // doSubmitAction reads an empty result as no quantity accounting on the account.
        return IsNull(this.dbSvr.queryForString("finance_gl_autotrans_plat.11",new Object[]{acctGuid}));
        
    }
    
    /**
     * 检查公式中的科目是否取了非当前年度的数据
     * @param formula 公式
     * @param strRow 行号
     * @param iPeriodNo 当前年度
     * @param gsgzms 公式名称
     * @return 去掉科目取数部分后公式中含有运算符时返回"y"，否则返回"n"
     */
    private String checkAcct(String formula,String strRow,String iPeriodNo,String gsgzms){
        Matcher matcher=null;
        ArrayList<AccountParam> accountParams=null;
        Acct acct=null;
        String esoflag = "";
        String tp = "";
        StringBuffer sbe = new StringBuffer();
        String rptYear="";
        boolean flag = false;
        String xs ="n";
        
        // getRealPattern from the acctFormula bean finds each account-fetch fragment in the
        // formula. Each fragment is removed from tp and parsed on its own, and its year must be
        // "0" or the current year. Any + - * / left in tp after the loop makes the result "y". Two
        // fetches joined by "+" leave "+" and return "y"; a single fetch leaves "" and returns
        // "n".
        AcctFormula formula_tmp=(AcctFormula)Context.getBean("acctFormula");
        matcher=formula_tmp.getRealPattern().matcher(formula);
        
        tp = formula;
        while(matcher.find()){
            String newFormula = formula.substring(matcher.start(), matcher.end());
            // String.replace removes every copy of the fragment, so a fetch repeated in the
            // formula is stripped at once.
            tp = tp.replace(newFormula,"");
            try
            {
                
                acct=new AcctParser(newFormula).getResult();
                rptYear = IsNull(acct.getIRptYear());
                
            }
            catch(CodeException e)
            {
                e.printStackTrace();
                sbe.delete(0, sbe.length());
                sbe.append("\u7b2c").append(strRow).append("\u884c\u3010");
                sbe.append("\u8bbe\u7f6e\u516c\u5f0f").append("\u3011").append("\uff0c\u3010").append(gsgzms).append("\u3011\u8bbe\u7f6e\u4e0d\u7b26\u5408\u8981\u6c42\uff0c").append(e.getMessage()).append("!");
                throw new BusinessException(sbe.toString());
            }
            catch(Exception e)
            {
                e.printStackTrace();
                sbe.delete(0, sbe.length());
                sbe.append("\u7b2c").append(strRow).append("\u884c\u3010");
                sbe.append("\u8bbe\u7f6e\u516c\u5f0f").append("\u3011").append("\uff0c\u3010").append(gsgzms).append("\u3011\u8bbe\u7f6e\u4e0d\u7b26\u5408\u8981\u6c42\uff01");
                throw new BusinessException(sbe.toString());
            }
            
            
            // A year of "0" is accepted alongside the current year from the server query; any
            // other year rejects the row.
            if(!rptYear.equals("0") && !rptYear.equals(iPeriodNo))
            {
                sbe.delete(0, sbe.length());
                sbe.append("\u7b2c").append(strRow).append("\u884c\u3010");
                sbe.append("\u8bbe\u7f6e\u516c\u5f0f").append("\u3011").append("\uff0c\u3010").append(gsgzms).append("\u3011\u8bbe\u7f6e\u4e0d\u7b26\u5408\u8981\u6c42\uff0c\u516c\u5f0f\u4e2d\u7684\u5e74\u5ea6\u5fc5\u987b\u662f\u5f53\u524d\u671f\u95f4\u5e74\uff01");
                throw new BusinessException(sbe.toString());
                
            }
        }
        
        // Any minus sign in the remainder, including one in a negative constant, counts as an
        // operator.
        if(tp.indexOf("+")>=0 || tp.indexOf("-")>=0 || tp.indexOf("*")>=0 || tp.indexOf("/")>=0)
        {
            xs="y";
        }else{
            xs="n";
        }
        return xs;
    }
    /**
     * 检查公式是否符合要求
     * @param gsff_tmp 公式
     * @param iPeriodNo 年度
     * @param iMonth 期间
     * @param strRow 行号
     * @param bus
     * @param gzms 公式名称
     */
    @SuppressWarnings("unchecked")
    private void checkFormual(String gsff_tmp,String iPeriodNo,String iMonth ,String strRow , DataMsgBus bus , String gzms){
        Object obj = null;
        StringBuffer sbs = new StringBuffer();
        Map<String,String> map = new HashMap<String,String>();
        
        // The formula is evaluated for the current year, with the current month as both start and
        // end period.
        map.put("iRptYear", iPeriodNo);
        map.put("iStartPeriod", iMonth.trim());
        map.put("iEndPeriod", iMonth.trim());
        map.put("cFormula", gsff_tmp);
        // The parameter map is placed under "params" on the same bus that carries the form data,
        // and the report provider is then called with that bus.
        bus.send("params", map);
        ReportDataProvider reDataProvider = (ReportDataProvider) Context.getBean("reDataProvider");
        // Formulas containing "CE()" skip evaluation entirely. Otherwise the provider's result
        // must be a Number, or the row is rejected.
        if(gsff_tmp.indexOf("CE()")==-1){
            obj = reDataProvider.getOneOrientData(bus);
            if(!Number.class.isInstance(obj)){
                sbs.delete(0, sbs.length());
                sbs.append("\u7b2c").append(strRow).append("\u884c\u3010\u8bbe\u7f6e\u516c\u5f0f\u3011\u7684").append(gzms).append("\u4e0d\u7b26\u5408\u8981\u6c42!");
                throw new BusinessException(sbs.toString());
            }
        }
        
    }
    
    private String sqlStr(String s){
        // Doubles each single quote so the text can sit inside a single-quoted SQL literal: O'Hara
        // becomes O''Hara. Every caller passes IsNull output or a substring of it, so s is never
        // null here.
        return s.replace("'", "''");
    }
    
    private String IsNull(Object obj){
        // Returns "" for null and for any value whose trimmed text equals "null" in any case, such
        // as " NULL ". Otherwise returns toString unchanged, without trimming. Callers that append
        // +"" first turn a null Number into "null", and so into "".
        String newResult = "";
        if(obj==null){
            newResult = "";
        }else{
            if(obj.toString().trim().equalsIgnoreCase("null")){
                newResult = "";
            }else{
                newResult = obj.toString();
            }
        }
        return newResult;
    }
    
}
