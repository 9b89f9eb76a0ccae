package com.veldevel.ocp.service.iam.user;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;

import java.time.OffsetDateTime;

import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {

    private final UserRepository userRepository;

    public UserServiceImpl(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    public boolean isPasswordExpired(Long userId, int expireDays) {
        return userRepository.findById(userId)
                .filter(user -> ORIGIN_LOCAL.equals(user.getOrigin()))
                .map(UserEntity::getLastPasswordChangeTime)
                .map(changed -> changed.plusDays(expireDays).isBefore(OffsetDateTime.now()))
                .orElse(false);
    }
}
