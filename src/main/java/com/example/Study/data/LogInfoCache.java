package com.example.Study.data;

/**
 * One log entry, kept as the strings it is shown with.
 */
public class LogInfoCache {
    private String logName;
    private String logState;
    private String logTime;

    public LogInfoCache(String logName, String logState, String logTime) {
        this.logName = logName;
        this.logState = logState;
        this.logTime = logTime;
    }

    public String getLogName() { return logName; }
    public String getLogState() { return logState; }
    public String getLogTime() { return logTime; }
}
