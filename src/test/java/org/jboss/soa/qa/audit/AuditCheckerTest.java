/*
 * Tests the cursor that AuditChecker keeps over audit records. Each test puts five records into an
 * AuditServiceImpl, builds a fresh checker from them, and then moves its cursor with the nextStep,
 * nextService, nextMessage and nextMulticastPipeline searches, reading and asserting on the record
 * under it. The checker takes the records out of the service, so setUp must add every record
 * before it builds the checker. System.err is swapped for an in-memory stream so the printAll and
 * generateAsserts output can be searched, and it is put back after each test.
 */
package org.jboss.soa.qa.audit;

import static org.jboss.soa.qa.audit.AuditServiceImplTest.AUDITORS;
import static org.jboss.soa.qa.audit.AuditServiceImplTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuditCheckerTest {

    private final AuditService service = new AuditServiceImpl();
    /**
     * Collects everything the checker prints to System.err during a test.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * The real stream, kept so restoreErr can put it back.
     */
    private final PrintStream err = System.err;
    private AuditChecker ac;

    @Before
    public void setUp() {
        // Registers the auditor class that add passes, so addStep keeps these records.
        service.setAuditors(AUDITORS);
        // Records in order: 0 and 1 are OrderService message m1, and 2 to 4 are ShippingService
        // message m2. Records 3 and 4 share a step but differ in CamelMulticastIndex, so they stay
        // apart and the checker sees five.
        add(AuditStep.VALIDATION_BEFORE, record("OrderService", "m1", "body", "  a \n  b "));
        add(AuditStep.VALIDATION_AFTER, record("OrderService", "m1", "body", "x"));
        add(AuditStep.VALIDATION_BEFORE, record("ShippingService", "m2", "CamelMulticastIndex", 0));
        add(AuditStep.TRANSFORMATION_BEFORE, record("ShippingService", "m2", "CamelMulticastIndex", 0));
        add(AuditStep.TRANSFORMATION_BEFORE, record("ShippingService", "m2", "CamelMulticastIndex", 1,
                "CamelMulticastComplete", Boolean.TRUE));
        // Built only after all adds, because the checker takes the records out of the service.
        ac = new AuditChecker(service);
        System.setErr(new PrintStream(log, true));
    }

    @After
    public void restoreErr() {
        System.setErr(err);
    }

    /**
     * Every record is added as coming from the one registered auditor class.
     */
    private void add(final AuditStep step, final Properties prop) {
        service.addStep(AUDITORS.get(0), step, prop);
    }

    /**
     * Checks that the record under the cursor has the given step and service name.
     */
    private void assertAt(final AuditChecker checker, final AuditStep step, final String serviceName) {
        assertEquals(step, checker.get(AuditChecker.Property.STEP_NAME));
        checker.assertService(serviceName);
    }

    @Test
    public void checkerCopiesRecordsAndClearsService() {
        // The service is empty once the checker exists. A record added to the service later does
        // not reach the checker's own list of five.
        assertTrue(service.getData().isEmpty());
        service.setAuditors(AUDITORS);
        add(AuditStep.ADDRESSING_BEFORE, record("Later", "m9"));
        assertEquals(5, ac.getData().size());
    }

    @Test
    public void walksByStepAndRunsPastTheEndWithoutMatch() {
        // The cursor starts before the first record, so a plain nextStep lands on record 0.
        // nextStep(step) then searches forward and finds the next VALIDATION_BEFORE at record 2.
        assertAt(ac.nextStep(), AuditStep.VALIDATION_BEFORE, "OrderService");
        assertAt(ac.nextStep(AuditStep.VALIDATION_BEFORE), AuditStep.VALIDATION_BEFORE, "ShippingService");
        assertFalse(ac.isEnd());
        // Record 3 is the next TRANSFORMATION_BEFORE of ShippingService. One more step lands on
        // record 4, the last record, where isEnd holds.
        ac.nextStep("ShippingService", AuditStep.TRANSFORMATION_BEFORE).nextStep();
        assertTrue(ac.isEnd());
        // No ADDRESSING_BEFORE follows, so the search leaves the cursor past the last record.
        // There isEnd is false and reading throws.
        ac.nextStep(AuditStep.ADDRESSING_BEFORE);
        assertFalse(ac.isEnd());
        try {
            ac.get(AuditChecker.Property.STEP_NAME);
            fail("no record past the end");
        } catch (IndexOutOfBoundsException expected) {
            // the search ran past the last record
        }
    }

    @Test
    public void walksByServiceMessageAndMulticastPipeline() {
        // From the start, record 2 is the first ShippingService record. The pipeline search skips
        // record 3, which still has index 0, and stops at record 4, which has index 1.
        assertAt(ac.nextService("ShippingService"), AuditStep.VALIDATION_BEFORE, "ShippingService");
        assertEquals(1, ac.nextMulticastPipeline().get("CamelMulticastIndex"));
        // A clone starts again before the first record over the same records. From record 0,
        // nextMessage skips record 1, which shares message m1, and stops at record 2.
        assertAt(ac.clone().nextStep().nextMessage(), AuditStep.VALIDATION_BEFORE, "ShippingService");
        // Record 0 has no CamelMulticastIndex, and the pipeline search stops at the very next
        // record.
        assertAt(ac.clone().nextStep().nextMulticastPipeline(), AuditStep.VALIDATION_AFTER, "OrderService");
        // Clones share the record objects, so removing the ID here changes what later clones see.
        // Record 0 now has no ID, which differs from m1, so nextMessage stops at record 1.
        ac.getData().get(0).remove(AuditChecker.Property.MESSAGE_ID);
        assertAt(ac.clone().nextStep().nextMessage(), AuditStep.VALIDATION_AFTER, "OrderService");
    }

    @Test
    public void cloneWalksOnItsOwn() {
        // Leaves ac on record 1.
        ac.nextStep();
        ac.nextStep();
        final AuditChecker clone = ac.clone();
        // The clone's cursor does not take ac's position, and moving the clone leaves ac on record
        // 1.
        assertAt(clone.nextStep(), AuditStep.VALIDATION_BEFORE, "OrderService");
        clone.nextStep(AuditStep.TRANSFORMATION_BEFORE);
        assertAt(ac, AuditStep.VALIDATION_AFTER, "OrderService");
    }

    @Test
    public void getTrimsEachLineOfStrings() {
        ac.nextStep();
        // get trims each line of a string value, turning the raw body into a then b on two lines.
        // getProperties returns the untrimmed record object itself.
        assertEquals("a\nb", ac.get("body"));
        assertEquals("  a \n  b ", ac.getProperties().get("body"));
        assertSame(ac.getData().get(0), ac.getProperties());
    }

    @Test
    public void assertsReturnCheckerOrThrow() {
        // Record 1 is the first VALIDATION_AFTER. Each assert returns the checker, so calls can
        // chain.
        ac.nextStep(AuditStep.VALIDATION_AFTER);
        assertSame(ac, ac.assertService("OrderService").assertEquals("body", "x").assertContains("body", "x"));
        assertFails(() -> ac.assertService("ShippingService"));
        assertFails(() -> ac.assertEquals("body", "y"));
        assertFails(() -> ac.assertContains("body", "y"));
        // Record 4 is the one that carries CamelMulticastComplete true.
        ac.nextStep(AuditStep.TRANSFORMATION_BEFORE).nextStep();
        assertSame(ac, ac.assertMulticastComplete(true));
        assertFails(() -> ac.assertMulticastComplete(false));
    }

    /**
     * Passes only if the assertion throws AssertionError. fail sits outside the try, so its own
     * AssertionError is not swallowed.
     */
    private static void assertFails(final Runnable assertion) {
        try {
            assertion.run();
        } catch (AssertionError expected) {
            return;
        }
        fail("assertion held");
    }

    @Test
    public void printAllLogsEveryRecordAndKeepsCursor() {
        // Moves to record 1 to show that printAll ignores the cursor. It prints all five records
        // as key=... value=... lines and leaves the cursor where it was.
        ac.nextStep();
        ac.nextStep();
        ac.printAll();
        final String out = log.toString();
        assertTrue(out, out.contains("key=STEP_NAME value=VALIDATION_BEFORE"));
        assertTrue(out, out.contains("key=CamelMulticastComplete value=true"));
        assertAt(ac, AuditStep.VALIDATION_AFTER, "OrderService");

        // The first checker emptied the service, so this second checker gets no records and prints
        // the None audit data message.
        new AuditChecker(service).printAll();
        assertTrue(log.toString().contains("None audit data"));
    }

    @Test
    public void generateAssertsLogsReplayCodeAndKeepsCursor() {
        // Prints Java code that replays the walk. For each record it prints a nextStep by step,
        // then an assertService, then assertEquals for values such as body and
        // CamelMulticastIndex, with strings trimmed and escaped. Message IDs are left out, so m1
        // never appears, and the cursor stays before the first record.
        ac.generateAsserts();
        final String out = log.toString();
        assertTrue(out, out.contains("ac.nextStep(org.jboss.soa.qa.audit.AuditStep.VALIDATION_BEFORE);\n"
                + "\t\tac.assertService(\"OrderService\");\n\t\tac.assertEquals(\"body\", \"a\\nb\");"));
        assertTrue(out, out.contains("ac.assertEquals(\"CamelMulticastIndex\", 1);"));
        assertFalse(out, out.contains("m1"));
        assertAt(ac.nextStep(), AuditStep.VALIDATION_BEFORE, "OrderService");
    }
}
