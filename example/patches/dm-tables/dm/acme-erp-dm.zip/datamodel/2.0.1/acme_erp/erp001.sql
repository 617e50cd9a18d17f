ALTER TABLE t_acme_order ADD fremark VARCHAR(100);
UPDATE t_acme_order SET fremark = ' ' WHERE fremark IS NULL;
DELETE FROM t_acme_stock WHERE fqty = 0;
