-- The offline bus and metro routing plugin's database (H2 1.4 + H2GIS 1.3), which
-- PluginDownloadService extracts into <dataDir>/plugins and app.busroute.RoutingDatabase opens as
-- jdbc:h2:<dataDir>/plugins/routing (file routing.mv.db) with the user and password it names.
-- make-routing.sh builds it from this script. Coordinates are lon/lat (EPSG:4326).
--
-- A transit is a group of stops a rider can change at; a line runs through its stations
-- (StationCSV, in order), the transits of those stations (TransitCSV) and its drawn shape
-- (ShapeCSV: lon,lat,lon,lat...). AStar holds, for each pair of transits, the transits to change
-- at on the way (ANS, empty for one ride). LineType is bus, BRT or metro; metro line ids are
-- above 10^12.

CREATE ALIAS IF NOT EXISTS H2GIS_SPATIAL FOR "org.h2gis.functions.factory.H2GISFunctions.load";
CALL H2GIS_SPATIAL();
DELETE FROM SPATIAL_REF_SYS WHERE SRID NOT IN (4326, 3857);

CREATE TABLE Transit (
    Id INT PRIMARY KEY,
    Name VARCHAR(255),
    geom GEOMETRY
);

CREATE TABLE Station (
    Id BIGINT PRIMARY KEY,
    Lat DOUBLE,
    Lng DOUBLE,
    Name VARCHAR(255),
    English_Name VARCHAR(255),
    Transit INT,
    Address VARCHAR(255),
    Direction VARCHAR(255)
);

CREATE TABLE Lines (
    Id BIGINT PRIMARY KEY,
    LineNumber VARCHAR(20),
    PathType VARCHAR(20),
    Cost DOUBLE,
    LineType VARCHAR(20),
    Lenth INT,
    Title VARCHAR(255),
    English_Title VARCHAR(255),
    TTCCId VARCHAR(50),
    StationCSV VARCHAR(4096),
    TransitCSV VARCHAR(4096),
    ShapeCSV VARCHAR(65536)
);

CREATE TABLE StationLine (
    StationId BIGINT,
    Linettccid BIGINT,
    StationRow INT
);

CREATE TABLE TransitStation (
    TransitId INT,
    Station BIGINT
);

CREATE TABLE TransitLine (
    TransitId INT,
    MapValue BIGINT
);

CREATE TABLE TransitNeighbor (
    TransitId INT,
    Neighbor INT
);

CREATE TABLE AStar (
    t1 INT,
    t2 INT,
    ANS VARCHAR(1024)
);
CREATE INDEX ASTAR_PAIR ON AStar(t1, t2);

------------------------------------------------------------------------------------------------
-- Mashhad: bus line 11, BRT line 1 and metro line 1, meeting at Shohada square (transit 1)
------------------------------------------------------------------------------------------------
INSERT INTO Transit (Id, Name, geom) VALUES
(1, 'میدان شهدا', ST_GEOMFROMTEXT('POINT(59.6048 36.2966)', 4326)),
(2, 'بیمارستان امام رضا', ST_GEOMFROMTEXT('POINT(59.5872 36.2992)', 4326)),
(3, 'احمدآباد', ST_GEOMFROMTEXT('POINT(59.5731 36.3040)', 4326)),
(4, 'پارک ملت', ST_GEOMFROMTEXT('POINT(59.5418 36.3186)', 4326)),
(5, 'وکیل آباد', ST_GEOMFROMTEXT('POINT(59.5000 36.3325)', 4326)),
(6, 'حرم', ST_GEOMFROMTEXT('POINT(59.6118 36.2898)', 4326)),
(7, 'طبرسی', ST_GEOMFROMTEXT('POINT(59.6250 36.3150)', 4326));

INSERT INTO Station (Id, Lat, Lng, Name, English_Name, Transit, Address, Direction) VALUES
(1001, 36.2966, 59.6045, 'میدان شهدا', 'Shohada Sq.', 1, 'میدان شهدا', NULL),
(1002, 36.2992, 59.5872, 'بیمارستان امام رضا', 'Imam Reza Hospital', 2, 'خیابان احمدآباد', NULL),
(1003, 36.3046, 59.5742, 'بیمارستان قائم', 'Ghaem Hospital', 3, 'خیابان احمدآباد', NULL),
(1004, 36.3192, 59.5425, 'پارک ملت', 'Mellat Park', 4, 'بلوار وکیل آباد', NULL),
(1005, 36.3300, 59.5100, 'هاشمیه', 'Hashemiyeh', 5, 'بلوار وکیل آباد', NULL),
(1006, 36.2898, 59.6118, 'حرم - باب الجواد', 'Haram', 6, 'خیابان امام رضا', NULL),
(1007, 36.3150, 59.6250, 'طبرسی', 'Tabarsi', 7, 'خیابان طبرسی', NULL),
(1008, 36.2970, 59.6050, 'میدان شهدا (بی آر تی)', 'Shohada Sq. BRT', 1, 'میدان شهدا', NULL),
(2001, 36.3350, 59.4900, 'مترو قاسم سلیمانی', 'Ghasem Soleimani', 5, 'بلوار وکیل آباد', NULL),
(2002, 36.3180, 59.5410, 'مترو پارک ملت', 'Mellat Park', 4, 'بلوار وکیل آباد', NULL),
(2003, 36.3035, 59.5720, 'مترو احمدآباد', 'Ahmadabad', 3, 'خیابان احمدآباد', NULL),
(2004, 36.2962, 59.6050, 'مترو میدان شهدا', 'Shohada Sq.', 1, 'میدان شهدا', NULL);

INSERT INTO Lines (Id, LineNumber, PathType, Cost, LineType, Lenth, Title, English_Title, TTCCId, StationCSV, TransitCSV, ShapeCSV) VALUES
(11001, '11', 'bus', 10000, 'bus', 10400, 'خط ۱۱: میدان شهدا - هاشمیه', 'Line 11: Shohada Sq. - Hashemiyeh', '11-1',
 '1001,1002,1003,1004,1005', '1,2,3,4,5', '59.6045,36.2966,59.5872,36.2992,59.5742,36.3046,59.5425,36.3192,59.5100,36.3300'),
(11002, '11', 'bus', 10000, 'bus', 10400, 'خط ۱۱: هاشمیه - میدان شهدا', 'Line 11: Hashemiyeh - Shohada Sq.', '11-2',
 '1005,1004,1003,1002,1001', '5,4,3,2,1', '59.5100,36.3300,59.5425,36.3192,59.5742,36.3046,59.5872,36.2992,59.6045,36.2966'),
(1001, '1', 'BRT', 12000, 'BRT', 4200, 'بی آر تی ۱: حرم - طبرسی', 'BRT 1: Haram - Tabarsi', 'BRT1-1',
 '1006,1008,1007', '6,1,7', '59.6118,36.2898,59.6050,36.2970,59.6160,36.3060,59.6250,36.3150'),
(1002, '1', 'BRT', 12000, 'BRT', 4200, 'بی آر تی ۱: طبرسی - حرم', 'BRT 1: Tabarsi - Haram', 'BRT1-2',
 '1007,1008,1006', '7,1,6', '59.6250,36.3150,59.6160,36.3060,59.6050,36.2970,59.6118,36.2898'),
(10000000000011, '1', 'metro', 15000, 'metro', 11200, 'مترو خط ۱: قاسم سلیمانی - میدان شهدا', 'Metro 1: Ghasem Soleimani - Shohada Sq.', 'M1-1',
 '2001,2002,2003,2004', '5,4,3,1', '59.4900,36.3350,59.5410,36.3180,59.5720,36.3035,59.6050,36.2962'),
(10000000000012, '1', 'metro', 15000, 'metro', 11200, 'مترو خط ۱: میدان شهدا - قاسم سلیمانی', 'Metro 1: Shohada Sq. - Ghasem Soleimani', 'M1-2',
 '2004,2003,2002,2001', '1,3,4,5', '59.6050,36.2962,59.5720,36.3035,59.5410,36.3180,59.4900,36.3350');

-- the rows below follow from Lines: each line's stations with their order, and its transits
INSERT INTO StationLine (StationId, Linettccid, StationRow) VALUES
(1001, 11001, 1), (1002, 11001, 2), (1003, 11001, 3), (1004, 11001, 4), (1005, 11001, 5),
(1005, 11002, 1), (1004, 11002, 2), (1003, 11002, 3), (1002, 11002, 4), (1001, 11002, 5),
(1006, 1001, 1), (1008, 1001, 2), (1007, 1001, 3),
(1007, 1002, 1), (1008, 1002, 2), (1006, 1002, 3),
(2001, 10000000000011, 1), (2002, 10000000000011, 2), (2003, 10000000000011, 3), (2004, 10000000000011, 4),
(2004, 10000000000012, 1), (2003, 10000000000012, 2), (2002, 10000000000012, 3), (2001, 10000000000012, 4);

INSERT INTO TransitStation (TransitId, Station) SELECT Transit, Id FROM Station;

INSERT INTO TransitLine (TransitId, MapValue) VALUES
(1, 11001), (2, 11001), (3, 11001), (4, 11001), (5, 11001),
(1, 11002), (2, 11002), (3, 11002), (4, 11002), (5, 11002),
(6, 1001), (1, 1001), (7, 1001),
(6, 1002), (1, 1002), (7, 1002),
(5, 10000000000011), (4, 10000000000011), (3, 10000000000011), (1, 10000000000011),
(1, 10000000000012), (3, 10000000000012), (4, 10000000000012), (5, 10000000000012);

-- one ride between transits that share a line, a change at Shohada square (1) otherwise
INSERT INTO AStar (t1, t2, ANS)
SELECT a.Id, b.Id, CASE WHEN EXISTS (SELECT 1 FROM TransitLine x JOIN TransitLine y ON x.MapValue = y.MapValue
                                      WHERE x.TransitId = a.Id AND y.TransitId = b.Id) THEN '' ELSE '1' END
FROM Transit a, Transit b WHERE a.Id <> b.Id;

CREATE SPATIAL INDEX TRANSIT_GEOM ON Transit(geom);
