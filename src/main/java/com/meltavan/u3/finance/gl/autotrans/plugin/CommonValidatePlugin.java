/*
 * Checks that configured queries find rows, or find none, as expected, and reports the first one
 * that does not. setValue splits conditions, messages, info codes and params on semicolons, so
 * entry i of each belongs to condition i. Form creation and submit both call validate. By default
 * a failure throws; any other type writes the message to the form's return value.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.info.CodeMsg;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据校验插件，判断数据库某几个表在某种条件下数据是否存在，条件由传入参数决定
 * 配置形式如下：
 * <property name='conditions' value='exists:true;exists:false' />
 * <property name='message' value='提示1;提示2' />
 * 错误信息也可以通过消息编码配置，只需配置info即可，形式如下：
 * <property name='info' value='1012036;1012015' />
 */
public class CommonValidatePlugin extends Plugin implements FormListener {

	private String[] conditions;
	private String[] message;
	private String[] info;
	/**
	 * Built when the params value contains a colon; otherwise arrayParams is built from it.
	 */
	private List<Map> mapParams;
	private String[][] arrayParams;
	//如果type为halt则抛出异常,否则将错误消息提示设置到returnValue
	private String type = "halt";

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus msg) {
		doSubmitAction(form, msg);
	}
	
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
		String errMsg = validate(form, msg);
		if (StringUtil.isNotBlank(errMsg)) {
			if ("halt".equalsIgnoreCase(type)) {
				throw new BusinessException(errMsg);
			} else {
				form.setReturn(errMsg);
			}
		} 
		return;
	}
	
	public String validate(AbstractForm form, DataMsgBus msg){
		DbSvr ds = DbSvr.getDbService(null);
		// Each condition is "sql:flag". For example, "select 1 from t:true" fails when the query
		// finds no row, since isExist false differs from the expected true.
		for (int i = 0; i < conditions.length; i++) {
			String sqlCondition = conditions[i].split(":")[0];
			String valueCondition = conditions[i].split(":")[1];
			boolean valueCond = false;
			// Y, true or 1, in any case, expect rows; any other flag expects none.
			if ("Y".equalsIgnoreCase(valueCondition)
					|| "true".equalsIgnoreCase(valueCondition)
		    	    || "1".equalsIgnoreCase(valueCondition)) {
				valueCond = true;
			}
			boolean isExist = false;
			if (mapParams != null && mapParams.size() > i) {
				// Named values are merged into msg and stay there for later conditions.
				msg.putAll(mapParams.get(i));
				isExist = ds.isExist(sqlCondition, msg);
			} else if (arrayParams != null && arrayParams.length > i) {
				isExist = ds.isExist(sqlCondition, arrayParams[i]);
			} else {
				isExist = ds.isExist(sqlCondition, new Object[0]);
			}
			if (isExist != valueCond) {
				// Message order is an info code via CodeMsg, then the plain message, then the
				// generic text.
				if (info != null && info.length > i) {
					return CodeMsg.getInstance().getMsg(info[i], null);
				} else if (message != null && message.length > i) {
					return message[i];
				} else {
					return "数据校验未通过，无法继续执行";
				}
			}
		}
		// Null means every condition passed.
		return null;
	}
	
	public void setValue(String key, String value) {
		if ("conditions".equalsIgnoreCase(key)) {
			conditions = value.split(";");
		} else if ("message".equalsIgnoreCase(key)) {
			message = value.split(";");
		} else if ("info".equalsIgnoreCase(key)) {
			info = value.split(";");
		} else if ("type".equalsIgnoreCase(key)) {
			type = value;
		} else if ("params".equalsIgnoreCase(key)) {
			if (value.indexOf(':') != -1) {
				buildMapParam(value);
			} else {
				buildArrayParam(value);
			}
		}
	}
	
	private void buildArrayParam(String value) {
		// For example, "a,b;c" gives {{"a","b"},{"c"}}, one positional array per condition.
		String[] paramsGrp = value.split(";");
		arrayParams = new String[paramsGrp.length][];
		for (int i = 0; i < paramsGrp.length; i++) {
			arrayParams[i] = paramsGrp[i].split(",");
		}
	}
	
	private void buildMapParam(String value) {
		String[] paramsGrp = value.split(";");
		mapParams = new ArrayList<Map>();
		for (int i = 0; i < paramsGrp.length; i++) {
			// For example, "k:1,m:2;k:3" gives two maps, {k=1,m=2} and {k=3}.
			String[] paramToMap = paramsGrp[i].split(",");
			Map param = new HashMap();
			for (String item : paramToMap) {
				String key = item.split(":")[0];
				String valueStr = item.split(":")[1];
				param.put(key, valueStr);
			}
			mapParams.add(param);
		}
	}
	
}
