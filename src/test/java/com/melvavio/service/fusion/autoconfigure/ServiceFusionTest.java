/*
 * Starts five web applications on free ports before any test runs. The first is a prefixed server
 * with a plain client aimed at it. Then come two unprefixed servers and a hash-routing client that
 * reaches them through a Ribbon name. Tests call through the client proxies or over raw HTTP and
 * inspect the servers' GreetingService lists. Those lists persist across tests, so the count of 20
 * in the hash test holds only while no other test remembers names through the hash servers.
 */
package com.melvavio.service.fusion.autoconfigure;

import com.alibaba.fastjson.JSON;
import com.melvavio.comm.interfaces.CommStatusCheck;
import com.melvavio.service.fusion.example.api.Greeting;
import com.melvavio.service.fusion.example.server.GreetingService;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Servers and clients started as applications join the library, calling each other over HTTP.
 */
class ServiceFusionTest {
    static final String API = "com.melvavio.service.fusion.example.api";
    /**
     * This is the resource path of the nested interface. Listing it in basePackages scans that
     * single class.
     */
    static final String KEYED = "com.melvavio.service.fusion.autoconfigure.ServiceFusionTest$Keyed.class";

    /**
     * The annotation's package does not exist, so the served interfaces come from the
     * test.server.basePackages property that each start passes.
     */
    @EnableAutoConfiguration
    @ServiceServer(value = "test.server", basePackages = "no.such.package")
    static class Server {
        @Bean
        GreetingService greetingService() {
            return new GreetingService();
        }
    }

    /**
     * The target server is set per start through test.client.server.
     */
    @EnableAutoConfiguration
    @ServiceClient(value = "test.client", basePackages = API)
    static class Client {
    }

    /**
     * Two GreetingService beans make a local lookup of Greeting ambiguous.
     */
    static class TwoLocals {
        @Bean
        GreetingService first() {
            return new GreetingService();
        }

        @Bean
        GreetingService second() {
            return new GreetingService();
        }
    }

    interface Keyed {
        @ServiceHashKey(1)
        void put(String value, String key);
    }

    static ConfigurableApplicationContext server, client, hashServerA, hashServerB, hashClient;

    static ConfigurableApplicationContext start(Class<?> source, String... properties) {
        // server.port=0 asks for a free port; the caller's properties come after it.
        return new SpringApplicationBuilder(source).properties("server.port=0").properties(properties).run();
    }

    static String url(ConfigurableApplicationContext context, String path) {
        // local.server.port holds the port actually bound, not the 0 that was requested.
        return "http://localhost:" + context.getEnvironment().getProperty("local.server.port") + path;
    }

    @BeforeAll
    static void startAll() {
        // Keyed is scanned but then excluded by .*Keyed, so this server does not serve it.
        server = start(Server.class, "test.server.prefix=svc", "test.server.basePackages=" + API + "," + KEYED,
                "test.server.excludePattern=.*Keyed");
        client = start(Client.class, "test.client.server=" + url(server, "/svc"));
        hashServerA = start(Server.class, "test.server.basePackages=" + API);
        hashServerB = start(Server.class, "test.server.basePackages=" + API);
        // Ribbon reads its lists through Archaius, which is bound to the first context's environment only.
        System.setProperty("greeting.ribbon.listOfServers", url(hashServerA, "").substring(7) + "," + url(hashServerB, "").substring(7));
        // isNullReturnAsyn=false makes void calls wait and throw. Scanning Keyed gives this
        // context a &Keyed factory bean.
        hashClient = start(Client.class, "test.client.server=http://greeting",
                "test.client.factory=" + ServiceClientHashFactory.class.getName(),
                "test.client.isNullReturnAsyn=false", "test.client.basePackages=" + API + "," + KEYED);
    }

    @AfterAll
    static void stopAll() {
        System.clearProperty("greeting.ribbon.listOfServers");
        // Contexts close in the reverse order of starting. The null check covers a startAll that
        // failed partway.
        for (ConfigurableApplicationContext context : new ConfigurableApplicationContext[]{hashClient, hashServerB, hashServerA, client, server}) {
            if (null != context) {
                context.close();
            }
        }
    }

    @Test
    void servesBeanInterfaceAtPropertyPrefix() {
        // The body holds each argument as JSON on its own line, and the answer comes back as a
        // JSON string.
        String answer = new RestTemplate().postForObject(url(server, "/svc/Greeting/greet"), "\"Ann\"\n2\n", String.class);
        assertEquals("\"Hello, Ann! Hello, Ann!\"", answer);
    }

    @Test
    void clientReturnsServerAnswersAndThrowsWithUrlAndBody() {
        Greeting greeting = client.getBean(Greeting.class);
        assertEquals("Hello, Bo!", greeting.greet("Bo", 1));
        assertEquals(server.getBean(GreetingService.class).remembered(), greeting.remembered());
        // nCopies fails on the server for -1. The client's exception carries the method URL and
        // the exact body sent.
        ServiceClientException e = assertThrows(ServiceClientException.class, () -> greeting.greet("Bo", -1));
        assertEquals(url(server, "/svc/Greeting/greet"), e.getUrl());
        assertEquals("\"Bo\"\n-1\n", e.getBody());
        for (Greeting shared : new Greeting[]{greeting, hashClient.getBean(Greeting.class)}) {
            // Calls to two methods at once on one client each reach their own URL.
            IntStream.range(0, 400).parallel().forEach(i -> {
                // Even indexes call greet and odd ones call remembered, so two methods run at once
                // on one proxy.
                if (i % 2 == 0) {
                    assertEquals("Hello, Bo!", shared.greet("Bo", 1));
                } else {
                    assertTrue(shared.remembered() instanceof List);
                }
            });
        }
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void voidCallsAreNotWaitedOnUnlessAsked(CapturedOutput output) throws InterruptedException {
        Greeting greeting = client.getBean(Greeting.class);
        // With the default asynchronous void calls, this returns at once. ServiceError only logs
        // the server's failure as send[url] body[null\n] failed.
        greeting.remember(null);
        greeting.remember("Cy");
        List<String> names = server.getBean(GreetingService.class).remembered();
        String failure = "send[" + url(server, "/svc/Greeting/remember") + "] body[null\n] failed";
        // Polls for up to 100 × 50 ms = 5 s, until both the remembered name and the logged failure
        // have shown up.
        for (int i = 0; i < 100 && !(names.contains("Cy") && output.getOut().contains(failure)); i++) {
            Thread.sleep(50);
        }
        assertTrue(names.contains("Cy"));
        assertTrue(output.getOut().contains(failure));
        // The hash client waits on void calls, so the same failure reaches the caller.
        assertThrows(ServiceClientException.class, () -> hashClient.getBean(Greeting.class).remember(null));
    }

    @Test
    void localImplementationAnswersAndTwoAreRefused() {
        try (ConfigurableApplicationContext local = new SpringApplicationBuilder(Client.class, GreetingService.class)
                .web(WebApplicationType.NONE).properties("test.client.isUseLocal=true").run()) {
            assertSame(local.getBean(GreetingService.class), local.getBean(Greeting.class));
        }
        try (ConfigurableApplicationContext two = new SpringApplicationBuilder(Client.class, TwoLocals.class)
                .web(WebApplicationType.NONE).properties("test.client.isUseLocal=true").run()) {
            // The context still starts. The failure shows only when the Greeting bean is
            // requested, and its cause is the ambiguity between the two locals.
            BeanCreationException e = assertThrows(BeanCreationException.class, () -> two.getBean(Greeting.class));
            assertTrue(e.getCause() instanceof NoUniqueBeanDefinitionException);
        }
    }

    @Test
    void hashSendsEqualKeysToOneServerByTheNamedPosition() throws NoSuchMethodException {
        Greeting greeting = hashClient.getBean(Greeting.class);
        // Two rounds of key0 to key9 make 20 calls. Each key lands on the same server both times,
        // so no key appears on both lists.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 10; i++) {
                greeting.remember("key" + i);
            }
        }
        List<String> a = hashServerA.getBean(GreetingService.class).remembered();
        List<String> b = hashServerB.getBean(GreetingService.class).remembered();
        assertFalse(a.isEmpty());
        assertFalse(b.isEmpty());
        assertEquals(20, a.size() + b.size());
        a.forEach(key -> assertFalse(b.contains(key)));

        // The & prefix asks Spring for the factory behind the Keyed bean rather than the proxy it
        // produces.
        ServiceClientHashFactory<?> factory = hashClient.getBean("&Keyed", ServiceClientHashFactory.class);
        Method put = Keyed.class.getMethod("put", String.class, String.class);
        assertEquals(factory.getUrl(put, new Object[]{"x", "k"}), factory.getUrl(put, new Object[]{"y", "k"}));
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            urls.add(factory.getUrl(put, new Object[]{"x", "k" + i}));
        }
        // Ten distinct keys spread over both servers, giving exactly two URLs.
        assertEquals(2, urls.size());
    }

    @Test
    void readyCheckWaitsForRegistration() throws InterruptedException {
        // No registration event has been published to hashClient, so beforeCommStart blocks. The
        // thread is a daemon so that a hang cannot keep the JVM alive.
        Thread starter = new Thread(hashClient.getBean(CommStatusCheck.class)::beforeCommStart);
        starter.setDaemon(true);
        starter.start();
        starter.join(500);
        assertTrue(starter.isAlive());
        // Publishing the registration releases the waiting thread, which must end within 10 s.
        hashClient.publishEvent(new InstanceRegisteredEvent<>(this, null));
        starter.join(10000);
        assertFalse(starter.isAlive());
    }

    @Test
    void infoListsServerAndClientMappings() {
        RestTemplate rest = new RestTemplate();
        // The server's info lists mappings by path, and the client's lists them by full URL.
        assertTrue(JSON.parseObject(rest.getForObject(url(server, "/actuator/info"), String.class))
                .getJSONObject("server-service").containsKey("/svc/Greeting/greet"));
        assertTrue(JSON.parseObject(rest.getForObject(url(client, "/actuator/info"), String.class))
                .getJSONObject("client-service").containsKey(url(server, "/svc/Greeting/greet")));
    }
}
