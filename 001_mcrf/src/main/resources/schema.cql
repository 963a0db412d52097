CREATE KEYSPACE IF NOT EXISTS textmining WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS textmining.articles (id int PRIMARY KEY, classname text, content text);
CREATE TABLE IF NOT EXISTS textmining.features (value text PRIMARY KEY, id int);
CREATE TABLE IF NOT EXISTS textmining.article_features (id int PRIMARY KEY, classname text, features list<int>, frequencies list<bigint>);
