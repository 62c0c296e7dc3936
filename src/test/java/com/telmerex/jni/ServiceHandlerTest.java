package com.telmerex.jni;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.example.ExampleService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceHandlerTest {

    private final XMLConfigurationReader reader = new XMLConfigurationReader();

    @Test
    void mainStartsTheServiceClassWithTheOtherArguments() {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            ServiceHandler.main(new String[] {ExampleService.class.getName(), "one", "two"});
        } finally {
            System.setOut(original);
        }
        assertEquals("ExampleService started with [one, two]", buffer.toString(StandardCharsets.UTF_8).trim());
        assertNotNull(ServiceHandler.getInstance());
    }

    @Test
    void eachInstanceHasItsOwnLoaderAndUnknownIdentifiersTakeTheDefault() throws Exception {
        Configuration configuration = reader.readConfiguration("instances_valid.xml", ServiceHandler.CONFIG_SCHEMA_NAME);
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        try {
            ServiceHandler handler = new ServiceHandler(ExampleService.class.getName(), new String[0], configuration);
            String signature = ExampleService.class.getName() + "()";
            Object live = handler.newObject("live", signature, new Object[0]);
            assertEquals("live", ServiceHandler.getInstanceIdentifier(live));
            assertNotSame(ExampleService.class, live.getClass());
            assertEquals("staging", ServiceHandler.getInstanceIdentifier(handler.newObject("unknown", signature, new Object[0])));
        } finally {
            Thread.currentThread().setContextClassLoader(contextLoader);
        }
    }

    @Test
    void readerValidatesInstancesAgainstTheSchema() throws Exception {
        Configuration configuration = reader.readConfiguration("instances_valid.xml", ServiceHandler.CONFIG_SCHEMA_NAME);
        List<Configuration> instances = configuration.getChild("Instances").getChildrenByName("Instance");
        assertEquals(2, instances.size());
        assertEquals("live", instances.get(0).getAttribute("InstanceIdentifier", null));
        assertFalse(instances.get(0).getBooleanValue("Default", false));
        assertTrue(instances.get(1).getBooleanValue("Default", false));

        assertThrows(ConfigurationException.class,
                () -> reader.readConfiguration("instances_invalid.xml", ServiceHandler.CONFIG_SCHEMA_NAME));
    }

    @Test
    void reflectionCacheResolvesPrimitiveAndArrayParameters() throws Exception {
        ServiceReflectionCache cache = new ServiceReflectionCache(getClass().getClassLoader());
        Method fill = cache.getMethod("java.util.Arrays::fill(int[],int)");
        int[] values = new int[2];
        fill.invoke(null, values, 7);
        assertArrayEquals(new int[] {7, 7}, values);
        assertSame(fill, cache.getMethod("java.util.Arrays::fill(int[],int)"));
        assertEquals("bc", cache.getConstructor("String(char[],int,int)").newInstance(new char[] {'a', 'b', 'c'}, 1, 2));

        assertThrows(NoSuchMethodException.class, () -> cache.getMethod("java.util.Arrays::fill(int[],String)"));
        assertThrows(ClassNotFoundException.class, () -> cache.getConstructor("com.example.Missing()"));
    }
}
