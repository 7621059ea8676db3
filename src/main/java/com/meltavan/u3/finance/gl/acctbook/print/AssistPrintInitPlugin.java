/*
 * When the setup form opens, builds the "items" layout: a radio group of basic assist items and,
 * when custom items exist, a disabled "acctItem" combo holding them. Both lists come from named
 * queries that can read the edition code, which is first sent on the bus as cVersion. Radio
 * options are supplied by a StaticFetcher that turns known item GUIDs into a key and caption. A
 * custom-items option is added to it when the combo is added. The finished layout then replaces
 * the form's "items" area.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.Combox;
import com.meltavan.platform.view.basicWidget.RadioGroup;
import com.meltavan.platform.view.basicWidget.fetcher.StaticFetcher;
import com.meltavan.platform.view.layout.TableLayout;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 清单式核算账加载
 */
public class AssistPrintInitPlugin extends SqlPlugin implements FormCreateListener {
	@Override
	public void setValue(String name, String value) {

	}

	@Override
	public void onFormCreate(AbstractForm abstractForm, DataMsgBus dataMsgBus) {
		// Sent before the queries below so they can read cVersion from the bus.
		dataMsgBus.send("cVersion", EditionService.getCode());
		TableLayout tableLayout=new TableLayout();
		tableLayout.setName("items");
		RadioGroup radioGroup =new RadioGroup();
		radioGroup.setName("item");
		//获取基础项目
		List <Map> itemsIdAndName = getDbService().queryForList("finance_gl_acctbook_print_assist.getBasicItemGUIDs",dataMsgBus);
		//获取自定义项目的Id和Name
		List <Map<String, String>> mxzIdAndName = getDbService().queryForList("finance_gl_acctbook_print_assist.getItemGUIDAndName",dataMsgBus);
		// The fetcher holds only the basic items at this point; the custom option is added to it
		// below when custom items exist.
		StaticFetcher fetcher=getMyFetcher(itemsIdAndName);
		tableLayout.addEntry(radioGroup);
		if (mxzIdAndName!=null&&mxzIdAndName.size()>0) {	//存在自定义项目
			fetcher.setValue("acctItem", "自定义项目");
			Combox combox = getMyCombox();
			// The combo's rows are set under its name, acctItem, which is the same key the fetcher
			// uses for the custom radio option.
			abstractForm.updateWidgetLocalData(combox.getName(), mxzIdAndName);
			tableLayout.addEntry(combox);
		}
		// Attached after every option is set, so the radio group gets the custom option too.
		radioGroup.setTempValueFetcher(dataMsgBus, fetcher);
		abstractForm.updateLayout("items", tableLayout, dataMsgBus);
	}

	private Combox getMyCombox() {
		Combox combox=new Combox();
		combox.setCaption("");
		combox.setName("acctItem");
		combox.setLabelWidth("0");
		combox.setRequire(true);
		combox.setWidth("150");
		combox.setHidden("false");
		// The combo starts disabled; its onchange runs two functions on the setup form in script.
		combox.setDisabled(true);
		combox.setLeftSpaceWidth("10");
		combox.setOnchange("PT.wid('finance_gl_print_assist_setup').acctItemChanged();" +
				"w('finance_gl_print_assist_setup').setAcctPattern();");
		return combox;
	}

	//设置radio的值
	private StaticFetcher getMyFetcher(List<Map> itemsIdAndName) {
		// Only these ids produce options, and rows with any other cGUID are skipped. Each value
		// holds the radio key and its caption; the keys are the same item names AssistAccount
		// compares on submit.
		Map<String,String[]> idAndName=new HashMap<String,String[]>();
		idAndName.put("000000000000000001", new String[]{"custom","客户"});
		idAndName.put("000000000000000002", new String[]{"dept","部门"});
		idAndName.put("000000000000000003", new String[]{"employee","职员"});
		idAndName.put("000000000000000004", new String[]{"supply","供应商"});
		idAndName.put("000000000000000015", new String[]{"material","物品"});
		idAndName.put("000000000000000016", new String[]{"storehouse","仓库"});
		idAndName.put("000000000000000017", new String[]{"reve","收入"});
		idAndName.put("000000000000000018", new String[]{"OutFunc","支出功能类"});
		idAndName.put("000000000000000019", new String[]{"OutEcno","支出经济类"});
		StaticFetcher myFetcher = new StaticFetcher();
		for (Map map : itemsIdAndName) {
			idAndName.get(null);
			String[] strings=idAndName.get(map.get("cGUID"));
			if (strings!=null) {
				myFetcher.setValue(strings[0], strings[1]);
			}
		}
		return myFetcher;
	}


}
