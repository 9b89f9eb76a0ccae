-- The default organization, which users created by an SSO sign-in join (organization id 10000000).
-- Loaded at every start by DefaultOrganizationLoader; adds the row only when it is missing.
INSERT IGNORE INTO iam_organization (id, name, external_id) VALUES (10000000, 'default', NULL);
