package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.metadb.repo.AlarmChannelEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmChannelRepository;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.CredentialServiceImpl;

import java.net.URI;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class OcpAlarmChannelServiceImpl implements OcpAlarmChannelService {

    /** The kinds that send to people listed in the channel (the others post to a URL that knows them). */
    private static final Set<OcpChannelType> WITH_RECIPIENTS = Set.of(OcpChannelType.MAIL, OcpChannelType.SMS,
            OcpChannelType.IVR);

    private final AlarmChannelRepository channelRepository;

    private final CredentialServiceImpl credentialService;

    @Override
    @Transactional
    public OcpChannel create(OcpChannel channel) {
        check(channel);
        ExceptionUtils.illegalArgs(channelRepository.findByName(channel.getName()).isEmpty(),
                "channel name exists: " + channel.getName());
        AlarmChannelEntity entity = new AlarmChannelEntity();
        entity.setCreateTime(OffsetDateTime.now());
        return save(entity, channel);
    }

    @Override
    @Transactional
    public OcpChannel update(OcpChannel channel) {
        AlarmChannelEntity entity = nullSafeGet(channel.getId());
        check(channel);
        ExceptionUtils.illegalArgs(channelRepository.findByName(channel.getName())
                .filter(other -> !other.getId().equals(entity.getId())).isEmpty(),
                "channel name exists: " + channel.getName());
        return save(entity, channel);
    }

    @Override
    @Transactional
    public void delete(Long id) {
        channelRepository.delete(nullSafeGet(id));
        log.info("Deleted alarm channel {}", id);
    }

    @Override
    public Page<OcpChannel> fetch(String createAtOrderBy, Pageable pageable) {
        if (StringUtils.isNotBlank(createAtOrderBy)) {
            Sort sort = Sort.by(Sort.Direction.fromOptionalString(createAtOrderBy).orElseThrow(() -> ExceptionUtils
                    .newException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "createAtOrderBy")), "createTime", "id");
            pageable = pageable.isPaged() ? PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), sort)
                    : PageRequest.of(0, Integer.MAX_VALUE, sort);
        }
        return channelRepository.findAll(pageable).map(this::toModel);
    }

    @Override
    public OcpChannel getShouldExists(Long id) {
        return toModel(nullSafeGet(id));
    }

    private AlarmChannelEntity nullSafeGet(Long id) {
        return channelRepository.findById(id).orElseThrow(() -> ExceptionUtils.newException(
                ErrorCodes.COMMON_NOT_FOUND, "alarm channel " + id));
    }

    /** The URL of its kind (smtp for mail, http or https else), and recipients where the kind needs them. */
    private void check(OcpChannel channel) {
        OcpChannelType type = channel.getType();
        String scheme = scheme(channel.getUrl());
        ExceptionUtils.illegalArgs(type == OcpChannelType.MAIL ? "smtp".equals(scheme)
                : "http".equals(scheme) || "https".equals(scheme), "url of a " + type.getValue() + " channel");
        ExceptionUtils.illegalArgs(!WITH_RECIPIENTS.contains(type) || channel.getRecipients() != null
                && channel.getRecipients().stream().anyMatch(StringUtils::isNotBlank),
                "recipients of a " + type.getValue() + " channel");
    }

    private static String scheme(String url) {
        try {
            return url == null ? null : URI.create(url.trim()).getScheme();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private OcpChannel save(AlarmChannelEntity entity, OcpChannel channel) {
        entity.setName(channel.getName());
        entity.setType(channel.getType());
        entity.setUrl(channel.getUrl());
        entity.setRecipients(channel.getRecipients() == null ? null : String.join(",", channel.getRecipients()
                .stream().map(String::trim).filter(StringUtils::isNotEmpty).toList()));
        entity.setTemplate(channel.getTemplate());
        if (channel.getSecret() != null) {
            entity.setSecret(channel.getSecret().isEmpty() ? null : credentialService.encrypt(channel.getSecret()));
        }
        entity.setUpdateTime(OffsetDateTime.now());
        return toModel(channelRepository.save(entity));
    }

    private OcpChannel toModel(AlarmChannelEntity entity) {
        OcpChannel channel = new OcpChannel();
        channel.setId(entity.getId());
        channel.setName(entity.getName());
        channel.setType(entity.getType());
        channel.setUrl(entity.getUrl());
        channel.setRecipients(StringUtils.isEmpty(entity.getRecipients()) ? List.of()
                : Arrays.asList(entity.getRecipients().split(",")));
        channel.setTemplate(entity.getTemplate());
        channel.setSecretSet(entity.getSecret() != null);
        channel.setCreateTime(entity.getCreateTime());
        channel.setUpdateTime(entity.getUpdateTime());
        return channel;
    }
}
