/*
 * Registers, when top.brilafen.log.enabled is true, an AspectJ advisor that applies the logging
 * interceptor to each method matched by the configured pointcut. The advisor takes its expression
 * from the bound properties and its advice from the interceptor bean. That interceptor reads its
 * switches from a refresh-scoped CustomerLogService.
 */
package top.brilafen.tools.log.config;

import org.springframework.aop.aspectj.AspectJExpressionPointcutAdvisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import top.brilafen.tools.log.interceptor.OutputLogMethodInterceptor;

/**
 * Aop log configuration.
 *
 */
@Configuration
@EnableConfigurationProperties({AopLogProperties.class, CustomerLogService.class})
@ConditionalOnProperty(prefix = "top.brilafen.log", name = "enabled", havingValue = "true")
public class AopLogAutoConfiguration {
    // Bound from the top.brilafen.log properties before any bean method runs, so the pointcut
    // expression is already normalised here.
    private final AopLogProperties properties;

    public AopLogAutoConfiguration(AopLogProperties properties) {
        this.properties = properties;
    }

    @Bean
    @ConditionalOnProperty(prefix = "top.brilafen.log", name = "enabled", havingValue = "true")
    public AspectJExpressionPointcutAdvisor aspectJExpressionPointcutAdvisor() {

        AspectJExpressionPointcutAdvisor advisor = new AspectJExpressionPointcutAdvisor();

        // The property setter has already turned a plain method list into execution(...) clauses,
        // so the advisor receives a full AspectJ expression.
        advisor.setExpression(properties.getLogPointcutExpression());
        advisor.setAdvice(aopAdvice());

        return advisor;
    }

    @Bean
    public OutputLogMethodInterceptor aopAdvice() {

        // The call goes through the container's refresh-scoped customerLogService bean, so the
        // interceptor's enabled and JSON checks can follow refreshed settings.
        return new OutputLogMethodInterceptor(customerLogService());
    }

    @RefreshScope
    @Bean
    public CustomerLogService customerLogService() {

        return new CustomerLogService();
    }
}
