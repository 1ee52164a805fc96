-- ==== 设置与升级: the app versions the update service (codes_settings.py,
-- FeedBack.asmx GetAppDownUrl) hands out, and an account set whose server runs a newer version
-- than the app (2.7.0), so picking it at login asks to update.

-- 版本 = the server's version the app asks for; 文件 = the download's name (GET /download/<文件>);
-- 内容 = the file's content (a stand-in for the APK).
CREATE TABLE AppVersions (版本 TEXT PRIMARY KEY, 文件 TEXT, 内容 TEXT);
INSERT INTO AppVersions VALUES ('2.8.0', 't1fx_2.8.0.apk', 'T1FX APK stand-in, version 2.8.0');

INSERT INTO ZTlist VALUES ('新版商贸', 'DBFX_XB', 1, '', '2.8.0', '');
