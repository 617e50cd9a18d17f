CREATE TABLE t_acme_ops_param (fkey VARCHAR(50) NOT NULL, fvalue VARCHAR(200));
INSERT INTO t_acme_ops_param (fkey, fvalue) VALUES ('acme.ops.mode', 'default');
