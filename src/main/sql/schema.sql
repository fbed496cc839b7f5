-- The adult-video password that the front desk stores, by video type (20: adult videos).
CREATE DATABASE IF NOT EXISTS RalronixDb;
CREATE USER IF NOT EXISTS 'test'@'127.0.0.1' IDENTIFIED BY 'test';
GRANT ALL PRIVILEGES ON RalronixDb.* TO 'test'@'127.0.0.1';

CREATE TABLE IF NOT EXISTS RalronixDb.video_password (
    video_type INT NOT NULL PRIMARY KEY,
    password VARCHAR(64) NOT NULL
);
