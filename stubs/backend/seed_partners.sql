-- ==== 往来单位: partner categories, more partner fields, delivery addresses, module
-- rights (request 83, in seed_goods.sql's ModulePower) and posted documents (Bills), from which the receivables are computed.

-- Partner categories (request 77, the category drawer and chooser); the app reads the id as 往来单位ID.
CREATE TABLE UnitClass (往来单位ID INTEGER PRIMARY KEY, 分类编码 TEXT, 名称 TEXT);
INSERT INTO UnitClass VALUES (1, 'FL01', '超市卖场'), (2, 'FL02', '批发商'), (3, 'FL03', '生产厂家'),
 (4, 'FL04', '便利店');

-- More of each partner: 电话 = landline; 拼音码 = initials (searchable); 入库/出库价格 = price level
-- codes (AddnewCustomer: 0-10, 21, 24, 25), 入库/出库比率 = % of that price; 期初应收/期初应付 =
-- opening balances; 停用 = no longer used (hidden from lists).
ALTER TABLE Units ADD COLUMN 电话 TEXT DEFAULT '';
ALTER TABLE Units ADD COLUMN 分类ID INTEGER DEFAULT 0;
ALTER TABLE Units ADD COLUMN 拼音码 TEXT DEFAULT '';
ALTER TABLE Units ADD COLUMN 信用额度 REAL DEFAULT 0;
ALTER TABLE Units ADD COLUMN 期初应收 REAL DEFAULT 0;
ALTER TABLE Units ADD COLUMN 期初应付 REAL DEFAULT 0;
ALTER TABLE Units ADD COLUMN 入库价格 INTEGER DEFAULT 0;
ALTER TABLE Units ADD COLUMN 入库比率 REAL DEFAULT 100;
ALTER TABLE Units ADD COLUMN 出库价格 INTEGER DEFAULT 0;
ALTER TABLE Units ADD COLUMN 出库比率 REAL DEFAULT 100;
ALTER TABLE Units ADD COLUMN 停用 INTEGER DEFAULT 0;

UPDATE Units SET 电话 = '010-65000001', 分类ID = 1, 拼音码 = 'HLCS', 信用额度 = 50000, 期初应收 = 1200
 WHERE 往来单位ID = 1;
UPDATE Units SET 电话 = '010-67000002', 分类ID = 3, 拼音码 = 'DFSPPF', 信用额度 = 0, 期初应付 = 3000
 WHERE 往来单位ID = 2;

INSERT INTO Units (往来单位ID, 往来单位编码, 往来单位名称, 类型, 联系人, 手机, 地址, 折扣, 电话, 分类ID, 拼音码,
 信用额度, 期初应收, 期初应付) VALUES
 (3, 'KH002', '物美便利店', '客户', '王店长', '13900000003', '北京市海淀区中关村大街5号', 100, '010-62000003', 4, 'WMBLD', 20000, 0, 0),
 (4, 'KH003', '永辉超市', '客户', '赵主管', '13900000004', '北京市西城区西单北大街8号', 98, '', 1, 'YHCS', 80000, 500, 0),
 (5, 'KH004', '京客隆', '客户', '孙经理', '13900000005', '北京市东城区东直门外大街2号', 100, '', 1, 'JKL', 30000, 0, 0),
 (6, 'KH005', '好邻居便利', '客户', '周店长', '13900000006', '北京市朝阳区望京街9号', 100, '', 4, 'HLJBL', 10000, 0, 0),
 (7, 'KH006', '快客便利', '客户', '吴店长', '13900000007', '北京市丰台区丽泽路3号', 100, '', 4, 'KKBL', 10000, 0, 0),
 (8, 'KH007', '超市发', '客户', '郑经理', '13900000008', '北京市海淀区双榆树北路1号', 100, '', 1, 'CSF', 40000, 0, 0),
 (9, 'KH008', '华润万家', '客户', '冯经理', '13900000009', '北京市通州区新华大街11号', 97, '', 1, 'HRWJ', 60000, 0, 0),
 (10, 'KH009', '美廉美超市', '客户', '陈主管', '13900000010', '北京市石景山区鲁谷路6号', 100, '', 1, 'MLMCS', 30000, 0, 0),
 (11, 'KH010', '首航超市', '客户', '褚经理', '13900000011', '北京市大兴区兴华大街4号', 100, '', 1, 'SHCS', 30000, 0, 0),
 (12, 'KH011', '7-11便利店', '客户', '卫店长', '13900000012', '北京市朝阳区三里屯路19号', 100, '', 4, '711BLD', 10000, 0, 0),
 (13, 'KH012', '全家便利店', '客户', '蒋店长', '13900000013', '北京市东城区王府井大街88号', 100, '', 4, 'QJBLD', 10000, 0, 0),
 (14, 'KH013', '罗森便利店', '客户', '沈店长', '13900000014', '北京市西城区金融大街7号', 100, '', 4, 'LSBLD', 10000, 0, 0),
 (15, 'KH014', '北国商城', '客户', '韩经理', '13900000015', '北京市昌平区回龙观西大街2号', 100, '', 1, 'BGSC', 50000, 0, 0),
 (16, 'KH015', '惠民批发部', '两者都是', '杨老板', '13900000016', '北京市顺义区府前街15号', 95, '', 2, 'HMPFB', 20000, 300, 200),
 (17, 'KH016', '兴隆批发市场', '两者都是', '朱老板', '13900000017', '北京市房山区良乡大街3号', 95, '', 2, 'XLPFSC', 20000, 0, 0),
 (18, 'GYS002', '康师傅食品', '供应商', '秦经理', '13900000018', '天津市经济开发区第三大街10号', 100, '022-66000018', 3, 'KSFSP', 0, 0, 1500),
 (19, 'GYS003', '可口可乐装瓶厂', '供应商', '尤经理', '13900000019', '北京市朝阳区酒仙桥路12号', 100, '', 3, 'KKKLZPC', 0, 0, 0),
 (20, 'GYS004', '益海嘉里粮油', '供应商', '许经理', '13900000020', '上海市浦东新区光明路718号', 100, '', 3, 'YHJLLY', 0, 0, 0),
 (21, 'GYS005', '得力文具', '供应商', '何经理', '13900000021', '浙江省宁波市宁海县得力路1号', 100, '', 3, 'DLWJ', 0, 0, 0),
 (22, 'GYS006', '统一企业', '供应商', '吕经理', '13900000022', '天津市西青区海泰路2号', 100, '', 3, 'TYQY', 0, 0, 0),
 (23, 'KH017', '旧货商店', '客户', '施老板', '13900000023', '北京市朝阳区潘家园路1号', 100, '', 2, 'JHSD', 0, 0, 0);
UPDATE Units SET 停用 = 1 WHERE 往来单位ID = 23;

-- Delivery addresses of customers (request 107, and the 送货地址 of a partner's details).
CREATE TABLE UnitAddress (地址ID INTEGER PRIMARY KEY, 往来单位ID INTEGER, 联系人 TEXT, 地址 TEXT, 手机 TEXT,
 联系电话 TEXT, 邮编 TEXT, 默认 INTEGER DEFAULT 0);
INSERT INTO UnitAddress VALUES (1, 1, '刘经理', '北京市朝阳区建国路1号华联超市后门', '13900000001', '010-65000009', '100022', 1),
 (2, 1, '小李', '北京市朝阳区东三环中路20号仓库', '13900100001', '', '100020', 0),
 (3, 4, '赵主管', '北京市西城区西单北大街8号B1收货区', '13900000004', '', '100032', 1);

-- Module rights of request 83 (table ModulePower, seed_goods.sql): 类型 1 = view, 2 = edit.
INSERT INTO ModulePower VALUES (1, '往来单位', 1, 1), (1, '往来单位', 2, 1), (2, '往来单位', 1, 1),
 (2, '往来单位', 2, 0);

-- Documents (one row a document, its header): 单据类型ID as BillUtils.getOrderTypeCodes (1 销售单,
-- 4 销售退货单, 101 收款单, 109/110 应收款增加/减少; 0 进货单, 3 进货退货单, 100 付款单, 111/112
-- 应付款增加/减少); 金额 = the document's total; 实收实付 = paid on the document itself; 过账 = 1
-- posted (counts), 0 draft. Saved documents go here.
CREATE TABLE Bills (Bill_ID INTEGER PRIMARY KEY, 单据编号 TEXT, 单据类型ID INTEGER, 日期 TEXT,
 往来单位ID INTEGER, 职员ID INTEGER, 仓库ID INTEGER, 金额 REAL, 实收实付 REAL DEFAULT 0,
 过账 INTEGER DEFAULT 1, 摘要 TEXT DEFAULT '');
INSERT INTO Bills (Bill_ID, 单据编号, 单据类型ID, 日期, 往来单位ID, 职员ID, 仓库ID, 金额, 实收实付, 过账, 摘要) VALUES
 (1, 'XS-2026-12-0001', 1, '2026-12-01', 1, 1, 1, 3000, 500, 1, ''),
 (2, 'XS-2026-12-0002', 1, '2026-12-03', 1, 1, 1, 1800, 0, 1, ''),
 (3, 'XT-2026-12-0001', 4, '2026-12-04', 1, 1, 1, 200, 0, 1, '破损退货'),
 (4, 'SK-2026-12-0001', 101, '2026-12-05', 1, 1, 0, 1000, 0, 1, ''),
 (5, 'XS-2026-12-0003', 1, '2026-12-06', 1, 1, 1, 999, 0, 0, '草稿'),
 (6, 'JH-2026-12-0001', 0, '2026-12-02', 2, 1, 1, 5000, 1000, 1, ''),
 (7, 'FK-2026-12-0001', 100, '2026-12-06', 2, 1, 0, 2000, 0, 1, ''),
 (8, 'XS-2026-12-0004', 1, '2026-12-07', 4, 2, 2, 650, 650, 1, '');

-- Receivables and payables of each partner, computed from its opening balances and posted documents.
CREATE VIEW UnitBalance AS
SELECT u.往来单位ID,
 u.期初应收,
 u.期初应收 + COALESCE((SELECT SUM(CASE WHEN b.单据类型ID IN (1, 109) THEN b.金额
   WHEN b.单据类型ID IN (4, 110) THEN -b.金额 ELSE 0 END) FROM Bills b
   WHERE b.往来单位ID = u.往来单位ID AND b.过账 = 1), 0) AS 应收合计,
 COALESCE((SELECT SUM(CASE WHEN b.单据类型ID = 101 THEN b.金额 WHEN b.单据类型ID = 1 THEN b.实收实付
   WHEN b.单据类型ID = 4 THEN -b.实收实付 ELSE 0 END) FROM Bills b
   WHERE b.往来单位ID = u.往来单位ID AND b.过账 = 1), 0) AS 已收款,
 u.期初应付,
 u.期初应付 + COALESCE((SELECT SUM(CASE WHEN b.单据类型ID IN (0, 111) THEN b.金额
   WHEN b.单据类型ID IN (3, 112) THEN -b.金额 ELSE 0 END) FROM Bills b
   WHERE b.往来单位ID = u.往来单位ID AND b.过账 = 1), 0) AS 应付合计,
 COALESCE((SELECT SUM(CASE WHEN b.单据类型ID = 100 THEN b.金额 WHEN b.单据类型ID = 0 THEN b.实收实付
   WHEN b.单据类型ID = 3 THEN -b.实收实付 ELSE 0 END) FROM Bills b
   WHERE b.往来单位ID = u.往来单位ID AND b.过账 = 1), 0) AS 已付款
FROM Units u;
