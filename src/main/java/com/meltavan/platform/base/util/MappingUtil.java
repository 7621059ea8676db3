/*
 * Wraps Castor XML binding. Each method loads a Mapping first, then either marshals an object to
 * an XML string or unmarshals an XML source into the mapped object. All three print an error line
 * to standard output and rethrow the exception; the unmarshall methods also print the stack trace.
 */
package com.meltavan.platform.base.util;

import com.meltavan.platform.base.mapping.Refer;
import com.meltavan.platform.util.RsUtil;

import java.io.FileReader;
import java.io.StringWriter;
import java.net.URL;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.InputSource;

public class MappingUtil {

    /**
     * Writes the object as a complete XML document into an in-memory string that declares GBK as
     * its encoding. mappingFileName is passed unchanged to Mapping.loadMapping.
     */
    public static String marshall(String mappingFileName, Object object) throws Exception {
        Mapping mapping = new Mapping();
        StringWriter sw = new StringWriter();
        try {
            mapping.loadMapping(mappingFileName);
            Marshaller marshaller = new Marshaller(sw);
            marshaller.setMapping(mapping);
            marshaller.setEncoding("GBK");
            marshaller.setMarshalAsDocument(true);
            marshaller.marshal(object);
        } catch (Exception e) {
            System.out.println("MappingUtil.marshall()\u51fa\u9519");
            throw e;
        }
        return sw.toString();
    }


    public static Object unmarshall(String mappingFileName, String xmlFileName) throws Exception {
        Mapping mapping = new Mapping();
        try {
            mapping.loadMapping(mappingFileName);
            // The FileReader is closed in finally whether unmarshalling succeeds or fails, and it
            // decodes with the platform default charset.
            FileReader reader = new FileReader(xmlFileName);
            try {
                Unmarshaller unmarshaller = new Unmarshaller(mapping);
                return unmarshaller.unmarshal(reader);
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            System.out.println("MappingUtil.unmarshall()\ufffd\ufffd\ufffd\ufffd\ufffd\u51fa\u9519");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * This is the variant DictUtil calls. Both URLs are turned into strings, so the parser opens
     * the XML by its system identifier and a classpath resource need not be a plain file.
     */
    public static Object unmarshall(URL mappingFileURL, URL xmlFileURL) throws Exception {
        Mapping mapping = new Mapping();
        try {
            mapping.loadMapping(mappingFileURL.toExternalForm());
            InputSource inputSource = new InputSource(xmlFileURL.toExternalForm());
            Unmarshaller unmarshaller = new Unmarshaller(mapping);
            return unmarshaller.unmarshal(inputSource);
        } catch (Exception e) {
            System.out.println("MappingUtil.unmarshall()\ufffd\ufffd\ufffd\ufffd\ufffd\u51fa\u9519");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Manual check that unmarshals refer/treeandgrid.xml and prints how many referfield entries it
     * holds.
     */
    public static void main(String ar[]) throws Exception {
        Refer refer = (Refer) MappingUtil.unmarshall(RsUtil.findFiles("classpath*:refer/Mapping.xml")[0].getURL(),
                RsUtil.findFiles("classpath*:refer/" + "treeandgrid" + ".xml")[0].getURL());
        System.out.println(refer.getReferfield().size());
    }
}
