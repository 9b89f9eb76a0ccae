/*
 * Implements the alarm service with no alarm store. Creating an alarm returns it and keeps
 * nothing, and recovery does nothing. Each call that names an alarm by id fails with
 * NotFoundException, while record and label listings are empty.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.AlarmAnalyzeParam;
import com.veldevel.ocp.alarm.model.AlarmRecord;
import com.veldevel.ocp.alarm.model.AlarmRecoverDescription;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmMenu;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

/** The oas environment raises and keeps no alarms: a raised one is dropped, none is found. */
public class EmptyOcpAlarmServiceImpl implements OcpAlarmService {

    /**
     * The argument comes back as given and nothing assigns it an id, so a later lookup of it still
     * fails.
     */
    @Override
    public OcpAlarm create(OcpAlarm alarm) {
        return alarm;
    }

    @Override
    public void recover(String alarmType, String target, String description) {
    }

    @Override
    public OcpAlarm getAlarmOrRecord(Long id) {
        throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "alarm " + id);
    }

    @Override
    public Page<AlarmRecord> getAlarmRecords(Long id, Pageable pageable) {
        return Page.empty(pageable);
    }

    @Override
    public AlarmRecoverDescription getAlarmRecoverDescription(Long id) {
        throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "alarm " + id);
    }

    @Override
    public OcpAlarmMenu fetchAlarmMenus() {
        // An empty menu made by its no-argument constructor.
        return new OcpAlarmMenu();
    }

    @Override
    public void resolveAlarm(Long id, String comment) {
        throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "alarm " + id);
    }

    @Override
    public Flux<ServerSentEvent<String>> analyzeAlarm(Long id, AlarmAnalyzeParam param) {
        // Here the failure is sent as an error signal on the Flux instead of being thrown, so it
        // reaches a subscriber only on subscription.
        return Flux.error(new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "alarm " + id));
    }

    @Override
    public List<String> listFilterLabels(Long id) {
        return List.of();
    }
}
