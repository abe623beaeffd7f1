/*
 * Holds back communication start until each remote host used by the client factories can be
 * resolved through service discovery. After its properties are set, it collects the host of every
 * ServiceClientFactory bean's URL. beforeCommStart then checks the hosts one by one, first
 * blocking until this instance's own registration event has arrived, then polling the chooser
 * every ten seconds until it returns an instance.
 */
package com.melvavio.service.fusion.autoconfigure;

import com.melvavio.comm.interfaces.CommStatusCheck;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;

/**
 * 发现外部HTTP服务检查
 */
public class ServiceClientReady implements CommStatusCheck, ApplicationContextAware,
        InitializingBean, ApplicationListener<InstanceRegisteredEvent<?>> {
    private static final Logger logger = LoggerFactory.getLogger(ServiceClientReady.class);
    /**
     * Guards isRegistered and is the monitor that the registration event notifies.
     */
    private final Object lock = new Object();
    private ApplicationContext applicationContext;
    private Set<String> serverNames = new HashSet<>();
    private boolean isRegistered = false;

    @Autowired
    private ServiceInstanceChooser serviceInstanceChooser;

    public void setServiceInstanceChooser(ServiceInstanceChooser serviceInstanceChooser) {
        this.serviceInstanceChooser = serviceInstanceChooser;
    }

    @Override
    public void beforeCommStart() {
        try {
            for (String name : serverNames) {
                logger.info("check service : {} ... ", name);
                checkServer(name);
                logger.info("service : {} check ok", name);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and stops checking the names that remain.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onApplicationEvent(InstanceRegisteredEvent<?> event) {
        synchronized (lock) {
            isRegistered = true;
            lock.notify();
        }
    }

    private void checkServer(String name) throws InterruptedException {
        // Without a chooser, no check is made and startup goes ahead.
        if (null != serviceInstanceChooser) {
            synchronized (lock) {
                // 等待服务发现成功
                if (!isRegistered) {
                    lock.wait();
                }
            }
            // 服务检查
            while (null == serviceInstanceChooser.choose(name)) {
                logger.info("wait service : {} ... ", name);
                // Polls every ten seconds and keeps waiting until an instance appears.
                Thread.sleep(10000);
            }
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void afterPropertiesSet() throws Exception {
        for (ServiceClientFactory client : applicationContext.getBeansOfType(ServiceClientFactory.class).values()) {
            putServer(client.getServer());
        }
    }

    private void putServer(String server) {
        try {
            serverNames.add(new URL(server).getHost());
        } catch (MalformedURLException ignore) {
        }
    }
}
