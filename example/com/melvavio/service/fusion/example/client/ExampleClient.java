/*
 * Starts a Spring Boot client that takes names as non-option arguments and calls the Greeting
 * proxy for each one: first greet(name, 2), then remember(name), and finally remembered(). Before
 * any call, run plays the host's part. It publishes an instance-registration event, then calls
 * beforeCommStart on every CommStatusCheck bean. The load-balanced WebClient.Builder is what lets
 * a service name in the server address resolve to the listed servers.
 */
package com.melvavio.service.fusion.example.client;

import com.melvavio.comm.interfaces.CommStatusCheck;
import com.melvavio.service.fusion.autoconfigure.ServiceClient;
import com.melvavio.service.fusion.autoconfigure.ServiceClientException;
import com.melvavio.service.fusion.example.api.Greeting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Calls Greeting on the servers named by --example.client.server (a Ribbon name such as
 * http://greeting, with --greeting.ribbon.listOfServers) for each name given, prints the
 * answers and keeps running.
 */
@SpringBootApplication
@ServiceClient(value = "example.client", basePackages = "com.melvavio.service.fusion.example.api")
public class ExampleClient implements ApplicationRunner {
    @Autowired
    private ApplicationContext context;

    public static void main(String[] args) {
        SpringApplication.run(ExampleClient.class, args);
    }

    @Bean
    @LoadBalanced
    public static WebClient.Builder loadBalancedWebClientBuilder() {
        return WebClient.builder();
    }

    @Override
    public void run(ApplicationArguments arguments) {
        // The host's part: a discovery client's registration, then the comm module's start.
        context.publishEvent(new InstanceRegisteredEvent<>(this, null));
        // The event must come first: the library's CommStatusCheck blocks in beforeCommStart until
        // an InstanceRegisteredEvent arrives (see readyCheckWaitsForRegistration), so the reverse
        // order would hang here.
        context.getBeansOfType(CommStatusCheck.class).values().forEach(CommStatusCheck::beforeCommStart);

        // This is the proxy that the @ServiceClient scan of the api package registers, not a local
        // GreetingService.
        Greeting greeting = context.getBean(Greeting.class);
        try {
            // With no names, only remembered() is called. For a void call, sent may mean only
            // dispatched, because void calls are not waited on unless isNullReturnAsyn is false.
            for (String name : arguments.getNonOptionArgs()) {
                System.out.println("greet(" + name + ", 2) = " + greeting.greet(name, 2));
                greeting.remember(name);
                System.out.println("remember(" + name + ") sent");
            }
            System.out.println("remembered() = " + greeting.remembered());
        } catch (ServiceClientException e) {
            // A single failure ends the whole loop, so names after the failing one are neither
            // greeted nor remembered.
            System.out.println("call failed: " + e.getUrl() + " : " + e);
        }
    }
}
