package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.AlarmAnalyzeParam;
import com.veldevel.ocp.alarm.model.AlarmRecord;
import com.veldevel.ocp.alarm.model.AlarmRecoverDescription;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmMenu;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

/** Alarm events: raised, repeated, resolved, and sent on to the subscriptions that take them. */
public interface OcpAlarmService {

    /**
     * Raises the alarm, or counts a repeat of the active one of its type and target. Its type's rule sets its
     * level, or drops it when disabled (null then); a valid filter matching it silences it; a new active alarm is
     * sent to the subscriptions that take it.
     */
    OcpAlarm create(OcpAlarm alarm);

    /** Ends the active alarm of the type and target, if there is one. */
    void recover(String alarmType, String target, String description);

    /**
     * The alarm of the id, active or ended.
     */
    OcpAlarm getAlarmOrRecord(Long id);

    Page<AlarmRecord> getAlarmRecords(Long id, Pageable pageable);

    /**
     * How the alarm ended, as kept in its recover description.
     */
    AlarmRecoverDescription getAlarmRecoverDescription(Long id);

    OcpAlarmMenu fetchAlarmMenus();

    /**
     * Ends the alarm by hand; the comment is what tells how it ended.
     */
    void resolveAlarm(Long id, String comment);

    /**
     * Streams the analysis of the alarm as server-sent events.
     */
    Flux<ServerSentEvent<String>> analyzeAlarm(Long id, AlarmAnalyzeParam param);

    /** The label names of the alarm's target. */
    List<String> listFilterLabels(Long id);
}
