/*
 * Publishes two maps on the actuator info endpoint: server routes mapped to the implementing class
 * and method, and client URLs mapped to the interface and method. Both maps are built on the first
 * contribute call and reused after that. A failed lookup leaves an empty or partial map instead of
 * failing the endpoint.
 */
package com.melvavio.service.fusion.autoconfigure;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * 将serviceServer和serviceClient映射暴露到info中
 */
@Component
public class ServiceInfoContributor implements InfoContributor, ApplicationContextAware {
    private static final Logger logger = LoggerFactory.getLogger(ServiceInfoContributor.class);
    private ApplicationContext applicationContext;
    private Map<String, String> serverMap;
    private Map<String, String> clientMap;

    @Override
    public void contribute(Info.Builder builder) {
        // Built on the first info request rather than at startup, once the beans it reads exist.
        init();
        // init leaves serverMap non-null on both its success and failure paths, so both details
        // are written.
        if (null != serverMap) {
            builder.withDetail("server-service", serverMap);
            builder.withDetail("client-service", clientMap);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private synchronized void init() {
        if (null == serverMap) {
            try {
                ServiceServerHandlerMapping serviceServerHandlerMapping = applicationContext.getBean(ServiceServerHandlerMapping.class);
                serverMap = serviceServerHandlerMapping.getServiceWrapperMap().entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                            ServiceWrapper serviceWrapper = (ServiceWrapper) entry.getValue().getHandler();
                            // getUserClass strips a CGLIB subclass so the declared class name is
                            // shown.
                            return ClassUtils.getUserClass(serviceWrapper.getRef().getClass()) + ":"
                                    + serviceWrapper.getMethod().getName();
                        }));
            } catch (Exception e) {
                logger.warn("{} not find, : {}", ServiceServerHandlerMapping.class, e);
                serverMap = new HashMap<>();
            }
        }
        if (null == clientMap) {
            clientMap = new HashMap<>();
            try {
                for (ServiceClientFactory client : applicationContext.getBeansOfType(ServiceClientFactory.class).values()) {
                    Class<?> itf = client.getItf();
                    for (Method method : itf.getMethods()) {
                        clientMap.put(client.getServer() + method.getName(), itf + ":" + method.getName());
                    }
                }
            } catch (Exception e) {
                // A failure keeps the entries added before it.
                logger.warn("{} not find, : {}", ServiceClientFactory.class, e);
            }
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
