-- The bookshelf database that DbManager opens through SQLiteAssetHelper (DATABASE_VERSION 2).
-- The build turns this schema into assets/databases/bookshelf.db.
PRAGMA user_version = 2;

CREATE TABLE books (
    bookid INTEGER NOT NULL,
    student_id INTEGER NOT NULL,
    title TEXT,
    level_id TEXT,
    cover_image TEXT,
    allActivityIds TEXT,
    completeActivities TEXT,
    totalActivities INTEGER,
    totalCompleted INTEGER,
    no_of_word INTEGER,
    downloadDate INTEGER,
    downloadStatus INTEGER,
    disp_order INTEGER,
    version NUMBER,
    PRIMARY KEY (bookid, student_id)
);

CREATE TABLE activities (
    id INTEGER NOT NULL,
    student_id INTEGER NOT NULL,
    level_id TEXT,
    revisionActivityId TEXT,
    revisionName TEXT,
    revisionTypeId TEXT,
    title TEXT,
    disp_order INTEGER,
    downloadStatus INTEGER,
    status INTEGER,
    score TEXT,
    version NUMBER,
    PRIMARY KEY (id, student_id)
);

-- getPendingRequests reads SELECT * by position: 1 type, 2 reqid, 3 data
CREATE TABLE pendingrequests (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    type INTEGER,
    reqid TEXT,
    data TEXT,
    student_id INTEGER
);
