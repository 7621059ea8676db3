/*
 * Adds subtotal rows to a result in one pass over its rows. doResult hands each row to onEachRow
 * together with a context map shared across the calls. sumOneRow adds the sumKeys values into a
 * running sum row, stored in the context under this instance's id. When groupKey changes, the
 * finished sum row goes into the output before the current row. At the last row, the open sum rows
 * are appended after it. A mounted SumRowPlugin is configured from unionColumns and called for
 * each row on the same context, giving a nested level whose final rows come back through
 * onEachRow's list.
 */
package com.meltavan.u3.business.ap.report.plugin;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 动态汇总
 *
 **/
public class DynamicSumRowPlugin extends  Plugin implements IDoResult,FormCreateListener,SubmitListener,ExtendPoint {
	
	public static final Log     log                      = LogFactory.getLog(DynamicSumRowPlugin.class);
    /**
     * Rows carrying this key with a true value are not added into the sums.
     */
    public static final String OmitRow = "OmitRow";
    /**
     * The context entries under these keys hold the previous row, the end flag, and whether a
     * group boundary has been reached on the current row.
     */
    protected static final String LastRowKey                  = "sumRowPlugin.lastRow";
    protected static final String TheEndRow                   = "sumRowPlugin.isTheEnd";
    protected static final String NewGroup                   = "sumRowPlugin.isNewGroup";
    private SumRowPlugin subSumRowPlugin;
	
    /**
     * Context key under which this instance keeps its running sum row.
     */
    private String id = SimpleKey.getInstance().genKey();
    private String list;
    /**
     * When false, a group change does not restart the sums, so each closed row carries the running
     * total so far. For example, groups summing 10 and 5 would show 10 and then 15.
     */
    private boolean round = true;
    /**
     * Template copied into each new sum row. Any setValue key that is not recognised becomes a
     * fixed cell here, such as a label.
     */
    public Map<String, Object> row = null;

    private  String[] sumKeys;
    private  String groupKey;
    private  String roundKey=null;
    private  String rowColor="#FFFFCC";
	
	@Override
	public void mountPlugin(Object ep) {
		if(ep instanceof SumRowPlugin){
			this.subSumRowPlugin = (SumRowPlugin) ep;
		}
	}
	

    public void setSumKey(String[] sumKey){
    	this.sumKeys=sumKey;
    }

	/**
	 * Sum columns may be separated by ',' or ';'.
	 */
	public void setValue(String key, String val) {
		if  ("sum".equalsIgnoreCase(key))
			this.sumKeys=val.split("[,;]");
    	else if  ("group".equalsIgnoreCase(key))
    		this.groupKey=val;
    	else if  ("roundkey".equalsIgnoreCase(key))
    		this.roundKey=val;
    	else if  ("color".equalsIgnoreCase(key))
    		this.rowColor=val;
    	else {
    		if (row==null) row=new HashMap<String, Object>();
            row.put(key, val);
    	}
	}
	
	@SuppressWarnings("rawtypes")
	public List<Map> doResult(DataMsgBus bus, SqlInfo sqlinfo, List<Map> rs) {
		// The template must already exist, so at least one setValue call with an unrecognised key
		// is needed before doResult; otherwise this line throws.
		this.row.clear();
		row.put(bus.getString("unionColumns").split(",")[0], "全部合计：");
		if(this.subSumRowPlugin!=null){
			String val=bus.getString("unionColumns").split(",")[0];
			String val1=val;
			// As in the grouping setup, cSupClassCode in the first column makes the nested level
			// group by the third column. The nested label goes in the first column.
			if(val.equals("cSupClassCode")){
				val1=bus.getString("unionColumns").split(",")[2];
			}
			this.subSumRowPlugin.setValue("group", val1);
			this.subSumRowPlugin.setValue(val, "小分组合计：");
		}
		
		Map<String, Object> context = new HashMap<String, Object>();
		List<Map> result = new ArrayList<Map>();
		List<Map> sRow;
        // A null rs throws here. An empty rs gives an empty list with no total row.
        int    size   = rs.size();
        for (int i = 0; i < size; i++) {
			// The flag is reset for every row. sumOneRow sets it when it closes a group, and the
			// nested plugin is then called with the same context.
			context.put(NewGroup, false);
			boolean isTheEnd = i == size - 1;
			Map data = rs.get(i);
			// isEnd only checks that this entry exists, not what its value is.
			if (isTheEnd)
				context.put(TheEndRow, "true");
			sRow =this.onEachRow(data, context, result);
			if (isTheEnd)
				{result.add(data); result.addAll(sRow);}
			else
				result.add(data);
			
            // Saved after processing, so sumOneRow compares each row with the one before it.
            context.put(LastRowKey, data);
        }
		
		return result;
	}

	
	
	/**
	 * Returns the rows to append after the last row: the nested plugin's rows first, then this
	 * plugin's open sum row. A closed group's sum row is added straight into allRow, ahead of the
	 * current row.
	 */
	public List<Map> onEachRow(Map data, Map context, List<Map> allRow) {
		Map[] sRow =this.sumOneRow(data,(Map)context.get(LastRowKey),context);
		List<Map> subSumRow=new ArrayList<Map>();
		if(this.subSumRowPlugin!=null){
			List<Map> tempMap=this.subSumRowPlugin.onEachRow(data,context,allRow);
			if(tempMap!=null)
				subSumRow.addAll(tempMap);
		}
		if (sRow[0] != null)
			allRow.add(sRow[0]);
		if (sRow[1] != null)
			subSumRow.add(sRow[1]);
		return subSumRow;
	} 

	
    /**
     * Returns two slots: [0] holds a closed group's sum row, and [1] holds the open sum row at the
     * end. Trace with groups A, A, B and values 1, 2, 4. The first row starts a sum of 1, and the
     * second makes it 3. The B row closes 3 into slot 0 and starts a new sum of 4. At the end,
     * slot 1 holds 4. The output is A1, A2, 3, B4, 4.
     */
    private Map[] sumOneRow(Map data,Map last,Map context){
        if (data == null)
            return null;

        Map   sumRow      = (Map) context.get(id);
        // 是否分组
        boolean isGroup  = this.isAnotherGroup(data, last);
        // 是否完结
        boolean isTheEnd = this.isEnd(context);
        // 是否应该发送合计行。
        boolean sendRow  = this.isRoundPoint(data, last);
        Map sumRows[] =new HashMap[2];
        // Uses the non-short-circuit '|', so both the group change and an already-flagged boundary
        // count.
        if (isGroup | (Boolean) context.get(NewGroup)) {
            // The first row (no previous row) only opens a sum row; nothing is closed yet.
            if (sumRow == null) { // 尚无汇总行，初始化新的
                sumRow  = (row==null)? new HashMap():new HashMap(row);
                context.put(id, sumRow);
                context.put("RowColor", rowColor);
            }


            else {
            	context.put(NewGroup, true);
                sumRows[0] = sumRow;
                context.remove(id);
                // At a round point the new row starts from the template; otherwise it copies the
                // closed row and keeps adding to it.
                if (sendRow)
                    sumRow = (row==null)? new HashMap():new HashMap(row);
                else
                    sumRow = new HashMap(sumRows[0]);
                context.put(id, sumRow);
                context.put("RowColor", rowColor);
            }
        }
        if (!isOmitRow(data)) {
            // The first row of a restarted group sets the values instead of adding them, so the
            // fresh sum does not carry over old totals.
            if ((Boolean) context.get(NewGroup) && sendRow) {
                for (String aSumKey : sumKeys)
                    sumRow.put(aSumKey, data.get(aSumKey));
            } else {
                for (String aSumKey : sumKeys)
                    sumRow.put(aSumKey, doObjectAdd(data.get(aSumKey), sumRow.get(aSumKey)));
            }
        }
        if (isTheEnd)
        	sumRows[1] = sumRow;
        return sumRows;
    }
    
    /**
     * Values are compared with equals, so different types never match (an Integer 1 and a Long 1
     * count as different). Two nulls count as the same group.
     */
    private boolean isAnotherGroup(Map row, Map prow) {
        if (prow == null)
            return true;

        Object val1 = prow.get(groupKey);
        Object val2 = row.get(groupKey);
        if (val2 == null && val1 == null)
            return false;
        if (val2 == null && val1 != null)
            return true;
        return !val2.equals(val1);
    }

    private boolean isRoundPoint(Map row, Map prow) {
        if (!round)
            return false;

        // 如果是按照分组获取round值，则 roundKey=null
        if (roundKey == null)
            roundKey = groupKey;

        if (prow == null)
            return true;

        Object val1 = prow.get(roundKey);
        Object val2 = row.get(roundKey);
        if (val2 == null && val1 == null)
            return false;
        if (val2 == null && val1 != null)
            return true;
        return !val2.equals(val1);
    }

    private boolean isEnd(Map context) {
        if (context.get(TheEndRow) != null)
            return true;
        return false;
    }

    private boolean isOmitRow(Map row) {
        Object omitRow = row.get(OmitRow);
        if (omitRow == null)
            return false;

        // Accepts the text "true" in any case, or Boolean true.
        if ("true".equalsIgnoreCase(omitRow.toString()))
            return true;

        if (omitRow instanceof Boolean)
            return ((Boolean) omitRow).booleanValue();

        return false;
    }

    /**
     * Values that are missing or cannot be converted are left out. For example, 2 and 3 give 5, 2
     * and null give 2, and two nulls give Integer 0.
     */
    private Object doObjectAdd(Object data, Object last) {
        BigDecimal cacuType     = getCacuType(data);
        BigDecimal lastCacuType = getCacuType(last);

        if (cacuType == null)
            return (lastCacuType == null) ? 0 : lastCacuType;
        if (lastCacuType == null)
            return cacuType;

        return cacuType.add(lastCacuType);
    }

    private BigDecimal getCacuType(Object obj) {
        if (obj == null)
            return null;

        try {
            // A conversion that throws IllegalArgumentException is treated as a missing value.
            return MathUtil.getBigDecimal(obj);
        } catch (IllegalArgumentException e) {
        }

        return null;
    }


    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
        doSubmitAction(form, bus);
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        // Without a list name nothing happens. Otherwise the bus list is replaced by the same list
        // with its subtotal rows added.
        if (list == null)
            return;

        List<Map> rs    = (List<Map>) bus.getValue(list);
        List<Map> frs = doResult(bus, null, rs);
        bus.send(list, frs);
    }

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

    public boolean isRound() {
        return round;
    }

    public void setRound(boolean round) {
        this.round = round;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getRoundKey() {
        return roundKey;
    }

    public void setRoundKey(String roundKey) {
        this.roundKey = roundKey;
    }

}
