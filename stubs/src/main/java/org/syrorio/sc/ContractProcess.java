package org.syrorio.sc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.syrorio.doip.endpoint.server.DoipListener;
import org.syrorio.doip.endpoint.server.RepositoryHandler;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Stand-in for the contract engine that hosts a contract class (the engine itself is not rebuilt).
 * Usage: ContractProcess contractDir contractClass configFile doipPort. It creates the contract with
 * its static newInstance(mirror of the config), serves DOIP for it, then takes one call a line on
 * standard input, a JSON array ["method", arg...], and prints the result on one line.
 */
public class ContractProcess {
    private static String contractDir;
    public static Object instance;

    public static String getContractDir() {
        return contractDir;
    }

    public static void main(String[] args) throws Exception {
        contractDir = args[0];
        JsonElement config = JsonParser.parseString(Files.readString(Path.of(args[2])));
        instance = Class.forName(args[1]).getMethod("newInstance", ScriptObjectMirror.class)
                .invoke(null, new ScriptObjectMirror(config));
        if (instance instanceof RepositoryHandler) {
            new DoipListener(Integer.parseInt(args[3]), (RepositoryHandler) instance).start();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) System.out.println(call(JsonParser.parseString(line).getAsJsonArray()));
        }
    }

    private static String call(JsonArray call) throws Exception {
        String name = call.get(0).getAsString();
        for (Method method : instance.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != call.size() - 1) continue;
            Object[] args = new Object[call.size() - 1];
            for (int i = 0; i < args.length; i++) {
                args[i] = convert(call.get(i + 1), method.getParameterTypes()[i]);
            }
            try {
                synchronized (instance) {
                    return String.valueOf(method.invoke(instance, args));
                }
            } catch (InvocationTargetException e) {
                return "error: " + e.getCause();
            }
        }
        return "error: no method " + name + " with " + (call.size() - 1) + " arguments";
    }

    private static Object convert(JsonElement arg, Class<?> type) {
        if (type == String.class) return arg.getAsString();
        if (type == int.class) return arg.getAsInt();
        if (type == JsonObject.class) return arg.getAsJsonObject();
        return new ScriptObjectMirror(arg);
    }
}
