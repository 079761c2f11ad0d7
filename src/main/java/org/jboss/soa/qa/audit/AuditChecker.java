/*
 * Walks a snapshot of recorded audit steps with a cursor so tests can assert on them fluently. The
 * constructor copies the service's step list and then clears the service. The navigation methods
 * move pos forward to a matching entry and return this, so calls chain as
 * nextStep(...).assertService(...).assertEquals(...). Every assertion and get reads the entry at
 * pos, with string values normalised line by line. The first flag makes the next move stay on the
 * current entry instead of advancing. That lets the first nextStep examine entry 0, and lets a
 * search start on the entry a service or message jump landed on. printAll and generateAsserts walk
 * all entries and then restore the cursor.
 */
package org.jboss.soa.qa.audit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditChecker.class);

    /**
     * Keys stored in each step's Properties alongside plain string keys such as
     * "CamelMulticastIndex"; STEP_NAME holds an AuditStep constant.
     */
    public enum Property {
        STEP_NAME, SERVICE_NAME, MESSAGE_ID
    };
    private List<Properties> data;
    /**
     * Index of the current entry; a search that finds nothing leaves it at data.size(), after
     * which get throws IndexOutOfBoundsException.
     */
    private int pos = 0;

    private AuditChecker() {
        // empty constructor
    }

    public AuditChecker(final AuditService as) {
        // Copied before clear() so the snapshot survives the service being emptied; the copy is
        // shallow and shares the Properties objects.
        data = new ArrayList<Properties>(as.getData());
        as.clear();
    }

    /**
     * When true, the next call to next() clears it instead of advancing, so the current entry is
     * examined once more.
     */
    private boolean first = true;

    private void next() {
        if (first) {
            first = false;
            return;
        }
        pos++;
    }

    @Override
    public AuditChecker clone() {
        // A fresh instance starts with first true, so with pos 0 its first nextStep examines entry
        // 0; the list copy shares its Properties entries with this checker.
        final AuditChecker clone = new AuditChecker();
        clone.data = (List<Properties>) ((ArrayList<Properties>)data).clone();
        clone.pos = 0;
        return clone;
    }

    public AuditChecker nextStep(final AuditStep step) {
        next();
        // Scans forward and stops on the first entry whose STEP_NAME matches by name; e.g. with
        // steps A, B, A and the cursor on entry 0 after a match, nextStep(A) skips B and lands on
        // entry 2.
        while(pos < data.size()) {
            if (get(Property.STEP_NAME).toString().equals(step.name())) {
                return this;
            }
            next();
        }
        return this;
    }

    /**
     * Same scan, but both the step name and the service name must match.
     */
    public AuditChecker nextStep(final String service, final AuditStep step) {
        next();
        while(pos < data.size()) {
            if (get(Property.STEP_NAME).toString().equals(step.name()) &&
                get(Property.SERVICE_NAME).toString().equals(service)) {
                    return this;
            }
            next();
        }
        return this;
    }

    public AuditChecker nextService(final String service) {
        next();
        // Re-arming first makes the following navigation call start on the entry found here, so
        // nextService(s).nextStep(x) can match that entry itself.
        first = true;
        while(pos < data.size()) {
            if (get(Property.SERVICE_NAME).toString().equals(service)) {
                return this;
            }
            next();
        }
        return this;
    }

    public AuditChecker nextMulticastPipeline() {
        // Skips forward while the multicast index repeats the one captured here; if the current
        // entry has no index, the loop returns at once.
        final Integer multicast = (Integer) get("CamelMulticastIndex");
        next();
        first = true;
        while(pos < data.size()) {
            Integer nextMulticast = (Integer) get("CamelMulticastIndex");
            if ((multicast == null) || ! multicast.equals(nextMulticast)) {
                return this;
            }
            next();
        }
        return this;
    }

    public AuditChecker nextMessage() {
        // Skips following entries that share the current message id, landing on the first with a
        // different or missing id; with no id on the current entry it returns after at most one
        // step.
        final String messageId = (String) get(Property.MESSAGE_ID);
        next();
        first = true;
        while(pos < data.size()) {
            final String nextMessageId = (String) get(Property.MESSAGE_ID);
            if ((messageId == null) || ! messageId.equals(nextMessageId)) {
                return this;
            }
            next();
        }
        return this;
    }

    public AuditChecker assertMulticastComplete(boolean state) {
        // The value is unboxed, so the entry must hold CamelMulticastComplete or a
        // NullPointerException is thrown.
        Assert.assertTrue(((Boolean) get("CamelMulticastComplete")).booleanValue() == state);
        return this;
    }

    public AuditChecker assertService(final String service) {
        Assert.assertEquals(service, get(Property.SERVICE_NAME));
        return this;
    }

    public AuditChecker assertEquals(Object key, Object expected) {
        Assert.assertEquals(expected, get(key));
        return this;
    }

    public AuditChecker assertContains(Object key, String expectedPart) {
        // get(key) must yield a String here or the cast fails; the failure message shows the
        // normalised value.
        Assert.assertTrue(get(key) + " with key:" + key + " doesn't contain " + expectedPart, ((String) get(key)).contains(expectedPart));
        return this;
    }

    public AuditChecker nextStep() {
        next();
        return this;
    }
    
    /**
     * String values are split on newlines, each line trimmed and rejoined, so "  a \n  b " reads
     * as "a\nb"; split drops trailing empty pieces, so a trailing newline vanishes. Other values
     * are returned as stored.
     */
    public Object get(Object key) {
        Object obj = data.get(pos).get(key);
        if(obj instanceof String) {
            String s = (String)obj;
            String[] lines = s.split("\n");
            s = "";
            for(int i = 0; i < lines.length; i++) {
        	String line = lines[i];
        	s += line.trim() ;
        	if(i < lines.length - 1)
        	    s+= "\n";
            }
            obj = s;
        }
        return obj;
    }

    public Properties getProperties() {
        return data.get(pos);
    }

    public List<Properties> getData() {
        return data;
    }

    /**
     * True only when pos is the last index; on an empty list it is never true.
     */
    public boolean isEnd() {
        return data.size() - 1 == pos;
    }

    public void printAll() {
        String log = "\n\n";
        // Cursor state is saved and restored so logging does not disturb a walk in progress.
        final int tmp = pos;
        final boolean tmpFirst = first;

        pos = 0;
        first = true;
        if (data.size() == 0) {
            log += "None audit data";
        } else {
            do {
                // The first nextStep only clears first, so entries 0 to n-1 are each visited once
                // before isEnd ends the loop.
                if (data.size() > 1) {
                    nextStep();
                }
    
                final Properties prop = getProperties();
                final Iterator<Map.Entry<Object, Object>> iter = prop.entrySet().iterator();
                while(iter.hasNext()) {
                    final Map.Entry<Object, Object> e = iter.next();
                    log += "key=" + e.getKey() + " value=" + e.getValue() + "\n";
                }
                log += "\n================================================================================\n";
            } while (! isEnd());
        }

        pos = tmp;
        first = tmpFirst;
        LOGGER.info(log + "\n\n");
    }

    public void generateAsserts() {
        String log = "============================copy the following code!============================\n" +
                         "=\n" +
                         "/**\n";
        log+= "If you need to skip some parts, use any of next methods (nextMessage, nextService, nextStep, ...).\n";
        log+= "If you need to check only part of content, use assertContains() method.\n" +
                         "*/\n\n" +
                         "AuditChecker ac = audit();\n";
        final int tmp = pos;
        final boolean tmpFirst = first;

        pos = 0;
        first = true;
        if (data.size() != 0) {
            do {
                if (data.size() > 1) {
                    nextStep();
                }
                // Emits a nextStep call naming the step's enum constant; replacing '$' turns a
                // nested class's binary name into its source form.
                log += "\n\tac.nextStep(" + get(Property.STEP_NAME).getClass().getName().replace('$', '.') + "." + get(Property.STEP_NAME) + ");\n";
    
                final Properties prop = getProperties();
                final Iterator<Map.Entry<Object, Object>> iter = prop.entrySet().iterator();
                // Properties is a Hashtable with no fixed order, so assertions met before
                // SERVICE_NAME are buffered here and appended after the assertService line,
                // keeping the service check first in each step.
                String waitForService = "";
                boolean wasService = false;
                while(iter.hasNext()) {
                    final Map.Entry<Object, Object> e = iter.next();
                    if (((e.getKey() instanceof Property) && (((e.getKey() == Property.STEP_NAME) ||
                                                              (e.getKey() == Property.MESSAGE_ID)))) ||
                        ((e.getKey() instanceof String) && (e.getKey().equals("CamelCorrelationId")))) {
                        continue;
                    }
                    if ((e.getKey() instanceof Property) && e.getKey() == Property.SERVICE_NAME) {
                        log += "\t\tac.assertService(\"" + e.getValue().toString().replaceAll("\n", "") + "\");" + waitForService;
                        wasService = true;
                        continue;
                    }
                    // Enum values are written as qualified ClassName.CONSTANT expressions.
                    if (e.getValue() instanceof Enum) {
                        final String assertion =
                                "\n\t\tac.assertEquals(" + e.getKey().getClass().getName().replace('$', '.') + "." + e.getKey() + ", " +
                                e.getValue().getClass().getName().replace('$', '.') + "." + e.getValue() + ");";
                        if (wasService) {
                            log += assertion;
                            continue;
                        }
                        waitForService += assertion;
                        continue;
                    }
                    // The value is read through get so the generated literal matches what
                    // assertEquals will later compare.
                    if (e.getKey() instanceof String) {
                        Object v = get(e.getKey());
                        if(v instanceof String) {
                            // Backslashes, newlines and double quotes are escaped so the value forms a
                            // Java string literal.
                            v = "\"" + ((String)v).replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"") + "\"";
                        }
                        final String assertion = "\n\t\tac.assertEquals(\"" + e.getKey() + "\", " + v  + ");";
                        if (wasService) {
                            log += assertion;
                            continue;
                        }
                        waitForService += assertion;
                        continue;
                    }
                    // Remaining keys are neither strings nor the Property constants handled above;
                    // the key is written as ClassName.key, and a string value is escaped as above.
                    Object v = get(e.getKey());
                    if(v instanceof String) {
                        v = "\"" + ((String)v).replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"") + "\"";
                    }
                    final String assertion = "\n\t\tac.assertEquals(" + e.getKey().getClass().getName().replace('$', '.')  + "." + e.getKey() + ", " + v  + ");";
                    if (wasService) {
                        log += assertion;
                        continue;
                    }
                    waitForService += assertion;
                }
            } while (! isEnd());
        }

        pos = tmp;
        first = tmpFirst;
        LOGGER.info("\n=\n" + log + "\n");
    }
}
