/*
 * Holds one cmd_listener row: its id, name, the data to listen for, the data to send and the state
 * text. Only the state can change after construction. CmdListenerInfoDao.updateData writes that
 * state back by id.
 */
package com.example.Study.data;

/**
 * A command listener of a device: when listenerData arrives, sendData is sent, while the state
 * is "LISTENER_STATE_OPEN".
 */
public class CmdListenerInfoCache {
    private int id;
    private String name;
    private String listenerData;
    private String sendData;
    private String listenerState;

    public CmdListenerInfoCache(int id, String name, String listenerData, String sendData, String listenerState) {
        this.id = id;
        this.name = name;
        this.listenerData = listenerData;
        this.sendData = sendData;
        this.listenerState = listenerState;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getListenerData() { return listenerData; }
    public String getSendData() { return sendData; }
    public String getListenerState() { return listenerState; }
    public void setListenerState(String listenerState) { this.listenerState = listenerState; }
}
