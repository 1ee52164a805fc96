-- ==== 审核: documents waiting for approval (requests 74 list form and 56;
-- codes_main.py c74, codes_audits.py). Named seed_zaudits so it runs after seed_partners.sql (Bills)
-- and seed_stock.sql (BillLines).

-- Audit state: Bills.审核状态 (seed_zdocs.sql, which runs after this file and marks every
-- unposted row 未审核), 审核人ID, and its audit history table BillAudits (request 88). Waiting for
-- approval = 过账 0 AND 审核状态 '未审核'; request 56 sets 审核完成 (and posts) or 审核未通过.

-- Unposted documents waiting for approval (Bill_ID 2000-2999), dated last month (outside the
-- document lists' default period); unposted, so no balance, stock, alarm or sales figure changes
-- until they are approved.
INSERT INTO Bills (Bill_ID, 单据编号, 单据类型ID, 日期, 往来单位ID, 职员ID, 仓库ID, 金额, 实收实付, 过账, 摘要) VALUES
 (2001, 'XS-2026-11-0101', 1, '2026-11-27', 1, 2, 1, 1070, 0, 0, '待审核销售'),
 (2002, 'JH-2026-11-0101', 0, '2026-11-26', 2, 1, 1, 1320, 0, 0, '补货'),
 (2003, 'SK-2026-11-0101', 101, '2026-11-28', 1, 1, 0, 500, 0, 0, ''),
 (2004, 'XS-2026-11-0102', 1, '2026-11-29', 1, 2, 1, 40, 40, 0, '新品试销');
INSERT INTO BillLines (Bill_ID, 行号, 商品ID, 单位ID, 货位ID, 数量, 赠送数量, 单价, 折扣, 折后单价, 金额, 成本) VALUES
 (2001, 1, 1, 2, 0, 10, 0, 70, 100, 70, 700, 480),
 (2001, 2, 3, 5, 0, 5, 0, 74, 100, 74, 370, 275),
 (2002, 1, 3, 6, 0, 6, 0, 220, 100, 220, 1320, 1320),
 (2004, 1, 4, 7, 0, 20, 0, 2, 100, 2, 40, 0);
-- 2004's line has no cost yet: approving it asks for a cost price (request 56 answers -302).
