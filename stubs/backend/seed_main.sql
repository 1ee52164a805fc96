-- ==== 主界面: the data of the main screen's requests (codes_main.py): module rights of each
-- document type (request 95), decimal places (78), the company's print information (104).
-- The account set's database key (103) is ZTlist.帐套标识; the server date (86) is today.

-- Rights of a user per document type (request 95 rows 权限项, Direction, 权限, 值);
-- 单据类型ID NULL = every type. 录入 lets a new document open; 值 > 0 is a limit (e.g. 允许整单优惠).
CREATE TABLE OrderTypePower (UserID INTEGER, 单据类型ID INTEGER, 权限项 TEXT, Direction TEXT DEFAULT '',
 权限 INTEGER, 值 REAL DEFAULT 0);
INSERT INTO OrderTypePower (UserID, 单据类型ID, 权限项, 权限) VALUES
 (1, NULL, '录入', 1), (1, NULL, '查看', 1), (1, NULL, '修改', 1), (1, NULL, '删除', 1), (1, NULL, '审核', 1),
 (1, NULL, '单据复制', 1), (1, NULL, '打印过账单据', 1), (1, NULL, '打印未过账单据', 1),
 (2, NULL, '查看', 1), (2, 1, '录入', 1), (2, 6, '录入', 1), (2, NULL, '打印过账单据', 1);
-- Line editing rights of the line editor (GoodsEditFragment).
INSERT INTO OrderTypePower (UserID, 单据类型ID, 权限项, 权限) VALUES (1, NULL, '允许修改单据单价', 1),
 (1, NULL, '允许修改折后单价', 1), (1, NULL, '允许修改折扣', 1), (1, NULL, '允许修改折后金额', 1),
 (1, NULL, '允许选择价格类型', 1), (1, NULL, '允许修改单位', 1);

-- Decimal places (request 78): the app reads the rows by position: 0 金额, 1 积分, 2 单价, 3 数量,
-- 4 件数, 5 折扣.
CREATE TABLE DecimalPlaces (序号 INTEGER PRIMARY KEY, 小数项目 TEXT, 小数位数 INTEGER);
INSERT INTO DecimalPlaces VALUES (0, '金额', 2), (1, '积分', 2), (2, '单价', 4), (3, '数量', 2), (4, '件数', 2),
 (5, '折扣', 2);

-- The company's information as the print job uses it (request 104, after SystemInformation.公司名称):
-- content = item, ifallow = its text.
CREATE TABLE CompanyPrintInfo (序号 INTEGER PRIMARY KEY, content TEXT, ifallow TEXT);
INSERT INTO CompanyPrintInfo (content, ifallow) VALUES ('公司电话', '010-88886666'), ('公司地址', '北京市朝阳区建国路88号');

-- Document types by name (the app's BillUtils.getOrderTypeCodes), for the audit counts (request 74).
CREATE TABLE DocTypes (单据类型ID INTEGER PRIMARY KEY, 单据类型 TEXT);
INSERT INTO DocTypes VALUES (5, '进货订单'), (0, '进货单'), (3, '进货退货单'), (6, '销售订单'), (1, '销售单'),
 (4, '销售退货单'), (14, '销售换货单'), (7, '同价调拨单'), (101, '收款单'), (100, '付款单'), (102, '现金费用单'),
 (103, '一般费用单'), (104, '其它收入单'), (105, '内部转款单');

-- Module rights (request 85) the main screen's tiles also check: yw 业务单据, dd 订单, bb 报表中心, rb 日报,
-- vip 会员卡 (seed.sql lists the others).
INSERT INTO UserModule (UserID, QXCode, QXValue) VALUES (1, 'yw', 1), (1, 'dd', 1), (1, 'bb', 1), (1, 'rb', 1),
 (1, 'vip', 1), (2, 'yw', 1);
-- The right of each document type (its code in BillUtils.getOrderTypeNames), which a document list
-- checks before it opens a row (BillListFragment.openBill): admin has every type (ddxs and ywxs come
-- from seed_zdocs and seed_zinspect).
INSERT INTO UserModule (UserID, QXCode, QXValue) VALUES (1, 'ddjh', 1), (1, 'jhd', 1), (1, 'jhthd', 1),
 (1, 'ywxsth', 1), (1, 'ywxshh', 1), (1, 'ywtjdb', 1), (1, 'skd', 1), (1, 'fkd', 1), (1, 'xjfyd', 1), (1, 'ybfyd', 1);
