/*
 * Runs the configuration HTTP endpoints against an in-process ZooKeeper server, with no real
 * servlet container. One static setup starts the server, points the backend at it through system
 * properties, builds the web context from BackendContext and wraps it in MockMvc. Every test then
 * posts key/value pairs and reads them back as a JSON map, either for the common scope or for a
 * named application. All tests share that server and its stored data for the whole class, so
 * assertions avoid depending on what other tests wrote.
 */
package im.dadoo.tower.backend.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import im.dadoo.tower.backend.context.BackendContext;

import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * <pre>
 * im.dadoo.tower.backend.controller.ConfigControllerTest
 * </pre>
 *
 */
public class ConfigControllerTest {

    ////////////////////////////////////////////////////////// fields definition
    private static TestingServer zkServer;

    private static AnnotationConfigWebApplicationContext context;

    private static MockMvc mockMvc;

    ////////////////////////////////////////////////////////// main logic
    @BeforeClass
    public static void start() throws Exception {
        zkServer = new TestingServer();
        // Set before refresh, so beans built during startup can see the test server's address.
        System.setProperty("tower.zookeeper.address", zkServer.getConnectString());
        // Curator reads this as its default connection timeout in milliseconds, so the
        // stopped-server test fails fast instead of waiting for the default.
        System.setProperty("curator-default-connection-timeout", "500");
        context = new AnnotationConfigWebApplicationContext();
        // MockMvc needs a web application context that has a servlet context, so a mock one stands
        // in for a container.
        context.setServletContext(new MockServletContext());
        context.register(BackendContext.class);
        context.refresh();
        mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closing the context before the server lets its clients disconnect while ZooKeeper is
        // still reachable.
        context.close();
        zkServer.close();
    }

    /**
     * Returns the raw status instead of asserting it, so callers can expect either 200 or 400.
     */
    private static int insert(String url, String key, String value) throws Exception {
        return mockMvc.perform(post(url).param("key", key).param("value", value)).andReturn().getResponse().getStatus();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> map(String url) throws Exception {
        // The status and the JSON content type are checked before parsing, so a failed read never
        // yields a silently empty map.
        String json = mockMvc.perform(get(url)).andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
        return new ObjectMapper().readValue(json, Map.class);
    }

    @Test
    public void commonValuesComeBackTogetherAsJson() throws Exception {
        assertEquals(200, insert("/config/common", "timeout", "30"));
        assertEquals(200, insert("/config/common", "host", "db.local"));

        Map<String, String> common = map("/config/common");
        assertEquals("30", common.get("timeout"));
        assertEquals("db.local", common.get("host"));
    }

    @Test
    public void customValuesStayWithTheirApplication() throws Exception {
        assertEquals(200, insert("/config/custom/billing", "currency", "EUR"));
        assertEquals(200, insert("/config/custom/billing", "rate", "0.2"));

        Map<String, String> billing = map("/config/custom/billing");
        assertEquals("EUR", billing.get("currency"));
        assertEquals("0.2", billing.get("rate"));
        assertFalse(map("/config/custom/shipping").containsKey("currency"));
    }

    @Test
    public void blankOrNestedKeyOrMissingValueIsRefusedAndStoresNothing() throws Exception {
        // Other tests may already have added common keys, so the count is compared before and
        // after rather than to a fixed number.
        int before = map("/config/common").size();
        assertEquals(400, insert("/config/common", "  ", "x"));
        assertEquals(400, insert("/config/common", "db/url", "x"));
        assertEquals(400, insert("/config/custom/billing", "db/url", "x"));
        // The value parameter is left out entirely, not just empty.
        assertEquals(400, mockMvc.perform(post("/config/common").param("key", "lonely")).andReturn().getResponse().getStatus());
        assertEquals(400, insert("/config/custom/billing", "", "x"));
        assertEquals(before, map("/config/common").size());
    }

    @Test
    public void secondInsertOverwritesTheValue() throws Exception {
        assertEquals(200, insert("/config/common", "retries", "1"));
        assertEquals(200, insert("/config/common", "retries", "5"));
        assertEquals("5", map("/config/common").get("retries"));
    }

    @Test
    public void unreadableZooKeeperIsNoEmptySuccess() throws Exception {
        // Stop keeps the port, so restart brings the server back at the same connect string the
        // context already uses.
        zkServer.stop();
        try {
            mockMvc.perform(get("/config/common")).andExpect(status().isServiceUnavailable());
            mockMvc.perform(get("/config/custom/billing")).andExpect(status().isServiceUnavailable());
        } finally {
            // Restarting in finally keeps the server up for tests that run afterwards, whatever
            // their order.
            zkServer.restart();
        }
    }

}
