package com.melvavio.service.error;

import com.melvavio.service.fusion.autoconfigure.ServiceClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务调用错误处理
 */
public class ServiceError {
    private static final Logger logger = LoggerFactory.getLogger(ServiceError.class);
    private static final ServiceError INSTANCE = new ServiceError();

    public static ServiceError get() {
        return INSTANCE;
    }

    /**
     * An asynchronous client failure has no caller left to throw to, so it is only logged. Any
     * other failure goes on to the caller: unchecked as it is, checked wrapped.
     */
    public void handle(Throwable e) {
        if (e instanceof ServiceClientException && ((ServiceClientException) e).isAsynchronous()) {
            ServiceClientException clientException = (ServiceClientException) e;
            // The exception, as the argument after the two placeholders, logs its stack trace.
            logger.error("send[{}] body[{}] failed", clientException.getUrl(), clientException.getBody(), e);
            return;
        }
        // Unchecked exceptions and Errors are rethrown as they are, not wrapped.
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        // Only checked exceptions reach here; the wrapper keeps the original as its cause.
        throw new RuntimeException(e);
    }
}
