/*
 * JUnit 4 test class with empty setUp and tearDown hooks and one test, testGetSqls, whose body
 * only calls Assert.fail with a message.
 */
package com.meltavan.u3.finance.gl.acctbook.test;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ReveOutTest {

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testGetSqls() {
        Assert.fail("Not yet implemented");
    }

}
