-- Data of the backend stand-in: one account set with its users, staff and permissions.
CREATE TABLE ZTlist (帐套名称 TEXT, 帐套标识 TEXT, isBS INTEGER, httpurl TEXT, Version TEXT, 密码 TEXT);
INSERT INTO ZTlist VALUES ('示范商贸', 'DBFX_SF', 1, '', '2.7.0', '');

CREATE TABLE SystemInformation (产品标识 TEXT, 公司名称 TEXT);
INSERT INTO SystemInformation VALUES ('T1CM', '示范商贸有限公司');

CREATE TABLE Employees (职员ID INTEGER PRIMARY KEY, 职员名称 TEXT, 部门ID INTEGER, 联系电话 TEXT, 手机号 TEXT);
INSERT INTO Employees VALUES (1, '系统管理员', 1, '', '13800000001');
INSERT INTO Employees VALUES (2, '张三', 1, '', '13800000002');

CREATE TABLE UserList (UserID INTEGER PRIMARY KEY, 用户名 TEXT, 职员ID INTEGER, Password TEXT);
INSERT INTO UserList VALUES (1, 'admin', 1, '123');
INSERT INTO UserList VALUES (2, 'zhang', 2, '456');

CREATE TABLE UserModule (UserID INTEGER, QXCode TEXT, QXValue INTEGER);
INSERT INTO UserModule (UserID, QXCode, QXValue) VALUES
 (1, 'sz', 1), (1, 'kh', 1), (1, 'sp', 1), (1, 'kc', 1), (1, 'xs', 1), (1, 'yj', 1), (1, 'sh', 1),
 (1, 'ph', 1), (1, 'phsp', 1), (1, 'phkh', 1), (1, 'phyw', 1),
 (2, 'kh', 1), (2, 'sp', 1), (2, 'kc', 1);

-- ==== 价格 (pricesql): the goods, partners, warehouses and price tables that the offline price
-- engine (app.util.PriceCalculator, res/values/offline_price.xml) reads after download.
-- 出入库: 1 = 出 (sale side), 2 = 入 (purchase side), as CommonUtil.mapTypeCode gives it.
CREATE TABLE Departments (部门ID INTEGER PRIMARY KEY, 部门编码 TEXT, 部门名称 TEXT);
INSERT INTO Departments VALUES (1, 'BM01', '销售部'), (2, 'BM02', '采购部');

CREATE TABLE StorHouses (仓库ID INTEGER PRIMARY KEY, 仓库编码 TEXT, 仓库名称 TEXT, 货位管理 INTEGER);
INSERT INTO StorHouses VALUES (1, 'CK01', '总仓', 0), (2, 'CK02', '门店仓', 0);

-- Units = 往来单位 (trading partners); 折扣 = the partner's default discount (%).
CREATE TABLE Units (往来单位ID INTEGER PRIMARY KEY, 往来单位编码 TEXT, 往来单位名称 TEXT, 类型 TEXT,
 联系人 TEXT, 手机 TEXT, 地址 TEXT, 折扣 REAL);
INSERT INTO Units VALUES (1, 'KH001', '华联超市', '客户', '刘经理', '13900000001', '北京市朝阳区建国路1号', 95),
 (2, 'GYS001', '东方食品批发', '供应商', '陈经理', '13900000002', '北京市丰台区南三环6号', 100);

-- 成本算法: 加权平均 or 先进先出; 进货/销售单位ID: the default unit of each side.
CREATE TABLE products (商品ID INTEGER PRIMARY KEY, 商品编码 TEXT, 商品名称 TEXT, 规格 TEXT, 型号 TEXT,
 基本单位ID INTEGER, 进货单位ID INTEGER, 销售单位ID INTEGER, 成本算法 TEXT, 进项税率 REAL, 销项税率 REAL);
INSERT INTO products VALUES (1, 'SP0001', '可口可乐', '330ml', '听装', 1, 2, 1, '加权平均', 13, 13),
 (2, 'SP0002', '康师傅红烧牛肉面', '105g', '袋装', 3, 4, 3, '先进先出', 13, 13),
 (3, 'SP0003', '金龙鱼调和油', '5L', '桶装', 5, 6, 5, '加权平均', 9, 9),
 (4, 'SP0004', '得力中性笔', '0.5mm', '黑色', 7, 8, 8, '先进先出', 13, 13);

-- The units of each goods (key prod_id, dwid as DataSyncer expects) with their prices.
CREATE TABLE ProdAddition (prod_id INTEGER, dwid INTEGER, 单位名称 TEXT, 换算率 REAL, 条码 TEXT,
 预设售价1 REAL, 预设售价2 REAL, 预设售价3 REAL, 预设售价4 REAL, 预设售价5 REAL, 预设售价6 REAL,
 预设售价7 REAL, 预设售价8 REAL, 预设售价9 REAL, 预设售价10 REAL, 零售价 REAL, 会员价 REAL, 最低售价 REAL,
 最近售价 REAL, 最近进价 REAL, 预设进价 REAL, PRIMARY KEY (prod_id, dwid));
INSERT INTO ProdAddition VALUES
 (1, 1, '听', 1, '6928804011173', 3.0, 2.8, 2.6, 0, 0, 0, 0, 0, 0, 0, 3.5, 3.2, 2.5, 3.0, 2.1, 2.0),
 (1, 2, '箱', 24, '16928804011170', 70, 66, 62, 0, 0, 0, 0, 0, 0, 0, 84, 76, 60, 70, 50, 48),
 (2, 3, '袋', 1, '6920152400012', 4.5, 4.2, 4.0, 0, 0, 0, 0, 0, 0, 0, 5.0, 4.6, 3.8, 4.5, 2.6, 2.5),
 (2, 4, '箱', 24, '16920152400019', 105, 100, 96, 0, 0, 0, 0, 0, 0, 0, 120, 110, 90, 105, 62, 60),
 (3, 5, '桶', 1, '6948195800033', 68, 65, 62, 0, 0, 0, 0, 0, 0, 0, 75, 70, 60, 68, 55, 54),
 (3, 6, '箱', 4, '16948195800030', 268, 256, 244, 0, 0, 0, 0, 0, 0, 0, 300, 280, 236, 268, 220, 216),
 (4, 7, '支', 1, '6921734900012', 2.0, 1.8, 1.6, 0, 0, 0, 0, 0, 0, 0, 2.5, 2.2, 1.5, 2.0, 0.85, 0.8),
 (4, 8, '盒', 12, '16921734900019', 22, 20, 18, 0, 0, 0, 0, 0, 0, 0, 28, 0, 17, 22, 10.2, 9.6);

-- Price and document rights of request 81 (权限项/权限); bs94 checks them for a chosen price level.
CREATE TABLE UserPower (UserID INTEGER, 权限项 TEXT, 权限 INTEGER);
INSERT INTO UserPower (UserID, 权限项, 权限) VALUES
 (1, '商品预设售价1', 1), (1, '商品预设售价2', 1), (1, '商品预设售价3', 1), (1, '商品预设售价4', 1),
 (1, '商品预设售价5', 1), (1, '商品预设售价6', 1), (1, '商品预设售价7', 1), (1, '商品预设售价8', 1),
 (1, '商品预设售价9', 1), (1, '商品预设售价10', 1), (1, '商品零售价', 1), (1, '商品会员价', 1),
 (1, '商品最低售价', 1), (1, '商品最近售价', 1), (1, '商品最近进价', 1), (1, '客户最低售价', 1),
 (1, '查看成本权限', 1), (1, '允许修改单据编号', 1),
 (2, '商品预设售价1', 1), (2, '商品预设售价2', 1), (2, '商品零售价', 1), (2, '商品最近售价', 1),
 (2, '商品最近进价', 0), (2, '查看成本权限', 0);

-- Where a price comes from, tried in 序号 order per side: 类型 单价 (codes ending 00023 报价,
-- 00027 往来单位价格, 00009 往来单位最近价, 00024 仓库价格, 00025 部门价格, 00010 仓库最近价,
-- 00026 默认价格) and 类型 成本 (price columns of bs66: 1 = 最近进价, 19 = 预设进价).
CREATE TABLE SetPriceSystem (编号 TEXT, 名称 TEXT, 出入库 INTEGER, 类型 TEXT, 序号 INTEGER);
INSERT INTO SetPriceSystem VALUES
 ('QJ00000023', '报价', 1, '单价', 1), ('QJ00000027', '往来单位价格', 1, '单价', 2),
 ('QJ00000009', '往来单位最近价', 1, '单价', 3), ('QJ00000024', '仓库价格', 1, '单价', 4),
 ('QJ00000025', '部门价格', 1, '单价', 5), ('QJ00000010', '仓库最近价', 1, '单价', 6),
 ('QJ00000026', '默认价格', 1, '单价', 7),
 ('QJ00000027', '往来单位价格', 2, '单价', 1), ('QJ00000009', '往来单位最近价', 2, '单价', 2),
 ('QJ00000026', '默认价格', 2, '单价', 3),
 ('CB00000001', '最近进价', 1, '成本', 1), ('CB00000019', '预设进价', 1, '成本', 2),
 ('CB00000001', '最近进价', 2, '成本', 1), ('CB00000019', '预设进价', 2, '成本', 2);

-- Agreed prices: 价格类型 1 = 往来单位价格 (对象ID = 往来单位ID), 2 = 仓库价格 (仓库ID), 3 = 部门价格 (部门ID).
CREATE TABLE ProductStorePrice (价格类型 INTEGER, 对象ID INTEGER, 商品ID INTEGER, 单位ID INTEGER,
 售价 REAL, 进价 REAL, 折扣 REAL);
INSERT INTO ProductStorePrice VALUES (1, 1, 1, 2, 65, 0, 98), (1, 2, 1, 2, 0, 49, 100),
 (2, 2, 1, 1, 3.3, 0, 100), (3, 1, 3, 5, 66, 0, 100);

-- Last prices per partner / per warehouse, and quotations to partners.
CREATE TABLE UnitPricelogInfo (往来单位ID INTEGER, 商品ID INTEGER, 单位ID INTEGER, 出入库 INTEGER,
 单价 REAL, 折扣 REAL, 税率 REAL, 日期 TEXT);
INSERT INTO UnitPricelogInfo VALUES (1, 2, 3, 1, 4.4, 100, 13, '2026-11-20'), (1, 2, 3, 1, 4.3, 100, 13, '2026-12-02'),
 (2, 2, 4, 2, 61, 100, 13, '2026-11-28'), (2, 3, 5, 2, 54.5, 100, 9, '2026-12-01');
CREATE TABLE StorPricelogInfo (仓库ID INTEGER, 商品ID INTEGER, 单位ID INTEGER, 出入库 INTEGER,
 单价 REAL, 折扣 REAL, 税率 REAL, 日期 TEXT);
INSERT INTO StorPricelogInfo VALUES (1, 4, 7, 1, 1.9, 100, 13, '2026-12-05'), (2, 4, 8, 1, 21, 95, 13, '2026-12-06');
CREATE TABLE QuotePriceLogInfo (往来单位ID INTEGER, 商品ID INTEGER, 单位ID INTEGER, 单价 REAL, 折扣 REAL,
 税率 REAL, 报价日期 TEXT, 有效期至 TEXT);
INSERT INTO QuotePriceLogInfo VALUES (1, 3, 5, 64, 98, 9, '2026-10-01', ''),
 (1, 4, 7, 1.7, 100, 13, '2026-01-01', '2026-06-30');

-- Stock batches (数量 in base units, 单价 = cost of one base unit), oldest first by 入库日期.
CREATE TABLE StorageListP (仓库ID INTEGER, 商品ID INTEGER, 货位ID INTEGER, 批号 TEXT, 入库日期 TEXT,
 数量 REAL, 单价 REAL);
INSERT INTO StorageListP VALUES (1, 1, 0, '', '2026-10-01', 240, 2.05), (1, 1, 0, '', '2026-11-15', 480, 2.1),
 (2, 1, 0, '', '2026-11-20', 48, 2.12), (1, 2, 0, '', '2026-09-01', 48, 2.5),
 (1, 2, 0, '', '2026-11-01', 96, 2.6), (1, 3, 0, '', '2026-11-10', 40, 54),
 (1, 4, 0, '', '2026-08-01', 120, 0.8), (1, 4, 0, '', '2026-12-01', 240, 0.85);

-- Member cards (column 9 = 密码, hashed by DataSyncer on download) and per-goods card discounts.
CREATE TABLE VipCards (卡ID INTEGER PRIMARY KEY, 卡号 TEXT, 持卡人 TEXT, 持卡人手机 TEXT, 卡类型ID INTEGER,
 卡类型 TEXT, 折扣 REAL, 有效积分 REAL, 截止日期 TEXT, 密码 TEXT, 会员卡余额 REAL);
INSERT INTO VipCards VALUES (1, 'VIP0001', '王芳', '13700000001', 1, '金卡', 90, 120, '2030-12-31', '123456', 500),
 (2, 'VIP0002', '李雷', '13700000002', 2, '银卡', 95, 40, '', '654&321', 0);
CREATE TABLE VIPCardProddis (CardType_ID INTEGER, Prod_ID INTEGER, 折扣 REAL, PRIMARY KEY (CardType_ID, Prod_ID));
INSERT INTO VIPCardProddis VALUES (1, 3, 85);

-- Special-price promotions (特价促销单): lines, and the partners / warehouses they are limited to
-- (none listed = all). 促销时段 = BillUtils.currentWeekKey values (<week of month><weekday 0-6>),
-- empty = every day; 会员专享 = only with a member card.
CREATE TABLE TJSalesAdv (Prom_ID INTEGER PRIMARY KEY, 单据编号 TEXT, 开始日期 TEXT, 结束日期 TEXT,
 促销时段 TEXT, 会员专享 INTEGER);
INSERT INTO TJSalesAdv VALUES (1, 'TJ-2026-0001', '2026-12-01', '2027-12-31', '', 0),
 (2, 'TJ-2026-0002', '2026-12-01', '2027-12-31', '10,16,20,26,30,36,40,46,50,56,60,66', 1);
CREATE TABLE TJSalesAdvList (Prom_ID INTEGER, 商品ID INTEGER, 单位ID INTEGER, 特价 REAL, 会员特价 REAL);
INSERT INTO TJSalesAdvList VALUES (1, 2, 3, 3.99, 3.8), (2, 4, 8, 19.9, 0);
CREATE TABLE TJSalesAdvUnits (Prom_ID INTEGER, Unit_ID INTEGER, PRIMARY KEY (Prom_ID, Unit_ID));
INSERT INTO TJSalesAdvUnits VALUES (1, 1);
CREATE TABLE TJStorHouse (Prom_ID INTEGER, Stor_ID INTEGER, PRIMARY KEY (Prom_ID, Stor_ID));
INSERT INTO TJStorHouse VALUES (2, 2);
