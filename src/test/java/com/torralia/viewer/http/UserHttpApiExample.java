/*
 * Walks the README flow once against a server reached through the proxy properties: it registers,
 * logs in, takes sessionid from the login JSON, then adds a camera, syncs and logs out with that
 * session, printing each raw answer and asserting nothing.
 */
package com.torralia.viewer.http;

import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example of the README, left out of a plain mvn test: with the stand-in started
 * (java stubs/UserServer.java 8080), run
 * mvn test -Dtest=UserHttpApiExample -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
 */
@RunWith(RobolectricTestRunner.class)
public class UserHttpApiExample {

    @Test
    public void run() throws Exception {
        UserHttpApi api = UserHttpApi.getInstance();
        System.out.println("reg: " + api.reg("me@mail.example", "secret", "", "key", 1));
        String login = api.login("me@mail.example", "secret", "", 1);
        System.out.println("login: " + login);
        // If login fails the answer lacks sessionid, so get returns null and getAsString throws.
        String session = JsonParser.parseString(login).getAsJsonObject().get("sessionid").getAsString();
        System.out.println("addCid: " + api.addCid(session, "CAM001", "admin", "1234"));
        System.out.println("synccid: " + api.synccid(session, "0"));
        System.out.println("logout: " + api.logout(session));
    }
}
