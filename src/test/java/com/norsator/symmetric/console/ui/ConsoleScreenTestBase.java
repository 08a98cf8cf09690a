package com.norsator.symmetric.console.ui;

import com.github.mvysny.kaributesting.v10.MockVaadin;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * The lifecycle the screen test classes share: each class's own {@code @BeforeAll} builds and starts
 * {@link #console}; every test logs in first and ends with the mock session torn down, and the
 * console closes after the class. JUnit runs these before the subclass's {@code @BeforeEach} and
 * after its {@code @AfterEach}/{@code @AfterAll}.
 */
public abstract class ConsoleScreenTestBase {

    protected static ConsoleWindow console;

    @AfterAll
    protected static void closeConsole() {
        console.close();
    }

    @BeforeEach
    protected void loginConsole() {
        console.login();
    }

    @AfterEach
    protected void tearDownVaadin() {
        MockVaadin.tearDown();
    }
}
