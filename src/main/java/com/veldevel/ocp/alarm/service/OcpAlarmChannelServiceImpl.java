/*
 * Manages notification channels stored as AlarmChannelEntity rows. create and update both go
 * through save, which checks the URL scheme against the channel type, trims recipients, keeps
 * names unique, encrypts a new secret through CredentialService and stamps updateTime. toModel
 * turns the stored comma-joined recipients back into a list and reports only whether a secret is
 * set. getWithSecret is the package-level path that senders use to get the decrypted secret.
 * Deleting a channel first deletes the subscriptions that use it.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.metadb.repo.AlarmChannelEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmChannelRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmSubscriptionRepository;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.CredentialService;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class OcpAlarmChannelServiceImpl implements OcpAlarmChannelService {

    private final AlarmChannelRepository channelRepository;

    private final AlarmSubscriptionRepository subscriptionRepository;

    private final CredentialService credentialService;

    @Override
    public OcpChannel create(OcpChannel channel) {
        AlarmChannelEntity entity = new AlarmChannelEntity();
        // Set only here, since save's copy skips createTime, so updates keep the original value.
        entity.setCreateTime(OffsetDateTime.now());
        return save(entity, channel);
    }

    @Override
    public OcpChannel update(OcpChannel channel) {
        // Loading the entity first keeps the fields that save does not copy from the model, such
        // as createTime and the stored secret.
        return save(nullSafeGet(channel.getId()), channel);
    }

    @Override
    public void delete(Long id) {
        // the subscriptions sending through the channel go with it
        subscriptionRepository.deleteByChannelId(id);
        // Throws NotFoundException when no channel has the id.
        channelRepository.delete(nullSafeGet(id));
    }

    @Override
    public Page<OcpChannel> fetch(String createAtOrderBy, Pageable pageable) {
        // A blank value keeps the caller's pageable, sort included.
        if (StringUtils.isNotBlank(createAtOrderBy)) {
            // fromOptionalString accepts asc or desc ignoring case; any other value raises an
            // illegal-argument error. id breaks ties between rows with equal createTime.
            Sort sort = Sort.by(Sort.Direction.fromOptionalString(createAtOrderBy).orElseThrow(() -> ExceptionUtils
                    .newException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "createAtOrderBy")), "createTime", "id");
            // An unpaged request becomes page 0 of size Integer.MAX_VALUE, so every row comes
            // back, in the requested order.
            pageable = PageRequest.of(pageable.isPaged() ? pageable.getPageNumber() : 0,
                    pageable.isPaged() ? pageable.getPageSize() : Integer.MAX_VALUE, sort);
        }
        return channelRepository.findAll(pageable).map(this::toModel);
    }

    @Override
    public OcpChannel getShouldExists(Long id) {
        // The secret is left out; only secretSet tells whether one is stored.
        return toModel(nullSafeGet(id));
    }

    /** The channel with its secret decrypted, to send through. */
    OcpChannel getWithSecret(Long id) {
        AlarmChannelEntity entity = nullSafeGet(id);
        OcpChannel channel = toModel(entity);
        // A null stored secret stays null; otherwise it is decrypted by the same service that save
        // used to encrypt it.
        channel.setSecret(entity.getSecret() == null ? null : credentialService.decrypt(entity.getSecret()));
        return channel;
    }

    private AlarmChannelEntity nullSafeGet(Long id) {
        return channelRepository.findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                "alarm channel " + id));
    }

    /** Checks the URL's scheme and the recipients the kind needs. */
    private OcpChannel save(AlarmChannelEntity entity, OcpChannel channel) {
        OcpChannelType type = channel.getType();
        // substringBefore returns the whole URL when it has no "://", so a URL without a scheme is
        // compared whole and fails the check below.
        String scheme = StringUtils.substringBefore(channel.getUrl(), "://");
        // MAIL channels need smtp and every other type needs http or https; the match is
        // case-sensitive, so "HTTPS" is rejected.
        ExceptionUtils.illegalArgs(type == OcpChannelType.MAIL ? "smtp".equals(scheme)
                : "http".equals(scheme) || "https".equals(scheme), "url of a " + type.getValue() + " channel");
        // A null list becomes empty; entries are trimmed and blank ones dropped, e.g. [" ops ", "
        // "] gives [ops].
        List<String> recipients = channel.getRecipients() == null ? List.of() : channel.getRecipients().stream()
                .map(String::trim).filter(StringUtils::isNotEmpty).toList();
        // Only WEBHOOK and DING_ROBOT channels may have no recipients.
        ExceptionUtils.illegalArgs(!recipients.isEmpty() || type == OcpChannelType.WEBHOOK
                || type == OcpChannelType.DING_ROBOT, "recipients of a " + type.getValue() + " channel");
        // On update the row found by name may be the entity itself, which is allowed. On create
        // the entity id is null, so any existing row with that name counts as another channel and
        // fails.
        ExceptionUtils.illegalArgs(channelRepository.findByName(channel.getName())
                .filter(other -> !other.getId().equals(entity.getId())).isEmpty(), "name exists: " + channel.getName());
        // Recipients and secret are written below in their stored forms; id and createTime keep
        // the entity's values.
        BeanUtils.copyProperties(channel, entity, "id", "recipients", "secret", "createTime");
        // Stored as one comma-joined string, which toModel splits back on commas.
        entity.setRecipients(String.join(",", recipients));
        // A null secret keeps the stored one, an empty string clears it, and any other value
        // replaces it after encryption.
        if (channel.getSecret() != null) {
            entity.setSecret(channel.getSecret().isEmpty() ? null : credentialService.encrypt(channel.getSecret()));
        }
        entity.setUpdateTime(OffsetDateTime.now());
        return toModel(channelRepository.save(entity));
    }

    private OcpChannel toModel(AlarmChannelEntity entity) {
        OcpChannel channel = new OcpChannel();
        BeanUtils.copyProperties(entity, channel, "recipients", "secret");
        // A null or empty column gives an empty list rather than a list holding one empty string.
        channel.setRecipients(StringUtils.isEmpty(entity.getRecipients()) ? List.of()
                : List.of(entity.getRecipients().split(",")));
        // The secret itself is never copied into the model here.
        channel.setSecretSet(entity.getSecret() != null);
        return channel;
    }
}
