package org.syrorio.irp.irplib.core;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the maker's answer to a child router that proved itself. */
public class IrpForRouterResponse extends IrpResponse {
    public IrpForRouterResponse(int opCode, int responseCode) {
        super(opCode, responseCode);
    }

    public static IrpForRouterResponse newVerifyRouterAuthResponse(String prefix, int port, String routerInfo) {
        IrpForRouterResponse resp = new IrpForRouterResponse(800, 1);
        Map<String, String> values = new HashMap<>();
        values.put("prefix", prefix);
        values.put("port", String.valueOf(port));
        values.put("routerInfo", routerInfo);
        resp.doidValues = fromMap2Byte(values);
        return resp;
    }
}
