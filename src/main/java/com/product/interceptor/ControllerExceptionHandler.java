/*
 * Catches any exception thrown by a Spring MVC controller, logs it with its stack trace, and turns
 * it into a ServiceResponse failure body with code "10000" under HTTP 200. When the environment
 * variable exception.stack.enabled is exactly "true" the body carries the exception's own message.
 * Otherwise it carries a friendly message built from the exception's direct cause.
 */
package com.product.interceptor;

import com.product.model.ServiceResponse;
import com.product.util.SpringContext;
import com.shiji.core.util.ExceptionHandlerUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class ControllerExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ControllerExceptionHandler.class);

    /**
     * Bound to Exception.class, so it serves any exception without a more specific handler. The
     * status stays 200, so callers must read the failure code in the body.
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ServiceResponse handleControllerError(HttpServletRequest req, HttpServletResponse rsp, Exception ex)
            throws Exception {
        System.out.println(" ................  捕获到异常  。。。。。");
        LOGGER.error(ex.getMessage(), ex);
        // Only the direct cause goes to the friendly-message lookup; the stack-enabled branch does
        // not use it.
        Throwable rootCause = ex.getCause();
        // 开启 exception.stack.enabled 时直接返回原始异常信息
        if ("true".equals(SpringContext.getEnvironmentVar("exception.stack.enabled"))) {
            // Uses the top-level exception's message, not the cause's.
            return ServiceResponse
                    .buildFailure(null,
                            "10000",
                            ex.getMessage());
        }
        // 其余情况返回友好的错误信息
        String friendlyMessage = ExceptionHandlerUtils.getFriendlyErrorMessage(rootCause);
        return ServiceResponse
                .buildFailure(null,
                        "10000",
                        friendlyMessage);
    }

}
