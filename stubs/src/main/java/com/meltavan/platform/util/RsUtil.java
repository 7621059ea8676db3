// Stand-in for the platform's RsUtil: finds resources by a Spring location pattern ("classpath*:...").
package com.meltavan.platform.util;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class RsUtil {
	public static Resource[] findFiles(String pattern) throws IOException {
		return new PathMatchingResourcePatternResolver().getResources(pattern);
	}
}
