-- Printing: the print styles the platform defines per document type, which the remote
-- print tab of BluetoothMain lists (request 127 [127, 单据类型ID] -> List_ID, ShowName).
CREATE TABLE PrintStyles (List_ID INTEGER PRIMARY KEY, 单据类型ID INTEGER, ShowName TEXT);
INSERT INTO PrintStyles (List_ID, 单据类型ID, ShowName) VALUES
 (1, 1, '销售单标准样式'), (2, 1, '销售单二联样式'),
 (3, 0, '进货单标准样式'), (4, 6, '销售订单标准样式');
-- Remote print jobs (request 9996 [9996, 单据类型ID, Bill_ID, List_ID] makes one; the print component,
-- asked by GET ...?PrintType=1&ID=<任务ID>..., prints it: 已打印 = 1).
CREATE TABLE PrintJobs (任务ID INTEGER PRIMARY KEY, 单据类型ID INTEGER, Bill_ID INTEGER, List_ID INTEGER,
 已打印 INTEGER DEFAULT 0);
