/*
 * Implements Greeting in memory, keeping remembered names in one list shared by all requests. A
 * negative times or a null name fails here with the JDK's own exceptions.
 */
package com.melvavio.service.fusion.example.server;

import com.melvavio.service.fusion.example.api.Greeting;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

@Component
public class GreetingService implements Greeting {
    /**
     * CopyOnWriteArrayList lets request threads add concurrently while others iterate over a
     * snapshot.
     */
    private final List<String> names = new CopyOnWriteArrayList<>();

    @Override
    public String greet(String name, int times) {
        // Collections.nCopies throws IllegalArgumentException for times below 0, and times 0 gives
        // "". For example, greet("Ann", 2) gives "Hello, Ann! Hello, Ann!".
        return String.join(" ", Collections.nCopies(times, "Hello, " + name + "!"));
    }

    @Override
    public void remember(String name) {
        names.add(Objects.requireNonNull(name, "name"));
    }

    @Override
    public List<String> remembered() {
        // Returns the live list, not a copy, so callers such as the tests see names added later.
        return names;
    }
}
