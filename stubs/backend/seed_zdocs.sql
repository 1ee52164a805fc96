-- ==== 单据查询: the header columns of a document that the detail screens and the
-- editor read, money accounts, audit history, and a few stored documents (Bill_ID 1000-1999).
-- (Named seed_zdocs: seed files run in name order, and this one must run after seed_partners.sql
-- (Bills) and seed_stock.sql (BillLines), which it alters.)

-- Header columns of Bills beyond seed_partners.sql's: 录入时间 (HH:MM:SS), 结算单位ID (0 = the partner),
-- 部门ID, 仓库2ID (the outbound warehouse of a transfer), 附加说明, delivery fields, 整单折让,
-- 价格跟踪本单 (0/1), 到货日期 (orders), 订单状态 (orders 5/6: 未完成 / 部分完成 / 完成 / 终止),
-- 审核状态 (未审核 = waiting for approval (seed_zaudits.sql) / 审核完成 / 作废 / 未提交 = a draft not sent for
-- approval), 审核人ID.
ALTER TABLE Bills ADD COLUMN 录入时间 TEXT DEFAULT '09:00:00';
ALTER TABLE Bills ADD COLUMN 结算单位ID INTEGER DEFAULT 0;
ALTER TABLE Bills ADD COLUMN 部门ID INTEGER DEFAULT 0;
ALTER TABLE Bills ADD COLUMN 仓库2ID INTEGER DEFAULT 0;
ALTER TABLE Bills ADD COLUMN 附加说明 TEXT DEFAULT '';
ALTER TABLE Bills ADD COLUMN 送货地址 TEXT DEFAULT '';
ALTER TABLE Bills ADD COLUMN 送货联系人 TEXT DEFAULT '';
ALTER TABLE Bills ADD COLUMN 送货联系人手机 TEXT DEFAULT '';
ALTER TABLE Bills ADD COLUMN 整单折让 REAL DEFAULT 0;
ALTER TABLE Bills ADD COLUMN 价格跟踪本单 INTEGER DEFAULT 0;
ALTER TABLE Bills ADD COLUMN 到货日期 TEXT DEFAULT '';
ALTER TABLE Bills ADD COLUMN 订单状态 TEXT DEFAULT '未完成';
ALTER TABLE Bills ADD COLUMN 审核状态 TEXT DEFAULT '审核完成';
ALTER TABLE Bills ADD COLUMN 审核人ID INTEGER DEFAULT 0;
UPDATE Bills SET 审核状态 = '未审核' WHERE 过账 = 0;
-- The note of a line (request 129 edits it); 已执行数量 = the part of an order line already
-- delivered/sold (in the line's unit; order execution 135 and tracking 132 tables).
ALTER TABLE BillLines ADD COLUMN 备注 TEXT DEFAULT '';
ALTER TABLE BillLines ADD COLUMN 已执行数量 REAL DEFAULT 0;
-- The serials of a line ("A1,A2"; posted, they leave or enter SerialNumbers' stock) and the member
-- card of a 销售单 / 销售退货单 with its 储值卡支付 and 兑换积分 (posted, they leave or return to the card).
ALTER TABLE BillLines ADD COLUMN 序列号 TEXT DEFAULT '';
ALTER TABLE Bills ADD COLUMN 会员卡号 TEXT DEFAULT '';
ALTER TABLE Bills ADD COLUMN 储值卡支付 REAL DEFAULT 0;
ALTER TABLE Bills ADD COLUMN 兑换积分 REAL DEFAULT 0;

-- Money accounts (现金银行) and the accounts a document was paid through (request 137); a 收/付款单's
-- lines are its account rows, a 费用单's its fee rows (费用ID, 账户ID 0), each with its 备注.
CREATE TABLE Accounts (账户ID INTEGER PRIMARY KEY, 账户编码 TEXT, 账户名称 TEXT);
INSERT INTO Accounts VALUES (1, 'ZH01', '现金'), (2, 'ZH02', '银行存款');
CREATE TABLE BillAccounts (Bill_ID INTEGER, 账户ID INTEGER, 金额 REAL, 费用ID INTEGER DEFAULT 0, 备注 TEXT DEFAULT '');

-- Audit history of a document (request 88): one row a step.
CREATE TABLE BillAudits (单据ID INTEGER, 审核级别 TEXT, 审核人 TEXT, 审核时间 TEXT, 审核结果 TEXT, 审核意见 TEXT);

-- Deleting drafts and editing them are rights of request 95 (Orders_Detail checks them).
INSERT INTO OrderTypePower (UserID, 单据类型ID, 权限项, 权限) VALUES (1, NULL, '草稿单据删除', 1),
 (1, NULL, '草稿单据修改', 1), (1, NULL, '审核中心单据删除', 1), (1, NULL, '审核中心单据修改', 1);

-- Stored documents: a paid-in-full 销售单 of 京客隆 (a partner no other job's test counts; no balance
-- changes), a draft 销售单, three
-- posted sales orders and a draft one (执行 and 跟踪 tables). Old documents: no stock moves (the stock tests' numbers stay).
INSERT INTO Bills (Bill_ID, 单据编号, 单据类型ID, 日期, 往来单位ID, 职员ID, 仓库ID, 金额, 实收实付, 过账, 摘要,
 录入时间, 部门ID, 送货地址, 送货联系人, 送货联系人手机, 到货日期, 订单状态, 审核状态, 审核人ID, 附加说明) VALUES
 (1000, 'XS-2026-12-1000', 1, '2026-12-09', 5, 2, 1, 1540, 1540, 1, '月中补货', '10:15:30', 1,
  '北京市东城区东直门外大街2号', '孙经理', '13900000005', '', '未完成', '审核完成', 1, '按时送达'),
 (1001, 'XS-2026-12-1001', 1, '2026-12-10', 5, 2, 1, 136, 0, 0, '待确认草稿', '14:02:00', 1,
  '', '', '', '', '未完成', '未提交', 0, ''),
 (1002, 'XD-2026-12-1002', 6, '2026-12-08', 1, 2, 1, 2100, 0, 1, '年货订单', '11:00:00', 1,
  '北京市朝阳区建国路1号', '刘经理', '13900000001', '2026-12-20', '未完成', '审核完成', 1, ''),
 (1003, 'XD-2026-12-1003', 6, '2026-12-02', 4, 2, 2, 680, 0, 1, '', '16:30:00', 1,
  '', '', '', '2026-12-06', '完成', '审核完成', 1, ''),
 (1004, 'XD-2026-12-1004', 6, '2026-12-11', 1, 1, 1, 450, 0, 1, '', '09:40:00', 1,
  '', '', '', '2026-12-25', '部分完成', '审核完成', 1, ''),
 (1005, 'XD-2026-12-1005', 6, '2026-12-12', 4, 2, 2, 140, 0, 0, '电话下单', '15:20:00', 1,
  '', '', '', '2026-12-28', '未完成', '未提交', 0, '');
INSERT INTO BillLines (Bill_ID, 行号, 商品ID, 单位ID, 货位ID, 数量, 赠送数量, 单价, 折扣, 折后单价, 金额, 成本, 备注, 已执行数量) VALUES
 (1000, 1, 1, 2, 0, 20, 0, 70, 100, 70, 1400, 1000, '', 0),
 (1000, 2, 4, 7, 0, 70, 0, 2, 100, 2, 140, 59.5, '蓝色笔芯', 0),
 (1001, 1, 3, 5, 0, 2, 0, 68, 100, 68, 136, 108, '', 0),
 (1002, 1, 1, 2, 0, 30, 0, 70, 100, 70, 2100, 1500, '', 0),
 (1003, 1, 3, 5, 0, 10, 0, 68, 100, 68, 680, 540, '', 10),
 (1004, 1, 2, 4, 0, 5, 0, 90, 100, 90, 450, 310, '', 2),
 (1005, 1, 4, 8, 0, 7, 0, 20, 100, 20, 140, 67.2, '', 0);
-- (2003: the waiting 收款单 of seed_zaudits.sql, which runs before this file)
INSERT INTO BillAccounts (Bill_ID, 账户ID, 金额) VALUES (1000, 1, 1540), (2003, 1, 500);
INSERT INTO BillAudits VALUES (1000, '一级审核', '系统管理员', '2026-12-09 11:00:00', '通过', '同意'),
 (1002, '一级审核', '系统管理员', '2026-12-08 12:00:00', '通过', '');

-- Rights of request 81 the query screens check: 订单查询 (AuditFragment), 销售订单执行情况
-- (OrderSearchFragment), 业务草稿 / 经营历程 (OrderSearchFragment2's draft / history states).
INSERT INTO UserPower (UserID, 权限项, 权限) SELECT 1, x.item, 1 FROM (SELECT '订单查询' AS item
 UNION ALL SELECT '销售订单执行情况' UNION ALL SELECT '业务草稿' UNION ALL SELECT '经营历程') x
 WHERE NOT EXISTS (SELECT 1 FROM UserPower p WHERE p.UserID = 1 AND p.权限项 = x.item);
-- Opening a sales order from a list needs its module right ddxs (request 85, BillListFragment.openBill).
INSERT INTO UserModule (UserID, QXCode, QXValue) SELECT 1, 'ddxs', 1
 WHERE NOT EXISTS (SELECT 1 FROM UserModule WHERE UserID = 1 AND QXCode = 'ddxs');

-- Open orders ordered last month, due (到货日期) relative to today: the rows of 进货订单报警 /
-- 销售订单报警 (seed_alarms.sql's view Alarm_Orders) while past due.
INSERT INTO Bills (Bill_ID, 单据编号, 单据类型ID, 日期, 往来单位ID, 职员ID, 仓库ID, 金额, 实收实付, 过账, 摘要, 部门ID,
 到货日期, 订单状态) VALUES
 (9001, 'JHDD-A-0001', 5, '2026-11-20', 2, 1, 1, 1300, 0, 1, '', 2, date('now', 'localtime', '-5 days'), '未完成'),
 (9002, 'XSDD-A-0001', 6, '2026-11-25', 1, 2, 1, 860, 0, 1, '', 1, date('now', 'localtime', '-2 days'), '未完成'),
 (9003, 'XSDD-A-0002', 6, '2026-11-28', 1, 2, 1, 420, 0, 1, '', 1, date('now', 'localtime', '+4 days'), '未完成');
INSERT INTO BillLines (Bill_ID, 行号, 商品ID, 单位ID, 货位ID, 数量, 赠送数量, 单价, 折扣, 折后单价, 金额, 成本) VALUES
 (9001, 1, 3, 6, 0, 5, 0, 260, 100, 260, 1300, 1300),
 (9002, 1, 1, 2, 0, 8, 0, 70, 100, 70, 560, 400),
 (9002, 2, 3, 5, 0, 5, 0, 60, 100, 60, 300, 270),
 (9003, 1, 2, 4, 0, 4, 0, 105, 100, 105, 420, 248);
