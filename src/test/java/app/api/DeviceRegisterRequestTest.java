package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.jalvovia.HttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegisterRequestTest {

  @Test
  public void registersTheDeviceOnlyWithAKnownSessionToken() throws Exception {
    StubServer server = StubServer.start("{\"sessions\":[{\"token\":\"t1\",\"appUserId\":7,\"gameId\":1}]}");
    try {
      DeviceRegisterRequest request = new DeviceRegisterRequest("app", "device-1", "push-token");
      HttpClient http = new HttpClient();
      assertEquals(401, http.execute(request).statusCode);

      request.putHeader("auth-token", "t1");
      assertEquals(200, http.execute(request).statusCode);
      assertTrue(request.isSuccess());
      JSONObject device = server.rows("devices").getJSONObject(0);
      assertEquals("push-token", device.getString("registration_token"));
      assertEquals(7, device.getLong("appUserId"));
    } finally {
      server.stop();
    }
  }
}
