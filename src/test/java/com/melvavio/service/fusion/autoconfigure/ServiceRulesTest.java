/*
 * Checks ServiceScan's rules on its own and the startup refusal of a bad factory. The scan keeps
 * only interfaces and excludes only on whole-name matches.
 */
package com.melvavio.service.fusion.autoconfigure;

import com.melvavio.service.fusion.example.api.Greeting;
import com.melvavio.service.fusion.example.server.GreetingService;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;

import static com.melvavio.service.fusion.autoconfigure.ServiceFusionTest.API;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The scan and property rules that serving and calling rest on.
 */
class ServiceRulesTest {
    @Test
    void scanKeepsInterfacesAndExcludesWholeNameMatchesOnly() throws Exception {
        ServiceScan scan = new ServiceScan();
        String[] classes = {GreetingService.class.getName() + ".class", Greeting.class.getName() + ".class"};
        // Entries can be .class resource names. GreetingService is dropped because it is not an
        // interface.
        assertEquals(Collections.singleton(Greeting.class), scan.scan(classes, "/**/*.class", new String[0]));
        // Greeting must match the full class name and does not, so nothing is excluded. Below,
        // .*Greeting matches and excludes it.
        assertEquals(Collections.singleton(Greeting.class), scan.scan(new String[]{API}, "/**/*.class", new String[]{"Greeting"}));
        assertTrue(scan.scan(new String[]{API}, "/**/*.class", new String[]{".*Greeting"}).isEmpty());
    }

    @Test
    void factoryThatIsNotServiceClientFactoryIsRefused() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> new SpringApplicationBuilder(ServiceFusionTest.Client.class)
                .web(WebApplicationType.NONE).properties("test.client.factory=java.lang.String").run());
        // Refused while the scan registers the beans, before any bean is made of it.
        assertEquals(RuntimeException.class, e.getClass());
    }
}
