CREATE TABLE t_acme_crm_note (fid BIGINT NOT NULL, fnote VARCHAR(100));
