/*
 * Declares a store of audited steps, each a Properties entry, with a named metadata map and an
 * auditor filter; AuditChecker copies getData and then calls clear.
 */
package org.jboss.soa.qa.audit;

import java.util.List;
import java.util.Properties;

import org.switchyard.bus.camel.audit.Auditor;

public interface AuditService {

    public void addMetadata(String key, Object value);
    public Object getMetadata(String key);
    public void removeMetadata(String key);
    public void addStep(Class<? extends Auditor> auditor, AuditStep step, Properties prop);
    public List<Properties> getData();
    public void setAuditors(List<Class<? extends Auditor>> auditors);
    public void clear();
}
