"""Requests of a document's line tools and payment, over seed_lines.sql.

66 preset prices of one goods unit (GoodsPriceChoose), 65 the units of one goods (UnitChoose), 90 stock
batches (BatchinfoChoose), 100 sold batches for returns (GoodsBatchfilter), 110 serial numbers in stock
(SerialNumChoose), 114 serials that conflict with a document to post (OrderSubmitter; posted documents
move SerialNumbers), 130 earlier selling prices from stored documents (SalesHistory), 75 payment
accounts and 126 fee items (AccountChoose). Member cards (300, 304, PassWord.api) are codes_alarms.py's.
"""
import codes_orders
import codes_reports
import server


def _int(v, default=0):
    try:
        return int(float(v))
    except (TypeError, ValueError):
        return default


def _limit(size, page):
    size = max(_int(size, 20), 1)
    return size, (max(_int(page, 1), 1) - 1) * size


def c66(b, a):
    """Preset prices: [66, goodsId, unitId, uid, partnerId] -> 商品ID, 单位ID, then the price
    columns GoodsPriceChoose lists by position (2-11 预设售价1-10, 零售价, 会员价, 最低售价, 最近售价,
    最近进价, 17 客户最低售价 = the partner's lowest price so far, 预设进价)."""
    return b.q(
        "SELECT a.prod_id AS 商品ID, a.dwid AS 单位ID, a.预设售价1, a.预设售价2, a.预设售价3, a.预设售价4, "
        "a.预设售价5, a.预设售价6, a.预设售价7, a.预设售价8, a.预设售价9, a.预设售价10, a.零售价, a.会员价, "
        "a.最低售价, a.最近售价, a.最近进价, IFNULL((SELECT MIN(l.折后单价) FROM BillLines l "
        " JOIN Bills x ON x.Bill_ID = l.Bill_ID WHERE x.单据类型ID = 1 AND x.过账 = 1 AND x.往来单位ID = ? "
        " AND l.商品ID = a.prod_id AND l.单位ID = a.dwid), 0) AS 客户最低售价, a.预设进价 "
        "FROM ProdAddition a WHERE a.prod_id = ? AND a.dwid = ?",
        (_int(server.arg(a, 4)), _int(server.arg(a, 1)), _int(server.arg(a, 2))))


def c65(b, a):
    """Units of one goods: [65, goodsId, orderTypeId, partnerId, storeId, batch, outtime, costprice,
    outOrIn, trayId, uid] -> one row a unit (ProdAddition): DWID, 单位名称, 换算率, 条码."""
    return b.q("SELECT dwid AS DWID, 单位名称, 换算率, 条码 FROM ProdAddition WHERE prod_id = ? ORDER BY 换算率, dwid",
               (_int(server.arg(a, 1)),))


def c90(b, a):
    """Stock batches of one goods: [90, goodsId, storeId, date ('' = today), uid, pageSize, page,
    unitId, trayId (0 all), orderType] -> one row a batch and tray with stock, quantities in the unit."""
    goods, store, unit, tray = _int(server.arg(a, 1)), _int(server.arg(a, 2)), _int(server.arg(a, 7)), _int(server.arg(a, 8))
    size, offset = _limit(server.arg(a, 5), server.arg(a, 6))
    rate = b.db.execute("SELECT 换算率 FROM ProdAddition WHERE prod_id = ? AND dwid = ?", (goods, unit)).fetchone()
    rate = rate[0] if rate and rate[0] else 1
    return b.q(
        "SELECT MIN(s.rowid) AS ListID, s.批号, IFNULL(i.出厂日期, '') AS 出厂日期, "
        "IFNULL(i.保质期截止日期, '') AS 保质期截止日期, "
        "CASE WHEN i.保质期截止日期 IS NULL THEN '' ELSE CAST(julianday(i.保质期截止日期) - julianday(DATE('now')) AS INTEGER) END AS 有效天数, "
        "s.货位ID, IFNULL(t.货位名称, '') AS 货位名称, ROUND(SUM(s.数量) / ?, 4) AS 可用数量, "
        "ROUND(SUM(s.数量) / ?, 4) AS 实际数量, ROUND(SUM(s.数量 * s.单价) / SUM(s.数量), 4) AS 成本价, " +
        codes_orders.SHELF_LIFE + " FROM StorageListP s JOIN products p ON p.商品ID = s.商品ID "
        "LEFT JOIN BatchInfo i ON i.商品ID = s.商品ID AND i.批号 = s.批号 "
        "LEFT JOIN StorTrays t ON t.货位ID = s.货位ID "
        "WHERE s.商品ID = ? AND s.仓库ID = ? AND s.批号 <> '' AND (? = 0 OR s.货位ID = ?) "
        "GROUP BY s.批号, s.货位ID HAVING SUM(s.数量) > 0 ORDER BY s.批号 LIMIT ? OFFSET ?",
        (rate, rate, goods, store, tray, tray, size, offset))


def c100(b, a):
    """Sold batches of one goods for a return: [100, pageSize, page, goodsId, storeId (0 all),
    start, end, uid] -> 商品名称, 批号, 销量, 仓库名称/仓库ID, 单位名称/单位ID, 数量 (what may come back)."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    goods, store = _int(server.arg(a, 3)), _int(server.arg(a, 4))
    start, end = server.arg(a, 5) or "0000-00-00", server.arg(a, 6) or "9999-99-99"
    return b.q(
        "SELECT p.商品ID, p.商品名称, s.批号, IFNULL(i.出厂日期, '') AS 出厂日期, "
        "IFNULL(i.保质期截止日期, '') AS 保质期截止日期, ROUND(-SUM(s.数量), 4) AS 销量, s.仓库ID, "
        "h.仓库名称, p.基本单位ID AS 单位ID, u.单位名称, ROUND(-SUM(s.数量), 4) AS 数量, '' AS 序列号, " +
        codes_orders.SHELF_LIFE + " "
        "FROM StorageListP s JOIN products p ON p.商品ID = s.商品ID JOIN StorHouses h ON h.仓库ID = s.仓库ID "
        "LEFT JOIN ProdAddition u ON u.prod_id = p.商品ID AND u.dwid = p.基本单位ID "
        "LEFT JOIN BatchInfo i ON i.商品ID = s.商品ID AND i.批号 = s.批号 "
        "WHERE s.数量 < 0 AND s.商品ID = ? AND (? = 0 OR s.仓库ID = ?) AND s.入库日期 BETWEEN ? AND ? "
        "GROUP BY s.仓库ID, s.批号 ORDER BY s.批号 LIMIT ? OFFSET ?",
        (goods, store, store, start, end, size, offset))


def c110(b, a):
    """Serials in stock: [110, storeId, trayId, goodsId (0 all), pageSize, page, uid, prodOrder,
    orderType] -> SerialNO."""
    store, tray, goods = _int(server.arg(a, 1)), _int(server.arg(a, 2)), _int(server.arg(a, 3))
    size, offset = _limit(server.arg(a, 4), server.arg(a, 5))
    return b.q(
        "SELECT 序列号 AS SerialNO, 商品ID FROM SerialNumbers WHERE 在库 = 1 AND (? = 0 OR 仓库ID = ?) "
        "AND (? = 0 OR 货位ID = ?) AND (? = 0 OR 商品ID = ?) ORDER BY 序列号 LIMIT ? OFFSET ?",
        (store, store, tray, tray, goods, goods, size, offset))


def c114(b, a):
    """Serials of a document about to post: [114, 'goodsId,A1:A2;goodsId,B1', scope (1 = the goods
    leave, 2 = they arrive), pageSize, page] -> the serials that conflict: leaving, a serial that
    is out of stock (sold before); arriving, one already in stock. No rows: none conflicts."""
    size, offset = _limit(server.arg(a, 3), server.arg(a, 4))
    wanted = [(_int(goods), serial.strip()) for part in server.arg(a, 1).split(";") if "," in part
              for goods, serials in [part.split(",", 1)] for serial in serials.split(":") if serial.strip()]
    b.db.execute("CREATE TEMP TABLE IF NOT EXISTS WantedSerials (商品ID INTEGER, 序列号 TEXT)")
    b.db.execute("DELETE FROM WantedSerials")
    b.db.executemany("INSERT INTO WantedSerials VALUES (?, ?)", wanted)
    return b.q(
        "SELECT p.商品名称, w.序列号, CASE n.在库 WHEN 1 THEN '已在库' ELSE '已出库' END AS 状态 FROM WantedSerials w "
        "JOIN SerialNumbers n ON n.序列号 = w.序列号 JOIN products p ON p.商品ID = w.商品ID "
        "WHERE n.在库 = ? ORDER BY w.rowid LIMIT ? OFFSET ?",
        (0 if _int(server.arg(a, 2)) == 1 else 1, size, offset))


def c130(b, a):
    """Earlier selling prices: [130, pageSize, page, start, end, goodsId, partnerId, storeId, uid,
    departId, staffId] (0 / '' = all) -> one row a line of a posted 销售单, newest first."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    start, end = server.arg(a, 3) or "0000-00-00", server.arg(a, 4) or "9999-99-99"
    goods, partner, store = _int(server.arg(a, 5)), _int(server.arg(a, 6)), _int(server.arg(a, 7))
    depart, staff = _int(server.arg(a, 9)), _int(server.arg(a, 10))
    return b.q(
        "SELECT p.商品名称 AS ProdName, u.单位名称 AS DWname, l.折后单价 AS DisPrice, l.单价 AS Price, "
        "l.数量 AS Qty, x.单据编号 AS BillSN, x.日期 AS BillDate, IFNULL(n.往来单位名称, '') AS UnitName "
        "FROM BillLines l JOIN Bills x ON x.Bill_ID = l.Bill_ID JOIN products p ON p.商品ID = l.商品ID "
        "LEFT JOIN ProdAddition u ON u.prod_id = l.商品ID AND u.dwid = l.单位ID "
        "LEFT JOIN Units n ON n.往来单位ID = x.往来单位ID "
        "WHERE x.单据类型ID = 1 AND x.过账 = 1 AND x.日期 BETWEEN ? AND ? AND (? = 0 OR l.商品ID = ?) "
        "AND (? = 0 OR x.往来单位ID = ?) AND (? = 0 OR x.仓库ID = ?) AND (? = 0 OR IFNULL(x.部门ID, 0) = ?) "
        "AND (? = 0 OR x.职员ID = ?) ORDER BY x.日期 DESC, x.Bill_ID DESC LIMIT ? OFFSET ?",
        (start, end, goods, goods, partner, partner, store, store, depart, depart, staff, staff, size, offset))


def c75(b, a):
    """Payment accounts: [75, orderType, payOrIn, departId, uid] -> 账户ID, 账户编码, 账户名称,
    当前余额 (the money of the posted documents, as the funds report counts it), 允许多账户支付."""
    return b.q(
        "SELECT c.账户ID, c.账户编码, c.账户名称, ROUND(IFNULL((SELECT SUM(f.金额) FROM (" + codes_reports.FUNDS + ") f "
        " WHERE f.账户ID = c.账户ID), 0), 2) AS 当前余额, 1 AS 允许多账户支付 FROM Accounts c ORDER BY c.账户ID")


def c126(b, a):
    """Fee items: [126, pageSize, page, -1, uid] -> 费用ID, 费用编码, 费用名称 under the names a chosen
    account has (账户ID, 账户编码, 账户名称: OrderEntryFragment makes the line of them)."""
    size, offset = _limit(server.arg(a, 1), server.arg(a, 2))
    return b.q("SELECT 费用ID AS 账户ID, 费用编码 AS 账户编码, 费用名称 AS 账户名称 FROM FeeItems ORDER BY 费用ID LIMIT ? OFFSET ?",
               (size, offset))
