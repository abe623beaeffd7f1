/*
 * Supplies, per service interface, either an existing local bean or a JDK proxy that turns each
 * method call into an HTTP POST. The constructor fixes a base URL made of the configured server
 * plus the interface's simple name. getObject picks the implementation once and caches it in ref.
 * invoke serialises the arguments and posts them to the address from getUrl, then either decodes
 * the first response element into the return type or, for void methods in async mode, fires and
 * forgets. Subclasses change routing by overriding getUrl.
 */
package com.melvavio.service.fusion.autoconfigure;

import com.alibaba.fastjson.JSON;
import com.melvavio.service.error.ServiceError;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;

/**
 * 远端HTTP访问REST Service工厂
 */
public class ServiceClientFactory<T> implements FactoryBean<T>, ApplicationContextAware {
    private Class<T> itf;
    private String server;
    private ServiceClientCfg serviceClientCfg;
    private ApplicationContext applicationContext;
    private ServiceError serviceError = ServiceError.get();
    private T ref = null;
    protected Logger logger;

    @Autowired
    private WebClient.Builder webClient;

    public ServiceClientFactory(Class<T> itf, ServiceClientCfg serviceClientCfg) {
        this.itf = itf;
        this.server = serviceClientCfg.getServer();
        this.serviceClientCfg = serviceClientCfg;
        this.logger = LoggerFactory.getLogger(itf);
        if (!server.endsWith("/")) {
            server += "/";
        }
        this.server = server + itf.getSimpleName() + "/";

    }

    public Class<T> getItf() {
        return itf;
    }

    public String getServer() {
        return server;
    }

    @SuppressWarnings("unchecked")
	@Override
    public T getObject() {
        if (ref == null) {
            if (serviceClientCfg.isUseLocal()) {
                // 如果定义了本地版本就使用本地版本，否则就使用远端调用版本
                for (String name : applicationContext.getBeanNamesForType(itf)) {
                    // The scan registers this factory under the interface's simple name, so that
                    // bean is skipped; any other bean of the type counts as a local
                    // implementation, and a second one is rejected.
                    if (!name.equals(itf.getSimpleName())) {
                        if (null != ref) {
                            throw new NoUniqueBeanDefinitionException(itf, 2, "");
                        }
                        ref = (T) applicationContext.getBean(name);
                    }
                }
            }
            if (null == ref) {
                ref = (T) Proxy.newProxyInstance(itf.getClassLoader(), new Class[]{itf}, this::invoke);
            }
        }
        return ref;
    }

    @Override
    public Class<?> getObjectType() {
        return itf;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    protected Object invoke(Object proxy, Method method, Object[] args) {
        // A proxy hands null for a method with no parameters: no arguments, empty body.
        args = null == args ? new Object[0] : args;
        String url = getUrl(method, args);
        StringBuilder body = new StringBuilder();
        try {
            // Each argument becomes one JSON line, so arguments a and b are sent as json(a),
            // newline, json(b), newline; a call with no arguments sends an empty body.
            for (Object arg : args) {
                body.append(JSON.toJSONString(arg)).append("\n");
            }
            // clone leaves the shared injected builder untouched while this call sets its own base
            // URL.
            Flux<String> response = this.webClient.clone().baseUrl(url).build()
                    .post().syncBody(body.toString())
                    .retrieve().bodyToFlux(String.class);
            // Applies only when async mode is on and the method returns void: errors then go to
            // ServiceError marked asynchronous instead of to the caller, and null returns at once.
            if (serviceClientCfg.isNullReturnAsyn() && method.getReturnType().equals(void.class)) {
                // 不等待执行
                response.subscribe((o) -> {
                            logger.debug("send[{}] success:{}", url, o);
                        },
                        o -> {
                            serviceError.handle(new ServiceClientException(o, url, body.toString(), true));
                        },
                        () -> logger.debug("send[{}] finish", url));
                return null;
            } else {
                // 同步处理错误，将错误向上层传递
                return JSON.parseObject(response.blockFirst(), method.getReturnType());
            }
        } catch (Exception e) {
            // Synchronous failures, including those raised while blocking on the response, are
            // wrapped with the URL and the body built so far.
            throw new ServiceClientException(e, url, body.toString());
        }
    }

    /**
     * 获取路由URL
     */
    public String getUrl(Method method, Object[] args) {
        // The default route is the fixed per-interface prefix plus the method name, so overloaded
        // methods share one URL.
        return server + method.getName();
    }

    public void setWebClient(WebClient.Builder webClient) {
        this.webClient = webClient;
    }
}
