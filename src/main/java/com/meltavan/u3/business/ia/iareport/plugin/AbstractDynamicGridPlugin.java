/*
 * Builds a report grid whose columns follow per-form format rows, then fills it with rows from the
 * subclass's getDataList. On form creation, and on a submit that is not a page change, it loads
 * the format rows and passes them to IaFormatConfigPlugin.composedDynFmtsList. It then rebuilds a
 * copied grid header to match those rows and sends the grid and its data to the form. A submit
 * carrying pt_control_currentpage only refetches data into the existing widget. setValue supplies
 * the grid name and format form id and creates the format query; the last format list loaded is
 * cached for subclasses.
 */
package com.meltavan.u3.business.ia.iareport.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractDynamicGridPlugin extends SqlPlugin implements SubmitListener, FormCreateListener {
    /**
     * A null name makes both listener methods return without doing anything.
     */
    private String gridName = "grid";

    private String formatFormId;

    private SqlInfo formatSql;

    /**
     * Overwritten by every getFormatList(form, msg) call, including with null when nothing was
     * loaded.
     */
    private List formatList = null;

    private boolean gridIsDynamic = false;

    public AbstractDynamicGridPlugin() {
    }

    /**
     * Paging requests skip the header rebuild: data is fetched and written straight into the
     * widget, with gridDynamic set on the message.
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
        if (gridName == null) {
            return;
        }
        msg.setControlInfo("Comm_Grid_Name", gridName);
        if (msg.getValue("pt_control_currentpage") != null) {
            List vals = getDataList(form, msg);
            msg.setControlInfo("gridDynamic", true);
            form.updateWidgetValue(getGridName(), vals);
        } else {
            List formatList = getFormatList(form, msg);
            IaFormatConfigPlugin formatConfigPlugin = new IaFormatConfigPlugin();
            formatConfigPlugin.composedDynFmtsList(form, formatList, formatFormId, gridName);
            dynamicCreateGrid(form, msg, formatList);
        }
    }

    public void onFormCreate(AbstractForm form, DataMsgBus msg) {
        if (gridName == null) {
            return;
        }
        //set Comm_Grid_Name
        msg.setControlInfo("Comm_Grid_Name", gridName);
        List formatList = getFormatList(form, msg);
        IaFormatConfigPlugin formatConfigPlugin = new IaFormatConfigPlugin();
        formatConfigPlugin.composedDynFmtsList(form, formatList, formatFormId, gridName);
        dynamicCreateGrid(form, msg, formatList);
    }

    /**
     * Uses a list already on the message under formatList if there is one. Otherwise it queries
     * only when both formatSql and formatFormId are set, binding formatFormId and then
     * SecurityService.getId() in that order; if not, the result is null.
     */
    public List getFormatList(AbstractForm form, DataMsgBus msg) {
        List formatList = null;
        //如果msg中存在表格格式list，直接使用，否则再重新查询
        if (msg.getValue("formatList") != null) {
            formatList = (List) msg.getValue("formatList");
        } else {
            String orgId = SecurityService.getId();
            if (formatSql != null && formatFormId != null) {
                Eso eso = formatSql.getEso(msg);
                formatList = this.getDbService().getListResult(eso.getSql(), new Object[] { formatFormId, orgId });
            }
        }
        this.formatList = formatList;
        if (formatList != null && !formatList.isEmpty()) {
            // Each row with a non-empty iGrade sends its grade keyed by cItemGUID, or by an empty
            // string when that id is missing; an iGrade that is not an integer throws
            // NumberFormatException.
            for (Iterator iter = formatList.iterator(); iter.hasNext();) {
                Map map = (Map) iter.next();
                //如果等级不为空，发送该列的等级
                if (map.get("iGrade") != null && !map.get("iGrade").equals("")) {
                    msg.send((map.get("cItemGUID") == null ? "" : map.get("cItemGUID").toString()), Integer.parseInt(map.get("iGrade").toString()));
                }
            }
        }
        return formatList;
    }

    /**
     * Rearranges a fresh grid copy's columns to follow the format rows, then sends it with data.
     * Example: with header A, B, C and format rows C, A, column B has no row and is removed with
     * index 1. C and A are styled, then moved out in row order, giving C, A. B is reinserted at 1,
     * giving C, B, A.
     */
    @SuppressWarnings("unchecked")
    public void dynamicCreateGrid(AbstractForm form, DataMsgBus msg, List formatList) {
        // When this print marker is present, the data goes to the pt_print widget instead of the
        // grid.
        Object printObj = msg.getControlInfo("pt_control_printcolname");
        Grid grid = getGrid(form, msg);
        if (formatList != null && !formatList.isEmpty()) {
            List columns = grid.getHeader().getHeadRows();
            // With no header rows the method returns before any data is fetched or sent.
            if (columns == null)
                return;
            Map formatMap = new HashMap();
            for (int i = 0; i < formatList.size(); i++) {
                Map map = (Map) formatList.get(i);
                if (map.get("cItemGUID") != null) {
                    formatMap.put(map.get("cItemGUID"), map);
                }
            }
            //跳过的数据
            List tmpRemove = new ArrayList();
            // Counts every column, whether it is removed or not, so each saved index is the
            // column's original position.
            int indexNum = 0;
            //跳过未定义的列
            for (Iterator i = columns.iterator(); i.hasNext();) {
                Column column = (Column) i.next();
                if (!formatMap.containsKey(column.getName())) {
                    List tmp = new ArrayList();
                    tmp.add(Integer.valueOf(indexNum));
                    tmp.add(column);
                    tmpRemove.add(tmp);
                    i.remove();
                }
                indexNum++;
            }
            for (int i = 0; i < columns.size(); i++) {
                Column column = (Column) columns.get(i);
                if (formatMap.get(column.getName()) != null) {
                    Map map = (Map) formatMap.get(column.getName());
                    if (map.get("cItemVName") != null) {
                        //固定列时原列名
                        if ((map.get("iFix") == null || map.get("iFix").equals("")) || ((map.get("iFix") != null) && (Integer.parseInt(map.get("iFix").toString()) != 1))) {
                            column.setLabel(map.get("cItemVName").toString());
                        }
                    }
                    // An iSum of 1 sets sum and 0 clears it; any other number leaves the column's
                    // existing setting.
                    if (map.get("iSum") != null) {
                        if ((Integer.parseInt(map.get("iSum").toString()) == 1)) {
                            column.setHj("sum");
                        } else if ((Integer.parseInt(map.get("iSum").toString()) == 0)) {
                            column.setHj(null);
                        }
                    }

                    //设置对其方式
                    if (map.get("iAlign") != null && !map.get("iAlign").equals("")) {
                        column.setAlign(map.get("iAlign").toString());
                    }

                    //设置是否锁
                    if (map.get("iLock") != null && !map.get("iLock").equals("")) {
                        if ((Integer.parseInt(map.get("iLock").toString()) == 1)) {
                            column.setLock("true");
                        } else {
                            column.setLock("false");
                        }
                    }
                    // A missing iVisible, or any value other than 1, hides the column.
                    if (map.get("iVisible") != null && (Integer.parseInt(map.get("iVisible").toString()) == 1)) {
                        column.setHidden("false");
                    } else {
                        //设置隐藏状态
                        column.setHidden("true");
                    }
                }
            }
            List unDefArr = new ArrayList();
            // Walks the format rows in list order, so matched columns and newly created ones are
            // collected in that order.
            for (int i = 0; i < formatList.size(); i++) {
                Map map = (Map) formatList.get(i);
                boolean flag = false;
                for (int j = 0; j < columns.size(); j++) {
                    Column column = (Column) columns.get(j);
                    if (map.get("cItemGUID") != null && map.get("cItemGUID").equals(column.getName())) {
                        unDefArr.add(column);
                        columns.remove(j);
                        flag = true;
                    }
                }
                if (!flag) {
                    // A format row with no matching header column gets a new column of type ed.
                    // Its label is cItemVName, falling back to cItemName, and it is aligned left
                    // unless iAlign is given.
                    Column colu = new Column(map.get("cItemGUID").toString(), map.get("cItemVName") == null ? map.get("cItemName").toString() : map.get("cItemVName").toString());
                    if (map.get("iVisible") != null && (Integer.parseInt(map.get("iVisible").toString()) == 1)) {
                        colu.setHidden("false");
                    } else {
                        colu.setHidden("true");
                    }
                    colu.setAlign(map.get("iAlign") == null ? "left" : map.get("iAlign").toString());
                    colu.setType("ed");
                    if (map.get("iLock") != null && !map.get("iLock").equals("")) {
                        if ((Integer.parseInt(map.get("iLock").toString()) == 1)) {
                            colu.setLock("true");
                        } else {
                            colu.setLock("false");
                        }
                    }
                    unDefArr.add(colu);
                }
            }
            for (int i = 0; i < unDefArr.size(); i++) {
                columns.add(unDefArr.get(i));
            }
            //将过滤的数据插入位置
            if (!tmpRemove.isEmpty()) {
                for (int i = 0; i < tmpRemove.size(); i++) {
                    List one = (List) tmpRemove.get(i);
                    columns.add(Integer.parseInt(one.get(0).toString()), one.get(1));
                }
            }
        }
        // Reached both when the format list is empty and after a rebuild; setFormid ties the grid
        // copy to this form.
        List vals = getDataList(form, msg);
        grid.setFormid(form.getId());
        if (printObj == null) {
            msg.send(grid.getName(), vals);
            form.updateBasicWidget(getGridName(), grid, msg);
        } else {
            form.updateWidgetValue("pt_print", vals, msg);
        }
    }

    public abstract List getDataList(AbstractForm form, DataMsgBus msg);

    /**
     * Rebuilds the cloned widget's header from new Column objects that copy each column's
     * properties, plus the header's event and gridName. Later edits in dynamicCreateGrid therefore
     * act on these new columns.
     */
    public Grid getGrid(AbstractForm form, DataMsgBus msg) {
        Grid newGrid = (Grid) form.getClonedWidget(getGridName());
        Header header = newGrid.getHeader();
        List columns = header.getHeadRows();
        Header header2 = new Header();
        if (columns != null && !columns.isEmpty()) {
            int size = columns.size();
            for (int i = 0; i < size; i++) {
                Column column = (Column) columns.get(i);
                Column column2 = new Column(column.getName(), column.getLabel());
                column2.setAccrcol(column.getAccrcol());
                column2.setAccuracy(column.getAccuracy());
                column2.setAlign(column.getAlign());
                column2.setAttr(column.getAttr());
                column2.setBlank(column.getBlank());
                column2.setColor(column.getColor());
                column2.setFomula(column.getFomula());
                column2.setFormat(column.getFormat());
                column2.setHidden(column.getHidden());
                column2.setHj(column.getHj());
                column2.setIgnore(column.getIgnore());
                column2.setLock(column.getLock());
                column2.setMinwidth(column.getMinwidth());
                column2.setReferWidgets(column.getReferWidgets());
                column2.setSort(column.getSort());
                column2.setType(column.getType());
                column2.setUrl(column.getUrl());
                column2.setValidator(column.getValidator());
                column2.setViid(column.getViid());
                column2.setWidth(column.getWidth());
                header2.addColumn(column2);
            }
        }
        //设置事件
        header2.setEvent(header.getEvent());
        //设置表头配置表
        header2.setGridName(header.getGridName());
        newGrid.setHeader(header2);
        return newGrid;
    }

    /**
     * Keys match regardless of case, and any other key is ignored apart from the format query
     * creation below.
     */
    public void setValue(String name, String value) {
        if ("gridName".equalsIgnoreCase(name)) {
            this.gridName = value;
        }
        if ("formatFormId".equalsIgnoreCase(name)) {
            this.formatFormId = value;
        }
        // The format query is created once, on the first setValue call whatever its key, so
        // getFormatList can only query after at least one setValue.
        if (this.formatSql == null) {
            this.formatSql = createSql("select * from CM_FormatConfig where cFormID={cFormID} and cPKID={cPKID} order by iNumber");
        }
    }

    public String getGridName() {
        return gridName;
    }

    public String getFormatFormId() {
        return formatFormId;
    }

    public List getFormatList() {
        return formatList;
    }

    public void setGridIsDynamic(boolean gridIsDynamic) {
        this.gridIsDynamic = gridIsDynamic;
    }

    public boolean isGridIsDynamic() {
        return gridIsDynamic;
    }
}
