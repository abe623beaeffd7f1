/*
 * Turns a @ServiceClient annotation into one factory bean definition per scanned interface.
 * registerBeanDefinitions reads each attribute through AnnotationProperties, which prefers an
 * environment property under the annotation's value prefix and falls back to the annotation
 * attribute. It fills a ServiceClientCfg, scans the base packages with ServiceScan and registers
 * the configured factory class for each interface found, passing the interface and the config as
 * constructor arguments. Every bean from one annotation shares the same config object.
 */
package com.melvavio.service.fusion.autoconfigure;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.StringUtils;

/**
 * 扫描规则
 */
public class ServiceClientScan implements ImportBeanDefinitionRegistrar, EnvironmentAware {
    private static final String SPLIT_CHAR = ",";
    private static final Logger logger = LoggerFactory.getLogger(ServiceClientScan.class);
    private Environment environment;

    @Override
    public void registerBeanDefinitions(
            AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(importingClassMetadata
                .getAnnotationAttributes(ServiceClient.class.getName()));
        // The importing class has no @ServiceClient attributes, so nothing is registered.
        if (null == attributes) {
            return;
        }
        // The value attribute serves as the property prefix: value "svc" makes server come from
        // the property "svc.server" first.
        AnnotationProperties annotationProperties = new AnnotationProperties(attributes, attributes.getString("value"),
                environment);
        ServiceClientCfg serviceClientCfg = new ServiceClientCfg();
        serviceClientCfg.setBasePackages(annotationProperties.getStringArray("basePackages"));
        serviceClientCfg.setExcludePattern(annotationProperties.getStringArray("excludePattern"));
        serviceClientCfg.setResourcePattern(annotationProperties.getString("resourcePattern"));
        serviceClientCfg.setServer(annotationProperties.getString("server"));
        serviceClientCfg.setUseLocal(annotationProperties.getBoolean("isUseLocal"));
        serviceClientCfg.setNullReturnAsyn(annotationProperties.getBoolean("isNullReturnAsyn"));
        serviceClientCfg.setFactory(annotationProperties.getClazz("factory", ServiceClientFactory.class));

        logger.info("service client scan : {}", Arrays.toString(serviceClientCfg.getBasePackages()));
        try {
            // 扫描注册，基于配置定义加载服务注册列表
            for (Class<?> clazz : new ServiceScan()
                    .scan(serviceClientCfg.getBasePackages(),
                            serviceClientCfg.getResourcePattern(),
                            serviceClientCfg.getExcludePattern())) {
                registryBeanDefinition(serviceClientCfg, clazz, registry);
            }
        } catch (IOException | ClassNotFoundException e) {
            // Any scan failure aborts context startup, and the message names the base packages.
            throw new RuntimeException("scan err, path:{}" + Arrays.toString(serviceClientCfg.getBasePackages()), e);
        }
    }

    private void registryBeanDefinition(ServiceClientCfg serviceClientCfg, Class<?> clazz,
                                        BeanDefinitionRegistry registry) {
        logger.info("registry service for [{}]", clazz);
        GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
        // Generic constructor arguments are matched by type rather than position; Class and
        // ServiceClientCfg fit the factory's (Class, ServiceClientCfg) constructor.
        beanDefinition.getConstructorArgumentValues().addGenericArgumentValue(clazz);
        beanDefinition.getConstructorArgumentValues().addGenericArgumentValue(serviceClientCfg);
        // The bean class is the factory, so Spring exposes the object from its getObject, typed as
        // the interface.
        beanDefinition.setBeanClass(serviceClientCfg.getFactory());
        // 设置为主Bean，这样在存在相同类型的@bean标注的函数时将被覆盖
        beanDefinition.setPrimary(true);
        // Autowire by type, so setters such as setWebClient are also filled from matching beans.
        beanDefinition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_BY_TYPE);
        // The bean name is the interface's simple name, which ServiceClientFactory.getObject
        // relies on to skip itself; interfaces in different packages with the same simple name map
        // to the same bean name.
        registry.registerBeanDefinition(clazz.getSimpleName(), beanDefinition);
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * Resolves one attribute at a time: from the environment property when a prefix is set and the
     * property has a value, otherwise from the annotation.
     */
    static class AnnotationProperties {
        private AnnotationAttributes attributes;
        private String propertyPrefix;
        private Environment environment;

        public AnnotationProperties(AnnotationAttributes attributes, String propertyPrefix, Environment environment) {
            this.attributes = attributes;
            this.propertyPrefix = propertyPrefix;
            this.environment = environment;
        }

        private boolean getBoolean(String key) {
            Boolean value = null;
            // A missing or empty property falls back to the annotation; any other text becomes
            // true only if it equals "true", ignoring case.
            if (!StringUtils.isEmpty(propertyPrefix)) {
                String propertyValue = environment.getProperty(propertyPrefix + "." + key);
                if (!StringUtils.isEmpty(propertyValue)) {
                    value = Boolean.valueOf(propertyValue);
                }
            }
            if (null == value) {
                value = attributes.getBoolean(key);
            }
            return value;
        }

        private String getString(String key) {
            String value = null;
            if (!StringUtils.isEmpty(propertyPrefix)) {
                // Here an empty property value is kept, since only null brings in the annotation
                // value.
                value = environment.getProperty(propertyPrefix + "." + key);
            }
            if (null == value) {
                value = attributes.getString(key);
            }
            return value;
        }

        private String[] getStringArray(String key) {
            String[] value = null;
            if (!StringUtils.isEmpty(propertyPrefix)) {
                String propertyValue = environment.getProperty(propertyPrefix + "." + key);
                if (!StringUtils.isEmpty(propertyValue)) {
                    // Comma-separated: "a.b,c.d" gives two packages, and spaces around the commas
                    // are not trimmed.
                    value = propertyValue.split(SPLIT_CHAR);
                }
            }
            if (null == value) {
                value = attributes.getStringArray(key);
            }
            return value;
        }

        @SuppressWarnings("unchecked")
		private <T> Class<T> getClazz(String key, Class<T> clazz) {
            Class<?> target = null;
            if (!StringUtils.isEmpty(propertyPrefix)) {
                String name = environment.getProperty(propertyPrefix + "." + key);
                if (!StringUtils.isEmpty(name)) {
                    try {
                        // The named class is loaded through the expected type's class loader; an
                        // unknown name aborts startup.
                        target = clazz.getClassLoader().loadClass(name);
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            if (null == target) {
                target = attributes.getClass(key);
            }
            // A class that is not a subtype of the expected type is rejected with an unchecked
            // exception.
            if (null != target && !clazz.isAssignableFrom(target)) {
                throw new RuntimeException();
            }
            return (Class<T>) target;
        }
    }
}
