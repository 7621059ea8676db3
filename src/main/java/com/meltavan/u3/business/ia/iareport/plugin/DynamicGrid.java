/*
 * Builds a platform Grid widget on a form from two column descriptions: a list of per-column grid
 * settings keyed by "id" and a list of header items keyed by "cItemGUID". Once built, it sends the
 * row data over the DataMsgBus and refreshes the form. The static getInitFormatConfig methods turn
 * page settings written as "guid:value;guid:value" strings into header-item maps with cItemGUID,
 * cItemName and i-prefixed flags, which is the shape dynamicCreateGrid reads from colList. Each
 * instance holds one Grid, one Event and an optional position Layout that the setters fill in.
 * Call the setters before dynamicCreateGrid, which is where the event is attached to a new header
 * and the grid is handed to the form.
 */
package com.meltavan.u3.business.ia.iareport.plugin;

import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.Layout;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SqlValueGetter;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Event;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.platform.view.layout.PositionLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** <pre>
 * Description: 表格动态化生成
 * </pre> *
 */

public class DynamicGrid {


    /**
     * The single widget this helper configures; dynamicCreateGrid gives it a new header each time
     * it runs, and its name is the key for the data sent on the bus.
     */
    private Grid grid = new Grid();
    /**
     * Collects the handler actions from the setOn... methods; it is attached to the header only
     * inside dynamicCreateGrid.
     */
    private Event event = new Event();
    /**
     * Null until setPositionLayout is called; while null the grid widget is updated on the form
     * directly, otherwise the grid is added to this layout and the layout is updated.
     */
    private Layout layout = null;

    /**
     * 动态配置表头生成表格
     * @param form      页面对象
     * @param bus       DataMsgBus对象
     * @param gridList  表格列配置信息（按id匹配）
     * @param colList   表头项目配置信息
     * @param gridData  表格数据
     */

    public void dynamicCreateGrid(AbstractForm form, DataMsgBus bus, List gridList, List colList, List gridData) {
        List dataList = new ArrayList();
        Map colMap = new HashMap();
        // With either list null nothing is built and gridData is not sent.
        if (gridList != null && colList != null) {

            // Index the grid settings by id; if an id appears twice, only the later map is kept.
            // The stored maps are the caller's own objects, so the merge below edits them in
            // place.
            for (int i = 0; i < gridList.size(); i++) {
                Map m = (Map) gridList.get(i);
                colMap.put(m.get("id"), m);

            }

            for (int i = 0; i < colList.size(); i++) {
                Map col = (Map) colList.get(i);
                // Header items lacking a GUID or a name are skipped entirely.
                if (col.get("cItemGUID") != null && col.get("cItemName") != null) {
                    if (colMap.get(col.get("cItemGUID")) != null) {
                        Map m = (Map) colMap.get(col.get("cItemGUID"));
                        m.put("id", col.get("cItemGUID"));
                        // A grid setting that has a cspan keeps its own label; otherwise the
                        // display name cItemVName wins over cItemName.
                        if (m.get("cspan") == null) {
                            if(col.get("cItemVName")!=null){
                                m.put("label", col.get("cItemVName"));
                            }else{
                                m.put("label", col.get("cItemName"));
                            }
                        }
                        // iVisible is copied into the "hidden" key, but addColumn shows a column
                        // only when that key holds 1, so the default "0" means the column is
                        // hidden.
                        if (col.get("iVisible") != null) {
                            m.put("hidden", col.get("iVisible"));
                        }else{
                            m.put("hidden", "0");
                        }
                        if (col.get("iSum") != null) {
                            // iSum, iLock and later hidden go through Integer.parseInt, so a
                            // non-numeric value throws NumberFormatException; only exactly 1 turns
                            // the summary or the lock on.
                            if(Integer.parseInt(col.get("iSum").toString())==1){
                                m.put("cacu", "sum");
                            }
                        }
                        if (col.get("iAlign") != null) {
                            // An empty alignment string is ignored here, while the unmatched
                            // branch below copies iAlign as it is.
                            if(!col.get("iAlign").equals("")){
                                m.put("align", col.get("iAlign"));
                            }
                        }
                        if (col.get("iLock") != null) {
                            if(Integer.parseInt(col.get("iLock").toString())==1){
                                m.put("lock", true);
                            }
                        }
                        dataList.add(m);
                        // Removing the matched entry keeps it from being appended a second time by
                        // the addAll after this loop.
                        colMap.remove(col.get("cItemGUID"));
                    } else {
                        // No grid setting exists for this GUID, so the column is built from the
                        // header item alone, with no width, edit type or format.
                        Map m = new HashMap();
                        m.put("id", col.get("cItemGUID"));
                        if(col.get("cItemVName")!=null){
                            m.put("label", col.get("cItemVName"));
                        }else{
                            m.put("label", col.get("cItemName"));
                        }
                        if (col.get("iVisible") != null) {
                            m.put("hidden", col.get("iVisible"));
                        } else{
                            m.put("hidden", "0");
                        }
                        if (col.get("iSum") != null) {
                            if(Integer.parseInt(col.get("iSum").toString())==1){
                                m.put("cacu", "sum");
                            }
                        }
                        if (col.get("iAlign") != null) {
                            m.put("align", col.get("iAlign"));
                        }
                        if (col.get("iLock") != null) {
                            if(Integer.parseInt(col.get("iLock").toString())==1){
                                m.put("lock", true);
                            }
                        }
                        dataList.add(m);
                    }
                }
            }
            // HashMap values come in no defined order, so these leftover columns can appear in any
            // order after the header-driven ones.
            dataList.addAll(colMap.values()); //追加表格配置中有、但表头项目配置中未出现的列
            Header header = new Header();
            for (int i = 0; i < dataList.size(); i++) {
                Map column = (Map) dataList.get(i);
                if(column.get("hidden") != null){
                    // A column whose hidden flag is 0 also gets width "0"; entries without the key
                    // keep their width, but addColumn still marks them hidden.
                    if(Integer.parseInt(column.get("hidden").toString())==0){
                        column.put("width", "0");
                    }
                }
                addColumn(form, header, column);
            }
            header.setEvent(this.event);
            grid.setHeader(header);
            // The id of the form passed in replaces any value set earlier through setFormId.
            grid.setFormid(form.getId());
            // Row data is published under the grid's name, so setName needs to have run before
            // this call.
            bus.send(grid.getName(), gridData);
            // With a position layout, the grid is placed in it and the whole layout is refreshed;
            // otherwise only the grid widget is replaced.
            if(this.layout!=null){
                this.layout.addEntry(grid);
                form.updateLayout(layout.getName(), layout, bus);
            }else {
                form.updateBasicWidget(grid.getName(), grid, bus);
            }

        }
    }


    /**
     * Turns one column map into a Column on the header; a map without both id and label is dropped
     * silently. Both values are cast to String, so other types throw ClassCastException. Example:
     * {id:A, label:Amount, hidden:"1", cacu:"sum"} gives a visible column A with a sum total.
     */
    public void addColumn(AbstractForm form, Header header, Map col) {
        if (col.get("id") != null && col.get("label") != null) {
            Column column = new Column((String)col.get("id"), (String)col.get("label"));//添加表头列ID，列名
            if (col.get("editType") != null) {
                column.setType(col.get("editType").toString()); //界面类型
            }
            if (col.get("width") != null) {
                column.setWidth(col.get("width").toString()); //宽度
            }
            if (col.get("inputFormator") != null) {
                column.setFormat(col.get("inputFormator").toString()); //格式类型
            }
            if (col.get("sort") != null) { //排序类型
                column.setSort(col.get("sort").toString());
            }
            if (col.get("align") != null) {
                column.setAlign(col.get("align").toString());
            }
            if (col.get("attr") != null) {
                column.setAttr(col.get("attr").toString()); //css样式
            }
            if (col.get("default") != null) {
                column.setBlank(col.get("default").toString()); //默认值
            }
            if (col.get("cacu") != null) {
                column.setHj(col.get("cacu").toString()); //计算类型
            }

            // vi must be a ValueInf, such as the SqlValueGetter built by the static helpers below;
            // it is bound to this form's id.
            if (col.get("vi") != null) {

                column.setPersistValueFetcher(form.getId(), (ValueInf)col.get("vi")); //可配置值
            }

            if (col.get("validator") != null) {
                column.setValidator(col.get("validator").toString()); //校验类型
            }
            // Only a hidden value of exactly 1 shows the column; 0, any other number or a missing
            // key hides it, and a non-numeric value throws.
            if (col.get("hidden") != null) {
                if(Integer.parseInt(col.get("hidden").toString())==1){
                    column.setHidden("false"); //是否隐藏列
                }else{
                    column.setHidden("true");
                }
            }else{
                column.setHidden("true");
            }
            // The lock flag is passed as text, so the Boolean true set by dynamicCreateGrid
            // arrives as "true".
            if(col.get("lock") != null){
                column.setLock(col.get("lock").toString());
            }
            header.addColumn(column);
        }
    }

    /**
     * 根据表格设置初始化表头配置信息
     * @param config   表格设置
     * @return         表头配置信息
     */
    public static List<Map> getInitFormatConfig(Map config) {
        List flowList = new ArrayList();
        Map  tmpMap = new HashMap();

        // Without a config or an items entry, the result is an empty list.
        if (config != null && config.get("items") != null) {

            List itemsList = new ArrayList();
            // items holds "guid:name" pairs joined by ';' and each pair must split into exactly
            // two parts, so "A:Amount;B" or a name containing ':' throws CodeException. split
            // drops trailing empty fields, so "A:" throws as well.
            String[] colMap = config.get("items").toString().split(";");
            for (int i = 0; i < colMap.length; i++) {
                String[] items = colMap[i].split(":");
                if (items.length == 2) {
                    Map pMap = new HashMap();
                    pMap.put("cItemGUID", items[0]);
                    pMap.put("cItemName", items[1]);
                    itemsList.add(pMap);
                }else{
                    throw new CodeException("页面'items'列参数配置错误!");
                }
            }
            // Every other key is parsed the same way into a guid-to-value map, and a malformed
            // pair throws even when no flag below reads that key. The items key is skipped
            // case-insensitively, but the flag lookups below match keys exactly.
            for (Object key : config.keySet()) {
                if(!key.toString().equalsIgnoreCase("items")){
                    if(config.get(key)!=null){
                        String[] configs = config.get(key).toString().split(";");
                        Map pMap = new HashMap();
                        for (int i = 0; i < configs.length; i++) {
                            String[] cols = configs[i].split(":");
                            if (cols.length == 2) {
                                pMap.put(cols[0], cols[1]);
                            }else{
                                throw new CodeException("页面'"+key+"'列参数配置错误!");
                            }
                        }
                        tmpMap.put(key, pMap);
                    }
                }
            }


            // Copies each item's value from the known option maps onto i-prefixed keys. Example:
            // items "A:Amount;B:Date" with sum "A:1" and visible "B:0" gives [{cItemGUID:A,
            // cItemName:Amount, iSum:1}, {cItemGUID:B, cItemName:Date, iVisible:0}], with every
            // value a string.
            for(int i=0;i<itemsList.size();i++){
                Map flowMap = (Map)itemsList.get(i);
                if(tmpMap.get("visible") != null){
                    Map vMap = (Map)tmpMap.get("visible");
                    if(vMap.get(flowMap.get("cItemGUID")) != null){
                        flowMap.put("iVisible", vMap.get(flowMap.get("cItemGUID")));
                    }
                }
                if(tmpMap.get("filter") != null){
                    Map vMap = (Map)tmpMap.get("filter");
                    if(vMap.get(flowMap.get("cItemGUID")) != null){
                        flowMap.put("iFilter", vMap.get(flowMap.get("cItemGUID")));
                    }
                }
                if(tmpMap.get("collect") != null){
                    Map vMap = (Map)tmpMap.get("collect");
                    if(vMap.get(flowMap.get("cItemGUID")) != null){
                        flowMap.put("iCollect", vMap.get(flowMap.get("cItemGUID")));
                    }
                }
                if(tmpMap.get("grade") != null){
                    Map vMap = (Map)tmpMap.get("grade");
                    if(vMap.get(flowMap.get("cItemGUID")) != null){
                        flowMap.put("iGrade", vMap.get(flowMap.get("cItemGUID")));
                    }
                }
                if(tmpMap.get("sum") != null){
                    Map vMap = (Map)tmpMap.get("sum");
                    if(vMap.get(flowMap.get("cItemGUID")) != null){
                        flowMap.put("iSum", vMap.get(flowMap.get("cItemGUID")));
                    }
                }
                if(tmpMap.get("align") != null){
                    Map vMap = (Map)tmpMap.get("align");
                    if(vMap.get(flowMap.get("cItemGUID")) != null){
                        flowMap.put("iAlign", vMap.get(flowMap.get("cItemGUID")));
                    }
                }
                if(tmpMap.get("select") != null){
                    Map vMap = (Map)tmpMap.get("select");
                    if(vMap.get(flowMap.get("cItemGUID")) != null){
                        flowMap.put("iSelect", vMap.get(flowMap.get("cItemGUID")));
                    }
                }
                if(tmpMap.get("lock") != null){
                    Map vMap = (Map)tmpMap.get("lock");
                    if(vMap.get(flowMap.get("cItemGUID")) != null){
                        flowMap.put("iLock", vMap.get(flowMap.get("cItemGUID")));
                    }
                }
                if(tmpMap.get("xj") != null){
                    Map vMap = (Map)tmpMap.get("xj");
                    if(vMap.get(flowMap.get("cItemGUID")) != null){
                        flowMap.put("iXj", vMap.get(flowMap.get("cItemGUID")));
                    }
                }
                flowList.add(flowMap);
            }




        }
        return flowList;
    }

    /**
     * Uses gridList itself as the result when it is given, appending to that same list, and
     * otherwise builds the list from config. config must be non-null whenever colList is
     * non-empty, since its visible entry is read.
     */
    public static List<Map> getInitFormatConfig(Map config,List colList,List gridList) {
        Map  tmpMap = null;
        List flowList = null;
        if(gridList!=null){
           flowList = gridList;
        }else{
           flowList = getInitFormatConfig(config);
        }

        if(colList!=null && colList.size()>0){
            if(config.get("visible") != null){
                // Same "guid:value;..." format as above; a malformed pair throws CodeException.
                String[] configs = config.get("visible").toString().split(";");
                tmpMap = new HashMap();
                for (int i = 0; i < configs.length; i++) {
                    String[] cols = configs[i].split(":");
                    if (cols.length == 2) {
                        tmpMap.put(cols[0], cols[1]);
                    }else{
                        throw new CodeException("页面'visible'列参数配置错误!");
                    }
                }
            }
            for(int i = 0;i<colList.size();i++){
                Map col = (Map)colList.get(i);
                if(col.get("cItemGUID")!=null){
                    // GUIDs are trimmed before the lookup but the visible keys are not, so an
                    // entry written as " B:3" after a ';' does not match B.
                    col.put("cItemGUID",col.get("cItemGUID").toString().trim());
                }
                // A visible value of "3" hides the column (iVisible "0"), and any other listed
                // value leaves iVisible as it was. A GUID that is not listed, a null GUID, or any
                // GUID when there is no visible option gets "1".
                if(tmpMap != null && col.get("cItemGUID")!=null  && tmpMap.get(col.get("cItemGUID").toString().trim())!=null){
                    if(tmpMap.get(col.get("cItemGUID").toString().trim()).toString().equals("3")){
                        col.put("iVisible", "0");
                    }
                }else{
                    col.put("iVisible", "1");
                }
                // cItemVName is overwritten with cItemName, so dynamicCreateGrid labels these
                // columns by their plain name.
                col.put("cItemVName", col.get("cItemName"));
                // The caller's column maps are added by reference, already edited in place above.
                flowList.add(col);
            }
        }
        return flowList;
    }


    /**
     * Wraps a stored SQL id in a SqlValueGetter, ready for a column's "vi" entry.
     */
    public static ValueInf getViWithSqlValueGetterAndSqlid(String sqlid) {
        SqlValueGetter vi = new SqlValueGetter();
        vi.setValue("sqlid", sqlid);
        return vi;
    }

    /**
     * Same as above, but stores literal SQL text under the "sql" key.
     */
    public static ValueInf getViWithSqlValueGetterAndSql(String sql) {
        SqlValueGetter vi = new SqlValueGetter();
        vi.setValue("sql", sql);
        return vi;
    }

    /**
     * The handler setters store action strings on the shared Event, which dynamicCreateGrid
     * attaches to the header.
     */
    public void setOnRowSelectHandler(String action) {
        this.event.setOnRowSelectHandler(action);
    }
    public void setOnEditCellHandler(String action) {
        this.event.setOnEditCellHandler(action);
    }
    public void setOnBeforeRowDeletedHandler(String action) {
        this.event.setOnBeforeRowDeletedHandler(action);
    }
    public void setOnBeforeSelect(String action) {
        this.event.setOnBeforeSelect(action);
    }
    public void setOnCellChanged(String action) {
        this.event.setOnCellChanged(action);
    }
    public void setOnRightClick(String action) {
        this.event.setOnRightClick(action);
    }

    public void setOnRowDblClickedHandler(String action) {
        this.event.setOnRowDblClickedHandler(action);
    }

    public void setOnRowAddedHandler(String action) {
        this.event.setOnRowAddedHandler(action);
    }

    /**
     * Enter and Tab handlers have no dedicated Event setter, so they are stored by event name
     * through setEvent.
     */
    public void setOnEnterPressedHandler(String action) {
        this.event.setEvent("onEnterPressedHandler", action, null);
    }

    public void setOnTabPressedHandler(String action) {
        this.event.setEvent("onTabPressedHandler", action, null);
    }

    public void setEnableBuffering(int buffer) {
        this.event.setEnableBuffering(buffer);
    }
    public void setEnableAutoSizeSaving(boolean save) {
        this.event.setEnableAutoSizeSaving(save);
    }
    /**
     * The name set here is also the bus key that dynamicCreateGrid sends the row data under.
     */
    public void setName(String name) {
        this.grid.setName(name);
    }
    /**
     * dynamicCreateGrid overwrites this value with the form's own id.
     */
    public void setFormId(String formId) {
        this.grid.setFormid(formId);
    }
    public void setSubmitall(String submitall) {
        this.grid.setSubmitall(submitall);
    }
    public void setCanBeReset(boolean reset) {
        this.grid.setCanBeReset(reset);
    }
    public void hasPage(boolean page) {
        this.grid.hasPage(page);
    }
    public void setWidth(String width) {
        this.grid.setWidth(width);
    }
    public void setHeight(String height) {
        this.grid.setHeight(height);
    }
    public void setTopSpaceWidth(String width) {
        this.grid.setTopSpaceWidth(width);
    }
    public void setPageAction(String action) {
        this.grid.setPageAction(action);
    }

    /**
     * Stored as the grid's state.
     */
    public void setLinkToState(String linkToState) {
        this.grid.setState(linkToState);
    }
    /**
     * Stored as the grid's style.
     */
    public void setAttr(String attr) {
        this.grid.setStyle(attr);
    }
    /**
     * Sets the grid's own layout attribute; placing the grid in a position layout is done through
     * setPositionLayout instead.
     */
    public void setLayout(String layout) {
        this.grid.setLayout(layout);
    }
    public void setBackgroundColor(String backgroundColor) {
        this.grid.setBackgroundColor(backgroundColor);
    }
    public void setBlankCount(int count){
        this.grid.setBlankCount(count);
    }
    public void setCallbackfunc(String callbackfunc){
        this.grid.setCallbackfunc(callbackfunc);
    }
    /**
     * Each call starts a fresh PositionLayout, dropping any width and top space set before. The
     * two setters below need this call first, because the layout is null until then.
     */
    public void setPositionLayout(String layout) {
        this.layout = new PositionLayout();
        this.layout.setName(layout);
    }
    public void setPositionLayoutTopSpaceWidth(String topSpaceWidth) {
        this.layout.setTopSpaceWidth(topSpaceWidth);
    }
    public void setPositionLayoutWidth(String width) {
        this.layout.setWidth(width);
    }
    public void setBlankrow(String blankrow){
        this.grid.setBlankrow(blankrow);
    }
}
