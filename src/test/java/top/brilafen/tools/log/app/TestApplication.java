package top.brilafen.tools.log.app;

import java.util.Map;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A user's app: a controller calling a service. Its package lies outside the library's, so the
 * auto-configuration comes only through spring.factories.
 */
@SpringBootApplication
public class TestApplication {

    @RestController
    public static class GreetingController {
        private final GreetingService service;

        public GreetingController(GreetingService service) {
            this.service = service;
        }

        @GetMapping("/greet")
        public Map<String, String> greet(@RequestParam String name, @RequestParam(required = false) Integer times) {
            return service.greet(name, times);
        }
    }

    @Service
    public static class GreetingService {
        public Map<String, String> greet(String name, Integer times) {
            if (times != null && times < 0) {
                throw new IllegalArgumentException("times < 0");
            }
            return Map.of("greeting", "Hello " + name);
        }

        /** A value Jackson cannot write: an object with no properties. */
        public Object token() {
            return new Object();
        }
    }
}
