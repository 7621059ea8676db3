/*
 * Rewrites the stored formulas in fi_report using a shared UpdateRule. updateFormula loads cguid
 * and cformula for all rows and passes each formula through AcctUpdater and then XjllUpdater. It
 * queues an update only when the text changed and is not blank, then runs all queued updates in
 * one executeAllEso call. The rule must be set, by constructor or setRule, before updateFormula.
 */
package com.meltavan.u3.finance.fi.update;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 报表公式更新服务
 */
public class FiFormulaUpdateService {
	
	/**
	 * Looked up when the service is constructed, so the "dbsvr" bean must exist by then.
	 */
	private final DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
	
	private List<IFormulaUpdater> updaters = new ArrayList<IFormulaUpdater>();
	
	private UpdateRule rule;
	
	public FiFormulaUpdateService(){
		updaters.add(new AcctUpdater());
		updaters.add(new XjllUpdater());
	}
	
	public FiFormulaUpdateService(UpdateRule rule){
		updaters.add(new AcctUpdater());
		updaters.add(new XjllUpdater());
		this.rule = rule;
	}
	
	public UpdateRule getRule() {
		return rule;
	}

	public void setRule(UpdateRule rule) {
		this.rule = rule;
	}

	public void updateFormula(){
		List<Map> formulas = this.getAllFormulas();
		List<Eso> eso = new ArrayList<Eso>();
		
		for (Map formulaInfo : formulas) {
			try {
				String cguid = formulaInfo.get("cguid").toString();
				String cformula = formulaInfo.get("cformula").toString();
				
				//执行更新
				String formula = cformula;
				for (IFormulaUpdater updater : updaters) {
					formula = updater.doUpdate(formula, rule);
				}
				
				//如果前后公式不一致，则生成更新语句
				if(!formula.equals(cformula) && !StringUtils.isBlank(formula)){
					Eso updateEso = buildUpdateEso(cguid, formula);
					eso.add(updateEso);
				}
			} catch (Exception e) {
				continue;
			}
		}
		
		//执行更新语句
		dbSvr.executeAllEso(eso);
	}
	
	/**
	 * 获取需要处理的公式
	 * @return
	 */
	private List<Map> getAllFormulas(){
		String sql = "select cguid,cformula from fi_report";
		SqlInfo sqlInfo = new SqlInfo(sql);
		
		Eso eso = sqlInfo.getEso(new HashMap());
		List<Map> formulas = dbSvr.executeQuery(eso);
		return formulas;
	}
	
	/**
	 * 生成更新公式语句
	 * @return
	 */
	private Eso buildUpdateEso(String cguid,String formula){
		String sql = "update fi_report set cformula={formula} where cguid={cguid}";
		Map param = new HashMap();
		param.put("cguid", cguid);
		param.put("formula", formula);
		SqlInfo sqlInfo = new SqlInfo(sql);
		
		return sqlInfo.getEso(param);
	}
}
