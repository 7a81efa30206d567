package com.example.Study.bean;

/**
 * One row of the repeated-send test: when and what was sent.
 */
public class Testbean {
    private String time;
    private String content;

    public Testbean(String time, String content) {
        this.time = time;
        this.content = content;
    }

    public String getTime() { return time; }
    public String getContent() { return content; }
}
