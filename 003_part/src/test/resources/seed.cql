-- Client logs of 2026-12-01 and two outside it, and a small set of user agent regexes.
-- In range: Windows 4 (acc1 3, acc2 1), iOS 3 (acc3 2, acc1 1), Android 2 (acc4 2), no fields 1 (acc5).
INSERT INTO local.client_logs (id, logtime, userid, accountidhash, serializedfields) VALUES (1, '2026-12-01 08:00:00', 'u1', 'acc1', '{"UserAgent": "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0"}');
INSERT INTO local.client_logs (id, logtime, userid, accountidhash, serializedfields) VALUES (2, '2026-12-01 09:00:00', 'u1', 'acc1', '{"UserAgent": "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0"}');
INSERT INTO local.client_logs (id, logtime, userid, accountidhash, serializedfields) VALUES (3, '2026-12-01 10:00:00', 'u2', 'acc1', '{"UserAgent": "Mozilla/5.0 (Windows NT 6.1) Firefox/115.0"}');
INSERT INTO local.client_logs (id, logtime, userid, accountidhash, serializedfields) VALUES (4, '2026-12-01 11:00:00', 'u3', 'acc2', '{"UserAgent": "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0"}');
INSERT INTO local.client_logs (id, logtime, userid, accountidhash, serializedfields) VALUES (5, '2026-12-01 12:00:00', 'u4', 'acc3', '{"UserAgent": "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) Mobile/15E148"}');
INSERT INTO local.client_logs (id, logtime, userid, accountidhash, serializedfields) VALUES (6, '2026-12-01 13:00:00', 'u4', 'acc3', '{"UserAgent": "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) Mobile/15E148"}');
INSERT INTO local.client_logs (id, logtime, userid, accountidhash, serializedfields) VALUES (7, '2026-12-01 14:00:00', 'u5', 'acc1', '{"UserAgent": "Mozilla/5.0 (iPhone; CPU iPhone OS 16_1 like Mac OS X) Mobile/15E148"}');
INSERT INTO local.client_logs (id, logtime, userid, accountidhash, serializedfields) VALUES (8, '2026-12-01 15:00:00', 'u6', 'acc4', '{"UserAgent": "Mozilla/5.0 (Linux; Android 10; SM-G960F) Chrome/119.0"}');
INSERT INTO local.client_logs (id, logtime, userid, accountidhash, serializedfields) VALUES (9, '2026-12-01 16:00:00', 'u6', 'acc4', '{"UserAgent": "Mozilla/5.0 (Linux; Android 10; SM-G960F) Chrome/119.0"}');
INSERT INTO local.client_logs (id, logtime, userid, accountidhash) VALUES (10, '2026-12-01 17:00:00', 'u7', 'acc5');
INSERT INTO local.client_logs (id, logtime, userid, accountidhash, serializedfields) VALUES (11, '2026-11-30 23:59:59', 'u8', 'acc6', '{"UserAgent": "Mozilla/5.0 (Linux; Android 10; SM-G960F) Chrome/119.0"}');
INSERT INTO local.client_logs (id, logtime, userid, accountidhash, serializedfields) VALUES (12, '2026-12-02 00:00:00', 'u2', 'acc2', '{"UserAgent": "Mozilla/5.0 (Windows NT 6.1) Firefox/115.0"}');
INSERT INTO geo_daily.file_blobs (filename, content) VALUES ('regexes.yaml', textAsBlob('
user_agent_parsers:
  - regex: (Chrome)/(\d+)
  - regex: (Firefox)/(\d+)
os_parsers:
  - regex: (Windows) NT
  - regex: (Android)
  - regex: iPhone OS
    os_replacement: iOS
device_parsers:
  - regex: (iPhone)
  - regex: Android.*; (SM-\w+)
    device_replacement: Samsung $1
'));
