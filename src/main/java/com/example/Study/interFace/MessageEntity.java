package com.example.Study.interFace;

/**
 * A message to or from the cloud: hex data, its key and the MAC it concerns.
 */
public class MessageEntity {
    private String data;
    private String key;
    private String mac;

    public MessageEntity(String data, String key, String mac) {
        this.data = data;
        this.key = key;
        this.mac = mac;
    }

    public String getData() { return data; }
    public String getKey() { return key; }
    public String getMac() { return mac; }
}
