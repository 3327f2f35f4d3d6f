CREATE TABLE database_version (
  version VARCHAR(255) NOT NULL
)
  ENGINE = innodb;

INSERT INTO database_version (version) VALUES ('1.0.0');

CREATE TABLE migrations (
  name VARCHAR(255) NOT NULL PRIMARY KEY,
  insert_instant BIGINT NOT NULL
)
  ENGINE = innodb;

CREATE TABLE authentication_keys (
  id VARCHAR(191) NOT NULL PRIMARY KEY,
  key_manager BOOLEAN NOT NULL,
  permissions TEXT
)
  ENGINE = innodb;
