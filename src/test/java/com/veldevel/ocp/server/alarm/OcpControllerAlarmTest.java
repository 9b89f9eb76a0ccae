/*
 * Sends monitor messages through the test base's request helper and checks delivery on each
 * channel. A GreenMail SMTP server receives mail, and an in-process gateway stub records SMS and
 * robot posts. Both services start once for the class on free ports. Before each test, the channel
 * settings are pointed at them through the property service; after each test, the host and URL
 * settings are blanked. A type with no service must be refused with the offered types in the
 * message.
 */
package com.veldevel.ocp.server.alarm;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.server.OcpTestBase;
import com.veldevel.stubs.alarm.AlarmGatewayStub;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The v2.2 send-message route with each channel's outside service stood in for. */
class OcpControllerAlarmTest extends OcpTestBase {

    /**
     * Shared by all tests. It is started in startServices and stopped in stopServices, so its SMTP
     * port is known only after startup.
     */
    private static GreenMail mailServer;
    private static AlarmGatewayStub gateway;

    @Autowired
    private PropertyService propertyService;

    @BeforeAll
    static void startServices() throws IOException {
        mailServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mailServer.start();
        // Port 0 lets the stub take a free port, and getBaseUrl carries the chosen one into the
        // channel URLs.
        gateway = AlarmGatewayStub.start(0);
    }

    @AfterAll
    static void stopServices() {
        mailServer.stop();
        gateway.close();
    }

    /**
     * Looks the property up by key and updates its running value by id. orElseThrow fails the test
     * at once if the key is not seeded, instead of leaving the channel unset.
     */
    private void setting(String key, String value) {
        propertyService.innerUpdateAndRefreshRunningProperty(propertyService.safeGetByKey(key).orElseThrow().getId(),
                value);
    }

    @BeforeEach
    void pointChannelsAtServices() {
        setting("ocp.alarm.legacy.mail.host", "127.0.0.1");
        // The SMTP port is dynamic, so it is read from the started server rather than written as a
        // constant.
        setting("ocp.alarm.legacy.mail.port", String.valueOf(mailServer.getSmtp().getPort()));
        setting("ocp.alarm.legacy.sms.url", gateway.getBaseUrl() + "/sms");
        setting("ocp.alarm.legacy.ding-robot.url", gateway.getBaseUrl() + "/ding_robot");
    }

    @AfterEach
    void unsetChannels() {
        // Only the host and URL keys are blanked; the mail port keeps the value set before the
        // test.
        List.of("mail.host", "sms.url", "ding-robot.url")
                .forEach(key -> setting("ocp.alarm.legacy." + key, ""));
    }

    @Test
    void mailAlarmArrivesAtTheMailServer() throws Exception {
        call(post("/services").param("Action", "SendMonitorMsg").param("type", "mail")
                .param("to_user", "dba@example.com, ops@example.com").param("content", "cluster c1 is down")
                .param("subject", "OCP alarm").param("alarm_id", "7")).andExpect(OK)
                .andExpect(jsonPath("$.Success").value(true))
                .andExpect(jsonPath("$.Data.alarmId").value(7))
                .andExpect(jsonPath("$.Data.receivers.length()").value(2));
        // Waits up to 5000 ms for two messages, one per address in to_user, matching the receivers
        // length of 2 asserted above.
        assertTrue(mailServer.waitForIncomingEmail(5000, 2));
        MimeMessage received = mailServer.getReceivedMessages()[0];
        assertEquals("OCP alarm", received.getSubject());
        assertTrue(GreenMailUtil.getBody(received).contains("cluster c1 is down"));
    }

    @Test
    void gatewayTypeArrivesAtItsGateway() throws Exception {
        // Uses the path form of the route, unlike the mail test, with Action still passed as a
        // parameter.
        call(post("/services/SendMonitorMsg").param("Action", "SendMonitorMsg").param("type", "sms")
                .param("to_user", "13800000000").param("content", "tenant t1 down").param("alarm_type", "tenant_down"))
                .andExpect(OK).andExpect(jsonPath("$.Data.type").value("sms"));
        // Takes the newest recorded message, because the stub is shared by the class and keeps
        // earlier ones.
        AlarmGatewayStub.Message last = gateway.getMessages().get(gateway.getMessages().size() - 1);
        assertEquals("sms", last.channel());
        assertEquals(List.of("13800000000"), last.body().get("receivers"));
        // Compares the three fields as one map so a single assertion shows every mismatch. No
        // subject was sent, so OCP2.0 is the value the service must fill in.
        assertEquals(Map.of("content", "tenant t1 down", "subject", "OCP2.0", "alarmType", "tenant_down"),
                Map.of("content", last.body().get("content"), "subject", last.body().get("subject"),
                        "alarmType", last.body().get("alarmType")));
    }

    @Test
    void typeWithoutServiceIsRefused() throws Exception {
        // The ivr type has no configured service; the error message must list the three offered
        // types.
        call(post("/services").param("Action", "SendMonitorMsg").param("type", "ivr").param("to_user", "13800000000")
                .param("content", "x")).andExpect(BAD_REQUEST).andExpect(error("ALARM_SEND_TYPE_NOT_SUPPORTED"))
                .andExpect(jsonPath("$.error.message").value(containsString("offered types: ding_robot, mail, sms")));
    }
}
