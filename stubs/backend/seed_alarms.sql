-- ==== 预警 and 会员卡: the data of the alarm lists (requests 1-9), their counts (request 0,
-- view AlarmCounts) and the member-card queries (300, 304, PassWord.api). Dates are relative to
-- today, so the alarms stay alarms. Stock = SUM(StorageListP.数量) per 仓库ID and 商品ID (base units).

-- Stock limits per warehouse and goods (base units); 0 = no limit.
CREATE TABLE StockLimits (仓库ID INTEGER, 商品ID INTEGER, 下限 REAL, 上限 REAL, PRIMARY KEY (仓库ID, 商品ID));
INSERT INTO StockLimits (仓库ID, 商品ID, 下限, 上限) VALUES (1, 1, 100, 600), (1, 2, 100, 1000), (1, 3, 50, 200),
 (2, 1, 24, 100);

-- A sale from 门店仓 of pens that were never taken in there: negative stock.
INSERT INTO StorageListP (仓库ID, 商品ID, 货位ID, 批号, 入库日期, 数量, 单价) VALUES (2, 4, 0, '', '2026-12-08', -3, 0.85);

-- Shelf life of goods (days) and how many days before expiry a batch is reported.
CREATE TABLE ShelfLifeInfo (商品ID INTEGER PRIMARY KEY, 保质期天数 INTEGER, 预警天数 INTEGER);
INSERT INTO ShelfLifeInfo (商品ID, 保质期天数, 预警天数) VALUES (1, 365, 30), (2, 120, 20);

-- Receivables (收) and payables (付) of documents: 付款期限 = days allowed after 单据日期.
CREATE TABLE ArrearsBills (单据编号 TEXT PRIMARY KEY, 单据日期 TEXT, 往来单位ID INTEGER, 职员ID INTEGER,
 收付 TEXT, 单据金额 REAL, 已结金额 REAL, 付款期限 INTEGER);
INSERT INTO ArrearsBills (单据编号, 单据日期, 往来单位ID, 职员ID, 收付, 单据金额, 已结金额, 付款期限) VALUES
 ('XS-A-0001', date('now', '-45 days'), 1, 2, '收', 1280, 280, 30),
 ('XS-A-0002', date('now', '-10 days'), 1, 2, '收', 560, 0, 30),
 ('XS-A-0003', date('now', '-90 days'), 1, 1, '收', 300, 300, 30),
 ('JH-A-0001', date('now', '-60 days'), 2, 1, '付', 2000, 500, 30);

-- Member cards: the columns the card screens read, added to VipCards (insert with column names).
ALTER TABLE VipCards ADD COLUMN 会员卡名称 TEXT;
ALTER TABLE VipCards ADD COLUMN 往来单位ID INTEGER;
ALTER TABLE VipCards ADD COLUMN 性别 TEXT;
ALTER TABLE VipCards ADD COLUMN 生日 TEXT;
ALTER TABLE VipCards ADD COLUMN 地址 TEXT;
ALTER TABLE VipCards ADD COLUMN 邮箱 TEXT;
ALTER TABLE VipCards ADD COLUMN 发卡日期 TEXT;
ALTER TABLE VipCards ADD COLUMN 状态 INTEGER DEFAULT 1; -- s_Syb: -1 作废, 0 初始, 1 使用, 2 停用, 3 挂失, 5 失效
ALTER TABLE VipCards ADD COLUMN 是否使用密码 INTEGER DEFAULT 0;
ALTER TABLE VipCards ADD COLUMN 累计积分 REAL DEFAULT 0;
ALTER TABLE VipCards ADD COLUMN 默认透支额度 REAL DEFAULT 0;
ALTER TABLE VipCards ADD COLUMN 累计消费次数 INTEGER DEFAULT 0;
ALTER TABLE VipCards ADD COLUMN 累计消费金额 REAL DEFAULT 0;
ALTER TABLE VipCards ADD COLUMN 积分类型 INTEGER DEFAULT 1;
UPDATE VipCards SET 会员卡名称 = '华联会员金卡', 往来单位ID = 1, 性别 = '女', 生日 = date('now', '+3 days', '-32 years'),
 地址 = '北京市朝阳区建国路8号', 邮箱 = 'wangfang@example.com', 发卡日期 = '2024-03-01', 累计积分 = 860,
 默认透支额度 = 200, 累计消费次数 = 18, 累计消费金额 = 8600 WHERE 卡ID = 1;
UPDATE VipCards SET 会员卡名称 = '普通银卡', 往来单位ID = 1, 性别 = '男', 生日 = date('now', '+40 days', '-25 years'),
 地址 = '北京市海淀区中关村1号', 邮箱 = '', 发卡日期 = '2025-06-15', 是否使用密码 = 1, 累计积分 = 40,
 累计消费次数 = 2, 累计消费金额 = 400 WHERE 卡ID = 2;
INSERT INTO VipCards (卡ID, 卡号, 持卡人, 持卡人手机, 卡类型ID, 卡类型, 折扣, 有效积分, 截止日期, 密码, 会员卡余额,
 会员卡名称, 往来单位ID, 性别, 生日, 地址, 邮箱, 发卡日期, 状态) VALUES
 (3, 'VIP0003', '赵敏', '13700000003', 2, '银卡', 95, 0, '2026-01-31', '', 0, '普通银卡', 1, '女',
  date('now', '+1 days', '-40 years'), '北京市西城区金融街2号', '', '2023-02-01', 2);

-- The rights of the alarm screens (request 81 rows): an alarm opens when a 权限项 containing its name is 1.
INSERT INTO UserPower (UserID, 权限项, 权限) VALUES
 (1, '超期应收款', 1), (1, '超期应付款', 1), (1, '保质期报警', 1), (1, '上限报警', 1), (1, '下限报警', 1),
 (1, '负库存报警', 1), (1, '过生日会员查询', 1), (1, '进货订单报警', 1), (1, '销售订单报警', 1),
 (1, '查看金额权限', 1),
 (2, '超期应收款', 1), (2, '下限报警', 1), (2, '查看金额权限', 0), (2, '过生日会员查询', 0);

-- ---- the alarm lists, one view each; request N pages its view, AlarmCounts counts them ----
CREATE VIEW StockNow AS SELECT 仓库ID, 商品ID, SUM(数量) AS 数量, SUM(数量 * 单价) AS 金额 FROM StorageListP
 GROUP BY 仓库ID, 商品ID;

CREATE VIEW GoodsUnitName AS SELECT p.商品ID, a.单位名称 FROM products p
 LEFT JOIN ProdAddition a ON a.prod_id = p.商品ID AND a.dwid = p.基本单位ID;

CREATE VIEW Alarm_StockUp AS SELECT u.单位名称 AS 单位, p.商品名称, p.型号, p.规格, l.上限 AS 库存上限,
 s.数量 AS 库存数量, s.金额 AS 库存金额, h.仓库名称, p.商品编码, p.商品ID, h.仓库ID
 FROM StockNow s JOIN StockLimits l ON l.仓库ID = s.仓库ID AND l.商品ID = s.商品ID
 JOIN products p ON p.商品ID = s.商品ID JOIN StorHouses h ON h.仓库ID = s.仓库ID
 LEFT JOIN GoodsUnitName u ON u.商品ID = p.商品ID WHERE l.上限 > 0 AND s.数量 > l.上限;

CREATE VIEW Alarm_StockDown AS SELECT u.单位名称 AS 单位, p.商品名称, p.型号, p.规格, l.下限 AS 库存下限,
 IFNULL(s.数量, 0) AS 库存数量, IFNULL(s.金额, 0) AS 库存金额, h.仓库名称, p.商品编码, p.商品ID, h.仓库ID
 FROM StockLimits l LEFT JOIN StockNow s ON l.仓库ID = s.仓库ID AND l.商品ID = s.商品ID
 JOIN products p ON p.商品ID = l.商品ID JOIN StorHouses h ON h.仓库ID = l.仓库ID
 LEFT JOIN GoodsUnitName u ON u.商品ID = p.商品ID WHERE l.下限 > 0 AND IFNULL(s.数量, 0) < l.下限;

CREATE VIEW Alarm_NegativeStock AS SELECT u.单位名称 AS 单位, p.商品名称, p.型号, p.规格, 0 AS 库存下限,
 s.数量 AS 库存数量, s.金额 AS 库存金额, h.仓库名称, p.商品编码, p.商品ID, h.仓库ID
 FROM StockNow s JOIN products p ON p.商品ID = s.商品ID JOIN StorHouses h ON h.仓库ID = s.仓库ID
 LEFT JOIN GoodsUnitName u ON u.商品ID = p.商品ID WHERE s.数量 < 0;

CREATE VIEW Alarm_ShelfLife AS SELECT h.仓库名称, p.商品名称, p.商品编码, p.规格, b.入库日期 AS 生产日期,
 date(b.入库日期, '+' || i.保质期天数 || ' days') AS 到期日期, b.数量 AS 批次数量, i.保质期天数,
 CAST(julianday(date(b.入库日期, '+' || i.保质期天数 || ' days')) - julianday(date('now', 'localtime')) AS INTEGER) AS 剩余天数,
 p.商品ID, h.仓库ID
 FROM StorageListP b JOIN ShelfLifeInfo i ON i.商品ID = b.商品ID JOIN products p ON p.商品ID = b.商品ID
 JOIN StorHouses h ON h.仓库ID = b.仓库ID
 WHERE b.数量 > 0 AND julianday(date(b.入库日期, '+' || i.保质期天数 || ' days')) - julianday(date('now', 'localtime')) <= i.预警天数;

-- Overdue = the ArrearsBills above and the posted 销售单 (1, 收) / 进货单 (0, 付) of seed_partners.sql's Bills
-- (seed_partners.sql, created later: a view may name it) unpaid on the document after 30 days.
CREATE VIEW ArrearsAll AS SELECT 单据编号, 单据日期, 往来单位ID, 职员ID, 收付, 单据金额, 已结金额, 付款期限 FROM ArrearsBills
 UNION ALL SELECT 单据编号, 日期, 往来单位ID, 职员ID, CASE 单据类型ID WHEN 1 THEN '收' ELSE '付' END, 金额, 实收实付, 30
 FROM Bills WHERE 过账 = 1 AND 单据类型ID IN (0, 1);

CREATE VIEW Alarm_Arrears AS SELECT u.往来单位名称 AS 往来单位, u.联系人, u.手机 AS 联系电话, e.职员名称 AS 业务员,
 e.联系电话 AS 业务员电话, a.单据日期, a.单据编号, a.付款期限 || '天' AS 付款期限, a.单据金额,
 a.已结金额, a.单据金额 - a.已结金额 AS 欠款金额, date(a.单据日期, '+' || a.付款期限 || ' days') AS 到期日期,
 CAST(julianday(date('now', 'localtime')) - julianday(date(a.单据日期, '+' || a.付款期限 || ' days')) AS INTEGER) AS 超期天数,
 e.手机号 AS 业务员手机, a.收付, a.往来单位ID
 FROM ArrearsAll a JOIN Units u ON u.往来单位ID = a.往来单位ID LEFT JOIN Employees e ON e.职员ID = a.职员ID
 WHERE a.单据金额 - a.已结金额 > 0 AND date(a.单据日期, '+' || a.付款期限 || ' days') < date('now', 'localtime');

-- Open orders (5 进货订单, 6 销售订单) past their delivery date: posted orders of seed_partners.sql's Bills
-- not 完成 / 终止 (columns 到货日期, 订单状态; seed_zdocs.sql stores the orders).
CREATE VIEW Alarm_Orders AS SELECT u.往来单位名称 AS 往来单位, o.金额, o.Bill_ID AS 草稿ID, o.单据类型ID,
 o.单据编号, o.到货日期 AS 交货日期, e.职员名称 AS 经手人, h.仓库名称, o.日期 AS 单据日期
 FROM Bills o JOIN Units u ON u.往来单位ID = o.往来单位ID LEFT JOIN Employees e ON e.职员ID = o.职员ID
 LEFT JOIN StorHouses h ON h.仓库ID = o.仓库ID
 WHERE o.单据类型ID IN (5, 6) AND o.过账 = 1 AND o.订单状态 NOT IN ('完成', '终止') AND o.到货日期 <> ''
 AND o.到货日期 < date('now', 'localtime');

-- Members whose birthday (month and day) falls within the next 7 days.
CREATE VIEW Alarm_Birthday AS SELECT 卡号, 持卡人, 生日, 地址, 持卡人手机 AS 手机, 邮箱, 折扣, 有效积分, 累计积分,
 会员卡余额 AS 可用余额, 默认透支额度 AS 透支额度, 累计消费次数 AS 消费次数, 累计消费金额 AS 消费金额, 卡ID
 FROM VipCards WHERE 生日 <> '' AND (CAST(julianday(strftime('%Y', 'now', 'localtime') || substr(生日, 5))
 - julianday(date('now', 'localtime')) AS INTEGER) + 365) % 365 <= 7;

-- Request 0: one row per alarm, 报警项目 = the app's warn_item name (负库存 as the server's 负库存预警).
CREATE VIEW AlarmCounts AS
 SELECT '超期应收款' AS 报警项目, (SELECT COUNT(*) FROM Alarm_Arrears WHERE 收付 = '收') AS 数量
 UNION ALL SELECT '超期应付款', (SELECT COUNT(*) FROM Alarm_Arrears WHERE 收付 = '付')
 UNION ALL SELECT '保质期报警', (SELECT COUNT(*) FROM Alarm_ShelfLife)
 UNION ALL SELECT '上限报警', (SELECT COUNT(*) FROM Alarm_StockUp)
 UNION ALL SELECT '下限报警', (SELECT COUNT(*) FROM Alarm_StockDown)
 UNION ALL SELECT '负库存预警', (SELECT COUNT(*) FROM Alarm_NegativeStock)
 UNION ALL SELECT '过生日会员查询', (SELECT COUNT(*) FROM Alarm_Birthday)
 UNION ALL SELECT '进货订单报警', (SELECT COUNT(*) FROM Alarm_Orders WHERE 单据类型ID = 5)
 UNION ALL SELECT '销售订单报警', (SELECT COUNT(*) FROM Alarm_Orders WHERE 单据类型ID = 6);
