-- The Paraty guide, offered for download in the guide list. The build runs
--   sqlite3 guide.db < src/main/guide/paraty/guide.sql
-- from the project root and zips it with images.db, tiles.db and manifest.json.
.read src/main/guide/schema.sql

INSERT INTO Location (_id, name, score, parent, lat, lng, loctype, has_image,
    min_zoom, max_zoom, around_zoom, map_width, map_height, min_tilex, min_tiley,
    around_map_width, around_map_height, around_min_tilex, around_min_tiley, snippet, intro, description) VALUES
('paraty', 'Paraty', 100, NULL, -23.2178, -44.7131, 'city', 1,
    14, 14, 11, 2, 2, 6156, 9278, 3, 4, 768, 1158,
    'Colonial port on a bay of islands',
    'Cobbled streets, white churches and schooners between the rainforest and the sea.',
    '<p>Paraty grew rich in the 18th century shipping the gold of Minas Gerais to Portugal. Its historic centre, closed to cars, has hardly changed since: whitewashed houses with coloured doors, churches like <a href="/poi/igreja_santa_rita">Santa Rita</a> and streets that flood at high tide.</p><p>Schooners leave the pier for the islands of the bay, and the beaches of <a href="/loc/trindade">Trindade</a> are half an hour away.</p>'),
('trindade', 'Trindade', 60, 'paraty', -23.3522, -44.7225, 'compact', 1,
    14, 14, 11, 2, 3, 6156, 9284, 3, 4, 768, 1158,
    'Surf village at the end of the road',
    'A small fishing and surf village with some of the best beaches near Paraty.',
    '<p>Trindade lies 25 km south of Paraty at the end of a steep road through the forest. Its beaches, like <a href="/poi/praia_do_meio">Praia do Meio</a>, are framed by huge granite boulders.</p>');

INSERT INTO Poi (_id, name, lat, lng, locid, regionid, score, poitype, subtype, icon, activity_id,
    has_image, price, time_indication, opening_hours, url, booking_url, snippet, description) VALUES
('igreja_santa_rita', 'Santa Rita Church', -23.2196, -44.7124, 'paraty', NULL, 90,
    'sight', 'Church', 'Sightseeing', 'sightseeing', 1, NULL, '30 minutes', 'Wed-Sun 9:00-12:00, 14:00-17:00',
    NULL, NULL,
    'The white church on the waterfront, built in 1722',
    '<p>Paraty''s best-known sight, built by freed slaves, now houses a museum of sacred art. The <a href="/poi/casa_da_cultura">Casa da Cultura</a> is two streets away.</p>'),
('casa_da_cultura', 'Casa da Cultura', -23.2190, -44.7133, 'paraty', NULL, 70,
    'sight', 'Museum', 'Sightseeing', 'sightseeing', 1, NULL, '1 hour', 'Wed-Mon 10:00-18:30',
    NULL, NULL,
    'The town''s history told by its people',
    '<p>A colonial mansion with an exhibition on the history and the people of Paraty.</p>'),
('forte_defensor', 'Forte Defensor Perpétuo', -23.2135, -44.7085, 'paraty', NULL, 55,
    'sight', 'Fort', 'Sightseeing', 'sightseeing', 1, NULL, '1 hour', 'Wed-Sun 9:00-17:00',
    NULL, NULL,
    'Old cannons above the bay',
    '<p>A fort of 1703 on the headland north of town, reached by a path from <a href="/poi/praia_do_jabaquara">Jabaquara</a>.</p>'),
('engenho_d_ouro', 'Engenho D''Ouro', -23.1965, -44.7620, 'paraty', NULL, 60,
    'sight', 'Distillery', 'Sightseeing', 'sightseeing', 1, NULL, '1 hour', 'Daily 8:00-18:00',
    NULL, NULL,
    'Cachaça made the old way',
    '<p>One of the cachaça distilleries that made Paraty''s name, on the road to Cunha. Tastings are free.</p>'),
('praia_do_jabaquara', 'Jabaquara Beach', -23.2075, -44.7105, 'paraty', NULL, 65,
    'beach', 'Beach', 'Beaches', 'beaches', 1, NULL, 'half a day', NULL,
    NULL, NULL,
    'Calm water a walk from town',
    '<p>A long, shallow beach north of the centre, good for children.</p>'),
('praia_do_meio', 'Praia do Meio', -23.3560, -44.7230, 'trindade', NULL, 75,
    'beach', 'Beach', 'Beaches', 'beaches', 1, NULL, 'a day', NULL,
    NULL, NULL,
    'Clear water between granite boulders',
    '<p>The middle beach of <a href="/loc/trindade">Trindade</a>, with a natural pool a short walk along the rocks.</p>'),
('banana_da_terra', 'Banana da Terra', -23.2185, -44.7136, 'paraty', NULL, 72,
    'restaurant', 'Restaurant', 'Eating out', 'eatingout', 1, '$$$', NULL, 'Wed-Mon 12:00-16:00, 19:00-24:00',
    NULL, NULL,
    'Seafood and plantains from the local kitchen',
    '<p>The best-known restaurant of Paraty cooks the dishes of the coast, from fish with green bananas to grilled prawns.</p>'),
('margarida_cafe', 'Margarida Café', -23.2183, -44.7146, 'paraty', NULL, 60,
    'restaurant', 'Restaurant', 'Eating out', 'eatingout', 1, '$$', NULL, 'Daily 12:00-24:00',
    NULL, NULL,
    'Dinner with live music',
    '<p>A lively restaurant on the edge of the historic centre, with bossa nova most nights.</p>'),
('pousada_do_ouro', 'Pousada do Ouro', -23.2175, -44.7128, 'paraty', NULL, 80,
    'hotel', 'Pousada', 'Hotels', 'hotels', 1, '$$$', NULL, NULL,
    NULL, 'http://www.booking.com/hotel/br/pousada-do-ouro.html',
    'A colonial house with a pool in the historic centre',
    '<p>Rooms around a tropical garden and pool, a few steps from <a href="/poi/igreja_santa_rita">Santa Rita</a>.</p>'),
('pousada_porto_imperial', 'Pousada Porto Imperial', -23.2197, -44.7120, 'paraty', NULL, 68,
    'hotel', 'Pousada', 'Hotels', 'hotels', 1, '$$', NULL, NULL,
    NULL, 'http://www.booking.com/hotel/br/porto-imperial.html',
    'Old-world rooms by the harbour',
    '<p>A large pousada in colonial style, by the pier where the schooners leave.</p>');

INSERT INTO Activity (_id, activity_id, locid, name, score, snippet, description) VALUES
('1', 'sightseeing', 'paraty', 'Sightseeing', 100, 'Churches, forts and cachaça',
    '<p>Walk the historic centre in the morning, before the day trippers arrive, and look at the churches built for each class of colonial society: Santa Rita for freed slaves, Nossa Senhora dos Remédios for the rich.</p>'),
('2', 'beaches', 'paraty', 'Beaches', 80, 'Beaches in town and at Trindade', NULL),
('3', 'eatingout', 'paraty', 'Eating out', 70, 'Seafood of the coast', NULL),
('4', 'hotels', 'paraty', 'Hotels', 60, 'Pousadas in colonial houses', NULL);

INSERT INTO Tour (_id, locid, name, score, price, price_text, type, url, description) VALUES
('tour_schooner', 'paraty', 'Schooner trip around the bay', 85, 70, 'R$ 70', 'Boat tour',
    'http://www.viator.com/Paraty/d5277',
    '<p>Five hours on a wooden schooner, stopping at islands and beaches to swim and snorkel.</p>'),
('tour_jeep', 'paraty', 'Jeep tour to the waterfalls', 70, 100, 'R$ 100', 'Jeep tour',
    'http://www.viator.com/Paraty/d5277',
    '<p>Waterfalls in the forest and a visit to the <a href="/poi/engenho_d_ouro">Engenho D''Ouro</a> distillery.</p>');

INSERT INTO Activity_Feature (activity_id, poi_id, tour_id) VALUES
('1', 'igreja_santa_rita', NULL),
('1', 'casa_da_cultura', NULL),
('1', 'forte_defensor', NULL),
('1', 'engenho_d_ouro', NULL),
('1', NULL, 'tour_schooner'),
('1', NULL, 'tour_jeep'),
('2', 'praia_do_jabaquara', NULL),
('2', 'praia_do_meio', NULL),
('3', 'banana_da_terra', NULL),
('3', 'margarida_cafe', NULL),
('4', 'pousada_do_ouro', NULL),
('4', 'pousada_porto_imperial', NULL);

INSERT INTO Html (_id, name, type, locid, ordinal, contents) VALUES
('paraty_history', 'History', 'section', 'paraty', 1,
    '<h2>History</h2><p>Founded in the 17th century, Paraty was the port of the Gold Road from Minas Gerais. When a new road to Rio bypassed it in the 19th century the town fell asleep, which kept its colonial centre whole.</p>'),
('paraty_getting_there', 'Getting there', 'section', 'paraty', 2,
    '<h2>Getting there</h2><p>Buses run from Rio (4 to 5 hours) and São Paulo along the coast road, the BR-101. The bus station is a short walk from the historic centre.</p>'),
('paraty_when_to_go', 'When to go', 'section', 'paraty', 3,
    '<h2>When to go</h2><p>Summer is hot and wet. The literary festival FLIP fills the town in July, and the cachaça festival in August.</p>');

INSERT INTO Suggestion (_id, locid, suggestion_type, activity, foreign_key, distance_factor, score) VALUES
('paraty_sug_sights', 'paraty', 'pois', 'Sightseeing', NULL, '1', 90),
('paraty_sug_beaches', 'paraty', 'pois', 'Beaches', NULL, '1', 80),
('paraty_sug_eating', 'paraty', 'pois', 'Eating out', NULL, '1', 70),
('paraty_sug_trindade', 'paraty', 'daytrip', NULL, 'trindade', '2', 60);

INSERT INTO AllText (url, content)
  SELECT '/poi/' || _id, lower(name || ' ' || ifnull(subtype, '') || ' ' || ifnull(snippet, '')) FROM Poi
  UNION ALL SELECT '/tour/' || _id, lower(name || ' ' || ifnull(type, '')) FROM Tour
  UNION ALL SELECT '/loc/' || _id, lower(name || ' ' || ifnull(snippet, '') || ' ' || ifnull(intro, '')) FROM Location;
