-- Built-in roles, their permissions and the admin user (password Admin@123, BCrypt).
-- Loaded at every start by BuiltInUserLoader; each statement adds only missing rows.
INSERT IGNORE INTO iam_role (id, name, description, built_in) VALUES
    (1, 'ADMIN', 'Every action on every resource', 1),
    (2, 'VIEWER', 'Read access to every resource', 1),
    (3, 'PROFILE', 'Own profile only', 1);
INSERT IGNORE INTO iam_role_permission (id, role_id, resource_type, action, resource_id) VALUES
    (1, 1, '*', '*', NULL),
    (2, 2, '*', 'READ', NULL);
INSERT IGNORE INTO iam_user (id, username, password, origin, enabled, account_expired, account_locked,
    credentials_expired, last_password_change_time, failed_login_attempts, hidden) VALUES
    (1, 'admin', '$2a$10$aGZQZZKbeZCRyL4OozNjJeZCNX7SOlvz7fOiy3fWzeXSbUot4KsQC', 'LOCAL', 1, 0, 0, 0, NOW(), 0, 0);
INSERT INTO iam_user_role (user_id, role_id)
    SELECT 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM iam_user_role WHERE user_id = 1 AND role_id = 1);
-- The hidden internal user that KMS-signed calls run as (AuthorizationHelper); '!' is no BCrypt hash, so
-- no password signs it in.
INSERT IGNORE INTO iam_user (username, password, origin, enabled, account_expired, account_locked,
    credentials_expired, last_password_change_time, failed_login_attempts, hidden) VALUES
    ('ocp_internal', '!', 'INTERNAL', 1, 0, 0, 0, NOW(), 0, 1);
INSERT INTO iam_user_role (user_id, role_id)
    SELECT u.id, 1 FROM iam_user u WHERE u.username = 'ocp_internal'
    AND NOT EXISTS (SELECT 1 FROM iam_user_role r WHERE r.user_id = u.id AND r.role_id = 1);
