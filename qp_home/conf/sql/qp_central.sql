-- Tables of the central database that only native SQL or JDBC uses (the entity tables come from the persistence unit
-- qp_central). Run by the datasource on every new connection, so each statement may run again.
CREATE TABLE IF NOT EXISTS customer (id INTEGER PRIMARY KEY, first_name VARCHAR(255), last_name VARCHAR(255),
  card_number VARCHAR(255), email VARCHAR(255), phone_number VARCHAR(255), custom_properties CLOB);
CREATE TABLE IF NOT EXISTS application_parameters (id VARCHAR(255) PRIMARY KEY, value VARCHAR(4000));
CREATE TABLE IF NOT EXISTS general_parameters (id VARCHAR(255) PRIMARY KEY, value VARCHAR(4000));
CREATE TABLE IF NOT EXISTS cms_content_properties (key_name VARCHAR(255) PRIMARY KEY, value VARCHAR(4000));
CREATE TABLE IF NOT EXISTS lime_storage (storage_key VARCHAR(255) PRIMARY KEY, data BLOB);
