-- ==== 库存与销售明细: trays (货位) of the warehouses, and the goods lines of the stored
-- documents (seed_partners.sql's Bills holds their headers). Stock itself is SUM(StorageListP.数量) (base
-- units) per 仓库ID / 货位ID / 商品ID: a saved document adds its StorageListP rows (negative 数量 for
-- an outbound line) and its lines here, so the stock (91, 92, 18) and sales-detail (93) queries follow.

-- Trays of a warehouse (request 113; StorageListP.货位ID); 停用 = 1 stopped.
CREATE TABLE StorTrays (货位ID INTEGER PRIMARY KEY, 仓库ID INTEGER, 货位编码 TEXT, 货位名称 TEXT,
 停用 INTEGER DEFAULT 0);
INSERT INTO StorTrays VALUES (1, 1, 'HW01', 'A区-01', 0), (2, 1, 'HW02', 'A区-02', 0),
 (3, 2, 'HW03', '门店-01', 0), (4, 1, 'HW04', 'B区-旧', 1);
-- two batches of 总仓 lie on trays (totals per warehouse unchanged)
UPDATE StorageListP SET 货位ID = 1 WHERE 仓库ID = 1 AND 商品ID = 1 AND 入库日期 = '2026-11-15';
UPDATE StorageListP SET 货位ID = 2 WHERE 仓库ID = 1 AND 商品ID = 3;

-- Goods lines of a document (Bills.Bill_ID): 数量/赠送数量 in the line's unit (单位ID = ProdAddition.dwid),
-- 单价 before and 折后单价 after 折扣 (%), 金额 = 数量 * 折后单价, 成本 = cost of the goods that left.
CREATE TABLE BillLines (Bill_ID INTEGER, 行号 INTEGER, 商品ID INTEGER, 单位ID INTEGER, 货位ID INTEGER DEFAULT 0,
 数量 REAL, 赠送数量 REAL DEFAULT 0, 单价 REAL, 折扣 REAL DEFAULT 100, 折后单价 REAL, 金额 REAL, 成本 REAL);
INSERT INTO BillLines SELECT b.Bill_ID, l.r, l.g, l.u, l.t, l.q, l.gq, l.pr, l.d, l.dp, l.amt, l.cost FROM Bills b JOIN (
 SELECT 'XS-2026-12-0001' AS no, 1 AS r, 1 AS g, 2 AS u, 1 AS t, 30 AS q, 1 AS gq, 70 AS pr, 100 AS d,
 70 AS dp, 2100 AS amt, 1547.52 AS cost
 UNION ALL SELECT 'XS-2026-12-0001', 2, 3, 5, 2, 15, 0, 60, 100, 60, 900, 810
 UNION ALL SELECT 'XS-2026-12-0002', 1, 2, 4, 0, 15, 0, 100, 100, 100, 1500, 921.6
 UNION ALL SELECT 'XS-2026-12-0002', 2, 4, 8, 0, 15, 0, 20, 100, 20, 300, 149.4
 UNION ALL SELECT 'XT-2026-12-0001', 1, 2, 3, 0, 50, 0, 4, 100, 4, 200, 128
 UNION ALL SELECT 'XS-2026-12-0003', 1, 3, 5, 0, 15, 0, 66.6, 100, 66.6, 999, 810
 UNION ALL SELECT 'XS-2026-12-0004', 1, 1, 2, 0, 10, 0, 70, 92.86, 65, 650, 508.8) l ON l.no = b.单据编号;

-- A 销售单 of today (paid in full, so no partner's balance changes): the sales detail of the day.
INSERT INTO Bills (单据编号, 单据类型ID, 日期, 往来单位ID, 职员ID, 仓库ID, 金额, 实收实付, 过账, 摘要)
 VALUES ('XS-' || strftime('%Y%m%d', 'now', 'localtime') || '-0001', 1, date('now', 'localtime'), 3, 2, 2, 56, 56, 1, '');
INSERT INTO BillLines SELECT b.Bill_ID, l.r, l.g, l.u, l.t, l.q, l.gq, l.pr, l.d, l.dp, l.amt, l.cost FROM Bills b JOIN (
 SELECT 1 AS r, 1 AS g, 1 AS u, 0 AS t, 12 AS q, 0 AS gq, 3 AS pr, 100 AS d, 3 AS dp, 36 AS amt, 25.44 AS cost
 UNION ALL SELECT 2, 4, 7, 0, 10, 0, 2, 100, 2, 20, 8.5) l
 WHERE b.单据编号 = 'XS-' || strftime('%Y%m%d', 'now', 'localtime') || '-0001';

-- The warehouse a line's goods move from or to (0 = the document's) and their batch, as a posted
-- document moves them (codes_orders.post_bill).
ALTER TABLE BillLines ADD COLUMN 仓库ID INTEGER DEFAULT 0;
ALTER TABLE BillLines ADD COLUMN 批号 TEXT DEFAULT '';
