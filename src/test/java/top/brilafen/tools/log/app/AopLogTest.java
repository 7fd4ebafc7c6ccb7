/*
 * Boots TestApplication with logging enabled and a pointcut naming the controller's and the
 * service's methods, then drives requests through MockMvc and checks the interceptor's stdout
 * lines. The tests cover line format, indentation by call depth, the JSON switch, recovery after
 * an exception and turning logging off. Settings are changed at runtime by adding a property
 * source and calling ContextRefresher. Tests that change settings this way are marked
 * DirtiesContext so the altered context is not reused.
 */
package top.brilafen.tools.log.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;

import top.brilafen.tools.log.interceptor.OutputLogMethodInterceptor;

@SpringBootTest(properties = {"top.brilafen.log.enabled=true",
        "top.brilafen.log.log-pointcut-expression=" + AopLogTest.METHODS})
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class AopLogTest {
    // The blank entry between the two commas is dropped when the list is joined into execution
    // clauses, as AopLogPropertiesTest shows for "a.B.x, ,c.D.y".
    static final String METHODS = "top.brilafen.tools.log.app.TestApplication.GreetingController.*, ," +
            "top.brilafen.tools.log.app.TestApplication.GreetingService.*";
    // Nested classes print under their binary names, with "$" between outer and inner class.
    static final String APP = "top.brilafen.tools.log.app.TestApplication$";

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private ConfigurableEnvironment environment;

    @Autowired
    private ContextRefresher contextRefresher;

    @Autowired
    private TestApplication.GreetingService service;

    /** The interceptor's lines, without the log prefix but with their indentation. */
    private static List<String> logLines(CapturedOutput output) {
        // Keeps only lines holding the "---------" marker and cuts everything through the first "
        // : ", the log pattern's separator, keeping the message's leading spaces.
        return output.getOut().lines().filter(line -> line.contains("---------"))
                .map(line -> line.substring(line.indexOf(" : ") + 3)).collect(Collectors.toList());
    }

    private void refresh(String key, String value) {
        // addFirst gives the new value priority over the @SpringBootTest properties, and refresh()
        // then rebinds the settings to it.
        environment.getPropertySources().addFirst(new MapPropertySource("test", Map.of(key, value)));
        contextRefresher.refresh();
    }

    @Test
    void logsPathClassMethodAndReturnsIndentedByNesting(CapturedOutput output) throws Exception {
        mockMvc.perform(get("/greet?name=Ann")).andExpect(status().isOk());

        // The path is logged only for the outer call, and the nested service call is indented four
        // spaces. The null times prints as nothing after "=", and results print through toString.
        assertThat(logLines(output)).containsExactly(
                "---------Path: /greet?name=Ann",
                "---------Class: " + APP + "GreetingController",
                "---------Method: public Map greet(String name=Ann,Integer times=)",
                "    ---------Class: " + APP + "GreetingService",
                "    ---------Method: public Map greet(String name=Ann,Integer times=)",
                "    ---------Returns: {greeting=Hello Ann}",
                "---------Returns: {greeting=Hello Ann}");
    }

    @Test
    @DirtiesContext
    void writesJsonAfterRefreshTurnsWithJsonOn(CapturedOutput output) throws Exception {
        // With JSON on, strings are quoted, numbers stay bare, and the returned map prints as a
        // JSON object.
        refresh("top.brilafen.log.with-json", "true");
        mockMvc.perform(get("/greet?name=Ann&times=2")).andExpect(status().isOk());

        assertThat(logLines(output)).contains(
                "    ---------Method: public Map greet(String name=\"Ann\",Integer times=2)",
                "---------Returns: {\"greeting\":\"Hello Ann\"}");
        // token() is called directly, so no path line appears. Jackson cannot write a plain
        // Object, so the last line falls back to Object's default toString.
        assertThat(service.token()).isNotNull();
        assertThat(logLines(output)).last().asString().startsWith("---------Returns: java.lang.Object@");
    }

    @Test
    void indentsTheNextCallFromZeroAfterACallThrows(CapturedOutput output) throws Exception {
        // The service rejects -1, and MockMvc rethrows the failure wrapped, with the
        // IllegalArgumentException as root cause. The Bob request must again start at depth zero.
        assertThatThrownBy(() -> mockMvc.perform(get("/greet?name=Ann&times=-1")))
                .hasRootCauseInstanceOf(IllegalArgumentException.class);
        mockMvc.perform(get("/greet?name=Bob")).andExpect(status().isOk());

        assertThat(logLines(output)).endsWith(
                "    ---------Returns: {greeting=Hello Bob}", "---------Returns: {greeting=Hello Bob}");
    }

    @Test
    @DirtiesContext
    void logsNothingAfterRefreshTurnsLoggingOff(CapturedOutput output) throws Exception {
        // Only the refresh turns logging off, without restarting the context.
        refresh("top.brilafen.log.enabled", "false");
        mockMvc.perform(get("/greet?name=Ann")).andExpect(status().isOk());

        assertThat(logLines(output)).isEmpty();
    }

    @Test
    void addsNoInterceptorUnlessEnabled(CapturedOutput output) {
        // A separate non-web context without the enabled property keeps its default of false, so
        // no interceptor bean is created and the direct greet call logs nothing.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(TestApplication.class)
                .web(WebApplicationType.NONE).run("--top.brilafen.log.log-pointcut-expression=" + METHODS)) {
            context.getBean(TestApplication.GreetingService.class).greet("Ann", null);

            assertThat(context.getBeansOfType(OutputLogMethodInterceptor.class)).isEmpty();
        }
        assertThat(logLines(output)).isEmpty();
    }
}
