/*
 * Integration tests for a registry contract, run as two instances that talk through a router. RegA
 * is started inside this JVM by ContractProcess.main and is then called directly as a Controller.
 * RegB is a child Java process that reads one JSON call array per line on stdin and answers with
 * one line on stdout. start writes a router config mapping bdtest/RegA and bdtest/RegB to free
 * local ports, so RegA can reach RegB by DOID when it adds, syncs or subscribes. Both registries
 * and their tables are shared by every test, so data one test inserts stays visible to later
 * tests.
 */
package org.syrorio.datanet.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.syrorio.datanet.router.Router;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.sc.ContractProcess;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * A router and RegA run in this JVM (RegA through the stand-in engine), RegB
 * runs through the engine in a process of its own, each with its tables in its own folder.
 */
class RegistryTest {
    /**
     * Holds the object ContractProcess left in its static instance field once main returned; tests
     * call its methods directly.
     */
    static Controller regA;
    /**
     * Everything RegA printed during startup, which includes its answer to the getInfo line fed on
     * stdin.
     */
    static String regAOutput;
    static int portA;
    static int portB;
    /**
     * The RegB child process; toRegB and fromRegB are its stdin and stdout, used in strict
     * one-line-out, one-line-in pairs by callRegB.
     */
    static Process regB;
    static PrintWriter toRegB;
    static BufferedReader fromRegB;

    /**
     * Binding port 0 makes the OS pick an unused port; the socket is closed before returning, so
     * only the number is kept for a server to bind later.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Written with single quotes that are all swapped for double quotes at the end, which works
     * only while repoName and the port contain no quote. initialIndexKeys makes title a Text key
     * and owner a String key, which the index-type test relies on.
     */
    static String config(String repoName, int routerPort) {
        return ("{'prefix':'bdtest','repoName':'" + repoName + "','routerURI':'tcp://127.0.0.1:" + routerPort + "',"
                + "'publicKey':'041dc1bd5d23782e71e0e4e1a9210b1d71ce0d9b205cf02ace0f9c34745fe54379a6d91b6edf76bacda123839fb2192f271aa67c039933044d90a8bf311ad099f9',"
                + "'privateKey':'773d649746faab2b1889f25c8cb84a04ba4671b631738da2160d6458738999f9','doMetaName':'DOMeta',"
                + "'initialIndexKeys':[{'key':'title','type':'Text'},{'key':'owner','type':'String'}]}").replace('\'', '"');
    }

    @BeforeAll
    static void start() throws Exception {
        // Removes table folders left by earlier runs; reverse order of the walk deletes the
        // deepest paths first, so each directory is already empty when File.delete reaches it.
        for (String table : new String[] {"repo", "metaDOTable", "doEvent", "searchIndex", "countTable", "brokerDB", "ContractDB", "regB"}) {
            if (new File(table).exists()) {
                try (Stream<Path> files = Files.walk(Path.of(table))) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
        // Three separate free ports are needed: one for the router, one for RegA and one for RegB.
        // The router's "do" table maps each registry DOID to its tcp address, which is how RegA
        // finds RegB from its DOID alone.
        int routerPort = freePort();
        portA = freePort();
        portB = freePort();
        Files.writeString(Path.of("router.json"), ("{'name':'root','prefix':'bdtest','ip':'127.0.0.1','port':" + routerPort
                + ",'scheme':'doip://','tables':{'do':{'bdtest/RegA':{'name':'RegA','address':'tcp://127.0.0.1:" + portA + "'},"
                + "'bdtest/RegB':{'name':'RegB','address':'tcp://127.0.0.1:" + portB + "'}}}}").replace('\'', '"'));
        // Router.main returns once its listener is started, so the router keeps serving inside
        // this JVM for the whole class.
        Router.main(new String[] {"router.json"});
        Files.writeString(Path.of("regA.json"), config("RegA", routerPort));
        // RegB runs with regB as its working directory, so its config and tables stay apart from
        // RegA's files in the current directory.
        new File("regB").mkdirs();
        Files.writeString(Path.of("regB/regB.json"), config("RegB", routerPort));

        // System.in and System.out are swapped so RegA's startup reads exactly one getInfo call
        // and its reply is captured. The finally restores both even if startup throws; without it,
        // later test output would go into the buffer.
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream("[\"getInfo\"]\n".getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        try {
            ContractProcess.main(new String[] {"Registry", Controller.class.getName(), "regA.json", String.valueOf(portA)});
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        regAOutput = output.toString(StandardCharsets.UTF_8);
        // The cast holds because the engine was given Controller's class name as the contract
        // class.
        regA = (Controller) ContractProcess.instance;
        startRegB();
    }

    static void startRegB() throws Exception {
        // The child gets the same classpath, so it can load ContractProcess and Controller. The
        // config path is relative because the working directory is regB. Sending stderr to a file
        // means an unread error pipe cannot fill up and stall the child.
        regB = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), ContractProcess.class.getName(),
                "Registry", Controller.class.getName(), "regB.json", String.valueOf(portB))
                .directory(new File("regB")).redirectError(new File("regB/err.log")).start();
        // Autoflush makes each println reach the child at once; without it, readLine in callRegB
        // would wait for a call that was never sent.
        toRegB = new PrintWriter(regB.getOutputStream(), true, StandardCharsets.UTF_8);
        fromRegB = new BufferedReader(new InputStreamReader(regB.getInputStream(), StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        // Only RegB needs stopping; the router and RegA end with the test JVM.
        regB.destroy();
    }

    /**
     * A call is a JSON array of the method name followed by its arguments. Exactly one reply line
     * is read, so a call that printed no line or several lines would shift every later reply.
     */
    static String callRegB(String call) throws Exception {
        toRegB.println(call);
        return fromRegB.readLine();
    }

    /**
     * The title is spliced into the JSON unescaped, so it must not contain quotes or backslashes.
     */
    static void insertIntoRegB(String id, String title) throws Exception {
        callRegB("[\"insertDoMeta\",\"bdtest/RegB/" + id + "\",\"bdtest/RegB\",{\"doId\":\"bdtest/RegB/" + id + "\",\"title\":\"" + title + "\"}]");
    }

    /**
     * Opens a new DOIP client for each request and closes it in finally, even when the send
     * throws. The request always targets bdtest/RegA, whatever the port, and each JSON attribute
     * is copied onto it.
     */
    static DoipMessage doip(int port, String operation, JsonObject attributes) {
        AuditDoipClient client = new AuditDoipClient(null, null);
        client.connect(ClientConfig.fromUrl("tcp://127.0.0.1:" + port, null));
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder().createRequest("bdtest/RegA", operation);
        attributes.entrySet().forEach(e -> builder.addAttributes(e.getKey(), e.getValue()));
        try {
            return client.sendMessageSync(builder.create());
        } finally {
            client.close();
        }
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    /**
     * searchDo and configDoIndex take ScriptObjectMirror arguments, so parsed JSON is wrapped in
     * one here.
     */
    static ScriptObjectMirror mirror(String text) {
        return new ScriptObjectMirror(JsonParser.parseString(text.replace('\'', '"')));
    }

    /**
     * Only the reply's "data" object is returned; it carries total and results.
     */
    static JsonObject search(String entries, int offset, int count) {
        return regA.searchDo(mirror(entries), offset, count).getAsJsonObject("data");
    }

    /**
     * Counts the documents whose title matches the given value, searching only the first page of
     * at most ten.
     */
    static int total(String title) {
        return search("[{'key':'title','value':'" + title + "','type':'MUST'}]", 0, 10).get("total").getAsInt();
    }

    /**
     * Counts lines in this process's memory map that name ContractDB, which shows how many index
     * files are mapped right now; /proc/self/maps exists only on Linux.
     */
    static long mappedIndexFiles() throws Exception {
        try (Stream<String> lines = Files.lines(Path.of("/proc/self/maps"))) {
            return lines.filter(line -> line.contains("ContractDB")).count();
        }
    }

    @Test
    void engineStartsTheRegistryAndAnswersInfoWithoutPrivateKey() {
        // regAOutput is the getInfo reply printed during startup, trimmed of its trailing newline
        // before parsing.
        JsonObject info = JsonParser.parseString(regAOutput.trim()).getAsJsonObject();
        assertEquals("RegA", info.get("repoName").getAsString());
        assertEquals("DOMeta", info.get("doMetaName").getAsString());
        assertFalse(info.has("privateKey"));
        // The owner key with type String comes from initialIndexKeys in the config.
        assertTrue(regA.getDoIndex().toString().contains("{\"key\":\"owner\",\"type\":\"String\"}"));
    }

    @Test
    void addsSyncsListsAndDeletesRepositories() throws Exception {
        // Twelve documents are put into RegB before RegA subscribes, so addRepo has to copy
        // existing metas: its reply reports total 12, and all twelve are then searchable in RegA.
        for (int i = 0; i < 12; i++) {
            insertIntoRegB("sync" + i, "synced " + i);
        }
        JsonObject added = regA.addRepo("bdtest/RegB", "registry B");
        assertEquals(0, added.get("code").getAsInt());
        assertEquals(12, added.get("total").getAsInt());
        assertEquals(12, total("synced"));
        // Adding the same repository again is refused with a message, and nothing is copied twice:
        // the count stays 12.
        assertEquals("相同的doId!", regA.addRepo("bdtest/RegB", "again").get("msg").getAsString());
        assertEquals(12, total("synced"));
        // A DOID the router does not know is refused with a different message.
        assertEquals("错误的doId！", regA.addRepo("bdtest/Nothing", "x").get("msg").getAsString());
        JsonObject listed = regA.listRepo().getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("bdtest/RegB", listed.get("doId").getAsString());
        assertEquals("RegB", listed.get("repoName").getAsString());

        // After addRepo, a new insert in RegB reaches RegA without another sync, so RegB's count
        // becomes 12 + 1 = 13.
        insertIntoRegB("live", "live feed");
        assertEquals(1, total("live feed"));
        assertEquals(13, regA.getDoCount("bdtest/RegB"));

        // A document from another repository is added directly, so the test can show that
        // deleteRepo removes only RegB's entries. A second delete answers "fail", and inserts made
        // in RegB after unsubscribing no longer reach RegA.
        regA.insertDoMeta("bdtest/RegB2/x", "bdtest/RegB2", json("{'doId':'bdtest/RegB2/x','title':'other repo'}"));
        assertEquals("success", regA.deleteRepo("bdtest/RegB"));
        assertEquals(0, regA.getDoCount("bdtest/RegB"));
        assertEquals(0, total("synced"));
        assertEquals(1, total("other repo"));
        assertEquals("fail", regA.deleteRepo("bdtest/RegB"));
        insertIntoRegB("after", "after unsubscribe");
        assertEquals(0, total("after unsubscribe"));
    }

    @Test
    void pageInfoAndIndexKeysAreKeptAcrossRestarts() throws Exception {
        // The searchDo call raises searchCount, so the page info read before the restart is
        // non-trivial. waitFor makes sure the old process has exited before a new one opens the
        // same tables.
        callRegB("[\"configDoIndex\",[{\"key\":\"kind\",\"type\":\"Date\"}]]");
        callRegB("[\"searchDo\",[{\"key\":\"title\",\"value\":\"x\",\"type\":\"MUST\"}],0,1]");
        String before = callRegB("[\"getPageInfo\"]");
        assertTrue(JsonParser.parseString(before).getAsJsonObject().get("searchCount").getAsInt() > 0);
        regB.destroy();
        regB.waitFor();
        startRegB();
        // The page info and the added Date key must both come back unchanged after the restart.
        assertEquals(before, callRegB("[\"getPageInfo\"]"));
        assertTrue(callRegB("[\"getDoIndex\"]").contains("{\"key\":\"kind\",\"type\":\"Date\"}"));
    }

    @Test
    void indexTypesDecideHowKeysMatch() {
        // An unknown type name is refused with code 1.
        assertEquals(1, regA.configDoIndex(mirror("[{'key':'owner','type':'Bogus'}]")).get("code").getAsInt());
        regA.insertDoMeta("bdtest/r/t1", "bdtest/r", json("{'doId':'bdtest/r/t1','title':'typed one','owner':'alice','size':2024}"));
        regA.insertDoMeta("bdtest/r/t2", "bdtest/r", json("{'doId':'bdtest/r/t2','title':'typed two','owner':'alicia'}"));
        // owner is a String key, so "alice" matches only t1 exactly and not "alicia"; "typed"
        // matches both titles because title is Text.
        assertEquals(1, search("[{'key':'owner','value':'alice','type':'MUST'},{'key':'title','value':'typed','type':'MUST'}]", 0, 10).get("total").getAsInt());
        // size is not a configured index key, yet a search on its exact value still finds t1.
        assertEquals(1, search("[{'key':'size','value':'2024','type':'MUST'}]", 0, 10).get("total").getAsInt());
        // The lower-case "text" is accepted and stored as "Text", so owner now matches by word and
        // "ali" finds both t1 and t2.
        assertEquals(0, regA.configDoIndex(mirror("[{'key':'owner','type':'text'}]")).get("code").getAsInt());
        assertTrue(regA.getDoIndex().toString().contains("{\"key\":\"owner\",\"type\":\"Text\"}"));
        assertEquals(2, search("[{'key':'owner','value':'ali','type':'MUST'},{'key':'title','value':'typed','type':'MUST'}]", 0, 10).get("total").getAsInt());
        // Puts owner back to String, because RegA is shared with the other tests.
        regA.configDoIndex(mirror("[{'key':'owner','type':'String'}]"));
    }

    @Test
    void searchCombinesMustShouldAndNoAndPages() throws Exception {
        for (int i = 0; i < 3; i++) {
            regA.insertDoMeta("bdtest/r/s" + i, "bdtest/r", json("{'doId':'bdtest/r/s" + i + "','title':'paged " + i + "','owner':'o" + i + "'}"));
        }
        // A NO clause removes o1 from the three "paged" documents, leaving 3 - 1 = 2.
        assertEquals(2, search("[{'key':'title','value':'paged','type':'MUST'},{'key':'owner','value':'o1','type':'NO'}]", 0, 10).get("total").getAsInt());
        // Two SHOULD clauses match either owner, so o0 or o2 gives 2.
        assertEquals(2, search("[{'key':'owner','value':'o0','type':'SHOULD'},{'key':'owner','value':'o2','type':'SHOULD'}]", 0, 10).get("total").getAsInt());
        JsonArray all = search("[{'key':'title','value':'paged','type':'MUST'}]", 0, 3).getAsJsonArray("results");
        // Offset 1 with count 1 must return the same item as position 1 of the first three
        // results, so result order has to be the same from one search to the next.
        JsonArray second = search("[{'key':'title','value':'paged','type':'MUST'}]", 1, 1).getAsJsonArray("results");
        assertEquals(1, second.size());
        assertEquals(all.get(1), second.get(0));
        // An offset past the three matches reports total 0.
        assertEquals(0, search("[{'key':'title','value':'paged','type':'MUST'}]", 5, 3).get("total").getAsInt());
        // If any of the five searches left its index reader open, the number of mapped ContractDB
        // files would grow.
        long mapped = mappedIndexFiles();
        for (int i = 0; i < 5; i++) {
            total("paged");
        }
        assertEquals(mapped, mappedIndexFiles(), "each search closes its index reader");
    }

    @Test
    void publishOverDoipCreatesAndDeletesDoMetas() {
        // A create publish inserts the meta through DOIP; "published too" also contains the word,
        // which makes the count 2 before the delete publish and 1 after it.
        JsonObject create = json("{'type':'create','topicId':'t','fromRepo':'bdtest/p','doId':'bdtest/p/1','meta':{'doId':'bdtest/p/1','title':'published'}}");
        assertEquals(DoipResponseCode.Success, doip(portA, "Publish", create).header.parameters.response);
        regA.insertDoMeta("bdtest/p/10", "bdtest/p", json("{'doId':'bdtest/p/10','title':'published too'}"));
        assertEquals(2, total("published"));
        doip(portA, "Publish", json("{'type':'delete','topicId':'t','fromRepo':'bdtest/p','doId':'bdtest/p/1'}"));
        assertEquals(1, total("published"));
        assertEquals(1, regA.getDoCount("bdtest/p"));
    }

    @Test
    void subscribersOverDoipReceiveThisRegistrysMetasUntilTheyUnsubscribe() throws Exception {
        regA.deleteRepo("bdtest/RegB"); // a failed test may have left RegA subscribed to RegB, and the two would echo
        // Subscribes RegB to RegA's updateDoMeta topic, so every later insert into RegA is pushed
        // to RegB.
        JsonObject subscribe = json("{'topicId':'bdtest/RegA/updateDoMeta','subscriberId':'bdtest/RegB','subscribe':true}");
        assertEquals(DoipResponseCode.Success, doip(portA, "Subscribe", subscribe).header.parameters.response);
        regA.insertDoMeta("bdtest/RegA/n1", "bdtest/RegA", json("{'doId':'bdtest/RegA/n1','title':'noticed'}"));
        assertTrue(callRegB("[\"searchDo\",[{\"key\":\"title\",\"value\":\"noticed\",\"type\":\"MUST\"}],0,1]").contains("bdtest/RegA/n1"));
        regB.destroy();
        regB.waitFor();
        startRegB();
        // Waits for the restarted RegB to answer before inserting, so the push finds it listening;
        // the restart shows the subscription is kept on RegA's side.
        callRegB("[\"getInfo\"]");
        regA.insertDoMeta("bdtest/RegA/n3", "bdtest/RegA", json("{'doId':'bdtest/RegA/n3','title':'restarted'}"));
        assertTrue(callRegB("[\"searchDo\",[{\"key\":\"title\",\"value\":\"restarted\",\"type\":\"MUST\"}],0,1]").contains("bdtest/RegA/n3"));
        // The same message with subscribe set to false ends the subscription, after which RegB
        // finds nothing for the new title.
        subscribe.addProperty("subscribe", false);
        doip(portA, "Subscribe", subscribe);
        regA.insertDoMeta("bdtest/RegA/n2", "bdtest/RegA", json("{'doId':'bdtest/RegA/n2','title':'unnoticed'}"));
        assertTrue(callRegB("[\"searchDo\",[{\"key\":\"title\",\"value\":\"unnoticed\",\"type\":\"MUST\"}],0,1]").contains("\"total\":0"));
    }

    @Test
    void retrieveOverDoipPagesTheEventLog() {
        regA.insertDoMeta("bdtest/r/e1", "bdtest/r", json("{'doId':'bdtest/r/e1','title':'event'}"));
        // Retrieve pages the event log: total counts every event so far, and count 1 yields a body
        // array of exactly one event.
        DoipMessage page = doip(portA, "Retrieve", json("{'offset':0,'count':1}"));
        assertTrue(page.header.parameters.attributes.get("total").getAsInt() >= 1);
        assertEquals(1, JsonParser.parseString(page.body.getDataAsJsonString()).getAsJsonArray().size());
        // A request without an offset is declined.
        assertEquals(DoipResponseCode.Declined, doip(portA, "Retrieve", json("{'count':1}")).header.parameters.response);
    }

    @Test
    void searchOverDoipTakesPlainValues() {
        regA.insertDoMeta("bdtest/r/d1", "bdtest/r", json("{'doId':'bdtest/r/d1','title':'doip search'}"));
        regA.insertDoMeta("bdtest/r/d2", "bdtest/r", json("{'doId':'bdtest/r/d2','title':'doip search'}"));
        // Search over DOIP takes plain string values. Two matches with offset '1' and count '5'
        // give one result.
        DoipMessage found = doip(portA, "Search", json("{'title':'doip','offset':'1','count':'5'}"));
        JsonElement data = JsonParser.parseString(found.body.getDataAsJsonString()).getAsJsonObject().get("data");
        assertEquals(1, data.getAsJsonObject().getAsJsonArray("results").size());
        DoipMessage badOffset = doip(portA, "Search", json("{'title':'doip','offset':'x'}"));
        // A non-numeric offset is answered in the body with code 1; an offset past the matches
        // gives total 0; an object as a value makes the whole response Invalid.
        assertTrue(badOffset.body.getDataAsJsonString().contains("\"code\":1"));
        assertTrue(doip(portA, "Search", json("{'title':'doip','offset':'50'}")).body.getDataAsJsonString().contains("\"total\":0"));
        assertEquals(DoipResponseCode.Invalid, doip(portA, "Search", json("{'title':{'a':1}}")).header.parameters.response);
    }
}
