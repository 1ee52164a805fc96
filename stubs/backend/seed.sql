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
