package org.syrorio.doip.audit.writer;

/** Stand-in for the maker's audit settings of a DOIP client. */
public abstract class AuditConfig {
    protected AuditConfig(String auditRepo) {
    }

    public abstract LogWriter createLogWriterInstance();

    public abstract AuditType getAuditType();
}
