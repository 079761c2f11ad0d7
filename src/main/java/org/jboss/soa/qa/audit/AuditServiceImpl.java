/*
 * Records audit steps as a list of Properties, one per step, but only for auditor classes listed
 * through setAuditors, and keeps a separate string-keyed metadata map. addStep first tries to
 * merge into the newest entry when it has the same service, message id, multicast index and step.
 * Otherwise it tags the properties with STEP_NAME and appends them. clear empties steps, metadata
 * and the auditor list, so nothing is recorded again until setAuditors is called.
 */
package org.jboss.soa.qa.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.switchyard.bus.camel.audit.Auditor;

@Prototype
public class AuditServiceImpl implements AuditService {
    private List<Properties> data;
    /**
     * Null until setAuditors is called; while null or empty, addStep records nothing.
     */
    private List<Class<? extends Auditor>> auditors = null;
    private Map<String, Object> metadata;
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditServiceImpl.class);

    public AuditServiceImpl() {
        this.data = new ArrayList<Properties>();
        this.metadata = new HashMap<String, Object>();
    }

    @Override
    public void addStep(Class<? extends Auditor> auditor, AuditStep step, Properties prop) {
        if (auditors != null && auditors.contains(auditor)) {
            boolean updated = false;

            // update last step
            Properties last = getLastProperties((String)prop.get(AuditChecker.Property.SERVICE_NAME), (String)prop.get(AuditChecker.Property.MESSAGE_ID),
                    (Integer)prop.get("CamelMulticastIndex"), step);
            // Merging keeps one entry per step: two calls for step X on the same message and
            // service yield a single entry holding the union of keys, with the later call's values
            // winning.
            if (last != null && last.get(AuditChecker.Property.STEP_NAME) == step) {
                last.putAll(prop);
                updated = true;
            }

            // add new step
            if (!updated) {
                // The caller's own Properties object is stored, tagged with the step.
                prop.put(AuditChecker.Property.STEP_NAME, step);
                data.add(prop);
            }
        }
    }

    /**
     * Only the newest entry is considered. A null multicastId matches whatever index that entry
     * has; otherwise the entry's index must be equal.
     */
    private Properties getLastProperties(String service, String messageId, Integer multicastId, AuditStep step) {
        Properties last = null;

        if (data.size() < 1) return null;

        Properties p = data.get(data.size() - 1);
        if (p.get(AuditChecker.Property.MESSAGE_ID) != null && // some messages do not have an ID
                    p.get(AuditChecker.Property.MESSAGE_ID).equals(messageId) &&
                    p.get(AuditChecker.Property.SERVICE_NAME).equals(service)) {
                // multicast logic
                Integer mulid = (Integer)p.get("CamelMulticastIndex");
                if (multicastId == null) {
                    last = p;
                } else if (mulid != null && mulid.equals(multicastId)) {
                    last = p;
                }
        }

        return last;
    }

    @Override
    public List<Properties> getData() {
        return data;
    }

    @Override
    public void setAuditors(List<Class<? extends Auditor>> auditors) {
        // Copied so later changes to the caller's list do not alter the filter, and so clear can
        // empty it.
        this.auditors = new ArrayList<Class<? extends Auditor>>(auditors);
    }

    @Override
    public void clear() {
        data.clear();
        metadata.clear();

        if (auditors != null && !auditors.isEmpty()) {
            auditors.clear();
        }
    }

    @Override
    public void addMetadata(String key, Object value) {
        // value must not be null, since toString is called even when debug logging is off.
        LOGGER.debug("New metadata:\nkey={}\nvalue={}", key, value.toString());
        metadata.put(key, value);
    }

    @Override
    public Object getMetadata(String key) {
        return metadata.get(key);
    }

    @Override
    public void removeMetadata(String key) {
        metadata.remove(key);
    }
}
