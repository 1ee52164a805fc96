"""Offline data download: the tables the app's DataSyncer copies into its
offline database, one request per table: code 4999 + i for table i of CommonUtil.getTableNames()
([code, pageSize, page(, lastEditTime)] -> one page of rows with D_Fields), 5027 SetPriceSystem
([5027, page]: page 0 = the sale side (出入库 1), page 1 = the purchase side), 5028
ProductStorePrice ([5028], every row). ZTlist (ZTlist.api), 103 (the database key) and 104 (company
information) are server.py's / codes_main.py's. Tables with no data of their own elsewhere are in
seed_offline.sql."""
import server

# CommonUtil.getTableNames() order: table i is requested as code 4999 + i
TABLES = ["ZTlist", "UserList", "UserPower", "UserModule", "products", "ProdAddition", "Units", "UnitAddress",
          "Employees", "Departments", "StorHouses", "SystemInformation", "SystemDecimal", "PirceFieldMap",
          "StorHouseAuthorize", "UnitAuthorize", "DepartmentAuthorize", "ProductAuthorize", "CashBankAuthorize",
          "RecAccounts", "PayAccounts", "VipCards", "VIPCardProdJF", "VIPCardProddis", "TJSalesAdv",
          "TJSalesAdvList", "TJSalesAdvUnits", "TJStorHouse", "SetPriceSystem", "ProductStorePrice",
          "UnitPricelogInfo", "StorPricelogInfo", "StorageInfo", "QuotePriceLogInfo", "StorTrayRelation",
          "ProductStorTrayRelation", "StorageListP", "Tray", "CostAuthorize", "companyinfo"]

# tables whose rows come from the stand-in's own tables under other names
SOURCES = {
    # every right of a user, by 单据类型ID: -2 item rights (request 81) and module rights (83, as
    # 权限项 <模块> / <模块>编辑), -1 rights of every document type (95), n those of type n (95)
    "UserPower": "SELECT UserID, 权限项, 权限, -2 AS 单据类型ID, '' AS Direction, 0 AS 值 FROM UserPower "
                 "UNION ALL SELECT UserID, 模块 || CASE 类型 WHEN 2 THEN '编辑' ELSE '' END, 权限, -2, '', 0 "
                 "FROM ModulePower UNION ALL SELECT UserID, 权限项, 权限, IFNULL(单据类型ID, -1), Direction, 值 "
                 "FROM OrderTypePower",
    "SystemDecimal": "SELECT 序号, 小数项目, 小数位数 FROM DecimalPlaces",
    "StorageInfo": "SELECT 仓库ID, 商品ID, SUM(数量) AS 数量 FROM StorageListP GROUP BY 仓库ID, 商品ID",
    "Tray": "SELECT 货位ID, 仓库ID, 货位编码, 货位名称, 停用 FROM StorTrays",
    "StorTrayRelation": "SELECT 仓库ID, 货位ID FROM StorTrays",
}


def _page(b, table, a):
    size = server.arg(a, 1, "1000")
    page = server.arg(a, 2, "1")
    size = int(size) if size.isdigit() else 1000
    page = int(page) if page.isdigit() else 1
    sql = SOURCES.get(table, "SELECT * FROM %s" % table)
    return b.q("SELECT * FROM (%s) LIMIT ? OFFSET ?" % sql, (size, max(page - 1, 0) * size))


def _table_handler(table):
    def handler(b, a):
        return _page(b, table, a)
    handler.__doc__ = "Offline download of table %s: [code, pageSize, page(, lastEditTime)]." % table
    return handler


for _i, _t in enumerate(TABLES):
    if _t not in ("ZTlist", "SetPriceSystem", "ProductStorePrice", "companyinfo"):
        globals()["c%d" % (4999 + _i)] = _table_handler(_t)


def c5027(b, a):
    """SetPriceSystem: [5027, page]: page 0 the sale side (出入库 1), page 1 the purchase side."""
    side = 2 if server.arg(a, 1) == "1" else 1
    return b.q("SELECT * FROM SetPriceSystem WHERE 出入库 = ?", (side,))


def c5028(b, a):
    """ProductStorePrice: [5028] -> every row."""
    return b.q("SELECT * FROM ProductStorePrice")
