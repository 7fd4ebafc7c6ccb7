/*
 * Checks how the pointcut setting is normalized: full expressions are kept and method lists become
 * joined execution clauses.
 */
package top.brilafen.tools.log.config;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class AopLogPropertiesTest {

    @Test
    void keepsExecutionExpressionAndJoinsMethodList() {
        AopLogProperties properties = new AopLogProperties();

        // Text containing "execution" is stored unchanged, including its leading space.
        properties.setLogPointcutExpression(" execution(* a.B.*(..))");
        assertThat(properties.getLogPointcutExpression()).isEqualTo(" execution(* a.B.*(..))");

        // Each non-blank name becomes a public execution clause, and the clauses are joined with
        // "||".
        properties.setLogPointcutExpression("a.B.x, ,c.D.y");
        assertThat(properties.getLogPointcutExpression())
                .isEqualTo("execution(public * a.B.x(..))||execution(public * c.D.y(..))");
    }
}
