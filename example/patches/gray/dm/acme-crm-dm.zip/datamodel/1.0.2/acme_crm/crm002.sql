CREATE TABLE t_acme_crm_card (fid BIGINT NOT NULL, fcard VARCHAR(100));
