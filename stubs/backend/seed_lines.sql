-- Line tools, payments, defaults of a document. Runs after seed_goods.sql (its
-- products columns) and before seed_partners/seed_stock/seed_zdocs: nothing here touches Bills,
-- BillLines or Accounts.
-- A batch goods (成本算法 手工指定: the goods list sends it to the batch chooser, request 90) and a
-- serial goods (序列号管理 1: its line menu offers 序列号, request 110).
INSERT INTO products (商品ID, 商品编码, 商品名称, 规格, 型号, 基本单位ID, 进货单位ID, 销售单位ID, 成本算法, 进项税率, 销项税率, 序列号管理, 保质期)
VALUES (5, 'SP0005', '蒙牛纯牛奶', '250ml', '利乐包', 9, 9, 9, '手工指定', 13, 13, 0, '180天'),
 (6, 'SP0006', '小米充电宝', '10000mAh', '白色', 10, 10, 10, '加权平均', 13, 13, 1, '');
INSERT INTO ProdAddition VALUES
 (5, 9, '盒', 1, '6923644240011', 3.5, 3.3, 3.1, 0, 0, 0, 0, 0, 0, 0, 4.0, 3.6, 3.0, 3.5, 2.4, 2.3),
 (6, 10, '个', 1, '6934177700011', 99, 95, 90, 0, 0, 0, 0, 0, 0, 0, 129, 119, 85, 99, 70, 69);
-- Stock in batches (StorageListP.批号); dates of each batch in BatchInfo.
INSERT INTO StorageListP (仓库ID, 商品ID, 货位ID, 批号, 入库日期, 数量, 单价) VALUES
 (1, 5, 0, 'PH20261101', '2026-11-05', 24, 2.3), (1, 5, 0, 'PH20261201', '2026-12-03', 36, 2.4),
 (1, 6, 0, '', '2026-11-20', 3, 69);
CREATE TABLE BatchInfo (商品ID INTEGER, 批号 TEXT, 出厂日期 TEXT, 保质期截止日期 TEXT, PRIMARY KEY (商品ID, 批号));
INSERT INTO BatchInfo VALUES (5, 'PH20261101', '2026-11-01', '2027-04-29'), (5, 'PH20261201', '2026-12-01', '2027-05-29');
-- Serial numbers (request 110): 在库 1 = in that warehouse, 0 = sold.
CREATE TABLE SerialNumbers (序列号 TEXT PRIMARY KEY, 商品ID INTEGER, 仓库ID INTEGER, 货位ID INTEGER DEFAULT 0, 在库 INTEGER DEFAULT 1);
INSERT INTO SerialNumbers (序列号, 商品ID, 仓库ID) VALUES ('MI2026A001', 6, 1), ('MI2026A002', 6, 1), ('MI2026A003', 6, 1);
-- Fee items (request 126).
CREATE TABLE FeeItems (费用ID INTEGER PRIMARY KEY, 费用编码 TEXT, 费用名称 TEXT);
INSERT INTO FeeItems VALUES (1, 'FY01', '运输费'), (2, 'FY02', '装卸费'), (3, 'FY03', '包装费');
