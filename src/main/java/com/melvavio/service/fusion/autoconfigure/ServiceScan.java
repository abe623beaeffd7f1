/*
 * Collects the interfaces to proxy from a list of scan paths. scan compiles the exclude regexes
 * once, then for each path either loads one named class or searches every classpath location that
 * matches the package and resource pattern. For searched resources it reads class metadata first,
 * so only non-excluded interfaces are loaded. Results keep discovery order and hold no duplicates.
 */
package com.melvavio.service.fusion.autoconfigure;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;

/**
 * 扫描本地service定义接口
 */
public class ServiceScan {
    private MetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory();
    private PathMatchingResourcePatternResolver pathMatchingResourcePatternResolver = new PathMatchingResourcePatternResolver();

    /**
     * @param scanPath       扫描class路径
     * @param resourcePattern 扫描资源路径
     * @param excludePattern 排除配置
     * @return 扫描的类列表
     */
    public Set<Class<?>> scan(String[] scanPath,
                              String resourcePattern,
                              String[] excludePattern) throws IOException, ClassNotFoundException {
        // 编译excludePattern，用于按类名排除
        Pattern[] patterns = new Pattern[excludePattern.length];
        // Patterns are applied with matches, so each must cover the whole fully qualified name,
        // for example ".*Internal.*".
        for (int i = 0; i < excludePattern.length; i++) {
            patterns[i] = Pattern.compile(excludePattern[i]);
        }
        Set<Class<?>> candidates = new LinkedHashSet<>();
        for (String path : scanPath) {
            doScan(path, resourcePattern, patterns, candidates);
        }
        return candidates;
    }

    private void doScan(String scanPath,
                        String resourcePattern,
                        Pattern[] patterns, Set<Class<?>> candidates) throws IOException, ClassNotFoundException {
        // A path ending in .class names a single class: "com.a.FooApi.class" loads com.a.FooApi
        // once the six characters of ".class" are cut off.
        if (scanPath.endsWith(".class")) {
            String className = scanPath.substring(0, scanPath.length() - 6);
            Class<?> clazz = Class.forName(className);
            if (clazz.isInterface() && !checkExclude(className, patterns)) {
                candidates.add(clazz);
            }
            return;
        }

        String path = scanPath.replace(".", "/") + resourcePattern;
        String packageSearchPath = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + path;
        Resource[] resources = pathMatchingResourcePatternResolver.getResources(packageSearchPath);
        for (Resource resource : resources) {
            // The caching factory reuses metadata for resources this instance has already read.
            MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
            ClassMetadata classMetadata = metadataReader.getClassMetadata();
            if (classMetadata.isInterface() && !checkExclude(classMetadata.getClassName(), patterns)) {
                // Only interfaces that pass the exclude check are loaded; other classes are
                // inspected through metadata alone.
                candidates.add(Class.forName(classMetadata.getClassName()));
            }
        }
    }

    private boolean checkExclude(String className, Pattern[] patterns) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(className).matches()) {
                return true;
            }
        }
        return false;
    }
}
