-- The app's spatial database (H2 1.4 + H2GIS 1.3), shipped as src/main/assets/zurich.zip and
-- unzipped by SplashScreenActivity into <dataDir>/databases, where database.DatabaseHelper opens
-- it as jdbc:h2:<dataDir>/databases/zurich (file zurich.mv.db). make-zurich.sh builds it from this
-- script. Tables and columns are those that the app's SQL reads and writes; the rows are a small
-- sample of Mashhad. Geometries are written here in lon/lat (EPSG:4326) and projected at the end
-- to the map's web mercator (EPSG:3857), the SRID the app's queries use.

-- spatial functions (ST_*), stored in the file as aliases of the h2gis-functions classes
CREATE ALIAS IF NOT EXISTS H2GIS_SPATIAL FOR "org.h2gis.functions.factory.H2GISFunctions.load";
CALL H2GIS_SPATIAL();
-- ST_TRANSFORM needs only the two systems the app uses
DELETE FROM SPATIAL_REF_SYS WHERE SRID NOT IN (4326, 3857);

------------------------------------------------------------------------------------------------
-- layers, categories and the metadata dictionary (LayerDao, CategoryDao, LayerCategoryDao,
-- MetadataDao, LayersActivity, LayerStyles, CategoryStepFragment)
------------------------------------------------------------------------------------------------
CREATE TABLE CATEGORY (
    ID INT PRIMARY KEY,
    NAME VARCHAR(255),
    "ORDER" INT DEFAULT 0,
    IS_MAIN BOOLEAN DEFAULT FALSE
);

-- TABLE: the layer's key (a table name, or a special layer such as __personal); TYPE: point,
-- polygon, line, online or custom; ICON: file name under assets/icons without ".png";
-- STYLE: JSON of line/polygon/text styles; FLAG -1: listed in the layers screen
CREATE TABLE LAYERS (
    ID INT PRIMARY KEY,
    NAME VARCHAR(255),
    "TABLE" VARCHAR(255),
    "TYPE" VARCHAR(50),
    ICON VARCHAR(255),
    ISGAMIFICATION INT DEFAULT 0,
    TITLE VARCHAR(255),
    SIMILAR VARCHAR(1024),
    ALTER_NAME VARCHAR(1024),
    ZOOM_LEVEL_ICON_VISIBILITY INT DEFAULT 15,
    ZOOM_LEVEL_TEXT_VISIBILITY INT DEFAULT 16,
    FLAG INT DEFAULT -1,
    BOOST REAL DEFAULT 1,
    RELATED_TITLES VARCHAR(1024),
    STYLE VARCHAR(4096)
);

CREATE TABLE LAYERS_CATEGORIES (
    LAYER_ID INT,
    CATEGORY_ID INT,
    "ORDER" INT DEFAULT 0,
    START_DATE TIMESTAMP,
    END_DATE TIMESTAMP
);

-- DATA: what a field offers, as PointMetadataFragment reads it: a dropdown's items "a,b"; an icon
-- field's icons with their titles "icon:title,icon:title"; a colour field's one colour "#rrggbb"
CREATE TABLE METADATA_DIC (
    ID INT PRIMARY KEY,
    LAYER_ID INT,
    FIELDVIEWNAME VARCHAR(255),
    FIELDNAME VARCHAR(255),
    "TYPE" VARCHAR(50),
    DATA VARCHAR(4096),
    IS_SHOWED BOOLEAN DEFAULT TRUE,
    IS_SEARCH BOOLEAN DEFAULT FALSE
);

------------------------------------------------------------------------------------------------
-- places: points of every layer with their metadata values (PointStore, LayerStyles,
-- NearbyFragment, PoiBottomSheet, PointIndexer, GeoTypeOverlay, PointSubmissionActivity ...)
------------------------------------------------------------------------------------------------
CREATE TABLE PLAYERS (
    ID INT PRIMARY KEY,
    NAME VARCHAR(255)
);

CREATE TABLE POINTS (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    GEOMETRY GEOMETRY,
    SERVER_ID INT,
    IS_TRANSPARENT INT DEFAULT 0,
    PLAYER_ID INT,
    LAYER_ID INT,
    VERSION INT DEFAULT 0,
    EDITOR_ID INT,
    "GROUP" INT DEFAULT 0,
    IS_TRAP INT DEFAULT 0,
    IS_VALIDATE INT,
    IMPACT_DATE BIGINT DEFAULT 0
);

CREATE TABLE METADATA (
    POINT_ID INT,
    DIC_ID INT,
    "VALUE" VARCHAR(4096)
);
CREATE INDEX METADATA_POINT ON METADATA(POINT_ID);

-- one row per point: the layer's table as TYPE, its title and address from the metadata
CREATE VIEW VIEW_POINTS_DATA AS
SELECT P.ID, P.GEOMETRY, L."TABLE" AS "TYPE", L.NAME, T."VALUE" AS TITLE, A."VALUE" AS DESCRIPTION,
       P.PLAYER_ID, PL.NAME AS PLAYER_NAME, P.EDITOR_ID, ED.NAME AS EDITOR_NAME, P.IS_TRANSPARENT,
       P.SERVER_ID, P."GROUP", P.IS_VALIDATE, P.LAYER_ID, L.STYLE
FROM POINTS P
JOIN LAYERS L ON L.ID = P.LAYER_ID
LEFT JOIN (SELECT M.POINT_ID, M."VALUE" FROM METADATA M JOIN METADATA_DIC D ON D.ID = M.DIC_ID AND D.FIELDNAME = 'title') T ON T.POINT_ID = P.ID
LEFT JOIN (SELECT M.POINT_ID, M."VALUE" FROM METADATA M JOIN METADATA_DIC D ON D.ID = M.DIC_ID AND D.FIELDNAME = 'address') A ON A.POINT_ID = P.ID
LEFT JOIN PLAYERS PL ON PL.ID = P.PLAYER_ID
LEFT JOIN PLAYERS ED ON ED.ID = P.EDITOR_ID;

-- polygons of zone layers (traffic_zone, odd_even) joined to LAYERS by LAYER_ID
CREATE TABLE POLYGONS (
    ID INT PRIMARY KEY,
    LAYER_ID INT,
    GEOMETRY GEOMETRY
);

------------------------------------------------------------------------------------------------
-- public transport: bus, metro, taxi and pilgrim routes
------------------------------------------------------------------------------------------------
CREATE TABLE BUS_LINES (
    ID INT PRIMARY KEY,
    LINE_NUMBER DOUBLE,
    TITLE VARCHAR(255),
    GEOMETRY GEOMETRY,
    OVERNIGHT BOOLEAN DEFAULT FALSE,
    ROTARY BOOLEAN DEFAULT FALSE,
    SPECIAL_DAYS BOOLEAN DEFAULT FALSE,
    FAST BOOLEAN DEFAULT FALSE,
    BRT BOOLEAN DEFAULT FALSE,
    VAN BOOLEAN DEFAULT FALSE,
    MINIBUS BOOLEAN DEFAULT FALSE,
    TAG VARCHAR(255)
);

CREATE TABLE BUS_STATIONS (
    ID INT PRIMARY KEY,
    TITLE VARCHAR(255),
    LINES VARCHAR(255),
    GEOMETRY GEOMETRY,
    IS_ACCESSIBILITY BOOLEAN DEFAULT FALSE
);

CREATE TABLE STATION_LINE (
    STATION_ID INT,
    LINE_ID INT,
    "ORDER" INT
);

CREATE TABLE METRO_LINES (
    ID INT PRIMARY KEY,
    LINENUMBER INT,
    GEOMETRY GEOMETRY,
    ORIGIN VARCHAR(255),
    DESTINATION VARCHAR(255),
    TITLE VARCHAR(255),
    COLOR VARCHAR(20)
);

-- TIMING: JSON [{to, detail: [{title, timing: [seconds]}]}]; PRICE: JSON [{title, price1,
-- price2, x, y}]; GATES: JSON [{geometry: WKT}]
CREATE TABLE METRO_STATIONS (
    ID INT PRIMARY KEY,
    LINENUMBER INT,
    GEOMETRY GEOMETRY,
    TITLE VARCHAR(255),
    TITLE_EN VARCHAR(255),
    TAG VARCHAR(255),
    TIMING VARCHAR(8192),
    PRICE VARCHAR(8192),
    STATION_ORDER INT,
    GATES VARCHAR(4096) DEFAULT '[]'
);

CREATE TABLE TAXI (
    ID INT PRIMARY KEY,
    TID REAL,
    START VARCHAR(255),
    "END" VARCHAR(255),
    COURSE VARCHAR(1024),
    GEOMETRY GEOMETRY
);

CREATE TABLE PLIGRIM_LINE (
    ID INT PRIMARY KEY,
    LINENUMBER INT,
    TITLE VARCHAR(255),
    GEOMETRY GEOMETRY,
    COLOR VARCHAR(20)
);

CREATE TABLE PLIGRIM_STATIONS (
    ID INT PRIMARY KEY,
    LINENUMBER INT,
    TITLE VARCHAR(255),
    GEOMETRY GEOMETRY
);

------------------------------------------------------------------------------------------------
-- roads, neighbourhoods and the traffic network (RoadLookup, SearchHistoryCache, TrafficLayer)
------------------------------------------------------------------------------------------------
-- TYPE: 0 square, 1 highway, 2 and 3 street, 4 alley
CREATE TABLE ROADS (
    ID INT PRIMARY KEY,
    TITLE VARCHAR(255),
    "TYPE" INT,
    GEOMETRY GEOMETRY
);

CREATE TABLE MAHALAT (
    ID INT PRIMARY KEY,
    NAME VARCHAR(255),
    GEOMETRY GEOMETRY
);

-- DATA1: the road segment; LEVEL: the lowest zoom that draws it
CREATE TABLE TRAFFIC (
    ID INT PRIMARY KEY,
    DATA1 GEOMETRY,
    LEVEL INT
);

------------------------------------------------------------------------------------------------
-- the app's own state (PackSyncManager, JobManager)
------------------------------------------------------------------------------------------------
CREATE TABLE SETTINGS (
    "KEY" VARCHAR(50),
    "VALUE" INT
);

CREATE TABLE JOBS (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    "TYPE" VARCHAR(50),
    DATA CLOB,
    "DATE" TIMESTAMP
);


------------------------------------------------------------------------------------------------
-- data: a small sample of Mashhad (lon/lat, projected at the end)
------------------------------------------------------------------------------------------------
INSERT INTO CATEGORY (ID, NAME, "ORDER", IS_MAIN) VALUES
(1, 'رستوران و غذا', 1, FALSE),
(2, 'درمانی', 2, FALSE),
(3, 'مذهبی و زیارتی', 3, FALSE),
(4, 'اقامتی', 4, FALSE),
(5, 'خرید', 5, FALSE),
(6, 'تفریحی و فضای سبز', 6, FALSE),
(7, 'شخصی', 7, FALSE),
(1000, 'محدوده‌های ترافیکی', 0, TRUE);

INSERT INTO LAYERS (ID, NAME, "TABLE", "TYPE", ICON, ISGAMIFICATION, TITLE, SIMILAR, ALTER_NAME, ZOOM_LEVEL_ICON_VISIBILITY, ZOOM_LEVEL_TEXT_VISIBILITY, FLAG, BOOST, RELATED_TITLES, STYLE) VALUES
(10001, 'رستوران', 'restaurant', 'point', 'restaurant', 1, 'رستوران', 'غذاخوری,کبابی,چلوکبابی', 'رستوران غذاخوری', 15, 16, -1, 2, 'غذا ناهار شام', NULL),
(10002, 'بیمارستان', 'hospital', 'point', 'hospital', 1, 'بیمارستان', 'درمانگاه,کلینیک', 'بیمارستان درمانگاه', 14, 16, -1, 3, 'درمان اورژانس', NULL),
(10003, 'اماکن مذهبی', 'religious', 'point', 'mosque', 1, 'اماکن مذهبی', 'مسجد,حسینیه', 'حرم مسجد', 13, 15, -1, 3, 'زیارت نماز', NULL),
(10004, 'داروخانه', 'pharmacy', 'point', 'pharmacy', 1, 'داروخانه', 'دارو', 'داروخانه', 15, 16, -1, 2, 'دارو', NULL),
(10005, 'هتل', 'hotel', 'point', 'hotel', 1, 'هتل', 'مهمانپذیر,هتل آپارتمان', 'هتل اقامتگاه', 15, 16, -1, 2, 'اقامت', NULL),
(10006, 'مرکز خرید', 'shopping', 'point', 'shopping', 1, 'مرکز خرید', 'بازار,پاساژ', 'مرکز خرید بازار', 15, 16, -1, 2, 'خرید', NULL),
(101, 'پارک', 'park', 'polygon', 'park', 0, 'پارک', 'بوستان', 'پارک بوستان', 13, 14, -1, 1, 'تفریح',
 '{"strokeWeight":"3","strokeColor":"#2E7D32","strokeOpacity":0.8,"fillColor":"#66BB6A","fillOpacity":0.35,"text":{"fill":"#1B5E20","font":"bold 15px","field":"title","minZoom":13,"maxZoom":20}}'),
(102, 'مسیر دوچرخه', 'bike_path', 'line', 'bike', 0, 'مسیر دوچرخه', 'دوچرخه', 'مسیر دوچرخه', 13, 15, -1, 1, 'دوچرخه',
 '{"strokeWeight":"4","strokeColor":"#00897B","strokeOpacity":0.9,"text":{"fill":"#004D40","font":"12px","field":"title","minZoom":15,"maxZoom":20}}'),
(9001, 'طرح ترافیک', 'traffic_zone', 'polygon', 'traffic_zone', 0, 'محدوده طرح ترافیک', NULL, NULL, 10, 12, -1, 1, NULL, NULL),
(9002, 'زوج و فرد', 'odd_even', 'polygon', 'odd_even', 0, 'محدوده زوج و فرد', NULL, NULL, 10, 12, -1, 1, NULL, NULL),
(20000, 'مکان‌های شخصی', '__personal', 'custom', 'home', 0, 'مکان‌های شخصی', NULL, NULL, 10, 15, -1, 1, NULL, NULL),
(30001, 'سایر', 'other', 'point', 'other', 1, 'سایر', NULL, NULL, 15, 16, -1, 1, NULL, NULL);

INSERT INTO LAYERS_CATEGORIES (LAYER_ID, CATEGORY_ID, "ORDER", START_DATE, END_DATE) VALUES
(10001, 1, 1, NULL, NULL),
(10002, 2, 1, NULL, NULL),
(10004, 2, 2, NULL, NULL),
(10003, 3, 1, NULL, NULL),
(10005, 4, 1, NULL, NULL),
(10006, 5, 1, NULL, NULL),
(101, 6, 1, NULL, NULL),
(102, 6, 2, NULL, NULL),
(20000, 7, 1, NULL, NULL),
(9001, 1000, 1, NULL, NULL),
(9002, 1000, 2, NULL, NULL);

INSERT INTO METADATA_DIC (ID, LAYER_ID, FIELDVIEWNAME, FIELDNAME, "TYPE", DATA, IS_SHOWED, IS_SEARCH) VALUES
(1, 10001, 'نام', 'title', 'text', NULL, TRUE, TRUE),
(2, 10001, 'آدرس', 'address', 'bigtext', NULL, TRUE, TRUE),
(3, 10001, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
(4, 10002, 'نام', 'title', 'text', NULL, TRUE, TRUE),
(5, 10002, 'آدرس', 'address', 'bigtext', NULL, TRUE, TRUE),
(6, 10002, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
(7, 10003, 'نام', 'title', 'text', NULL, TRUE, TRUE),
(8, 10003, 'آدرس', 'address', 'bigtext', NULL, TRUE, TRUE),
(9, 10003, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
(10, 10004, 'نام', 'title', 'text', NULL, TRUE, TRUE),
(11, 10004, 'آدرس', 'address', 'bigtext', NULL, TRUE, TRUE),
(12, 10004, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
(13, 10005, 'نام', 'title', 'text', NULL, TRUE, TRUE),
(14, 10005, 'آدرس', 'address', 'bigtext', NULL, TRUE, TRUE),
(15, 10005, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
(16, 10005, 'درجه', 'stars', 'dropdown', '۱,۲,۳,۴,۵', TRUE, FALSE),
(17, 10006, 'نام', 'title', 'text', NULL, TRUE, TRUE),
(18, 10006, 'آدرس', 'address', 'bigtext', NULL, TRUE, TRUE),
(19, 10006, 'تلفن', 'tel', 'text', NULL, TRUE, FALSE),
(20, 101, 'نام', 'title', 'text', NULL, TRUE, TRUE),
(21, 101, 'آدرس', 'address', 'bigtext', NULL, TRUE, TRUE),
(22, 102, 'نام', 'title', 'text', NULL, TRUE, TRUE),
(23, 20000, 'نام', 'title', 'text', NULL, TRUE, TRUE),
(24, 20000, 'نماد', 'icontype', 'icon', 'home:خانه,work:محل کار,other:سایر', FALSE, FALSE),
(25, 20000, 'رنگ', 'iconcolor', 'color', '#E91E63', FALSE, FALSE),
(26, 30001, 'نام', 'title', 'text', NULL, TRUE, TRUE),
(27, 30001, 'آدرس', 'address', 'bigtext', NULL, TRUE, TRUE);

INSERT INTO PLAYERS (ID, NAME) VALUES
(101, 'رضا محمدی'),
(102, 'زهرا حسینی');

-- IS_TRANSPARENT 1: a new place drawn faded until validators confirm it; IS_TRAP 1: a check point for
-- validators, never drawn; GROUP: the submission group a validator reviews together (a place sent
-- alone is a group of its own, numbered here as its server id; 1, 2 and 8 are one group)
INSERT INTO POINTS (ID, GEOMETRY, SERVER_ID, IS_TRANSPARENT, PLAYER_ID, LAYER_ID, VERSION, EDITOR_ID, "GROUP", IS_TRAP, IS_VALIDATE, IMPACT_DATE) VALUES
(1, 'POINT(59.5812 36.2990)', 5001, 0, 101, 10001, 2, NULL, 7, 0, NULL, 0),
(2, 'POINT(59.5525 36.3160)', 5002, 0, NULL, 10001, 1, NULL, 7, 0, NULL, 0),
(3, 'POINT(59.6098 36.2906)', 5003, 0, 102, 10001, 1, NULL, 5003, 0, NULL, 0),
(4, 'POINT(59.5868 36.2983)', 5004, 0, NULL, 10002, 3, 102, 5004, 0, NULL, 0),
(5, 'POINT(59.5735 36.3045)', 5005, 0, NULL, 10002, 1, NULL, 5005, 0, NULL, 0),
(6, 'POINT(59.6157 36.2880)', 5006, 0, NULL, 10003, 5, NULL, 5006, 0, NULL, 0),
(7, 'POINT(59.6146 36.2866)', 5007, 0, NULL, 10003, 1, NULL, 5007, 0, NULL, 0),
(8, 'POINT(59.5790 36.3012)', 5008, 1, 101, 10004, 1, NULL, 7, 0, NULL, 0),
(9, 'POINT(59.5600 36.3135)', 5009, 0, NULL, 10005, 1, NULL, 5009, 0, NULL, 0),
(10, 'POINT(59.6105 36.2872)', 5010, 0, NULL, 10005, 1, NULL, 5010, 0, NULL, 0),
(11, 'POINT(59.6122 36.2930)', 5011, 0, NULL, 10006, 1, NULL, 5011, 0, NULL, 0),
(12, 'POINT(59.5765 36.2800)', 5012, 0, NULL, 10006, 1, NULL, 5012, 0, NULL, 0),
(13, 'POLYGON((59.5370 36.3140, 59.5480 36.3140, 59.5480 36.3215, 59.5370 36.3215, 59.5370 36.3140))', 5013, 0, NULL, 101, 1, NULL, 5013, 0, NULL, 0),
(14, 'POLYGON((59.5700 36.2700, 59.5820 36.2700, 59.5820 36.2780, 59.5700 36.2780, 59.5700 36.2700))', 5014, 0, NULL, 101, 1, NULL, 5014, 0, NULL, 0),
(15, 'LINESTRING(59.5760 36.2780, 59.5830 36.2830, 59.5900 36.2870)', 5015, 0, NULL, 102, 1, NULL, 5015, 0, NULL, 0),
(16, 'POINT(59.5700 36.3020)', 5016, 0, 102, 20000, 1, NULL, 5016, 0, NULL, 0),
(17, 'POINT(59.5930 36.2935)', 5017, 0, NULL, 30001, 1, NULL, 5017, 0, NULL, 0),
(18, 'POINT(59.5660 36.3080)', 5018, 0, NULL, 10001, 1, NULL, 5018, 1, NULL, 0);

INSERT INTO METADATA (POINT_ID, DIC_ID, "VALUE") VALUES
(1, 1, 'رستوران سنتی گلستان'), (1, 2, 'خیابان احمدآباد، بین عدالت ۱۰ و ۱۲'), (1, 3, '05138441234'),
(2, 1, 'رستوران باغ نارنج'), (2, 2, 'بلوار وکیل آباد، نبش هاشمیه ۴۴'), (2, 3, '05136051234'),
(3, 1, 'کبابی حاج حسن'), (3, 2, 'خیابان امام رضا، امام رضا ۶'), (3, 3, '05132251234'),
(4, 4, 'بیمارستان امام رضا (ع)'), (4, 5, 'میدان بیمارستان امام رضا (ع)'), (4, 6, '05138021234'),
(5, 4, 'بیمارستان قائم (عج)'), (5, 5, 'خیابان احمدآباد، میدان بیمارستان قائم'), (5, 6, '05138011234'),
(6, 7, 'حرم مطهر امام رضا (ع)'), (6, 8, 'میدان بیت المقدس'),
(7, 7, 'مسجد گوهرشاد'), (7, 8, 'حرم مطهر، صحن گوهرشاد'),
(8, 10, 'داروخانه شبانه روزی دکتر رضوی'), (8, 11, 'خیابان احمدآباد، پاستور ۲'), (8, 12, '05138461234'),
(9, 13, 'هتل پارس'), (9, 14, 'بلوار وکیل آباد، روبروی پارک ملت'), (9, 15, '05136011234'), (9, 16, '۵'),
(10, 13, 'هتل زیارت'), (10, 14, 'خیابان امام رضا، امام رضا ۸'), (10, 15, '05132221234'), (10, 16, '۳'),
(11, 17, 'بازار رضا'), (11, 18, 'خیابان شهید اندرزگو'),
(12, 17, 'مجتمع تجاری کوهسنگی'), (12, 18, 'خیابان کوهسنگی، کوهسنگی ۱۲'), (12, 19, '05138431234'),
(13, 20, 'پارک ملت'), (13, 21, 'بلوار وکیل آباد'),
(14, 20, 'پارک کوهسنگی'), (14, 21, 'انتهای خیابان کوهسنگی'),
(15, 22, 'مسیر دوچرخه کوهسنگی'),
(16, 23, 'خانه'), (16, 24, 'home'), (16, 25, '#E91E63'),
(17, 26, 'دفتر پیشخوان دولت'), (17, 27, 'خیابان سناباد، سناباد ۳۰'),
(18, 1, 'فست فود پارسا'), (18, 2, 'خیابان احمدآباد، عدالت ۳۲');

INSERT INTO POLYGONS (ID, LAYER_ID, GEOMETRY) VALUES
(1, 9001, 'POLYGON((59.6000 36.2810, 59.6290 36.2810, 59.6290 36.2990, 59.6000 36.2990, 59.6000 36.2810))'),
(2, 9002, 'POLYGON((59.5850 36.2740, 59.6400 36.2740, 59.6400 36.3060, 59.5850 36.3060, 59.5850 36.2740))');

INSERT INTO BUS_STATIONS (ID, TITLE, LINES, GEOMETRY, IS_ACCESSIBILITY) VALUES
(1, 'میدان شهدا', '11,1', 'POINT(59.6045 36.2966)', TRUE),
(2, 'بیمارستان امام رضا', '11', 'POINT(59.5872 36.2992)', FALSE),
(3, 'بیمارستان قائم', '11', 'POINT(59.5742 36.3046)', FALSE),
(4, 'پارک ملت', '11', 'POINT(59.5425 36.3192)', FALSE),
(5, 'هاشمیه', '11', 'POINT(59.5100 36.3300)', FALSE),
(6, 'حرم - باب الجواد', '1,82', 'POINT(59.6118 36.2898)', TRUE),
(7, 'طبرسی', '1', 'POINT(59.6250 36.3150)', TRUE),
(8, 'پارک کوهسنگی', '82', 'POINT(59.5772 36.2778)', FALSE),
(9, 'سناباد', '82', 'POINT(59.5890 36.2862)', FALSE);

INSERT INTO BUS_LINES (ID, LINE_NUMBER, TITLE, GEOMETRY, OVERNIGHT, ROTARY, SPECIAL_DAYS, FAST, BRT, VAN, MINIBUS, TAG) VALUES
(1, 11, 'میدان شهدا - هاشمیه', 'LINESTRING(59.6045 36.2966, 59.5872 36.2992, 59.5742 36.3046, 59.5425 36.3192, 59.5100 36.3300)', FALSE, FALSE, FALSE, FALSE, FALSE, FALSE, FALSE, 'رفت'),
(2, 11, 'هاشمیه - میدان شهدا', 'LINESTRING(59.5100 36.3300, 59.5425 36.3192, 59.5742 36.3046, 59.5872 36.2992, 59.6045 36.2966)', FALSE, FALSE, FALSE, FALSE, FALSE, FALSE, FALSE, 'برگشت'),
(3, 1, 'حرم - طبرسی', 'LINESTRING(59.6118 36.2898, 59.6045 36.2966, 59.6160 36.3060, 59.6250 36.3150)', TRUE, FALSE, FALSE, TRUE, TRUE, FALSE, FALSE, 'بی آر تی'),
(4, 82, 'پارک کوهسنگی - حرم', 'LINESTRING(59.5772 36.2778, 59.5890 36.2862, 59.6040 36.2835, 59.6118 36.2898)', FALSE, FALSE, FALSE, FALSE, FALSE, FALSE, TRUE, 'مینی بوس');

INSERT INTO STATION_LINE (STATION_ID, LINE_ID, "ORDER") VALUES
(1, 1, 1), (2, 1, 2), (3, 1, 3), (4, 1, 4), (5, 1, 5),
(5, 2, 1), (4, 2, 2), (3, 2, 3), (2, 2, 4), (1, 2, 5),
(6, 3, 1), (1, 3, 2), (7, 3, 3),
(8, 4, 1), (9, 4, 2), (6, 4, 3);

INSERT INTO METRO_LINES (ID, LINENUMBER, GEOMETRY, ORIGIN, DESTINATION, TITLE, COLOR) VALUES
(1, 1, 'LINESTRING(59.4900 36.3350, 59.5410 36.3180, 59.5720 36.3035, 59.6050 36.2962, 59.6250 36.2700, 59.6400 36.2370)', 'قاسم سلیمانی', 'فرودگاه', 'خط ۱', '#E53935'),
(2, 2, 'LINESTRING(59.6260 36.3260, 59.6055 36.2958, 59.5880 36.2900, 59.5760 36.2760)', 'طبرسی شمالی', 'کوهسنگی', 'خط ۲', '#1E88E5');

INSERT INTO METRO_STATIONS (ID, LINENUMBER, GEOMETRY, TITLE, TITLE_EN, TAG, STATION_ORDER) VALUES
(101, 1, 'POINT(59.4900 36.3350)', 'قاسم سلیمانی', 'Ghasem Soleimani', 'پایانه', 1),
(102, 1, 'POINT(59.5410 36.3180)', 'پارک ملت', 'Mellat Park', NULL, 2),
(103, 1, 'POINT(59.5720 36.3035)', 'احمدآباد', 'Ahmadabad', NULL, 3),
(104, 1, 'POINT(59.6050 36.2962)', 'میدان شهدا', 'Shohada Square', 'تبادلی', 4),
(105, 1, 'POINT(59.6400 36.2370)', 'فرودگاه', 'Airport', 'پایانه', 5),
(201, 2, 'POINT(59.6260 36.3260)', 'طبرسی شمالی', 'North Tabarsi', 'پایانه', 1),
(202, 2, 'POINT(59.6055 36.2958)', 'میدان شهدا', 'Shohada Square', 'تبادلی', 2),
(203, 2, 'POINT(59.5880 36.2900)', 'دانشگاه', 'Daneshgah', NULL, 3),
(204, 2, 'POINT(59.5760 36.2760)', 'کوهسنگی', 'Kuhsangi', 'پایانه', 4);

-- departures in seconds (06:00, 06:10, ... Tehran time)
UPDATE METRO_STATIONS SET TIMING =
'[{"to":"فرودگاه","detail":[{"title":"روزهای عادی","timing":[9000,9600,10200,10800,11400,12000,12600]},{"title":"جمعه و تعطیل","timing":[10800,12000,13200,14400]}]},{"to":"قاسم سلیمانی","detail":[{"title":"روزهای عادی","timing":[9300,9900,10500,11100,11700,12300,12900]},{"title":"جمعه و تعطیل","timing":[11100,12300,13500,14700]}]}]'
WHERE LINENUMBER = 1;
UPDATE METRO_STATIONS SET TIMING =
'[{"to":"کوهسنگی","detail":[{"title":"روزهای عادی","timing":[9000,9720,10440,11160,11880,12600]},{"title":"جمعه و تعطیل","timing":[10800,12240,13680]}]},{"to":"طبرسی شمالی","detail":[{"title":"روزهای عادی","timing":[9360,10080,10800,11520,12240,12960]},{"title":"جمعه و تعطیل","timing":[11160,12600,14040]}]}]'
WHERE LINENUMBER = 2;

INSERT INTO TAXI (ID, TID, START, "END", COURSE, GEOMETRY) VALUES
(1, 101, 'میدان شهدا', 'فلکه برق', 'شهدا - خسروی - بهجت - فلکه برق', 'LINESTRING(59.6045 36.2962, 59.6010 36.2915, 59.5975 36.2870, 59.5950 36.2830)'),
(2, 101, 'فلکه برق', 'میدان شهدا', 'فلکه برق - بهجت - خسروی - شهدا', 'LINESTRING(59.5950 36.2830, 59.5975 36.2870, 59.6010 36.2915, 59.6045 36.2962)'),
(3, 205, 'حرم', 'کوهسنگی', 'امام رضا - دانشگاه - کوهسنگی', 'LINESTRING(59.6118 36.2898, 59.6040 36.2835, 59.5920 36.2870, 59.5772 36.2778)');

INSERT INTO PLIGRIM_LINE (ID, LINENUMBER, TITLE, GEOMETRY, COLOR) VALUES
(1, 1, 'مسیر پیاده روی زائران', 'LINESTRING(59.5500 36.2450, 59.5750 36.2650, 59.6000 36.2800, 59.6150 36.2875)', '#8D6E63');

INSERT INTO PLIGRIM_STATIONS (ID, LINENUMBER, TITLE, GEOMETRY) VALUES
(1, 1, 'موکب شماره ۱', 'POINT(59.5620 36.2550)'),
(2, 1, 'موکب شماره ۲', 'POINT(59.5880 36.2730)');

INSERT INTO ROADS (ID, TITLE, "TYPE", GEOMETRY) VALUES
(1, 'بزرگراه آسیایی', 1, 'LINESTRING(59.5000 36.3600, 59.5600 36.3580, 59.6200 36.3550, 59.6700 36.3500)'),
(2, 'بلوار وکیل آباد', 3, 'LINESTRING(59.4900 36.3350, 59.5100 36.3300, 59.5420 36.3190, 59.5500 36.3165)'),
(3, 'خیابان احمدآباد', 2, 'LINESTRING(59.5500 36.3165, 59.5650 36.3085, 59.5750 36.3040, 59.5860 36.2990)'),
(4, 'خیابان امام رضا', 2, 'LINESTRING(59.5960 36.2800, 59.6040 36.2835, 59.6100 36.2865, 59.6140 36.2878)'),
(5, 'میدان شهدا', 0, 'LINESTRING(59.6045 36.2960, 59.6050 36.2966, 59.6056 36.2962, 59.6050 36.2957, 59.6045 36.2960)'),
(6, 'کوچه عدالت ۱۲', 4, 'LINESTRING(59.5805 36.2995, 59.5812 36.3010)'),
(7, 'خیابان کوهسنگی', 2, 'LINESTRING(59.5770 36.2780, 59.5840 36.2825, 59.5920 36.2870, 59.5990 36.2905)'),
(8, 'خیابان طبرسی', 2, 'LINESTRING(59.6080 36.2980, 59.6160 36.3060, 59.6250 36.3150, 59.6260 36.3260)'),
(9, 'خیابان شهدا', 2, 'LINESTRING(59.5860 36.2990, 59.5960 36.2975, 59.6045 36.2962)');

INSERT INTO MAHALAT (ID, NAME, GEOMETRY) VALUES
(1, 'سناباد', 'POLYGON((59.5750 36.2850, 59.5950 36.2850, 59.5950 36.2985, 59.5750 36.2985, 59.5750 36.2850))'),
(2, 'احمدآباد', 'POLYGON((59.5550 36.2985, 59.5850 36.2985, 59.5850 36.3100, 59.5550 36.3100, 59.5550 36.2985))'),
(3, 'حرم', 'POLYGON((59.5950 36.2800, 59.6300 36.2800, 59.6300 36.3000, 59.5950 36.3000, 59.5950 36.2800))'),
(4, 'وکیل آباد', 'POLYGON((59.4800 36.3100, 59.5550 36.3100, 59.5550 36.3450, 59.4800 36.3450, 59.4800 36.3100))'),
(5, 'کوهسنگی', 'POLYGON((59.5650 36.2650, 59.5900 36.2650, 59.5900 36.2850, 59.5650 36.2850, 59.5650 36.2650))'),
(6, 'طبرسی', 'POLYGON((59.6050 36.3000, 59.6400 36.3000, 59.6400 36.3300, 59.6050 36.3300, 59.6050 36.3000))');

INSERT INTO TRAFFIC (ID, DATA1, LEVEL) VALUES
(1, 'LINESTRING(59.5000 36.3600, 59.5600 36.3580, 59.6200 36.3550, 59.6700 36.3500)', 10),
(2, 'LINESTRING(59.4900 36.3350, 59.5100 36.3300, 59.5420 36.3190, 59.5500 36.3165)', 11),
(3, 'LINESTRING(59.5500 36.3165, 59.5650 36.3085, 59.5750 36.3040, 59.5860 36.2990)', 12),
(4, 'LINESTRING(59.5960 36.2800, 59.6040 36.2835, 59.6100 36.2865, 59.6140 36.2878)', 13),
(5, 'LINESTRING(59.5770 36.2780, 59.5840 36.2825, 59.5920 36.2870, 59.5990 36.2905)', 13),
(6, 'LINESTRING(59.6080 36.2980, 59.6160 36.3060, 59.6250 36.3150, 59.6260 36.3260)', 12);

------------------------------------------------------------------------------------------------
-- lon/lat to the map's EPSG:3857
------------------------------------------------------------------------------------------------
UPDATE POINTS SET GEOMETRY = ST_TRANSFORM(ST_SETSRID(GEOMETRY, 4326), 3857);
UPDATE POLYGONS SET GEOMETRY = ST_TRANSFORM(ST_SETSRID(GEOMETRY, 4326), 3857);
UPDATE BUS_STATIONS SET GEOMETRY = ST_TRANSFORM(ST_SETSRID(GEOMETRY, 4326), 3857);
UPDATE BUS_LINES SET GEOMETRY = ST_TRANSFORM(ST_SETSRID(GEOMETRY, 4326), 3857);
UPDATE METRO_LINES SET GEOMETRY = ST_TRANSFORM(ST_SETSRID(GEOMETRY, 4326), 3857);
UPDATE METRO_STATIONS SET GEOMETRY = ST_TRANSFORM(ST_SETSRID(GEOMETRY, 4326), 3857);
UPDATE TAXI SET GEOMETRY = ST_TRANSFORM(ST_SETSRID(GEOMETRY, 4326), 3857);
UPDATE PLIGRIM_LINE SET GEOMETRY = ST_TRANSFORM(ST_SETSRID(GEOMETRY, 4326), 3857);
UPDATE PLIGRIM_STATIONS SET GEOMETRY = ST_TRANSFORM(ST_SETSRID(GEOMETRY, 4326), 3857);
UPDATE ROADS SET GEOMETRY = ST_TRANSFORM(ST_SETSRID(GEOMETRY, 4326), 3857);
UPDATE MAHALAT SET GEOMETRY = ST_TRANSFORM(ST_SETSRID(GEOMETRY, 4326), 3857);
UPDATE TRAFFIC SET DATA1 = ST_TRANSFORM(ST_SETSRID(DATA1, 4326), 3857);

-- metro entrances 40 m either side of each station, and fares to the other stations of its line
-- (rials: single ticket, with the city card), both in map coordinates
UPDATE METRO_STATIONS SET GATES = '[{"geometry":"' || ST_ASTEXT(ST_TRANSLATE(GEOMETRY, -40, 30)) || '"},{"geometry":"' || ST_ASTEXT(ST_TRANSLATE(GEOMETRY, 40, -30)) || '"}]';
UPDATE METRO_STATIONS S SET PRICE = (
    SELECT '[' || GROUP_CONCAT('{"title":"' || O.TITLE || '","price1":' || (60000 + 10000 * ABS(O.STATION_ORDER - S.STATION_ORDER))
        || ',"price2":' || (45000 + 7500 * ABS(O.STATION_ORDER - S.STATION_ORDER))
        || ',"x":' || ST_X(O.GEOMETRY) || ',"y":' || ST_Y(O.GEOMETRY) || '}' ORDER BY O.STATION_ORDER SEPARATOR ',') || ']'
    FROM METRO_STATIONS O WHERE O.LINENUMBER = S.LINENUMBER AND O.ID <> S.ID);

CREATE SPATIAL INDEX POINTS_GEOMETRY ON POINTS(GEOMETRY);
CREATE SPATIAL INDEX BUS_STATIONS_GEOMETRY ON BUS_STATIONS(GEOMETRY);
CREATE SPATIAL INDEX METRO_STATIONS_GEOMETRY ON METRO_STATIONS(GEOMETRY);
CREATE SPATIAL INDEX TAXI_GEOMETRY ON TAXI(GEOMETRY);
CREATE SPATIAL INDEX ROADS_GEOMETRY ON ROADS(GEOMETRY);

-- new places get ids after the sample's
ALTER TABLE POINTS ALTER COLUMN ID RESTART WITH 100;
