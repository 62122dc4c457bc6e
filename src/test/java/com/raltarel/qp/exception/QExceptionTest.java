/*
 * Pins down how QException and QRuntimeException build their text. getMessage joins the code
 * number and the code's pattern filled with the parameters. getLocalizedMessage looks the code up
 * in a bundle for the module and falls back to getMessage. Wrapping another QException takes over
 * its code, module and parameters. The file also checks getQPStackTrace, which returns a copy
 * keeping only frames of the application's own packages, or returns the throwable itself when it
 * has no such frames.
 */
package com.raltarel.qp.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QExceptionTest {

    @Test
    public void theMessageIsTheCodeAndThePatternFilledWithTheParameters() {
        QException e = new QException(QExceptionCode.E1037, "ZZ", "ZZ:1");
        // The two slots in the E1037 pattern are filled in order by the branch prefix and the unit
        // id string.
        assertEquals("1037:Cannot find branch with prefix ZZ for unit id string ZZ:1.", e.getMessage());
        // When no module is given, the exception reports the default module.
        assertEquals(QException.DEFAULT_MODULE, e.getModule());
    }

    @Test
    public void theLocalizedMessageComesFromTheModulesBundleAndFallsBackToTheMessage() {
        // The UnitTestModule bundle holds a German text for E1033, filled with the parameter.
        assertEquals("Ein Einheitstyp Kiosk existiert bereits",
                new QException("UnitTestModule", QExceptionCode.E1033, "Kiosk").getLocalizedMessage());
        // That bundle has no entry for E1032, so the localized text equals getMessage.
        QException noKey = new QException("UnitTestModule", QExceptionCode.E1032, "Kiosk");
        assertEquals(noKey.getMessage(), noKey.getLocalizedMessage());
        // When no bundle exists for the module at all, the fallback is the plain message: the
        // code, a colon and the filled pattern.
        QException noBundle = new QException("NoSuchModule", QExceptionCode.E1033, "Kiosk");
        assertEquals("1033:Unit Type of name [Kiosk] already exists", noBundle.getLocalizedMessage());
    }

    @Test
    public void wrappingAQExceptionKeepsItsCodeParametersAndModule() {
        QException cause = new QException("UnitTestModule", QExceptionCode.E1033, "Kiosk");
        // The cause's code 1033 takes the place of the E1000 given here, and its module and
        // parameters carry over too.
        QException wrapped = new QException(cause, QExceptionCode.E1000);
        assertEquals(1033, wrapped.getErrorCode());
        assertEquals("UnitTestModule", wrapped.getModule());
        assertEquals("[Kiosk]", wrapped.getParameters().toString());
        // The inherited code also keeps its HTTP status, which is 409 for E1033.
        assertEquals(409, wrapped.getQExceptionCode().getHttpStatusCode());
    }

    @Test
    public void aWrappedCauseKeepsTheCodesMessageFilledWithTheParameters() {
        // The braces in the cause's text arrive as a parameter value and come out unchanged, so
        // parameter values are not read as a pattern themselves.
        java.io.IOException cause = new java.io.IOException("disk {full}");
        QException e = new QException(cause, QException.DEFAULT_MODULE, QExceptionCode.E1062, "a.txt", cause.getMessage());
        assertEquals("1062:File could not be written: [a.txt] Cause: disk {full}", e.getMessage());
        // The wrapped throwable itself becomes the cause.
        assertSame(cause, e.getCause());
    }

    @Test
    public void aRuntimeExceptionFillsTheCodesPatternWithTheParameters() {
        java.io.IOException cause = new java.io.IOException("disk full");
        // This is the same filling as for the checked exception, but without a module argument.
        QRuntimeException e = new QRuntimeException(cause, QExceptionCode.E1062, "a.txt", cause.getMessage());
        assertEquals("1062:File could not be written: [a.txt] Cause: disk full", e.getMessage());
        assertSame(cause, e.getCause());
    }

    @Test
    public void theQpStackTraceKeepsOnlyTheProductsFramesAndTheExceptionType() {
        IllegalStateException plain = new IllegalStateException("boom");
        // The stack has one JDK frame and one application frame, and only the second should
        // remain.
        plain.setStackTrace(new StackTraceElement[] { new StackTraceElement("java.util.List", "get", null, 1),
                new StackTraceElement("com.raltarel.qp.core.Foo", "bar", null, 2) });
        // The result keeps the original's type and message, with the filtered stack.
        Exception filtered = QException.getQPStackTrace(plain);
        assertTrue(filtered instanceof IllegalStateException);
        assertEquals("boom", filtered.getMessage());
        assertEquals(1, filtered.getStackTrace().length);
        assertEquals("com.raltarel.qp.core.Foo", filtered.getStackTrace()[0].getClassName());

        Exception foreign = new Exception("x");
        foreign.setStackTrace(new StackTraceElement[] { new StackTraceElement("java.util.List", "get", null, 1) });
        // When no frame belongs to the application's packages, the same object is returned.
        assertSame(foreign, QException.getQPStackTrace(foreign));
    }
}
