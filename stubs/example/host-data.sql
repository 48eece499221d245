-- Host data for the example: two GitLab bug trackers on the GitLab stand-in (the second with a
-- token that GitLab refuses) and one tracker of another kind.
INSERT INTO BUGTRACKER VALUES (1, 'GitLab', 'gitlab.bugtracker', 'http://localhost:8089'),
  (2, 'GitLab, old token', 'gitlab.bugtracker', 'http://localhost:8089'),
  (3, 'Other tracker', 'other.bugtracker', 'http://localhost:8089');
INSERT INTO STORED_CREDENTIALS VALUES (1, 'example-token'), (2, 'expired-token');
INSERT INTO PROJECT VALUES (1, 'Shop', 1), (2, 'Shop API', 1), (3, 'Archive', 2), (4, 'Legacy', 3);
INSERT INTO BUGTRACKER_PROJECT VALUES (1, 'shop/web'), (1, 'shop/api'), (2, 'shop/api'), (2, 'shop/gone'),
  (3, 'shop/web'), (4, 'legacy/app');
INSERT INTO GITLAB_PROJECT_MAPPING VALUES (1, 'bug=label:bug'), (2, 'bug=label:bug');
