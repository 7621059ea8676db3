/*
 * Builds the auxiliary-accounting map for a voucher line from a bill row, always copying cDeptGUID
 * and cEmpGUID. Each call returns a new HashMap and leaves the source map unchanged. The supplier
 * and customer variants read the same source column and differ only in the output key.
 */
package com.meltavan.u3.business.ap.voucher.util;

import java.util.HashMap;
import java.util.Map;

public class AuxiliaryUtil {
    /**
     * 获取应付的辅助核算(cSupGUID)
     * @param map
     * @return
     */
    public static Map<String, Object> getAuxiliary(Map map){
        Map<String, Object> aux = new HashMap<String, Object>();
        aux.put("cDeptGUID", map.get("cDeptGUID"));
        aux.put("cEmpGUID", map.get("cEmpGUID"));
        aux.put("cSupGUID", map.get("cSupGUID"));
        return aux;
    }

    /**
     * 获取应收的辅助核算(cCustGUID)
     * @param map
     * @return
     */
    public static Map<String, Object> getCustAuxiliary(Map map){
        Map<String, Object> aux = new HashMap<String, Object>();
        aux.put("cDeptGUID", map.get("cDeptGUID"));
        aux.put("cEmpGUID", map.get("cEmpGUID"));
        // The customer key is filled from the row's cSupGUID, so receivable rows carry the
        // customer under that column.
        aux.put("cCustGUID", map.get("cSupGUID"));
        return aux;
    }

    /**
     * 获取对方的辅助核算(cSupGUID)
     * @param map
     * @return
     */
    public static Map<String, Object> getByAuxiliary(Map map){
        Map<String, Object> aux = new HashMap<String, Object>();
        aux.put("cDeptGUID", map.get("cDeptGUID"));
        aux.put("cEmpGUID", map.get("cEmpGUID"));
        // The counterparty variants read cBySupGUID instead of cSupGUID.
        aux.put("cSupGUID", map.get("cBySupGUID"));
        return aux;
    }

    /**
     * 获取对方的辅助核算(cCustGUID)
     * @param map
     * @return
     */
    public static Map<String, Object> getByCustAuxiliary(Map map){
        Map<String, Object> aux = new HashMap<String, Object>();
        aux.put("cDeptGUID", map.get("cDeptGUID"));
        aux.put("cEmpGUID", map.get("cEmpGUID"));
        aux.put("cCustGUID", map.get("cBySupGUID"));
        return aux;
    }

}
