-- Database, users and rows that the benchmark programs QueryExtractorPerf and
-- TableSerialisationPerformance read (MySQL/MariaDB). Load with: mariadb < test-schema.sql
CREATE DATABASE IF NOT EXISTS test;
USE test;

CREATE USER IF NOT EXISTS 'test_user'@'%' IDENTIFIED BY '<db-password>';
CREATE USER IF NOT EXISTS 'test_user'@'localhost' IDENTIFIED BY '<db-password>';
CREATE USER IF NOT EXISTS 'mserve'@'%' IDENTIFIED BY '<db-password>';
CREATE USER IF NOT EXISTS 'mserve'@'localhost' IDENTIFIED BY '<db-password>';
GRANT ALL PRIVILEGES ON test.* TO 'test_user'@'%', 'test_user'@'localhost';
GRANT SELECT ON test.* TO 'mserve'@'%', 'mserve'@'localhost';

DROP TABLE IF EXISTS nireland_towns, nireland_features, scotland_features, uk_features;

CREATE TABLE uk_features (
  geonameid INT NOT NULL PRIMARY KEY,
  name VARCHAR(200),
  latitude DOUBLE,
  modification_date DATE
);
CREATE TABLE nireland_towns LIKE uk_features;
CREATE TABLE nireland_features LIKE uk_features;
CREATE TABLE scotland_features LIKE uk_features;

INSERT INTO nireland_towns VALUES
  (2655984, 'Belfast', 54.59682, '2023-01-10'),
  (2643736, 'Londonderry', 54.9981, '2022-06-01'),
  (2638926, 'Lisburn', 54.52337, '2021-03-15'),
  (2641581, 'Newry', 54.17841, '2020-11-30');

INSERT INTO nireland_features SELECT * FROM nireland_towns;
INSERT INTO nireland_features VALUES
  (2645298, 'Lough Neagh', 54.61667, '2019-05-20'),
  (2652616, 'Slieve Donard', 54.17972, '2018-02-11');

INSERT INTO scotland_features VALUES
  (2657832, 'Aberdeen', 57.14369, '2023-04-02'),
  (2650225, 'Edinburgh', 55.95206, '2023-02-14'),
  (2648579, 'Glasgow', 55.86515, '2022-12-01'),
  (2646088, 'Inverness', 57.47908, '2021-08-19'),
  (2650769, 'Dundee', 56.46913, '2020-07-07'),
  (2646507, 'Ben Nevis', 56.79685, NULL);

INSERT INTO uk_features SELECT * FROM nireland_features;
INSERT INTO uk_features SELECT * FROM scotland_features;
INSERT INTO uk_features VALUES
  (2643743, 'London', 51.50853, '2024-01-01'),
  (2655603, 'Birmingham', 52.48142, '2023-09-09'),
  (2634715, 'Cardiff', 51.48, '2022-10-10');
