package org.syrorio.doip.auditrepo;

/** Stand-in for the maker's audit repository naming. */
public class AutoAuditDO {
    public static String getAuditProxyDoid(String prefix) {
        return prefix + "/AuditProxy";
    }
}
