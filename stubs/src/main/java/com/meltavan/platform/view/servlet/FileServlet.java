// Stand-in for the platform's FileServlet: the web root folder (see ProductInfo), and the servlet's part in a file
// upload or download, run from the start command as a submit plug-in:
//   Host submit com.meltavan.platform.view.servlet.FileServlet className=<bean> funcName=<method> -U<file> [field=value ...]
//   Host submit com.meltavan.platform.view.servlet.FileServlet className=<bean> funcName=<method> out=<file> [p=..]
// An upload is posted as multipart/form-data (the bus's text values as the form's fields, the file as its file) and parsed
// with the cos MultipartRequest as the servlet does; the bean's method gets the bus values, "in" (the saved file's stream),
// "fileName" and "mr" (the MultipartRequest). A download gets "os", a stream to the file named by the bus value out.
// The method's answer is the form's return value.
package com.meltavan.platform.view.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.oreilly.servlet.MultipartRequest;

public class FileServlet implements SubmitListener {
	public static String getWebRootAbsolutePath() {
		return ProductInfo.getWebRealPath();
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		Map args = new HashMap(bus);
		try {
			Map<String, File> files = (Map<String, File>) bus.get("fileupload");
			if (files != null) {
				MultipartRequest mr = new MultipartRequest(post(bus, files), Files.createTempDirectory("upload").toString(), 10 << 20, "UTF-8");
				String name = (String) mr.getFileNames().nextElement();
				args.put("in", new FileInputStream(mr.getFile(name)));
				args.put("fileName", mr.getOriginalFileName(name));
				args.put("mr", mr);
			} else {
				args.put("os", new FileOutputStream(bus.getString("out")));
			}
			Object bean = Context.getBean(bus.getString("className"));
			form.setReturn(bean.getClass().getMethod(bus.getString("funcName"), Map.class).invoke(bean, args));
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The page's multipart/form-data post: the bus's text values as fields, then the uploaded file. */
	private static HttpServletRequest post(DataMsgBus bus, Map<String, File> files) throws java.io.IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, Object> e : bus.entrySet()) {
			if (e.getValue() instanceof String) {
				body.write(("--U3FormBoundary\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		Map.Entry<String, File> file = files.entrySet().iterator().next();
		body.write(("--U3FormBoundary\r\nContent-Disposition: form-data; name=\"fileupload\"; filename=\"" + file.getKey()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(Files.readAllBytes(file.getValue().toPath()));
		body.write("\r\n--U3FormBoundary--\r\n".getBytes("UTF-8"));
		final ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
		final int length = body.size();
		final ServletInputStream stream = new ServletInputStream() {
			public int read() {
				return in.read();
			}
		};
		return (HttpServletRequest) Proxy.newProxyInstance(FileServlet.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> "getContentType".equals(m.getName()) ? "multipart/form-data; boundary=U3FormBoundary"
						: "getContentLength".equals(m.getName()) ? (Object) length : "getInputStream".equals(m.getName()) ? stream : null);
	}
}
