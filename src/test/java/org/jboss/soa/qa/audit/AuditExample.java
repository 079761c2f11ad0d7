/*
 * Feeds two services' exchanges through an auditor called by hand. Each VALIDATION and
 * TRANSFORMATION processor yields a before record and an after record in the service. The records
 * then go to a checker that walks, asserts, prints and generates code. The auditor class is
 * registered with setAuditors before any call, since the service keeps steps only from registered
 * auditor classes.
 */
package org.jboss.soa.qa.audit;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.switchyard.bus.camel.audit.Auditor;
import org.switchyard.bus.camel.processors.Processors;

/**
 * Example of the caller's part: an auditor on the bus records each step into an AuditServiceImpl,
 * and a checker then walks, asserts, prints the records and generates assertion code.
 */
public class AuditExample {

    /** Exchange property under which this example keeps the service name. */
    public static final String SERVICE_PROPERTY = "ServiceName";

    /**
     * Records the step before and after each processor, with the exchange's service name, message
     * ID and body.
     */
    public static class ExampleAuditor implements Auditor {
        private final AuditService auditService;

        public ExampleAuditor(final AuditService auditService) {
            this.auditService = auditService;
        }

        /**
         * The step constant is the processor name plus _BEFORE. valueOf throws
         * IllegalArgumentException when AuditStep has no such constant.
         */
        @Override
        public void beforeCall(final Processors processor, final Exchange exchange) {
            record(AuditStep.valueOf(processor.name() + "_BEFORE"), exchange);
        }

        @Override
        public void afterCall(final Processors processor, final Exchange exchange) {
            record(AuditStep.valueOf(processor.name() + "_AFTER"), exchange);
        }

        /**
         * Properties rejects null values, so the exchange needs the service property and an
         * in-body set before this runs.
         */
        private void record(final AuditStep step, final Exchange exchange) {
            final Properties prop = new Properties();
            prop.put(AuditChecker.Property.SERVICE_NAME, exchange.getProperty(SERVICE_PROPERTY));
            prop.put(AuditChecker.Property.MESSAGE_ID, exchange.getIn().getMessageId());
            prop.put("body", exchange.getIn().getBody());
            // The class, not the instance, identifies the auditor, and it must be in the list
            // given to setAuditors.
            auditService.addStep(ExampleAuditor.class, step, prop);
        }
    }

    public static void main(final String[] args) {
        final AuditService auditService = new AuditServiceImpl();
        final List<Class<? extends Auditor>> auditors = Collections.<Class<? extends Auditor>>singletonList(ExampleAuditor.class);
        auditService.setAuditors(auditors);
        final Auditor auditor = new ExampleAuditor(auditService);

        // Each service gets its own exchange. Its records come in the order VALIDATION_BEFORE,
        // VALIDATION_AFTER, TRANSFORMATION_BEFORE, TRANSFORMATION_AFTER.
        final DefaultCamelContext context = new DefaultCamelContext();
        for (final String service : new String[] {"OrderService", "ShippingService"}) {
            final Exchange exchange = new DefaultExchange(context);
            exchange.setProperty(SERVICE_PROPERTY, service);
            exchange.getIn().setBody("order for " + service);
            for (final Processors processor : new Processors[] {Processors.VALIDATION, Processors.TRANSFORMATION}) {
                auditor.beforeCall(processor, exchange);
                auditor.afterCall(processor, exchange);
            }
        }

        final AuditChecker ac = new AuditChecker(auditService);
        // nextService lands on ShippingService's VALIDATION_BEFORE record, and nextStep moves on
        // to its TRANSFORMATION_BEFORE record. A failed assert throws AssertionError and ends
        // main.
        ac.nextService("ShippingService")
          .nextStep(AuditStep.TRANSFORMATION_BEFORE)
          .assertService("ShippingService")
          .assertEquals("body", "order for ShippingService");
        // Both print to System.err and leave the cursor where it is.
        ac.printAll();
        ac.generateAsserts();
    }
}
