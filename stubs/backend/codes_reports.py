"""Rankings, daily reports and their lists: aggregates over the stored
documents (seed_partners.sql's Bills headers, seed_stock.sql's BillLines lines), never canned rows.

Periods: a day (the date argument), or its month when the ranking period is 本月 / QueryType is 2.
Sales = posted 销售单 (1) minus 销售退货单 (4); purchases = 进货单 (0) minus 进货退货单 (3);
quantities of rankings in base units (BillLines 数量 x the unit's 换算率). A period without
documents gives an empty list.
Codes: 42/43/44 rankings of goods, partners, staff ([code, 1, date, uid] = the first entry of each
kind and period for the cards; [code, 0, date, uid, kind, period] = the whole ranking of one kind);
31 goods lines (List_Item_Detail; one document's: Sales_Order_Detail), 45 a partner's documents
(经营历程), 46 receivables/payables, 47 new member cards, 48 a salesperson's sales documents, 49 sales
orders, 50 receipts;
daily report: 23/24/25 receivables (chart, list, documents), 26/27/28 payables, 29/30 sales,
32/33 purchases, 35/36 costs (费用单 102/103 by 摘要), 38/39 income (sales + 其它收入单 104); the daily
lists (30, 33, 36, 39, 16) take the period the list's 今日 / 本周 / 本月 sends (0, 1, 2).
"""
import datetime

import server

SALE = "(SELECT 1 AS type, 1 AS f UNION ALL SELECT 4, -1)"
PURCHASE = "(SELECT 0 AS type, 1 AS f UNION ALL SELECT 3, -1)"


def _int(v, default=0):
    try:
        return int(float(v))
    except (TypeError, ValueError):
        return default


def _limit(size, page):
    size = max(_int(size, 20), 1)
    return size, (max(_int(page, 1), 1) - 1) * size


def _period(day, month):
    """(start, end) of the day, or of its month."""
    day = (day or "")[:10]
    if not day:
        return "9999-99-99", "0000-00-00"
    if month:
        return day[:7] + "-01", day[:7] + "-31"
    return day, day


def _span(day, period):
    """(start, end) of the day (period 0 今日), its week from Monday (1 本周) or its month (2 本月)."""
    if _int(period) == 1 and (day or "")[:10]:
        d = datetime.date.fromisoformat(day[:10])
        monday = d - datetime.timedelta(days=d.weekday())
        return str(monday), str(monday + datetime.timedelta(days=6))
    return _period(day, _int(period) == 2)


def _reply(cols, data):
    """A reply like server.rows from column names and rows (lists of values)."""
    data = [["" if v is None else str(v) for v in r] for r in data]
    types = []
    for k, c in enumerate(cols):
        values = [r[k] for r in data if r[k] != ""]
        ints = bool(values) and all(v.lstrip("-").isdigit() for v in values)
        types.append([c, "int" if ints else "varchar"])
    return {"success": 1, "D_Fields": types, "D_Data": data}


def _lines(kinds, where="b.过账 = 1 AND b.日期 BETWEEN ? AND ?"):
    """Goods lines (posted ones of a period unless where says otherwise) of the given sign table with
    signed 数量 (line unit), 基本数量, 金额, 成本."""
    return ("SELECT b.Bill_ID, b.单据编号, b.单据类型ID, b.日期, b.往来单位ID, b.职员ID, b.仓库ID, l.行号, l.商品ID, "
            " l.单位ID, l.数量 * k.f AS 数量, l.数量 * IFNULL(x.换算率, 1) * k.f AS 基本数量, l.折后单价 AS 单价, "
            " l.折扣, l.金额 * k.f AS 金额, l.成本 * k.f AS 成本, IFNULL(x.单位名称, '') AS 单位 "
            "FROM BillLines l JOIN Bills b ON b.Bill_ID = l.Bill_ID JOIN " + kinds + " k ON k.type = b.单据类型ID "
            "LEFT JOIN ProdAddition x ON x.prod_id = l.商品ID AND x.dwid = l.单位ID "
            "WHERE " + where)


def _ranking(b, a, kinds, build):
    """Cards (a[1] = 1: the first row of each period and kind) or one whole ranking (a[1] = 0)."""
    cards = _int(server.arg(a, 1), 1) != 0
    day = server.arg(a, 2)
    periods = ["今日", "本月"] if cards else [server.arg(a, 5) or "今日"]
    wanted = kinds if cards else [k for k in kinds if k == server.arg(a, 4)]
    cols, data = None, []
    for period in periods:
        start, end = _period(day, period == "本月")
        for kind in wanted:
            cur = build(kind, period, start, end)
            cols = [d[0] for d in cur.description]
            found = cur.fetchall()
            data.extend(found[:1] if cards else found)
    if cols is None:
        cols = [d[0] for d in build(kinds[0], "今日", "", "").description]
    return _reply(cols, data)


GOODS_KINDS = ["销量最大", "金额最大", "毛利最大"]


def c42(b, a):
    """Goods ranking: 查询模式 (period), 排行模式 (kind), 商品编码, 商品名称, 数量 (base units),
    金额 (毛利 for 毛利最大), 商品ID; ordered by the kind's measure."""
    def build(kind, period, start, end):
        value = "SUM(s.金额 - s.成本)" if kind == "毛利最大" else "SUM(s.金额)"
        order = "SUM(s.基本数量)" if kind == "销量最大" else value
        return b.db.execute(
            "SELECT ? AS 查询模式, ? AS 排行模式, p.商品编码, p.商品名称, ROUND(SUM(s.基本数量), 4) AS 数量, "
            " ROUND(" + value + ", 2) AS 金额, p.商品ID FROM (" + _lines(SALE) + ") s "
            "JOIN products p ON p.商品ID = s.商品ID GROUP BY p.商品ID HAVING SUM(s.基本数量) <> 0 "
            "ORDER BY " + order + " DESC, p.商品ID", (period, kind, start, end))
    return _ranking(b, a, GOODS_KINDS, build)


PARTNER_KINDS = ["贡献最大", "欠款最多", "新增会员"]


def c43(b, a):
    """Partner ranking: 查询模式, 排行模式, 往来单位名称, 金额, 数量, 往来单位ID. 贡献最大 = net sales
    of the period; 欠款最多 = receivable balance (UnitBalance) of customers owing; 新增会员 = member
    cards issued in the period (数量 = how many, name = the latest holder)."""
    def build(kind, period, start, end):
        if kind == "贡献最大":
            return b.db.execute(
                "SELECT ? AS 查询模式, ? AS 排行模式, u.往来单位名称, ROUND(SUM(s.金额), 2) AS 金额, "
                " ROUND(SUM(s.基本数量), 4) AS 数量, u.往来单位ID FROM (" + _lines(SALE) + ") s "
                "JOIN Units u ON u.往来单位ID = s.往来单位ID GROUP BY u.往来单位ID HAVING SUM(s.金额) <> 0 "
                "ORDER BY SUM(s.金额) DESC, u.往来单位ID", (period, kind, start, end))
        if kind == "欠款最多":
            return b.db.execute(
                "SELECT ? AS 查询模式, ? AS 排行模式, u.往来单位名称, ROUND(bal.应收合计 - bal.已收款, 2) AS 金额, "
                " 0 AS 数量, u.往来单位ID FROM Units u JOIN UnitBalance bal ON bal.往来单位ID = u.往来单位ID "
                "WHERE bal.应收合计 - bal.已收款 > 0 AND ? <= ? "
                "ORDER BY bal.应收合计 - bal.已收款 DESC, u.往来单位ID", (period, kind, start, end))
        return b.db.execute(
            "SELECT ? AS 查询模式, ? AS 排行模式, IFNULL(MAX(持卡人), '') AS 往来单位名称, 0 AS 金额, "
            " COUNT(*) AS 数量, '' AS 往来单位ID FROM VipCards WHERE 发卡日期 BETWEEN ? AND ?",
            (period, kind, start, end))
    return _ranking(b, a, PARTNER_KINDS, build)


STAFF_KINDS = ["成单最多", "签单最多", "回款最多"]


def c44(b, a):
    """Staff ranking: 职员名称, 职员ID, 数量 (documents), 额 (their sum), 查询模式, 排行模式.
    成单最多 = posted 销售单, 签单最多 = 销售订单 (6), 回款最多 = posted 收款单 (101, by 额)."""
    def build(kind, period, start, end):
        types, order = {"成单最多": ("1", "COUNT(*)"), "签单最多": ("6", "COUNT(*)"),
                        "回款最多": ("101", "SUM(b.金额)")}[kind]
        posted = "" if kind == "签单最多" else "AND b.过账 = 1 "
        return b.db.execute(
            "SELECT e.职员名称, e.职员ID, COUNT(*) AS 数量, ROUND(SUM(b.金额), 2) AS 额, ? AS 查询模式, "
            " ? AS 排行模式 FROM Bills b JOIN Employees e ON e.职员ID = b.职员ID "
            "WHERE b.单据类型ID = " + types + " " + posted + "AND b.日期 BETWEEN ? AND ? "
            "GROUP BY e.职员ID ORDER BY " + order + " DESC, e.职员ID", (period, kind, start, end))
    return _ranking(b, a, STAFF_KINDS, build)


def c31(b, a):
    """Goods lines of the sales documents (List_Item_Detail types 12/8): [31, pageSize, page,
    id, orderNo, date, getType (2 id = partner, 3 id = staff, else goods; 0 = all), QueryType,
    docType (-1 all), docNo filter, uid, ''] -> 16 columns read by position. Sales_Order_Detail
    sends a document number last: then the own lines of that document of docType (an order too,
    posted or not), whatever its day."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    ident, get_type = _int(server.arg(a, 3)), _int(server.arg(a, 6))
    start, end = _period(server.arg(a, 5), _int(server.arg(a, 7)) == 2)
    doc_type, no, one = _int(server.arg(a, 8), -1), server.arg(a, 9), server.arg(a, 11)
    field = {2: "s.往来单位ID", 3: "s.职员ID"}.get(get_type, "s.商品ID")
    lines, params = ((_lines("(SELECT 单据类型ID AS type, 1 AS f FROM DocTypes)", "b.单据编号 = ?"), (one,)) if one
                     else (_lines(SALE), (start, end)))
    return b.q(
        "SELECT s.日期, s.单据编号, t.单据类型, IFNULL(u.往来单位名称, '') AS 往来单位, IFNULL(e.职员名称, '') AS 经手人, "
        " IFNULL(h.仓库名称, '') AS 仓库, p.商品编码, p.商品名称, s.数量, s.单位, s.单价, p.规格, p.型号, p.商品ID, "
        " s.折扣, ROUND(s.金额, 2) AS 金额 FROM (" + lines + ") s JOIN products p ON p.商品ID = s.商品ID "
        "LEFT JOIN DocTypes t ON t.单据类型ID = s.单据类型ID LEFT JOIN Units u ON u.往来单位ID = s.往来单位ID "
        "LEFT JOIN Employees e ON e.职员ID = s.职员ID LEFT JOIN StorHouses h ON h.仓库ID = s.仓库ID "
        "WHERE (? = 0 OR " + field + " = ?) AND (? < 0 OR s.单据类型ID = ?) AND s.单据编号 LIKE ? "
        "ORDER BY s.日期, s.单据编号, s.行号 LIMIT ? OFFSET ?",
        params + (ident, ident, doc_type, doc_type, "%" + no + "%", size, offset))


def c45(b, a):
    """A partner's documents (经营历程, Sales_Statisic_List type 15): [45, pageSize, page,
    partnerId, docNo, -, docType (-1 all), date, uid, QueryType] -> 日期, 单据编号, 单据类型, 经手人,
    摘要, 数量, 金额 (goods documents' base quantity)."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    partner, no, doc_type = _int(server.arg(a, 3)), server.arg(a, 4), _int(server.arg(a, 6), -1)
    start, end = _period(server.arg(a, 7), _int(server.arg(a, 9)) == 2)
    return b.q(
        "SELECT b.日期, b.单据编号, t.单据类型, IFNULL(e.职员名称, '') AS 经手人, b.摘要, "
        " ROUND(IFNULL((SELECT SUM(l.数量 * IFNULL(x.换算率, 1)) FROM BillLines l LEFT JOIN ProdAddition x "
        "  ON x.prod_id = l.商品ID AND x.dwid = l.单位ID WHERE l.Bill_ID = b.Bill_ID), 0), 4) AS 数量, b.金额 "
        "FROM Bills b LEFT JOIN DocTypes t ON t.单据类型ID = b.单据类型ID LEFT JOIN Employees e ON e.职员ID = b.职员ID "
        "WHERE b.过账 = 1 AND b.往来单位ID = ? AND b.单据编号 LIKE ? AND (? < 0 OR b.单据类型ID = ?) "
        "AND b.日期 BETWEEN ? AND ? ORDER BY b.日期, b.Bill_ID LIMIT ? OFFSET ?",
        (partner, "%" + no + "%", doc_type, doc_type, start, end, size, offset))


def c46(b, a):
    """Receivables and payables (往来单位应收应付统计): [46, pageSize, page, partnerId (0 all), date,
    uid] -> 往来单位名称, 应收余额, 应付余额, 往来单位ID."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    partner = _int(server.arg(a, 3))
    return b.q(
        "SELECT u.往来单位名称, ROUND(bal.应收合计 - bal.已收款, 2) AS 应收余额, "
        " ROUND(bal.应付合计 - bal.已付款, 2) AS 应付余额, u.往来单位ID FROM Units u "
        "JOIN UnitBalance bal ON bal.往来单位ID = u.往来单位ID WHERE (? = 0 OR u.往来单位ID = ?) "
        "AND (bal.应收合计 - bal.已收款 <> 0 OR bal.应付合计 - bal.已付款 <> 0) "
        "ORDER BY bal.应收合计 - bal.已收款 DESC, u.往来单位ID LIMIT ? OFFSET ?", (partner, partner, size, offset))


def c47(b, a):
    """New member cards: [47, pageSize, page, QueryType, keyword (holder/phone), date, uid]."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    start, end = _period(server.arg(a, 5), _int(server.arg(a, 3)) == 2)
    kw = "%" + server.arg(a, 4) + "%"
    return b.q(
        "SELECT 卡号, 持卡人, 持卡人手机, 卡类型, 发卡日期 FROM VipCards WHERE 发卡日期 BETWEEN ? AND ? "
        "AND (持卡人 LIKE ? OR 持卡人手机 LIKE ?) ORDER BY 发卡日期 DESC, 卡ID LIMIT ? OFFSET ?",
        (start, end, kw, kw, size, offset))


def c48(b, a):
    """A salesperson's sales documents (MostDeal category 18): [48, pageSize, page, staffId, docNo,
    docType (-1 = 销售单), QueryType, date, uid] -> 日期, 单据编号, 单据类型, 往来单位, 数量, 金额."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    staff, no, doc_type = _int(server.arg(a, 3)), server.arg(a, 4), _int(server.arg(a, 5), -1)
    start, end = _period(server.arg(a, 7), _int(server.arg(a, 6)) == 2)
    doc_type = 1 if doc_type < 0 else doc_type
    return b.q(
        "SELECT b.日期, b.单据编号, t.单据类型, IFNULL(u.往来单位名称, '') AS 往来单位, "
        " ROUND(IFNULL((SELECT SUM(l.数量) FROM BillLines l WHERE l.Bill_ID = b.Bill_ID), 0), 4) AS 数量, b.金额 "
        "FROM Bills b LEFT JOIN DocTypes t ON t.单据类型ID = b.单据类型ID LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID "
        "WHERE b.过账 = 1 AND b.职员ID = ? AND b.单据类型ID = ? AND b.单据编号 LIKE ? AND b.日期 BETWEEN ? AND ? "
        "ORDER BY b.日期, b.Bill_ID LIMIT ? OFFSET ?", (staff, doc_type, "%" + no + "%", start, end, size, offset))


def _staff_docs(b, a, doc_type, cols):
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    staff, name = _int(server.arg(a, 3)), "%" + server.arg(a, 4) + "%"
    start, end = _period(server.arg(a, 7), _int(server.arg(a, 6)) == 2)
    return b.q(
        "SELECT " + cols + " FROM Bills b LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID "
        "WHERE b.职员ID = ? AND b.单据类型ID = ? AND IFNULL(u.往来单位名称, '') LIKE ? AND b.日期 BETWEEN ? AND ? "
        "ORDER BY b.日期, b.Bill_ID LIMIT ? OFFSET ?", (staff, doc_type, name, start, end, size, offset))


def c49(b, a):
    """A salesperson's sales orders (MostBack type 19): [49, pageSize, page, staffId, partner name,
    -, QueryType, date, uid] -> 单据编号, 日期, 往来单位, 数量, 金额 (OrderReportAdapter category 19 and
    MostBack's footer: column 3 at the quantity scale, column 4 the amount)."""
    return _staff_docs(b, a, 6, "b.单据编号, b.日期, IFNULL(u.往来单位名称, '') AS 往来单位, "
                       "ROUND(IFNULL((SELECT SUM(l.数量) FROM BillLines l WHERE l.Bill_ID = b.Bill_ID), 0), 4) AS 数量, b.金额")


def c50(b, a):
    """A salesperson's receipts (MostBack type 20): same arguments -> 往来单位, 日期, 金额, 单据编号, 摘要."""
    return _staff_docs(b, a, 101, "IFNULL(u.往来单位名称, '') AS 往来单位, b.日期, b.金额, b.单据编号, b.摘要")


# ---- daily report ----

def _side(receivable):
    """Per partner and posted document of one day: its 应收 (应付) amount and what was paid on it."""
    if receivable:
        return ("SELECT b.*, CASE b.单据类型ID WHEN 1 THEN b.金额 WHEN 4 THEN -b.金额 ELSE 0 END AS 应, "
                " CASE b.单据类型ID WHEN 1 THEN b.实收实付 WHEN 4 THEN -b.实收实付 WHEN 101 THEN b.金额 ELSE 0 END AS 已 "
                "FROM Bills b WHERE b.过账 = 1 AND b.单据类型ID IN (1, 4, 101) AND b.日期 = ?")
    return ("SELECT b.*, CASE b.单据类型ID WHEN 0 THEN b.金额 WHEN 3 THEN -b.金额 ELSE 0 END AS 应, "
            " CASE b.单据类型ID WHEN 0 THEN b.实收实付 WHEN 3 THEN -b.实收实付 WHEN 100 THEN b.金额 ELSE 0 END AS 已 "
            "FROM Bills b WHERE b.过账 = 1 AND b.单据类型ID IN (0, 3, 100) AND b.日期 = ?")


def _balance_chart(b, a, receivable):
    top, day = max(_int(server.arg(a, 1), 10), 1), server.arg(a, 2)[:10]
    return b.q("SELECT u.往来单位名称 AS 客户名称, ROUND(SUM(d.应 - d.已), 2) AS 金额, u.往来单位ID AS s_ID "
               "FROM (" + _side(receivable) + ") d JOIN Units u ON u.往来单位ID = d.往来单位ID "
               "GROUP BY u.往来单位ID HAVING SUM(d.应 - d.已) <> 0 ORDER BY SUM(d.应 - d.已) DESC LIMIT ?", (day, top))


def _balance_list(b, a, receivable):
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    kw, day = "%" + server.arg(a, 3) + "%", server.arg(a, 4)[:10]
    return b.q("SELECT u.往来单位名称, ROUND(SUM(d.应), 2) AS " + ("应收金额" if receivable else "应付金额") + ", "
               " ROUND(SUM(d.已), 2) AS " + ("已收金额" if receivable else "已付金额") + ", ROUND(SUM(d.应 - d.已), 2) AS 余额, "
               " u.往来单位ID FROM (" + _side(receivable) + ") d JOIN Units u ON u.往来单位ID = d.往来单位ID "
               "WHERE u.往来单位名称 LIKE ? OR u.往来单位编码 LIKE ? GROUP BY u.往来单位ID "
               "ORDER BY SUM(d.应 - d.已) DESC, u.往来单位ID LIMIT ? OFFSET ?", (day, kw, kw, size, offset))


def _balance_docs(b, a, receivable):
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    partner, no = _int(server.arg(a, 3)), "%" + server.arg(a, 4) + "%"
    day = server.arg(a, 5)[:10]
    if _int(server.arg(a, 6)) == 2 or not day:
        start, end = "0000-00-00", "9999-99-99"  # the ranking's 欠款: every document
    else:
        start, end = day, day
    sql = _side(receivable).replace("b.日期 = ?", "b.日期 BETWEEN ? AND ?")
    return b.q("SELECT d.单据编号, IFNULL(u.往来单位名称, '') AS 往来单位, d.日期, t.单据类型, ROUND(d.应, 2) AS 金额, "
               " ROUND(d.已, 2) AS " + ("已收" if receivable else "已付") + ", ROUND(d.应 - d.已, 2) AS 欠款 "
               "FROM (" + sql + ") d LEFT JOIN Units u ON u.往来单位ID = d.往来单位ID "
               "LEFT JOIN DocTypes t ON t.单据类型ID = d.单据类型ID WHERE d.往来单位ID = ? AND d.单据编号 LIKE ? "
               "ORDER BY d.日期, d.Bill_ID LIMIT ? OFFSET ?", (start, end, partner, no, size, offset))


def c23(b, a):
    """Receivables chart: [23, top, date, uid] -> 客户名称, 金额 (still owed on that day's documents), s_ID."""
    return _balance_chart(b, a, True)


def c24(b, a):
    """Receivables daily list (Daily_Income): [24, pageSize, page, keyword, date, uid]."""
    return _balance_list(b, a, True)


def c25(b, a):
    """The documents behind a receivable row: [25, pageSize, page, partnerId, docNo, date, QueryType, uid]."""
    return _balance_docs(b, a, True)


def c26(b, a):
    """Payables chart: [26, top, date, uid]."""
    return _balance_chart(b, a, False)


def c27(b, a):
    """Payables daily list (Daily_pay_List): [27, pageSize, page, keyword, date, uid]."""
    return _balance_list(b, a, False)


def c28(b, a):
    """The documents behind a payable row: as 25."""
    return _balance_docs(b, a, False)


SALES_BY = {2: ("s.往来单位ID", "Units", "往来单位ID", "往来单位编码", "往来单位名称"),
            3: ("s.职员ID", "Employees", "职员ID", "职员ID", "职员名称")}
GOODS_BY = ("s.商品ID", "products", "商品ID", "商品编码", "商品名称")


def c29(b, a):
    """Sales chart: [29, top, date, by (<2 goods, 2 customers, 3 staff), uid] -> ID, 名称, 金额."""
    top, day, by = max(_int(server.arg(a, 1), 10), 1), server.arg(a, 2)[:10], _int(server.arg(a, 3))
    key, table, ident, code, name = SALES_BY.get(by, GOODS_BY)
    return b.q("SELECT x." + ident + " AS ID, x." + name + " AS 名称, ROUND(SUM(s.金额), 2) AS 金额 "
               "FROM (" + _lines(SALE) + ") s JOIN " + table + " x ON x." + ident + " = " + key + " "
               "GROUP BY x." + ident + " HAVING SUM(s.金额) <> 0 ORDER BY SUM(s.金额) DESC LIMIT ?", (day, day, top))


def c30(b, a):
    """Sales daily list (Daily_Sales_List): [30, pageSize, keyword, date, period, by, uid] -> 名称, 编号,
    金额, 成本, 毛利, 数量 (base units), ID (the keyword of the detail)."""
    size, kw = max(_int(server.arg(a, 1), 20), 1), "%" + server.arg(a, 2) + "%"
    start, end = _span(server.arg(a, 3), server.arg(a, 4))
    key, table, ident, code, name = SALES_BY.get(_int(server.arg(a, 5)), GOODS_BY)
    return b.q("SELECT x." + name + " AS 名称, x." + code + " AS 编号, ROUND(SUM(s.金额), 2) AS 金额, "
               " ROUND(SUM(s.成本), 2) AS 成本, ROUND(SUM(s.金额 - s.成本), 2) AS 毛利, ROUND(SUM(s.基本数量), 4) AS 数量, "
               " x." + ident + " AS ID FROM (" + _lines(SALE) + ") s JOIN " + table + " x ON x." + ident + " = " + key + " "
               "WHERE x." + name + " LIKE ? OR x." + code + " LIKE ? GROUP BY x." + ident + " "
               "ORDER BY SUM(s.金额) DESC LIMIT ?", (start, end, kw, kw, size))


def c32(b, a):
    """Purchase chart: [32, top, date, uid] -> s_ID, 编码, 供应商名称, 金额."""
    top, day = max(_int(server.arg(a, 1), 10), 1), server.arg(a, 2)[:10]
    return b.q("SELECT u.往来单位ID AS s_ID, u.往来单位编码 AS 编码, u.往来单位名称 AS 供应商名称, ROUND(SUM(s.金额), 2) AS 金额 "
               "FROM (" + _lines(PURCHASE) + ") s JOIN Units u ON u.往来单位ID = s.往来单位ID "
               "GROUP BY u.往来单位ID HAVING SUM(s.金额) <> 0 ORDER BY SUM(s.金额) DESC LIMIT ?", (day, day, top))


def c33(b, a):
    """Purchase daily list (Purchase_Daily): [33, pageSize, keyword, date, period, uid] -> 商品ID, 商品名称,
    规格, 数量 (base units), 金额."""
    size, kw = max(_int(server.arg(a, 1), 20), 1), "%" + server.arg(a, 2) + "%"
    start, end = _span(server.arg(a, 3), server.arg(a, 4))
    return b.q("SELECT p.商品ID, p.商品名称, p.规格, ROUND(SUM(s.基本数量), 4) AS 数量, ROUND(SUM(s.金额), 2) AS 金额 "
               "FROM (" + _lines(PURCHASE) + ") s JOIN products p ON p.商品ID = s.商品ID "
               "WHERE p.商品名称 LIKE ? OR p.商品编码 LIKE ? GROUP BY p.商品ID ORDER BY SUM(s.金额) DESC LIMIT ?",
               (start, end, kw, kw, size))


# cost items: posted 现金费用单 (102) / 一般费用单 (103) by 摘要; income items: the day's net sales
# (销售收入) and posted 其它收入单 (104) by 摘要. s_ID = the item's first document.
COSTS = ("SELECT MIN(b.Bill_ID) AS s_ID, IFNULL(NULLIF(b.摘要, ''), '其它费用') AS 项目, COUNT(*) AS 单据数, "
         " SUM(b.金额) AS 金额 FROM Bills b WHERE b.过账 = 1 AND b.单据类型ID IN (102, 103) AND b.日期 BETWEEN ? AND ? "
         "GROUP BY 项目")
INCOME = ("SELECT * FROM (SELECT 1 AS s_ID, '销售收入' AS 项目, COUNT(DISTINCT s.Bill_ID) AS 单据数, "
          " SUM(s.金额) AS 金额 FROM (" + _lines(SALE) + ") s) WHERE 单据数 > 0 UNION ALL "
          "SELECT MIN(b.Bill_ID), IFNULL(NULLIF(b.摘要, ''), '其它收入'), COUNT(*), SUM(b.金额) FROM Bills b "
          "WHERE b.过账 = 1 AND b.单据类型ID = 104 AND b.日期 BETWEEN ? AND ? GROUP BY 2")


def _pie(b, sql, params):
    return b.q("SELECT s_ID, s_ID AS 编码, 项目 AS 项目名称, ROUND(金额, 2) AS 金额 FROM (" + sql + ") "
               "WHERE 金额 <> 0 ORDER BY 金额 DESC", params)


def _items(b, sql, params, a):
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    return b.q("SELECT s_ID, 项目 AS 项目名称, 单据数, ROUND(金额, 2) AS 金额 FROM (" + sql + ") "
               "ORDER BY 金额 DESC LIMIT ? OFFSET ?", params + (size, offset))


def c35(b, a):
    """Cost pie: [35, date, uid] -> s_ID, 编码, 项目名称, 金额."""
    day = server.arg(a, 1)[:10]
    return _pie(b, COSTS, (day, day))


def c36(b, a):
    """Cost daily list (Cost_Daily_List): [36, pageSize, page, -, date, period, uid] -> s_ID, 项目名称, 单据数, 金额."""
    return _items(b, COSTS, _span(server.arg(a, 4), server.arg(a, 5)), a)


def c38(b, a):
    """Income pie: [38, date, uid]."""
    day = server.arg(a, 1)[:10]
    return _pie(b, INCOME, (day, day, day, day))


def c39(b, a):
    """Income daily list (Income_List): [39, pageSize, page, -, date, period, uid]."""
    return _items(b, INCOME, _span(server.arg(a, 4), server.arg(a, 5)) * 2, a)


def c41(b, a):
    """Indicators of a day (IndexStatsFragment, 8 rows in its order; names with 率/比 are ratios):
    [41, uid, date] -> 指标, 值."""
    day = server.arg(a, 2)[:10]
    one = lambda sql, p: b.db.execute(sql, p).fetchone()[0] or 0
    sales = one("SELECT SUM(金额) FROM (" + _lines(SALE) + ")", (day, day))
    cost = one("SELECT SUM(成本) FROM (" + _lines(SALE) + ")", (day, day))
    purchase = one("SELECT SUM(金额) FROM (" + _lines(PURCHASE) + ")", (day, day))
    income = sales + one("SELECT SUM(金额) FROM Bills WHERE 过账 = 1 AND 单据类型ID = 104 AND 日期 = ?", (day,))
    spent = one("SELECT SUM(金额) FROM Bills WHERE 过账 = 1 AND 单据类型ID IN (102, 103) AND 日期 = ?", (day,))
    stock = one("SELECT SUM(数量 * 单价) FROM StorageListP WHERE 入库日期 <= ?", (day,))
    ratio = lambda x, y: round(x / y, 4) if y else 0
    return _reply(["指标", "值"], [
        ["毛利", round(sales - cost, 2)], ["毛利率", ratio(sales - cost, sales)],
        ["收支差", round(income - spent, 2)], ["收支比", ratio(income, spent)],
        ["销售成本", round(cost, 2)], ["销存比", ratio(cost, stock)],
        ["采购金额", round(purchase, 2)], ["进销比", ratio(purchase, sales)]])


def c54(b, a):
    """Receivable ledger of a day (LedgerFragment): [54, keyword, pageSize, page, uid, date] ->
    往来单位ID, 往来单位编码, 往来单位名称, 期初应收, 本日增加, 本日收款, 期末应收 (customers with any)."""
    kw, day = "%" + server.arg(a, 1) + "%", server.arg(a, 5)[:10]
    size, offset = _limit(server.arg(a, 2), server.arg(a, 3))
    move = ("SELECT b.往来单位ID, b.日期, CASE b.单据类型ID WHEN 1 THEN b.金额 WHEN 4 THEN -b.金额 ELSE 0 END AS 应, "
            " CASE b.单据类型ID WHEN 1 THEN b.实收实付 WHEN 4 THEN -b.实收实付 WHEN 101 THEN b.金额 ELSE 0 END AS 已 "
            "FROM Bills b WHERE b.过账 = 1 AND b.单据类型ID IN (1, 4, 101)")
    return b.q(
        "SELECT * FROM (SELECT u.往来单位ID, u.往来单位编码, u.往来单位名称, "
        " ROUND(IFNULL(u.期初应收, 0) + IFNULL(SUM(CASE WHEN m.日期 < ? THEN m.应 - m.已 END), 0), 2) AS 期初应收, "
        " ROUND(IFNULL(SUM(CASE WHEN m.日期 = ? THEN m.应 END), 0), 2) AS 本日增加, "
        " ROUND(IFNULL(SUM(CASE WHEN m.日期 = ? THEN m.已 END), 0), 2) AS 本日收款, "
        " ROUND(IFNULL(u.期初应收, 0) + IFNULL(SUM(CASE WHEN m.日期 <= ? THEN m.应 - m.已 END), 0), 2) AS 期末应收 "
        "FROM Units u LEFT JOIN (" + move + ") m ON m.往来单位ID = u.往来单位ID "
        "WHERE u.往来单位名称 LIKE ? OR u.往来单位编码 LIKE ? GROUP BY u.往来单位ID) "
        "WHERE 期初应收 <> 0 OR 本日增加 <> 0 OR 本日收款 <> 0 ORDER BY 往来单位ID LIMIT ? OFFSET ?",
        (day, day, day, day, kw, kw, size, offset))


def c55(b, a):
    """The documents behind a ledger row (Daily_Pay_In_ItemDetail type 13): as 25."""
    return _balance_docs(b, a, True)


STAT_COLUMNS = ["商品编码", "商品名称", "销售比重", "利润比重", "销售数量", "赠送数量", "销售金额", "赠送成本金额",
                "赠送折后金额", "价税合计", "成本金额", "毛利", "毛利率", "整单优惠金额", "折扣金额", "折前金额",
                "折前均价", "成本均价", "税额", "销售均价", "日销量", "规格", "型号", "单位", "速记码", "别名"]


def c133(b, a):
    """Goods sales statistics (SalesRankingFragment2, 商品销售排行榜): [133, docType, page, start, end,
    staffId, departId, partnerId, stockId (0 = all), gifts-in-cost, include-stopped, uid, 统计类型,
    日期类型] -> one row per goods sold (base units), best first, then a 合计 row (page 1 only
    holds goods rows; later pages only the same 合计 row)."""
    page = _int(server.arg(a, 2), 1)
    start, end = (server.arg(a, 3) or "0000-00-00")[:10], (server.arg(a, 4) or "9999-99-99")[:10]
    staff, depart, partner, stock = (_int(server.arg(a, i)) for i in (5, 6, 7, 8))
    cur = b.db.execute(
        "SELECT p.商品编码, p.商品名称, SUM(s.基本数量) AS q, SUM(s.金额) AS amt, SUM(s.成本) AS cost, "
        " SUM(s.数量 * (SELECT l.单价 FROM BillLines l WHERE l.Bill_ID = s.Bill_ID AND l.行号 = s.行号)) AS gross, "
        " IFNULL(p.规格, ''), IFNULL(p.型号, ''), IFNULL(x.单位名称, ''), IFNULL(p.助记码, ''), IFNULL(p.别名, ''), "
        " IFNULL(p.销项税率, 0) FROM (" + _lines(SALE) + ") s JOIN products p ON p.商品ID = s.商品ID "
        "LEFT JOIN ProdAddition x ON x.prod_id = p.商品ID AND x.dwid = p.基本单位ID "
        "LEFT JOIN Employees e ON e.职员ID = s.职员ID "
        "WHERE (? = 0 OR s.职员ID = ?) AND (? = 0 OR e.部门ID = ?) AND (? = 0 OR s.往来单位ID = ?) "
        " AND (? = 0 OR s.仓库ID = ?) GROUP BY p.商品ID HAVING SUM(s.基本数量) <> 0 ORDER BY SUM(s.金额) DESC",
        (start, end, staff, staff, depart, depart, partner, partner, stock, stock))
    found = cur.fetchall()
    total_amt = sum(r[3] for r in found) or 0
    total_profit = sum(r[3] - r[4] for r in found) or 0
    days = 1
    try:
        import datetime
        d0, d1 = (datetime.date.fromisoformat(x) for x in (start, end))
        days = max((d1 - d0).days + 1, 1)
    except ValueError:
        pass
    share = lambda x, t: round(x / t * 100, 2) if t else 0
    avg = lambda x, q: round(x / q, 4) if q else 0
    data = []
    for code, name, q, amt, cost, gross, spec, model, unit, memo, alias, tax in found:
        profit = amt - cost
        data.append([code, name, share(amt, total_amt), share(profit, total_profit), round(q, 4), 0, round(amt, 2), 0,
                     0, round(amt, 2), round(cost, 2), round(profit, 2), share(profit, amt), 0, round(gross - amt, 2),
                     round(gross, 2), avg(gross, q), avg(cost, q), round(amt * tax / (100 + tax), 2), avg(amt, q),
                     round(q / days, 4), spec, model, unit, memo, alias])
    sums = [sum(r[i] for r in data if isinstance(r[i], (int, float))) for i in range(len(STAT_COLUMNS))]
    total = ["合计", ""] + [round(v, 4) for v in sums[2:21]] + [""] * 5
    q, amt, cost, gross = (sum(r[i] for r in found) for i in (2, 3, 4, 5))
    # ratios and averages of the whole, not sums of the rows'
    total[12], total[16], total[17], total[19] = share(amt - cost, amt), avg(gross, q), avg(cost, q), avg(amt, q)
    return _reply(STAT_COLUMNS, (data if page <= 1 else []) + [total])


# ---- Funds, purchase lines, monthly lines, ledger, staff sales, statistics ----

# Money of a posted document: its BillAccounts rows of an account, or (none stored) its 实收实付 (收/付款单 and
# 费用/收入单: 金额) in account 1 (现金). In: 销售单, 进货退货单, 收款单, 其它收入单; out: the others.
FUNDS = ("SELECT x.日期, x.账户ID, x.金额 * CASE WHEN x.单据类型ID IN (1, 3, 101, 104) THEN 1 ELSE -1 END AS 金额 FROM ("
         "SELECT b.日期, b.单据类型ID, ba.账户ID, ba.金额 FROM BillAccounts ba JOIN Bills b ON b.Bill_ID = ba.Bill_ID "
         " WHERE b.过账 = 1 AND ba.账户ID > 0 UNION ALL "
         "SELECT b.日期, b.单据类型ID, 1, CASE WHEN b.单据类型ID >= 100 THEN b.金额 ELSE b.实收实付 END FROM Bills b "
         " WHERE b.过账 = 1 AND b.单据类型ID IN (0, 1, 3, 4, 100, 101, 102, 103, 104) "
         " AND NOT EXISTS (SELECT 1 FROM BillAccounts ba WHERE ba.Bill_ID = b.Bill_ID AND ba.账户ID > 0)) x")


def _funds(b, start, end, kw, size, offset, cols):
    return b.q(
        "SELECT " + cols + " FROM (SELECT c.账户编码, c.账户名称, "
        " ROUND(IFNULL(SUM(CASE WHEN f.日期 < ? THEN f.金额 END), 0), 2) AS 期初余额, "
        " ROUND(IFNULL(SUM(CASE WHEN f.日期 BETWEEN ? AND ? AND f.金额 > 0 THEN f.金额 END), 0), 2) AS 本日收入, "
        " ROUND(IFNULL(SUM(CASE WHEN f.日期 BETWEEN ? AND ? AND f.金额 < 0 THEN -f.金额 END), 0), 2) AS 本日支出, "
        " ROUND(IFNULL(SUM(CASE WHEN f.日期 BETWEEN ? AND ? THEN f.金额 END), 0), 2) AS 本日净额, "
        " ROUND(IFNULL(SUM(CASE WHEN f.日期 <= ? THEN f.金额 END), 0), 2) AS 期末余额, c.账户ID "
        "FROM Accounts c LEFT JOIN (" + FUNDS + ") f ON f.账户ID = c.账户ID "
        "WHERE c.账户名称 LIKE ? OR c.账户编码 LIKE ? GROUP BY c.账户ID) ORDER BY 账户ID LIMIT ? OFFSET ?",
        (start, start, end, start, end, start, end, end, kw, kw, size, offset))


def c16(b, a):
    """Funds daily list (Cash_List): [16, pageSize, page, keyword, date, period, uid] -> 账户编码, 账户名称,
    期初余额, 本日收入, 本日支出, 本日净额, 期末余额 (of the period), 账户ID."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    return _funds(b, *_span(server.arg(a, 4), server.arg(a, 5)), "%" + server.arg(a, 3) + "%", size, offset,
                  "账户编码, 账户名称, 期初余额, 本日收入, 本日支出, 本日净额, 期末余额, 账户ID")


def c106(b, a):
    """自定义日报 (LedgerFragment without "isleger"): the day's funds by account: [106, pageSize, page,
    date, uid] -> 账户名称, 账户编码, 本日收入, 本日支出, 期末余额."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    return _funds(b, server.arg(a, 3)[:10], server.arg(a, 3)[:10], "%", size, offset, "账户名称, 账户编码, 本日收入, 本日支出, 期末余额")


def c34(b, a):
    """Purchase lines of one goods (List_Item_Detail type 9): [34, pageSize, page, goodsId (0 all),
    docNo, -, -, date, QueryType, uid] -> 商品ID, 日期, 单据编号, 供应商名称, 规格, 型号, 单位, 数量,
    商品名称, 商品编码, 仓库, 单价, 金额."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    goods, no = _int(server.arg(a, 3)), server.arg(a, 4)
    start, end = _period(server.arg(a, 7), _int(server.arg(a, 8)) == 2)
    return b.q(
        "SELECT s.商品ID, s.日期, s.单据编号, IFNULL(u.往来单位名称, '') AS 供应商名称, p.规格, p.型号, s.单位, s.数量, "
        " p.商品名称, p.商品编码, IFNULL(h.仓库名称, '') AS 仓库, s.单价, ROUND(s.金额, 2) AS 金额 "
        "FROM (" + _lines(PURCHASE) + ") s JOIN products p ON p.商品ID = s.商品ID "
        "LEFT JOIN Units u ON u.往来单位ID = s.往来单位ID LEFT JOIN StorHouses h ON h.仓库ID = s.仓库ID "
        "WHERE (? = 0 OR s.商品ID = ?) AND s.单据编号 LIKE ? ORDER BY s.日期, s.单据编号, s.行号 LIMIT ? OFFSET ?",
        (start, end, goods, goods, "%" + no + "%", size, offset))


def _months(b, year, sql, params):
    """One row per month of the year: 月份 (1-12), 月份名称, 金额 = sql's value for the month's
    (first day, last day)."""
    data = []
    for m in range(1, 13):
        first, last = "%s-%02d-01" % (year, m), "%s-%02d-31" % (year, m)
        value = b.db.execute(sql, params(first, last)).fetchone()[0] or 0
        data.append([m, "%d月" % m, round(value, 2)])
    return _reply(["月份", "月份名称", "金额"], data)


def c53(b, a):
    """Monthly net sales of the date's year (LineGraphFragment type 1): [53, date, uid]."""
    year = (server.arg(a, 1) or "0000")[:4]
    return _months(b, year, "SELECT SUM(金额) FROM (" + _lines(SALE) + ")", lambda f, l: (f, l))


def c51(b, a):
    """Stock value at each month's end of this year (LineGraphFragment type 2): [51, uid]."""
    import datetime
    year = str(datetime.date.today().year)
    return _months(b, year, "SELECT SUM(数量 * 单价) FROM StorageListP WHERE 入库日期 <= ? || ?",
                   lambda f, l: (l, ""))


def c52(b, a):
    """Stock value by warehouse (PieChartFragment type 4): [52, uid] -> 仓库ID, 仓库名称, 金额."""
    return b.q("SELECT h.仓库ID, h.仓库名称, ROUND(SUM(s.数量 * s.单价), 2) AS 金额 FROM StorageListP s "
               "JOIN StorHouses h ON h.仓库ID = s.仓库ID GROUP BY h.仓库ID HAVING SUM(s.数量 * s.单价) <> 0 "
               "ORDER BY SUM(s.数量 * s.单价) DESC")


def c116(b, a):
    """Staff sales ranking (StaffSalesRanking): [116, start, end, uid, pageSize, page, 0] -> 职员名称,
    职员ID, 成单量 (posted 销售单), 成单额, 合计成单量, 合计成单额 (of every staff, in each row)."""
    start, end = (server.arg(a, 1) or "")[:10], (server.arg(a, 2) or "")[:10]
    size, offset = _limit(server.arg(a, 4), server.arg(a, 5))
    return b.q(
        "SELECT e.职员名称, e.职员ID, COUNT(*) AS 成单量, ROUND(SUM(b.金额), 2) AS 成单额, "
        " (SELECT COUNT(*) FROM Bills x WHERE x.单据类型ID = 1 AND x.过账 = 1 AND x.日期 BETWEEN ?1 AND ?2) AS 合计成单量, "
        " (SELECT ROUND(SUM(x.金额), 2) FROM Bills x WHERE x.单据类型ID = 1 AND x.过账 = 1 AND x.日期 BETWEEN ?1 AND ?2) "
        " AS 合计成单额 FROM Bills b JOIN Employees e ON e.职员ID = b.职员ID "
        "WHERE b.单据类型ID = 1 AND b.过账 = 1 AND b.日期 BETWEEN ?1 AND ?2 "
        "GROUP BY e.职员ID ORDER BY SUM(b.金额) DESC, e.职员ID LIMIT ?3 OFFSET ?4", (start, end, size, offset))


def c118(b, a):
    """A salesperson's posted 销售单 of a range (MostDeal from StaffSalesRanking): [118, pageSize, page,
    staffId, start, end, uid] -> 日期, 单据编号, 单据类型, 往来单位, 数量, 金额, 合计数量, 合计成交金额."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    staff = _int(server.arg(a, 3))
    start, end = (server.arg(a, 4) or "")[:10], (server.arg(a, 5) or "")[:10]
    qty = "IFNULL((SELECT SUM(l.数量) FROM BillLines l WHERE l.Bill_ID = {0}.Bill_ID), 0)"
    where = "{0}.过账 = 1 AND {0}.单据类型ID = 1 AND {0}.职员ID = ?1 AND {0}.日期 BETWEEN ?2 AND ?3"
    return b.q(
        "SELECT b.日期, b.单据编号, t.单据类型, IFNULL(u.往来单位名称, '') AS 往来单位, ROUND(" + qty.format("b") + ", 4) "
        " AS 数量, b.金额, (SELECT ROUND(SUM(" + qty.format("x") + "), 4) FROM Bills x WHERE " + where.format("x") + ") "
        " AS 合计数量, (SELECT ROUND(SUM(x.金额), 2) FROM Bills x WHERE " + where.format("x") + ") AS 合计成交金额 "
        "FROM Bills b LEFT JOIN DocTypes t ON t.单据类型ID = b.单据类型ID LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID "
        "WHERE " + where.format("b") + " ORDER BY b.日期, b.Bill_ID LIMIT ?4 OFFSET ?5",
        (staff, start, end, size, offset))


def _stats(b, columns, group, text, start, end, filters, params, page):
    """Sales statistics by partner or staff (StatisticPage 134, SalesRankingFragment 139): one row per
    group sold to/by in the range (best first) and a 合计 row (later pages: the 合计 row only).
    group = the sales line's key column, text(key) = the group's text columns by name."""
    found = b.db.execute(
        "SELECT " + group + ", SUM(s.基本数量), SUM(s.金额), SUM(s.成本), COUNT(DISTINCT s.Bill_ID), "
        " SUM(s.数量 * (SELECT l.单价 FROM BillLines l WHERE l.Bill_ID = s.Bill_ID AND l.行号 = s.行号)) "
        "FROM (" + _lines(SALE) + ") s LEFT JOIN Employees e ON e.职员ID = s.职员ID WHERE " + filters + " "
        "GROUP BY " + group + " HAVING SUM(s.金额) <> 0 ORDER BY SUM(s.金额) DESC", (start, end) + params).fetchall()
    import datetime
    try:
        days = max((datetime.date.fromisoformat(end) - datetime.date.fromisoformat(start)).days + 1, 1)
    except ValueError:
        days = 1
    other = lambda types, key: b.db.execute(
        "SELECT SUM(金额) FROM Bills WHERE 过账 = 1 AND 单据类型ID IN " + types + " AND 日期 BETWEEN ? AND ? AND "
        + group.replace("s.", "") + " = ?", (start, end, key)).fetchone()[0] or 0
    amt_all = sum(r[2] for r in found)
    profit_all = sum(r[2] - r[3] for r in found)
    share = lambda x, t: round(x / t * 100, 2) if t else 0
    avg = lambda x, q: round(x / q, 4) if q else 0

    def measures(q, amt, cost, count, gross, fee, income):
        return {"销售比重": share(amt, amt_all), "利润比重": share(amt - cost, profit_all), "销售数量": round(q, 4),
                "销售金额": round(amt, 2), "价税合计": round(amt, 2), "折后金额": round(amt, 2), "成本金额": round(cost, 2),
                "毛利": round(amt - cost, 2), "毛利率": share(amt - cost, amt), "折扣金额": round(gross - amt, 2),
                "折前金额": round(gross, 2), "折前均价": avg(gross, q), "成本均价": avg(cost, q), "销售均价": avg(amt, q),
                "日销量": round(q / days, 4), "销售次数": count, "一般费用": round(fee, 2), "其它收入": round(income, 2)}
    data, sums, names = [], [0] * 7, set()
    for key, q, amt, cost, count, gross in found:
        fee, income = other("(103)", key), other("(104)", key)
        names.update(text(key))
        row = dict(text(key), **measures(q, amt, cost, count, gross, fee, income))
        data.append([row.get(c, 0) for c in columns])
        sums = [x + y for x, y in zip(sums, (q, amt, cost, count, gross, fee, income))]
    total = measures(*sums)
    total_row = ["" if c in names else total.get(c, 0) for c in columns]
    total_row[0] = "合计"
    return _reply(columns, (data if page <= 1 else []) + [total_row])


PARTNER_STATS = ["往来单位编码", "往来单位名称", "销售比重", "利润比重", "一般费用", "其它收入", "赠送数量", "销售数量",
                 "日销量", "赠送成本金额", "销售次数", "赠送折后金额", "销售金额", "税额", "价税合计", "毛利", "毛利率",
                 "整单优惠额", "速记码", "别名", "联系人", "联系电话", "地区", "销售均价", "成本均价", "成本金额", "折前均价",
                 "折前金额", "折后金额"]


def c134(b, a):
    """Sales statistics by customer (StatisticPage, 统计-客户销售): [134, pageSize, page, start, end,
    billState, auditStatus, stockId, flag0, uid, flag1, staffId, departId] -> PARTNER_STATS + 合计."""
    start, end = (server.arg(a, 3) or "0000-00-00")[:10], (server.arg(a, 4) or "9999-99-99")[:10]
    stock, staff, depart = _int(server.arg(a, 7)), _int(server.arg(a, 11)), _int(server.arg(a, 12))

    def text(key):
        u = b.db.execute("SELECT 往来单位编码, 往来单位名称, 拼音码, 联系人, 电话, 地址 FROM Units WHERE 往来单位ID = ?",
                         (key,)).fetchone() or ("", "", "", "", "", "")
        return dict(zip(["往来单位编码", "往来单位名称", "速记码", "联系人", "联系电话", "地区"], u), 别名="")
    return _stats(b, PARTNER_STATS, "s.往来单位ID", text, start, end,
                  "(? = 0 OR s.仓库ID = ?) AND (? = 0 OR s.职员ID = ?) AND (? = 0 OR e.部门ID = ?)",
                  (stock, stock, staff, staff, depart, depart), _int(server.arg(a, 2), 1))


STAFF_STATS = ["职员名称", "部门", "销售比重", "利润比重", "销售数量", "一般费用", "其它收入", "赠送数量", "销售金额",
               "赠送成本金额", "赠送折后金额", "价税合计", "成本金额", "毛利", "毛利率", "整单优惠金额", "折扣金额", "折前金额",
               "折前均价", "成本均价", "税额", "销售均价", "日销量", "速记码", "别名"]


def c139(b, a):
    """Sales statistics by staff (SalesRankingFragment, 统计-职员销售排行): [139, docType, page, start,
    end, staffId, departId, partnerId, '', stockId, ''x7, flag0, flag1, uid, 统计类型, 日期类型] ->
    STAFF_STATS + 合计."""
    start, end = (server.arg(a, 3) or "0000-00-00")[:10], (server.arg(a, 4) or "9999-99-99")[:10]
    staff, depart, partner, stock = (_int(server.arg(a, i)) for i in (5, 6, 7, 9))

    def text(key):
        e = b.db.execute("SELECT e.职员名称, IFNULL(d.部门名称, '') FROM Employees e LEFT JOIN Departments d "
                         "ON d.部门ID = e.部门ID WHERE e.职员ID = ?", (key,)).fetchone() or ("", "")
        return {"职员名称": e[0], "部门": e[1], "速记码": "", "别名": ""}
    return _stats(b, STAFF_STATS, "s.职员ID", text, start, end,
                  "(? = 0 OR s.职员ID = ?) AND (? = 0 OR e.部门ID = ?) AND (? = 0 OR s.往来单位ID = ?) "
                  "AND (? = 0 OR s.仓库ID = ?)", (staff, staff, depart, depart, partner, partner, stock, stock),
                  _int(server.arg(a, 2), 1))
