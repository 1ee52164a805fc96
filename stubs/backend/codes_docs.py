"""Stand-in request handlers for finding and opening documents: one document's header (57),
lines (58), audit history (88) and accounts (137), a line's note (129), the document lists (89, 72,
109), the order tables (132, 135) and deleting a document through Bill2.api (bill2_delete).
Data: seed_partners.sql's Bills (headers, + columns of seed_zdocs.sql), seed_stock.sql's BillLines (lines),
StorageListP (stock moves), seed_zdocs.sql (Accounts, BillAccounts, BillAudits)."""
import urllib.parse

import codes_orders
import server


def _int(s, default=0):
    try:
        return int(float(s))
    except (TypeError, ValueError):
        return default


# One document header, with the names OrderDetailFragment, Orders_Detail and OrderAddFragment's
# loadFromBundle read (单据ID/s_ID, 库存1ID/库房1 = 仓库ID, 库存2ID/库房2 = 仓库2ID ...); 此前应收/付 = the
# balance (UnitBalance) less a posted document's own part in it; a 销售换货单's 出库/入库 figures are its
# 换出 lines' and its 换入 lines' (stored with a negative 数量).
HEADER = """
SELECT b.Bill_ID AS 单据ID, b.Bill_ID AS s_ID, b.Bill_ID, b.单据编号, b.单据类型ID, t.单据类型,
 b.日期 AS 单据日期, b.录入时间 AS 单据时间, b.往来单位ID, u.往来单位名称, u.联系人, u.电话,
 u.手机 AS 往来单位手机, COALESCE(NULLIF(b.结算单位ID, 0), b.往来单位ID) AS 结算单位ID,
 COALESCE(su.往来单位名称, u.往来单位名称) AS 结算单位名称, b.职员ID AS 经手人ID, e.职员名称 AS 经手人,
 e.手机号 AS 经手人手机, b.部门ID, d.部门名称, b.仓库ID, h1.仓库名称 AS 仓库, b.仓库ID AS 库存1ID,
 h1.仓库名称 AS 库房1, h1.货位管理 AS 货位管理1,
 CASE WHEN b.仓库2ID = 0 AND b.单据类型ID IN (1, 3, 6) THEN b.仓库ID ELSE b.仓库2ID END AS 库存2ID,
 COALESCE(h2.仓库名称, CASE WHEN b.单据类型ID IN (1, 3, 6) THEN h1.仓库名称 END) AS 库房2,
 h2.货位管理 AS 货位管理2, b.金额, b.金额 AS 含税金额,
 q.n AS 数量, CASE WHEN b.单据类型ID = 14 THEN q.n_in ELSE q.n END AS 入库数量,
 CASE WHEN b.单据类型ID = 14 THEN q.n + q.n_in ELSE q.n END AS 出库数量,
 CASE WHEN b.单据类型ID = 14 THEN q.m_in ELSE b.金额 END AS 入库金额,
 CASE WHEN b.单据类型ID = 14 THEN q.m + q.m_in ELSE b.金额 END AS 出库金额, b.摘要, b.附加说明, b.附加说明 AS 备注, b.送货地址, b.送货联系人,
 b.送货联系人手机, b.整单折让, b.实收实付 AS "收/付款金额",
 (SELECT a.账户名称 FROM BillAccounts x JOIN Accounts a ON a.账户ID = x.账户ID WHERE x.Bill_ID = b.Bill_ID
  ORDER BY x.rowid LIMIT 1) AS "收/付款账户",
 (SELECT x.账户ID FROM BillAccounts x WHERE x.Bill_ID = b.Bill_ID ORDER BY x.rowid LIMIT 1) AS "收/付款账户ID",
 CASE WHEN b.单据类型ID IN (0, 3, 5, 100, 111, 112) THEN bal.应付合计 - bal.已付款
  ELSE bal.应收合计 - bal.已收款 END - CASE WHEN b.过账 <> 1 OR b.往来单位ID <> bal.往来单位ID THEN 0
  WHEN b.单据类型ID IN (0, 1) THEN b.金额 - b.实收实付 WHEN b.单据类型ID IN (3, 4) THEN b.实收实付 - b.金额
  WHEN b.单据类型ID IN (109, 111) THEN b.金额 WHEN b.单据类型ID IN (100, 101, 110, 112) THEN -b.金额
  ELSE 0 END AS "此前应收/付", 0 AS "此前预收/付", b.价格跟踪本单, 0 AS 储值卡支付,
 b.到货日期 AS "到货/取货日期", b.日期 AS 收款日期,
 CASE WHEN b.过账 = 1 THEN '已过账' ELSE '草稿' END AS 单据状态, b.订单状态,
 b.审核状态, b.审核人ID, COALESCE(ae.职员名称, '') AS 审核人, u.往来单位名称 AS 往来单位, d.部门名称 AS 部门,
 h2.仓库名称 AS 仓库2
FROM Bills b
LEFT JOIN DocTypes t ON t.单据类型ID = b.单据类型ID
LEFT JOIN (SELECT Bill_ID, SUM(数量) AS n, SUM(金额) AS m, SUM(CASE WHEN 数量 < 0 THEN -数量 ELSE 0 END) AS n_in,
 SUM(CASE WHEN 数量 < 0 THEN -金额 ELSE 0 END) AS m_in FROM BillLines GROUP BY Bill_ID) q ON q.Bill_ID = b.Bill_ID
LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
LEFT JOIN Units su ON su.往来单位ID = b.结算单位ID
LEFT JOIN UnitBalance bal ON bal.往来单位ID = COALESCE(NULLIF(b.结算单位ID, 0), b.往来单位ID)
LEFT JOIN Employees e ON e.职员ID = b.职员ID
LEFT JOIN Employees ae ON ae.职员ID = b.审核人ID
LEFT JOIN Departments d ON d.部门ID = b.部门ID
LEFT JOIN StorHouses h1 ON h1.仓库ID = b.仓库ID
LEFT JOIN StorHouses h2 ON h2.仓库ID = b.仓库2ID
"""

# The lines of a document, with the names OrderGoodsFragment and the document editor read
# (ListID = the line's rowid, the key request 129 edits the note by); a 销售换货单's 换入 line (stored
# with a negative 数量 and 金额) comes out as entered, its 显示类型 入库商品 telling it apart.
LINES = """
SELECT l.rowid AS ListID, l.Bill_ID, l.行号, l.商品ID, p.商品编码, p.商品名称, p.规格, p.型号, a.单位名称 AS 单位,
 l.单位ID, l.单位ID AS DWID, a.换算率, a.条码, ABS(l.数量) AS 数量, ABS(l.赠送数量) AS 赠送数量,
 CASE WHEN l.赠送数量 <> 0 THEN ABS(l.赠送数量) ELSE '' END AS 赠品, l.单价, l.折扣, l.折后单价, ABS(l.金额) AS 折后金额,
 ABS(l.金额) AS 发生金额, ABS(l.金额) AS 含税金额, CASE WHEN l.数量 = 0 THEN 0 ELSE ROUND(l.成本 / l.数量 / a.换算率, 4) END AS 成本价,
 p.成本算法, l.货位ID, COALESCE(tr.货位名称, '') AS 货位名称, b.仓库ID, h.仓库名称, h.货位管理, l.备注 AS 商品备注,
 '' AS 序列号, '' AS 批号, COALESCE((SELECT SUM(s.数量) FROM StorageListP s WHERE s.仓库ID = b.仓库ID
  AND s.商品ID = l.商品ID), 0) / a.换算率 AS 库存数量,
 COALESCE((SELECT SUM(s.数量) FROM StorageListP s WHERE s.仓库ID = b.仓库ID
  AND s.商品ID = l.商品ID), 0) / a.换算率 AS 可用数量,
 CASE WHEN b.单据类型ID = 14 AND l.数量 + l.赠送数量 < 0 THEN '入库商品' WHEN b.单据类型ID = 14 THEN '出库商品' ELSE '' END AS 显示类型,
 l.验货数量, l.验货序列号 AS CheckSerialNO
FROM BillLines l
JOIN Bills b ON b.Bill_ID = l.Bill_ID
LEFT JOIN products p ON p.商品ID = l.商品ID
LEFT JOIN ProdAddition a ON a.prod_id = l.商品ID AND a.dwid = l.单位ID
LEFT JOIN StorTrays tr ON tr.货位ID = l.货位ID
LEFT JOIN StorHouses h ON h.仓库ID = b.仓库ID
"""


# The first 28 columns of 57 in the order AuditDetailFragment reads them by position (
# 0/12 制单人, 2 date, 3 no, 4-7 partner, 8 amount, 9 quantity, 10/11/27 handler, 13/14 warehouses,
# 15 摘要, 16 附加说明, 17 到货日期, 18 整单折让, 19-22 换入/换出 of 销售换货单, 24/25 account, 26 mobile);
# the readers by name (OrderDetailFragment ...) find the header's own columns after them.
AUDIT_PREFIX = """
SELECT x.经手人 AS 制单人, x.单据ID, x.单据日期, x.单据编号, COALESCE(pu.往来单位编码, '') AS 往来单位编码, x.往来单位名称,
 x.联系人, x.电话, x.金额, x.数量, x.经手人, COALESCE(pe.联系电话, '') AS 经手人电话, x.经手人 AS 制单人, x.库房1,
 x.库房2, x.摘要, x.附加说明, x."到货/取货日期", x.整单折让, x.入库金额 AS 换入金额, x.入库数量 AS 换入数量,
 x.出库金额 AS 换出金额, x.出库数量 AS 换出数量, x.单据类型, x."收/付款账户", x."收/付款金额", x.往来单位手机,
 x.经手人手机, x.* FROM ({}) x LEFT JOIN Units pu ON pu.往来单位ID = x.往来单位ID
 LEFT JOIN Employees pe ON pe.职员ID = x.经手人ID"""


def c57(b, a):
    """One document's header: [57, type, billState, Bill_ID, userId]."""
    return b.q(AUDIT_PREFIX.format(HEADER + " WHERE b.Bill_ID = ?"), (_int(server.arg(a, 3)),))


# The first 27 columns of 58 in the order the readers by position want them: the audit
# screen's ProductListFragment (3 name, 5/7/8 单位/规格/型号 as "name:value", 9 数量, 12 单价, 13 金额,
# 14 赠品 flag, 17-21/26 the document of a write-off row, 23 the title of a 销售换货单 line) and
# Business_Doc_Result's inspection hand-over (3 名称, 5 单位名称, 9 数量 x 10 单价); the readers by
# name find the line's own columns after them.
LINES_PREFIX = """
SELECT x.ListID, x.Bill_ID, x.行号, x.商品名称, x.商品编码, x.单位, x.商品ID, x.规格, x.型号, x.数量, x.单价,
 x.折扣, x.单价, x.折后金额 AS 金额, CASE WHEN x.赠送数量 > 0 THEN '是' ELSE '' END AS 是否赠品, x.成本价, x.条码,
 bb.单据编号, t.单据类型, bb.日期 AS 单据日期, x.折后金额 AS 本次金额, bb.金额 AS 单据金额, x.折后单价,
 CASE WHEN x.显示类型 = '' THEN x.商品名称 ELSE x.显示类型 END AS 名称, x.货位名称, x.商品备注, bb.金额 AS 合计金额,
 x.* FROM ({}) x JOIN Bills bb ON bb.Bill_ID = x.Bill_ID LEFT JOIN DocTypes t ON t.单据类型ID = bb.单据类型ID"""


# The lines of a 收/付款单 (100, 101: its accounts) or 费用单 (102, 103: its fees, 费用ID; not its paying
# accounts), stored in BillAccounts, under the names of LINES that OrderGoodsFragment reads (商品名称 the
# account's or fee's name, 折后金额 the amount, 商品备注) and a copy sends back (商品ID); 显示类型 账户明细
# marks a 收/付款单's account row for the audit screen.
ACCOUNT_LINES = """
SELECT l.rowid AS ListID, l.Bill_ID, l.rowid AS 行号,
 CASE WHEN b.单据类型ID IN (102, 103) THEN l.费用ID ELSE l.账户ID END AS 商品ID,
 CASE WHEN b.单据类型ID IN (102, 103) THEN f.费用名称 ELSE ac.账户名称 END AS 商品名称,
 CASE WHEN b.单据类型ID IN (102, 103) THEN f.费用编码 ELSE ac.账户编码 END AS 商品编码, '' AS 单位, '' AS 规格,
 '' AS 型号, 1 AS 数量, 0 AS 赠送数量, l.金额 AS 单价, 100 AS 折扣, l.金额 AS 折后单价, l.金额 AS 折后金额,
 l.金额 AS 发生金额, 0 AS 成本价, '' AS 条码, '' AS 货位名称, l.备注 AS 商品备注,
 CASE WHEN b.单据类型ID IN (100, 101) THEN '账户明细' ELSE '' END AS 显示类型
FROM BillAccounts l
JOIN Bills b ON b.Bill_ID = l.Bill_ID AND (l.费用ID > 0) = (b.单据类型ID IN (102, 103))
LEFT JOIN Accounts ac ON ac.账户ID = l.账户ID
LEFT JOIN FeeItems f ON f.费用ID = l.费用ID
"""


def c58(b, a):
    """One document's lines: [58, type, billState, Bill_ID, userId]; a 收/付款单's or 费用单's from BillAccounts."""
    bill_id = _int(server.arg(a, 3))
    kind = b.db.execute("SELECT 单据类型ID FROM Bills WHERE Bill_ID = ?", (bill_id,)).fetchone()
    lines = ACCOUNT_LINES if kind and kind[0] in (100, 101, 102, 103) else LINES
    return b.q(LINES_PREFIX.format(lines + " WHERE l.Bill_ID = ?") + " ORDER BY x.行号", (bill_id,))


def c88(b, a):
    """Audit history of a document (VendorDetailFragment shows columns 0, 1, 2 and 5):
    [88, type, Bill_ID, userId]."""
    return b.q("SELECT 审核人, 审核级别, 审核时间, 审核结果, 单据ID, 审核意见 FROM BillAudits"
               " WHERE 单据ID = ? ORDER BY 审核时间", (_int(server.arg(a, 2)),))


def c137(b, a):
    """The money accounts of a document: [137, Bill_ID] -> Act_ID, Act_Name, PayMoney."""
    return b.q("SELECT x.账户ID AS Act_ID, ac.账户名称 AS Act_Name, x.金额 AS PayMoney FROM BillAccounts x"
               " JOIN Accounts ac ON ac.账户ID = x.账户ID WHERE x.Bill_ID = ? ORDER BY x.rowid",
               (_int(server.arg(a, 1)),))


def _page(size, page):
    size = max(_int(size, 20), 1)
    return size, (max(_int(page, 1), 1) - 1) * size


def _filters(start, end, type_id, order_no, staff, partner, stock, audit, state, text):
    """The WHERE of a document list and its parameters. type_id < 0, ids 0, audit 0 (全部;
    1 未审核, 2 已审核) and state -1 (全部; 0 草稿, 1 已过账) do not filter."""
    where, params = ["1 = 1"], []
    if start:
        where.append("b.日期 >= ?")
        params.append(start)
    if end:
        where.append("b.日期 <= ?")
        params.append(end)
    for col, value in (("b.单据类型ID", type_id), ("b.职员ID", staff), ("b.往来单位ID", partner),
                       ("b.仓库ID", stock)):
        if value is not None:
            where.append(col + " = ?")
            params.append(value)
    if order_no:
        where.append("b.单据编号 LIKE ?")
        params.append("%" + order_no + "%")
    if audit == 1:
        where.append("b.审核状态 = '未审核'")
    elif audit == 2:
        where.append("b.审核状态 = '审核完成'")
    if state in (0, 1):
        where.append("b.过账 = ?")
        params.append(state)
    if text:
        where.append("(u.往来单位名称 LIKE ? OR e.职员名称 LIKE ? OR b.单据编号 LIKE ?)")
        params += ["%" + text + "%"] * 3
    return " WHERE " + " AND ".join(where), params


def _id(s):
    v = _int(s)
    return v if v > 0 else None


def c89(b, a):
    """Documents of one type (BillListFragment): [89, pageSize, page, start, end, typeId, orderNo,
    staffId, partnerId, stockId, auditStatus, billState, notes, additional, searchText, uid]."""
    g = lambda i: server.arg(a, i)
    type_id = _int(g(5), -1)
    where, params = _filters(g(3), g(4), type_id if type_id >= 0 else None, g(6), _id(g(7)), _id(g(8)),
                             _id(g(9)), _int(g(10)), _int(g(11), -1), g(14))
    for col, i in (("b.摘要", 12), ("b.附加说明", 13)):
        if g(i):
            where += " AND " + col + " LIKE ?"
            params.append("%" + g(i) + "%")
    size, offset = _page(g(1), g(2))
    return b.q(HEADER + where + " ORDER BY b.日期 DESC, b.Bill_ID DESC LIMIT ? OFFSET ?",
               params + [size, offset])


def c72(b, a):
    """Orders (SearchListFragment, 订单查询): [72, start, end, typeId, orderNo, staffId, partnerId,
    stockId, auditStatus, uid, searchText, pageSize, page, additional, billState]; rows as 89 plus
    往来单位 and 含税金额."""
    g = lambda i: server.arg(a, i)
    type_id = _int(g(3), -1)
    where, params = _filters(g(1), g(2), type_id if type_id >= 0 else None, g(4), _id(g(5)), _id(g(6)),
                             _id(g(7)), _int(g(8)), _int(g(14), -1), g(10))
    if g(13):
        where += " AND b.附加说明 LIKE ?"
        params.append("%" + g(13) + "%")
    size, offset = _page(g(11), g(12))
    return b.q(HEADER + where + " ORDER BY b.日期 DESC, b.Bill_ID DESC LIMIT ? OFFSET ?",
               params + [size, offset])


def c109(b, a):
    """盘点采集单 (type 1002, OrderQueryListFragment): [109, pageSize, page, start, end, orderNo,
    staffId, stockId, billState, searchText, uid, 0]; 采集记录状态 未引用 (draft) / 已引用 (posted)."""
    g = lambda i: server.arg(a, i)
    where, params = _filters(g(3), g(4), 1002, g(5), _id(g(6)), None, _id(g(7)), 0, _int(g(8), -1), g(9))
    size, offset = _page(g(1), g(2))
    return b.q("SELECT * FROM (" + HEADER + where + ") ORDER BY 单据日期 DESC, 单据ID DESC LIMIT ? OFFSET ?"
               .replace("SELECT * FROM (", "SELECT *, CASE WHEN 单据状态 = '已过账' THEN '已引用' ELSE '未引用' END"
                        " AS 采集记录状态 FROM ("), params + [size, offset])


def c129(b, a):
    """A line's note: [129, ListID, type, note] -> Result 1 when a line changed."""
    cur = b.db.execute("UPDATE BillLines SET 备注 = ? WHERE rowid = ?", (server.arg(a, 3), _int(server.arg(a, 1))))
    b.db.commit()
    return b.q("SELECT ? AS Result", (1 if cur.rowcount else 0,))


def _with_totals(b, sql, params, columns):
    """The rows of sql, then one more row: the sums of the named columns (the tables' footer)."""
    reply = b.q(sql, params)
    if reply.get("success") != 1:
        return reply
    names = [f[0] for f in reply["D_Fields"]]
    total = []
    for k, name in enumerate(names):
        if name in columns:
            total.append(str(round(sum(float(r[k] or 0) for r in reply["D_Data"]), 4)))
        else:
            total.append("")
    reply["D_Data"].append(total)
    return reply


# One row per line of a posted sales order (执行 = 已执行数量 of the line).
EXECUTION = """
SELECT b.日期 AS 单据日期, b.单据编号, u.往来单位编码, u.往来单位名称 AS 往来单位, '' AS 地区名称, d.部门名称,
 p.商品编码, p.商品名称, p.规格, p.型号, '' AS 产地, a.单位名称 AS 单位, b.到货日期 AS 交货日期, l.金额 AS 订单金额,
 l.已执行数量 * l.折后单价 AS 已销售金额, l.金额 - l.已执行数量 * l.折后单价 AS 未销售金额,
 l.已执行数量 * l.折后单价 AS 已出库金额, l.金额 - l.已执行数量 * l.折后单价 AS 未出库金额,
 l.已执行数量 * l.折后单价 AS 已配送金额, l.金额 - l.已执行数量 * l.折后单价 AS 未配送金额, l.数量 AS 订单数量,
 l.已执行数量 AS 已销售数量, l.数量 - l.已执行数量 AS 未销售数量, l.已执行数量 AS 已出库数量,
 l.数量 - l.已执行数量 AS 未出库数量, l.已执行数量 AS 已配送数量, l.数量 - l.已执行数量 AS 未配送数量,
 COALESCE((SELECT SUM(s.数量) FROM StorageListP s WHERE s.仓库ID = b.仓库ID AND s.商品ID = l.商品ID), 0)
  / a.换算率 AS 库存数量, u.联系人, u.手机 AS 移动电话, u.电话 AS 联系电话, b.送货地址, e.职员名称 AS 经手人,
 e.职员名称 AS 制单人, COALESCE(ae.职员名称, '') AS 审核人, CASE WHEN b.审核人ID > 0 THEN b.日期 ELSE '' END AS 审核日期,
 b.摘要 AS 单据摘要, l.备注 AS 单据明细备注, b.附加说明 AS 单据附加说明
FROM BillLines l JOIN Bills b ON b.Bill_ID = l.Bill_ID
LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
LEFT JOIN Departments d ON d.部门ID = b.部门ID
LEFT JOIN Employees e ON e.职员ID = b.职员ID
LEFT JOIN Employees ae ON ae.职员ID = b.审核人ID
LEFT JOIN products p ON p.商品ID = l.商品ID
LEFT JOIN ProdAddition a ON a.prod_id = l.商品ID AND a.dwid = l.单位ID
WHERE b.单据类型ID = 6 AND b.过账 = 1"""


def c135(b, a):
    """销售订单执行情况: [135, pageSize, page, start, end, partnerId, departId, staffId, uid, goodsId,
    giftOnly 1/0, orderNo]; the last row holds the totals."""
    g = lambda i: server.arg(a, i)
    sql, params = EXECUTION, []
    for cond, value in (("b.日期 >= ?", g(3)), ("b.日期 <= ?", g(4)), ("b.往来单位ID = ?", _id(g(5))),
                        ("b.部门ID = ?", _id(g(6))), ("b.职员ID = ?", _id(g(7))), ("l.商品ID = ?", _id(g(9)))):
        if value:
            sql += " AND " + cond
            params.append(value)
    if g(10) == "1":
        sql += " AND l.赠送数量 > 0"
    if g(11):
        sql += " AND b.单据编号 LIKE ?"
        params.append("%" + g(11) + "%")
    size, offset = _page(g(1), g(2))
    return _with_totals(b, sql + " ORDER BY b.日期 DESC, b.Bill_ID DESC, l.行号 LIMIT ? OFFSET ?",
                        params + [size, offset],
                        ("订单金额", "已销售金额", "未销售金额", "已出库金额", "未出库金额", "已配送金额", "未配送金额",
                         "订单数量", "已销售数量", "未销售数量", "已出库数量", "未出库数量", "已配送数量", "未配送数量"))


# One row per sales order (跟踪); 执行情况 from 订单状态, 已回款 = paid on the order.
TRACKING = """
SELECT * FROM (SELECT b.单据编号 AS 单据编码, b.日期 AS 单据日期, b.录入时间 AS 单据时间, u.往来单位名称 AS 单位名称,
 e.职员名称 AS 经手人, b.审核状态 AS 单据状态,
 CASE b.订单状态 WHEN '完成' THEN '执行完成' WHEN '部分完成' THEN '部分执行' WHEN '终止' THEN '已终止' ELSE '未执行' END
  AS 执行情况, SUM(l.数量) AS 订单数量, SUM(l.已执行数量) AS 已执行数量, SUM(l.数量 * l.单价) AS 合计金额,
 SUM(l.金额) AS 折后金额, SUM(l.已执行数量 * l.折后单价) AS 已执行金额, b.实收实付 AS 已回款金额,
 SUM(l.已执行数量 * l.折后单价) - b.实收实付 AS 未回款金额,
 SUM(l.已执行数量 * l.折后单价 - CASE WHEN l.数量 = 0 THEN 0 ELSE l.成本 * l.已执行数量 / l.数量 END) AS 已执行金额毛利,
 ROUND(CASE WHEN SUM(l.已执行数量 * l.折后单价) = 0 THEN 0 ELSE 100 * SUM(l.已执行数量 * l.折后单价
  - CASE WHEN l.数量 = 0 THEN 0 ELSE l.成本 * l.已执行数量 / l.数量 END) / SUM(l.已执行数量 * l.折后单价) END, 2)
  AS 已执行金额毛利率,
 ROUND(CASE WHEN SUM(l.数量) = 0 THEN 0 ELSE 100 * SUM(l.已执行数量) / SUM(l.数量) END, 2) AS 订单成交率,
 b.摘要, b.附加说明, b.Bill_ID, b.往来单位ID, b.职员ID, b.订单状态, b.过账
FROM Bills b JOIN BillLines l ON l.Bill_ID = b.Bill_ID
LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
LEFT JOIN Employees e ON e.职员ID = b.职员ID
WHERE b.单据类型ID = 6 GROUP BY b.Bill_ID) t"""

TRACK_STATES = ("t.单据状态 NOT IN ('审核完成', '作废')", "t.单据状态 = '审核完成'", "t.执行情况 = '未执行'", "t.执行情况 = '部分执行'",
                "t.执行情况 = '执行完成'", "t.执行情况 = '已终止'", "t.单据状态 = '作废'")


def c132(b, a):
    """销售订单全程跟踪: [132, start, page, billState, partnerId, end, staffId, status bits, uid];
    status bit i (character i, '1' = chosen) is cs_dd_track_status[i]: 0/1 audit state, 2-5
    execution, 6 voided; an order shows when its audit and execution states are both chosen (a
    voided one when bit 6 is). The last row holds the totals."""
    g = lambda i: server.arg(a, i)
    bits = (g(7) or "1111111").ljust(7, "0")
    on = lambda i: bits[i] == "1"
    audit = [TRACK_STATES[i] for i in (0, 1) if on(i)]
    run = [TRACK_STATES[i] for i in (2, 3, 4, 5) if on(i)]
    cond = "((" + (" OR ".join(audit) or "0") + ") AND (" + (" OR ".join(run) or "0") + "))"
    if on(6):
        cond = "(" + cond + " OR " + TRACK_STATES[6] + ")"
    sql, params = TRACKING + " WHERE " + cond, []
    for c, value in (("t.单据日期 >= ?", g(1)), ("t.单据日期 <= ?", g(5)), ("t.往来单位ID = ?", _id(g(4))),
                     ("t.职员ID = ?", _id(g(6)))):
        if value:
            sql += " AND " + c
            params.append(value)
    size, offset = _page(20, g(2))
    reply = _with_totals(b, "SELECT 单据编码, 单据日期, 单据时间, 单位名称, 经手人, 单据状态, 执行情况, 订单数量, 已执行数量,"
                         " 合计金额, 折后金额, 已执行金额, 已回款金额, 未回款金额, 已执行金额毛利, 已执行金额毛利率, 订单成交率, 摘要,"
                         " 附加说明 FROM (" + sql + ") t ORDER BY 单据日期 DESC LIMIT ? OFFSET ?", params + [size, offset],
                         ("订单数量", "已执行数量", "合计金额", "折后金额", "已执行金额", "已回款金额", "未回款金额", "已执行金额毛利"))
    return reply


def bill2_delete(b, query, body):
    """Bill2.api delete (Orders_Detail.cancelBill): the header's orderid (M_Data[0]) comes negated.
    Removes the document, its lines, accounts, audit steps and its stock moves; None for any other
    body."""
    doc = codes_orders.param_json(query, body)
    m = doc.get("M_Data") if isinstance(doc, dict) else None
    if not isinstance(m, list) or not m or _int(m[0]) >= 0:
        return None
    bill_id = -_int(m[0])
    row = b.db.execute("SELECT 单据编号, 日期, 仓库ID, 过账 FROM Bills WHERE Bill_ID = ?", (bill_id,)).fetchone()
    if row is None:
        return {"success": 0, "Result": "单据不存在或已被删除"}
    if row[3] == 1:
        # a posted document's goods moved: take its moves back out (lines in base units)
        for goods, qty in b.db.execute(
                "SELECT l.商品ID, l.数量 * COALESCE(a.换算率, 1) FROM BillLines l LEFT JOIN ProdAddition a"
                " ON a.prod_id = l.商品ID AND a.dwid = l.单位ID WHERE l.Bill_ID = ?", (bill_id,)).fetchall():
            b.db.execute("DELETE FROM StorageListP WHERE rowid = (SELECT rowid FROM StorageListP WHERE 仓库ID = ?"
                         " AND 商品ID = ? AND 入库日期 = ? AND ABS(ABS(数量) - ?) < 0.0001 LIMIT 1)",
                         (row[2], goods, row[1], qty))
    for table, key in (("BillLines", "Bill_ID"), ("BillAccounts", "Bill_ID"), ("BillAudits", "单据ID"),
                       ("Bills", "Bill_ID")):
        b.db.execute("DELETE FROM %s WHERE %s = ?" % (table, key), (bill_id,))
    b.db.commit()
    return {"success": 1, "Result": "删除成功"}
