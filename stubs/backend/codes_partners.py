"""Stand-in request handlers for trading partners (往来单位): the partner list and picker, the
category list, the partner row, adding and editing a partner, delivery addresses and receivables
(83 and 81, the rights these screens ask for, are codes_goods.py's). Data: seed.sql Units, seed_partners.sql."""
import server

# Lists are newest first: Customer_Manage merges a reloaded first page in at the top.
# One partner as Customer_Manage (list mode), CustomerDetail (by name) and AddnewCustomer (by
# position, "keyword" 0-23) read it; a new order from CustomerDetail reads its 结算_ balances
# (no prepayments are kept: 0).
PARTNER = """
SELECT u.往来单位ID AS s_ID, u.往来单位编码 AS 编码, u.往来单位名称 AS 名称, u.类型, u.联系人, u.电话, u.手机,
 u.地址, CASE WHEN u.信用额度 = CAST(u.信用额度 AS INTEGER) THEN CAST(u.信用额度 AS INTEGER)
 ELSE u.信用额度 END AS 信用额度, bal.应收合计 - bal.已收款 AS 应收余额, bal.应付合计 - bal.已付款 AS 应付余额,
 a.联系人 AS "送货地址|联系人", a.地址 AS "送货地址|地址", a.联系电话 AS "送货地址|电话",
 a.手机 AS "送货地址|手机", a.邮编 AS "送货地址|邮编", u.分类ID, c.名称 AS 分类, u.拼音码, u.停用,
 u.入库价格, u.出库价格, u.入库比率, u.出库比率, bal.应收合计 - bal.已收款 AS 结算_此前应收,
 bal.应付合计 - bal.已付款 AS 结算_此前应付, 0 AS 结算_此前预收, 0 AS 结算_此前预付
FROM Units u
LEFT JOIN UnitBalance bal ON bal.往来单位ID = u.往来单位ID
LEFT JOIN UnitClass c ON c.往来单位ID = u.分类ID
LEFT JOIN UnitAddress a ON a.地址ID = (SELECT 地址ID FROM UnitAddress x WHERE x.往来单位ID = u.往来单位ID
 ORDER BY x.默认 DESC, x.地址ID LIMIT 1)
"""

KEYWORD = ("(u.往来单位名称 LIKE ? OR u.往来单位编码 LIKE ? OR u.拼音码 LIKE ? OR u.联系人 LIKE ? "
           "OR u.手机 LIKE ?)")

# custtype of the pickers: 3 = customers (sale side), 4 = suppliers (purchase side), else all.
SIDE = {"3": "('客户', '两者都是')", "4": "('供应商', '两者都是')"}


def _int(s, default=0):
    try:
        return int(float(s))
    except (TypeError, ValueError):
        return default


def _page(size, page):
    size = max(_int(size, 20), 1)
    return size, (max(_int(page, 1), 1) - 1) * size


def c10(b, a):
    """Partner list: [10, pageSize, page, categoryId (0 all), keyword, userId]."""
    size, offset = _page(server.arg(a, 1), server.arg(a, 2))
    category = _int(server.arg(a, 3))
    kw = "%" + server.arg(a, 4) + "%"
    return b.q(PARTNER + " WHERE u.停用 = 0 AND (? = 0 OR u.分类ID = ?) AND " + KEYWORD +
               " ORDER BY u.往来单位ID DESC LIMIT ? OFFSET ?",
               (category, category, kw, kw, kw, kw, kw, size, offset))


def c87(b, a):
    """One partner again after an edit: [87, s_ID]."""
    return b.q(PARTNER + " WHERE u.往来单位ID = ?", (_int(server.arg(a, 1)),))


def c61(b, a):
    """Partner picker: [61, keyword, custType, mode, categoryId, refresh, userId, pageSize, page,
    includestop, partnerId (0 = all; a new document's settlement unit asks for its partner)]; mode 2
    lists the categories instead (the picker's drawer)."""
    size, offset = _page(server.arg(a, 7), server.arg(a, 8))
    if server.arg(a, 3) == "2":
        return b.q("SELECT 分类编码 AS 编码, 名称, '' AS 联系人, '' AS 电话, 往来单位ID FROM UnitClass "
                   "ORDER BY 往来单位ID LIMIT ?", (size,))
    kw = "%" + server.arg(a, 1) + "%"
    category = _int(server.arg(a, 4))
    side = SIDE.get(server.arg(a, 2))
    stopped = "" if server.arg(a, 9) == "1" else " AND u.停用 = 0"
    partner = _int(server.arg(a, 10))
    return b.q(
        "SELECT u.往来单位编码 AS 编码, u.往来单位名称 AS 名称, u.联系人, u.电话, u.往来单位ID, u.拼音码, u.类型,"
        " u.手机 AS 手机号码, u.地址 AS 联系人地址, u.折扣, bal.应收合计 - bal.已收款 AS 此前应收,"
        " bal.应付合计 - bal.已付款 AS 此前应付, u.往来单位ID AS 结算单位ID, u.往来单位名称 AS 结算单位名称,"
        " bal.应收合计 - bal.已收款 AS 结算_此前应收, bal.应付合计 - bal.已付款 AS 结算_此前应付"
        " FROM Units u LEFT JOIN UnitBalance bal ON bal.往来单位ID = u.往来单位ID"
        " WHERE (? = 0 OR u.分类ID = ?) AND (? = 0 OR u.往来单位ID = ?) AND " + KEYWORD + stopped +
        ("" if side is None else " AND u.类型 IN " + side) +
        " ORDER BY u.往来单位ID DESC LIMIT ? OFFSET ?",
        (category, category, partner, partner, kw, kw, kw, kw, kw, size, offset))


def c77(b, a):
    """Partner categories: [77, pageSize, page (0 = all), userId]."""
    return b.q("SELECT 往来单位ID, 名称, 分类编码 FROM UnitClass ORDER BY 往来单位ID")


def c73(b, a):
    """Adds (id -1) or updates a partner: [73, 编码, 名称, 类型, 分类ID, 入库价格, 入库比率, 出库价格,
    出库比率, 联系人, 电话, 地址, 送货地址, 邮编, 收货人, 收货电话, id, 手机, 送货电话, 拼音码]."""
    g = lambda i: server.arg(a, i)
    name = g(2).strip()
    if not name:
        return b.q("SELECT 0 AS 往来单位ID, '失败：名称不能为空' AS 结果")
    pid = _int(g(16), -1)
    same = b.db.execute("SELECT 往来单位ID FROM Units WHERE 往来单位名称 = ? AND 往来单位ID <> ?",
                        (name, pid)).fetchone()
    if same:
        return b.q("SELECT ? AS 往来单位ID, '失败：名称已存在' AS 结果", (same[0],))
    code = g(1).strip()
    values = (code, name, g(3), _int(g(4)), _int(g(5)), float(g(6) or 100), _int(g(7)),
              float(g(8) or 100), g(9), g(10), g(11), g(17), g(19))
    cols = ("往来单位编码, 往来单位名称, 类型, 分类ID, 入库价格, 入库比率, 出库价格, 出库比率, 联系人, 电话, 地址, "
            "手机, 拼音码")
    if pid <= 0:
        if not code:
            n = b.db.execute("SELECT COUNT(*) FROM Units").fetchone()[0] + 1
            code = "WL%04d" % n
            values = (code,) + values[1:]
        cur = b.db.execute("INSERT INTO Units (" + cols + ", 折扣) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,100)",
                           values)
        pid = cur.lastrowid
    else:
        if not b.db.execute("SELECT 1 FROM Units WHERE 往来单位ID = ?", (pid,)).fetchone():
            return b.q("SELECT ? AS 往来单位ID, '失败：往来单位不存在' AS 结果", (pid,))
        if not code:
            values = (b.db.execute("SELECT 往来单位编码 FROM Units WHERE 往来单位ID = ?",
                                   (pid,)).fetchone()[0],) + values[1:]
        b.db.execute("UPDATE Units SET " + ", ".join(c.strip() + " = ?" for c in cols.split(",")) +
                     " WHERE 往来单位ID = ?", values + (pid,))
    # the delivery address entered on the form: the partner's default one
    address = (g(14), g(12), g(18), g(15), g(13))
    if any(v.strip() for v in address):
        row = b.db.execute("SELECT 地址ID FROM UnitAddress WHERE 往来单位ID = ? ORDER BY 默认 DESC, 地址ID "
                           "LIMIT 1", (pid,)).fetchone()
        if row:
            b.db.execute("UPDATE UnitAddress SET 联系人 = ?, 地址 = ?, 手机 = ?, 联系电话 = ?, 邮编 = ? "
                         "WHERE 地址ID = ?", address + (row[0],))
        else:
            b.db.execute("INSERT INTO UnitAddress (往来单位ID, 联系人, 地址, 手机, 联系电话, 邮编, 默认) "
                         "VALUES (?,?,?,?,?,?,1)", (pid,) + address)
    b.db.commit()
    return b.q("SELECT ? AS 往来单位ID, '成功' AS 结果", (pid,))


def c107(b, a):
    """Delivery addresses of a partner: [107, pageSize, page, partnerId, vipNo]."""
    size, offset = _page(server.arg(a, 1), server.arg(a, 2))
    return b.q("SELECT 地址ID, 往来单位ID, 联系人, 地址, 手机, 联系电话, 邮编 FROM UnitAddress "
               "WHERE 往来单位ID = ? ORDER BY 默认 DESC, 地址ID LIMIT ? OFFSET ?",
               (_int(server.arg(a, 3)), size, offset))


def c11(b, a):
    """Receivables and payables of a partner: [11, partnerId, userId]."""
    return b.q("SELECT u.往来单位名称, bal.期初应付, bal.已付款, bal.应付合计 - bal.已付款 AS 应付余额, "
               "bal.期初应收, bal.已收款 AS 已收款, bal.应收合计 - bal.已收款 AS 应收余额 "
               "FROM Units u JOIN UnitBalance bal ON bal.往来单位ID = u.往来单位ID WHERE u.往来单位ID = ?",
               (_int(server.arg(a, 1)),))
