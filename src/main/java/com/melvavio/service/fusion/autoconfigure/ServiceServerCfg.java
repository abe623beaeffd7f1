/*
 * Holds one server scan's settings with plain accessors. The tests set them from test.server.*
 * properties.
 */
package com.melvavio.service.fusion.autoconfigure;

/**
 * Server扫描配置，由ServiceServerHandlerMapping从注解和环境配置中生成
 */
public class ServiceServerCfg {
    private String[] basePackages;
    /**
     * Patterns must match the whole class name, so .*Keyed keeps Keyed from being served.
     */
    private String[] excludePattern;
    /**
     * This is the path segment before /Interface/method, so svc serves /svc/Greeting/greet.
     * Without it the path starts at /Greeting.
     */
    private String prefix;
    private String resourcePattern;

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

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getResourcePattern() {
        return resourcePattern;
    }

    public void setResourcePattern(String resourcePattern) {
        this.resourcePattern = resourcePattern;
    }
}
