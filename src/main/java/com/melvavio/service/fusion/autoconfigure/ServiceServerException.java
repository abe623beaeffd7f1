/*
 * Unchecked wrapper that carries the servlet request, response and service wrapper of a failed
 * call, so the error handler gets that context together with the cause.
 */
package com.melvavio.service.fusion.autoconfigure;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceServerException extends RuntimeException {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ServiceWrapper handler;

    public ServiceServerException(HttpServletRequest request, HttpServletResponse response, ServiceWrapper handler, Throwable cause) {
        super(cause);
        this.request = request;
        this.response = response;
        this.handler = handler;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public ServiceWrapper getHandler() {
        return handler;
    }

    @Override
    public String getMessage() {
        // Because the constructor calls super(cause), super.getMessage() is the cause's toString,
        // giving a message like "from[host:port] invoke:find err:java.io.IOException: ...".
        return "from[" + request.getRemoteAddr() + ":" + request.getRemotePort() + "] invoke:" + handler.getMethod().getName() + " err:" + super.getMessage();
    }
}
