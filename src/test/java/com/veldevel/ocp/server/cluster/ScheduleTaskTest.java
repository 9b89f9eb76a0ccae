/*
 * Exercises the schedule-task API in two parts. The first computes trigger times from a rule
 * alone, with no cluster involved. The second takes schedules bound to a cluster through their
 * whole life: create, update, disable, search, run and delete. To produce a scheduled run without
 * waiting, it moves a schedule's next trigger time into the past through the repository and then
 * calls the service's due-task pass directly.
 */
package com.veldevel.ocp.server.cluster;

import com.veldevel.ocp.core.metadb.repo.schedule.ScheduleTaskRepository;
import com.veldevel.ocp.service.schedule.ScheduleTaskService;

import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;

/** Schedule tasks on a stand-in cluster: form data, trigger times, the schedule's life and its runs. */
class ScheduleTaskTest extends ClusterTestBase {

    private static final String S = "/api/v2/schedule";

    @Autowired
    private ScheduleTaskService service;
    @Autowired
    private ScheduleTaskRepository repository;

    @Test
    void triggerTimesFollowTheRule() throws Exception {
        // The start sits 30 s past midnight, so the hourly cron first fires at 01:00 and its
        // second time, index 1, is 02:00.
        OffsetDateTime start = OffsetDateTime.parse("2030-01-01T00:00:30Z");
        call(get(S + "/triggerTime").param("scheduleType", "CRONTAB_SCHEDULE").param("scheduleRule", "0 0 * * * *")
                .param("scheduleStartTime", start.toString()).param("calculateNum", "2"))
                .andExpect(data("[*]", hasSize(2))).andExpect(data("[1]", "2030-01-01T02:00:00Z"));
        // A 60-second interval from 00:00:30 with an end 90 s later fits only 00:00:30 and
        // 00:01:30. The third time, 00:02:30, falls past the end, so only two of the three
        // requested times come back.
        call(get(S + "/triggerTime").param("scheduleType", "SIMPLE_CRONTAB_SCHEDULE").param("scheduleRule", "60")
                .param("scheduleStartTime", start.toString()).param("scheduleEndTime", start.plusSeconds(90)
                        .toString()).param("calculateNum", "3")).andExpect(data("[*]", hasSize(2)))
                .andExpect(data("[1]", "2030-01-01T00:01:30Z"));
        // A ONCE schedule with an empty rule yields a single time even though two are asked for.
        call(get(S + "/triggerTime").param("scheduleType", "ONCE").param("scheduleRule", "")
                .param("scheduleStartTime", start.toString()).param("calculateNum", "2"))
                .andExpect(data("[*]", hasSize(1)));
        // Each bad pair must be refused: hour 25 is out of range, an interval of 0, and a
        // non-numeric interval.
        for (String[] bad : new String[][] {{"CRONTAB_SCHEDULE", "0 0 25 * * *"}, {"SIMPLE_CRONTAB_SCHEDULE", "0"},
                {"SIMPLE_CRONTAB_SCHEDULE", "hourly"}}) {
            call(get(S + "/triggerTime").param("scheduleType", bad[0]).param("scheduleRule", bad[1]))
                    .andExpect(BAD_REQUEST).andExpect(error("COMMON_ILLEGAL_ARGUMENT"));
        }
    }

    @Test
    void schedulesRunByHandAndOnTime() throws Exception {
        // The modulo suffix keeps the cluster name distinct between runs, and the cluster id is
        // then embedded in every schedule name.
        long clusterId = cluster("sched" + System.nanoTime() % 100000, 64);
        call(get(S + "/taskType")).andExpect(data("[0].taskType", "CLUSTER_MAJOR_COMPACTION"));
        call(get(S + "/expireStrategy")).andExpect(data("[*].expireStrategy", hasItem("RUN_ONCE")));
        call(get(S + "/templates").param("scheduleResourceType", "CLUSTER"))
                .andExpect(data("contents[0].name", "CLUSTER_MAJOR_COMPACTION"));
        // Template placeholders are, in order, the name, the schedule type and the rule.
        String body = "{\"name\":\"%s\",\"templateName\":\"CLUSTER_MAJOR_COMPACTION\",\"resourceId\":" + clusterId
                + ",\"scheduleType\":\"%s\",\"scheduleRule\":\"%s\"}";
        long hourly = create(S, body.formatted("hourly" + clusterId, "CRONTAB_SCHEDULE", "0 0 * * * *"));
        long minutely = create(S, body.formatted("minutely" + clusterId, "SIMPLE_CRONTAB_SCHEDULE", "60"));
        call(post(S), body.formatted("bad", "CRONTAB_SCHEDULE", "every hour")).andExpect(BAD_REQUEST);
        call(put(S + "/" + minutely), body.formatted("daily" + clusterId, "CRONTAB_SCHEDULE", "0 0 0 * * *"))
                .andExpect(data("scheduleRule", "0 0 0 * * *"));
        // A disabled schedule has no next trigger time.
        call(put(S + "/" + hourly + "/status"), "{\"status\":\"DISABLED\"}")
                .andExpect(jsonPath("$.data.nextTriggerTime").doesNotExist());
        call(put(S + "/" + hourly + "/status"), "{\"status\":\"ENABLED\"}").andExpect(data("status", "ENABLED"));
        // Both schedule names contain the cluster id, so a keyword search on it finds exactly
        // these two.
        call(get(S).param("keyword", String.valueOf(clusterId))).andExpect(data("contents", hasSize(2)));
        call(get(S).param("keyword", "daily" + clusterId).param("keywordMatchType", "EXACT"))
                .andExpect(data("contents[0].id", (int) minutely));
        call(get(S + "/" + hourly + "/detail")).andExpect(data("name", "hourly" + clusterId));

        // A viewer-role user is forbidden to trigger a schedule by hand.
        call(login(user("v", "VIEWER").getUsername(), PASSWORD), post(S + "/" + hourly + "/trigger"), null)
                .andExpect(FORBIDDEN);
        // A manual trigger returns an instance id, which is awaited until SUCCESSFUL.
        waitTask(id(call(post(S + "/" + hourly + "/trigger")), "$.data.id"), "SUCCESSFUL");
        // The daily schedule would not fire for hours, so its next trigger time is set one second
        // in the past and the due-task pass is called directly.
        var entity = repository.findById(minutely).orElseThrow();
        entity.setNextTriggerTime(OffsetDateTime.now().minusSeconds(1));
        repository.save(entity);
        service.triggerDueTasks();
        // One manual and one scheduled run must now both be listed for this cluster.
        call(get(S + "/instances").param("keyword", String.valueOf(clusterId)))
                .andExpect(data("contents[*].triggerType", hasItem("MANUAL")))
                .andExpect(data("contents[*].triggerType", hasItem("SCHEDULED")));
        call(delete(S + "/" + hourly));
        call(get(S + "/" + hourly + "/detail")).andExpect(NOT_FOUND);
    }
}
