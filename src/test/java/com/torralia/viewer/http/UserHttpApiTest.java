/*
 * Starts stubs/UserServer.java once per class as a child JVM on a free port and points the
 * http.proxy properties at it, so the client's requests reach it. Every test registers its own
 * account from a shared counter, so none depends on order although the server keeps its state in
 * memory for the whole run. Answers are parsed into Answer and checked by ret_code or by the
 * fields they carry.
 */
package com.torralia.viewer.http;

import static com.torralia.viewer.http.JsonReturnCode.account_exist;
import static com.torralia.viewer.http.JsonReturnCode.account_nothing;
import static com.torralia.viewer.http.JsonReturnCode.code_succ;
import static com.torralia.viewer.http.JsonReturnCode.not_authority;
import static com.torralia.viewer.http.JsonReturnCode.not_cidinfo;
import static com.torralia.viewer.http.JsonReturnCode.not_login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The requests of UserHttpApi and HttpApi against the stand-in of stubs/, which the tests start and reach as their proxy. */
@RunWith(RobolectricTestRunner.class)
public class UserHttpApiTest {

    /**
     * Gson sets only the fields present in the JSON, so isprouser keeps -1 when it is absent and a
     * real 0 from the server stays distinguishable; cids stays null unless the answer lists
     * cameras.
     */
    public static class Answer extends HttpResponse {
        int ret_code;
        String sessionid;
        int isprouser = -1;
        Camera[] cids;
    }

    static class Camera {
        String cid;
        String cuser;
    }

    private static Process server;
    private static int accounts;
    private final UserHttpApi api = UserHttpApi.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        // The path is relative, so the tests must run from the project root; port 0 lets the
        // server pick a free one.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UserServer.java", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(':') + 1));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static Answer answer(String text) {
        return new Answer().deSerialize(text, Answer.class);
    }

    private static String account() {
        return "user" + ++accounts + "@mail.example";
    }

    /**
     * Ignores the reg answer; an empty cid registers the account with no camera.
     */
    private String registered(String cid) throws Exception {
        String account = account();
        api.reg(account, "pw", cid, "key", 1);
        return account;
    }

    /**
     * Logs in a freshly registered account; the result is null if that login did not succeed.
     */
    private String session(String cid) throws Exception {
        return answer(api.login(registered(cid), "pw", "", 1)).sessionid;
    }

    /**
     * Formats each synced camera as cid/cuser, space-separated and trimmed: no cameras give an
     * empty string, and a camera registered without a user gives CID1/.
     */
    private String cids(String session) throws Exception {
        StringBuilder cids = new StringBuilder();
        for (Camera camera : answer(api.synccid(session, "0")).cids) {
            cids.append(camera.cid).append('/').append(camera.cuser).append(' ');
        }
        return cids.toString().trim();
    }

    @Test
    public void reg() throws Exception {
        assertEquals(code_succ, answer(api.reg(account(), "pw", "", "key", 1)).ret_code);
    }

    @Test
    public void login() throws Exception {
        Answer login = answer(api.login(registered(""), "pw", "", 1));
        assertEquals(code_succ, login.ret_code);
        assertNotNull(login.sessionid);
        String account = account();
        // A password holding a quote and a backslash checks that the JSON escaping survives the
        // round trip; its prefix my alone must be refused.
        api.reg(account, "my\"pw\\", "", "key", 1);
        assertEquals(not_authority, answer(api.login(account, "my", "", 1)).ret_code);
        assertEquals(code_succ, answer(api.login(account, "my\"pw\\", "", 1)).ret_code);
    }

    @Test
    public void loginThroughAnotherService() throws Exception {
        assertNotNull(answer(api.loginToTcl(account(), "token", "", 1)).sessionid);
        assertNotNull(answer(api.loginWithOther(account(), "token", "FB", "nick", 1, "", 1)).sessionid);
        // An empty token is refused, while any non-empty one above opened a session for a
        // never-registered account.
        assertEquals(not_authority, answer(api.loginToTcl(account(), "", "", 1)).ret_code);
    }

    @Test
    public void logout() throws Exception {
        String session = session("");
        assertEquals(code_succ, answer(api.logout(session)).ret_code);
        assertEquals(not_login, answer(api.synccid(session, "0")).ret_code);
    }

    @Test
    public void retrieve() throws Exception {
        assertEquals(code_succ, answer(api.retrieve(registered(""))).ret_code);
    }

    @Test
    public void synccidListsTheCameraGivenAtReg() throws Exception {
        assertEquals("CID1/", cids(session("CID1")));
    }

    @Test
    public void addCid() throws Exception {
        String session = session("");
        assertEquals(code_succ, answer(api.addCid(session, "CID2", "admin", "secret")).ret_code);
        assertEquals("CID2/admin", cids(session));
    }

    @Test
    public void cidUpdate() throws Exception {
        String session = session("CID3");
        assertEquals(code_succ, answer(api.cid_update(session, "CID3", "guest", "secret")).ret_code);
        assertEquals("CID3/guest", cids(session));
    }

    @Test
    public void delCid() throws Exception {
        String session = session("CID4");
        // delCid takes the camera id first and the session second, unlike addCid.
        assertEquals(code_succ, answer(api.delCid("CID4", session)).ret_code);
        assertEquals("", cids(session));
    }

    @Test
    public void checkProVersionAnswersUnpaid() throws Exception {
        assertEquals(0, answer(api.checkProVersion(session(""))).isprouser);
    }

    @Test
    public void getCidByCodeIsRefused() throws Exception {
        assertEquals(not_cidinfo, answer(api.getCidByCode("CODE")).ret_code);
    }

    @Test
    public void sendTestEmail() throws Exception {
        assertEquals(code_succ, answer(api.send_testEmail("me@mail.example", "CID5")).ret_code);
    }

    /**
     * Anonymous HttpRequest returning a fixed method, URL and body; GET passes a null body.
     */
    private static HttpRequest request(String method, String url, String body) {
        return new HttpRequest() {
            public String requestMethod() { return method; }
            public String requestUrl() { return url; }
            public String requestBody() { return body; }
        };
    }

    @Test
    public void doHttpRequestByPostAndGet() throws Exception {
        String account = registered("");
        HttpApi http = HttpApi.getInstance();
        String body = "{\"account\":\"" + account + "\",\"password\":\"pw\"}";
        // The same login by POST with a JSON body and by GET with query fields must both yield a
        // session.
        assertNotNull(http.doHttpRequest(request("POST", "http://testweb.example/user/login", body), Answer.class).sessionid);
        String url = "http://testweb.example/user/login?account=" + account + "&password=pw";
        assertNotNull(http.doHttpRequest(request("GET", url, null), Answer.class).sessionid);
    }

    @Test
    public void sendHttpGet() throws Exception {
        // A separate plain server on a free port whose whole answer is the 5 bytes hello, so
        // sendHttpGet must return the body text as is.
        HttpServer text = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        text.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        text.start();
        try {
            assertEquals("hello", HttpApi.getInstance().sendHttpGet("http://127.0.0.1:" + text.getAddress().getPort() + "/"));
        } finally {
            // Stopped in finally so a failed assertion still frees the port.
            text.stop(0);
        }
    }

    @Test
    public void accountAndSessionErrors() throws Exception {
        String account = registered("CID6");
        String session = answer(api.login(account, "pw", "", 1)).sessionid;
        // Expected codes, in order: re-registering an existing account, login and retrieve for
        // unknown accounts, a wrong password, an unknown session, and updating or deleting CID7,
        // which this account never owned.
        assertArrayEquals(new int[] {account_exist, account_nothing, account_nothing, not_authority, not_login,
                not_cidinfo, not_cidinfo}, new int[] {
                answer(api.reg(account, "pw", "", "key", 1)).ret_code,
                answer(api.login(account(), "pw", "", 1)).ret_code,
                answer(api.retrieve(account())).ret_code,
                answer(api.login(account, "wrong", "", 1)).ret_code,
                answer(api.addCid("no-session", "CID7", "admin", "pw")).ret_code,
                answer(api.cid_update(session, "CID7", "admin", "pw")).ret_code,
                answer(api.delCid("CID7", session)).ret_code});
    }

    @Test
    public void doHttpRequestErrorsAnswerNull() {
        HttpApi http = HttpApi.getInstance();
        // A null request, a PUT and a URL the server answers with 404 must each give null rather
        // than throw.
        assertNull(http.doHttpRequest(null, Answer.class));
        assertNull(http.doHttpRequest(request("PUT", "http://testweb.example/user/login", "{}"), Answer.class));
        assertNull(http.doHttpRequest(request("POST", "http://testweb.example/other", "{}"), Answer.class));
    }
}
