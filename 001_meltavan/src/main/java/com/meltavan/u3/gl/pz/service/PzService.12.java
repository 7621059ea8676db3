package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class PzService implements U3GeneralLedge {

    private PzManager PzManager;
    private String cSubSysType;
    private String module_type;
    private String product_num;

    private List<Map> importXML(String xmlStr,String userGUID,String userName ,String loginDate,int beFrom){
        Map baseCurData = PzManager.getOneBwb();
        String baseCurGUID = baseCurData.get("cGUID").toString();
        String baseCurName = baseCurData.get("cName").toString();
        Document doc = null;
        try {
            //禁止DOCTYPE，防止外部实体注入
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = reader.read(new StringReader(xmlStr));
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        Element root = doc.getRootElement();
        product_num=root.attribute("product_num")==null?"":root.attribute("product_num").getText();

        List<Node> vouNodes = doc.selectNodes("//PzInfo/voucher");
        List<Map> vouList = new ArrayList<Map>();
        //获取系统当前启用期间
        Map period = this.getPeriod();
        String iYear = (String)period.get("iYear");
        String iMonth = (String)period.get("iMonth");
        //循环各凭证
        for(Node vouNode : vouNodes) {
            Node vouHeader = vouNode.selectSingleNode("voucher_header");
            List<Node> bodyList = vouNode.selectNodes("voucher_body/entry");
            Map vouDataMap = new HashMap();
            this.module_type=vouHeader.selectSingleNode("module_type")==null?"":vouHeader.selectSingleNode("module_type").getText();
            this.cSubSysType=vouHeader.selectSingleNode("systype")==null?"":vouHeader.selectSingleNode("systype").getText();
            String voucher_type=vouHeader.selectSingleNode("voucher_type").getText();	//凭证字
            vouDataMap.put("cVouTypeGUID", voucher_type);

            vouDataMap.put("product_num", product_num);
            String dVouDate = vouHeader.selectSingleNode("date").getText();
            if(dVouDate.trim().length()==0){
                String dateRule = this.getCS("GL_VVoucherDateRegule");
                String lastVouDate = PzManager.getLastVouDate(iYear, iMonth, voucher_type);
                if("lastDate".equals(dateRule)){
                    if(lastVouDate != null){
                        dVouDate = lastVouDate;
                    }else{
                        String sjq = PzManager.getFirstDateOfPeriod(iYear, iMonth);
                        if(sjq != null){
                            dVouDate = sjq;
                        }
                    }
                }else if("logindate".equalsIgnoreCase(dateRule)){
                    dVouDate = loginDate;
                }else if("lastVDate".equalsIgnoreCase(dateRule)){
                    lastVouDate = PzManager.getLastVDateOfSsystem(voucher_type);
                    if(lastVouDate != null){
                        dVouDate = lastVouDate;
                    }else{
                        String sjq = PzManager.getFirstDateOfPeriod(iYear, iMonth);
                        if(sjq != null){
                            dVouDate = sjq;
                        }
                    }
                }
            }
            vouDataMap.put("dVouDate", dVouDate);
            Node systemNode=vouHeader.selectSingleNode("systype");
            String cSysType = "";
            if(systemNode!=null && systemNode.getText().trim().length()>0){
                cSysType=systemNode.getText();
            }else{
                if(beFrom == 2){
                    cSysType = "TI";
                }else{
                    cSysType = "GL";
                }
            }
            vouDataMap.put("cSysType",cSysType);		//所属系统类别 默认是gl
            String iTranType = vouHeader.selectSingleNode("tran_type").getText().trim();
            if(iTranType.length()==0){
                if(beFrom == 2){
                    iTranType = "307";
                }else{
                    iTranType = "10";
                }
            }
            vouDataMap.put("iTranType",iTranType);
            vouDataMap.put("iAffix", vouHeader.selectSingleNode("attachment_number").getText());	//附件张数
            vouDataMap.put("cRemark", vouHeader.selectSingleNode("remark").getText());				//摘要

            vouDataMap.put("genTranfVoucher", vouHeader.selectSingleNode("genTranfVoucher").getText());		//是否生成调配凭证
            if(vouHeader.selectSingleNode("bills")!=null){
                vouDataMap.put("bills", vouHeader.selectSingleNode("bills").asXML());
            }
            //录入员要特殊处理
            String enter = vouHeader.selectSingleNode("enter").getText();
            String[] creatorArray = enter.split("\\^");
            if(creatorArray.length < 2 || creatorArray[0].trim().length()==0){
                vouDataMap.put("cCreatorGUID", userGUID);//录入员id
                vouDataMap.put("cCreatorName", userName);//录入员名称
            }else if(creatorArray.length == 2){
                vouDataMap.put("cCreatorGUID", creatorArray[0]);//录入员id
                vouDataMap.put("cCreatorName", creatorArray[1]);//录入员名称
            }
            //出纳
            String cashier = vouHeader.selectSingleNode("cashier").getText();
            String[] cashierArray = cashier.split("\\^");
            if(cashierArray.length==1){
                vouDataMap.put("cCashierGUID", cashier);
                vouDataMap.put("cCashierName", "");
            }else if(cashierArray.length==2){
                vouDataMap.put("cCashierGUID", cashierArray[0]);
                vouDataMap.put("cCashierName", cashierArray[1]);
            }
            vouDataMap.put("iReverse", 0);
            //获取明细数据
            List<Map> lineList= new ArrayList<Map>();
            BigDecimal iDebitTotal = new BigDecimal("0.0");
            BigDecimal iCreditTotal = new BigDecimal("0.0");
            for(int i=0;i<bodyList.size(); i++){
                Node bodyNode = bodyList.get(i);
                Map vouLineMap = new HashMap();

                String iRows = bodyNode.selectSingleNode("entry_id").getText();
                if(iRows.trim().length()==0){
                    iRows = (i+1)+"";
                }
                vouLineMap.put("iRows", iRows);		//分录号
                String cSummary = bodyNode.selectSingleNode("abstract").getText();
                vouLineMap.put("cSummary", cSummary);
                vouLineMap.put("cSummDispName", cSummary);
                String cAcctGUID="";
                if(beFrom == 1){
                    cAcctGUID = bodyNode.selectSingleNode("account_code").getText(); //科目Id
                }else{
                    String cAcctCode = bodyNode.selectSingleNode("account_code").getText().trim();//科目编码
                    if(cAcctCode.length()>0){
                        Map kmMap = PzManager.getKmByCode_Map_simple(cAcctCode);
                        if(kmMap==null){
                            throw new BusinessException("科目"+cAcctCode+"不存在，请重新设定科目");
                        }else{
                            if(!kmMap.get("iStatus").toString().equals("1")){
                                throw new BusinessException("科目"+cAcctCode+"已禁用，请重新设定科目");
                            }
                            cAcctGUID = kmMap.get("cGUID").toString();
                        }
                    }
                }
                vouLineMap.put("cAcctGUID", cAcctGUID);	//科目
                vouLineMap.put("cCurGUID", bodyNode.selectSingleNode("currency").getText());
                vouLineMap.put("iCurRate", Util.getBigDecimal(bodyNode.selectSingleNode("exchange_rate2").getText()));
                //原币借方金额
                BigDecimal DebitAMT = Util.getBigDecimal(bodyNode.selectSingleNode("natural_debit_currency").getText());
                vouLineMap.put("iDebitAMT", DebitAMT);
                //原币贷方金额
                BigDecimal CreditAMT = Util.getBigDecimal(bodyNode.selectSingleNode("natural_credit_currency").getText());
                vouLineMap.put("iCreditAMT", CreditAMT);
                //借方总额
                iDebitTotal =iDebitTotal.add(DebitAMT);
                //贷方总额
                iCreditTotal =iCreditTotal.add(CreditAMT);
                //本位币借方金额
                BigDecimal DebitAMT_F = DebitAMT;
                if(bodyNode.selectSingleNode("primary_debit_amount")!=null && bodyNode.selectSingleNode("primary_debit_amount").getText().trim().length()>0){
                    DebitAMT_F = Util.getBigDecimal(bodyNode.selectSingleNode("primary_debit_amount").getText());
                }
                vouLineMap.put("iDebitAMT_F", DebitAMT_F);
                //本位币贷方金额
                BigDecimal CreditAMT_F = CreditAMT;
                if(bodyNode.selectSingleNode("primary_credit_amount")!=null && bodyNode.selectSingleNode("primary_credit_amount").getText().trim().length()>0){
                    CreditAMT_F = Util.getBigDecimal(bodyNode.selectSingleNode("primary_credit_amount").getText());
                }
                vouLineMap.put("iCreditAMT_F", CreditAMT_F);
                BigDecimal iDebitQTY = new BigDecimal("0"); //借方数量
                if(bodyNode.selectSingleNode("debit_quantity")!=null && bodyNode.selectSingleNode("debit_quantity").getText().trim().length()>0){
                    iDebitQTY = Util.getBigDecimal(bodyNode.selectSingleNode("debit_quantity").getText());
                }
                vouLineMap.put("iDebitQTY", iDebitQTY);
                BigDecimal iCreditQTY = new BigDecimal("0"); //贷方数量
                if(bodyNode.selectSingleNode("credit_quantity")!=null && bodyNode.selectSingleNode("credit_quantity").getText().trim().length()>0){
                    iCreditQTY = Util.getBigDecimal(bodyNode.selectSingleNode("credit_quantity").getText());
                }
                vouLineMap.put("iCreditQTY", iCreditQTY);
                BigDecimal iUnitPrice = new BigDecimal("0");//单价
                if(bodyNode.selectSingleNode("price")!=null && bodyNode.selectSingleNode("price").getText().trim().length()>0){
                    iUnitPrice = Util.getBigDecimal(bodyNode.selectSingleNode("price").getText());
                }
                vouLineMap.put("iUnitPrice", iUnitPrice);//单价

                String cSettleTypeGUID = bodyNode.selectSingleNode("settlement")==null?"":bodyNode.selectSingleNode("settlement").getText();//结算方式
                String cSettleNo = bodyNode.selectSingleNode("document_id")==null?"":bodyNode.selectSingleNode("document_id").getText();//结算号
                vouLineMap.put("cSettleNo", cSettleNo==null?null:(cSettleNo.trim().length()==0?null:cSettleNo.trim()));
                cSettleTypeGUID = (cSettleTypeGUID==null?null:(cSettleTypeGUID.trim().length()==0?null:cSettleTypeGUID.trim()));
                vouLineMap.put("cSettleTypeGUID", cSettleTypeGUID);
                String dTranDate = bodyNode.selectSingleNode("document_date")!=null?bodyNode.selectSingleNode("document_date").getText():null; //业务日期
                vouLineMap.put("dTranDate",dTranDate==null?null:(dTranDate.trim().length()==0?null:dTranDate.trim()));  //业务日期
                String cTranNo =  bodyNode.selectSingleNode("acctcheck_ywh")==null?"":bodyNode.selectSingleNode("acctcheck_ywh").getText();//业务号
                vouLineMap.put("cTranNo",cTranNo==null?null:(cTranNo.trim().length()==0?null:cTranNo.trim()));  //业务号
                //业务日期给该业务日期，覆盖上面的业务日期
                String acctcheck_ywrq = bodyNode.selectSingleNode("acctcheck_ywrq")==null?"":bodyNode.selectSingleNode("acctcheck_ywrq").getText();//业务日期
                if (StringUtils.isNotBlank(acctcheck_ywrq)) {
                    vouLineMap.put("dTranDate", acctcheck_ywrq.trim());
                }
                //先将明细分录辅助核算赋值
                if(bodyNode.selectSingleNode("auxiliary_accounting")!=null){
                    List<Node> auxItems = bodyNode.selectNodes("auxiliary_accounting/item");
                    for(Node node : auxItems){
                        Element aux = (Element)node;
                        String key = aux.getText();
                        String value = aux.attribute("name").getValue();
                        if(key.trim().length()>0 && value.trim().length()>0){
                            //客户名称
                            if(value.equals("cCustCode")){
                                value = "cCustGUID";
                                Map custMap = PzManager.getCustomer(key);
                                if(custMap!=null){
                                    key = custMap.get("cGUID").toString();
                                }else{
                                    //找不到客户信息，分录上赋值为空
                                    value = "";
                                    System.out.println("传入的客户"+key+"不存在！");
                                }
                            }else if(value.equals("cMatCode")){	//物品名称
                                value = "cMateGUID";
                                Map materialMap = PzManager.getMate(key);
                                if(materialMap!=null){
                                    key = materialMap.get("cGUID").toString();
                                }else{
                                    //找不到物品信息，分录上赋值为空
                                    value = "";
                                    System.out.println("传入的物品"+key+"不存在！");
                                }
                            }
                            if(value.trim().length()>0){
                                vouLineMap.put(value, key);
                            }
                        }
                    }
                }
                //凭证行附带的票据行原样带入
                if(bodyNode.selectSingleNode("bill_lines")!=null){
                    vouLineMap.put("bill_lines", bodyNode.selectSingleNode("bill_lines").asXML());
                }

                if((vouLineMap.get("cAcctGUID")!=null) && vouLineMap.get("cAcctGUID").toString().trim().length()>0){

                    Map kmMap = PzManager.getKmByGUID_Map(vouLineMap.get("cAcctGUID").toString());//科目
                    if(kmMap!=null){
                        vouLineMap.put("cUOMGUID", kmMap.get("cUOMGUID"));
                        vouLineMap.put("cAcctDispName", kmMap.get("cCode").toString()+"-"+kmMap.get("cFullName").toString());
                        //结算方式、币种名称
                        String typeName="";
                        if(vouLineMap.get("cSettleTypeGUID")!=null && vouLineMap.get("cSettleTypeGUID").toString().trim().length()>0){
                            Map jsfsMap = PzManager.getJsfsByGUID(vouLineMap.get("cSettleTypeGUID").toString().trim());
                            if(jsfsMap!=null && jsfsMap.get("cName")!=null){
                                typeName= jsfsMap.get("cName").toString();
                            }
                        }
                        vouLineMap.put("cSettleTypeName", typeName);
                        //币种信息获取
                        if(vouLineMap.get("cCurGUID")!=null && vouLineMap.get("cCurGUID").toString().trim().length()>0){
                            String curnName="";
                            Map curMap = PzManager.getCurMapByGUID(vouLineMap.get("cCurGUID").toString().trim());
                            if(curMap!=null && curMap.get("cName")!=null){
                                curnName=curMap.get("cName").toString();
                            }
                            vouLineMap.put("cCurName", curnName);
                        }else{
                            if(kmMap.get("cCurGUID")!=null && !kmMap.get("cCurGUID").toString().equals(baseCurGUID)){
                                vouLineMap.put("cCurGUID", kmMap.get("cCurGUID"));
                                vouLineMap.put("cCurName", kmMap.get("Cur_cName"));
                            }else{
                                vouLineMap.put("cCurGUID", baseCurGUID);
                                vouLineMap.put("cCurName", baseCurName);
                            }
                        }
                        if(vouLineMap.get("cCurGUID").toString().trim().equals(baseCurGUID)){
                            vouLineMap.put("iCurRate", 1);
                        }
                        List<Map> fzhsTypes = PzManager.getFzhsByKmGUID(kmMap.get("cGUID").toString());
                        if(kmMap.get("iBank")!=null && "1".equals(kmMap.get("iBank").toString())){
                            kmMap.put("iBankR", 1);
                        }else{
                            kmMap.put("iBankR", 0);
                        }
                        //含职员辅助核算的科目按银行科目处理
                        boolean isGetGZInfo = false;
                        for(Map fzhsType :fzhsTypes){
                            if(fzhsType.get("cAcctItemTypeName")==null)
                                continue;
                            if("职员".equals(fzhsType.get("cAcctItemTypeName"))){
                                isGetGZInfo=true;
                            }
                        }
                        if(isGetGZInfo==true){
                            kmMap.put("iBank", 1);
                        }

                        vouLineMap.put("KM", kmMap);
                        Map fzhsInfo = new HashMap();
                        boolean hashBank = false;
                        if(kmMap.get("iBank").toString().equals("1")){
                            hashBank = true;
                            fzhsInfo.put("cSettleTypeGUID", vouLineMap.get("cSettleTypeGUID"));
                            fzhsInfo.put("cSettleTypeName", vouLineMap.get("cSettleTypeName"));
                            fzhsInfo.put("cSettleNo",vouLineMap.get("cSettleNo"));
                        }
                        boolean hashContact = false;
                        if(kmMap.get("iContact").toString().equals("1")){
                            hashContact = true;
                            fzhsInfo.put("cTranNo", vouLineMap.get("cTranNo"));
                        }
                        boolean hashDTran = false;
                        if(kmMap.get("iBank").toString().equals("1")|| kmMap.get("iContact").toString().equals("1")  ){
                            fzhsInfo.put("dTranDate_Tran", vouLineMap.get("dTranDate")); //业务日期
                        }

                        List<Map> fzhsFkList =new ArrayList<Map>();
                        for(Map fzhsType :fzhsTypes){
                            Map fzhsFK =new HashMap();
                            String keyName = fzhsType.get("cIDFieldName").toString();
                            String tableName = fzhsType.get("cSQLTableName").toString();
                            if(vouLineMap.get(keyName)!=null && vouLineMap.get(keyName).toString().trim().length()>0){
                                Map fzhsSInfo = PzManager.getOneFzhsItemByGUID(tableName, vouLineMap.get(keyName).toString());
                                fzhsFK.put("cGUID", fzhsType.get("cAcctItemTypeGUID"));
                                fzhsFK.put("fk_cGUID", fzhsSInfo.get("cGUID"));
                                fzhsFK.put("fk_cCode", fzhsSInfo.get("cCode"));
                                fzhsFK.put("fk_cSName", fzhsSInfo.get("cSName"));
                                fzhsFK.put("fk_cName", fzhsSInfo.get("cName"));
                                fzhsFK.put("cIDFieldName", keyName);
                                fzhsFkList.add(fzhsFK);
                                hashDTran = true;
                            }
                        }
                        if(fzhsFkList!=null && fzhsFkList.size()>0){
                            fzhsInfo.put("fzhs_fk", fzhsFkList);
                        }
                        if(hashBank || hashContact || hashDTran){
                            vouLineMap.put("FZHS", fzhsInfo);
                        }

                    }
                }
                lineList.add(vouLineMap);
            }
            vouDataMap.put("voucherLine", lineList);
            vouDataMap.put("iDebitTotal", iDebitTotal);
            vouDataMap.put("iCreditTotal", iCreditTotal);

            vouList.add(vouDataMap);
        }
        return vouList;
    }

    public Map saveWbVoucher(String user_guid, String dLoginDate, String xml) {
        Map returnMap = new HashMap();
        List<Map> vouList=new ArrayList<Map>();
        try{
            vouList = this.importXML(xml, user_guid,"", dLoginDate, 2);
        }catch(BusinessException e){
            returnMap.put("xml", "<?xml version='1.0' encoding='gb2312' ?><Doc><ReturnValue></ReturnValue>"
                    +"<msg>"+StringEscapeUtils.escapeXml(e.getMessage())+"</msg></Doc>");
            return returnMap;
        }
        //先进行校验凭证
        String[] ids = new String[vouList.size()];
        for(int i=0;i<vouList.size();i++){
            Map vou = vouList.get(i);
            vou.put("iStatus", 0);
            vou.put("saveWhat", "tempSave");

            String checkResult = checkVoucher(vou);
            if(checkResult!=null && checkResult.length()>0){
                returnMap.put("xml", "<?xml version='1.0' encoding='gb2312' ?><Doc><ReturnValue></ReturnValue>"
                        +"<msg>"+StringEscapeUtils.escapeXml(checkResult)+"</msg></Doc>");
                return returnMap;
            }
            String voucherGuid =  SimpleKey.getInstance().genKey();
            ids[i]=voucherGuid;
            vou.put("cGUID", voucherGuid);
            vou.put("cCode", "");
            vou.put("DbAct", "insert");
            List<Map> lineList= (List<Map>)vou.get("voucherLine");
            for(Map line : lineList){
                line.put("DbAct", "insert");
                line.put("cGUID", SimpleKey.getInstance().genKey());
                line.put("cVouGUID",voucherGuid);
                line.put("iStatus", 0);
            }
        }
        //储存凭证
        PzManager.savePz(vouList);

        returnMap.put("msg", null);
        Document doc=null;
        try {
            //禁止DOCTYPE，防止外部实体注入
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = reader.read(new StringReader(xml));
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        List<Node> vouNodes = doc.selectNodes("//PzInfo/voucher");

        List invIds= new ArrayList();
        for(Node vouNode : vouNodes) {
            Node vouHeader = vouNode.selectSingleNode("voucher_header/InvInfo");
            invIds.add(vouHeader.getText());
        }

        StringBuffer sb= new StringBuffer();
        sb.append("<?xml version='1.0' encoding='gb2312' ?><Doc><ReturnValue>");
        for(int i=0;i<invIds.size();i++){
            sb.append("<Records>").append("<OutBillInfo>").append(StringEscapeUtils.escapeXml((String)invIds.get(i)))
                    .append("</OutBillInfo>").append("<coutno_id>").append(ids[i]).append("</coutno_id>")
                    .append("</Records>");
        }
        sb.append("</ReturnValue></Doc>");

        returnMap.put("xml",sb.toString() );
        return returnMap;
    }

    public void exportExcelPzlb(Map paramMap) throws Exception {

        OutputStream os = (OutputStream)paramMap.get("os");
        String ids = unescape((paramMap.get("p").toString()));	//id列表

        //创建excel(jxl)
        WritableWorkbook wwb = Workbook.createWorkbook(os);

        WritableSheet ws = wwb.createSheet("凭证",0);

        //开始绘制ws
        List<Map> vouData = PzManager.getVouBySQL(ids);
        if(vouData!=null && vouData.size()>0){
            String cGUID = "";
            for(Map mp:vouData){
                if(mp!=null && mp.get("cRemark")!=null){
                    if("undefined".equalsIgnoreCase(mp.get("cRemark").toString())){
                        mp.put("cRemark", null);
                    }
                }
            }
        }
        List<Map> vouLineData = PzManager.getVouLineBySQL(ids);

        Map<String,List> vouLineMap = new HashMap<String, List>();
        String vouGUID="";
        for(Map mp:vouLineData){
            vouGUID = mp.get("cVouGUID").toString();
            if(vouLineMap.get(vouGUID)==null){
                List<Map> vouL = new ArrayList<Map>();
                vouL.add(mp);
                vouLineMap.put(vouGUID, vouL);
            }else{
                vouLineMap.get(vouGUID).add(mp);
            }
        }
        exportExcelPzlb(ws, vouData, vouLineMap);

        wwb.write();
        wwb.close();
        os.close();
    }

    //解码 %XX 与 %uXXXX 形式的转义字符串
    public static String unescape(String src){
        StringBuffer tmp = new StringBuffer();
        tmp.ensureCapacity(src.length());
        int lastPos = 0;
        int pos = 0;
        while(lastPos < src.length()){
            pos = src.indexOf("%", lastPos);
            if(pos == lastPos){
                if(src.charAt(pos+1)=='u'){
                    tmp.append((char)Integer.parseInt(src.substring(pos+2, pos+6), 16));
                    lastPos = pos+6;
                }else{
                    tmp.append((char)Integer.parseInt(src.substring(pos+1, pos+3), 16));
                    lastPos = pos+3;
                }
            }else if(pos == -1){
                tmp.append(src.substring(lastPos));
                lastPos = src.length();
            }else{
                tmp.append(src.substring(lastPos, pos));
                lastPos = pos;
            }
        }
        return tmp.toString();
    }

}
