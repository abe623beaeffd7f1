/*
 * Builds a URL-to-handler table at startup and answers lookups by servlet path. Spring calls
 * setApplicationContext before afterPropertiesSet, which finds every bean annotated with
 * ServiceServer, merges its attributes with environment properties and scans the configured
 * packages. Each public method of each scanned class's bean is mapped to
 * prefix/SimpleName/methodName as a HandlerExecutionChain around a ServiceWrapper, which
 * ServiceServerHandler then executes. The map is filled during initialisation and only read per
 * request.
 */
package com.melvavio.service.fusion.autoconfigure;

import com.melvavio.service.common.TypeConvert;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerMapping;

public class ServiceServerHandlerMapping implements HandlerMapping, ApplicationContextAware, Ordered, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(ServiceServerHandlerMapping.class);
    private static final String SPLIT_CHAR = ",";
    /**
     * Keyed by the full servlet path; when two methods map to the same path (overloads, or equal
     * simple names), the last one put wins.
     */
    private Map<String, HandlerExecutionChain> serviceWrapperMap;
    private ApplicationContext applicationContext;

    public ServiceServerHandlerMapping() {
        serviceWrapperMap = new HashMap<>();
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public HandlerExecutionChain getHandler(HttpServletRequest request) throws Exception {
        // Exact match only; null lets the dispatcher try other handler mappings.
        return serviceWrapperMap.get(request.getServletPath());
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        for (String name : applicationContext.getBeanNamesForAnnotation(ServiceServer.class)) {
            ServiceServer serviceServer = applicationContext.findAnnotationOnBean(name, ServiceServer.class);
            if (null == serviceServer) continue;
            loadServerWrapper(serviceServer);
        }
    }

    private void loadServerWrapper(ServiceServer serviceServer) {
        ServiceServerCfg serviceServerCfg = new ServiceServerCfg();
        // Each attribute can be overridden by the property "<value>.<key>"; with value
        // "melvavio.service" the packages come from "melvavio.service.basePackages".
        serviceServerCfg.setBasePackages(getProperty(serviceServer.value(), "basePackages", serviceServer.basePackages()));
        serviceServerCfg.setExcludePattern(getProperty(serviceServer.value(), "excludePattern", serviceServer.excludePattern()));
        serviceServerCfg.setPrefix(getProperty(serviceServer.value(), "prefix", serviceServer.prefix()));
        serviceServerCfg.setResourcePattern(getProperty(serviceServer.value(), "resourcePattern", serviceServer.resourcePattern()));

        String prefix = serviceServerCfg.getPrefix();
        // "api" becomes "/api", giving URLs like "/api/UserService/find"; an empty prefix stays
        // empty, giving "/UserService/find".
        if (!StringUtils.isEmpty(prefix) && !prefix.startsWith("/"))
            prefix = "/" + prefix;

        String[] basePackages = serviceServerCfg.getBasePackages();
        String resourcePattern = serviceServerCfg.getResourcePattern();
        String[] excludePattern = serviceServerCfg.getExcludePattern();
        logger.info("service server scan : {}", Arrays.toString(basePackages));
        try {
            for (Class<?> clazz : new ServiceScan().scan(basePackages, resourcePattern, excludePattern))
                loadServerWrapper(prefix, clazz);
        } catch (IOException | ClassNotFoundException e) {
            // Scan failures abort startup with an unchecked exception.
            throw new RuntimeException(Arrays.toString(basePackages) + ": scan err", e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T getProperty(String propertyPrefix, String key, T defaultValue) {
        if (!StringUtils.isEmpty(propertyPrefix)) {
            String value = applicationContext.getEnvironment().getProperty(propertyPrefix + "." + key);
            if (!StringUtils.isEmpty(value)) {
                Class<?> type = defaultValue.getClass();
                if(type.isArray()){
                    String[] values = value.split(SPLIT_CHAR);
                    Object[] array = (Object[]) Array.newInstance(type.getComponentType(), values.length);
                    for (int i = 0; i < array.length; i++)
                        array[i] = TypeConvert.convert(values[i], type.getComponentType());
                    return (T) array;
                }
                return (T) TypeConvert.convert(value, type);
            }
        }
        return defaultValue;
    }

    private void loadServerWrapper(String prefix, Class<?> clazz) {
        try {
            // getBean by type needs one bean of that class to be resolvable; any failure is
            // wrapped and stops startup.
            Object bean = applicationContext.getBean(clazz);
            // getMethods includes inherited public methods, those from Object among them, and each
            // of them gets a URL.
            for (Method method : clazz.getMethods())
                loadServerWrapper(prefix + "/" + clazz.getSimpleName() + "/" + method.getName(), bean, method);
        } catch (Exception e) {
            throw new RuntimeException(clazz + " bean err", e);
        }
    }

    private void loadServerWrapper(String mappingUrl, Object bean, Method method) {
        logger.info("service mapping url:" + mappingUrl);
        serviceWrapperMap.put(mappingUrl, new HandlerExecutionChain(new ServiceWrapper(bean, method)));
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, HandlerExecutionChain> getServiceWrapperMap() {
        return serviceWrapperMap;
    }
}
