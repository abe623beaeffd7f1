package com.melvavio.service.fusion.autoconfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 标记需要支持所在包下REST Service自动注入规则
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({ServiceClientScan.class})
public @interface ServiceClient {
    /**
     * 配置属性前缀，存在时优先从环境配置中读取其余属性
     */
    String value() default "";

    /**
     * 访问地址，完整URL
     */
    String server() default "";

    /**
     * 搜索根路径，支持class
     */
    String[] basePackages() default {};

    /**
     * 排除规则，支持正则
     */
    String[] excludePattern() default {};

    /**
     * 资源搜索规则
     */
    String resourcePattern() default "/**/*.class";

    /**
     * 为true时先搜索本地实现，如果不存在本地就使用HTTP访问远端
     */
    boolean isUseLocal() default false;

    /**
     * void返回值异步化，不等待异步结果返回
     */
    boolean isNullReturnAsyn() default true;

    /**
     * 代码工厂，可以将Client访问转换为其他实现
     */
    Class<? extends ServiceClientFactory> factory() default ServiceClientFactory.class;
}
