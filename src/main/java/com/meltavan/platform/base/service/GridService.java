/*
 * Loads a dictionary table's configuration by the "dict" name through DictUtil.getTable, using the
 * web root, and serves each grid action from it. loadDict builds everything the page needs on
 * first load: parallel grid column strings, combo option lists, toolbar XML and click script, one
 * page of grid XML through setXmlData, the add/edit form HTML through setHtml, and default form
 * values. The other public methods reload the configuration and handle one action each: refresh a
 * page, save, read one record, delete, toggle status, look up refer data, reload dynamic selects.
 * All storage goes through dictManager, so setManager must run first. When the table names a
 * business bean (ywclass), that IdictYwBus runs before the write, and a non-empty "msg" from it
 * stops the action.
 */
package com.meltavan.platform.base.service;

import com.meltavan.platform.base.mapping.Event;
import com.meltavan.platform.base.mapping.Field;
import com.meltavan.platform.base.mapping.Item;
import com.meltavan.platform.base.mapping.Relating;
import com.meltavan.platform.base.mapping.Tab;
import com.meltavan.platform.base.mapping.Table;
import com.meltavan.platform.base.util.DictUtil;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.servlet.RequestContext;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 字典表格的加载、维护及新增/编辑界面生成
 */
@SuppressWarnings("unchecked")
public class GridService {

    /**
     * Set only through setManager. Every query, count and write in this class goes through it.
     */
    private DictManager dictManager;

    public void setManager(DictManager manager) {
        this.dictManager = manager;
    }

    /**
     * 加载字典表
     * 参数 dict：字典配置名称
     */
    public Map loadDict(Map paras) {
        // On a configuration failure this map holds only "msg". Otherwise it gets the table, the
        // grid strings, coroL, the toolbar, the paging keys, gridXML, the form HTML and
        // formInitData.
        Map resultMap = new HashMap();

        // paras must contain "dict". A missing key throws NullPointerException at toString.
        String dictCode = paras.get("dict").toString();
        // The web root comes from the session's servlet context, so DictUtil can find the
        // configuration file for this dict code.
        ServletContext servletContext = SessUtil.getSession().getServletContext();
        String webRoot = servletContext.getRealPath("/");

        // Unlike the other public methods, a failed configuration load is turned into a "msg"
        // reply here instead of being thrown.
        Table table = null;
        try {
            //取得table表对象
            table = DictUtil.getTable(webRoot, dictCode);
        } catch (Exception e) {
            resultMap.put("msg", "没有定义配置文件或配置文件定义错误");
            return resultMap;
        }
        resultMap.put("table", table);

        /*
         * 生成表头
         */
        StringBuffer gridHeadStr = new StringBuffer();
        // These four strings are parallel comma-separated lists with one entry per visible field,
        // in configuration order. Their entries match by position, so each gets a separator at the
        // same time.
        StringBuffer gridWidthStr = new StringBuffer();
        StringBuffer gridWebTypeStr = new StringBuffer();
        StringBuffer gridAlignStr = new StringBuffer();
        // coroL collects one map per combo column, holding that column's coIndex and its option
        // list under coList.
        List coroL = new ArrayList();
        boolean first = true;
        // coIndex counts only visible columns, so it matches the grid column position, not the
        // field's index. For example, fields A (hidden), B (shown) and C (shown, "coro") give C a
        // coIndex of 1.
        int coIndex = 0;
        for (Iterator it = table.getField().iterator(); it.hasNext();) {
            Field field = (Field) it.next();

            // Only fields with gridshow "Y" become grid columns. Hidden fields add nothing to the
            // strings and do not advance coIndex.
            if (field.getGridshow().equals("Y")) {
                // The first flag puts a comma before every entry except the first, so two visible
                // fields give "Code,Name" and not ",Code,Name".
                if (first) {
                    first = false;
                } else {
                    gridHeadStr.append(",");
                    gridWidthStr.append(",");
                    gridWebTypeStr.append(",");
                    gridAlignStr.append(",");
                }

                gridHeadStr.append(field.getCnname());
                gridWidthStr.append(field.getGridwidth());
                gridWebTypeStr.append(field.getGridtype());
                gridAlignStr.append(field.getGridalign());

                // Combo column types "coro" and "co" need options. seltable's first "~" segment
                // picks the source: "0" for an inline list, "1" for a query handled by
                // dictManager.getList.
                if (field.getGridtype().equals("coro") || field.getGridtype().equals("co")) {
                    Map coMap = new HashMap();
                    coMap.put("coIndex", coIndex);
                    //表选择，还是字典选择
                    String[] seltables = field.getSeltable().split("~");
                    //"0"代表静态，"1"代表动态
                    if (seltables[0].equals("0")) {
                        List corol = new ArrayList();

                        // Static options are "#"-separated "code:text" pairs. "0~1:Yes#0:No"
                        // yields [{dm=1, mc=Yes}, {dm=0, mc=No}]. A pair without ":" throws
                        // ArrayIndexOutOfBoundsException at cors[1].
                        String[] comboboxs = seltables[1].split("#");
                        for (int j = 0; j < comboboxs.length; j++) {
                            Map corMap = new HashMap();
                            String[] cors = comboboxs[j].split(":");
                            corMap.put("dm", cors[0]);
                            corMap.put("mc", cors[1]);
                            corol.add(corMap);
                        }
                        coMap.put("coList", corol);

                    } else if (seltables[0].equals("1")) {
                        // Dynamic options are the rows returned by dictManager.getList for the
                        // second segment, used as they are.
                        coMap.put("coList", dictManager.getList(seltables[1]));
                    }
                    // Added even when the first segment is neither "0" nor "1"; in that case the
                    // map has a coIndex but no coList.
                    coroL.add(coMap);
                }
                // Advanced for every visible column, combo or not, so later combo columns keep
                // their true position.
                coIndex++;
            }

        }
        resultMap.put("gridHeadStr", gridHeadStr.toString());
        resultMap.put("gridWidthStr", gridWidthStr.toString());
        resultMap.put("gridWebTypeStr", gridWebTypeStr.toString());
        resultMap.put("gridAlignStr", gridAlignStr.toString());
        resultMap.put("coroL", coroL);
        /*
         * 生成toolbar按钮
         */
        StringBuffer xmlStr = new StringBuffer();
        StringBuffer toolBarScript = new StringBuffer();
        xmlStr.append("<?xml version='1.0' encoding='UTF-8'?><response success='true'><menu>");
        toolBarScript.append("window.onButtonClick=function(item){var itemId=item.id;");
        for (Iterator it = table.getItem().iterator(); it.hasNext();) {
            Item item = (Item) it.next();

            // Every item appears in the menu, whether or not it has a click handler.
            xmlStr.append("<item id='").append(item.getId()).append("' name='")
                    .append(item.getName()).append("' icon='").append(item.getIcon()).append("'></item>");

            // onclick wins over langclick. An item with neither gets a menu entry but no branch in
            // the script, so clicking it runs no code.
            if (item.getOnclick() != null) {
                toolBarScript.append("if(itemId=='").append(item.getId())
                        .append("'){").append(item.getOnclick()).append("}");

            } else if (item.getLangclick() != null) {
                toolBarScript.append("if(itemId=='").append(item.getId())
                        .append("'){").append(item.getLangclick()).append("}");
            }
        }

        xmlStr.append("</menu></response>");
        // Closes the onButtonClick function body opened before the loop.
        toolBarScript.append("};");

        resultMap.put("toolbarXML", xmlStr.toString());
        resultMap.put("toolbarScript", toolBarScript.toString());

        /*
         * 生成分页数据
         */
        setXmlData(resultMap, table, paras);

        //生成添加、编辑界面HTML代码
        this.setHtml(table, resultMap);
        //初始化数据

        Map initMap = new HashMap();
        // Only fields whose defaultvalue has non-blank text are included, keyed by field name.
        // Whitespace-only defaults are skipped, and kept values are stored untrimmed.
        for (Iterator itField = table.getField().iterator(); itField.hasNext();) {
            Field field = (Field) itField.next();

            if (field.getDefaultvalue() != null && field.getDefaultvalue().trim().length() > 0) {
                initMap.put(field.getName(), field.getDefaultvalue());
            }
        }
        resultMap.put("formInitData", initMap);

        return resultMap;
    }

    /**
     * 刷新字典表功能
     * @param paras
     * @return
     */
    public Map refreshDict(Map paras) throws Exception {
        // The result holds only the paging keys and gridXML from setXmlData. A failure loading the
        // configuration propagates to the caller.
        HashMap resultMap = new HashMap();

        String dictCode = paras.get("dict").toString();
        // The web root is resolved from RequestContext's current request. loadDict uses SessUtil
        // instead, but both reach the servlet context's real path.
        HttpServletRequest request = RequestContext.getRequest();
        ServletContext servletContext = request.getSession().getServletContext();
        String webRoot = servletContext.getRealPath("/");

        //取得table表对象
        Table table = DictUtil.getTable(webRoot, dictCode);
        //生成分页数据
        setXmlData(resultMap, table, paras);

        return resultMap;
    }

    /**
     * 增加和修改存储
     * @param paras
     * @return
     */
    public Map saveDict(Map paras) throws Exception {
        Map resultMap = new HashMap();

        String dictCode = paras.get("dict").toString();
        // saveMap holds the form values keyed by field name. It is changed in place: the new key
        // is added on insert.
        Map saveMap = (Map) paras.get("saveMap");
        HttpServletRequest request = RequestContext.getRequest();
        ServletContext servletContext = request.getSession().getServletContext();
        String webRoot = servletContext.getRealPath("/");

        //取得table表对象
        Table table = DictUtil.getTable(webRoot, dictCode);

        //判断是增加还是修改
        String op = "insert";
        // A present, non-empty value under the guid field means the record already exists, so the
        // save is an update. An absent or empty key means insert.
        if (saveMap.get(table.getGuidfield()) != null && saveMap.get(table.getGuidfield()).toString().length() > 0) {
            op = "update";
        }
        /*
         * 业务BEAN操作
         *
         */
        if (table.getYwclass() != null && !table.getYwclass().equals("")) {
            // The bean is looked up by the configured name. A non-empty "msg" from addItem or
            // editItem ends the save before dictManager writes anything, and that message is
            // returned as is.
            IdictYwBus ibean = (IdictYwBus) Context.getBean(table.getYwclass());
            Map beanResult = null;
            if (op.equals("insert")) {
                beanResult = ibean.addItem(table, saveMap);
            } else if (op.equals("update")) {
                beanResult = ibean.editItem(table, saveMap);
            }
            if (beanResult != null && beanResult.get("msg") != null && beanResult.get("msg").toString().length() > 0) {
                resultMap.put("msg", beanResult.get("msg"));
                return resultMap;
            }
        }

        /*
         * 新增记录
         */
        if (op.equals("insert")) {
            // The key is generated and put into saveMap before addItem, so the stored row carries
            // it. An insert returns an empty result map with no gridOneList.
            String skey = SimpleKey.getInstance().genKey();
            saveMap.put(table.getGuidfield(), skey);
            this.dictManager.addItem(table, saveMap);

        } else if (op.equals("update")) {
            //编辑保存,并刷新编辑行的显示记录
            this.dictManager.saveItem(table, saveMap);
            // After an update the record is read back and formatted by setOneDictMap, the same way
            // as page rows, so the refreshed grid row shows display values and not raw codes.
            Map saveRetMap = this.dictManager.getOneDict(table, saveMap.get(table.getGuidfield()).toString());

            setOneDictMap(table, saveRetMap);
            // gridOne holds the visible cells in the same field order as loadDict's column
            // strings. Null or empty values become "" so positions stay aligned.
            List gridOne = new ArrayList();
            for (Iterator itField = table.getField().iterator(); itField.hasNext();) {
                Field field = (Field) itField.next();

                Object obj = saveRetMap.get(field.getName());

                if (field.getGridshow().equals("Y")) {
                    if (obj == null || obj.toString().length() <= 0) {
                        gridOne.add("");
                    } else {
                        gridOne.add(saveRetMap.get(field.getName()).toString());
                    }
                }
            }

            resultMap.put("gridOneList", gridOne);
        }
        return resultMap;
    }

    /**
     * 取得一条记录
     * @param paras
     * @return
     * @throws Exception
     */
    public Map getOneDict(Map paras) throws Exception {
        // paras must contain "dict" and "cGUID", which is the value of the record's guid field.
        String dictCode = paras.get("dict").toString();

        String uuid = paras.get("cGUID").toString();

        HttpServletRequest request = RequestContext.getRequest();
        ServletContext servletContext = request.getSession().getServletContext();
        String webRoot = servletContext.getRealPath("/");

        //取得table表对象
        Table table = DictUtil.getTable(webRoot, dictCode);

        Map singleMap = this.dictManager.getOneDict(table, uuid);
        // A missing record gives a map holding only "msg", not the record.
        if (singleMap == null) {
            Map resu = new HashMap();
            resu.put("msg", "该记录已经不存在");
            return resu;
        }
        for (Iterator itField = table.getField().iterator(); itField.hasNext();) {
            Field field = (Field) itField.next();
            Object obj = singleMap.get(field.getName());
            // Values of fields declared as "date" that are longer than ten characters are cut to
            // their first ten. Shorter values are left untouched.
            if (field.getDbdata().equals("date")) {
                if (obj != null && obj.toString().length() > 10) {
                    //把时间截取为日期字符串，显示到界面
                    singleMap.put(field.getName(), obj.toString().substring(0, 10));
                }
            } else if (field.getDbdata().equals("bigdecimal")) {
                // Values of fields declared as "bigdecimal" are only reformatted when their text
                // is longer than ten characters, using gridprecision as the digit count.
                // gridprecision must parse as an int.
                if (obj != null && obj.toString().length() > 10) {
                    singleMap.put(field.getName(), DictUtil.formatNumber(obj, Integer.parseInt(field.getGridprecision())));
                }
            }

            // For "refer" fields, seltable is guid column~code column~name column~table. The
            // stored key is looked up and replaced by a map with cGUID, cCode and cName, or three
            // empty strings when no row comes back.
            if (field.getFormtype().equals("refer")) {
                String[] sltable = field.getSeltable().split("~");
                // The value is read back from singleMap, after any date or number formatting
                // above. A null value reaches the query as the text "null" through String.valueOf.
                Map referMap = this.dictManager.getMap("select * from " + sltable[3] + " where " + sltable[0] + "='" + escapeSql(singleMap.get(field.getName())) + "'");
                Map singleMaps = new HashMap();
                if (referMap != null) {
                    singleMaps.put("cGUID", referMap.get(sltable[0]));
                    singleMaps.put("cCode", referMap.get(sltable[1]));
                    singleMaps.put("cName", referMap.get(sltable[2]));
                } else {
                    singleMaps.put("cGUID", "");
                    singleMaps.put("cCode", "");
                    singleMaps.put("cName", "");
                }
                singleMap.put(field.getName(), singleMaps);

            } else if (field.getFormtype().equals("referselect")) {
                // For "referselect" fields the stored value is a comma-separated key list, and
                // seltable is key column~name column~table. Each found row becomes {dm, mc}. Keys
                // with no row are dropped, and a null value gives an empty list.
                List plist = new ArrayList();
                String[] tmpValue = obj == null ? new String[0] : obj.toString().split(",");
                String[] sltable = field.getSeltable().split("~");
                for (String tmpStr : tmpValue) {
                    Map markemap = this.dictManager.getMap("select * from " + sltable[2] + " where " + sltable[0] + "='" + escapeSql(tmpStr) + "'");
                    if (markemap != null) {
                        Map tmpMap = new HashMap();
                        tmpMap.put("dm", markemap.get(sltable[0]).toString());
                        tmpMap.put("mc", markemap.get(sltable[1]).toString());
                        plist.add(tmpMap);
                    }
                }

                singleMap.put(field.getName(), plist);
            }

        }
        // Whatever the bean's editItemPre returns is put under readOnlyMap, next to the field
        // values returned to the edit form.
        if (table.getYwclass() != null && !table.getYwclass().equals("")) {
            IdictYwBus ibean = (IdictYwBus) Context.getBean(table.getYwclass());
            singleMap.put("readOnlyMap", ibean.editItemPre(table, singleMap));
        }

        return singleMap;
    }

    /**
     * 删除记录
     * 参数 dict：字典配置名称，ids：逗号分隔的主键
     */
    public Map delDictItem(Map paras) throws Exception {
        Map resultMap = new HashMap();

        String dictCode = paras.get("dict").toString();
        // ids are comma-separated keys. "a,b,c" is handled as three keys, in that order.
        String[] uuids = paras.get("ids").toString().split(",");

        HttpServletRequest request = RequestContext.getRequest();
        ServletContext servletContext = request.getSession().getServletContext();
        String webRoot = servletContext.getRealPath("/");

        //取得table表对象
        Table table = DictUtil.getTable(webRoot, dictCode);

        int sucDel = 0;
        StringBuffer rtnmsg = new StringBuffer();
        // For each key, in order: the bean check, then the reference check, then the delete. The
        // same rtnmsg collects messages across all keys.
        for (int i = 0; i < uuids.length; i++) {
            /*
             * 业务BEAN操作
             *
             */

            if (table.getYwclass() != null && !table.getYwclass().equals("")) {
                // A bean message stops the whole loop at once. Keys already deleted stay deleted,
                // and this early result holds only rtnmsg, without sucDel.
                IdictYwBus ibean = (IdictYwBus) Context.getBean(table.getYwclass());
                Map beanResult = ibean.delItem(table, uuids[i]);
                if (beanResult != null && beanResult.get("msg") != null && beanResult.get("msg").toString().length() > 0) {
                    rtnmsg.append(beanResult.get("msg").toString()).append("\n");
                    resultMap.put("rtnmsg", rtnmsg.toString());

                    return resultMap;
                }
            }

            /*
             * 判断是否可以删除
             */
            boolean delOrno = true;
            // Each configured relation is checked in turn. The first one that reports a reference
            // blocks this key and adds one message line, naming the referencing field when
            // relfieldname is set. A blocked key does not stop later keys.
            if (table.getRelating() != null) {
                for (int j = 0; j < table.getRelating().size(); j++) {
                    Relating relatinged = table.getRelating().get(j);
                    Boolean isCitation = this.dictManager.getRelaingItem(table, relatinged, uuids[i]);
                    if (isCitation) {
                        delOrno = false;
                        if (relatinged.getRelfieldname() != null && relatinged.getRelfieldname().length() > 0) {
                            rtnmsg.append("该记录被[ ").append(relatinged.getReltablename()).append(" ]").append("的[ ").append(relatinged.getRelfieldname()).append(" ]").append("引用，不能删除！\n");
                        } else {
                            rtnmsg.append("该记录被[ ").append(relatinged.getReltablename()).append(" ]").append("的相关字段引用，不能删除！\n");
                        }
                        break;
                    }
                }
            }
            if (delOrno) {
                this.dictManager.delItems(table, uuids[i]);
                sucDel++;
            }
        }
        // For example, ids "a,b" where only b is referenced give sucDel 1 and one message line for
        // b.
        resultMap.put("rtnmsg", rtnmsg.toString());
        resultMap.put("sucDel", sucDel);
        return resultMap;
    }

    /**
     * 禁用/启用记录的存储
     * 参数 dict：字典配置名称，ids：主键，nowStatus：当前状态
     */
    public Map forbidItem(Map paras) throws Exception {
        Map resultMap = new HashMap();
        String dictCode = paras.get("dict").toString();
        String id = paras.get("ids").toString();
        // nowStatus is the status the caller last saw. It must parse as an int, or
        // NumberFormatException is thrown.
        int isuse = Integer.parseInt(paras.get("nowStatus").toString());
        HttpServletRequest request = RequestContext.getRequest();
        ServletContext servletContext = request.getSession().getServletContext();
        String webRoot = servletContext.getRealPath("/");

        //取得table表对象
        Table table = DictUtil.getTable(webRoot, dictCode);

        // The record is read again by its guid, so the stored status can be compared before
        // anything changes.
        Map retmap = this.dictManager.getMap("select * from " + table.getName() + " where " + table.getGuidfield() + "='" + escapeSql(id) + "'");
        if (retmap == null) {
            resultMap.put("msg", "该记录已经被删除");
            return resultMap;
        }
        // A stored status that differs from nowStatus means the record changed since the caller
        // saw it. Caller status 1 gets "already disabled" and 0 gets "already enabled". Any other
        // nowStatus that differs gets no message and processing goes on.
        if (Integer.parseInt(retmap.get(table.getStatusfield()).toString()) != isuse) {
            if (isuse == 1) {
                resultMap.put("msg", "该记录已经禁用，请刷新数据");
                return resultMap;
            } else if (isuse == 0) {
                resultMap.put("msg", "该记录已经启用，请刷新数据");
                return resultMap;
            }
        }

        /*
         * 业务BEAN操作
         */

        if (table.getYwclass() != null && !table.getYwclass().equals("")) {
            IdictYwBus ibean = (IdictYwBus) Context.getBean(table.getYwclass());
            // A non-empty "msg" from the bean ends the action before the status is written.
            Map beanResult = ibean.forbidItem(table, id, isuse);
            if (beanResult != null && beanResult.get("msg") != null && beanResult.get("msg").toString().length() > 0) {
                resultMap.put("msg", beanResult.get("msg"));
                return resultMap;
            }
        }

        // The new status is the opposite of the one the caller saw: 1 becomes 0, and any other
        // value becomes 1.
        this.dictManager.forbidItem(table, id, (isuse == 1 ? 0 : 1));

        return resultMap;
    }


    /**
     * 取列表内容中显示的列，生成表格XML
     * @return
     */
    private String getListXml(List<Map> list, Table table) {
        StringBuffer gridXML = new StringBuffer();

        boolean isuseFlag = false;
        // The iStatus userdata is written into each row only when a status field is configured.
        if (table.getStatusfield() != null && table.getStatusfield().trim().length() > 0) {
            isuseFlag = true;
        }
        gridXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<rows>");
        if (list != null) {

            //添加，一行一行添加到xml里
            for (Iterator it = list.iterator(); it.hasNext();) {
                Map temp = (Map) it.next();
                String rowStyle = "";
                if (table.getStatusfield() != null && table.getStatusfield().length() > 0) {
                    // When a status field is set, any row whose status text is not "1" is styled
                    // red. The stored value must not be null here, since toString is called on it.
                    if (!temp.get(table.getStatusfield()).toString().equals("1")) {
                        rowStyle = " style='color:#FF0000'";
                    }
                }
                // Each row's id is its guid field value. The cells below follow the same
                // visible-field order as loadDict's column strings.
                gridXML.append("<row id='").append(temp.get(table.getGuidfield())).append("'")
                        .append(rowStyle).append(">");

                if (isuseFlag) {
                    gridXML.append("<userdata name='iStatus'>").append(temp.get(table.getStatusfield()))
                            .append("</userdata>");
                }

                for (Iterator itField = table.getField().iterator(); itField.hasNext();) {
                    Field field = (Field) itField.next();

                    if (field.getGridshow().equals("Y")) {
                        // Null values become empty cells. All other values pass through escapeXml,
                        // so characters such as & or < in the data keep the XML well formed.
                        gridXML.append("<cell>")
                                .append(temp.get(field.getName()) == null ? "" : escapeXml(temp.get(field.getName())))
                                .append("</cell>");
                    }
                }
                gridXML.append("</row>");
            }
        }
        gridXML.append("</rows>");
        return gridXML.toString();
    }

    /**
     * @param paras
     * @return
     * 通过编码取得参照数据
     */
    public Map getReferData(Map paras) {
        Map resultMap = new HashMap();

        // All five parameters must be present. The value is trimmed, so " 001 " looks up "001".
        String guidField = paras.get("guidfield").toString();
        String codeField = paras.get("codefield").toString();
        String nameField = paras.get("namefield").toString();
        String tabNam = paras.get("table").toString();
        String value = paras.get("value").toString().trim();

        // The table and code field names are spliced into the SQL text, so both must start with a
        // letter or underscore and then use only letters, digits, underscores or dots.
        // "base.t_dept" passes; "t dept" throws IllegalArgumentException. The value itself is
        // passed as a bound parameter.
        if (!tabNam.matches("[A-Za-z_][A-Za-z0-9_.]*") || !codeField.matches("[A-Za-z_][A-Za-z0-9_.]*"))
            throw new IllegalArgumentException("invalid table or field name");
        Map one = this.dictManager.getMap("select * from " + tabNam + " where " + codeField + "=?", value);
        // No matching row gives a map holding only "msg".
        if (one == null) {
            resultMap.put("msg", "参照数据不存在");
            return resultMap;
        }
        // The reply has the same cGUID, cCode and cName shape as the refer maps built by
        // getOneDict. guidField and nameField are used only as map keys.
        resultMap.put("cGUID", one.get(guidField));
        resultMap.put("cCode", one.get(codeField));
        resultMap.put("cName", one.get(nameField));
        return resultMap;
    }

    /**
     * 刷新动态下拉框（"1"代表动态）的数据
     * @param paras
     * @return
     */
    public Map refreshSelect(Map paras) throws Exception {
        Map resultMap = new HashMap();

        String dictCode = paras.get("dict").toString();

        HttpServletRequest request = RequestContext.getRequest();
        ServletContext servletContext = request.getSession().getServletContext();
        String webRoot = servletContext.getRealPath("/");

        //取得table表对象
        Table table = DictUtil.getTable(webRoot, dictCode);
        // split is called on every field's seltable, so each configured field needs a non-null
        // seltable here. Only fields whose first segment is "1" are queried again, keyed by field
        // name in the result.
        for (Iterator itField = table.getField().iterator(); itField.hasNext();) {
            Field field = (Field) itField.next();

            String[] sltable = field.getSeltable().split("~");

            if (sltable[0].equals("1")) {
                List rst = this.dictManager.getList(sltable[1]);
                resultMap.put(field.getName(), rst);
            }
        }
        return resultMap;
    }

    /**
     * 生成新增和修改时的HTML代码
     */
    private void setHtml(Table table, Map paras) {
        // One div per tab, whose id is the tab name, holds a table of that tab's fields. The guid
        // field is never shown as an input; it is added once as a hidden input after all tabs.
        StringBuffer tableHtml = new StringBuffer();

        // Row n holds the tab name in column 0 and its title in column 1, in configured tab order.
        // It is returned as tabArray.
        String[][] tabStr = new String[table.getTab().size()][2];
        for (int n = 0; n < table.getTab().size(); n++) {
            Tab tablsTab = table.getTab().get(n);
            String id = tablsTab.getName();
            String title = tablsTab.getText();

            tabStr[n][0] = id;
            tabStr[n][1] = title;

            tableHtml.append("<div id='")
                    .append(id)
                    .append("' class='ylayout-inactive-content'>");

            StringBuffer tr = new StringBuffer();
            StringBuffer td = new StringBuffer();

            // This row of four empty cells fixes the column widths at 20/30/20/30 percent for
            // label, input, label, input.
            tr.append("<tr><td width='20%'>&nbsp;</td><td width='30%'>&nbsp;</td><td width='20%'>&nbsp;</td><td width='30%'>&nbsp;</td></tr>");
            //记录显示数
            int inum = 0;
            for (int i = 0; i < table.getField().size(); i++) {
                Field field = table.getField().get(i);
                if (field.getTabname().equals(id)) {
                    if (field.getName().equals(table.getGuidfield())) {
                        continue;
                    }
                    //每行两个字段
                    if (inum % 2 == 0) {
                        td.append("<tr>");
                    }

                    StringBuffer event = new StringBuffer();
                    if (field.getEvent() != null) {
                        for (Iterator itEvent = field.getEvent().iterator(); itEvent.hasNext();) {
                            Event events = (Event) itEvent.next();
                            // Each configured event becomes an attribute name="text" on the
                            // generated control.
                            event.append(" ").append(events.getName()).append("=").append("\"").append(events.getText()).append("\"");
                        }
                    }

                    String xinghaoStr = "&nbsp;";
                    // Required fields (nonull "Y") get a red asterisk after the label; other
                    // fields get a non-breaking space.
                    if (field.getNonull().equals("Y")) {
                        xinghaoStr = "<label style='color:red'>*</label>";
                    }
                    td.append("<td align='right'>")
                            .append(field.getCnname())
                            .append(":")
                            .append(xinghaoStr)
                            .append("</td>");

                    String formtype = field.getFormtype();
                    //文本类型
                    if (formtype.equals("text")) {
                        td.append("<td><input type='text' style='width:180' id='")
                                .append(field.getName())
                                .append("'").append(event.toString()).append("></td>");
                    } else if (formtype.equals("int")) {
                        // For "int" fields, maxlength comes straight from inputlimit, and
                        // keystrokes are filtered by regInput1.
                        td.append("<td><input type='text' style='width:180' style='ime-mode:Disabled' maxlength=")
                                .append(field.getInputlimit())
                                .append(" id='").append(field.getName()).append("' onkeypress = 'return regInput1(this, String.fromCharCode(event.keyCode))' ")
                                .append(event.toString()).append("></td>");
                    } else if (formtype.equals("bigdecimal")) {
                        // For "bigdecimal" fields, inputlimit is "integer digits~decimal digits".
                        // maxlength adds one for the decimal point, so "8~2" gives 11. Paste is
                        // blocked and keystrokes are checked by regInput5 with both digit counts.
                        String[] numlimit = field.getInputlimit().split("~");
                        int intDigits = Integer.parseInt(numlimit[0]);
                        int decDigits = Integer.parseInt(numlimit[1]);
                        td.append("<td><input type='text' style='width:180' style='ime-mode:Disabled' maxlength=")
                                .append((intDigits + decDigits + 1))
                                .append(" id='")
                                .append(field.getName())
                                .append("' onkeypress='return regInput5(this,").append(intDigits).append(",").append(decDigits).append(")' onpaste='return false;'")
                                .append(event.toString())
                                .append("></td>");
                    } else if (formtype.equals("textarea")) {
                        td.append("<td><textarea rows=3 style='width:180;height:53' id='")
                                .append(field.getName()).append("'")
                                .append(event.toString())
                                .append("></textarea></td>");
                    } else if (formtype.equals("refer")) {
                        // The four seltable segments, in the guid~code~name~table layout that
                        // getOneDict also reads, are passed to referBlur with the typed text. The
                        // image runs the field's configured refer script.
                        String[] seltable = field.getSeltable().split("~");
                        td.append("<td><input type='text' style='width:160' cGUID='' cCode='' cName='' id='")
                                .append(field.getName())
                                .append("' value=''")
                                .append(event.toString())
                                .append(" onblur=\"referBlur(this,'")
                                .append(seltable[0])
                                .append("','")
                                .append(seltable[1])
                                .append("','")
                                .append(seltable[2])
                                .append("','")
                                .append(seltable[3])
                                .append("',this.value)\" onfocus=\"referFocus(this)\"><img src='../img/refer.gif' onClick=\"")
                                .append(field.getRefer())
                                .append("\"/></td>");

                    } else if (formtype.equals("referselect")) {
                        // The multi-row select is disabled. The delete image walks the options
                        // from last to first, so removing a selected option does not shift the
                        // options still to be checked.
                        td.append("<td><select disabled style='width:140' id='")
                                .append(field.getName())
                                .append("' size=3 multiple=true ")
                                .append(event.toString()).append("></select>")
                                .append("<img src='../img/refer.gif' onClick=\"")
                                .append(field.getRefer())
                                .append("\"/>")
                                .append("<img src='../img/Delete.gif' onClick=\"var ops=$('")
                                .append(field.getName())
                                .append("').options;for(var i=ops.length-1;i>=0;i--){if(ops[i].selected){ops[i]=null;}}\"/></td>");
                    } else if (formtype.equals("checkbox")) {
                        td.append("<td><input type='checkbox' id='")
                                .append(field.getName())
                                .append("' value=''")
                                .append(event.toString())
                                .append("></td>");
                    } else if (formtype.equals("select") || formtype.equals("multiselect")) {
                        td.append("<td><select style='width:180' id='")
                                .append(field.getName()).append("' ");

                        // Only "multiselect" gets the multi-row, multiple-choice attributes. Only
                        // a plain "select" gets the empty "--请选择--" option.
                        if (formtype.equals("multiselect")) {
                            td.append("size=3 multiple=true ");
                        }

                        td.append(event.toString()).append(">");

                        String[] selects = field.getSeltable().split("~");
                        //"0"代表静态，"1"代表动态
                        if (selects[0].equals("0")) {
                            // The same inline "code:text#code:text" format as the grid combos in
                            // loadDict.
                            String[] combobox = selects[1].split("#");
                            if (formtype.equals("select")) {
                                td.append("<option value=''>--请选择--</option>");
                            }

                            for (int j = 0; j < combobox.length; j++) {
                                String[] cormp = combobox[j].split(":");
                                td.append("<option value='")
                                        .append(cormp[0]).append("'>").append(cormp[1])
                                        .append("</option>");
                            }
                        } else if (selects[0].equals("1")) {
                            // Rows from getList are read by the keys dm and mc for the option
                            // value and text.
                            List rst = this.dictManager.getList(selects[1]);

                            if (formtype.equals("select")) {
                                td.append("<option value=''>--请选择--</option>");
                            }

                            Map tpmap = null;
                            for (int k = 0; k < rst.size(); k++) {
                                tpmap = (Map) rst.get(k);
                                td.append("<option value='")
                                        .append(tpmap.get("dm")).append("'>")
                                        .append(tpmap.get("mc")).append("</option>");
                            }

                        }
                        td.append("</select></td>");

                    } else if (formtype.equals("date")) {
                        td.append("<td><input type='text' style='width:160' id='")
                                .append(field.getName())
                                .append("'")
                                .append(event.toString()).append(">");

                        // The image opens calendar.html as a modal dialog and copies any returned
                        // date into the input.
                        td.append("<img src='../../pt/img/refer.gif' onClick=\"var selDate=showModalDialog('calendar.html', 'yyyy-mm-dd' ,'dialogWidth:286px;dialogHeight:221px;status:no;help:no;');if(selDate!=null)$('")
                                .append(field.getName())
                                .append("').value=selDate;\" /></td>");
                    }

                    inum++;
                    if (inum % 2 == 0) {
                        td.append("</tr>");
                    }

                }
            }
            tableHtml.append("<table>")
                    .append(tr)
                    .append(td)
                    .append("</table>")
                    .append("</div>");
        }

        // The hidden input carries the record key on the form. It is only added when a guid field
        // is configured.
        if (table.getGuidfield() != null && table.getGuidfield().trim().length() > 0) {
            tableHtml.append("<input type='hidden' style='width:180' id='")
                    .append(table.getGuidfield())
                    .append("'>");
        }
        // Both results go into the caller's map rather than a return value.
        paras.put("addedithtml", tableHtml.toString());
        paras.put("tabArray", tabStr);
    }

    /**
     * 设置获取一页数据，并生成表格XML
     *
     * @param table
     */
    private void setXmlData(Map resultMap, Table table, Map paras) {
        // paras must contain "current" and "pagesize". Both must parse as int.
        String current = paras.get("current").toString();
        String pagesize = paras.get("pagesize").toString();

        int pageIndex = Integer.parseInt(current);
        int pageSize = Integer.parseInt(pagesize);

        // The total is counted before the page size is settled, because -1 needs it.
        int total = this.dictManager.getTotalRow(table);
        //0取配置的每页条数，-1显示全部
        if (pageSize == 0) {
            pageSize = table.getPagesize();
        }
        if (pageSize == -1) {
            pageSize = total;
        }
        int pageNum = 0;
        if (pageSize > 0) {
            // Ceiling division: 45 rows at 20 per page give 3 pages. A current page of 5 is pulled
            // down to 3. With 0 rows there are 0 pages, so the page index is first set to 0 and
            // then raised to 1.
            pageNum = total % pageSize == 0 ? total / pageSize : (total / pageSize) + 1;

            if (pageIndex > pageNum) {
                pageIndex = pageNum;
            }
            if (pageIndex == 0) {
                pageIndex = 1;
            }
        }

        //设置当前页
        resultMap.put("current", pageIndex);
        //设置每页条数
        resultMap.put("pagesize", pageSize);
        //设置总条数
        resultMap.put("totalrow", total);
        //设置总页数
        resultMap.put("pagenum", pageNum);


        // The rows are formatted in place by setOneDictMap before being turned into grid XML.
        List data = this.dictManager.getPageData(table, pageIndex, pageSize, total);

        for (Iterator it = data.iterator(); it.hasNext();) {
            Map singleMap = (Map) it.next();
            setOneDictMap(table, singleMap);
        }
        String gridXml = getListXml(data, table);

        resultMap.put("gridXML", gridXml);
    }

    /**
     * 表格设置显示一条记录里的每个字段数据
     * @param table
     * @param singleMap
     */
    private void setOneDictMap(Table table, Map singleMap) {
        // Formats each value for display in the grid. Unlike getOneDict, refer fields become just
        // their name text, and multiselect/referselect fields become comma-joined names.
        for (Iterator itField = table.getField().iterator(); itField.hasNext();) {
            Field field = (Field) itField.next();
            Object obj = singleMap.get(field.getName());
            if (field.getDbdata().equals("date")) {
                if (obj != null && obj.toString().length() > 10) {
                    //把时间截取为日期字符串，显示到界面
                    singleMap.put(field.getName(), obj.toString().substring(0, 10));
                }
            } else if (field.getDbdata().equals("bigdecimal")) {
                if (obj != null && obj.toString().length() > 10) {
                    singleMap.put(field.getName(), DictUtil.formatNumber(obj, Integer.parseInt(field.getGridprecision())));
                }
            }

            if (field.getFormtype().equals("refer")) {
                String[] sltable = field.getSeltable().split("~");
                // The stored key is replaced by the name column (seltable segment 2) of the
                // matching row, or by "" when no row is found.
                Map referMap = this.dictManager.getMap("select * from " + sltable[3] + " where " + sltable[0] + "='" + escapeSql(singleMap.get(field.getName())) + "'");
                if (referMap != null) {
                    singleMap.put(field.getName(), referMap.get(sltable[2]));
                } else {
                    singleMap.put(field.getName(), "");
                }
            } else if (field.getFormtype().equals("multiselect") || field.getFormtype().equals("referselect")) {
                if (singleMap.get(field.getName()) != null) {
                    String[] tmpValue = singleMap.get(field.getName()).toString().split(",");
                    String[] sltable = field.getSeltable().split("~");
                    StringBuffer tmpStrBuf = new StringBuffer();
                    for (String tmpStr : tmpValue) {
                        if (field.getFormtype().equals("multiselect")) {
                            // For "multiselect", seltable is flag~source~key column~name
                            // column~table, so segments 2, 3 and 4 give the key, the name and the
                            // table.
                            Map markemap = this.dictManager.getMap("select * from " + sltable[4] + " where " + sltable[2] + "='" + escapeSql(tmpStr) + "'");
                            if (markemap != null) {
                                tmpStrBuf.append(markemap.get(sltable[3])).append(",");
                            }
                        } else if (field.getFormtype().equals("referselect")) {
                            Map markemap = this.dictManager.getMap("select * from " + sltable[2] + " where " + sltable[0] + "='" + escapeSql(tmpStr) + "'");
                            if (markemap != null) {
                                tmpStrBuf.append(markemap.get(sltable[1])).append(",");
                            }
                        }
                    }
                    // The trailing comma is dropped. Keys "a,b" resolving to names X and Y give
                    // "X,Y". Unmatched keys add nothing, and all keys unmatched gives "".
                    String valstr = tmpStrBuf.toString();
                    if (valstr.length() > 0) {
                        valstr = valstr.substring(0, valstr.length() - 1);
                    }
                    singleMap.put(field.getName(), valstr);
                }
            }
        }
    }

    private static String escapeSql(Object value) {
        // Doubles each single quote so the value can sit inside a single-quoted SQL literal. A
        // null value becomes the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * & is replaced first, so the & in the entities added by the later replacements is not escaped
     * a second time.
     */
    private static String escapeXml(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
