-- The RLS SQL of each user and entity, read by DBUtil: rls is a SELECT whose first
-- column gives the keys the user may see (numbers for an entity, string ids for user).
CREATE TABLE IF NOT EXISTS SEARCH_SECURITY (
  au_id VARCHAR(100) NOT NULL,
  entity_type VARCHAR(100) NOT NULL,
  rls VARCHAR(4000) NOT NULL
);
