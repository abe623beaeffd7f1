package com.melvavio.service.fusion.autoconfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记哪个参数进入hash均衡规则中
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceHashKey {
    /**
     * 使用第几个参数作为计算hash的key
     */
    int[] value() default {};
}
