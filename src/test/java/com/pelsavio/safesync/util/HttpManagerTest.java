package com.pelsavio.safesync.util;

import static org.junit.Assert.assertEquals;

import com.pelsavio.safesync.humyo.HumyoApi;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.humyo.RequestStatus;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    @Test(timeout = 30000)
    public void emptyRepliesGiveTheirConnectionsBack() throws Exception {
        StubServer stub = StubServer.start();
        stub.addAccount("ann@example.com", "secret123");
        HttpGet login = new HttpGet(String.format(HumyoConstant.LOGIN_URL, "ann%40example.com", "secret123"));
        HumyoApi.getInstance().getReqMap().put("job", new RequestStatus(login));
        HumyoApi.getInstance().login(login, "job");

        String missing = HumyoConstant.SERVER_HOST_URL + stub.uri("ann@example.com", "missing.txt");
        for (int i = 0; i < 15; i++) {
            assertEquals(404, HttpManager.execute(new HttpGet(missing), "job").getStatusLine().getStatusCode());
        }
    }

    @Test(timeout = 30000)
    public void expiredSessionsGiveTheirConnectionsBack() throws Exception {
        StubServer stub = StubServer.start();
        stub.addAccount("ann@example.com", "secret123");
        SharedFileControl.setContext(RuntimeEnvironment.getApplication());
        SharedFileControl.setAccount("ann@example.com");
        SharedFileControl.setPassword("secret123");
        String home = HumyoConstant.SERVER_HOST_URL + stub.uri("ann@example.com", "");
        HumyoApi.getInstance().getReqMap().put("job", new RequestStatus(new HttpGet(home)));

        for (int i = 0; i < 15; i++) {
            stub.forgetSessions();
            HttpResponse listing = HttpManager.execute(new HttpGet(home), "job");
            assertEquals(200, listing.getStatusLine().getStatusCode());
            listing.getEntity().consumeContent();
        }
    }
}
