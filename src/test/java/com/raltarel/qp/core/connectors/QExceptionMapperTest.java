/*
 * Checks how QExceptionMapper turns failures into JAX-RS Responses. A QException gives its code's
 * HTTP status and the ERROR_CODE and ERROR_MESSAGE headers with no entity. A validation failure
 * gives a body map with its code and errors, and a TransactionSystemException is answered by the
 * application exception inside it. Any other exception gives 500 with code 0.
 * JaxRsResponses.install runs once before all tests and uninstall after them, so every Response
 * here is built with what it installs.
 */
package com.raltarel.qp.core.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QValidationException;
import com.raltarel.qp.testsupport.JaxRsResponses;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.transaction.TransactionSystemException;

/** Failures of the REST connectors reach the client as the status and error headers of their code. */
public class QExceptionMapperTest {

    private final QExceptionMapper mapper = new QExceptionMapper();

    @BeforeClass
    public static void responses() {
        JaxRsResponses.install();
    }

    @AfterClass
    public static void done() {
        JaxRsResponses.uninstall();
    }

    @Test
    public void aQExceptionAnswersWithTheStatusAndCodeOfItsCode() {
        // Code E1104 maps to 404, and the message header is the code, a colon and the code's text
        // with the argument filled in.
        Response response = mapper.toResponse(new QException(QExceptionCode.E1104, "anna"));
        assertEquals(404, response.getStatus());
        assertEquals(1104, response.getMetadata().getFirst("ERROR_CODE"));
        assertEquals("1104:User anna does not exist", response.getMetadata().getFirst("ERROR_MESSAGE"));
        assertNull(response.getEntity());
    }

    @Test
    public void aValidationFailureListsItsErrorsAndATransactionKeepsTheWrappedCode() {
        // The status is whatever E5000 maps to, the body's code is 5000, and its error list has
        // one entry for the one addError call.
        Response invalid = mapper.toResponse(new QValidationException().addError("id", QExceptionCode.E1102, 7));
        assertEquals(QExceptionCode.E5000.getHttpStatusCode(), invalid.getStatus());
        assertEquals(5000, ((Map<?, ?>) invalid.getEntity()).get("code"));
        assertEquals(1, ((List<?>) ((Map<?, ?>) invalid.getEntity()).get("errors")).size());

        TransactionSystemException rolledBack = new TransactionSystemException("rolled back");
        // The wrapped E1103 decides the answer, 409, rather than the transaction exception itself.
        rolledBack.initApplicationException(new QException(QExceptionCode.E1103, "4"));
        assertEquals(409, mapper.toResponse(rolledBack).getStatus());

        // An exception of no known kind gives 500, ERROR_CODE 0 and its own message as
        // ERROR_MESSAGE.
        Response other = mapper.toResponse(new IllegalArgumentException("bad"));
        assertEquals(500, other.getStatus());
        assertEquals(0, other.getMetadata().getFirst("ERROR_CODE"));
        assertEquals("bad", other.getMetadata().getFirst("ERROR_MESSAGE"));
    }
}
