-- The table the example route writes into: mariadb -h 127.0.0.1 -u root test < example/create-table.sql
CREATE TABLE IF NOT EXISTS mqtt_messages (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    topic VARCHAR(1024) NOT NULL,
    payload TEXT,
    qos VARCHAR(16),
    received_at DATETIME(3)
);
