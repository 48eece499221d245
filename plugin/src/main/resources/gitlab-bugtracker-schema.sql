-- The plug-in's own table: the mappings stored for each TM project.
CREATE TABLE GITLAB_PROJECT_MAPPING (PROJECT_ID BIGINT NOT NULL, MAPPING VARCHAR(255) NOT NULL);
