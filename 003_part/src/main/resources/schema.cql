-- The tables the report job reads (client logs, and the user agent regexes in file_blobs) and writes.
CREATE KEYSPACE IF NOT EXISTS local WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS local.client_logs (id int, logtime timestamp, userid text, accountidhash text, serializedfields text, PRIMARY KEY (id, logtime));
CREATE KEYSPACE IF NOT EXISTS geo_daily WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS geo_daily.file_blobs (filename text PRIMARY KEY, content blob);
CREATE TABLE IF NOT EXISTS geo_daily.reports (scenarioid int, dateid int, reportlevel int, keyid text, displayname text, externalid text, lastmodified timestamp, timeresolutionid int, value float, PRIMARY KEY ((scenarioid, dateid), reportlevel, keyid));
