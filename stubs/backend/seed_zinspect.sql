-- ==== 验货: inspected quantities of a document's lines, composed (分量)
-- inspection documents, and a draft 销售单 waiting for inspection (Bill_ID 4000-4999).
-- (Named seed_zinspect: seed files run in name order, and this one alters seed_partners.sql's Bills and
-- seed_stock.sql's BillLines, and reads seed_zdocs.sql's columns, so it must run after seed_partners, seed_stock
-- and seed_zdocs.)

-- The inspected quantity of a line (in the line's unit) and the serials picked while inspecting:
-- Bill2.api YanHuo stores them; request 58 (codes_docs.py) returns them as 验货数量 / CheckSerialNO.
ALTER TABLE BillLines ADD COLUMN 验货数量 REAL DEFAULT 0;
ALTER TABLE BillLines ADD COLUMN 验货序列号 TEXT DEFAULT '';

-- Composed (分量) inspection documents: one inspector's part of a document (Former_BID), request
-- 123 lists them, 122 gives their lines, Bill2.api FLYH saves or deletes them, 125 records which
-- of them were imported into the document's own inspection (Imported_BID).
CREATE TABLE CompInspections (AutoID INTEGER PRIMARY KEY, BillSN TEXT, BillDate TEXT, Former_BID INTEGER,
 Emp_ID INTEGER DEFAULT 0, Oper_ID INTEGER DEFAULT 1, Remark TEXT DEFAULT '', Imported_BID INTEGER DEFAULT 0);
-- A line: Former_List_ID = the document line (BillLines.rowid, request 58's ListID).
CREATE TABLE CompInspectionLines (AutoID INTEGER, Former_List_ID INTEGER, CheckNumber REAL DEFAULT 0,
 YHSerialNOList TEXT DEFAULT '', notes TEXT DEFAULT '');

-- A draft 销售单 of today waiting for inspection (华联超市, 门店仓, 张三): 6 听 可口可乐 (SP0001) and
-- 2 盒 得力中性笔 (SP0004), each in its goods' sales unit. Drafts move no stock and change no balance until posted.
INSERT INTO Bills (Bill_ID, 单据编号, 单据类型ID, 日期, 往来单位ID, 职员ID, 仓库ID, 金额, 实收实付, 过账, 摘要, 录入时间)
 VALUES (4000, 'XS-2026-12-4000', 1, date('now', 'localtime'), 1, 2, 2, 62, 0, 0, '待验货', '08:30:00');
INSERT INTO BillLines (Bill_ID, 行号, 商品ID, 单位ID, 货位ID, 数量, 赠送数量, 单价, 折扣, 折后单价, 金额, 成本) VALUES
 (4000, 1, 1, 1, 0, 6, 0, 3, 100, 3, 18, 12.72),
 (4000, 2, 4, 8, 0, 2, 0, 22, 100, 22, 44, 20.4);
UPDATE Bills SET 部门ID = 1 WHERE Bill_ID = 4000;

-- One composed inspection of it: 2 听 可口可乐 counted by 张三.
INSERT INTO CompInspections (AutoID, BillSN, BillDate, Former_BID, Emp_ID, Oper_ID, Remark)
 VALUES (4001, 'FL-2026-12-4001', date('now', 'localtime'), 4000, 2, 1, '第一车');
INSERT INTO CompInspectionLines (AutoID, Former_List_ID, CheckNumber)
 SELECT 4001, rowid, 2 FROM BillLines WHERE Bill_ID = 4000 AND 行号 = 1;

-- Searching the documents to inspect needs the 业务草稿 right (request 81) of the user.
INSERT INTO UserPower (UserID, 权限项, 权限) SELECT 1, '业务草稿', 1
 WHERE NOT EXISTS (SELECT 1 FROM UserPower WHERE UserID = 1 AND 权限项 = '业务草稿');
-- Inspecting a 销售单 needs its module right (ywxs); composed inspections theirs (flyhd) (request 85).
INSERT INTO UserModule (UserID, QXCode, QXValue) SELECT 1, c, 1 FROM (SELECT 'ywxs' AS c UNION ALL SELECT 'flyhd')
 WHERE NOT EXISTS (SELECT 1 FROM UserModule WHERE UserID = 1 AND QXCode = c);
