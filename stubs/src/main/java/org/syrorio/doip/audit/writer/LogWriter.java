package org.syrorio.doip.audit.writer;

/** Stand-in for the maker's audit log writer; no caller writes through it. */
public interface LogWriter {
}
