package org.syrorio.irp.irplib.core;

import com.google.gson.JsonArray;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Stand-in for the maker's IRP response. Response code 1 is success, 2 failure, 3 delegation. */
public class IrpResponse extends IrpMessage {
    public boolean requestDigestNeeded;
    public byte[] responseMessage;
    public String result;

    public IrpResponse(int opCode, int responseCode) {
        header.opCode = opCode;
        header.responseCode = responseCode;
    }

    public static IrpResponse newErrorResponse(int opCode, int responseCode, String message) {
        IrpResponse resp = new IrpResponse(opCode, responseCode);
        resp.responseMessage = message.getBytes(StandardCharsets.UTF_8);
        resp.result = "failed";
        return resp;
    }

    public static IrpResponse newIrsResolveResponse(String doid, Map<String, String> values) {
        IrpResponse resp = withDoid(11, doid);
        resp.doidValues = fromMap2Byte(values);
        return resp;
    }

    public static IrpResponse newDelegateRouterResponse(String url) {
        IrpResponse resp = new IrpResponse(11, 3);
        resp.doidValues = fromMap2Byte(Map.of("address", url));
        return resp;
    }

    public static IrpResponse newIrsCreateDoidResponse(String doid) {
        return withDoid(110, doid);
    }

    public static IrpResponse newIrsBatchCreateDoidResponse(List<String> doids) {
        JsonArray array = new JsonArray();
        doids.forEach(array::add);
        IrpResponse resp = new IrpResponse(120, 1);
        resp.doidValues = fromMap2Byte(Map.of("doids", array.toString()));
        return resp;
    }

    public static IrpResponse newIrsUpdateDoidResponse(String doid) {
        return withDoid(117, doid);
    }

    public static IrpResponse newIrsDeleteDoidResponse(String doid) {
        return withDoid(111, doid);
    }

    private static IrpResponse withDoid(int opCode, String doid) {
        IrpResponse resp = new IrpResponse(opCode, 1);
        resp.doid = doid;
        return resp;
    }
}
