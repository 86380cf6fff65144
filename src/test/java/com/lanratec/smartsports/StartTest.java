package com.lanratec.smartsports;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
    @Test
    public void freshInstallShowsPersonal() {
        start();
        System.out.println(title() + " " + screen());
        assertEquals("Personal info", title().toString());
        assertTrue(screen().contains("Next"));
    }
}
