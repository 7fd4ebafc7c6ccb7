/*
 * Around advice that logs each matched call. On entry it logs the request path for controller
 * classes, the declaring class, and the signature with argument values; after a normal return it
 * logs the result, optionally as JSON. A per-thread AtomicInteger counts the intercepted calls
 * still open, and its value sets the indentation, so nested calls print as an indented tree.
 * CustomerLogService is asked before and after the call whether to log. An exception skips the
 * return line and rewinds the counter.
 */
package top.brilafen.tools.log.interceptor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import top.brilafen.tools.log.config.CustomerLogService;

/**
 * Method log print strategy.
 *
 * Around advice that logs class, signature and arguments before the call and the return value
 * after it. Each line is indented four spaces per level of nested interception on the thread.
 */
public class OutputLogMethodInterceptor implements MethodInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(OutputLogMethodInterceptor.class);

    // Nesting depth of intercepted calls on the current thread, used for indentation.
    private ThreadLocal<AtomicInteger> COUNTER = ThreadLocal.withInitial( () -> new AtomicInteger(0));
    private ObjectMapper objectMapper = new ObjectMapper();
    private final CustomerLogService customerLogService;

    public OutputLogMethodInterceptor(CustomerLogService customerLogService) {
        this.customerLogService = customerLogService;
    }

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {

        if (customerLogService.isEnabled()) {
            // getAndIncrement yields the depth before entry: the outermost call gets 0 and no
            // indent, while a call nested inside it gets 1 and four spaces.
            int depth = COUNTER.get().getAndIncrement();
            Method method = invocation.getMethod();
            // The check looks at the class that declares the method, so the request path is
            // printed only for methods declared on a @Controller or @RestController class.
            if (method.getDeclaringClass().isAnnotationPresent(RestController.class) ||
                    method.getDeclaringClass().isAnnotationPresent(Controller.class)) {

                String requestPath = getPath();
                LOGGER.info("{}---------Path: {}", getSpace(depth), requestPath);
            }

            String className = method.getDeclaringClass().getName();
            String returnType = method.getReturnType().getSimpleName() ;
            String methodName = method.getName();

            LOGGER.info("{}---------Class: {}", getSpace(depth), className);
            // The modifier public is printed as fixed text, not read from the method.
            LOGGER.info("{}---------Method: public {} {}({})",
                        getSpace(depth),
                        returnType,
                        methodName,
                        getArgs(invocation));
        }

        Object proceed;
        try {
            proceed = invocation.proceed();
        } catch (Throwable e) {
            // Undoes the entry increment, so a failed call leaves no extra indentation behind.
            if (customerLogService.isEnabled() && COUNTER.get().decrementAndGet() == 0) {
                COUNTER.remove();
            }
            // The original exception reaches the caller unchanged, and no Returns line is written.
            throw e;
        }

        if (customerLogService.isEnabled()) {
            // Subtracting one from the pre-decrement value gives the entry depth again: a nested
            // call that entered at 1 leaves the counter at 2, getAndDecrement returns 2, and the
            // Returns line lines up with its entry lines.
            int depth = COUNTER.get().getAndDecrement() - 1;
            if (customerLogService.isWithJson()) {
                try {
                    LOGGER.info("{}---------Returns: {}", getSpace(depth), objectMapper.writeValueAsString(proceed));
                } catch (JsonProcessingException e) {
                    // Falls back to toString so the caller still gets the result.
                    LOGGER.info("{}---------Returns: {}", getSpace(depth), proceed);
                    LOGGER.error("Json processing exception. {}", e.getMessage());
                }
            } else {
                LOGGER.info("{}---------Returns: {}", getSpace(depth), proceed);
            }
        }

        // With logging off, get() creates a zero counter that is removed at once; with it on, the
        // outermost return brings the count back to zero and the thread-local is cleared.
        if (COUNTER.get().get() == 0) {
            COUNTER.remove();
        }

        return proceed;
    }

    private String getPath() {
        // Takes the HTTP request bound to the current thread through RequestContextHolder.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();

        // Example: a request for /users with query id=3 gives /users?id=3, while one with no query
        // string gives just /users.
        if (Objects.isNull(request.getQueryString())) {
            return request.getRequestURI();
        } else {
            return request.getRequestURI() + "?" + request.getQueryString();
        }
    }

    /**
     * Builds a comma-separated list of type, name and value: for (String name, Integer age) called
     * with "bob" and null, JSON mode gives String name="bob",Integer age= .
     */
    private String getArgs(MethodInvocation invocation) {

        Parameter[] parameters = invocation.getMethod().getParameters();
        Object[] arguments = invocation.getArguments();
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (int i = 0; i < parameters.length; i++) {
            if (! isFirst) {
                builder.append(",");
            } else {
                isFirst = false;
            }
            builder.append(parameters[i].getType().getSimpleName());
            builder.append(" ");
            builder.append(parameters[i].getName());
            builder.append("=");
            Object argument = arguments[i];
            // A null argument leaves nothing after the equals sign, and an argument Jackson cannot
            // serialise falls back to its toString.
            if (Objects.nonNull(argument)) {
                if (customerLogService.isWithJson()) {
                    try {
                        builder.append(objectMapper.writeValueAsString(argument));
                    } catch (JsonProcessingException e) {
                        builder.append(argument);
                        LOGGER.error("Json processing exception. {}", e.getMessage());
                    }
                } else {
                    builder.append(argument);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Returns four spaces per level, so depth 2 gives eight spaces, while zero or a negative depth
     * gives none.
     */
    private static String getSpace(int depth) {
        if (depth <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(depth * 4);
        for (int i = 0; i < depth; i++) {
            builder.append("    ");
        }

        return builder.toString();
    }
}
