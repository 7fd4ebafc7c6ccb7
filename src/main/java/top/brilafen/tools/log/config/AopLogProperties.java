/*
 * Binds the top.brilafen.log settings and normalises the pointcut value as it is set. A value
 * starting with execution( is kept as it is. Anything else is read as a comma-separated list of
 * method patterns and rewritten into execution clauses joined by ||. Both the resulting expression
 * and the whole configuration are logged at INFO.
 */
package top.brilafen.tools.log.config;

import java.util.Arrays;
import java.util.StringJoiner;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Log output configuration item.
 *
 */
@ConfigurationProperties("top.brilafen.log")
public class AopLogProperties {
    private static final Logger LOGGER = LoggerFactory.getLogger(AopLogProperties.class);

    /**
     * Pointcut expression, or a comma-separated list of methods that are turned into
     * {@code execution(public * ...(..))} expressions joined with {@code ||}.
     */
    private String logPointcutExpression;

    private boolean enabled = false;

    public void setLogPointcutExpression(String str) {
        // Example: com.a.Foo.bar,com.a.Foo.baz becomes execution(public *
        // com.a.Foo.bar(..))||execution(public * com.a.Foo.baz(..)); blank items, such as the
        // empty middle of a,,b, are dropped.
        if (isPointcutExpression(str)) {
            this.logPointcutExpression = str;
        } else {
            StringJoiner sj = new StringJoiner("||");
            Arrays.stream(str.split(",")).filter(f -> !"".equals(f.trim())).forEach(item ->
                    sj.add(getPointcutExpression(item)));

            this.logPointcutExpression = sj.toString();
        }

        LOGGER.info("top.brilafen.log.default-pointcut-expression:[{}]", this.logPointcutExpression);
    }

    private static String getPointcutExpression(String method) {
        return String.format("execution(public * %s(..))", method);
    }

    /**
     * Whether start with execution.
     */
    private static boolean isPointcutExpression(String str) {
        // Leading spaces are ignored for this test only; the setter stores the untrimmed value.
        return str.trim().startsWith("execution(");
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLogPointcutExpression() {
        return logPointcutExpression;
    }

    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "AopLogProperties{" + "logPointcutExpression='" + logPointcutExpression + '\'' + ", enabled=" +
                enabled + '}';
    }

    @PostConstruct
    public void init() {

        // Runs after binding, so the logged toString shows the final normalised expression and the
        // enabled flag.
        LOGGER.info("AOP Log config:[{}]", this);
    }
}
