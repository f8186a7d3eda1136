/*
 * Starts the Spring Boot application, which picks up the controller, services and configuration
 * beneath this package.
 */
package com.ralrodor.sender;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SenderApplication {

    public static void main(String[] args) {
        SpringApplication.run(SenderApplication.class, args);
    }
}
