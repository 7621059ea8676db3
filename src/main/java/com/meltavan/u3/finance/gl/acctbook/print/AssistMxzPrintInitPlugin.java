/*
 * When the form opens, builds the assist-item list for the "item" widget and the custom-item list
 * for "acctItem" from the edition's item types. Built-in types get a key from a fixed name-to-key
 * table. Types whose name contains 自定义核算项目 become custom items, coded by the name with that text
 * removed. If any custom item exists, a single "acctItem" entry is appended to the main list and
 * the acctItem widget is shown but disabled.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssistMxzPrintInitPlugin extends SqlPlugin implements FormCreateListener {
    @Override
    public void setValue(String name, String value) {

    }

    @Override
    public void onFormCreate(AbstractForm abstractForm, DataMsgBus dataMsgBus) {
        // Keys are item-type names as stored in gl_acctitemtype; a name not in this table gets a
        // null code.
        Map<String,String> map=new HashMap<String,String>();
        map.put("客户","custom");
        map.put("部门","dept");
        map.put("职员","employee");
        map.put("供应商","supply");
        map.put("物品","material");
        map.put("仓库","storehouse");
        map.put("收入","reve");
        map.put("支出功能类","OutFunc");
        map.put("支出经济类","OutEcno");
        //查询核算项目
        List<Map<String,String>> item=new ArrayList<Map<String,String>>();
        List<Map<String,String>> items=new ArrayList<Map<String,String>>();
        List<Map<String,String>> listResult=getDbService().getListResult("select cName name from gl_acctitemtype where cVersion like '%"+EditionService.getCode()+"%' order by cCode", new Object[0]);
            for (Map<String, String> map1 : listResult) {
                String code=map1.get("name").toString();
                if(code.contains("自定义核算项目")){
                    // The remaining text becomes the code; for example 自定义核算项目3 gives "3".
                    map1.put("code",code.replace("自定义核算项目", ""));
                    item.add(map1);
                    continue;
                }
                map1.put("code",map.get(code));
                items.add(map1);
            }
        // One entry stands for all custom items; the actual choice among them is made in the
        // acctItem widget.
        if(!item.isEmpty()){
            Map<String,String> customItem=new HashMap<String,String>();
            customItem.put("code", "acctItem");
            customItem.put("name", "自定义项目");
            items.add(customItem);
            abstractForm.executeJs("w('acctItem').showing();w('acctItem').setDisabled(true);");
        }
        abstractForm.updateWidgetLocalData("item", items);
        abstractForm.updateWidgetLocalData("acctItem", item);
    }
}
