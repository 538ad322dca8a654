.read src/main/guide/images.sql

WITH picture(_id, kind) AS (VALUES
  ('paraty', 'location'),
  ('trindade', 'location'),
  ('igreja_santa_rita', 'sight'),
  ('casa_da_cultura', 'sight'),
  ('forte_defensor', 'sight'),
  ('engenho_d_ouro', 'sight'),
  ('praia_do_jabaquara', 'beach'),
  ('praia_do_meio', 'beach'),
  ('banana_da_terra', 'food'),
  ('margarida_cafe', 'food'),
  ('pousada_do_ouro', 'hotel'),
  ('pousada_porto_imperial', 'hotel'),
  ('tour_schooner', 'tour'),
  ('tour_jeep', 'tour')
)
INSERT INTO data (_id, data) SELECT _id, png FROM picture JOIN placeholder USING (kind);
