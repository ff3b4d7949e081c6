package org.syrorio.doip.audit.writer;

/** Stand-in for the maker's audit kinds; only None is used. */
public enum AuditType {
    None
}
