"""Requests of the main screen (main4): alarm counts (0), audit counts (74), the rights of a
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
    of each type. The list of one type (flag 0) belongs to the audit screens."""
    if server.arg(a, 1) != "-1" and server.arg(a, 5) != "1":
        return server.fail("审核列表尚未提供")
    if _exists(b, "Bills"):
        return b.q("SELECT t.单据类型ID, t.单据类型, COUNT(d.Bill_ID) AS 数量 FROM DocTypes t "
                   "LEFT JOIN Bills d ON d.单据类型ID = t.单据类型ID AND d.过账 = 0 "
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
    """The account set's database key (the offline database file name): [103] -> key."""
    return b.q("SELECT 帐套标识 AS key FROM ZTlist ORDER BY rowid LIMIT 1")


def c104(b, a):
    """The company's information for printing: [104, ''] -> content, ifallow (first the name)."""
    return b.q("SELECT '公司名称' AS content, 公司名称 AS ifallow FROM SystemInformation "
               "UNION ALL SELECT content, ifallow FROM CompanyPrintInfo")
