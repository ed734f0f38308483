-- 系统数据库 data/system.data：基本参数
CREATE TABLE Basic_Params (_ID TEXT PRIMARY KEY, _Value TEXT);
INSERT INTO Basic_Params (_ID, _Value) VALUES ('LatestReaderId', 'tempUser');
INSERT INTO Basic_Params (_ID, _Value) VALUES ('dayOrNight', '1');
