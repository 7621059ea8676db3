/*
 * A SqlPlugin that expands voucher lines into one row per opposite-account line when the bus
 * option showOppAcct is "true". It first collects the cVouGUID of each line flagged iOppSign "1".
 * It then sends those GUIDs on the bus as cVouGUIDs, runs one query and groups the returned rows
 * by voucher. Finally it rebuilds the list, replacing each flagged line with copies that take
 * their amounts and opposite account from the fetched rows. firstLvSplit selects the query and the
 * fields that are copied.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.NoCaseProxyMap;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SplitAndAdd extends SqlPlugin {

    /**
     * Ignores both arguments.
     */
    @Override
    public void setValue(String fullName, String expression) {
    }

    public List<Map> doSplit(List<Map> list,DataMsgBus bus){
        // For any other option value, or a null or empty list, the list is returned unchanged.
        String showOppAcctOpt = bus.getString("showOppAcct");
        if(list!=null && !list.isEmpty()
                && "true".equals(showOppAcctOpt)){
            // The set removes duplicate GUIDs. Every row must carry iOppSign, because its toString
            // is called.
            Set vouSet = new HashSet<String>();
            for(Map vouLine : list){
                String vouId = (String)vouLine.get("cVouGUID");
                String iOppSign = vouLine.get("iOppSign").toString();
                if(StringUtil.isNotBlank(vouId)&&iOppSign.equals("1")){
                    vouSet.add(vouId);
                }                
            }
            Map stepA = new HashMap();
            if(!vouSet.isEmpty()){
                String sqlId="finance_gl_acctbook_mxz.5split";
                if("true".equals(bus.getString("firstLvSplit"))){
                    sqlId="finance_gl_acctbook_mxz.5FirstLvSplitCodeName";
                }
                
                // The GUIDs are placed on the bus before the query, which receives the bus.
                bus.send("cVouGUIDs", vouSet);
                
                // Groups the fetched rows by cVouGUID and keeps the query order within each
                // voucher.
                for(Map zalineinfo : (List<Map>)(List)getDbService().queryForList(sqlId,bus)){
                    String cVouGUID = (String)zalineinfo.get("cVouGUID");
                    List<Map> infos = (List<Map>)stepA.get(cVouGUID);
                    if(infos==null){
                        infos = new ArrayList<Map>();
                        stepA.put(cVouGUID,infos);
                    }
                    infos.add(zalineinfo);
                }
            }
            
            List<Map> mergeBySplit = new ArrayList<Map>();
            
            for(Map src : list){
                String cVouGUID = (String)src.get("cVouGUID");
                String iOppSign = src.get("iOppSign").toString();
                if(StringUtil.isNotBlank(cVouGUID)&&"1".equals(iOppSign)){
                    List<Map> zaLineInfoList = (List<Map>)stepA.get(cVouGUID);
                    // A flagged line with no fetched rows is kept unchanged.
                    if(zaLineInfoList==null||zaLineInfoList.isEmpty()){
                        mergeBySplit.add(src);
                    }else{
                        //清空原分录的金额、数量、单价及对方科目信息
                        MathUtil.removeKeys(src,"iDebitAMT:iDebitAMT_F:iDebitQTY:iDebitUP"+
                                            ":iCreditAMT:iCreditAMT_F:iCreditQTY:iCreditUP"+
                                            ":OppAcctName"
                        );
                        // One copy is made for each fetched row. A line with three fetched rows
                        // becomes three rows, each with src's remaining fields plus the copied
                        // debit, credit and opposite account. Because amounts, quantities and unit
                        // prices were removed from src first, the copies have no quantity or
                        // unit-price keys.
                        for(Map zalineinfo : zaLineInfoList){                           
                            Map toAdd = new HashMap();
                            toAdd.putAll(src);
                            
                                if(!"true".equals(bus.getString("firstLvSplit"))){
                                    MapUtil.copy(zalineinfo, toAdd, "iDebitAMT:iCreditAMT:cSummary:cSummDispName:OppAcctName");
                                }else{
                                    MapUtil.copy(zalineinfo, toAdd, "iDebitAMT:iCreditAMT:OppAcctName");
                                }
                            
                            mergeBySplit.add(new NoCaseProxyMap(toAdd));
                        }
                    }
                }else{
                    // In first-level mode, lines that are not split show the first-level opposite
                    // account name.
                    if("true".equals(bus.getString("firstLvSplit"))){
                        src.put("OppAcctName", src.get("OppFirstLevAcctName"));
                    }
                    mergeBySplit.add(src);
                }
            }
            list = mergeBySplit;
        }
        return list;
    }
    /**
     * Runs sqlId with an added filter for the voucher's rows whose iOppSign is not 1. Each result
     * gets AcctCode and AcctName from src and is appended to list, so sqlId must be SQL text that
     * an " and ..." clause can follow.
     */
    private void splitAndAdd(List<Map> list,
            Map src,
            String sqlId){
        src.get("cOppAcctGUID").toString().split(",");
        String origvouid = src.get("cVouGUID").toString();
        String acctcode = src.get("cAcctCode").toString();
        String acctname = src.get("cAcctName").toString();
        String sqlx = sqlId+" and cVouGUID = ? and iOppSign <> 1";
        List<Map> rsts = (List<Map>)(List)getDbService().getListResult(sqlx, new Object[]{origvouid});
        for(Map rst : rsts){
            rst.put("AcctCode",acctcode);
            rst.put("AcctName",acctname);
            list.add(rst);
        }
    }
}
