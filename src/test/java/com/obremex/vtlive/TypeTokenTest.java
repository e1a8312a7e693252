package com.obremex.vtlive;

import static org.junit.Assert.assertEquals;

import app.reflect.TypeToken;

import java.util.List;

import org.junit.Test;

public class TypeTokenTest {

    // A TypeToken captures a generic type's raw type and name
    @Test
    public void capturesGenericType() {
        // The braces make an anonymous subclass, whose generic superclass keeps List<String> at
        // runtime.
        TypeToken<List<String>> token = new TypeToken<List<String>>() {};
        assertEquals(List.class, token.getRawType());
        assertEquals("java.util.List<java.lang.String>", token.toString());
    }
}
