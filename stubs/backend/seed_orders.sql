-- ==== New documents: documents are stored by Bill2.api (codes_orders.py) into
-- seed_partners.sql's Bills, seed_stock.sql's BillLines and StorageListP. Here only the right to post (过账) a
-- document (request 95's order_type_conf, which OrderSubmitter checks before posting) and to type a
-- line's quantity (允许修改数量, DocAddAdapter enables the field by it): admin for
-- every type, zhang for 销售单 (1) and 进货单 (0); and the 进货单 (0) system settings (request 97),
-- which OrderSubmitter waits for before posting.
INSERT INTO OrderTypePower (UserID, 单据类型ID, 权限项, 权限) VALUES (1, NULL, '过账', 1), (2, 1, '过账', 1),
 (2, 0, '过账', 1), (1, NULL, '允许修改数量', 1), (2, NULL, '允许修改数量', 1);
-- A 销售换货单's goods pages read their line rights by direction (权限项 + Direction in / out).
INSERT INTO OrderTypePower (UserID, 单据类型ID, 权限项, Direction, 权限) SELECT UserID, 14, 权限项, d.dir, 权限
 FROM OrderTypePower, (SELECT 'in' AS dir UNION ALL SELECT 'out') d WHERE 单据类型ID IS NULL AND 权限项 LIKE '允许修改%';
INSERT INTO SystemConfig VALUES (0, '商品条码不允许重复', 1);
-- Every document type a tile offers has its system settings (request 97 answers none = no right).
INSERT INTO SystemConfig SELECT 单据类型ID, '商品条码不允许重复', 1 FROM DocTypes
 WHERE 单据类型ID NOT IN (SELECT 单据类型 FROM SystemConfig);
INSERT INTO SystemConfig VALUES (1002, '商品条码不允许重复', 1);
-- The lines of a money document (收/付款单, 费用单 ...) take an amount and a note when the user may
-- change them (request 95 "允许修改<单据类型>金额" / "...备注", DocAddAdapter): admin.
INSERT INTO OrderTypePower (UserID, 单据类型ID, 权限项, 权限) SELECT 1, 单据类型ID, '允许修改' || 单据类型 || x.item, 1
 FROM DocTypes, (SELECT '金额' AS item UNION ALL SELECT '备注') x WHERE 单据类型ID >= 100;
