package com.melvavio.service.fusion.autoconfigure;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.cloud.netflix.ribbon.RibbonLoadBalancerClient;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * 使用hash标注进行后续调用规则Client工厂
 */
public class ServiceClientHashFactory<T> extends ServiceClientFactory<T> {
    /**
     * One builder shared by every instance of this factory; getObject installs it in place of any
     * injected builder before the proxy is created.
     */
    private static WebClient.Builder builder = WebClient.builder();

    private ILoadBalancer loadBalancer = null;
    private String serverName;
    /**
     * Maps a method name to its argument positions. Methods without a non-empty annotation are
     * absent and hash their first argument, and overloads share one entry by name.
     */
    private Map<String, int[]> hashKeyIndexes = new HashMap<>();

    @Autowired
    private ServiceInstanceChooser serviceInstanceChooser;
    @Autowired
    private RibbonLoadBalancerClient ribbonLoadBalancerClient;

    public ServiceClientHashFactory(Class<T> itf, ServiceClientCfg serviceClientCfg) {
        super(itf, serviceClientCfg);
        init(serviceClientCfg);
    }

    private void init(ServiceClientCfg serviceClientCfg) {
        String name = serviceClientCfg.getServer();
        if (name.startsWith("http://")) {
            serverName = name.substring(7);
        }
        for (Method m : getItf().getMethods()) {
            ServiceHashKey serviceHashKey = m.getAnnotation(ServiceHashKey.class);
            if (null != serviceHashKey) {
                if (serviceHashKey.value().length != 0) {
                    hashKeyIndexes.put(m.getName(), serviceHashKey.value());
                }
            }
        }
    }

    @Override
    public T getObject() {
        setWebClient(builder);
        return super.getObject();
    }

    private ILoadBalancer getLoadBalance() {
        try {
            // getLoadBalancer is looked up as a declared method, made accessible and called
            // reflectively; reflection errors are rethrown unchecked.
            Method method = RibbonLoadBalancerClient.class.getDeclaredMethod("getLoadBalancer", String.class);
            method.setAccessible(true);
            return (ILoadBalancer) method.invoke(ribbonLoadBalancerClient, serverName);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getUrl(Method method, Object[] args) {
        if (null == loadBalancer) {
            loadBalancer = getLoadBalance();
        }
        List<Server> servers = loadBalancer.getReachableServers();
        // With no reachable instance, the call falls back to the fixed configured URL.
        if (servers.size() <= 0) {
            return super.getUrl(method, args);
        } else if (servers.size() == 1) {
            return "http://" + servers.get(0).getHostPort() + "/" + getItf().getSimpleName() + "/" + method.getName();
        } else {
            Server[] list = servers.toArray(new Server[0]);
            // Sorting keeps the same key mapped to the same host however the balancer orders its
            // list.
            Arrays.sort(list, Comparator.comparing(Server::getHostPort));
            // hash调用，使用参数计算hash值，然后使用hash方式映射到后续IP中
            int index = Math.floorMod(getArgHash(method.getName(), args), list.length);
            return "http://" + list[index].getHostPort() + "/" + getItf().getSimpleName() + "/" + method.getName();
        }
    }

    private int getArgHash(String name, Object[] args) {
        int[] argIndex = hashKeyIndexes.get(name);
        StringBuilder full = new StringBuilder();
        if (null == argIndex) {
            // 默认使用第一个参数做hash处取值
            if (args.length > 0 && args[0] != null) {
                full.append(args[0].toString());
            }
        } else {
            // Null arguments are skipped and the values are joined without a separator, so keys
            // ("ab","c") and ("a","bc") hash alike; with no usable argument, every call hashes the
            // same empty key.
            for (int arg : argIndex) {
                if (args[arg] != null) {
                    full.append(args[arg].toString());
                }
            }
        }
        return full.toString().hashCode();
    }

    public ServiceInstanceChooser getServiceInstanceChooser() {
        return serviceInstanceChooser;
    }

    public void setServiceInstanceChooser(ServiceInstanceChooser serviceInstanceChooser) {
        this.serviceInstanceChooser = serviceInstanceChooser;
    }
}
