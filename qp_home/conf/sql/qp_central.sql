-- Tables of the central database that only native SQL or JDBC uses (the entity tables come from the persistence unit
-- qp_central). Run by the datasource on every new connection, so each statement may run again.
CREATE TABLE IF NOT EXISTS customer (id INTEGER PRIMARY KEY, first_name VARCHAR(255), last_name VARCHAR(255),
  card_number VARCHAR(255), email VARCHAR(255), phone_number VARCHAR(255), custom_field1 VARCHAR(255),
  custom_field2 VARCHAR(255), custom_field3 VARCHAR(255), custom_field4 VARCHAR(255), custom_field5 VARCHAR(255),
  customproperties CLOB, interaction_timestamp VARCHAR(255));
CREATE TABLE IF NOT EXISTS application_parameters (id VARCHAR(255) PRIMARY KEY, value VARCHAR(4000));
CREATE TABLE IF NOT EXISTS general_parameters (id VARCHAR(255) PRIMARY KEY, value VARCHAR(4000));
CREATE TABLE IF NOT EXISTS cms_content_properties (key_name VARCHAR(255) PRIMARY KEY, value VARCHAR(4000));
CREATE TABLE IF NOT EXISTS lime_storage (storage_key VARCHAR(255) PRIMARY KEY, data BLOB);
CREATE TABLE IF NOT EXISTS preauth_group_mappings (name VARCHAR(255), map_type VARCHAR(255), mapped_id VARCHAR(255));
-- The JSON servlets name the users' branches with the database as schema (qp_central.user_selected_branch): the join
-- table of the persistence unit, made here first so that the view in schema qp_central can name it.
CREATE TABLE IF NOT EXISTS user_selected_branch (user_id INTEGER NOT NULL, branch_id INTEGER NOT NULL);
CREATE SCHEMA IF NOT EXISTS qp_central;
CREATE VIEW IF NOT EXISTS qp_central.user_selected_branch AS SELECT user_id, branch_id FROM public.user_selected_branch;
