/*
 * Fills a table print widget. The subclass's orgData supplies the rows, columns named in the
 * accuracy setting are reformatted in place to fixed decimals, and the list is written to pt_print
 * both on form creation and on submit. Settings arrive as attribute strings through setValue.
 */
package com.meltavan.u3.finance.print.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractTablePrintPlugin extends SqlPlugin implements SubmitListener, FormCreateListener {
	//打印字段精度
	protected Map<String, String> accuracy = null;
	protected Map<String, String> format = null;
	abstract public List<Map> orgData(AbstractForm form, DataMsgBus bus);
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		List list = orgData(form, bus);
		// Rows are formatted only when an accuracy setting was given; otherwise the list is sent
		// as fetched.
		if(list!=null && !list.isEmpty() && accuracy!=null){
			for(Object item : list){
				Map row = (Map)item;
				handlerRow(row, format, accuracy);
			}
		}
		form.updateWidgetValue("pt_print", list, bus);
	}
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		doSubmitAction(form, bus);
	}
	@Override
	public void setValue(String key, String value) {
		// Only the accuracy and format keys are kept; any other key is ignored.
		if(StringUtils.isBlank(value) || StringUtils.isBlank(key))return;
		value = value.trim();
		if("accuracy".equals(key)){
			this.accuracy = CsUtil.buildAttributeMap(value);
		}else if("format".equals(key)){
			this.format = CsUtil.buildAttributeMap(value);
		}
	}
	/**
	 * Non-numeric strings are skipped, and zero amounts are removed from the row instead of
	 * formatted.
	 */
	protected Map handlerRow(Map row,Map<String,String> format,Map<String,String> accuracy){
		if(row==null)return null;
		if(accuracy==null)return row;
		DecimalFormat fmt = (DecimalFormat) DecimalFormat.getInstance();
		for(String key : accuracy.keySet()){
			Object value = row.get(key);
			if(value==null)continue;
			if(!Number.class.isInstance(value)){
				try{
					value = new BigDecimal(value.toString());
				}catch (Exception e) {
					continue;
				}
			}
			// A zero amount is removed from the row instead of formatted.
			if(((Number)value).doubleValue()==0){
				row.remove(key);
				continue;
			}

			// The accuracy value is first looked up as a preference name and otherwise parsed as
			// the decimal count itself.
			int count = Prefer.get(accuracy.get(key))!=null?Integer.parseInt(Prefer.get(accuracy.get(key))):Integer.parseInt(accuracy.get(key));
			try{
				String str = ".";
				for(int i=0;i<count;i++){
					str=str+"0";
				}

				// The decimals replace any fractional part of the column's format. With 2
				// decimals, "#,##0" and "#,##0.0000" both become "#,##0.00", and no format gives
				// "0.00". A failed pattern or format is printed and leaves the value unchanged.
				String def = format==null||format.get(key)==null?"":format.get(key).toString();

				if(def.equals("")){
					def = "0"+str;
				}else{
					int index = def.indexOf(".");
					if(index==-1){
						if(str.length()>1){
							def+=str;
						}

					}else{
						def = def.substring(0, index)+str;
					}
				}
				fmt.applyPattern(def);
				row.put(key, fmt.format(value));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return row;
	}	
}
