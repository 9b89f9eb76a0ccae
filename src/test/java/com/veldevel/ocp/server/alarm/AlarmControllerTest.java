/*
 * Drives the alarm HTTP API end to end on the cluster test base. One test ingests alarms directly
 * and follows them through browsing, resolving and analysis. Another takes over a cluster, creates
 * channels, subscriptions and a rule, then calls metric collection followed by rule evaluation to
 * raise and later clear an alarm, with delivery checked on a local SMTP server and a gateway stub.
 * The third covers groups, silencing filters, templates and the overview statistics. Each test
 * tags its data with a time-based run label or name so its queries match only its own rows.
 */
package com.veldevel.ocp.server.alarm;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.veldevel.ocp.alarm.service.OcpAlarmRuleServiceImpl;
import com.veldevel.ocp.monitor.collect.MetricCollector;
import com.veldevel.ocp.server.cluster.ClusterTestBase;
import com.veldevel.stubs.alarm.AlarmGatewayStub;

import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Alarms ingested, raised by a rule on collected metrics and sent through subscriptions; the settings around them. */
class AlarmControllerTest extends ClusterTestBase {

    private static final String A = "/api/v2/alarm";

    /**
     * The collector and rule service are called directly, so the test itself decides when metrics
     * are gathered and when rules are evaluated.
     */
    @Autowired
    private MetricCollector collector;
    @Autowired
    private OcpAlarmRuleServiceImpl rules;

    /**
     * Posts a level 3 Service-scope alarm and returns its id. Posting the same type and target
     * again returns the existing alarm.
     */
    private long ingest(String type, String target) throws Exception {
        return create(A + "/alarms", "{\"alarmType\":\"" + type + "\",\"appType\":\"OCP\",\"scope\":\"Service\","
                + "\"level\":3,\"target\":\"" + target + "\",\"summary\":\"disk almost full\"}");
    }

    @Test
    void alarmsIngestedBrowsedResolvedAndAnalyzed() throws Exception {
        // Run label shared by both targets, so queries by target or keyword return only this
        // test's two alarms.
        String run = "run=" + System.nanoTime();
        long id = ingest("disk_full", run + ",obj=a");
        ingest("disk_full", run + ",obj=b");
        // Repeating type and target yields the same alarm, which then reports count 2 with two
        // records.
        assertEquals(id, ingest("disk_full", run + ",obj=a"));
        call(get(A + "/alarms/actived").param("target", run)).andExpect(data("contents", hasSize(2)));
        // The cast lets the long id match the integer values read from the JSON list.
        call(get(A + "/events")).andExpect(data("contents[*].id", hasItem((int) id)));
        call(get(A + "/alarms").param("keyword", run)).andExpect(data("totalCount", 2));
        call(get(A + "/alarms/" + id)).andExpect(data("count", 2));
        call(get(A + "/alarms/" + id + "/records")).andExpect(data("page.totalElements", 2));
        // The test expects labels in target order, run then obj, so index 1 is obj.
        call(get(A + "/filters/labels").param("alarmId", "" + id)).andExpect(data("contents[1]", "obj"));
        // Resolving with a comment moves the alarm to the Inactive history, and its recover text
        // quotes the comment.
        call(post(A + "/alarms/" + id + "/resolve"), "{\"comment\":\"cleaned\"}").andExpect(OK);
        call(get(A + "/alarms/history").param("target", run).param("status", "Inactive"))
                .andExpect(data("contents[0].id", id));
        call(get(A + "/alarms/" + id + "/recover")).andExpect(data("description", "resolved by hand: cleaned"));
        call(get(A + "/menus")).andExpect(data("channelEnabled", true));
        call(get(A + "/alarms/999999999")).andExpect(error("COMMON_NOT_FOUND"));
        assertTrue(analysis(A + "/alarms/" + id + "/analyze").contains(run + ",obj=a"));
    }

    @Test
    void ruleOnCollectedMetricRaisesAlarmSentByMailAndWebhook() throws Exception {
        // A time-based cluster name keeps the target, channel, subscription and alarm type names
        // unique to this run.
        String name = "al" + System.currentTimeMillis();
        cluster(name, 60);
        // SMTP server on a dynamic port that receives the mail channel's messages. It is stopped
        // in finally, while the gateway stub is closed by the try-with-resources block.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try (AlarmGatewayStub gateway = AlarmGatewayStub.start(0)) {
            long mailChannel = create(A + "/channels", "{\"name\":\"m" + name + "\",\"type\":\"mail\",\"url\":"
                    + "\"smtp://127.0.0.1:" + mail.getSmtp().getPort() + "\",\"recipients\":[\"dba@example.com\"]}");
            long hook = create(A + "/channels", "{\"name\":\"h" + name + "\",\"type\":\"webhook\",\"url\":\""
                    + gateway.getBaseUrl() + "/webhook\"}");
            String type = "sessions_" + name;
            // The mail subscription matches only this rule's alarm type, and the webhook one
            // matches any type on this cluster target. One alarm therefore reaches both, and two
            // sent notifications are expected.
            long sub = create(A + "/subscriptions", "{\"name\":\"s" + name + "\",\"channelId\":" + mailChannel
                    + ",\"condition\":{\"subscriptionType\":\"ALARM_TYPE\",\"alarmTypes\":[\"" + type + "\"]}}");
            create(A + "/subscriptions", "{\"name\":\"w" + name + "\",\"channelId\":" + hook + ",\"condition\":{"
                    + "\"subscriptionType\":\"ALL\",\"targets\":[\"cluster=" + name + "\"]}}");
            // Rule body with %s slots for the operator and threshold. For example, formatting ">"
            // and 1e9 writes the threshold as 1.0E9, which is still a valid JSON number and is
            // read back as 1e9.
            String rule = "{\"alarmType\":\"" + type + "\",\"name\":\"Sessions\",\"appType\":\"OceanBase\","
                    + "\"scope\":\"Cluster\",\"level\":2,\"metric\":\"ob_sessions\",\"operator\":\"%s\",\"threshold\":"
                    + "%s,\"targets\":[\"cluster=" + name + "\"]}";
            // An unknown operator is rejected, >= 0 is accepted, and a second rule for the same
            // alarm type is refused.
            call(post(A + "/rules"), String.format(rule, "~", 0)).andExpect(error("COMMON_ILLEGAL_ARGUMENT"));
            call(post(A + "/rules"), String.format(rule, ">=", 0)).andExpect(OK);
            call(post(A + "/rules"), String.format(rule, ">=", 0)).andExpect(BAD_REQUEST);
            // Collection comes before evaluation so the rule sees a current ob_sessions value.
            // Because the threshold is >= 0, any non-negative session count raises the alarm.
            collector.collect();
            rules.evaluate();
            long id = id(call(get(A + "/alarms/actived").param("alarmType", type)), "$.data.contents[0].id");
            call(get(A + "/alarms/" + id)).andExpect(data("target", "cluster=" + name));
            assertEquals(1, mail.getReceivedMessages().length);
            assertEquals("webhook", gateway.getMessages().get(0).channel());
            call(get(A + "/alarms/" + id + "/notifications").param("status", "sent"))
                    .andExpect(data("contents", hasSize(2)));
            // A threshold of 1e9 makes the condition false on the next collect and evaluate, which
            // turns the alarm INACTIVE.
            call(put(A + "/rules/" + type), String.format(rule, ">", 1e9)).andExpect(OK);
            collector.collect();
            rules.evaluate();
            call(get(A + "/alarms/" + id)).andExpect(data("status", "INACTIVE"));
            call(get(A + "/rules").param("keyword", type)).andExpect(data("totalCount", 1));
            call(get(A + "/rules/" + type)).andExpect(data("threshold", 1e9));
            call(post(A + "/notifications"), "{\"channelId\":" + hook + ",\"title\":\"t\",\"content\":\"hello\"}")
                    .andExpect(data("status", "SENT"));
            // Test-send body filled with the channel type and URL. The sms channel pointing at the
            // gateway must succeed, and the mail channel pointing at port 1 on loopback must fail.
            String test = "{\"channel\":{\"name\":\"x\",\"type\":\"%s\",\"url\":\"%s\",\"recipients\":[\"a@b.c\"]},"
                    + "\"testNotification\":{\"title\":\"t\",\"content\":\"c\"}}";
            call(post(A + "/notifications/_test"), String.format(test, "sms", gateway.getBaseUrl() + "/sms"))
                    .andExpect(data("success", true));
            call(post(A + "/notifications/_test"), String.format(test, "mail", "smtp://127.0.0.1:1"))
                    .andExpect(data("success", false));
            call(get(A + "/channels")).andExpect(OK);
            call(get(A + "/channels/" + hook)).andExpect(data("type", "webhook"));
            call(get(A + "/subscriptions").param("keyword", name)).andExpect(data("totalCount", 2));
            // The update omits condition, and the read below expects subscriptionType ALL
            // afterwards.
            call(put(A + "/subscriptions/" + sub), "{\"name\":\"s" + name + "\",\"channelId\":" + mailChannel
                    + ",\"enabled\":false}").andExpect(data("enabled", false));
            call(get(A + "/subscriptions/" + sub)).andExpect(data("condition.subscriptionType", "ALL"));
            call(delete(A + "/subscriptions/" + sub)).andExpect(OK);
            call(delete(A + "/channels/" + hook)).andExpect(OK);
            // An alarm is still ingested after the webhook channel and mail subscription are
            // deleted. The rules for the type are then removed by list, and the rule lookup must
            // give 404.
            ingest("after_" + type, "cluster=" + name);
            call(delete(A + "/rules"), "{\"alarmTypes\":[\"" + type + "\"]}").andExpect(OK);
            call(get(A + "/rules/" + type)).andExpect(NOT_FOUND);
        } finally {
            mail.stop();
        }
    }

    @Test
    void groupsFiltersTemplatesAndOverview() throws Exception {
        String run = "run=" + System.nanoTime();
        // Alarm type unique per run. It gets a level 4 rule with no metric, which the groups,
        // filter and templates below refer to.
        String type = "silenced_" + System.nanoTime();
        long g1 = create(A + "/groups", "{\"name\":\"g1" + run + "\"}");
        create(A + "/groups", "{\"name\":\"g2" + run + "\"}");
        // Group names must be unique, so reusing g1's name gives 400.
        call(post(A + "/groups"), "{\"name\":\"g1" + run + "\"}").andExpect(BAD_REQUEST);
        create(A + "/rules", "{\"alarmType\":\"" + type + "\",\"name\":\"Silenced\",\"level\":4}");
        call(post(A + "/groups/alarmTypes"), "{\"alarmGroupIds\":[" + g1 + "],\"alarmTypes\":[\"" + type + "\"]}");
        // Cloning g1 copies its alarm types, so the rule's groupName lists both group names
        // comma-joined, g1 first.
        long copy = create(A + "/groups/" + g1 + "/clone", "{\"name\":\"g3" + run + "\"}");
        call(get(A + "/groups/" + copy)).andExpect(data("alarmTypes[0]", type));
        call(get(A + "/rules/" + type)).andExpect(data("groupName", "g1" + run + ",g3" + run));
        call(delete(A + "/groups/alarmTypes"), "{\"alarmGroupIds\":[" + copy + "],\"alarmTypes\":[\"" + type + "\"]}");
        call(get(A + "/groups/" + copy)).andExpect(data("alarmTypes", hasSize(0)));
        call(put(A + "/groups/" + copy), "{\"name\":\"g4" + run + "\"}").andExpect(OK);
        call(get(A + "/groups")).andExpect(data("contents[*].name", hasItem("g4" + run)));
        call(delete(A + "/groups/" + copy)).andExpect(OK);

        // A filter on this type and run label silences the alarm ingested next. That alarm reports
        // level 4 from the rule even though ingest posts level 3.
        long filter = create(A + "/filters", "{\"name\":\"f" + run + "\",\"alarmTypes\":[\"" + type + "\"],"
                + "\"targets\":[\"" + run + "\"]}");
        long id = ingest(type, run + ",obj=a");
        call(get(A + "/alarms/" + id)).andExpect(data("status", "SILENCED")).andExpect(data("level", 4));
        call(get(A + "/filters").param("target", run)).andExpect(data("totalCount", 1));
        // An end time one day in the past must mark the filter EXPIRED at once.
        call(put(A + "/filters/" + filter), "{\"name\":\"f" + run + "\",\"endTime\":\"" + OffsetDateTime.now()
                .minusDays(1) + "\"}").andExpect(data("status", "EXPIRED"));
        call(get(A + "/filters/" + filter)).andExpect(data("status", "EXPIRED"));
        call(delete(A + "/filters/" + filter)).andExpect(OK);

        // t1 carries the alarm type. t2 has no types and is disabled, so a rule lookup scoped to
        // t2 finds nothing.
        long t1 = id(call(post(A + "/templates"), "{\"name\":\"t1" + run + "\",\"alarmTypes\":[\"" + type
                + "\"]}"), "$.data.id");
        long t2 = create(A + "/templates", "{\"name\":\"t2" + run + "\",\"enabled\":false}");
        call(post(A + "/templates/" + t1 + "/targets"), "{\"alarmTargets\":[\"" + run + "\"]}")
                .andExpect(data("targets[0]", run));
        call(post(A + "/templates/" + t1 + "/status"), "{\"enabled\":false}").andExpect(data("enabled", false));
        call(put(A + "/templates/" + t1), "{\"name\":\"t1" + run + "\",\"enabled\":false,\"description\":\"d\"}")
                .andExpect(data("description", "d"));
        // Both templates are disabled by this point, so keyword plus isEnabled=false returns two.
        call(get(A + "/templates").param("keyword", run).param("isEnabled", "false"))
                .andExpect(data("contents", hasSize(2)));
        call(get(A + "/rules/" + type).param("alarmTemplateId", "" + t2)).andExpect(NOT_FOUND);
        call(get(A + "/templates/" + t1)).andExpect(OK);
        call(delete(A + "/templates/" + t1)).andExpect(OK);

        call(get(A + "/overview/active")).andExpect(OK);
        call(get(A + "/overview/config")).andExpect(jsonPath("$.data.groups").isNumber());
        // The level 4 alarm ingested within the last hour must give a numeric count for level 4.
        call(get(A + "/overview/info").param("startTime", OffsetDateTime.now().minusHours(1).toString())
                .param("endTime", OffsetDateTime.now().toString())).andExpect(jsonPath(
                        "$.data.statisticInfo.countByLevel.4").isNumber());
        call(get(A + "/overview/top").param("ruleType", "alarmType")).andExpect(jsonPath(
                "$.data.contents[0].count").isNumber());
        // Expects an underscore in some OCP Service alarm type, as in the silenced_ type ingested
        // above.
        call(get(A + "/overview/topDivide").param("appType", "OCP").param("scope", "Service"))
                .andExpect(data("contents[*].alarmType", hasItem(containsString("_"))));
        // An unknown ruleType must give 400.
        call(get(A + "/overview/top").param("ruleType", "x")).andExpect(BAD_REQUEST);
    }
}
