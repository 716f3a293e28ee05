-- Schema of the replication table of the measuring agents, one column per field of UserMeasuringAgentTable.Data.
CREATE TABLE IF NOT EXISTS UserMeasuringAgentTable (
    agentId INTEGER PRIMARY KEY,
    createdBySystem INTEGER,
    ownerUserId INTEGER,
    agentActive INTEGER,
    agentDescription TEXT,
    agentHost TEXT,
    agentPort INTEGER,
    authToken TEXT,
    sharedMeasuringAgentTemplateId INTEGER,
    isLaunchedByCloudCredits INTEGER,
    connectionType TEXT,
    uniqueAgentId TEXT
);
