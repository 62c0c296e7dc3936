package com.telmerex.example;

import java.util.Arrays;

/**
 * Example service for the ServiceHandler run command of the README: prints its arguments.
 */
public class ExampleService {

    public static void main(String[] args) {
        System.out.println("ExampleService started with " + Arrays.toString(args));
    }
}
