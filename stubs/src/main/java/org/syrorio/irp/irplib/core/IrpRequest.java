package org.syrorio.irp.irplib.core;

import java.util.Map;

/** Stand-in for the maker's IRP request: an opCode, a DOID and its values. */
public class IrpRequest extends IrpMessage {
    public int createNumber;

    public IrpRequest(int opCode, String doid, Map<String, String> values) {
        header.opCode = opCode;
        this.doid = doid;
        if (values != null) doidValues = fromMap2Byte(values);
    }
}
