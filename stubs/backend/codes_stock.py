"""Stock and sales-detail requests of the backend stand-in, over seed_stock.sql.

91 the stock list by goods (NowStockList), 92 one goods' stock per warehouse and tray
(StockListDetal), 60 the goods-category drawer of the stock list, 93 the sales detail
(SalesDetailList), 18 the stock value summary (Stock_List), and the pickers 63 (staff) and
113 (trays). Stock = SUM(StorageListP.数量) in base units; a unit choice (0 base, 1/2 the first /
second auxiliary unit by 换算率, as codes_goods.py's c13 orders them) divides it by that unit's 换算率.
"""
import server


def _int(v, default=0):
    try:
        return int(float(v))
    except (TypeError, ValueError):
        return default


def _limit(size, page):
    size = max(_int(size, 20), 1)
    return size, (max(_int(page, 1), 1) - 1) * size


# the chosen unit of goods p: (? = 0 -> base unit, else the (? - 1)-th auxiliary unit; base if none)
_UNIT = ("COALESCE((SELECT x.%s FROM ProdAddition x WHERE ? > 0 AND x.prod_id = p.商品ID "
         "AND x.dwid <> p.基本单位ID ORDER BY x.换算率, x.dwid LIMIT 1 OFFSET ?), "
         "(SELECT x.%s FROM ProdAddition x WHERE x.prod_id = p.商品ID AND x.dwid = p.基本单位ID))")


def _unit_params(unit):
    unit = _int(unit)
    return (unit, max(unit - 1, 0))


def c91(b, a):
    """Stock by goods: [91, keyword, stockName ('' all), uid, pageSize, page, filters (digits:
    positive, zero, negative stock), category s_fullid ('' all), trayName ('' all), unit]."""
    kw, store, tray = "%" + server.arg(a, 1) + "%", server.arg(a, 2), server.arg(a, 8)
    flags, full = server.arg(a, 6, "111"), server.arg(a, 7)
    size, offset = _limit(server.arg(a, 4), server.arg(a, 5))
    unit = _unit_params(server.arg(a, 9))
    sql = (
        "WITH st AS (SELECT s.商品ID, SUM(s.数量) AS 数量 FROM StorageListP s "
        " JOIN StorHouses h ON h.仓库ID = s.仓库ID LEFT JOIN StorTrays t ON t.货位ID = s.货位ID "
        " WHERE (? = '' OR h.仓库名称 = ?) AND (? = '' OR t.货位名称 = ?) GROUP BY s.商品ID), "
        "g AS (SELECT p.商品ID, p.商品编码, p.商品名称, p.型号, p.规格, IFNULL(st.数量, 0) AS base, "
        " " + _UNIT % ("换算率", "换算率") + " AS rate, " + _UNIT % ("单位名称", "单位名称") + " AS unit, "
        " CASE p.状态 WHEN '停用' THEN 1 WHEN '停购' THEN 2 WHEN '停销' THEN 3 ELSE 0 END AS 商品状态 "
        " FROM products p LEFT JOIN st ON st.商品ID = p.商品ID "
        " WHERE (p.商品名称 LIKE ? OR p.商品编码 LIKE ? OR p.助记码 LIKE ? "
        "  OR EXISTS (SELECT 1 FROM ProdAddition x WHERE x.prod_id = p.商品ID AND x.条码 LIKE ?)) "
        " AND (? = '' OR p.父类ID IN (SELECT s_ID FROM GoodsCategories WHERE printf('%06d', s_ID) LIKE ? || '%'))) "
        "SELECT 商品ID, 商品编码, 商品名称, 型号, 规格, ROUND(base / rate, 4) AS 可用量, "
        " ROUND(base / rate, 4) AS 现存量, unit AS 可用量单位, unit AS 现存量单位, 商品状态, "
        " ROUND(SUM(base / rate) OVER (), 4) AS 现存量合计, ROUND(SUM(base / rate) OVER (), 4) AS 可用量合计 "
        "FROM g WHERE (substr(?, 1, 1) = '1' AND base > 0) OR (substr(?, 2, 1) = '1' AND base = 0) "
        " OR (substr(?, 3, 1) = '1' AND base < 0) ORDER BY 商品ID LIMIT ? OFFSET ?")
    params = ((store, store, tray, tray) + unit + unit + (kw, kw, kw, kw, full, full)
              + (flags, flags, flags, size, offset))
    return b.q(sql, params)


def c92(b, a):
    """One goods' stock per warehouse and tray: [92, goodsId, uid, pageSize, page, stockId (0 all),
    trayId (0 all), unit]."""
    size, offset = _limit(server.arg(a, 3), server.arg(a, 4))
    unit = _unit_params(server.arg(a, 7))
    store, tray = _int(server.arg(a, 5)), _int(server.arg(a, 6))
    sql = (
        "SELECT h.仓库ID, h.仓库名称, ROUND(SUM(s.数量) / r.rate, 4) AS 可用量, "
        " ROUND(SUM(s.数量) / r.rate, 4) AS 现存量, s.货位ID, IFNULL(t.货位名称, '') AS 货位名称 "
        "FROM StorageListP s JOIN StorHouses h ON h.仓库ID = s.仓库ID "
        "LEFT JOIN StorTrays t ON t.货位ID = s.货位ID "
        "JOIN (SELECT p.商品ID, " + _UNIT % ("换算率", "换算率") + " AS rate, "
        + _UNIT % ("单位名称", "单位名称") + " AS unit FROM products p) r ON r.商品ID = s.商品ID "
        "WHERE s.商品ID = ? AND (? = 0 OR s.仓库ID = ?) AND (? = 0 OR s.货位ID = ?) "
        "GROUP BY h.仓库ID, s.货位ID ORDER BY h.仓库ID, s.货位ID LIMIT ? OFFSET ?")
    return b.q(sql, unit + unit + (_int(server.arg(a, 1)), store, store, tray, tray, size, offset))


def c60(b, a):
    """Goods categories of the stock-list drawer: [60, keyword, 0, stockId, 0, 0, 2, 0, 1, 1, uid,
    pageSize, page (0/1 first), 1, 0] -> s_ID, 分类编码, 父类ID, 商品数, 名称, s_fullid."""
    if server.arg(a, 6) == "0":  # goods mode (GoodsSelectListActivity): codes_orders.goods_page
        import codes_orders
        return codes_orders.goods_page(b, a)
    size, offset = _limit(server.arg(a, 11), server.arg(a, 12))
    kw = "%" + server.arg(a, 1) + "%"
    return b.q(
        "SELECT c.s_ID, printf('FL%02d', c.s_ID) AS 分类编码, 0 AS 父类ID, "
        "(SELECT COUNT(*) FROM products p WHERE p.父类ID = c.s_ID) AS 商品数, c.名称, "
        "printf('%06d', c.s_ID) AS s_fullid FROM GoodsCategories c WHERE c.名称 LIKE ? "
        "ORDER BY c.s_ID LIMIT ? OFFSET ?", (kw, size, offset))


def c63(b, a):
    """Staff picker: [63, keyword, 0, includeStop, hasPermission, uid, pageSize, page]."""
    size, offset = _limit(server.arg(a, 6), server.arg(a, 7))
    kw = "%" + server.arg(a, 1) + "%"
    return b.q(
        "SELECT e.职员ID, e.职员名称 AS 职员信息, e.部门ID, IFNULL(d.部门名称, '') AS 部门名称, e.联系电话, e.手机号 "
        "FROM Employees e LEFT JOIN Departments d ON d.部门ID = e.部门ID "
        "WHERE e.职员名称 LIKE ? OR e.手机号 LIKE ? ORDER BY e.职员ID LIMIT ? OFFSET ?", (kw, kw, size, offset))


def c113(b, a):
    """Tray picker: [113, pageSize, page, stockId (0 all), goodsId (0 all: else trays holding it),
    keyword, isStop (1 = stopped ones too)]."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    store, goods, kw = _int(server.arg(a, 3)), _int(server.arg(a, 4)), "%" + server.arg(a, 5) + "%"
    return b.q(
        "SELECT t.货位ID AS 编号, t.货位名称 AS 名称, t.货位编码, t.仓库ID, h.仓库名称 FROM StorTrays t "
        "JOIN StorHouses h ON h.仓库ID = t.仓库ID WHERE (? = 0 OR t.仓库ID = ?) "
        "AND (? = 0 OR EXISTS (SELECT 1 FROM StorageListP s WHERE s.货位ID = t.货位ID AND s.商品ID = ?)) "
        "AND (t.货位名称 LIKE ? OR t.货位编码 LIKE ?) AND (? = 1 OR t.停用 = 0) ORDER BY t.货位ID LIMIT ? OFFSET ?",
        (store, store, goods, goods, kw, kw, _int(server.arg(a, 6)), size, offset))


def c93(b, a):
    """Sales detail: [93, orderNo, goodsId (0 all), partner name, warehouse name, handler name,
    start, end, uid, pageSize, page, trayId (0 all)] -> the lines of the posted 销售单 (1) and
    销售退货单 (4, negative) in the date range."""
    size, offset = _limit(server.arg(a, 9), server.arg(a, 10))
    no, goods, unit_name = server.arg(a, 1), _int(server.arg(a, 2)), server.arg(a, 3)
    store, staff, tray = server.arg(a, 4), server.arg(a, 5), _int(server.arg(a, 11))
    start, end = server.arg(a, 6) or "0000-00-00", server.arg(a, 7) or "9999-99-99"
    sql = (
        "SELECT b.日期 AS 单据日期, b.单据编号, CASE b.单据类型ID WHEN 4 THEN '销售退货单' ELSE '销售单' END AS 单据类型, "
        " u.往来单位名称 AS 往来单位, h.仓库名称 AS 仓库, p.商品名称, p.商品编码, p.规格, p.型号, x.单位名称 AS 单位, "
        " l.数量 * k.f AS 数量, l.赠送数量 * k.f AS 赠送数量, l.单价, l.折后单价, l.折扣, l.金额 * k.f AS 金额, "
        " l.成本 * k.f AS 销售成本, ROUND((l.金额 - l.成本) * k.f, 2) AS 毛利, e.职员名称 AS 经手人, "
        " IFNULL(t.货位名称, '') AS 货位名称, p.商品ID "
        "FROM BillLines l JOIN Bills b ON b.Bill_ID = l.Bill_ID "
        "JOIN (SELECT 1 AS type, 1 AS f UNION ALL SELECT 4, -1) k ON k.type = b.单据类型ID "
        "JOIN products p ON p.商品ID = l.商品ID "
        "LEFT JOIN ProdAddition x ON x.prod_id = l.商品ID AND x.dwid = l.单位ID "
        "LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID LEFT JOIN StorHouses h ON h.仓库ID = b.仓库ID "
        "LEFT JOIN Employees e ON e.职员ID = b.职员ID LEFT JOIN StorTrays t ON t.货位ID = l.货位ID "
        "WHERE b.过账 = 1 AND b.日期 BETWEEN ? AND ? AND b.单据编号 LIKE ? AND (? = 0 OR l.商品ID = ?) "
        " AND (? = '' OR u.往来单位名称 = ?) AND (? = '' OR h.仓库名称 = ?) AND (? = '' OR e.职员名称 = ?) "
        " AND (? = 0 OR l.货位ID = ?) "
        "ORDER BY b.日期, b.单据编号, l.行号 LIMIT ? OFFSET ?")
    return b.q(sql, (start, end, "%" + no + "%", goods, goods, unit_name, unit_name, store, store,
                     staff, staff, tray, tray, size, offset))


def c18(b, a):
    """Stock value summary (Stock_List): [18, pageSize, page, keyword (title2, '' all), uid, date]
    -> per goods the stock on that date (StorageListP rows entered up to it), in base units, and
    its value: 商品编码, 商品名称, 规格, 型号, 单位, 数量, 金额 (the adapter reads them by position)."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    kw, day = "%" + server.arg(a, 3) + "%", server.arg(a, 5) or "9999-99-99"
    return b.q(
        "SELECT p.商品编码, p.商品名称, p.规格, p.型号, u.单位名称 AS 单位, ROUND(SUM(s.数量), 4) AS 数量, "
        "ROUND(SUM(s.数量 * s.单价), 2) AS 金额 FROM StorageListP s JOIN products p ON p.商品ID = s.商品ID "
        "LEFT JOIN ProdAddition u ON u.prod_id = p.商品ID AND u.dwid = p.基本单位ID "
        "WHERE s.入库日期 <= ? AND (p.商品名称 LIKE ? OR p.商品编码 LIKE ?) "
        "GROUP BY p.商品ID ORDER BY p.商品ID LIMIT ? OFFSET ?", (day, kw, kw, size, offset))
