"""Requests of the main screen: alarm counts (0), audit counts and lists (74), the rights of a
document type (95), decimal places (78), the server date (86), the account set's database key
(103) and the company's print information (104), over seed.sql and seed_main.sql.

Module rights (85) are server.py's; 81, 83 and 97 are served by codes_alarms.py / codes_goods.py.
"""
import time

import server


def _exists(b, name):
    return b.db.execute("SELECT 1 FROM sqlite_master WHERE name = ?", (name,)).fetchone() is not None


def c0(b, a):
    """Alarm counts: [0, userId, date] -> rows 报警项目, 数量 (报警项目 = the alarm tile's name, or the
    server's own name the app maps, e.g. 负库存预警). The alarms' view AlarmCounts (seed_alarms.sql)
    when present; else what seed.sql alone holds: negative stock."""
    if _exists(b, "AlarmCounts"):
        return b.q("SELECT 报警项目, 数量 FROM AlarmCounts")
    return b.q("SELECT '负库存预警' AS 报警项目, COUNT(*) AS 数量 FROM (SELECT 1 FROM StorageListP "
               "GROUP BY 仓库ID, 商品ID HAVING SUM(数量) < 0)")


def c74(b, a):
    """Documents waiting for audit: [74, orderType (-1 = all), 4, keyword, userId, 1 = counts per
    type, page, pageSize]. Counts: rows 单据类型ID, 单据类型, 数量 = the unposted (过账 0) documents
    of each type waiting for audit (过账 0 and 审核状态 '未审核', seed_zdocs.sql). The list of one type
    (flag 0): a page of rows 草稿, 单据类型ID, 单据状态, 单据类型, 单据ID, 单据日期, 单据编号,
    往来单位, 经手人, 制单人, 仓库, 出库仓库, 金额, 实收实付, 摘要, 换出金额, 换入金额 (CommonAuditList and
    AuditDetail read them by position); keyword = partner or maker (经手人) name;
    the longest waiting first."""
    if server.arg(a, 5) == "0" and server.arg(a, 1) != "-1":
        size = max(int(server.arg(a, 7) or 20), 1)
        page = max(int(server.arg(a, 6) or 1), 1)
        kw = "%" + server.arg(a, 3) + "%"
        return b.q("SELECT 0 AS 草稿, d.单据类型ID, '待审核' AS 单据状态, t.单据类型, d.Bill_ID AS 单据ID, "
                   "d.日期 AS 单据日期, d.单据编号, IFNULL(u.往来单位名称, '') AS 往来单位, IFNULL(e.职员名称, '') AS 经手人, "
                   "IFNULL(e.职员名称, '') AS 制单人, IFNULL(h.仓库名称, '') AS 仓库, IFNULL(h.仓库名称, '') AS 出库仓库, "
                   "d.金额, d.实收实付, d.摘要, d.金额 AS 换出金额, 0 AS 换入金额 FROM Bills d "
                   "JOIN DocTypes t ON t.单据类型ID = d.单据类型ID LEFT JOIN Units u ON u.往来单位ID = d.往来单位ID "
                   "LEFT JOIN Employees e ON e.职员ID = d.职员ID LEFT JOIN StorHouses h ON h.仓库ID = d.仓库ID "
                   "WHERE d.过账 = 0 AND d.审核状态 = '未审核' AND d.单据类型ID = ? "
                   "AND (IFNULL(u.往来单位名称, '') LIKE ? OR IFNULL(e.职员名称, '') LIKE ?) "
                   "ORDER BY d.日期, d.Bill_ID LIMIT ? OFFSET ?",
                   (server.arg(a, 1), kw, kw, size, (page - 1) * size))
    if server.arg(a, 1) != "-1" and server.arg(a, 5) != "1":
        return server.fail("审核列表尚未提供")
    if _exists(b, "Bills"):
        return b.q("SELECT t.单据类型ID, t.单据类型, COUNT(d.Bill_ID) AS 数量 FROM DocTypes t "
                   "LEFT JOIN Bills d ON d.单据类型ID = t.单据类型ID AND d.过账 = 0 AND d.审核状态 = '未审核' "
                   "GROUP BY t.单据类型ID, t.单据类型 ORDER BY t.rowid")
    return b.q("SELECT 单据类型ID, 单据类型, 0 AS 数量 FROM DocTypes ORDER BY rowid")


def c95(b, a):
    """Rights of a user for one document type: [95, orderType, userId] -> 权限项, Direction, 权限, 值."""
    return b.q("SELECT 权限项, Direction, 权限, 值 FROM OrderTypePower WHERE UserID = ? "
               "AND (单据类型ID IS NULL OR 单据类型ID = ?)", (server.arg(a, 2), server.arg(a, 1)))


def c78(b, a):
    """Decimal places: [78, userId] -> 小数项目, 小数位数 (six rows, by position)."""
    return b.q("SELECT 小数项目, 小数位数 FROM DecimalPlaces ORDER BY 序号")


def c86(b, a):
    """The server's date: [86] -> 服务器日期 (yyyy-MM-dd)."""
    return b.q("SELECT ? AS 服务器日期", (time.strftime("%Y-%m-%d"),))


def c103(b, a):
    """The account set's database key (the offline database file name): [103] -> key,
    <帐套标识>{<n>} (the offline login reads the 帐套标识 back from the file name up to "{")."""
    return b.q("SELECT 帐套标识 || '{' || rowid || '}' AS key FROM ZTlist ORDER BY rowid LIMIT 1")


def c104(b, a):
    """The company's information for printing: [104, ''] -> content, ifallow (first the name)."""
    return b.q("SELECT '公司名称' AS content, 公司名称 AS ifallow FROM SystemInformation "
               "UNION ALL SELECT content, ifallow FROM CompanyPrintInfo")
