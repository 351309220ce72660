CREATE TABLE IF NOT EXISTS storage_type_information (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  storage_type VARCHAR(32) NOT NULL
);
CREATE TABLE IF NOT EXISTS progress_monitor (
  id VARCHAR(255) PRIMARY KEY,
  index BIGINT
);
CREATE TABLE IF NOT EXISTS command_subscription (
  id VARCHAR(255) PRIMARY KEY,
  client_id VARCHAR(255),
  component_name VARCHAR(255),
  context VARCHAR(255),
  names VARCHAR(10000),
  endpoint_url VARCHAR(2048),
  endpoint_type VARCHAR(255),
  endpoint_options VARCHAR(10000),
  load_factor INT,
  enabled BOOLEAN DEFAULT TRUE NOT NULL,
  client_authentication VARCHAR(255),
  server_authentication VARCHAR(255),
  last_error VARCHAR(10000),
  max_concurrency INT DEFAULT 1 NOT NULL
);
CREATE TABLE IF NOT EXISTS query_subscription (
  id VARCHAR(255) PRIMARY KEY,
  client_id VARCHAR(255),
  component_name VARCHAR(255),
  context VARCHAR(255),
  names VARCHAR(10000),
  endpoint_url VARCHAR(2048),
  endpoint_type VARCHAR(255),
  endpoint_options VARCHAR(10000),
  enabled BOOLEAN DEFAULT TRUE NOT NULL,
  client_authentication VARCHAR(255),
  server_authentication VARCHAR(255),
  last_error VARCHAR(10000)
);
CREATE TABLE IF NOT EXISTS event_subscription (
  id VARCHAR(255) PRIMARY KEY,
  client_id VARCHAR(255),
  component_name VARCHAR(255),
  context VARCHAR(255),
  names VARCHAR(10000),
  endpoint_url VARCHAR(2048),
  endpoint_type VARCHAR(255),
  endpoint_options VARCHAR(10000),
  batch_size INT DEFAULT 1 NOT NULL,
  next_index BIGINT DEFAULT 0 NOT NULL,
  enabled BOOLEAN DEFAULT FALSE NOT NULL,
  last_error VARCHAR(10000),
  client_authentication VARCHAR(255),
  server_authentication VARCHAR(255),
  aggregate_sequence_number BIGINT DEFAULT -1 NOT NULL
);
CREATE TABLE IF NOT EXISTS client_authentication (
  id VARCHAR(255) PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  authentication_type VARCHAR(16) NOT NULL
);
CREATE TABLE IF NOT EXISTS client_authentication_token (
  id VARCHAR(255) PRIMARY KEY,
  token VARCHAR(10000) NOT NULL
);
CREATE TABLE IF NOT EXISTS server_authentication_token (
  id VARCHAR(255) PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  token VARCHAR(10000) NOT NULL
);
