package com.melvavio.service.fusion.example.api;

import java.util.List;

/**
 * The example's service interface: served by ExampleServer, called by ExampleClient.
 */
public interface Greeting {
    /**
     * "Hello, {name}!" said times times; a negative times fails on the server.
     */
    String greet(String name, int times);

    /**
     * Keeps the name on the server; a null name fails there.
     */
    void remember(String name);

    /**
     * The names the server keeps, in the order they came.
     */
    List<String> remembered();
}
