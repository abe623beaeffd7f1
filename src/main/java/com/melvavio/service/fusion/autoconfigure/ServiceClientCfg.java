/*
 * Holds one client scan's settings with no checks in the setters. The tests fill it from
 * properties under the client prefix, such as test.client.server, factory, isUseLocal,
 * isNullReturnAsyn and basePackages.
 */
package com.melvavio.service.fusion.autoconfigure;

/**
 * Client扫描配置，由ServiceClientScan从注解和环境配置中生成
 */
public class ServiceClientCfg {
    /**
     * Entries may be package names or single .class resource paths.
     */
    private String[] basePackages;
    /**
     * A pattern must match the whole name, so Greeting excludes nothing while .*Greeting excludes
     * Greeting.
     */
    private String[] excludePattern;
    private String resourcePattern;
    private String server;
    /**
     * When true, the client bean resolves to the local implementation, and two candidates fail
     * with NoUniqueBeanDefinitionException.
     */
    private boolean isUseLocal;
    /**
     * When true, void calls return without waiting and their failures are only logged. When false,
     * the caller gets a ServiceClientException.
     */
    private boolean isNullReturnAsyn;
    /**
     * This class builds each proxy, for example ServiceClientHashFactory. A class that is not a
     * ServiceClientFactory is refused during the scan.
     */
    @SuppressWarnings("rawtypes")
    private Class<? extends ServiceClientFactory> factory;

    public String[] getBasePackages() {
        return basePackages;
    }

    public void setBasePackages(String[] basePackages) {
        this.basePackages = basePackages;
    }

    public String[] getExcludePattern() {
        return excludePattern;
    }

    public void setExcludePattern(String[] excludePattern) {
        this.excludePattern = excludePattern;
    }

    public String getResourcePattern() {
        return resourcePattern;
    }

    public void setResourcePattern(String resourcePattern) {
        this.resourcePattern = resourcePattern;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public boolean isUseLocal() {
        return isUseLocal;
    }

    public void setUseLocal(boolean useLocal) {
        isUseLocal = useLocal;
    }

    public boolean isNullReturnAsyn() {
        return isNullReturnAsyn;
    }

    public void setNullReturnAsyn(boolean nullReturnAsyn) {
        isNullReturnAsyn = nullReturnAsyn;
    }

    @SuppressWarnings("rawtypes")
    public Class<? extends ServiceClientFactory> getFactory() {
        return factory;
    }

    @SuppressWarnings("rawtypes")
    public void setFactory(Class<? extends ServiceClientFactory> factory) {
        this.factory = factory;
    }
}
