/*
 * Tests the rules AuditServiceImpl follows when it keeps records. A step is kept only when it
 * comes from a registered auditor class. A repeat of a step with the same service, message ID and
 * multicast index merges into the earlier record, and the later values win. clear drops records
 * and metadata, and the service records nothing more until setAuditors runs again. Metadata stays
 * until it is removed. AUDITORS and record are also used by AuditCheckerTest to build its records.
 */
package org.jboss.soa.qa.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.Before;
import org.junit.Test;
import org.switchyard.bus.camel.audit.Auditor;
import org.switchyard.bus.camel.audit.CompositeAuditor;
import org.switchyard.bus.camel.processors.Processors;

public class AuditServiceImplTest {

    /**
     * The one registered auditor class, whose steps the tests add.
     */
    static final List<Class<? extends Auditor>> AUDITORS =
            Collections.<Class<? extends Auditor>>singletonList(AuditExample.ExampleAuditor.class);

    private final AuditService service = new AuditServiceImpl();

    @Before
    public void setUp() {
        // Without this registration, addStep keeps nothing.
        service.setAuditors(AUDITORS);
    }

    /**
     * Builds a record with a service name and message ID, then puts keysAndValues as key and value
     * pairs. For example, record("A", "m1", "CamelMulticastIndex", 0) has three entries. An odd
     * count throws ArrayIndexOutOfBoundsException at the missing value, and a null value throws
     * NullPointerException from Properties.
     */
    static Properties record(final String serviceName, final String messageId, final Object... keysAndValues) {
        final Properties prop = new Properties();
        prop.put(AuditChecker.Property.SERVICE_NAME, serviceName);
        prop.put(AuditChecker.Property.MESSAGE_ID, messageId);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            prop.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return prop;
    }

    @Test
    public void recordsStepsOfGivenAuditorsAndMergesRepeats() {
        final Auditor auditor = new AuditExample.ExampleAuditor(service);
        final Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        exchange.setProperty(AuditExample.SERVICE_PROPERTY, "OrderService");
        exchange.getIn().setBody("first");
        // Both beforeCalls give VALIDATION_BEFORE for the same exchange, so the second merges into
        // the first and body second replaces first.
        auditor.beforeCall(Processors.VALIDATION, exchange);
        exchange.getIn().setBody("second");
        auditor.beforeCall(Processors.VALIDATION, exchange);
        auditor.afterCall(Processors.VALIDATION, exchange);
        // CompositeAuditor is not registered, so this step is dropped.
        service.addStep(CompositeAuditor.class, AuditStep.TRANSFORMATION_BEFORE, record("OrderService", "m1"));

        final List<Properties> data = service.getData();
        // Two records remain: the merged VALIDATION_BEFORE and the VALIDATION_AFTER.
        assertEquals(2, data.size());
        assertEquals(AuditStep.VALIDATION_BEFORE, data.get(0).get(AuditChecker.Property.STEP_NAME));
        assertEquals("second", data.get(0).get("body"));
        assertEquals(AuditStep.VALIDATION_AFTER, data.get(1).get(AuditChecker.Property.STEP_NAME));
    }

    @Test
    public void mergesOnlyForSameMessageServiceAndMulticastIndex() {
        final Class<? extends Auditor> auditor = AUDITORS.get(0);
        // Only the third call matches an earlier record, the second, on service, message ID and
        // multicast index, so it merges into it and adds x. Each other call differs in one of
        // them, which leaves four records.
        service.addStep(auditor, AuditStep.VALIDATION_BEFORE, record("A", "m1", "CamelMulticastIndex", 0));
        service.addStep(auditor, AuditStep.VALIDATION_BEFORE, record("A", "m1", "CamelMulticastIndex", 1));
        service.addStep(auditor, AuditStep.VALIDATION_BEFORE, record("A", "m1", "CamelMulticastIndex", 1, "x", "y"));
        service.addStep(auditor, AuditStep.VALIDATION_BEFORE, record("B", "m1"));
        service.addStep(auditor, AuditStep.VALIDATION_BEFORE, record("B", "m2"));

        final List<Properties> data = service.getData();
        assertEquals(4, data.size());
        assertEquals("y", data.get(1).get("x"));
    }

    @Test
    public void clearEmptiesRecordsAndMetadataAndStopsRecordingUntilSetAuditors() {
        final Class<? extends Auditor> auditor = AUDITORS.get(0);
        service.addMetadata("key", "value");
        service.addStep(auditor, AuditStep.VALIDATION_BEFORE, record("A", "m1"));
        // After clear, the next add is dropped until setAuditors runs again.
        service.clear();
        assertTrue(service.getData().isEmpty());
        assertNull(service.getMetadata("key"));

        service.addStep(auditor, AuditStep.VALIDATION_BEFORE, record("A", "m1"));
        assertTrue(service.getData().isEmpty());
        service.setAuditors(AUDITORS);
        service.addStep(auditor, AuditStep.VALIDATION_BEFORE, record("A", "m1"));
        assertEquals(1, service.getData().size());
    }

    @Test
    public void keepsMetadataUntilRemoved() {
        // 42 is boxed to an Integer and compared by equals with what getMetadata returns.
        service.addMetadata("key", 42);
        assertEquals(42, service.getMetadata("key"));
        service.removeMetadata("key");
        assertNull(service.getMetadata("key"));
    }
}
