/*
 * Registers the startup readiness check only when the CommStatusCheck interface is on the
 * classpath, so only applications using that hook wait for discovery.
 */
package com.melvavio.service.fusion.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 当发现外部服务后，通知进行服务可用检查
 */
@Configuration
@ConditionalOnClass(name = "com.melvavio.comm.interfaces.CommStatusCheck")
public class ServiceClientReadyCondition {
    @Bean
    public ServiceClientReady serviceClientReady() {
        return new ServiceClientReady();
    }
}
