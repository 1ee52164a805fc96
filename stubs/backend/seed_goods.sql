-- ==== 商品: goods categories, unit names, goods pictures, module permissions (request 83)
-- and system settings (request 97), plus the goods columns the goods screens show and edit.
ALTER TABLE products ADD COLUMN 父类ID INTEGER DEFAULT 0;
ALTER TABLE products ADD COLUMN 助记码 TEXT DEFAULT '';
ALTER TABLE products ADD COLUMN 别名 TEXT DEFAULT '';
ALTER TABLE products ADD COLUMN 序列号管理 INTEGER DEFAULT 0;
ALTER TABLE products ADD COLUMN 品牌 TEXT DEFAULT '';
ALTER TABLE products ADD COLUMN 产地 TEXT DEFAULT '';
ALTER TABLE products ADD COLUMN 保质期 TEXT DEFAULT '';
ALTER TABLE products ADD COLUMN 备注 TEXT DEFAULT '';
ALTER TABLE products ADD COLUMN 状态 TEXT DEFAULT '正常';

-- Goods categories (request 76; products.父类ID).
CREATE TABLE GoodsCategories (s_ID INTEGER PRIMARY KEY, 名称 TEXT);
INSERT INTO GoodsCategories VALUES (1, '饮料'), (2, '食品'), (3, '粮油'), (4, '文具');
UPDATE products SET 父类ID = 1, 助记码 = 'KKKL', 品牌 = '可口可乐', 产地 = '上海', 保质期 = '365天' WHERE 商品ID = 1;
UPDATE products SET 父类ID = 2, 助记码 = 'KSFHSNRM', 品牌 = '康师傅', 产地 = '天津', 保质期 = '180天' WHERE 商品ID = 2;
UPDATE products SET 父类ID = 3, 助记码 = 'JLYTHY', 品牌 = '金龙鱼', 产地 = '秦皇岛', 保质期 = '540天' WHERE 商品ID = 3;
UPDATE products SET 父类ID = 4, 助记码 = 'DLZXB', 品牌 = '得力', 产地 = '宁波', 保质期 = '' WHERE 商品ID = 4;

-- Unit names to choose from (request 128); a goods' units are its ProdAddition rows, named after these.
CREATE TABLE GoodsUnitNames (s_ID INTEGER PRIMARY KEY, u_Name TEXT);
INSERT INTO GoodsUnitNames VALUES (1, '听'), (2, '箱'), (3, '袋'), (4, '桶'), (5, '支'), (6, '盒'),
 (7, '个'), (8, '瓶'), (9, '包'), (10, '件');

-- Goods pictures (addBsimage.api stores, Imge.api serves), keyed by 商品ID.
CREATE TABLE GoodsImages (商品ID INTEGER PRIMARY KEY, 图片 BLOB);

-- Detail permissions of the modules (request 83): 类型 1 = view, 2 = edit.
CREATE TABLE ModulePower (UserID INTEGER, 模块 TEXT, 类型 INTEGER, 权限 INTEGER);
INSERT INTO ModulePower VALUES (1, '商品信息', 1, 1), (1, '商品信息', 2, 1), (2, '商品信息', 1, 1), (2, '商品信息', 2, 0);

-- System settings (request 97 [97, uid, orderType]): 内容 / 值.
CREATE TABLE SystemConfig (单据类型 INTEGER, 内容 TEXT, 值 INTEGER);
INSERT INTO SystemConfig VALUES (1, '商品条码不允许重复', 1);
