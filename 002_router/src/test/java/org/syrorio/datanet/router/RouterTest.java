/*
 * Starts the router in this JVM from router-test.json and drives it over IRP. The config preloads
 * repositories, a repository proxy, a lower router, a signature index entry, another-scheme router
 * and two DOs. Each send opens a new client that signs as a given identity (bdtest/client1 unless
 * stated) and closes it afterwards. The tests cover resolve (11 and 121), create (110), batch
 * create (120), update (117), delete (111) and offset queries (802). They also cover child-router
 * verification and the static rules of CommonServerHandler. All tests share one router and its
 * tables.
 */
package org.syrorio.datanet.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.syrorio.datanet.router.irp.CommonServerHandler;
import org.syrorio.irp.client.IrpRouterClientImpl;
import org.syrorio.irp.irplib.core.IrpForRouterRequest;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;

/** The router over IRP, started by Router.main. */
class RouterTest {
    /**
     * CHILD_PUB is the uncompressed point G·CHILD_KEY in hex, the form Config.verify decodes. sign
     * uses CHILD_KEY, so signatures it makes check out against CHILD_PUB.
     */
    static final BigInteger CHILD_KEY = new BigInteger("df1a740a4b3804828ff9d456db06771cfe5dc4bc9d3bb5da31d908a6a74a3f4d", 16);
    static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    static final String CHILD_PUB = Hex.toHexString(SM2.getG().multiply(CHILD_KEY).normalize().getEncoded(false));
    /**
     * lowerRouter stays bound for the whole run, so TCP connections to lowerAddress succeed; the
     * status test expects bdtest.child to be marked online.
     */
    static ServerSocket lowerRouter;
    static int port;
    static String lowerAddress;

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startRouter() throws Exception {
        lowerRouter = new ServerSocket(0);
        lowerAddress = "127.0.0.1:" + lowerRouter.getLocalPort();
        port = freePort();
        // repo1's address takes a port from freePort whose socket is already closed, so nothing
        // listens there, and the status test expects repo1 to be offline. Its two otherAddrs are
        // what randomByDoidHash picks from. The index key "child|<public key>" is the exact text a
        // child router signs to be verified.
        String config = ("{'name':'root','prefix':'bdtest','ip':'127.0.0.1','port':" + port + ",'scheme':'doip://',"
                + "'strategy':'randomByDoidHash','bindRepo':true,'flex':true,'tables':{"
                + "'repo':{'bdtest/repo1':{'doId':'bdtest/repo1','name':'repo1','address':'tcp://127.0.0.1:" + freePort() + "',"
                + "'version':'2.1','owner':'bdtest/client1','otherAddrs':[{'value':'tcp://h:1'},{'value':'tcp://h:2'}]},"
                + "'bdtest/repo2':{'doId':'bdtest/repo2','name':'repo2','owner':'bdtest/client2'},"
                + "'bdtest/AuditProxy':{'doId':'bdtest/AuditProxy','name':'audit'}},"
                + "'repoProxy':{'bdtest/old':'bdtest/repo1'},"
                + "'lrs':{'bdtest.child':{'doId':'bdtest.child','name':'child','address':'" + lowerAddress + "'}},"
                + "'index':{'child|" + CHILD_PUB + "':'bdtest.child'},"
                + "'otherURIRouter':{'http':{'address':'127.0.0.1:9'}},"
                + "'do':{'bdtest/repo1/doc1':{'repoId':'bdtest/repo1','title':'first'},'bdtest/old/doc2':{'repoId':'bdtest/old'}}}}")
                .replace('\'', '"');
        Files.writeString(Path.of("router-test.json"), config);
        Router.main(new String[] {"router-test.json"});
    }

    /**
     * A new client per call signs as the given identity; finally closes it even when the send
     * throws.
     */
    static IrpResponse send(String signer, IrpMessage request) throws Exception {
        IrpRouterClientImpl client = new IrpRouterClientImpl(signer, "tcp://127.0.0.1:" + port, null);
        client.connect();
        try {
            return (IrpResponse) client.sendMessage(request);
        } finally {
            client.close();
        }
    }

    static IrpResponse send(int opCode, String doid, Map<String, String> values) throws Exception {
        return send("bdtest/client1", new IrpRequest(opCode, doid, values));
    }

    static String message(IrpResponse response) {
        return new String(response.responseMessage, StandardCharsets.UTF_8);
    }

    /**
     * Asserts response code 1, which these tests treat as success, and returns the DOID the router
     * assigned.
     */
    static String create(Map<String, String> values) throws Exception {
        IrpResponse response = send(110, null, values);
        assertEquals(1, response.header.responseCode);
        return response.doid;
    }

    /**
     * Makes an SM2 signature with CHILD_KEY and fresh randomness, returned as hex. The checked
     * exception is rethrown unchecked so callers need no handler.
     */
    static String sign(String data) {
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(CHILD_KEY,
                new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH())), new SecureRandom()));
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        signer.update(bytes, 0, bytes.length);
        try {
            return Hex.toHexString(signer.generateSignature());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void resolvesStoredDoWithItsRepositoryAndAddressPickedByHash() throws Exception {
        // floorMod(hash, 2) is 0 or 1, so adding 1 gives the port of h:1 or h:2, whichever the
        // router should have picked. doc2 is stored under bdtest/old, which repoProxy maps to
        // repo1, so its repoInfo names repo1.
        IrpResponse response = send(11, "bdtest/repo1/doc1", null);
        assertEquals(1, response.header.responseCode);
        assertEquals("first", response.getDoidValuesByMap().get("title"));
        JsonObject repoInfo = JsonParser.parseString(response.getDoidValuesByMap().get("repoInfo")).getAsJsonObject();
        assertEquals("tcp://h:" + (Math.floorMod("bdtest/repo1/doc1".hashCode(), 2) + 1), repoInfo.get("address").getAsString());
        Map<String, String> proxied = send(121, "doip://bdtest/old/doc2", null).getDoidValuesByMap();
        assertTrue(proxied.get("repoInfo").contains("\"name\":\"repo1\""));
    }

    @Test
    void resolvesPrefixesAndDelegatesWhatLiesElsewhere() throws Exception {
        // The bare prefix resolves to the root router's own info, and the child prefix to its lrs
        // record. A DOID under the child answers code 3 with the child's address to ask instead.
        // An http DOID gets the otherURIRouter address, an unknown DOID gets code 2, and a null
        // DOID gets an error message.
        assertEquals("root", send(121, "bdtest", null).getDoidValuesByMap().get("name"));
        assertEquals("child", send(11, "bdtest.child", null).getDoidValuesByMap().get("name"));
        IrpResponse lower = send(11, "bdtest.child/x", null);
        assertEquals(3, lower.header.responseCode);
        assertEquals(lowerAddress, lower.getDoidValuesByMap().get("address"));
        assertEquals("127.0.0.1:9", send(11, "http://site/x", null).getDoidValuesByMap().get("address"));
        IrpResponse unknown = send(11, "bdtest/repo1/none", null);
        assertEquals(2, unknown.header.responseCode);
        assertEquals("no such do", message(unknown));
        assertEquals("doid resolution failed:unknown doid type!", message(send(11, null, null)));
    }

    @Test
    void createsBoundAndFlexDoidsButNotForUnregisteredRepositories() throws Exception {
        // A bound create puts the new DOID under the repository, and the signer becomes its owner.
        String bound = create(Map.of("repoId", "bdtest/repo1"));
        assertTrue(bound.startsWith("bdtest/repo1/"));
        assertEquals("bdtest/client1", send(11, bound, null).getDoidValuesByMap().get("owner"));
        // With flex enabled, any signer can create a chosen DOID under the prefix; nanoTime keeps
        // the name unused from one run to the next.
        String flex = "bdtest/flex" + System.nanoTime();
        assertEquals(flex, send("someone", new IrpRequest(110, flex, Map.of("k", "v"))).doid);
        // A signer that does not own repo1 gets the same "no such repo" answer as a repository
        // that does not exist.
        IrpResponse stranger = send("bdtest/client", new IrpRequest(110, "x/y", Map.of("repoId", "bdtest/repo1")));
        assertEquals("no such repo", message(stranger));
        assertEquals("no such repo", message(send(110, null, Map.of("repoId", "bdtest/nothing"))));
    }

    @Test
    void batchCreatesUpTo128Doids() throws Exception {
        // createNumber 3 yields three new DOIDs, while doc1 named in the request keeps its stored
        // title. 129 is refused with code 2.
        IrpRequest request = new IrpRequest(120, "bdtest/repo1/doc1", Map.of("repoId", "bdtest/repo1"));
        request.createNumber = 3;
        JsonArray doids = JsonParser.parseString(send("bdtest/client1", request).getDoidValuesByMap().get("doids")).getAsJsonArray();
        assertEquals(3, doids.size());
        assertEquals(1, send(11, doids.get(2).getAsString(), null).header.responseCode);
        assertEquals("first", send(11, "bdtest/repo1/doc1", null).getDoidValuesByMap().get("title"));
        request.createNumber = 129;
        assertEquals(2, send("bdtest/client1", request).header.responseCode);
    }

    @Test
    void updatesKnownDoidsOfOwnRepository() throws Exception {
        String doid = create(Map.of("repoId", "bdtest/repo1", "title", "old"));
        // Only the owner updating within its own repository gets code 1. An unknown DOID, a
        // non-owner signer, or the owner of another repository naming its own repo all get code 2.
        assertEquals(1, send(117, doid, Map.of("repoId", "bdtest/repo1", "title", "new")).header.responseCode);
        assertEquals("new", send(11, doid, null).getDoidValuesByMap().get("title"));
        assertEquals(2, send(117, "bdtest/repo1/none", Map.of("repoId", "bdtest/repo1")).header.responseCode);
        assertEquals(2, send("bdtest/stranger", new IrpRequest(117, doid, Map.of("repoId", "bdtest/repo1"))).header.responseCode);
        assertEquals(2, send("bdtest/client2", new IrpRequest(117, doid, Map.of("repoId", "bdtest/repo2"))).header.responseCode);
    }

    @Test
    void deletesKnownDoids() throws Exception {
        String doid = create(Map.of("repoId", "bdtest/repo1"));
        // A non-owner cannot delete. After a delete, both resolving and deleting again answer "no
        // such do".
        assertEquals(2, send("bdtest/stranger", new IrpRequest(111, doid, null)).header.responseCode);
        assertEquals(1, send(111, doid, null).header.responseCode);
        assertEquals("no such do", message(send(11, doid, null)));
        assertEquals("no such do", message(send(111, doid, null)));
    }

    @Test
    void queriesIdentifiersByOffsetWithinTheWindow() throws Exception {
        // count in the reply is the number of items returned, so an offset of total - 1 with count
        // 5 gives 1. count 127 is allowed, while 128, a negative offset or a missing argument are
        // refused with the messages shown. The routerInfo key returns the root info and the
        // AuditProxy record.
        Map<String, String> page = send(802, null, Map.of("offset", "1", "count", "2")).getDoidValuesByMap();
        assertEquals("2", page.get("count"));
        int total = Integer.parseInt(page.get("total"));
        assertEquals("1", send(802, null, Map.of("offset", String.valueOf(total - 1), "count", "5")).getDoidValuesByMap().get("count"));
        Map<String, String> byTime = send(802, null, Map.of("offset", "0", "count", "127", "queryByCreateTime", "true")).getDoidValuesByMap();
        assertTrue(byTime.get("data").contains("bdtest/repo1/doc1"));
        Map<String, String> info = send(802, null, Map.of("routerInfo", "")).getDoidValuesByMap();
        assertTrue(info.get("routerInfo").contains("\"doId\":\"bdtest\""));
        assertTrue(info.get("AuditProxy").contains("audit"));
        assertEquals("missing argument -- count", message(send(802, null, Map.of("offset", "0"))));
        assertEquals("missing argument -- offset", message(send(802, null, Map.of("count", "1"))));
        assertEquals("offset >=0", message(send(802, null, Map.of("offset", "-1", "count", "1"))));
        assertEquals("count <128", message(send(802, null, Map.of("offset", "0", "count", "128"))));
    }

    @Test
    void verifiesChildRoutersBySm2Signature() throws Exception {
        // Signing "child|<public key>" returns the child's prefix and port. A signature over other
        // text fails, and a name with no index entry answers "no such other".
        Map<String, String> verified = send("x", new IrpForRouterRequest(CHILD_PUB, "child", sign("child|" + CHILD_PUB))).getDoidValuesByMap();
        assertEquals("bdtest.child", verified.get("prefix"));
        assertEquals(String.valueOf(lowerRouter.getLocalPort()), verified.get("port"));
        assertTrue(message(send("x", new IrpForRouterRequest(CHILD_PUB, "child", sign("other")))).contains("verify the router signInfo failed"));
        assertTrue(message(send("x", new IrpForRouterRequest(CHILD_PUB, "other", sign("other|" + CHILD_PUB)))).contains("no such other"));
    }

    @Test
    void operationsWithoutCodeAnswerAnError() throws Exception {
        // 211 to 215 and the unknown 999 all answer code 2 and echo the request's op code.
        for (int opCode : new int[] {211, 212, 213, 214, 215, 999}) {
            IrpResponse response = send(opCode, "bdtest", null);
            assertEquals(2, response.header.responseCode);
            assertEquals(opCode, response.header.opCode);
        }
    }

    @Test
    void statusCheckerMarksLowerRoutersAndRepositories() throws Exception {
        // The status checks run in the background, so the test waits up to 100 × 100 ms for both
        // records to gain a status field.
        for (int i = 0; i < 100 && (Global.repoStorage.get("bdtest/repo1").indexOf("status") < 0
                || Global.lRSStorage.get("bdtest.child").indexOf("status") < 0); i++) {
            Thread.sleep(100);
        }
        assertTrue(Global.lRSStorage.get("bdtest.child").contains("\"status\":\"online\""));
        assertTrue(Global.repoStorage.get("bdtest/repo1").contains("\"status\":\"offline\""));
    }

    @Test
    void resolveInternalGivesResultAndData() {
        // result says whether the DO was found, and data is always JSON text: the stored DO, a "no
        // such do" message, or for a DOID under the child, a delegation carrying the child's
        // address.
        JsonObject stored = CommonServerHandler.resolveInternal("bdtest/repo1/doc1");
        assertEquals("success", stored.get("result").getAsString());
        assertTrue(stored.get("data").getAsString().contains("\"doId\":\"bdtest/repo1/doc1\""));
        assertEquals("{\"msg\":\"no such do\"}", CommonServerHandler.resolveInternal("bdtest/repo1/none").get("data").getAsString());
        assertTrue(CommonServerHandler.resolveInternal("bdtest.child/x").get("data").getAsString().contains(lowerAddress));
    }

    @Test
    void routingRules() {
        // A DOID belongs to this router unless it falls under a lower prefix such as bdtest.c/x.
        // getTargetDoid turns null into "", strips a leading "0.NA/", and otherwise keeps the
        // first two parts, as in "a.b/c/d" giving "a.b/c".
        assertTrue(CommonServerHandler.isRightRouterServer("bdtest.c"));
        assertTrue(CommonServerHandler.isRightRouterServer("bdtest/x"));
        assertFalse(CommonServerHandler.isRightRouterServer("bdtest.c/x"));
        assertEquals("", CommonServerHandler.getTargetDoid(null));
        assertEquals("x.y", CommonServerHandler.getTargetDoid("0.NA/x.y"));
        assertEquals("a.b/c", CommonServerHandler.getTargetDoid("a.b/c/d"));
        Config.NodeInfo n0 = new Config.NodeInfo();
        Config.NodeInfo n1 = new Config.NodeInfo();
        // The assert checks that this DOID's hash is negative and odd; a plain % 2 would give -1,
        // yet naiveHash must still pick the second node.
        String negative = "bdtest/" + "polygenelubricants";
        assertTrue(negative.hashCode() % 2 != 0 && negative.hashCode() < 0);
        assertEquals(n1, CommonServerHandler.naiveHash(List.of(n0, n1), negative));
    }

    @Test
    void delegationGoesToUpperRoutersAndClusterNodes() {
        Config root = Global.config;
        try {
            Global.config = new Config(JsonParser.parseString("{'prefix':'bdtest.sub','ip':'127.0.0.1','port':1,'scheme':'doip://',"
                    + "'upperIP':'127.0.0.1','upperPort':7,'nodeID':'n0','cluster':[{'nodeID':'n0','routerURI':'tcp://n0'},"
                    + "{'nodeID':'n1','routerURI':'tcp://n1'}]}").getAsJsonObject());
            assertEquals(lowerAddress, CommonServerHandler.resolve("bdtest.child/x").getDoidValuesByMap().get("address"));
            assertEquals("127.0.0.1:7", CommonServerHandler.resolve("other/x").getDoidValuesByMap().get("address"));
            String remote = Math.floorMod("bdtest.sub/a".hashCode(), 2) == 1 ? "bdtest.sub/a" : "bdtest.sub/b";
            assertEquals("tcp://n1", CommonServerHandler.resolve(remote).getDoidValuesByMap().get("address"));
            Global.config = new Config(JsonParser.parseString("{'prefix':'bdtest.sub','ip':'127.0.0.1','port':1}").getAsJsonObject());
            assertEquals("127.0.0.1:1", CommonServerHandler.resolve("other/x").getDoidValuesByMap().get("address"));
        } finally {
            Global.config = root;
        }
    }
}
