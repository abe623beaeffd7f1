/*
 * Turns a configuration string into the requested type with Spring's shared
 * DefaultConversionService. For example, "false" becomes Boolean.FALSE.
 */
package com.melvavio.service.common;

import org.springframework.core.convert.support.DefaultConversionService;

/**
 * 配置字符串类型转换，转换交给Spring的ConversionService
 */
public class TypeConvert {
    public static <T> T convert(String value, Class<T> type) {
        return DefaultConversionService.getSharedInstance().convert(value, type);
    }
}
