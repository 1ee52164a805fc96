-- Rankings and daily reports: the rights of the daily report's tabs (request 85,
-- Daily_Report.permissionKeys) and today's cost and income documents for the 费用日报 / 收入日报 pies
-- (posted, no partner, so no balance, stock or badge count changes). Bill_IDs 3000-3999.
INSERT INTO UserModule (UserID, QXCode, QXValue) VALUES (1, 'rbzj', 1), (1, 'rbys', 1), (1, 'rbyf', 1),
 (1, 'rbxx', 1), (1, 'rbcg', 1), (1, 'rbfy', 1), (1, 'rbsr', 1), (1, 'rbzb', 1), (1, 'brsx', 1);
INSERT INTO Bills (Bill_ID, 单据编号, 单据类型ID, 日期, 往来单位ID, 职员ID, 仓库ID, 金额, 实收实付, 过账, 摘要) VALUES
 (3000, 'FY-' || strftime('%Y%m%d', 'now', 'localtime') || '-0001', 102, date('now', 'localtime'), 0, 2, 0, 120, 120, 1, '水电费'),
 (3001, 'FY-' || strftime('%Y%m%d', 'now', 'localtime') || '-0002', 103, date('now', 'localtime'), 0, 1, 0, 80, 80, 1, '运输费'),
 (3002, 'SR-' || strftime('%Y%m%d', 'now', 'localtime') || '-0001', 104, date('now', 'localtime'), 0, 2, 0, 30, 30, 1, '废品收入');
INSERT INTO UserPower (UserID, 权限项, 权限) VALUES (1, '商品销售排行榜', 1), (1, '往来单位排行榜', 1),
 (1, '业务员销售排行', 1);
