-- The guide's map tiles: table data(_id, data), _id "<zoom>_<x>_<y>.<ext>" (ext from the
-- manifest's tiles_format: txt for vector_txt), data the tile. The tiles that the map shows are
-- those of each location's box in guide.sql (at min_zoom: min_tilex, min_tiley, map_width,
-- map_height; in "loc" mode the root's around_* box at around_zoom).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE data (_id TEXT PRIMARY KEY, data BLOB NOT NULL);
