package com.meltavan.u3Common.plugin;

import com.meltavan.platform.view.DataMsgBus;

/**
 * 自定义过滤条件，挂在{@link CommonFilterPlugin}上
 */
public interface CustomFilterPlugin {
	/**
	 * 返回查询条件片段（可含{属性}参数），无条件时返回""
	 */
	public String doFilter(DataMsgBus bus);

	/**
	 * 本过滤自己处理的属性，通用条件不再处理
	 */
	public String[] usedProperties();
}
