/*
 * Spring MVC adapter that runs the ServiceWrapper handlers returned by
 * ServiceServerHandlerMapping. It reads the request body line by line, one JSON line per
 * parameter, parses each line into that parameter's resolved class, invokes the method and writes
 * a non-null result as JSON. Failures go to ServiceError rather than being thrown, and the null
 * ModelAndView tells the dispatcher that the response is already written.
 */
package com.melvavio.service.fusion.autoconfigure;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.melvavio.service.error.ServiceError;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerAdapter;
import org.springframework.web.servlet.ModelAndView;

@Component
public class ServiceServerHandler extends ApplicationObjectSupport implements HandlerAdapter, Ordered {

    /**
     * Shared by every request; autotype is off and safe mode is on, so each line is parsed into
     * the declared parameter class.
     */
    private static final ParserConfig PARSER_CONFIG = createParserConfig();

    private ServiceError serviceError = ServiceError.get();

    private static ParserConfig createParserConfig() {
        ParserConfig config = new ParserConfig();
        config.setAutoTypeSupport(false);
        config.setSafeMode(true);
        return config;
    }
    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public boolean supports(Object handler) {
        return (handler instanceof ServiceWrapper);
    }

    @Override
    public ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        if (!supports(handler))
            return null;

        ServiceWrapper serviceWrapper = (ServiceWrapper) handler;
        try {
            BufferedReader reader = request.getReader();
            Object[] args = new Object[serviceWrapper.getArgNum()];
            int i = 0;
            for (Class<?> argClazz : serviceWrapper.getArgsClass()) {
                // Line i of the body feeds parameter i; an empty line, or end of body where
                // readLine returns null, gives a null argument, and extra lines are ignored. For
                // find(String, Integer) with body "\"a\"\n\n" the args are ["a", null].
                String line = reader.readLine();
                if (StringUtils.isEmpty(line))
                    args[i++] = null;
                else
                    args[i++] = JSON.parseObject(line, argClazz, PARSER_CONFIG);
            }

            // 执行
            Object object = serviceWrapper.invoke(args);
            // A void method or a null result leaves the response body empty.
            if (object != null) {
                response.setCharacterEncoding("UTF-8");
                response.getWriter().write(JSON.toJSONString(object));
            }
        } catch (IOException | IllegalAccessException e) {
            // Reading and access failures are wrapped with the request context before going to the
            // error handler.
            serviceError.handle(new ServiceServerException(request, response, serviceWrapper, e));
        } catch (InvocationTargetException e) {
            // An exception thrown by the service method itself is unwrapped and handed on as it
            // is.
            serviceError.handle(e.getTargetException());
        }
        return null;
    }

    @Override
    public long getLastModified(HttpServletRequest request, Object handler) {
        // -1 means last-modified checks are not supported.
        return -1;
    }
}
