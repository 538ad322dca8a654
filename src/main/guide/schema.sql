-- The main database of a guide: every table and column that LocationStore and the classes in
-- world/location read. Each guide's guide.sql reads this file first (the build runs sqlite3 from
-- the project root). Ids are text; a place's id also names its picture in images.db.

-- Android's own bookkeeping table, as in any database that ships prebuilt.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- The guide's places that have a home screen or a page of their own. The root has no parent.
-- loctype: city (a home screen), compact (a place page), region (destinations) or city_state.
-- The map fields give the zooms and, in tiles at min_zoom (around_zoom), the box that the map
-- shows; a max_zoom of 0 means no map.
CREATE TABLE Location (
  _id TEXT PRIMARY KEY,
  name TEXT NOT NULL,
  score REAL NOT NULL DEFAULT 0,
  description TEXT,
  parent TEXT REFERENCES Location(_id),
  lat REAL NOT NULL,
  lng REAL NOT NULL,
  loctype TEXT NOT NULL,
  has_image INTEGER NOT NULL DEFAULT 0,
  min_zoom INTEGER NOT NULL DEFAULT 0,
  max_zoom INTEGER NOT NULL DEFAULT 0,
  around_zoom INTEGER NOT NULL DEFAULT 0,
  map_width INTEGER NOT NULL DEFAULT 0,
  map_height INTEGER NOT NULL DEFAULT 0,
  min_tilex INTEGER NOT NULL DEFAULT 0,
  min_tiley INTEGER NOT NULL DEFAULT 0,
  around_map_width INTEGER NOT NULL DEFAULT 0,
  around_map_height INTEGER NOT NULL DEFAULT 0,
  around_min_tilex INTEGER NOT NULL DEFAULT 0,
  around_min_tiley INTEGER NOT NULL DEFAULT 0,
  snippet TEXT,
  intro TEXT
);

-- Sights, beaches, restaurants, hotels... locid is the location they belong to, regionid the
-- region around it (if any). icon names the activity whose icon the place shows; activity_id is
-- the slug of its main activity. Hotels (poitype 'hotel') with a booking_url can be booked.
CREATE TABLE Poi (
  _id TEXT PRIMARY KEY,
  name TEXT NOT NULL,
  lat REAL NOT NULL,
  lng REAL NOT NULL,
  locid TEXT NOT NULL REFERENCES Location(_id),
  regionid TEXT REFERENCES Location(_id),
  score REAL NOT NULL DEFAULT 0,
  description TEXT,
  intro TEXT,
  url TEXT,
  has_image INTEGER NOT NULL DEFAULT 0,
  is_generated_content INTEGER NOT NULL DEFAULT 0,
  poitype TEXT,
  subtype TEXT,
  time_indication TEXT,
  opening_hours TEXT,
  activity_id TEXT,
  icon TEXT,
  booking_url TEXT,
  price TEXT,
  snippet TEXT
);
CREATE INDEX poi_locid ON Poi(locid);

-- Places known only by name and position, with no text yet: same columns as Poi.
CREATE TABLE NakedPoi AS SELECT * FROM Poi WHERE 0;

-- What there is to do in a location. name picks the group (see LocationStore's eat, drink and
-- sleep names) and the icon; activity_id is its slug. _id is a number: the activity lists use it as
-- their rows' id.
CREATE TABLE Activity (
  _id TEXT PRIMARY KEY,
  activity_id TEXT,
  locid TEXT NOT NULL REFERENCES Location(_id),
  name TEXT NOT NULL,
  description TEXT,
  snippet TEXT,
  score REAL NOT NULL DEFAULT 0
);

-- Which places and tours an activity features (activity_id is Activity._id).
CREATE TABLE Activity_Feature (
  activity_id TEXT NOT NULL REFERENCES Activity(_id),
  poi_id TEXT REFERENCES Poi(_id),
  tour_id TEXT REFERENCES Tour(_id)
);
CREATE INDEX feature_activity ON Activity_Feature(activity_id);
CREATE INDEX feature_poi ON Activity_Feature(poi_id);

-- Bookable tours; price is a number to sort by, price_text what the list shows, url the booking
-- page.
CREATE TABLE Tour (
  _id TEXT PRIMARY KEY,
  locid TEXT NOT NULL REFERENCES Location(_id),
  name TEXT NOT NULL,
  score REAL NOT NULL DEFAULT 0,
  price REAL,
  price_text TEXT,
  url TEXT,
  type TEXT,
  description TEXT
);

-- Text pages: 'section' (at a glance, ordered by ordinal; the name picks the icon), 'phrasebook',
-- 'dish'. Pages with a score above 0 are also offered as articles.
CREATE TABLE Html (
  _id TEXT PRIMARY KEY,
  name TEXT NOT NULL,
  contents TEXT NOT NULL,
  type TEXT NOT NULL,
  imageid TEXT,
  score REAL NOT NULL DEFAULT 0,
  snippet TEXT,
  locid TEXT REFERENCES Location(_id),
  ordinal INTEGER NOT NULL DEFAULT 0
);

-- Full-text search: url is the page (/poi/<id>, /tour/<id>, /loc/<id>), content its lower-case
-- text.
CREATE VIRTUAL TABLE AllText USING fts3(url, content);

-- Stored suggestions of a location for the suggestion engine: 'pois' (the places of an activity,
-- named in activity), 'daytrip' (foreign_key is a Location), 'loc', 'dish' (an Html page).
CREATE TABLE Suggestion (
  _id TEXT PRIMARY KEY,
  activity TEXT,
  foreign_key TEXT,
  locid TEXT NOT NULL REFERENCES Location(_id),
  suggestion_type TEXT NOT NULL,
  distance_factor TEXT,
  score REAL NOT NULL DEFAULT 0
);
CREATE INDEX suggestion_locid ON Suggestion(locid);

-- Facts about the guides that the guide list offers (the id is the guide's id, and its picture's
-- in images.db). A row is a country when country holds its own id; capital is a stub id.
CREATE TABLE LocationStub (
  _id TEXT PRIMARY KEY,
  name TEXT NOT NULL,
  lat REAL,
  lng REAL,
  timezone TEXT,
  currency TEXT,
  capital TEXT,
  country TEXT,
  continent TEXT,
  topcities TEXT,
  price_level TEXT,
  description TEXT
);

-- The guide list's search: every beginning (of three letters or more) of the places in each
-- guide, so that typing "petr" finds the guide with Petrópolis.
CREATE TABLE WorldguideLocationNGram (
  ngram TEXT NOT NULL COLLATE NOCASE,
  location_name TEXT NOT NULL,
  guideid TEXT NOT NULL
);
CREATE INDEX ngram_ngram ON WorldguideLocationNGram(ngram);
