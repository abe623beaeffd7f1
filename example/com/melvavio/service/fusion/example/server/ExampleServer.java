/*
 * Starts a Spring Boot server whose @ServiceServer scan of the api package exposes the Greeting
 * implementation, GreetingService, which component scanning finds in this package, as HTTP
 * endpoints.
 */
package com.melvavio.service.fusion.example.server;

import com.melvavio.service.fusion.autoconfigure.ServiceServer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Serves GreetingService at POST /Greeting/{method}; the port comes from --server.port.
 */
@SpringBootApplication
@ServiceServer(value = "example.server", basePackages = "com.melvavio.service.fusion.example.api")
public class ExampleServer {
    public static void main(String[] args) {
        SpringApplication.run(ExampleServer.class, args);
    }
}
