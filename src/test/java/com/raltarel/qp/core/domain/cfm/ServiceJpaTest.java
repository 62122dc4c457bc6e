package com.raltarel.qp.core.domain.cfm;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** A service as the central server's sets and maps hold it. */
public class ServiceJpaTest {

    @Test
    public void twoLoadsOfOneServiceAreOneElementOfASet() {
        assertEquals(1, new HashSet<>(Arrays.asList(service(7), service(7))).size());
    }

    private static ServiceJpa service(int id) {
        ServiceJpa service = new ServiceJpa();
        service.setId(id);
        return service;
    }
}
