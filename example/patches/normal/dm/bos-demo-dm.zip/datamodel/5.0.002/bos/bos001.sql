CREATE TABLE t_acme_paging (fid BIGINT NOT NULL, fsize INT);
