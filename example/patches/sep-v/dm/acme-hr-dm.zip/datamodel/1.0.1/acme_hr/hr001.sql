CREATE TABLE t_acme_hr_leave (fid BIGINT NOT NULL, fdays INT);
