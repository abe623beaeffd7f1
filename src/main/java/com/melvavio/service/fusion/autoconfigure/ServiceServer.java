/*
 * Annotation placed on a configuration type that imports the handler mapping and handler adapter;
 * its attributes are default scan settings, and value names a property prefix under which the
 * mapping looks for values that override each attribute.
 */
package com.melvavio.service.fusion.autoconfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

//例子：
//@ServiceServer(value = "melvavio.service.test", basePackages = {"com.melvavio.service.common"})
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import( {ServiceServerHandlerMapping.class, ServiceServerHandler.class})
public @interface ServiceServer {

   //配置属性前缀，例子： melvavio.service
   //注意没有包名
   String value() default "";

   // Prepended to every mapped URL; the mapping adds a leading slash when it is missing.
   String prefix() default "";

   // Passed with basePackages to ServiceScan to choose which class resources are scanned.
   String resourcePattern() default "/**/*.class";

   String[] excludePattern() default {};
   // 要注册服务的包
   //例子： "com.melvavio.service.base"
   String[] basePackages() default {};
}
