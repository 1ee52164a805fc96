-- ==== 离线: the tables of the app's offline download (codes_offline.py) that no other
-- part of the stand-in holds. Authorize tables: rows = what a user may use (none = everything).
CREATE TABLE IF NOT EXISTS PirceFieldMap (字段 TEXT, 名称 TEXT);
INSERT INTO PirceFieldMap VALUES ('预设售价1', '批发价'), ('零售价', '零售价');
CREATE TABLE IF NOT EXISTS StorHouseAuthorize (UserID INTEGER, 仓库ID INTEGER);
CREATE TABLE IF NOT EXISTS UnitAuthorize (UserID INTEGER, 往来单位ID INTEGER);
CREATE TABLE IF NOT EXISTS DepartmentAuthorize (UserID INTEGER, 部门ID INTEGER);
CREATE TABLE IF NOT EXISTS ProductAuthorize (UserID INTEGER, 商品ID INTEGER);
CREATE TABLE IF NOT EXISTS CashBankAuthorize (UserID INTEGER, 账户ID INTEGER);
CREATE TABLE IF NOT EXISTS CostAuthorize (UserID INTEGER, 权限 INTEGER);
-- 收款/付款 accounts of documents
CREATE TABLE IF NOT EXISTS RecAccounts (账户ID INTEGER PRIMARY KEY, 账户编码 TEXT, 账户名称 TEXT);
INSERT INTO RecAccounts VALUES (1, 'ZH01', '现金'), (2, 'ZH02', '银行存款');
CREATE TABLE IF NOT EXISTS PayAccounts (账户ID INTEGER PRIMARY KEY, 账户编码 TEXT, 账户名称 TEXT);
INSERT INTO PayAccounts VALUES (1, 'ZH01', '现金'), (2, 'ZH02', '银行存款');
-- member-card points per goods (none) and goods kept on trays (none)
CREATE TABLE IF NOT EXISTS VIPCardProdJF (CardType_ID INTEGER, Prod_ID INTEGER, 积分 REAL);
CREATE TABLE IF NOT EXISTS ProductStorTrayRelation (商品ID INTEGER, 仓库ID INTEGER, 货位ID INTEGER);
