/*
 * Contract for one pass that rewrites function references in a formula string.
 */
package com.meltavan.u3.finance.fi.update;

/**
 * 公式函数引用内容更新器
 */
public interface IFormulaUpdater {
	
	String doUpdate(String formula,UpdateRule rule);

}
