/*
 * Runs a Spring Boot web app whose one endpoint, GET /hello, passes the request's name and
 * optional repeat count from the controller to the service, which builds a single-entry greeting
 * map.
 */
package top.brilafen.example;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host app: its controller and service methods are named in application.properties.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @RestController
    public static class HelloController {
        private final HelloService service;

        public HelloController(HelloService service) {
            this.service = service;
        }

        @GetMapping("/hello")
        public Map<String, String> hello(@RequestParam String name, @RequestParam(required = false) Integer times) {
            // A missing times parameter arrives as null and is replaced by 1, so the service
            // always gets a plain int.
            return service.greet(name, times == null ? 1 : times);
        }
    }

    @Service
    public static class HelloService {
        public Map<String, String> greet(String name, int times) {
            // For name=Ann and times=2, "Hello Ann! " is repeated to "Hello Ann! Hello Ann! " and
            // trim drops the final space; times=0 gives an empty greeting.
            return Map.of("greeting", ("Hello " + name + "! ").repeat(times).trim());
        }
    }
}
