/*
 * Writes one Excel workbook file through JExcelAPI (jxl), adding one sheet for each call to add
 * and building it from a print-configuration map. The constructor creates the workbook for a file
 * path. add reads colon-separated column names, alignments, types and pixel widths, plus header
 * cell maps and data row maps, from that map. It then converts the widths, writes the optional
 * title and memo rows, calls makeTop for the header cells, writes one sheet row per data map and
 * adds an optional footer. All sheets share the workbook and one ExcelCellFormat. close must run
 * after the last add to write the file, and add itself calls close when building a sheet fails.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.print.util.ExcelExportUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * 支援多sheet
 */
public class MutiSheetExcelExport {
    /**
     * Created by the constructor, given new sheets by add, and written and closed by close.
     */
    private WritableWorkbook book; 
    /**
     * A single format source for the title, memo, number and text cells of every sheet.
     */
    private ExcelCellFormat format=new ExcelCellFormat();
    
    public MutiSheetExcelExport(String filename){ 
        try {
            // jxl writes nothing to the file until close calls write.
            book = Workbook.createWorkbook(new File(filename));
        } catch (IOException e) {
            // The IOException becomes an unchecked exception that carries only the message, so no
            // instance exists when the file cannot be created.
            throw new RuntimeException(e.getMessage());
        }
    }
    /**
     * 
     * @param sheetTitle sheet的标题
     * @param cfg 打印配置值
     */
    public void add(String sheetTitle, Map cfg){
        // A missing title, memo or footer becomes "", and these three values later decide whether
        // the title and memo rows are written and which reserved rows are removed.
        String printTitle = cfg.get("pt_control_printtitle")==null?"":(String)cfg.get("pt_control_printtitle");
        String printMemo = cfg.get("pt_control_printmemo")==null?"":(String)cfg.get("pt_control_printmemo");
        String printBottom = cfg.get("pt_control_printbottom")==null?"":(String)cfg.get("pt_control_printbottom");
        // These four entries have no default and are split outside the try block. A missing entry
        // therefore fails before any sheet exists, and each array is read at the same column
        // position k as colnames.
        String printColname = (String)cfg.get("pt_control_printcolname");
        String printColalign = (String)cfg.get("pt_control_printcolalign");
        String printColtype = (String)cfg.get("pt_control_printcoltype");
        String printColwidth = (String)cfg.get("pt_control_printcolwidth");
        String[] colAligns = printColalign.split(":");
        String[] colTypes = printColtype.split(":");
        String[] colWidths = printColwidth.split(":");    
        String[] colnames = printColname.split(":");
        // Gives the default number pattern for each column, used when a row has no
        // "<column>printformat" entry.
        Map staticFormat = cfg.get("printstaticformat")==null
            ?new HashMap()
            :(Map)cfg.get("printstaticformat");
        // Header maps carry colIndex, rowIndex, colspan, rowspan and value. Data rows are maps
        // keyed by column name.
        List headerList = (List) cfg.get("pt_control_printheader");
        List<Map> rst = (List<Map>) cfg.get("pt_print");
        try {
            // This is computed on the raw pixel widths, before they are converted below. When it
            // is false, the first configured column is left out and all other columns shift one
            // place left.
            boolean ifContainsCol = ExcelExportUtil.ifContainsCol(colnames,colWidths);
            
            //将colWidths中的像素大小转换成excel中的宽度大小 宽度大小=像素/7
            for (int i = 0; i < colWidths.length; i++) {
                // Converts in place, so makeTop receives character widths. For example, 100 px
                // becomes round(100/7.0) = 14. A width that is not an integer throws here and ends
                // in the CodeException below.
                colWidths[i] = String.valueOf((int)Math.round(Integer.parseInt(colWidths[i].toString())/7.0));
            }
            //取得标题行列数
            int headerCol = ExcelExportUtil.getHeaderCol(colnames,colWidths);
            //取得标题行数
            int headerRow = ExcelExportUtil.getHeaderRow(headerList);
            
            // Using the current sheet count as the index appends the sheet, so sheets keep the
            // order of the add calls.
            WritableSheet sheet = book.createSheet(sheetTitle, book.getNumberOfSheets());
            //打印标题
            if(printTitle!=""){
                // Rows 0 and 1 are reserved for the title and the memo, and each of them is merged
                // across headerCol columns.
                sheet.addCell(new Label(0,0,printTitle,format.getTitleFormat()));
                sheet.mergeCells(0, 0, headerCol-1, 0);
            }
            if(printMemo!=""){
                sheet.addCell(new Label(0,1,printMemo,format.getMemoFormat()));
                sheet.mergeCells(0, 1, headerCol-1, 1);
            }
            //制作标题
            makeTop(sheet,headerList,colnames,colWidths);

            // Without the leading column, the loop starts at colnames[1] and writes to column k-1,
            // so colnames[1] lands in sheet column 0.
            int topColIndex = 0;
            int colOffset=0;
            //判断是否含有序号列（如果没有序号列则sheet,col从1开始）
            if(!ifContainsCol){
                topColIndex = 1;
                colOffset=-1;
            }
            // j counts the body rows written, and each row goes to sheet row j+headerRow+2. For
            // example, with headerRow 2 the third data row (j=2) is written to row 6 before any
            // reserved row is removed.
            int j = 0;
            //正文生成
            if(rst!=null&&!rst.isEmpty()){
                for(int i=0;i<rst.size();i++){
                    Map map =  rst.get(i);
                    for(int k=topColIndex;k<colnames.length;k++){
                        // When the row has no value, its 1-based position i+1 is written as a
                        // number and also stored back into the caller's map. A supplied value is
                        // written as a number if it parses as an int, and as text otherwise.
                        if("GRID_COLUMNNUM".equals(colnames[k])){
                            if(map.get(colnames[k])==null){
                                map.put("GRID_COLUMNNUM", i+1);
                                sheet.addCell(new jxl.write.Number(k+colOffset,j+headerRow+2,i+1,format.getNumFormat("0",colAligns[k])));
                            }else{
                                String no = map.get(colnames[k])==null?String.valueOf(i+1):map.get(colnames[k]).toString();
                                try{
                                    int num = Integer.parseInt(no);
                                    sheet.addCell(new jxl.write.Number(k+colOffset,j+headerRow+2,num,format.getNumFormat("0",colAligns[k])));
                                }catch(Exception e){
                                    map.put("GRID_COLUMNNUM", no);
                                    sheet.addCell(new Label(k+colOffset,j+headerRow+2,no,format.getFormat(colAligns[k],"y")));
                                }
                            }
                        }else if(map.containsKey(colnames[k])&&map.get(colnames[k])!=null){
                            String valueStr = map.get(colnames[k])==null?"":map.get(colnames[k]).toString();
                            if("Number".equals(colTypes[k])&&!"".equals(valueStr)){
                                String printformat="";
                                // A per-row "<column>printformat" entry overrides the static
                                // pattern. When the pattern is empty, the value is written as text
                                // and is not rounded.
                                if(map.get(colnames[k]+"printformat")==null){
                                    printformat = staticFormat.get(colnames[k])==null?"":(String)staticFormat.get(colnames[k]);
                                }else{
                                    printformat = map.get(colnames[k]+"printformat").toString();
                                }
                                if (printformat.equals("")) {
                                    sheet.addCell(new Label(k+colOffset,j+headerRow+2,valueStr,format.getFormat(colAligns[k], "y")));
                                } else {
                                    // The number of decimals is the count of characters after the
                                    // first "." in the pattern. For example, "#,##0.00" has length
                                    // 8 with the dot at 5, so 8-5-1 = 2 and "123.456" rounds
                                    // HALF_UP to 123.46. A pattern with no dot gives 0 decimals.
                                    int ptfomat = 0;
                                    if (printformat.indexOf(".") > -1) {
                                        ptfomat = printformat.length() - printformat.indexOf(".") - 1;
                                    }
                                    // Text that BigDecimal cannot parse throws here and aborts the
                                    // whole sheet through the catch block.
                                    double number = new BigDecimal(valueStr).setScale(ptfomat, RoundingMode.HALF_UP).doubleValue();
                                    sheet.addCell(new jxl.write.Number(k+colOffset,j+headerRow+2,number,format.getNumFormat(printformat, colAligns[k])));
                                }
                            }else{
                                sheet.addCell(new Label(k+colOffset,j+headerRow+2,valueStr,format.getFormat(colAligns[k], "y")));
                            }
                        }else{
                            // A missing or null value still gets an empty cell, so the cell
                            // carries the column's alignment format.
                            sheet.addCell(new Label(k+colOffset,j+headerRow+2,"",format.getFormat(colAligns[k], "y")));
                        }
                    }
                    j++;
                }
            }

            //打印尾
            if(!"".equals(printBottom)){
                // The footer sits directly below the last body row and is merged across the same
                // headerCol width as the title.
                sheet.addCell(new Label(0,j+headerRow+2,printBottom,format.getMemoFormat()));
                sheet.mergeCells(0, j+2+headerRow, headerCol-1, j+2+headerRow);
            }
            
            // Removing a row shifts every row below it up by one. With both rows empty, row 0 is
            // removed twice, because the second call removes what was row 1. With only the memo
            // empty, row 1 is removed so that the title stays at row 0.
            if("".equals(printTitle)&&"".equals(printMemo)){
                sheet.removeRow(0);
                sheet.removeRow(0);
            }else if("".equals(printTitle)){
                sheet.removeRow(0);
            }else if("".equals(printMemo)){
                sheet.removeRow(1);
            }  
        } catch (Exception e) {
            // The cause is only printed. The workbook is closed, which writes the sheets made so
            // far, and the caller receives CodeException "ExcelExport.Fail" with no arguments.
            e.printStackTrace();
            this.close();
            throw new CodeException("ExcelExport.Fail", new String[]{});
        } 
    }
    /**
     * 制作标题
     * 
     * @throws RowsExceededException
     * @throws WriteException
     */
    public void makeTop(WritableSheet sheet,List<Map> list,String[] cols,String[] colWidths) throws RowsExceededException, WriteException {
        // This is recomputed from the same arrays that add used, so the header layout shifts the
        // same way as the body columns.
        boolean ifContainsCol =  ExcelExportUtil.ifContainsCol(cols,colWidths);
        if(ifContainsCol){
            for (int i = 0; i < list.size(); i++) {                
                // Each header cell is written at sheet row rowIndex+1 and centred.
                int colIndex = Integer.parseInt(list.get(i).get("colIndex").toString());
                int rowIndex = Integer.parseInt(list.get(i).get("rowIndex").toString());
                int colspan = Integer.parseInt(list.get(i).get("colspan").toString());
                int rowspan = Integer.parseInt(list.get(i).get("rowspan").toString());
                String value = list.get(i).get("value").toString();
                sheet.addCell(new Label(colIndex,rowIndex+1,value,format.getFormat("center","y")));
                
                //合并单元格
                //横向
                if(colspan!=1){
                    int to_colIndex = colIndex+colspan-1;
                    int to_rowIndex = rowIndex+1;
                    sheet.mergeCells(colIndex, rowIndex+1, to_colIndex, to_rowIndex);
                }

                //纵向
                if(rowspan!=1){                             
                    int to_colIndex = colIndex;
                    int to_rowIndex = rowIndex+rowspan;
                    sheet.mergeCells(colIndex, rowIndex+1, to_colIndex, to_rowIndex);
                }
                
                //设置列宽
                sheet.setColumnView(colIndex, Integer.parseInt(colWidths[colIndex]));
            }
        }else{
            // Starts at 1 and so skips the first header map. Each remaining cell moves one column
            // left, while its width is still read from colWidths at the unshifted position
            // colIndex+1.
            for (int i = 1; i < list.size(); i++) {                
                int colIndex = Integer.parseInt(list.get(i).get("colIndex").toString())-1;//没有序号列的话，所有的列向左偏移一排
                int rowIndex = Integer.parseInt(list.get(i).get("rowIndex").toString());
                int colspan = Integer.parseInt(list.get(i).get("colspan").toString());
                int rowspan = Integer.parseInt(list.get(i).get("rowspan").toString());
                String value = list.get(i).get("value").toString();
                sheet.addCell(new Label(colIndex,rowIndex+1,value,format.getFormat("center","y")));
                
                //合并单元格
                //横向
                if(colspan!=1){
                    int to_colIndex = colIndex+colspan-1;
                    int to_rowIndex = rowIndex+1;
                    sheet.mergeCells(colIndex, rowIndex+1, to_colIndex, to_rowIndex);
                }
    
                //纵向
                if(rowspan!=1){                             
                    int to_colIndex = colIndex;
                    int to_rowIndex = rowIndex+rowspan;
                    sheet.mergeCells(colIndex, rowIndex+1, to_colIndex, to_rowIndex);
                }
                
                //设置列宽
                sheet.setColumnView(colIndex, Integer.parseInt(colWidths[colIndex+1]));
            }
        }
    }
    /**
     * write and close each run in their own try block, so a failed write still attempts close.
     * Failures are printed and not rethrown.
     */
    public void close(){
        if(book!=null){
            try {
                book.write();
            } catch (Exception e) {
                e.printStackTrace();
            }
                 
            try {
                book.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }  
    }
}
