-- The guide's map tiles: table data(_id, data), _id "<zoom>_<x>_<y>.<ext>" (ext from the
-- manifest's tiles_format: txt for vector_txt), data the tile.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE data (_id TEXT PRIMARY KEY, data BLOB NOT NULL);
