package top.brilafen.tools.log.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Runtime log switches. Created as a refresh-scoped bean, so a Spring Cloud refresh rebinds them.
 *
 */
@ConfigurationProperties("top.brilafen.log")
public class CustomerLogService {
    private boolean enabled = false;

    private boolean withJson = false;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setWithJson(boolean withJson) {
        this.withJson = withJson;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isWithJson() {
        return withJson;
    }
}
